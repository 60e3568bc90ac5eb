package com.example.villagerecruits.util;

import com.example.villagerecruits.config.VRConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;

/**
 * The world-border rules (politics {@code respectWorldBorder} / {@code worldBorderMargin}): no
 * village founded outside it or too close to it, no claim chunk across it, no block placed
 * beyond it. With {@code respectWorldBorder} off every check passes.
 */
public final class VRWorldBorder {
    private VRWorldBorder() {
    }

    private static boolean respected() {
        return VRConfig.COMMON.RESPECT_WORLD_BORDER.get();
    }

    /** A new village centre here keeps {@code worldBorderMargin} blocks from the border on every side. */
    public static boolean canFoundVillage(Level level, BlockPos pos) {
        return pos != null && canFoundVillage(level, pos.m_123341_(), pos.m_123343_());
    }

    public static boolean canFoundVillage(Level level, int x, int z) {
        if (!respected()) return true;
        return squareInside(level, x, z, VRConfig.COMMON.WORLD_BORDER_VILLAGE_MARGIN.get());
    }

    /** The square of half-side {@code half} around (ax, az) lies wholly inside the border. */
    public static boolean areaInside(Level level, int ax, int az, int half) {
        if (!respected()) return true;
        return squareInside(level, ax, az, Math.max(0, half));
    }

    /** A block may be placed here. */
    public static boolean canBuildAt(Level level, BlockPos pos) {
        if (!respected()) return true;
        return level == null || pos == null || level.m_6857_().m_61937_(pos);
    }

    /** The whole chunk lies inside the border. */
    public static boolean chunkInside(Level level, ChunkPos chunk) {
        if (!respected()) return true;
        if (level == null || chunk == null) return true;
        WorldBorder border = level.m_6857_();
        return border.m_61937_(new BlockPos(chunk.m_45604_(), 0, chunk.m_45605_()))
                && border.m_61937_(new BlockPos(chunk.m_45608_(), 0, chunk.m_45605_()))
                && border.m_61937_(new BlockPos(chunk.m_45604_(), 0, chunk.m_45609_()))
                && border.m_61937_(new BlockPos(chunk.m_45608_(), 0, chunk.m_45609_()));
    }

    /** The border is an axis-aligned square, so a square is inside when its four corners are. */
    private static boolean squareInside(Level level, int x, int z, int half) {
        if (level == null) return true;
        WorldBorder border = level.m_6857_();
        return border.m_61937_(new BlockPos(x - half, 0, z - half))
                && border.m_61937_(new BlockPos(x + half, 0, z - half))
                && border.m_61937_(new BlockPos(x - half, 0, z + half))
                && border.m_61937_(new BlockPos(x + half, 0, z + half));
    }
}
