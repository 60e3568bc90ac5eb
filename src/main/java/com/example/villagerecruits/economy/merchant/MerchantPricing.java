package com.example.villagerecruits.economy.merchant;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.economy.materials.VillageMaterialStock;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.structures.workers.PlayerBuildConsent;

import java.util.HashMap;

import net.minecraft.server.level.ServerLevel;

/**
 * Single source of truth for how a village's stock and need translate to
 * merchant buy and sell prices.
 *
 * Reads faction stock + config only; the only state kept is a per-tick cache
 * of need targets.
 */
public final class MerchantPricing {
    private MerchantPricing() {}

    /** Sentinel "will not trade this at any price". */
    public static final int CLOSED = -1;

    /* ──────────────────────────── Player vs AI ──────────────────────────── */

    /**
     * Whether this faction is PLAYER-controlled. Player villages price off
     * their own set prices instead of the AI need model.
     */
    public static boolean isPlayerFaction(VillageFaction faction) {
        if (faction == null) return false;
        return PlayerBuildConsent.isPlayerFaction(faction.id);
    }

    /* ──────────────────────── Neediness (need rule) ─────────────────────── */

    /**
     * 0..1 "need" for a resource at a (simulated) stock, or {@code 0} when
     * there is no demand: no need target, or stock at/above the target.
     * Otherwise the deficit's share of the target, kept at or above the
     * {@link VRConfig#MERCHANT_MIN_NEED_FACTOR} floor.
     */
    public static double needFactor(ServerLevel level, VillageFaction faction,
                                    MerchantResources.Res res, int simulatedStock) {
        double min = VRConfig.COMMON.MERCHANT_MIN_NEED_FACTOR.get();
        int target = needTarget(level, faction, res);
        if (target <= 0) return 0.0;                       // village doesn't need it
        int deficit = target - Math.max(0, simulatedStock);
        if (deficit <= 0) return 0.0;                      // full stock: no demand
        double f = (double) deficit / target;
        return Math.max(min, Math.min(1.0, f));
    }

    /** Need targets memoised per server tick, keyed by faction+resource. */
    private static final HashMap<String, Integer> NEED_TARGET = new HashMap<>();
    private static long needTargetTick = Long.MIN_VALUE;

    /** Clear the per-tick need-target cache. */
    public static void reset() {
        NEED_TARGET.clear();
        needTargetTick = Long.MIN_VALUE;
    }

    /** The stock level that counts as "satisfied" demand (0 = not a need). */
    public static int needTarget(ServerLevel level, VillageFaction faction,
                                 MerchantResources.Res res) {
        if (level == null || faction == null || faction.id == null) {
            return needTargetUncached(level, faction, res);
        }
        long now = level.m_46467_();
        if (now != needTargetTick) {
            NEED_TARGET.clear();
            needTargetTick = now;
        }
        String key = faction.id + "|" + res.key;
        Integer cached = NEED_TARGET.get(key);
        if (cached != null) return cached;
        int v = needTargetUncached(level, faction, res);
        NEED_TARGET.put(key, v);
        return v;
    }

    /** Uncached body of {@link #needTarget}. */
    private static int needTargetUncached(ServerLevel level, VillageFaction faction,
                                          MerchantResources.Res res) {
        if (res.isBuild()) {
            // One village stockpile cap (VillageMaterialStock.capFor), scaled
            // by the site's demand for this resource.
            int cap = VillageMaterialStock.capFor(level, faction);
            double scale = faction.center != null
                ? MerchantResources.demandScale(level, faction.center, res) : 1.0;
            return Math.max(1, (int) Math.round(cap * scale));
        }
        // Equipment: the per-village target times the number of villages
        // implied by the material cap.
        int perVillage = VRConfig.COMMON.MERCHANT_EQUIP_NEED_TARGET.get();
        int villages = Math.max(1, VillageMaterialStock.capFor(level, faction)
            / Math.max(1, VRConfig.COMMON.MAX_MATERIAL_STOCK.get()));
        return perVillage * villages;
    }

    /**
     * Current stock for the need math: build → the village
     * VillageMaterialStock count, weapon → equipment stock of the resource's
     * underlying item keys.
     */
    public static int currentStock(VillageFaction faction, MerchantResources.Res res) {
        if (res.isBuild()) {
            return VillageMaterialStock.get(faction, res.family);
        }
        // Sum every equipment-stock key backing the resource (e.g. iron
        // ingots plus raw iron).
        int total = 0;
        for (String k : MerchantResources.stockKeys(res)) {
            total += VillageEquipmentStock.get(faction, k);
        }
        return total;
    }

