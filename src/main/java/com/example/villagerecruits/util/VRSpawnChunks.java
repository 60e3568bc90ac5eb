package com.example.villagerecruits.util;

import com.example.villagerecruits.config.VRConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * The world-spawn keep-out (politics {@code avoidWorldSpawnChunks} /
 * {@code worldSpawnKeepoutChunks}): no village centre is founded in the square of chunks around
 * world spawn that never unloads. Only the overworld has spawn chunks.
 */
public final class VRSpawnChunks {
    private VRSpawnChunks() {
    }

    /** Half-side of the keep-out square in chunks; 0 when the rule is off. */
    public static int keepoutRadiusChunks() {
        if (!VRConfig.COMMON.AVOID_WORLD_SPAWN_CHUNKS.get()) return 0;
        return Math.max(0, VRConfig.COMMON.WORLD_SPAWN_KEEPOUT_CHUNKS.get());
    }

    /** Chessboard distance, in chunks, from the world-spawn chunk. */
    public static int chunkDistanceFromSpawn(ServerLevel level, BlockPos pos) {
        ChunkPos spawn = new ChunkPos(level.m_220360_());
        ChunkPos here = new ChunkPos(pos);
        return Math.max(Math.abs(here.f_45578_ - spawn.f_45578_), Math.abs(here.f_45579_ - spawn.f_45579_));
    }

    public static boolean insideKeepout(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) return false;
        if (level.m_46472_() != Level.f_46428_) return false;
        int keepout = keepoutRadiusChunks();
        return keepout > 0 && chunkDistanceFromSpawn(level, pos) <= keepout;
    }

    public static boolean canFoundVillage(ServerLevel level, BlockPos pos) {
        return !insideKeepout(level, pos);
    }

    public static boolean canFoundVillage(ServerLevel level, int x, int z) {
        return !insideKeepout(level, new BlockPos(x, 0, z));
    }
}
