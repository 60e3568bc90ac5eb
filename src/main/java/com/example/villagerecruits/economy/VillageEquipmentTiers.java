package com.example.villagerecruits.economy;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.faction.VillageFaction;

/**
 * The best equipment tier a faction can issue, from the metal it holds:
 * tier 3 with diamonds, tier 2 with iron or copper (iron and chainmail), else
 * tier 1 (leather and stone). Never above the configured {@code maxTier}.
 */
public final class VillageEquipmentTiers {
    private VillageEquipmentTiers() {}

    public static int bestTierFor(VillageFaction faction) {
        if (faction == null) return 1;
        int max = VRConfig.COMMON.MAX_TIER.get();
        int tier;
        if (faction.cheatMode || VillageEquipmentStock.spendable(faction, "minecraft:diamond") > 0) tier = 3;
        else if (VillageEquipmentStock.spendable(faction, "iron_ingot") > 0
                || VillageEquipmentStock.spendable(faction, "copper_ingot") > 0) tier = 2;
        else tier = 1;
        return Math.max(1, Math.min(max, tier));
    }
}
