// Stand-in for Forge's net.minecraftforge.fml.loading.moddiscovery.ModFileInfo: a mod file found at
// loading time (here known by the mod id it declares).
package net.minecraftforge.fml.loading.moddiscovery;

public class ModFileInfo {
    private final String modId;

    public ModFileInfo(String modId) {
        this.modId = modId;
    }

    public String getModId() {
        return modId;
    }

    public ModFile getFile() {
        return new ModFile(modId);
    }
}
