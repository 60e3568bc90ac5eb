package com.example.villagerecruits.structures.cityplan;

import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.structures.VillageAutoBuilder;
import com.example.villagerecruits.structures.workers.PlayerBuildConsent;
import com.example.villagerecruits.structures.workers.VillageBuilderManager;
import com.example.villagerecruits.structures.workers.WorkerStructureProvider;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;

/**
 * Rotating per-village audit of built plots' road connectors.
 *
 * Each pass walks the plan's plots from a per-village cursor, checks the
 * connector of every eligible built plot and re-lays it when it is no
 * longer intact. Plots proven intact are remembered, and re-lays per plot
 * are capped at MAX_RELAYS; a forced pass ignores both.
 */
public final class ConnectorAudit {
    /** Re-lays per plot before non-forced passes stop retrying it. */
    private static final int MAX_RELAYS = 2;

    private ConnectorAudit() {}

    /** Rotating cursor per village (centerKey). */
    private static final Map<Long, Integer> CURSOR = new HashMap<>();
    /** Anchor keys of plots whose connector was last found intact. */
    private static final Set<Long> INTACT = new HashSet<>();
    /** Anchor key -> number of re-lays attempted. */
    private static final Map<Long, Integer> RELAYS = new HashMap<>();

    public static void reset() {
        CURSOR.clear();
        INTACT.clear();
        RELAYS.clear();
    }

    /** Forgets the intact proofs, relay counts and audit cursor of one city. */
    public static void invalidate(CityPlan plan) {
        if (plan == null) return;
        for (Plot pl : plan.plots) {
            if (pl == null || pl.anchor == null) continue;
            long key = pl.anchor.m_121878_();
            INTACT.remove(key);
            RELAYS.remove(key);
        }
        if (plan.center != null) {
            CURSOR.remove(VillageFaction.centerKey(plan.center));
        }
    }

    /** Non-forced audit of up to maxPlots plots. */
    public static int auditPlan(ServerLevel level, CityPlan plan, int maxPlots) {
        return auditPlan(level, plan, maxPlots, false);
    }

    /**
     * Examines up to maxPlots eligible plots starting at the city's cursor and
     * returns the number of connectors re-laid.
     *
     * @param force also examine plots already known intact or out of relays
     */
    public static int auditPlan(ServerLevel level, CityPlan plan, int maxPlots, boolean force) {
        if (level == null || plan == null || plan.center == null || maxPlots <= 0) return 0;

        // No road work without the owner's consent.
        if (!PlayerBuildConsent.allowsRoadWork(level, plan.center)) return 0;

        if (plan.plots == null || plan.plots.isEmpty()) return 0;

        CityPlanManager.refreshBuiltColumns();

        long centerKey = VillageFaction.centerKey(plan.center);
        int n = plan.plots.size();
        int start = CURSOR.getOrDefault(centerKey, 0) % n;
        int examined = 0;
        int repaired = 0;
        for (int k = 0; k < n && examined < maxPlots; k++) {
            int idx = (start + k) % n;
            CURSOR.put(centerKey, idx + 1);
            Plot pl = plan.plots.get(idx);
            if (pl == null || !pl.built || pl.anchor == null
                    || pl.roadConnect == null) continue;
            long key = pl.anchor.m_121878_();
            boolean measured = pl.builtWidth > 0 && pl.builtDepth > 0;
            // Measured plots already proven intact wait for a forced pass.
            if (!force && measured && INTACT.contains(key)) continue;
            if (!force && RELAYS.getOrDefault(key, 0) >= MAX_RELAYS) continue;
            // Leave plots with a live build job alone.
            if (VillageBuilderManager.buildJobLiveForSlot(level, pl.anchor)) continue;
            // Only audit plots whose anchor and connector chunks are loaded.
            if (!level.m_7232_(pl.anchor.m_123341_() >> 4, pl.anchor.m_123343_() >> 4)
                    || !level.m_7232_(pl.roadConnect.m_123341_() >> 4, pl.roadConnect.m_123343_() >> 4)) continue;
            examined++;
            if (measured && CityRoadPlanner.connectorIntact(level, pl, null)) {
                INTACT.add(key);
                continue;
            }
            WorkerStructureProvider.Chosen chosen = null;
            try {
                chosen = WorkerStructureProvider.resolveForRoad(level, pl.anchor, pl.structureKey,
                        VillageAutoBuilder.roadDirectionOf(plan, pl));
            } catch (Throwable ignored) {
            }
            // Keep the recorded footprint in step with the resolved structure.
            if (chosen != null && chosen.width > 0 && chosen.depth > 0
                    && (pl.builtWidth != chosen.width || pl.builtDepth != chosen.depth)) {
                pl.builtWidth = chosen.width;
                pl.builtDepth = chosen.depth;
                CityPlanManager.markBuiltColumnsStale();
                CityPlanManager.refreshBuiltColumns();
                CityPlanManager.markDirtyExternal(level);
            }
            if (chosen != null && CityRoadPlanner.connectorIntact(level, pl, chosen)) {
                INTACT.add(key);
                continue;
            }
            if (CityRoadPlanner.layConnector(level, plan, pl, chosen, true)) {
                pl.roadBuilt = true;
                repaired++;
            }
            RELAYS.merge(key, 1, Integer::sum);
        }
        if (repaired > 0) {
            CityPlanManager.markDirtyExternal(level);
        }
        return repaired;
    }
}
