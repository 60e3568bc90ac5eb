package com.example.villagerecruits.sky;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.structures.cityplan.CityPlan;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Keeps a sky village's city plan on the ground it actually has. Asks the world rather than a
 * radius: the island's rim wobbles and the islets lie outside any circle round the centre.
 */
public final class SkyPlotBounds {
    private SkyPlotBounds() {}

    /** Farthest a planner may place anything from {@code center}: unbounded on the ground. */
    public static int maxRadius(BlockPos center) {
        if (!SkyVillages.isSkyCenter(center)) return Integer.MAX_VALUE;
        return SkyBridges.reach();
    }

    /** Drop every unbuilt plot of a sky village with open air under any part of its footprint. */
    public static void prune(ServerLevel level, CityPlan plan) {
        if (level == null || plan == null || plan.center == null) return;
        if (!SkyVillages.isSkyCenter(plan.center) || plan.plots.isEmpty()) return;
        BlockPos c = SkyVillages.centerOf(plan.center);
        int deck = (c != null ? c : plan.center).m_123342_() - 1;
        boolean removed = plan.plots.removeIf(p -> !p.built && p.anchor != null
                && !onGround(level, p.anchor.m_123341_(), p.anchor.m_123343_(), p.width / 2, p.depth / 2, deck));
        if (removed) CityPlanManager.markDirtyExternal(level);
    }

    /** Solid ground near the deck under the middle and the four corners; unloaded columns pass. */
    private static boolean onGround(ServerLevel level, int x, int z, int hx, int hz, int deck) {
        int[][] pts = {{0, 0}, {-hx, -hz}, {hx, -hz}, {-hx, hz}, {hx, hz}};
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int depth = Math.max(3, VRConfig.COMMON.SKY_ISLAND_DEPTH.get() / 2);
        for (int[] d : pts) {
            int px = x + d[0], pz = z + d[1];
            if (!level.m_7232_(px >> 4, pz >> 4)) continue;
            boolean solid = false;
            for (int y = deck + 1; y >= deck - depth && !solid; y--) {
                m.m_122178_(px, y, pz);
                solid = !level.m_8055_(m).m_60795_();
            }
            if (!solid) return false;
        }
        return true;
    }
}
