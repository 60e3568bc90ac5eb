// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.chunk.ChunkStatus: the generation stages of a chunk.
package net.minecraft.world.level.chunk;

public class ChunkStatus {
    /** full */
    public static final ChunkStatus f_62326_ = new ChunkStatus("full");

    private final String name;

    private ChunkStatus(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return name; }
}
