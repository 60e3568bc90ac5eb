// Stand-in for Forge's net.minecraftforge.fml.loading.LoadingModList: the mod files found at loading
// time (before mods are constructed), by mod id: the same mods as ModList.
package net.minecraftforge.fml.loading;

import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;

public class LoadingModList {
    private static final LoadingModList INSTANCE = new LoadingModList();

    public static LoadingModList get() {
        return INSTANCE;
    }

    /** The file of the mod with this id, or null if it is not loaded. */
    public ModFileInfo getModFileById(String modid) {
        return ModsToml.mods().containsKey(modid) ? new ModFileInfo(modid) : null;
    }
}
