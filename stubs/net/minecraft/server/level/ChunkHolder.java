// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ChunkHolder: the server's holder of one loading chunk.
package net.minecraft.server.level;

public class ChunkHolder {
    /** Why a chunk failed to load. */
    public interface ChunkLoadingFailure {
    }
}
