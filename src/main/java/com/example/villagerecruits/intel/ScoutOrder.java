/*
 * Checks an order to scout a clicked spot and, if every check passes, sends a scouting mission out
 * from a home village. order runs its checks in a fixed sequence: input, config switches, a
 * per-village cooldown, the nearest foreign settlement near the click, range from home, and any
 * mission already heading there. It returns a message at the first failure and null on success.
 * The mission is registered, the record set to SCOUTING and the cooldown armed only after
 * ScoutPartyFactory returns a mission. NEXT_ORDER is static and persists across calls until reset
 * clears it.
 */
package com.example.villagerecruits.intel;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class ScoutOrder {
    private ScoutOrder() {}

    /**
     * Keys are VillageFaction.centerKey of the ordering village, and values are the level time
     * from which that village may order again. A missing key reads as 0, so a village that has
     * never ordered is ready at once.
     */
    private static final Map<Long, Long> NEXT_ORDER = new HashMap<>();

    /**
     * Drops every cooldown, so any village may order again immediately.
     */
    public static void reset() {
        NEXT_ORDER.clear();
    }

    /**
     * Returns null when a party was sent, otherwise a reason to show the player. Example: with a
     * 1200-tick cooldown, an order at time 5000 stores 6200, and an order at 5600 is refused with
     * "Ready in 30s".
     */
    public static String order(ServerLevel level, VillageFaction observer,
                               BlockPos from, BlockPos clicked) {
        if (level == null || observer == null || from == null || clicked == null) {
            return "Nothing to scout from there.";
        }
        if (!VRConfig.COMMON.INTEL_ENABLED.get()) {
            return "Intelligence gathering is turned off on this server.";
        }
        // The player-faction switch is consulted only for observers that are not AI village
        // factions; AI factions pass it either way.
        if (!VRConfig.COMMON.INTEL_PLAYER_FACTIONS_SCOUT.get()
                && !VillageFactionManager.isAiVillageFaction(observer.id)) {
            return "Player factions do not send scouting parties on this server.";
        }
        long now = level.m_46467_();
        long fromKey = VillageFaction.centerKey(from);
        long next = NEXT_ORDER.getOrDefault(fromKey, 0L);
        if (now < next) {
            return "That village is not ready to send another party. Ready in "
                    + formatTicks(next - now) + ", or order from a different village.";
        }

        int radius = VRConfig.COMMON.INTEL_ORDER_SEARCH_RADIUS.get();
        // The search is centred on the clicked point, not on the home village; range from home is
        // checked separately below.
        Found target = nearestForeignCenter(level, observer.id, clicked, radius);
        if (target == null) {
            return "No settlement within " + radius
                    + " blocks of there. Click closer to where you think a village is.";
        }
        double maxRange = VRConfig.COMMON.INTEL_SCOUT_MAX_RANGE.get();
        // The m_123331_ value from home to the found centre is compared with the square of the
        // configured limit.
        if (from.m_123331_(target.center) > maxRange * maxRange) {
            return "Too far for a scouting party from that village (limit " + (int) maxRange
                    + " blocks). Order it from a village closer to the target.";
        }

        long targetKey = VillageFaction.centerKey(target.center);
        // Only one mission per observer and target centre key is allowed, and a repeat is refused
        // before any recruits are raised.
        if (IntelData.missionFor(observer.id, targetKey) != null) {
            return "A party is already on its way there.";
        }
        // A null record ends the order here, before any party is mustered.
        IntelRecord record = IntelData.suspect(level, observer.id, target.factionId,
                targetKey, target.center);
        if (record == null) {
            return "That village cannot be scouted.";
        }
        ScoutPartyFactory.DispatchResult dispatch = ScoutPartyFactory.dispatchDetailed(
                level, observer, from, record);
        ScoutMission mission = dispatch.mission();
        if (mission == null) {
            return dispatch.refusal() == null ? "The scouting party could not set out."
                    : dispatch.refusal();
        }
        // Every earlier return leaves NEXT_ORDER untouched, so a refused or failed order costs the
        // village no waiting time.
        IntelData.MISSIONS.add(mission);
        IntelData.setState(level, record, IntelState.SCOUTING);
        NEXT_ORDER.put(fromKey, now + VRConfig.COMMON.INTEL_ORDER_COOLDOWN_TICKS.get());
        return null;
    }

    private record Found(BlockPos center, String factionId) {}

    /**
     * Scans claim centres from VillageClaimIntegration first, then every faction's centres under
     * FACTION_LOCK, keeping the closest centre the observer does not own. bestSq starts at radius
     * squared, so only centres strictly inside the radius qualify, and each new best shrinks it.
     * Returns null when nothing qualifies.
     */
    private static Found nearestForeignCenter(ServerLevel level, String observerId,
                                              BlockPos at, int radius) {
        double bestSq = (double) radius * radius;
        Found best = null;
        for (var e : VillageClaimIntegration.getAllCentersWithFactions(level).entrySet()) {
            Found candidate = closer(e.getKey(), e.getValue(), observerId, at, bestSq);
            if (candidate != null) {
                best = candidate;
                bestSq = horizontalSq(candidate.center, at);
            }
        }
        synchronized (VillageFactionManager.FACTION_LOCK) {
            for (VillageFaction f : VillageFactionManager.getAllFactions()) {
                if (f == null || f.id == null || f.id.equals(observerId)) continue;
                for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(f)) {
                    Found candidate = closer(c, f.id, observerId, at, bestSq);
                    if (candidate != null) {
                        best = candidate;
                        bestSq = horizontalSq(candidate.center, at);
                    }
                }
            }
        }
        return best;
    }

    private static Found closer(BlockPos center, String owner, String observerId,
                                BlockPos at, double bestSq) {
        if (center == null || owner == null || owner.equals(observerId)) return null;
        // Uses >=, so a centre at exactly the current best distance never replaces it; on a tie
        // the earlier entry (claim centres come first) is kept.
        if (horizontalSq(center, at) >= bestSq) return null;
        return new Found(center, owner);
    }

    /**
     * Squared distance over the m_123341_ and m_123343_ coordinates only; the m_123342_ coordinate
     * is ignored.
     */
    private static double horizontalSq(BlockPos center, BlockPos at) {
        double dx = center.m_123341_() - at.m_123341_();
        double dz = center.m_123343_() - at.m_123343_();
        return dx * dx + dz * dz;
    }

    /**
     * Converts at 20 ticks per second, rounding down but never below 1s. Example: 1300 ticks gives
     * 65 seconds, shown as "1m 5s"; 10 ticks gives "1s".
     */
    private static String formatTicks(long ticks) {
        long seconds = Math.max(1L, ticks / 20L);
        if (seconds < 60L) return seconds + "s";
        return (seconds / 60L) + "m " + (seconds % 60L) + "s";
    }
}
