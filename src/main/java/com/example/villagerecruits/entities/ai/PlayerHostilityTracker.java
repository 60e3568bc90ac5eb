package com.example.villagerecruits.entities.ai;

import com.example.villagerecruits.config.VRConfig;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Timed memory of players hostile to a faction, keyed by faction; entries expire after the configured retaliation
 *  duration. */
public final class PlayerHostilityTracker {
    private PlayerHostilityTracker() {}

    private static final Map<String, Map<UUID, Long>> HOSTILE = new ConcurrentHashMap<>();

    /** @return the configured grudge duration in ticks. */
    private static long durationTicks() {
        return VRConfig.COMMON.RETALIATION_DURATION_TICKS.get();
    }

    /** Mark a player hostile to a village faction at the given game time. */
    public static void markHostile(String factionID, UUID player, long gameTime) {
        if (factionID == null || factionID.isEmpty() || player == null) return;
        HOSTILE.computeIfAbsent(factionID, k -> new ConcurrentHashMap<>()).put(player, gameTime);
    }

    /** Is this player still hostile to this village faction right now? Expires stale entries (lazily). */
    public static boolean isHostile(String factionID, UUID player, long gameTime) {
        if (factionID == null || factionID.isEmpty() || player == null) return false;
        Map<UUID, Long> byPlayer = HOSTILE.get(factionID);
        if (byPlayer == null) return false;
        Long last = byPlayer.get(player);
        if (last == null) return false;
        long ttl = durationTicks();
        if (gameTime >= last && (gameTime - last) > ttl) {
            byPlayer.remove(player);
            if (byPlayer.isEmpty()) HOSTILE.remove(factionID);
            return false;
        }
        return true;
    }

    /** Is this player still hostile to any faction? */
    public static boolean isHostileToAnyone(UUID player, long gameTime) {
        if (player == null || HOSTILE.isEmpty()) return false;
        long ttl = durationTicks();
        for (Map<UUID, Long> byPlayer : HOSTILE.values()) {
            Long last = byPlayer.get(player);
            if (last != null && (gameTime < last || (gameTime - last) <= ttl)) return true;
        }
        return false;
    }
}
