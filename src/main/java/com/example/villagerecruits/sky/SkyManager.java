/*
 * Runs the sky side of each faction's centres. The pass walks every faction and each of its
 * centres whose chunk is loaded; a sky centre, when sky villages are enabled, gets SkyRetrofit and
 * its iron payment, and every centre of a faction that can fly runs SkyHangar's slipway. NEXT_IRON
 * holds each centre's payment schedule between passes, and reset clears it.
 */
package com.example.villagerecruits.sky;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.technology.TechAccess;
import com.example.villagerecruits.technology.Technology;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * The once-a-second pass over the sky: each sky village gets its one-time maintenance and its
 * iron (an island has no ore, so the forge is its mine), and every hangar of a faction that
 * can fly runs its slipway.
 */
public final class SkyManager {
    private SkyManager() {}

    /** Next game time each sky centre is paid its iron. */
    private static final Map<Long, Long> NEXT_IRON = new HashMap<>();

    public static void reset() {
        NEXT_IRON.clear();
    }

    public static void tick(ServerLevel level) {
        if (level == null) return;
        long now = level.m_46467_();
        boolean skyOn = VRConfig.COMMON.SKY_VILLAGES_ENABLED.get();
        boolean fly = AircraftBridge.usable();
        // Walks a copy of the faction list rather than the manager's own collection while the
        // ticks below run.
        for (VillageFaction faction : new ArrayList<>(VillageFactionManager.getAllFactions())) {
            if (faction == null) continue;
            boolean aero = fly && TechAccess.isActive(faction, Technology.AERONAUTICS);
            List<BlockPos> centers = VillageFactionManager.getAllCentersOfFaction(faction);
            for (BlockPos centre : centers) {
                // Shifting by 4 turns block coordinates into chunk coordinates, so centres in
                // unloaded chunks are skipped.
                if (centre == null || !level.m_7232_(centre.m_123341_() >> 4, centre.m_123343_() >> 4)) continue;
                if (skyOn && SkyVillages.isSkyCenter(centre)) {
                    BlockPos exact = SkyVillages.centerOf(centre);
                    SkyRetrofit.tick(level, exact != null ? exact : centre);
                    payIron(level, faction, centre, now);
                }
                // Runs for ground and sky centres alike.
                if (aero) SkyHangar.tick(level, faction, centre);
            }
        }
    }

    private static void payIron(ServerLevel level, VillageFaction faction, BlockPos centre, long now) {
        long key = VillageFaction.centerKey(centre);
        Long next = NEXT_IRON.get(key);
        long interval = VRConfig.COMMON.SKY_IRON_INTERVAL_TICKS.get();
        // A centre's first pass only schedules: with a 1200-tick interval, a centre first seen at
        // 5000 is paid first at 6200.
        if (next == null) { NEXT_IRON.put(key, now + interval); return; }
        if (now < next) return;
        // Rescheduled from now, not from next, so a late pass pays only one cycle.
        NEXT_IRON.put(key, now + interval);
        int iron = VRConfig.COMMON.SKY_IRON_PER_CYCLE.get();
        if (iron > 0) VillageEquipmentStock.add(level, faction, "iron_ingot", iron);
    }
}
