package com.example.villagerecruits.structures.repair;

import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.structures.cityplan.CityPlan;
import com.example.villagerecruits.structures.cityplan.Plot;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Digs a village building back out where terrain buried its interior (config
 * structureUncover*). Each pass looks at ONE built plot, round-robin, and removes
 * at most {@code perPass} blocks from it. Removal is narrow: only the blocks the
 * hole filler places (plus the grass that grows on them), only in a column with
 * something solid overhead, and only above the building's floor line. A column is
 * peeled from the top and stops at the first floor, wall or foundation it meets.
 */
public final class StructureUncover {
    private StructureUncover() { }

    /** How high above the floor line a column is examined for a roof. */
    private static final int HEIGHT = 16;

    /** Next plot index per village centre (round-robin). */
    private static final Map<Long, Integer> NEXT = new HashMap<>();

    public static void reset() {
        NEXT.clear();
    }

    /** One pass over the next built plot of the plan. Returns the blocks removed. */
    public static int sweep(ServerLevel level, CityPlan plan, BlockPos center, int perPass) {
        if (level == null || plan == null || center == null || plan.plots.isEmpty()) return 0;
        long key = VillageFaction.centerKey(center);
        int n = plan.plots.size();
        int start = NEXT.getOrDefault(key, 0) % n;
        for (int i = 0; i < n; i++) {
            int idx = (start + i) % n;
            Plot p = plan.plots.get(idx);
            if (p == null || !p.built || p.anchor == null || p.builtGroundY == Integer.MIN_VALUE) continue;
            NEXT.put(key, idx + 1);
            return uncover(level, p, perPass);
        }
        return 0;
    }

    private static int uncover(ServerLevel level, Plot p, int budget) {
        int w = p.builtWidth > 0 ? p.builtWidth : p.width;
        int d = p.builtDepth > 0 ? p.builtDepth : p.depth;
        int minX = p.anchor.m_123341_() - w / 2, minZ = p.anchor.m_123343_() - d / 2;
        int floor = p.builtGroundY;
        int removed = 0;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int x = minX; x < minX + w && removed < budget; x++) {
            for (int z = minZ; z < minZ + d && removed < budget; z++) {
                if (!level.m_7232_(x >> 4, z >> 4)) continue;
                // The roof: the lowest solid block from the top that is not filler.
                int roof = Integer.MIN_VALUE;
                for (int y = floor + HEIGHT; y > floor; y--) {
                    BlockState s = level.m_8055_(m.m_122178_(x, y, z));
                    if (s.m_60795_() || isFiller(s.m_60734_())) {
                        if (roof != Integer.MIN_VALUE) break;
                        continue;
                    }
                    roof = y;
                }
                if (roof == Integer.MIN_VALUE) continue;
                for (int y = roof - 1; y > floor && removed < budget; y--) {
                    BlockState s = level.m_8055_(m.m_122178_(x, y, z));
                    if (s.m_60795_()) continue;
                    if (!isFiller(s.m_60734_())) break;
                    level.m_7731_(m.m_7949_(), Blocks.f_50016_.m_49966_(), 3);
                    removed++;
                }
            }
        }
        return removed;
    }

    private static boolean isFiller(Block b) {
        return HoleScanner.isFiller(b) || b == Blocks.f_50440_;
    }
}
