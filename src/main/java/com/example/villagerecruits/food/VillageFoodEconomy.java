/*
 * Treats a village's stored grain and meat as its food supply. It covers a one-time starting
 * grant, an offline upkeep charge per recruit, periodic rations that top up loaded soldiers'
 * inventories, and a starving check. All stock changes go through VillageEquipmentStock under the
 * keys "food_grain" and "food_meat". Every public method returns early while the food model is
 * disabled in config.
 */
package com.example.villagerecruits.food;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class VillageFoodEconomy
{
    /**
     * Divisor that turns the configured upkeep, given in tenths, into whole units.
     */
    private static final int UPKEEP_PER = 10;

    private VillageFoodEconomy() {}

    public static boolean grantStartingStock(ServerLevel level, VillageFaction faction)
    {
        if (level == null || faction == null || faction.foodStockGranted) return false;
        if (!VRConfig.COMMON.FOOD_MODEL_ENABLED.get()) return false;

        int amount = VRConfig.COMMON.FOOD_STARTING_STOCK.get();
        // The flag is set before the amount check, so a zero or negative configured stock still
        // uses up the one-time grant. Raising the config later grants nothing to this faction.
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

        // Integer division rounds down. For example, 7 recruits at 3 tenths cost 21/10 = 2 units,
        // and 3 recruits at that rate cost 9/10 = 0, so nothing is charged.
        int cost = recruits * perTen / UPKEEP_PER;
        if (cost <= 0) return;

        // grain is consumed first, meat only covers the remainder if it can cover all of it
        int grain = VillageEquipmentStock.get(faction, "food_grain");
        int fromGrain = Math.min(cost, grain);
        if (fromGrain > 0) VillageEquipmentStock.spend(level, faction, "food_grain", fromGrain);

        int rest = cost - fromGrain;
        // If meat cannot cover the whole remainder, nothing more is taken, so the shortfall goes
        // unpaid rather than being partly drawn from meat.
        if (rest > 0 && VillageEquipmentStock.canAfford(faction, "food_meat", rest))
        {
            VillageEquipmentStock.spend(level, faction, "food_meat", rest);
        }
    }

    /**
     * Tops every loaded soldier of each village up to rationFloor food items, one unit of the
     * village's food stock an item: grain as bread first, then meat as cooked beef.
     */
    public static void issueRations(ServerLevel level)
    {
        if (level == null || !VRConfig.COMMON.FOOD_MODEL_ENABLED.get()) return;
        int floor = VRConfig.COMMON.FOOD_RATION_FLOOR.get();
        if (floor <= 0) return;
        // Iterates copies of the faction list and recruit ids, so changes to those collections
        // during the loop cannot break the iteration.
        for (VillageFaction faction : new ArrayList<>(VillageFactionManager.getAllFactions()))
        {
            for (UUID id : new ArrayList<>(faction.recruits))
            {
                // Skips ids that do not resolve to a recruit in this level or that fail the
                // m_6084_ check.
                if (!(level.m_8791_(id) instanceof AbstractRecruitEntity recruit) || !recruit.m_6084_()) continue;
                if (!RecruitFoodData.applies(recruit)) continue;
                // Zero or negative when the recruit already holds floor or more food, so the loop
                // does not run. For example, floor 4 with 1 item held gives up to 3 rations.
                int missing = floor - FoodRetreat.countFood(recruit);
                int given = 0;
                while (given < missing)
                {
                    // Each ration draws one unit of grain if any is left, otherwise one unit of
                    // meat. When both are exhausted, this recruit's top-up stops.
                    String key = VillageEquipmentStock.spend(level, faction, "food_grain", 1) ? "food_grain"
                            : VillageEquipmentStock.spend(level, faction, "food_meat", 1) ? "food_meat" : null;
                    if (key == null) break;
                    ItemStack ration = new ItemStack(key.equals("food_grain") ? Items.f_42406_ : Items.f_42580_);
                    // A non-empty remainder means the item did not fit, so the spent unit is
                    // refunded and no further rations are tried for this recruit.
                    if (!recruit.getInventory().m_19173_(ration).m_41619_())
                    {
                        VillageEquipmentStock.addRefund(level, faction, key, 1);
                        break;
                    }
                    given++;
                }
                // The cached food count is invalidated only when something was actually handed
                // over.
                if (given > 0) FoodRetreat.invalidateFoodCache(recruit);
            }
        }
    }

    public static boolean isStarving(VillageFaction faction)
    {
        if (faction == null) return false;
        if (!VRConfig.COMMON.FOOD_MODEL_ENABLED.get()) return false;

        // Starving only when both grain and meat are at or below zero.
        return VillageEquipmentStock.get(faction, "food_grain") <= 0
                && VillageEquipmentStock.get(faction, "food_meat") <= 0;
    }
}
