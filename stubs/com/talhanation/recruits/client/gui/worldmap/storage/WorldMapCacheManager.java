// Stand-in for the Recruits mod's com.talhanation.recruits.client.gui.worldmap.storage.WorldMapCacheManager: the
// client's record of the chunks the player has explored; written from its callers and the project's mixin on it.
package com.talhanation.recruits.client.gui.worldmap.storage;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;

public class WorldMapCacheManager {
    private static final WorldMapCacheManager INSTANCE = new WorldMapCacheManager();

    private final Set<ChunkPos> explored = new HashSet<>();

    public static WorldMapCacheManager getInstance() { return INSTANCE; }

    public void markChunkExplored(ChunkPos chunk) {
        if (chunk != null) explored.add(chunk);
    }

    public boolean isChunkExplored(ChunkPos chunk) {
        return chunk != null && explored.contains(chunk);
    }
}
