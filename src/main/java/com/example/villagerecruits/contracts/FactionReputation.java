package com.example.villagerecruits.contracts;

import com.example.villagerecruits.config.VRConfig;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

/**
 * Each player's standing with each faction, held between reputationMin and reputationMax and
 * saved with {@link ContractData}. At or below hostileBelow the faction bars the player.
 */
public final class FactionReputation {

    /** player -> faction id -> standing. */
    static final Map<UUID, Map<String, Integer>> REP = new HashMap<>();

    private FactionReputation() {}

    public static int get(UUID player, String factionId) {
        if (player == null || factionId == null) return 0;
        return REP.getOrDefault(player, Map.of()).getOrDefault(factionId, 0);
    }

    /** Every standing the player has, faction id to value. */
    public static Map<String, Integer> allFor(UUID player) {
        return Map.copyOf(REP.getOrDefault(player, Map.of()));
    }

    public static void add(ServerLevel level, UUID player, String factionId, int delta, RepReason reason) {
        if (level == null || player == null || factionId == null || delta == 0) return;
        ContractData.ensureLoaded(level);
        int before = get(player, factionId);
        int after = Math.max(VRConfig.COMMON.REPUTATION_MIN.get(),
                Math.min(VRConfig.COMMON.REPUTATION_MAX.get(), before + delta));
        if (after == before) return;
        REP.computeIfAbsent(player, k -> new HashMap<>()).put(factionId, after);
        ContractData.markDirty(level);
        LogUtils.getLogger().debug("[VillageRecruits][Standing] {} with {}: {} -> {} ({})",
                player, factionId, before, after, reason);
        BountyManager.onReputationChanged(level, player, factionId, before, after);
    }

    /** True when the faction bars the player for good. */
    public static boolean isBarred(UUID player, String factionId) {
        if (!VRConfig.COMMON.REPUTATION_HOSTILITY_ENABLED.get()) return false;
        if (player == null || factionId == null) return false;
        Map<String, Integer> mine = REP.get(player);
        if (mine == null || !mine.containsKey(factionId)) return false;
        return mine.get(factionId) <= VRConfig.COMMON.REPUTATION_HOSTILE_BELOW.get();
    }

    public static void reset() {
        REP.clear();
    }
}
