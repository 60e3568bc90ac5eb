// Stand-in for the Recruits mod's com.talhanation.recruits.client.gui.worldmap.storage.WorldMapCacheManager: the
// client's record of the chunks the player has explored: each client tick that finds the client's player in another
// chunk marks the chunks around him (as far as the server sends chunks to a client) explored; written from its
// callers and the project's mixin on it.
package com.talhanation.recruits.client.gui.worldmap.storage;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "recruits", value = Dist.CLIENT)
public class WorldMapCacheManager {
    private static final WorldMapCacheManager INSTANCE = new WorldMapCacheManager();

    private final Set<ChunkPos> explored = new HashSet<>();
    private ChunkPos playerChunk;

    /** A client tick: the player in another chunk than at the last one explores the chunks around him. */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (event.phase != TickEvent.Phase.END || minecraft == null || minecraft.f_91074_ == null) return;
        ChunkPos at = minecraft.f_91074_.m_146902_();
        if (at.equals(INSTANCE.playerChunk)) return;
        INSTANCE.playerChunk = at;
        int r = ServerChunkCache.VIEW_DISTANCE;
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) INSTANCE.markChunkExplored(new ChunkPos(at.f_45578_ + dx, at.f_45579_ + dz));
        }
    }

    public static WorldMapCacheManager getInstance() { return INSTANCE; }

    public void markChunkExplored(ChunkPos chunk) {
        if (chunk != null) explored.add(chunk);
    }

    public boolean isChunkExplored(ChunkPos chunk) {
        return chunk != null && explored.contains(chunk);
    }
}
