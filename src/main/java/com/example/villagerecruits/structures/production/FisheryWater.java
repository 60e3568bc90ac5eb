package com.example.villagerecruits.structures.production;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.structures.TerrainOracle;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Is there a BODY of water near a plot, deep enough for a fisherman? Columns
 * are sampled on a 4-block stride within fisheryWaterRadius; a column counts
 * when its water is at least fisheryMinDepth deep, and the water counts when
 * at least fisheryMinWaterCells columns do. Read through {@link TerrainOracle},
 * so unloaded ground is answered from the terrain photograph.
 */
public final class FisheryWater {

    private FisheryWater() {}

    private static final int STRIDE = 4;

    /** The water found: the surface cell nearest to the plot and how many deep columns were counted. */
    public record Survey(BlockPos surface, int cells) {}

    public static boolean hasFishableWater(ServerLevel level, BlockPos pos) {
        return survey(level, pos) != null;
    }

    /** The fishable water around {@code pos}, or null when there is none. */
    public static Survey survey(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) return null;
        int radius = VRConfig.COMMON.FISHERY_WATER_RADIUS.get();
        int minDepth = VRConfig.COMMON.FISHERY_MIN_DEPTH.get();
        int minCells = VRConfig.COMMON.FISHERY_MIN_WATER_CELLS.get();
        int cells = 0;
        BlockPos nearest = null;
        long best = Long.MAX_VALUE;
        for (int dx = -radius; dx <= radius; dx += STRIDE) {
            for (int dz = -radius; dz <= radius; dz += STRIDE) {
                if (dx * dx + dz * dz > radius * radius) continue;
                int x = pos.m_123341_() + dx, z = pos.m_123343_() + dz;
                if (TerrainOracle.waterDepth(level, x, z) < minDepth) continue;
                cells++;
                long d2 = (long) dx * dx + (long) dz * dz;
                if (d2 < best) {
                    best = d2;
                    nearest = new BlockPos(x, TerrainOracle.waterY(level, x, z), z);
                }
            }
        }
        return cells >= minCells ? new Survey(nearest, cells) : null;
    }
}
