package com.example.villagerecruits.world;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Tests whether a position lies inside any player's simulation window, measured per player as
 * {@code max(|dcx|,|dcz|) <= simulationDistance} in whole chunks, with an optional
 * {@code extraChunks} band added to the distance.
 */
public final class PlayerSimulationRange {

    private PlayerSimulationRange() {}

    /** Within {@code (server simulation-distance + extraChunks)} whole chunks of any player in this level. */
    public static boolean contains(ServerLevel level, BlockPos pos, int extraChunks) {
        if (level == null || pos == null) return false;
        int sim = Math.max(0, level.m_7654_().m_6846_().m_184213_() + extraChunks);
        int targetChunkX = SectionPos.m_123171_(pos.m_123341_());
        int targetChunkZ = SectionPos.m_123171_(pos.m_123343_());
        for (ServerPlayer p : level.m_6907_()) {
            int pcx = SectionPos.m_123171_(p.m_146903_());
            int pcz = SectionPos.m_123171_(p.m_146907_());
            if (Math.max(Math.abs(pcx - targetChunkX), Math.abs(pcz - targetChunkZ)) <= sim) return true;
        }
        return false;
    }

    public static boolean contains(ServerLevel level, BlockPos pos) {
        return contains(level, pos, 0);
    }
}
