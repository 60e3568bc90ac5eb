package com.example.villagerecruits.structures.production;

import com.example.villagerecruits.economy.materials.ResourceFamily;

import java.util.Locale;

/**
 * Kinds of production building. Each has a built-in generated structure under
 * {@code vr_production:<name>} (see {@link ProductionStructures}).
 */
public enum ProductionSubtype {
    FARM(null), COW(null), WOOL(ResourceFamily.WOOL), LUMBER(ResourceFamily.WOOD), MINE(ResourceFamily.STONE),
    FORGE(null), KITCHEN(null), FISHERY(null), TANK_FACTORY(null);

    /** Material family the building produces (lumber camp, mine, sheep pen); null for the others. */
    public final ResourceFamily family;

    ProductionSubtype(ResourceFamily family) {
        this.family = family;
    }

    /** Key of the built-in generated structure. */
    public final String structureKey = "vr_production:" + name().toLowerCase(Locale.ROOT);

    /** Subtypes a seed roll may draw: fisheries follow the water, factories are asked for. */
    private static final ProductionSubtype[] ROLLABLE = {FARM, COW, WOOL, LUMBER, MINE, FORGE, KITCHEN};

    /** Textual subtype as stored in plots and metadata. */
    public String metaSubtype() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Case-insensitive name; null when blank or unknown. */
    public static ProductionSubtype parse(String s) {
        if (s == null || s.isBlank()) return null;
        try {
            return valueOf(s.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Subtype whose pool holds {@code key} (built-in or datapack), or null. */
    public static ProductionSubtype forStructureKey(String key) {
        return ProductionStructurePool.subtypeOf(key);
    }

    /** Pick among the rollable subtypes by t in [0,1). */
    public static ProductionSubtype pick(double t) {
        int i = (int) (Math.max(0.0, Math.min(0.999999, t)) * ROLLABLE.length);
        return ROLLABLE[i];
    }

    /** What a fishery becomes where there is no fishable water. */
    public static ProductionSubtype landlockedFallback() {
        return FARM;
    }
}
