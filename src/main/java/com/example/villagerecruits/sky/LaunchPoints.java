package com.example.villagerecruits.sky;

import com.example.villagerecruits.ModBlocks;
import com.example.villagerecruits.config.VRConfig;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

/**
 * Launch markers: a spot and a heading where a village's aircraft appear. Breaking the block
 * keeps the heading; with the feature off the blocks leave loaded chunks and the records stay.
 */
public final class LaunchPoints {
    private LaunchPoints() {}

    private static final int SWEEP_TICKS = 100;

    /** Heading (degrees yaw) per marker position. */
    private static final Map<BlockPos, Float> POINTS = new HashMap<>();

    public static void reset() {
        POINTS.clear();
    }

    public static void register(BlockPos pos, float yaw) {
        if (pos != null) POINTS.put(pos.m_7949_(), yaw);
    }

    /**
     * Retire the heading nearest {@code near} (within sky.markerClearRange) and take its block
     * out; its position, or null. Breaking the block alone keeps a heading - this is how one goes.
     */
    public static BlockPos clearNear(ServerLevel level, BlockPos near) {
        double range = VRConfig.COMMON.SKY_MARKER_CLEAR_RANGE.get();
        BlockPos best = null;
        double bestD = range * range;
        for (BlockPos p : POINTS.keySet()) {
            double d = p.m_123331_(near);
            if (d <= bestD) { bestD = d; best = p; }
        }
        if (best == null) return null;
        POINTS.remove(best);
        if (level.m_8055_(best).m_60734_() == ModBlocks.LAUNCH_MARKER.get()) {
            level.m_7731_(best, Blocks.f_50016_.m_49966_(), 3);
        }
        return best;
    }

    public static void sweepIfDisabled(ServerLevel level) {
        if (level == null || POINTS.isEmpty() || VRConfig.COMMON.LAUNCH_MARKERS_ENABLED.get()) return;
        if (level.m_46467_() % SWEEP_TICKS != 0L) return;
        for (BlockPos p : POINTS.keySet()) {
            if (!level.m_7232_(p.m_123341_() >> 4, p.m_123343_() >> 4)) continue;
            if (level.m_8055_(p).m_60734_() == ModBlocks.LAUNCH_MARKER.get()) {
                level.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
            }
        }
    }

    /** The marker nearest {@code village} within the pad range, or null (also when switched off). */
    static Map.Entry<BlockPos, Float> near(BlockPos village) {
        if (village == null || !VRConfig.COMMON.LAUNCH_MARKERS_ENABLED.get()) return null;
        double range = VRConfig.COMMON.LANDING_PAD_VILLAGE_RANGE.get();
        Map.Entry<BlockPos, Float> best = null;
        double bestD = range * range;
        for (Map.Entry<BlockPos, Float> e : POINTS.entrySet()) {
            double dx = e.getKey().m_123341_() - village.m_123341_(), dz = e.getKey().m_123343_() - village.m_123343_();
            if (dx * dx + dz * dz <= bestD) { bestD = dx * dx + dz * dz; best = e; }
        }
        return best;
    }
}
