package com.example.villagerecruits.config;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Defaults that shipped and were later replaced, keyed by dotted config path.
 *
 * A config value that still equals one of these old defaults can be recognised
 * with {@link #match}, together with the version that replaced it and the reason.
 */
public final class SupersededDefaults {

    private SupersededDefaults() {
    }

    /** One value that used to be the default, and why it was replaced. */
    public record Old(Object value, String since, String why) {
    }

    /** dotted config path -> values that were once the default. */
    private static final Map<String, List<Old>> BY_PATH = new LinkedHashMap<>();

    static {
        // === Combat feel ===
        put("combat.recruitKnockbackMultiplier", new Old(0.15, "1.0.7.93TC-145",
                "the old value pushes a melee line around instead of letting it hold ground"));
        put("combat.recruitKnockbackVertical", new Old(0.4, "1.0.7.93TC-145",
                "the old value is a bounce big enough to throw men out of a formation"));

        put("combat.shieldHoldTicks", new Old(20, "1.0.7.93TC-158",
                "holding the guard up stops a recruit eating, and a recruit who cannot eat cannot heal - the feature shipped on and was turned off the same day"));

        // === Command ===
        put("command.refugeSearchRadius", new Old(512, "1.0.7.93TC-177",
                "the old value is short enough that an isolated village can find nowhere "
                        + "to send a deserter, so its garrison breaks and runs but never "
                        + "actually leaves"));

        // === Economy ===
        put("economy.offlinePopulationFoodCost", new Old(4, "1.0.7.93TC-151",
                "offline growth no longer charges food directly - the new food model "
                        + "charges it, so the old value bills a village twice"));
    }

    private static void put(String path, Old... olds) {
        BY_PATH.put(path, List.of(olds));
    }

    /**
     * @return the entry this value is a superseded default for, or null if it
     *         matches none
     */
    public static Old match(String dottedPath, Object current) {
        List<Old> olds = BY_PATH.get(dottedPath);
        if (olds == null || current == null) {
            return null;
        }
        for (Old old : olds) {
            if (same(current, old.value())) {
                return old;
            }
        }
        return null;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number na && b instanceof Number nb) {
            return Math.abs(na.doubleValue() - nb.doubleValue()) < 1e-9;
        }
        return a.equals(b);
    }

    /** Every path being watched. */
    public static Iterable<String> paths() {
        return BY_PATH.keySet();
    }
}
