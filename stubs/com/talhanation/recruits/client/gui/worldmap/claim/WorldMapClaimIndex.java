// Stand-in for the Recruits mod's com.talhanation.recruits.client.gui.worldmap.claim.WorldMapClaimIndex: the chunk
// key the world map indexes claims by; written from its callers in this project.
package com.talhanation.recruits.client.gui.worldmap.claim;

import net.minecraft.world.level.ChunkPos;

public class WorldMapClaimIndex {
    public static long chunkKey(int x, int z) {
        return ((long) x & 0xFFFFFFFFL) | (((long) z & 0xFFFFFFFFL) << 32);
    }

    public static long chunkKey(ChunkPos chunk) {
        return chunkKey(chunk.f_45578_, chunk.f_45579_);
    }
}