    /* ───────────────────────────── Buy pricing ──────────────────────────── */

    /**
     * Units of this resource bought per emerald. Larger need → fewer units
     * per emerald. Returns {@link #CLOSED} when the village does not buy this
     * resource.
     */
    public static int unitsPerEmerald(ServerLevel level, VillageFaction faction,
                                      MerchantResources.Res res, int simulatedStock) {
        if (res == null || res.isStockOnly()) return CLOSED; // emerald is stock only
        if (faction != null && !MerchantData.buyEnabled(faction.id, res.key)) {
            return CLOSED;
        }
        // PLAYER villages buy at their set price rather than the AI need
        // model. They stop at their own buy cap and only buy building
        // material they can store.
        if (isPlayerFaction(faction)) {
            int buyCap = MerchantData.buyCapFor(faction.id, res.key);
            if (buyCap > 0 && simulatedStock >= buyCap) return CLOSED; // self-imposed cap reached
            if (res.isBuild() && simulatedStock >= VillageMaterialStock.capFor(level, faction)) return CLOSED; // building storage full
            int price = MerchantData.priceFor(level, faction.id, res.key);
            return price > 0 ? price : CLOSED;
        }
        // AI path — neediness pricing, closing at zero need.
        double f = needFactor(level, faction, res, simulatedStock);
        if (f <= 0.0) return CLOSED; // village holds plenty / doesn't need it
        int base = res.isBuild()
            ? VRConfig.COMMON.MERCHANT_BUILD_BASE_UNITS_PER_EMERALD.get()
            : VRConfig.COMMON.MERCHANT_EQUIP_BASE_UNITS_PER_EMERALD.get();
        return Math.max(1, (int) Math.round((base * res.valueWeight) / f));
    }

    /* ──────────────────────────── Sell pricing ──────────────────────────── */

    /**
     * Units of this resource SOLD per emerald. Returns {@link #CLOSED} when
     * the village doesn't offer this for sale.
     */
    public static int sellUnitsPerEmerald(ServerLevel level, VillageFaction faction,
                                          MerchantResources.Res res, int simulatedStock) {
        if (faction == null || res == null) return CLOSED;
        if (res.isStockOnly()) return CLOSED;             // emerald is stock only
        if (!VRConfig.COMMON.MERCHANT_SHOP_ENABLED.get()) return CLOSED;
        double spread = Math.max(1.0, VRConfig.COMMON.MERCHANT_SELL_SPREAD.get());
        // PLAYER villages sell at their set price whenever the shop line is
        // enabled — no surplus or need gating.
        if (isPlayerFaction(faction)) {
            if (!MerchantData.shopEnabled(faction.id, res.key)) return CLOSED;
            return Math.max(1, MerchantData.sellPriceFor(level, faction.id, res.key));
        }
        // AI path — sells only a surplus above the need target.
        if (!VRConfig.COMMON.MERCHANT_AI_SELLS_SURPLUS.get()) return CLOSED;
        int target = needTarget(level, faction, res);
        if (target <= 0 || simulatedStock <= target) return CLOSED; // no surplus
        int base = res.isBuild()
            ? VRConfig.COMMON.MERCHANT_BUILD_BASE_UNITS_PER_EMERALD.get()
            : VRConfig.COMMON.MERCHANT_EQUIP_BASE_UNITS_PER_EMERALD.get();
        // Neutral buy rate scaled up by the glut (stock/target, capped at 2)
        // and divided by the spread, so deeper stockpiles are sold cheaper.
        // Hard floor of 1 unit/emerald.
        double neutral = base * res.valueWeight;
        double glut = Math.min(2.0, simulatedStock / (double) target);
        return Math.max(1, (int) Math.floor((neutral * glut) / spread));
    }

    /**
     * How many units the faction can sell: stock above the floor it keeps.
     * AI villages keep their need target; player villages keep their
     * configured reserve.
     */
    public static int sellableUnits(ServerLevel level, VillageFaction faction,
                                    MerchantResources.Res res) {
        if (faction == null || res == null) return 0;
        int stock = currentStock(faction, res);
        int floor = isPlayerFaction(faction)
            ? MerchantData.reserveFor(faction.id, res.key)
            : needTarget(level, faction, res);
        return Math.max(0, stock - Math.max(0, floor));
    }
}
