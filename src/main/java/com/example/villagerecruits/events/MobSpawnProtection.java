package com.example.villagerecruits.events;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.cityplan.CityPlan;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;
import com.example.villagerecruits.structures.cityplan.Plot;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * The hostile no-spawn zone around each village center. A capital starts at
 * mobSpawnBlockRadius and a secondary village at mobSpawnVillageRadius; each
 * grows by mobSpawnBlockPerBuilding for every building the village has erected,
 * up to its own cap. The zones are rebuilt once a few seconds after the world
 * loads and, when mobSpawnBlockRefreshIntervalTicks is set, every that many ticks.
 */
public final class MobSpawnProtection {
    private MobSpawnProtection() {}

    /** Ticks after world load before the one-shot rebuild. */
    private static final int REBUILD_AFTER_LOAD = 100;

    /** center key -> radius, as last rebuilt. */
    private static final Map<Long, Integer> ZONES = new HashMap<>();
    private static long firstTick = -1L;
    private static boolean rebuiltAfterLoad = false;
    private static long lastRebuild = 0L;

    /** The protection radius of the village at {@code center}. */
    public static int radiusFor(VillageFaction f, BlockPos center) {
        if (center == null) return 0;
        Integer cached = ZONES.get(VillageFaction.centerKey(center));
        return cached != null ? cached : compute(f, center);
    }

    private static int compute(VillageFaction f, BlockPos center) {
        boolean capital = f != null && f.center != null
                && f.center.m_123341_() == center.m_123341_() && f.center.m_123343_() == center.m_123343_();
        int base = capital ? VRConfig.COMMON.MOB_SPAWN_BLOCK_RADIUS.get() : VRConfig.COMMON.MOB_SPAWN_VILLAGE_RADIUS.get();
        int cap = capital ? VRConfig.COMMON.MOB_SPAWN_BLOCK_MAX_RADIUS.get() : VRConfig.COMMON.MOB_SPAWN_VILLAGE_MAX_RADIUS.get();
        int built = 0;
        CityPlan plan = CityPlanManager.getByCenter(center);
        if (plan != null) for (Plot p : plan.plots) if (p.built) built++;
        return Math.min(Math.max(base, cap), base + built * VRConfig.COMMON.MOB_SPAWN_BLOCK_PER_BUILDING.get());
    }

    public static void tick(ServerLevel level) {
        if (!VRConfig.COMMON.MOB_SPAWN_BLOCK_ENABLED.get()) return;
        long now = level.m_46467_();
        if (firstTick < 0L) firstTick = now;
        int interval = VRConfig.COMMON.MOB_SPAWN_BLOCK_REFRESH_INTERVAL.get();
        boolean due = !rebuiltAfterLoad && now - firstTick >= REBUILD_AFTER_LOAD
                || interval > 0 && now - lastRebuild >= interval;
        if (!due) return;
        rebuild(level);
    }

    /** Rebuilds every village's zone now; returns the number of zones. */
    public static int rebuild(ServerLevel level) {
        rebuiltAfterLoad = true;
        lastRebuild = level.m_46467_();
        ZONES.clear();
        synchronized (VillageFactionManager.FACTION_LOCK) {
            for (VillageFaction f : VillageFactionManager.getAllFactions()) {
                for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(f)) {
                    if (c != null) ZONES.put(VillageFaction.centerKey(c), compute(f, c));
                }
            }
        }
        return ZONES.size();
    }

    /** World unload: the zones and the after-load rebuild start over. */
    public static void reset() {
        ZONES.clear();
        firstTick = -1L;
        rebuiltAfterLoad = false;
        lastRebuild = 0L;
    }
}
