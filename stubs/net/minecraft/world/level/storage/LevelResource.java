// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.LevelResource: the name of a folder inside a
// world's save.
package net.minecraft.world.level.storage;

public final class LevelResource {
    /** DATAPACK_DIR */
    public static final LevelResource f_78180_ = new LevelResource("datapacks");

    private final String id;

    public LevelResource(String id) {
        this.id = id;
    }

    /** getId: the folder name. */
    public String m_78187_() { return id; }
}
