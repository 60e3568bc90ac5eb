package com.example.villagerecruits.contracts;

import com.example.villagerecruits.config.VRConfig;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The Noble's board as players use it: the per-player cooldown on asking for a fresh board. */
public final class NobleContractEvents {

    /** Game time each player may next ask for a manual refresh. */
    private static final Map<UUID, Long> NEXT_MANUAL_REFRESH = new ConcurrentHashMap<>();

    private NobleContractEvents() {}

    /** True (and the cooldown starts) when the player may refresh a board now. */
    public static boolean tryManualRefresh(UUID player, long now) {
        Long next = NEXT_MANUAL_REFRESH.get(player);
        if (next != null && now < next) return false;
        NEXT_MANUAL_REFRESH.put(player, now + VRConfig.COMMON.CONTRACT_MANUAL_REFRESH_COOLDOWN.get());
        return true;
    }

    public static void reset() {
        NEXT_MANUAL_REFRESH.clear();
    }
}
