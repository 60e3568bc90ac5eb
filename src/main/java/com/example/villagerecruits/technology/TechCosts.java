package com.example.villagerecruits.technology;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.economy.materials.VillageMaterialStock;
import com.example.villagerecruits.faction.VillageFaction;

import java.util.EnumMap;

/**
 * What a level of a technology costs: materials per family, iron ingots and research points.
 * Level N costs base x levelCostGrowth^(N-1); materials and ingots are scaled by costMultiplier,
 * research points by researchMultiplier.
 */
public final class TechCosts {

    private TechCosts() {}

    /** The price of one level. */
    public record Price(EnumMap<ResourceFamily, Integer> materials, int ingots, int research) {}

    /** The price of level {@code level} (1-based) of the technology. */
    public static Price priceOf(Technology tech, int level) {
        double growth = Math.pow(VRConfig.COMMON.TECH_LEVEL_GROWTH.get(), Math.max(0, level - 1));
        double cost = VRConfig.COMMON.TECH_COST_MULTIPLIER.get() * growth;
        EnumMap<ResourceFamily, Integer> materials = new EnumMap<>(ResourceFamily.class);
        for (ResourceFamily family : ResourceFamily.values()) {
            materials.put(family, (int) Math.round(tech.baseUnits(family) * cost));
        }
        int ingots = (int) Math.round(tech.baseIngots * cost);
        int research = Math.max(1, (int) Math.round(tech.baseResearch
                * VRConfig.COMMON.TECH_RESEARCH_MULTIPLIER.get() * growth));
        return new Price(materials, ingots, research);
    }

    /** The price of the level the faction would research next. */
    public static Price nextLevelPrice(VillageFaction faction, Technology tech) {
        return priceOf(tech, TechState.level(faction, tech) + 1);
    }

    /** True when the faction's spendable stock covers the next level in full. */
    public static boolean canAfford(VillageFaction faction, Technology tech) {
        if (faction == null || tech == null) return false;
        if (faction.cheatMode) return true;
        Price price = nextLevelPrice(faction, tech);
        for (var e : price.materials().entrySet()) {
            if (VillageMaterialStock.spendable(faction, e.getKey()) < e.getValue()) return false;
        }
        return VillageEquipmentStock.spendable(faction, "iron_ingot") >= price.ingots();
    }
}
