// Stand-in for Forge's net.minecraftforge.fml.ModList: the loaded mods: this mod (from its mods.toml)
// and the mods stood in here (recruits, workers, easy_villagers); no other mod is loaded.
package net.minecraftforge.fml;

import java.util.Map;
import java.util.Optional;
import net.minecraftforge.fml.loading.ModsToml;
import net.minecraftforge.forgespi.language.IModInfo;
import org.apache.maven.artifact.versioning.ArtifactVersion;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    public static ModList get() {
        return INSTANCE;
    }

    /** The file of the mod with this id, or null if it is not loaded. */
    public net.minecraftforge.fml.loading.moddiscovery.ModFileInfo getModFileById(String modId) {
        return net.minecraftforge.fml.loading.LoadingModList.get().getModFileById(modId);
    }

    public boolean isLoaded(String modId) {
        return ModsToml.mods().containsKey(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        Map<String, String> mods = ModsToml.mods();
        if (!mods.containsKey(modId)) return Optional.empty();
        String version = mods.get(modId);
        ArtifactVersion artifactVersion = new ArtifactVersion() {
            @Override
            public String toString() {
                return version;
            }
        };
        return Optional.of(new ModContainer(new IModInfo() {
            @Override
            public String getModId() {
                return modId;
            }

            @Override
            public ArtifactVersion getVersion() {
                return artifactVersion;
            }
        }));
    }
}
