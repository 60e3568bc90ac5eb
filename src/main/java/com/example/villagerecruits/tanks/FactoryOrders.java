package com.example.villagerecruits.tanks;

import com.example.villagerecruits.armory.cost.ArmoryPricing;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.merchant.VillageMerchantManager;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.structures.production.ProductionSubtype;
import com.example.villagerecruits.structures.production.VillageProductionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * The Machinist Foreman orders what his factory has run out of - the iron and gold of a hull,
 * the iron and gunpowder of a shell batch - and the village merchant pays for it in emeralds.
 * The goods arrive in the factory's chests. Only what is short is ordered.
 */
public final class FactoryOrders {

    private static final long ORDER_INTERVAL_TICKS = 1200L;

    /** The last order placed per faction, for the foreman's report. */
    private static final Map<String, String> LAST_ORDER = new ConcurrentHashMap<>();

    private FactoryOrders() {}

    public static String lastOrder(String factionId) {
        return factionId == null ? null : LAST_ORDER.get(factionId);
    }

    public static void tick(ServerLevel level, VillageProductionManager.Site site, VillageFaction faction) {
        if (site == null || faction == null || site.subtype != ProductionSubtype.TANK_FACTORY) return;
        if (!VRConfig.COMMON.FOREMAN_ORDERS_ENABLED.get()) return;
        if (level.m_46467_() % ORDER_INTERVAL_TICKS >= 20L) return; // the production tick's first run in each interval
        if (!TankFactoryCrew.hired(site, 0)) return;
        int iron = Math.max(VRConfig.COMMON.TANK_COST_IRON.get(), VRConfig.COMMON.TANK_AMMO_IRON_PER_BATCH.get());
        List<String> bought = new ArrayList<>();
        order(level, faction, Items.f_42416_, iron, bought);
        order(level, faction, Items.f_42417_, VRConfig.COMMON.TANK_COST_GOLD.get(), bought);
        order(level, faction, Items.f_42403_, VRConfig.COMMON.TANK_AMMO_POWDER_PER_BATCH.get(), bought);
        if (!bought.isEmpty()) LAST_ORDER.put(faction.id, String.join(", ", bought));
    }

    private static void order(ServerLevel level, VillageFaction faction, Item item, int need, List<String> bought) {
        int short_ = need - TankMagazine.stocked(level, faction, item);
        if (short_ <= 0) return;
        int each = Math.max(0, ArmoryPricing.priceOf(level, item).money());
        int cost = each * short_;
        if (cost > 0 && VillageMerchantManager.loadedSpendableEmeralds(level, faction) < cost) return;
        int put = TankMagazine.deliverMaterial(level, faction, item, short_);
        if (put > 0 && each > 0) VillageMerchantManager.withdrawLoadedEmeralds(level, faction, each * put);
        if (put > 0) bought.add(put + " " + item);
    }

    public static void reset() {
        LAST_ORDER.clear();
    }
}
