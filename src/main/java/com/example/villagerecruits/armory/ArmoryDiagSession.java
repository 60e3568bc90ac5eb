package com.example.villagerecruits.armory;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Which players have armory diagnostics switched on ({@code /vrarmorydiag}).
 */
public final class ArmoryDiagSession {
    private ArmoryDiagSession() {}

    private static final Set<UUID> ACTIVE = new HashSet<>();

    /** Flips the player's session; returns whether it is now on. */
    public static synchronized boolean toggle(UUID player) {
        if (player == null) return false;
        if (ACTIVE.remove(player)) return false;
        ACTIVE.add(player);
        return true;
    }
}
