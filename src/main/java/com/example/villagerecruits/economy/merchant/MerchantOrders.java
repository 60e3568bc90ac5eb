package com.example.villagerecruits.economy.merchant;

import com.example.villagerecruits.armory.TechRequirements;
import com.example.villagerecruits.armory.cost.ArmoryPricing;
import com.example.villagerecruits.armory.cost.ItemPrice;
import com.example.villagerecruits.economy.VillageEconomySpend;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.economy.materials.VillageMaterialStock;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import java.util.ArrayList;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;

/**
 * PLAYER factions: production orders for finished goods, one item per faction
 * every {@code merchantOrderIntervalTicks}. An order keeps a stock of one item id
 * (the leader's number, at most {@code merchantOrderMaxCap}); the first order below
 * its number that the faction has researched and can pay for is made, at its Armory
 * price, from stock above the leader's reserves, into the faction's stock counter.
 */
public final class MerchantOrders {
    private MerchantOrders() {}

    public static void tick(ServerLevel level) {
        if (level == null) return;
        for (VillageFaction f : new ArrayList<>(VillageFactionManager.getAllFactions())) {
            if (f == null || f.id == null || !MerchantPricing.isPlayerFaction(f)) continue;
            for (Map.Entry<String, Integer> order : MerchantData.orders(f.id).entrySet()) {
                if (makeOne(level, f, order.getKey(), order.getValue())) break;
            }
        }
    }

    /** Makes one of the item when its shelf is below {@code keep}; true when one was made. */
    private static boolean makeOne(ServerLevel level, VillageFaction f, String itemId, int keep) {
        if (VillageEquipmentStock.plain(f, itemId) >= keep) return false;
        if (TechRequirements.blockingTech(f, itemId) != null) return false;
        ItemPrice price = ArmoryPricing.priceOf(level, itemId);
        if (!price.canAfford(f)) return false;
        if (!f.cheatMode) {
            for (Map.Entry<String, Integer> e : price.materials().entrySet()) {
                ResourceFamily fam = ResourceFamily.parse(e.getKey());
                if (fam != null) VillageMaterialStock.take(level, f, fam, e.getValue());
                else VillageEquipmentStock.spend(level, f, e.getKey(), e.getValue());
            }
            VillageEconomySpend.spend(f, price.money());
        }
        VillageEquipmentStock.add(level, f, itemId, 1);
        return true;
    }
}
