package com.example.villagerecruits.structures.repair;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.structures.cityplan.CityPlan;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Decide what a terrain hole is and how to fill it. A column is a hole when its
 * ground lies below the level water would stand at if poured in: the lowest
 * point of the ring of ground around it ({@link #RING} blocks out). Ground
 * around that is too uneven (repairMaxRelief) is a mountain feature, not damage,
 * and is left alone. The ground surface looks through leaves (a forest floor is
 * not a crater) but never through logs, so a beamed roof is never read as open sky.
 * Holes up to repairMaxDepth deep are filled to the rim; deeper voids get a
 * {@link #PLUG}-block plug at ground level.
 */
public final class HoleScanner {
    private HoleScanner() { }

    /** One block to place: where and what. */
    public record FillCell(BlockPos pos, BlockState state) { }

    /** Distance of the ground ring sampled around a column. */
    private static final int RING = 6;
    /** Height of the plug put over a void deeper than repairMaxDepth. */
    private static final int PLUG = 2;
    /** Horizontal reach of one hole's fill from its seed column. */
    private static final int MAX_SPREAD = 8;

    /** Is this column the bottom of a hole worth filling? */
    public static boolean isSeed(ServerLevel level, int x, int z) {
        int ground = groundY(level, x, z);
        if (ground == Integer.MIN_VALUE) return false;
        int rim = pourLevel(level, x, z);
        return rim != Integer.MIN_VALUE && ground < rim;
    }

    /**
     * The blocks that fill the hole whose bottom is {@code (x, z)}: every connected
     * column below the pour level, within {@link #MAX_SPREAD}, not excluded. Empty
     * when the column is no hole.
     */
    public static List<FillCell> planFill(ServerLevel level, int x, int z, int maxDepth, Predicate<BlockPos> excluded) {
        List<FillCell> out = new ArrayList<>();
        int rim = pourLevel(level, x, z);
        if (rim == Integer.MIN_VALUE) return out;
        BlockState filler = fillerFor(level, x, z);
        ArrayDeque<int[]> open = new ArrayDeque<>();
        Set<Long> seen = new HashSet<>();
        open.add(new int[]{x, z});
        seen.add(CityPlan.colKey(x, z));
        while (!open.isEmpty()) {
            int[] c = open.poll();
            int cx = c[0], cz = c[1];
            if (!level.m_7232_(cx >> 4, cz >> 4)) continue;
            if (excluded != null && excluded.test(new BlockPos(cx, 0, cz))) continue;
            int ground = groundY(level, cx, cz);
            if (ground == Integer.MIN_VALUE || ground >= rim) continue;
            int from = rim - ground > maxDepth ? rim - PLUG + 1 : ground + 1;
            for (int y = from; y <= rim; y++) {
                BlockPos p = new BlockPos(cx, y, cz);
                if (stillFillable(level, p)) out.add(new FillCell(p, filler));
            }
            int[][] next = {{cx + 1, cz}, {cx - 1, cz}, {cx, cz + 1}, {cx, cz - 1}};
            for (int[] n : next) {
                if (Math.abs(n[0] - x) > MAX_SPREAD || Math.abs(n[1] - z) > MAX_SPREAD) continue;
                if (seen.add(CityPlan.colKey(n[0], n[1]))) open.add(n);
            }
        }
        return out;
    }

    /** A queued cell may still be filled: nothing was put there meanwhile. */
    public static boolean stillFillable(ServerLevel level, BlockPos pos) {
        return level.m_8055_(pos).m_60795_();
    }

    /**
     * The level water would stand at over the column: the lowest ground of the ring
     * around it, or {@code Integer.MIN_VALUE} when the ring is not all loaded, water
     * stands on it, or it is too uneven (repairMaxRelief).
     */
    private static int pourLevel(ServerLevel level, int x, int z) {
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        for (int d = -RING; d <= RING; d++) {
            int[][] ring = {{x + d, z - RING}, {x + d, z + RING}, {x - RING, z + d}, {x + RING, z + d}};
            for (int[] r : ring) {
                if (!level.m_7232_(r[0] >> 4, r[1] >> 4)) return Integer.MIN_VALUE;
                int g = groundY(level, r[0], r[1]);
                if (g == Integer.MIN_VALUE) return Integer.MIN_VALUE;
                min = Math.min(min, g);
                max = Math.max(max, g);
            }
        }
        if (max - min > VRConfig.COMMON.REPAIR_MAX_RELIEF.get()) return Integer.MIN_VALUE;
        return min;
    }

    /**
     * Y of the top ground block of the column, looking through air and leaves only.
     * {@code Integer.MIN_VALUE} when water stands on top (a pond is no hole).
     */
    static int groundY(ServerLevel level, int x, int z) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(x, level.m_151558_() - 1, z);
        for (int y = level.m_151558_() - 1; y > level.m_141937_(); y--) {
            p.m_122178_(x, y, z);
            BlockState s = level.m_8055_(p);
            if (s.m_60795_() || s.m_204336_(BlockTags.f_13035_)) continue;
            if (!s.m_60819_().m_76178_()) return Integer.MIN_VALUE;
            return y;
        }
        return Integer.MIN_VALUE;
    }

    /** The rim's own ground where it is sand or red sand; dirt otherwise. */
    private static BlockState fillerFor(ServerLevel level, int x, int z) {
        int y = groundY(level, x + RING, z);
        Block b = y == Integer.MIN_VALUE ? Blocks.f_50493_ : level.m_8055_(new BlockPos(x + RING, y, z)).m_60734_();
        if (b == Blocks.f_50062_ || b == Blocks.f_50394_) return b.m_49966_();
        return Blocks.f_50493_.m_49966_();
    }

    /** Whether a block is one this filler places. */
    static boolean isFiller(Block b) {
        return b == Blocks.f_50493_ || b == Blocks.f_50062_ || b == Blocks.f_50394_;
    }
}
