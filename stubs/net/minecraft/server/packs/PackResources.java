// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.PackResources: the files of a pack.
package net.minecraft.server.packs;

import java.nio.file.Path;

public interface PackResources {
    /** The pack's id. */
    String packId();

    /** The file at that path inside the pack (it may not exist). */
    Path file(String relative);
}
