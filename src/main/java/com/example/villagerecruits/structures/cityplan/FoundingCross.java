package com.example.villagerecruits.structures.cityplan;

import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.sky.SkyVillages;
import com.example.villagerecruits.structures.RoadGenScheduler;
import com.example.villagerecruits.structures.RoadPlacer;
import com.example.villagerecruits.structures.RoadScheduler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * <b>Measured founding arms</b> — how far each of a founding centre's four world
 * axes reaches, in whole blocks from the centre.
 *
 * <p>Every founding centre emits a cross: one road on each cardinal. An arm counts
 * as complete once its recorded reach is at least {@code 62}. An unmeasured arm is
 * stored as {@code -1}.
 */
public final class FoundingCross {

    private FoundingCross() {}

    /** One count per cardinal: {@code +X, -X, +Z, -Z}. */
    public static final int ARMS_PER_CROSS = 4;

    public static final Map<Long, int[]> ARMS = new HashMap<>();

    /** The recorded arms of a centre — the live array, do NOT mutate — or
     *  {@code null} when nothing is recorded for it. */
    public static int[] armsOf(BlockPos center) {
        return center == null ? null : ARMS.get(VillageFaction.centerKey(center));
    }

    /** One arm's measured reach in whole blocks from the centre, or {@code -1}
     *  when unmeasured or the index is out of range. */
    public static int armReach(BlockPos center, int arm) {
        int[] a = armsOf(center);
        return a != null && arm >= 0 && arm < a.length ? a[arm] : -1;
    }

    /** Record that one laid arm of the cross actually reached {@code reachBlocks}
     *  blocks from the center. Monotonic: a smaller reach than the one already
     *  recorded is ignored. Marks the save dirty; {@code level} may be {@code null}
     *  to skip that. Out-of-range indices and negative reaches are silently ignored. */
    public static void record(ServerLevel level, BlockPos center, int arm, int reachBlocks) {
        if (center == null || arm < 0 || arm >= ARMS_PER_CROSS || reachBlocks < 0) return;
        long k = VillageFaction.centerKey(center);
        int[] a = ARMS.get(k);
        if (a == null) {
            a = new int[ARMS_PER_CROSS];
            Arrays.fill(a, -1);
            ARMS.put(k, a);
        }
        if (reachBlocks <= a[arm]) return;
        a[arm] = reachBlocks;
        if (level != null) CityPlanManager.markDirtyExternal(level);
    }

    /** All four arms recorded with a reach of at least 62? */
    public static boolean complete(BlockPos center) {
        int[] a = armsOf(center);
        if (a == null) return false;
        for (int r : a) if (r < 62) return false;
        return true;
    }

    /** No founding centre lives here anymore — drop its measurements. True when
     *  anything was removed. */
    public static boolean remove(BlockPos center) {
        return center != null && ARMS.remove(VillageFaction.centerKey(center)) != null;
    }

    /**
     * Lays the standalone cross road again toward up to {@code budget} arms of one
     * founding centre whose reach is still below 62, and records each laid arm's
     * reach once its road is placed.
     *
     * <p>Standalone crosses only: a centre that belongs to a planned settlement is
     * skipped. Returns how many arms had any road laid in this call.
     */
    public static int heal(ServerLevel level, BlockPos center, int budget) {
        if (level == null || center == null || budget <= 0) return 0;
        // Sky centres get no cross.
        if (SkyVillages.isSkyCenter(center)) return 0;
        if (complete(center)) return 0;
        // Planned settlements are handled elsewhere.
        if (CityPlanManager.getByCenter(center) != null) return 0;
        // Wait while road work for this centre is still queued or running.
        if (RoadGenScheduler.isBusyFor(center) || RoadScheduler.hasPendingFor(center)
                || RoadPlacer.isBusyFor(center)) return 0;
        if (!level.m_7232_(center.m_123341_() >> 4, center.m_123343_() >> 4)) return 0;

        int ceiling = CityRoadPlanner.centerRoadY(center);
        CityPlan scratch = new CityPlan("__founding_cross_heal__", center);
        BlockPos[] tips = CityRoadPlanner.standaloneCrossTips(center);
        int measured = 0;
        for (int arm = 0; arm < tips.length && measured < budget; arm++) {
            if (armReach(center, arm) >= 62) continue;
            // Never touch unloaded ground — skip the arm until the chunk past its reach is loaded.
            if (armReach(center, arm) >= 0) {
                int sx = Integer.signum(tips[arm].m_123341_() - center.m_123341_());
                int sz = Integer.signum(tips[arm].m_123343_() - center.m_123343_());
                int nx = center.m_123341_() + sx * (armReach(center, arm) + 1);
                int nz = center.m_123343_() + sz * (armReach(center, arm) + 1);
                if (!level.m_7232_(nx >> 4, nz >> 4)) continue;
            }
            CityRoadPlanner.LayResult res = new CityRoadPlanner.LayResult();
            CityRoadPlanner.layStreet(level, scratch,
                    new RoadSegment(center, tips[arm], true), ceiling, res);
            // Record once the laid road's plan is placed, or right away when there is no plan.
            if (res.laidAny()) {
                int armF = arm;
                int reachF = res.reachFromA;
                if (res.plan != null) {
                    res.plan.whenPlaced(() -> record(level, center, armF, reachF));
                } else {
                    record(level, center, armF, reachF);
                }
                measured++;
            }
        }
        return measured;
    }
}
