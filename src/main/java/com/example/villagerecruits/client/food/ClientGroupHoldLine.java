package com.example.villagerecruits.client.food;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Client-side cache of whether each group is currently told to hold the line. Groups with no recorded state read as "not held".
 */
public final class ClientGroupHoldLine {
    private ClientGroupHoldLine() {}

    private static final Map<UUID, Boolean> STATES = new HashMap<>();

    /** @return {@code true} when this group was last set to hold the line. */
    public static boolean isOn(UUID group) {
        return group != null && Boolean.TRUE.equals(STATES.get(group));
    }

    /** Records a new state for the group; a {@code null} group is ignored. */
    public static void set(UUID group, boolean value) {
        if (group != null) STATES.put(group, value);
    }

    /** Forgets every recorded state. */
    public static void clear() {
        STATES.clear();
    }
}
