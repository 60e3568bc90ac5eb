// Stand-in for Forge's net.minecraftforge.fml.loading.FMLPaths: where the game's folders are.
// The config folder is the system property "fml.configDir" if set, else "config" under the
// working directory.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR;

    public Path get() {
        String dir = System.getProperty("fml.configDir");
        return Path.of(dir != null ? dir : "config").toAbsolutePath();
    }
}
