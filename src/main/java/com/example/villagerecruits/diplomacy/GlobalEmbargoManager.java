package com.example.villagerecruits.diplomacy;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Global embargoes: a player or a whole faction under one may not deal with any village
 * ({@link EmbargoEventHandler} turns their villager interactions away).
 */
public final class GlobalEmbargoManager {

    private static final Set<UUID> PLAYERS = new HashSet<>();
    private static final Set<String> FACTIONS = new HashSet<>();

    private GlobalEmbargoManager() {}

    public static boolean isPlayerGloballyEmbargoed(UUID player) {
        return player != null && PLAYERS.contains(player);
    }

    public static boolean isFactionGloballyEmbargoed(String factionId) {
        return factionId != null && FACTIONS.contains(factionId);
    }
}
