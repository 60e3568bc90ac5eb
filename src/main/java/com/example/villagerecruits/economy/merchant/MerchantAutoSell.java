package com.example.villagerecruits.economy.merchant;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.economy.materials.VillageMaterialStock;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;

/**
 * PLAYER factions: the leader's per-resource auto-sell, evaluated every
 * {@code merchantAutoSellIntervalTicks} while {@code merchantAutoSellEnabled} is on.
 * A resource switched on sells its stock above the higher of its SELL THRESHOLD and
 * its RESERVE, at most {@code merchantAutoSellMaxUnitsPerPass} units a pass: to the
 * faction within the attack radius that pays best for it (nearest on a tie), else -
 * with global trade on and its cooldown over - to the best buyer at any distance,
 * else to the world at {@code autoSellWorldPriceScale} of the leader's own price.
 * AI buyers mint the emeralds, player buyers pay from their merchants (skipped when
 * they cannot); the seller's emeralds fill its merchants up to each one's emerald floor first.
 */
public final class MerchantAutoSell {
    private MerchantAutoSell() {}

    /** Game time of each faction's last completed global sale. */
    private static final Map<String, Long> LAST_GLOBAL = new HashMap<>();

    /** Runs one pass; returns the emeralds the sellers were paid. */
    public static int tick(ServerLevel level) {
        if (level == null || !VRConfig.COMMON.MERCHANT_AUTOSELL_ENABLED.get()) return 0;
        int earned = 0;
        for (VillageFaction seller : new ArrayList<>(VillageFactionManager.getAllFactions())) {
            if (seller == null || seller.id == null || seller.center == null
                    || !MerchantPricing.isPlayerFaction(seller)) continue;
            for (MerchantResources.Res res : MerchantResources.tradeablesFor(level, seller)) {
                if (res.isStockOnly() || !MerchantData.autoSellOn(seller.id, res.key)) continue;
                earned += sell(level, seller, res);
            }
        }
        return earned;
    }

    private static int sell(ServerLevel level, VillageFaction seller, MerchantResources.Res res) {
        int floor = Math.max(MerchantData.sellThresholdFor(seller.id, res.key),
                MerchantData.reserveFor(seller.id, res.key));
        int surplus = Math.min(MerchantPricing.currentStock(seller, res) - floor,
                VRConfig.COMMON.MERCHANT_AUTOSELL_MAX_UNITS_PER_PASS.get());
        int room = VillageMerchantManager.autoSellEmeraldRoom(level, seller);
        if (surplus <= 0 || room <= 0) return 0;

        int radius = VRConfig.COMMON.ATTACK_RADIUS.get();
        int sold = sellToBuyer(level, seller, res, surplus, room, (double) radius * radius);
        if (sold > 0) return sold;
        long now = level.m_46467_();
        Long last = LAST_GLOBAL.get(seller.id);
        if (VRConfig.COMMON.MERCHANT_GLOBAL_TRADE_ENABLED.get() && (last == null
                || now - last >= VRConfig.COMMON.MERCHANT_GLOBAL_TRADE_COOLDOWN_TICKS.get())) {
            sold = sellToBuyer(level, seller, res, surplus, room, Double.MAX_VALUE);
            if (sold > 0) {
                LAST_GLOBAL.put(seller.id, now);
                return sold;
            }
        }
        double scale = VRConfig.COMMON.AUTO_SELL_WORLD_PRICE_SCALE.get();
        if (scale <= 0) return 0; // "a buyer or nothing"
        int upe = (int) Math.ceil(MerchantData.priceFor(level, seller.id, res.key) / scale);
        int emeralds = Math.min(surplus / Math.max(1, upe), room);
        if (emeralds <= 0) return 0;
        take(level, seller, res, emeralds * upe);
        VillageMerchantManager.creditAutoSale(level, seller, emeralds);
        return emeralds;
    }

    /** Sells to the best-paying faction within {@code maxDistSq} that needs and can pay; the emeralds paid, 0 when unsold. */
    private static int sellToBuyer(ServerLevel level, VillageFaction seller, MerchantResources.Res res,
                                       int surplus, int room, double maxDistSq) {
        VillageFaction best = null;
        int bestUpe = 0;
        double bestDist = 0;
        for (VillageFaction buyer : VillageFactionManager.getAllFactions()) {
            if (buyer == null || buyer == seller || buyer.id == null || buyer.center == null) continue;
            double d = buyer.center.m_123331_(seller.center);
            if (d > maxDistSq) continue;
            int upe = MerchantPricing.unitsPerEmerald(level, buyer, res, MerchantPricing.currentStock(buyer, res));
            if (upe == MerchantPricing.CLOSED || upe > surplus) continue;
            int e = Math.min(Math.min(surplus, buyerLimit(level, buyer, res, surplus)) / upe, room);
            if (e <= 0 || (MerchantPricing.isPlayerFaction(buyer)
                    && VillageMerchantManager.loadedSpendableEmeralds(level, buyer) < e)) continue;
            if (best == null || upe < bestUpe || (upe == bestUpe && d < bestDist)) {
                best = buyer;
                bestUpe = upe;
                bestDist = d;
            }
        }
        if (best == null) return 0;
        int wants = buyerLimit(level, best, res, surplus);
        int emeralds = Math.min(Math.min(surplus, wants) / bestUpe, room);
        if (emeralds <= 0) return 0;
        if (MerchantPricing.isPlayerFaction(best)) {
            if (VillageMerchantManager.loadedSpendableEmeralds(level, best) < emeralds) return 0;
            VillageMerchantManager.withdrawLoadedEmeralds(level, best, emeralds);
        }
        int units = take(level, seller, res, emeralds * bestUpe);
        if (res.isBuild()) VillageMaterialStock.add(level, best, res.family, units);
        else VillageEquipmentStock.add(level, best, res.key, units);
        VillageMerchantManager.creditAutoSale(level, seller, emeralds);
        return emeralds;
    }

    /** Units a buyer takes before it stops needing the resource. */
    private static int buyerLimit(ServerLevel level, VillageFaction buyer, MerchantResources.Res res, int surplus) {
        int stock = MerchantPricing.currentStock(buyer, res);
        if (!MerchantPricing.isPlayerFaction(buyer)) {
            return MerchantPricing.needTarget(level, buyer, res) - stock;
        }
        int limit = surplus;
        int cap = MerchantData.buyCapFor(buyer.id, res.key);
        if (cap > 0) limit = Math.min(limit, cap - stock);
        if (res.isBuild()) limit = Math.min(limit, VillageMaterialStock.capFor(level, buyer) - stock);
        return limit;
    }

    /** Takes units of the resource out of the seller's stock; returns the units taken. */
    private static int take(ServerLevel level, VillageFaction seller, MerchantResources.Res res, int units) {
        if (res.isBuild()) return VillageMaterialStock.take(level, seller, res.family, units);
        int left = units;
        for (String k : MerchantResources.stockKeys(res)) {
            if (left <= 0) break;
            left -= VillageEquipmentStock.take(level, seller, k, left);
        }
        return units - left;
    }
}
