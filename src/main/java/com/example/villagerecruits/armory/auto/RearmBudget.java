package com.example.villagerecruits.armory.auto;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-faction count of troops whose working gear was replaced in the current
 * equipment pass ({@code autoRearmPerPass} caps it).
 */
public final class RearmBudget {
    private RearmBudget() {}

    private static final Map<String, Integer> USED = new HashMap<>();

    /** Forgets every count (world unload). */
    public static synchronized void reset() {
        USED.clear();
    }
}
