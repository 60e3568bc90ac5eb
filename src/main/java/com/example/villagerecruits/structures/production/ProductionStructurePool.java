/*
 * Maps each production subtype to its candidate structure keys: the subtype's built-in key first,
 * then any keys that datapacks registered. A reverse map turns any key back into its subtype, and
 * an optional six-value work-area box can be stored per datapack key. clearDatapack resets
 * everything to the built-ins and runs once at class load. pick filters a subtype's keys through
 * the faction building policy, then picks one by a fraction t.
 */
package com.example.villagerecruits.structures.production;

import com.example.villagerecruits.structures.FactionBuildingPolicy;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Subtype → structure keys. Datapacks append extra keys to a subtype's built-in one. */
public final class ProductionStructurePool {
    private ProductionStructurePool() {}

    private static final Map<ProductionSubtype, List<String>> DATAPACK = new EnumMap<>(ProductionSubtype.class);
    /**
     * Holds the built-in keys as well as the datapack keys, so subtypeOf works before any datapack
     * loads.
     */
    private static final Map<String, ProductionSubtype> BY_KEY = new ConcurrentHashMap<>();

    /** Six-value work-area box per building key. */
    private static final Map<String, int[]> AREA = new ConcurrentHashMap<>();

    static {
        clearDatapack();
    }

    public static synchronized void clearDatapack() {
        DATAPACK.clear();
        BY_KEY.clear();
        AREA.clear();
        // Built-ins are re-seeded after every clear, so a reload never loses them.
        for (ProductionSubtype s : ProductionSubtype.values()) BY_KEY.put(s.structureKey, s);
    }

    /** Register a datapack nbt under a subtype, with optional work-area box. */
    public static synchronized void register(ProductionSubtype sub, String key, int[] area) {
        if (sub == null || key == null || key.isEmpty()) return;
        // Registering the built-in key again is ignored, so keysFor lists it only once.
        if (key.equals(sub.structureKey)) return;
        // Each call appends, so the same key registered twice appears twice and gets twice the
        // share in pick.
        DATAPACK.computeIfAbsent(sub, s -> new ArrayList<>()).add(key);
        BY_KEY.put(key, sub);
        // A box is stored only with exactly six values; a later registration of the key replaces
        // it, and the array is kept as passed.
        if (area != null && area.length == 6) AREA.put(key, area);
    }

    public static synchronized List<String> keysFor(ProductionSubtype sub) {
        List<String> out = new ArrayList<>();
        if (sub == null) return out;
        // The built-in key is always at index 0, so t near 0 selects it when the policy keeps the
        // order.
        out.add(sub.structureKey);
        List<String> extra = DATAPACK.get(sub);
        if (extra != null) out.addAll(extra);
        return out;
    }

    /** Picks a key by t∈[0,1]. */
    public static String pick(ProductionSubtype sub, double t) {
        // Passes a null faction id to the policy.
        return pick(null, sub, t);
    }

    public static String pick(String factionId, ProductionSubtype sub, double t) {
        List<String> keys = FactionBuildingPolicy.production(
                factionId, sub, keysFor(sub));
        // If the policy leaves no keys, the result falls back to the built-in key, or null when
        // there is no subtype.
        if (keys.isEmpty()) return sub == null ? null : sub.structureKey;
        // t is clamped to [0, 0.999999] and scaled by the key count; with 3 keys, t=0.5 gives
        // index 1, t=1 gives index 2, and a negative t gives 0.
        int i = (int) (Math.max(0, Math.min(0.999999, t)) * keys.size());
        return keys.get(Math.min(i, keys.size() - 1));
    }

    public static ProductionSubtype subtypeOf(String key) {
        if (key == null) return null;
        ProductionSubtype s = BY_KEY.get(key);
        if (s != null) return s;
        return null;
    }

    /** Work-area box for a building key, or null if none was registered. */
    public static int[] areaOf(String key) { return key == null ? null : AREA.get(key); }

    public static boolean isProduction(String key) {
        // True for built-in keys and registered datapack keys alike.
        return subtypeOf(key) != null;
    }
}
