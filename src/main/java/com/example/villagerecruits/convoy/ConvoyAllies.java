/*
 * Picks where ally support goes by scanning the centres of every other allied faction and keeping
 * the closest one within range that also passes the minimum-distance, reachability and ownership
 * checks, or null when none does.
 */
package com.example.villagerecruits.convoy;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.sky.AirConvoy;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Where ally support goes: the nearest village of an allied faction within {@code convoyAllyRange},
 * and, with {@code convoyAllyOnlyAtWar}, only an ally that is at war with someone.
 */
public final class ConvoyAllies {

    private ConvoyAllies() {}

    public static BlockPos nearestAllyCenter(ServerLevel level, VillageFaction f, BlockPos from) {
        if (level == null || f == null || f.id == null || from == null) return null;
        double range = VRConfig.COMMON.CONVOY_ALLY_RANGE.get();
        // The squared range is the starting bound, so squared distances compare without roots, and
        // each accepted centre tightens it: range 200 gives 40000, and a centre 150 away lowers it
        // to 22500.
        double bestSq = range * range;
        boolean onlyAtWar = VRConfig.COMMON.CONVOY_ALLY_ONLY_AT_WAR.get();
        BlockPos best = null;
        for (VillageFaction ally : VillageFactionManager.getAllFactions()) {
            if (ally == null || ally.id == null || ally.id.equals(f.id)) continue;
            if (!FactionTargeting.allied(f.id, ally.id)) continue;
            // With the at-war option on, an ally qualifies only if it is at war with at least one
            // faction.
            if (onlyAtWar && !atWarWithAnyone(ally)) continue;
            for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(ally)) {
                if (c == null) continue;
                double d = c.m_123331_(from);
                // A centre exactly at the current best also passes and replaces it, so among equal
                // distances the last one scanned wins.
                if (d > bestSq || !ConvoyManager.longEnough(from, c)) continue;
                if (!AirConvoy.reachable(f, from, c)) continue;
                if (!ConvoyManager.ownsCenter(level, ally.id, c)) continue;
                bestSq = d;
                best = c;
            }
        }
        return best;
    }

    private static boolean atWarWithAnyone(VillageFaction ally) {
        // Checks every faction, the ally itself included, leaving the decision to atWar.
        for (VillageFaction other : VillageFactionManager.getAllFactions()) {
            if (other != null && other.id != null && FactionTargeting.atWar(ally.id, other.id)) return true;
        }
        return false;
    }
}
