/*
 * Reopens construction of city-plan buildings that are flagged built, handing at most one plot per
 * pass to VillageBuilderManager.resumeUnfinishedBuild. tick is throttled per village centre
 * through LAST, does nothing while a build job is live at that centre, and records scanned anchors
 * in SCANNED so a plot is not scanned again until reset. Both collections are static and shared by
 * every village; reset clears them.
 */
package com.example.villagerecruits.structures.repair;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.structures.BuildFloorY;
import com.example.villagerecruits.structures.VillageAutoBuilder;
import com.example.villagerecruits.structures.cityplan.CityPlan;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;
import com.example.villagerecruits.structures.cityplan.Plot;
import com.example.villagerecruits.structures.workers.VillageBuilderManager;
import com.example.villagerecruits.structures.workers.WorkerStructureProvider;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Riapre il cantiere degli edifici lasciati a meta' (un cantiere non
 * sopravvive alla chiusura del mondo): un'unica scansione per edificio, solo
 * mentre il villaggio e' caricato, e si posano solo i blocchi mancanti senza
 * farli pagare di nuovo (config unfinishedBuildHeal*).
 */
public final class UnfinishedBuildHeal {

    private UnfinishedBuildHeal() {}

    /** Ultimo tick di controllo per centro. */
    private static final Map<Long, Long> LAST = new HashMap<>();
    /** Ancore degli edifici gia' scansionati. */
    private static final Set<Long> SCANNED = new HashSet<>();

    public static void tick(ServerLevel level, VillageFaction faction, BlockPos center) {
        if (level == null || faction == null || center == null) return;
        if (!VRConfig.COMMON.UNFINISHED_BUILD_HEAL_ENABLED.get()) return;
        long now = level.m_46467_();
        long key = VillageFaction.centerKey(center);
        Long last = LAST.get(key);
        // The timestamp is stored before the plan and job checks, so a pass that finds nothing
        // still waits out the interval. With an interval of 200, a pass at tick 1000 makes calls
        // up to tick 1199 return here, and tick 1200 runs again.
        if (last != null && now - last < VRConfig.COMMON.UNFINISHED_BUILD_HEAL_INTERVAL_TICKS.get()) return;
        LAST.put(key, now);
        CityPlan plan = CityPlanManager.getByCenter(center);
        if (plan == null || VillageBuilderManager.buildJobLive(level, center)) return;
        for (Plot p : plan.plots) {
            // Only plots flagged built, not awaiting placement, and having both an anchor and a
            // structure key are candidates.
            if (p == null || !p.built || p.pendingPlacement || p.anchor == null || p.structureKey == null) continue;
            if (SCANNED.contains(p.anchor.m_121878_())) continue;
            // The anchor's chunk (block x and z shifted right by 4) must be loaded. An unloaded
            // plot is skipped without being marked, so a later pass tries it.
            if (!level.m_7232_(p.anchor.m_123341_() >> 4, p.anchor.m_123343_() >> 4)) continue;
            WorkerStructureProvider.Chosen chosen = WorkerStructureProvider.resolveForRoad(level, p.anchor,
                    p.structureKey, VillageAutoBuilder.roadDirectionOf(plan, p));
            // A null template is still passed on. Otherwise its ground level is replaced by the
            // plot's floor height from BuildFloorY.
            if (chosen != null) chosen.groundOverride = BuildFloorY.resolve(level, plan, p);
            int missing = VillageBuilderManager.resumeUnfinishedBuild(level, faction, p.anchor, chosen,
                    VRConfig.COMMON.UNFINISHED_BUILD_MIN_MISSING.get());
            // Only a non-negative result marks the anchor scanned. A negative result leaves it
            // unmarked, so the same plot is retried after the next interval.
            if (missing >= 0) SCANNED.add(p.anchor.m_121878_());
            return; // una scansione per passata
        }
    }

    /**
     * After this, every built plot can be scanned again and the next tick of any centre runs
     * immediately.
     */
    public static void reset() {
        LAST.clear();
        SCANNED.clear();
    }
}
