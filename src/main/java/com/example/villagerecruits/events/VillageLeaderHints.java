package com.example.villagerecruits.events;

import java.util.HashSet;
import java.util.Set;

/**
 * Leader hints for members near their own faction's villages (announceLeaderHint): each is
 * shown once per village per player. Holds which "centreKey|player" pairs have had theirs,
 * which a world unload forgets.
 */
public final class VillageLeaderHints {

    /** "centreKey|player" pairs already shown the hint. */
    private static final Set<String> SHOWN = new HashSet<>();

    private VillageLeaderHints() {}

    public static void reset() {
        SHOWN.clear();
    }
}
