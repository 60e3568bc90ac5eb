// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.PathPackResources: a pack read from a folder.
package net.minecraft.server.packs;

import java.nio.file.Path;

/**
 * The builtin flag is stored but never read here, whereas Minecraft reports it through
 * isBuiltin().
 */
public class PathPackResources implements PackResources {
    private final String id;
    private final Path root;
    private final boolean builtin;

    public PathPackResources(String id, Path root, boolean builtin) {
        this.id = id;
        this.root = root;
        this.builtin = builtin;
    }

    @Override
    public String packId() { return id; }

    @Override
    public Path file(String relative) { return root.resolve(relative); }
}
