package com.example.villagerecruits.faction;

import java.util.HashMap;
import java.util.Map;

/**
 * Enlistment hint for factionless players entering a village's territory: the same village does
 * not offer it to the same player again within {@code joinHintCooldownTicks}. Holds those
 * per-village, per-player times, which a world unload forgets.
 */
public final class VillageJoinHint {

    /** "centreKey|player" → game time of the last hint. */
    private static final Map<String, Long> LAST_HINT = new HashMap<>();

    private VillageJoinHint() {}

    public static void reset() {
        LAST_HINT.clear();
    }
}
