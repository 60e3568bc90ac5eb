package com.example.villagerecruits.food;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.faction.VillageFaction;

import net.minecraft.server.level.ServerLevel;

public final class VillageFoodEconomy
{
    private static final int UPKEEP_PER = 10;

    private VillageFoodEconomy() {}

    public static boolean grantStartingStock(ServerLevel level, VillageFaction faction)
    {
        if (level == null || faction == null || faction.foodStockGranted) return false;
        if (!VRConfig.COMMON.FOOD_MODEL_ENABLED.get()) return false;

        int amount = VRConfig.COMMON.FOOD_STARTING_STOCK.get();
        faction.foodStockGranted = true;
        if (amount <= 0) return false;

        VillageEquipmentStock.add(level, faction, "food_grain", amount);
        return true;
    }

    public static void chargeOfflineUpkeep(ServerLevel level, VillageFaction faction, int recruits)
    {
        if (level == null || faction == null || recruits <= 0) return;
        if (!VRConfig.COMMON.FOOD_MODEL_ENABLED.get()) return;

        // configured upkeep is in tenths of a unit per recruit
        int perTen = VRConfig.COMMON.FOOD_OFFLINE_UPKEEP_PER_RECRUIT.get();
        if (perTen <= 0) return;

        int cost = recruits * perTen / UPKEEP_PER;
        if (cost <= 0) return;

        // grain is consumed first, meat only covers the remainder if it can cover all of it
        int grain = VillageEquipmentStock.get(faction, "food_grain");
        int fromGrain = Math.min(cost, grain);
        if (fromGrain > 0) VillageEquipmentStock.spend(level, faction, "food_grain", fromGrain);

        int rest = cost - fromGrain;
        if (rest > 0 && VillageEquipmentStock.canAfford(faction, "food_meat", rest))
        {
            VillageEquipmentStock.spend(level, faction, "food_meat", rest);
        }
    }

    public static boolean isStarving(VillageFaction faction)
    {
        if (faction == null) return false;
        if (!VRConfig.COMMON.FOOD_MODEL_ENABLED.get()) return false;

        return VillageEquipmentStock.get(faction, "food_grain") <= 0
                && VillageEquipmentStock.get(faction, "food_meat") <= 0;
    }
}
