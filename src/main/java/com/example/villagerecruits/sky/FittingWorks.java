package com.example.villagerecruits.sky;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.faction.VillageFaction;

import java.util.Map;

/**
 * The hangar's fitting shop: makes aircraft fittings out of the counters a village keeps
 * (iron, copper, gold, coal). Exotic ingredients a village cannot obtain are priced in those
 * counters rather than demanded.
 */
public final class FittingWorks {
    private FittingWorks() {}

    /** Price of each fitting the works knows how to make, by counter key. */
    private static final Map<String, Map<String, Integer>> PRICES = Map.of(
            "nether_engine", Map.of("iron_ingot", 12, "gold_ingot", 8, "coal", 16),
            "eco_engine", Map.of("iron_ingot", 8, "copper_ingot", 6),
            "steel_boiler", Map.of("iron_ingot", 10, "coal", 4),
            "industrial_gears", Map.of("iron_ingot", 6, "copper_ingot", 4));

    /** Whether the works can make fitting {@code id} at all. */
    public static boolean known(String id) {
        return VRConfig.COMMON.SKY_FITTING_WORKS_ENABLED.get() && id != null && PRICES.containsKey(id);
    }

    /** Whether {@code faction} could pay for fitting {@code id} right now. */
    public static boolean canAfford(VillageFaction faction, String id) {
        if (faction == null || !known(id)) return false;
        for (Map.Entry<String, Integer> e : PRICES.get(id).entrySet()) {
            if (!VillageEquipmentStock.canAfford(faction, e.getKey(), e.getValue())) return false;
        }
        return true;
    }
}
