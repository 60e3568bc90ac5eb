package com.example.villagerecruits.economy.materials;

import com.example.villagerecruits.armory.auto.FactionIncome;
import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.economy.merchant.MerchantData;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.technology.TechAccess;
import com.example.villagerecruits.technology.Technology;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;

/**
 * The faction's material store per {@link ResourceFamily}, kept in the faction's
 * {@code materials} map. When physical stock is enabled, the physical side is
 * tracked through {@link VillagePhysicalStock}'s pending/debt records.
 */
public final class VillageMaterialStock {

    private VillageMaterialStock() {}

    public static int get(VillageFaction faction, ResourceFamily family) {
        if (faction == null || family == null) return 0;
        return Math.max(0, faction.materials.getOrDefault(family, 0));
    }

    /** Merchant reserve held against this family. */
    public static int reserve(VillageFaction faction, ResourceFamily family) {
        if (faction == null || family == null) return 0;
        return MerchantData.reserveFor(faction.id, family.name());
    }

    /** The store minus the reserve. */
    public static int spendable(VillageFaction faction, ResourceFamily family) {
        return Math.max(0, get(faction, family) - reserve(faction, family));
    }

    /** {@link #capFor} memo of village center counts per faction id, valid for one game tick. */
    private static final Map<String, Integer> VILLAGES_MEMO = new HashMap<>();
    private static long villagesMemoTick = Long.MIN_VALUE;

    public static void resetCapMemo() {
        VILLAGES_MEMO.clear();
        villagesMemoTick = Long.MIN_VALUE;
    }

    /** Effective cap: the configured stock per village center, raised by the
     *  configured bonus per capacity technology level. */
    public static int capFor(ServerLevel level, VillageFaction faction) {
        int base = VRConfig.COMMON.MAX_MATERIAL_STOCK.get();
        // The center count is only a multiplier: a missing, non-positive or failed count keeps it at 1.
        int villages = 1;
        if (level != null && faction != null && faction.id != null) {
            try {
                long now = level.m_46467_();
                if (now != villagesMemoTick) {
                    VILLAGES_MEMO.clear();
                    villagesMemoTick = now;
                }
                Integer cached = VILLAGES_MEMO.get(faction.id);
                if (cached == null) {
                    cached = VillageClaimIntegration.countCentersForFaction(level, faction.id);
                    VILLAGES_MEMO.put(faction.id, cached);
                }
                if (cached > 0) villages = cached;
            } catch (Throwable t) {
                // lookup failure keeps the neutral multiplier
            }
        }
        long cap = (long) base * villages;
        int techLevel = TechAccess.effectiveLevel(faction,
                Technology.CAPACITY);
        if (techLevel > 0) {
            double bonus = VRConfig.COMMON.TECH_CAPACITY_BONUS_PER_LEVEL.get() * techLevel;
            cap = Math.round(cap * (1.0 + bonus));
        }
        return (int) Math.min(Integer.MAX_VALUE, cap);
    }

    /** All-or-nothing: every family of the bill must be spendable in full. */
    public static boolean canAfford(VillageFaction faction, FamilyBill bill) {
        if (bill == null) return true;
        if (faction != null && faction.cheatMode) return true;
        if (faction == null) return bill.totalUnits() <= 0;
        for (Map.Entry<ResourceFamily, Integer> e : bill.units.entrySet()) {
            if (spendable(faction, e.getKey()) < e.getValue()) return false;
        }
        return true;
    }


    /** Missing units per family of the bill (families already covered are omitted). */
    public static EnumMap<ResourceFamily, Integer> shortfall(VillageFaction faction, FamilyBill bill) {
        EnumMap<ResourceFamily, Integer> out = new EnumMap<>(ResourceFamily.class);
        if (bill == null) return out;
        if (faction != null && faction.cheatMode) return out;
        for (Map.Entry<ResourceFamily, Integer> e : bill.units.entrySet()) {
            int missing = e.getValue() - spendable(faction, e.getKey());
            if (missing > 0) out.put(e.getKey(), missing);
        }
        return out;
    }

    /** Draws the bill from the store; false (store untouched) when unaffordable. */
    public static boolean spend(ServerLevel level, VillageFaction faction, FamilyBill bill) {
        if (bill == null || bill.totalUnits() <= 0) return true;
        if (faction != null && faction.cheatMode) return true; // cheat = free goods
        if (faction == null || !canAfford(faction, bill)) return false;
        boolean physical = VillagePhysicalStock.enabled();
        for (Map.Entry<ResourceFamily, Integer> e : bill.units.entrySet()) {
            faction.materials.merge(e.getKey(), -e.getValue(), Integer::sum);
            if (physical) settlePhysical(level, faction, e.getKey(), e.getValue());
        }
        markDirty(level);
        return true;
    }

    /** Removes up to {@code units} of one family's own store and physically settles
     *  the removal like a spend. Returns the amount removed. */
    public static int take(ServerLevel level, VillageFaction faction, ResourceFamily family, int units) {
        if (faction == null || family == null || units <= 0) return 0;
        int have = get(faction, family);
        int take = Math.min(units, have);
        if (take <= 0) return 0;
        faction.materials.merge(family, -take, Integer::sum);
        if (VillagePhysicalStock.enabled()) settlePhysical(level, faction, family, take);
        markDirty(level);
        return take;
    }


    /** Settles a drawn amount physically: pending units first, then physical units
     *  removed from the world. Any removal beyond the need goes back to pending;
     *  whatever could not be covered is recorded as debt. */
    private static void settlePhysical(ServerLevel level, VillageFaction faction,
                                       ResourceFamily family, int units) {
        int fromPending = Math.min(VillagePhysicalStock.pendingGet(faction, family), units);
        if (fromPending > 0) VillagePhysicalStock.pendingAdd(faction, family, -fromPending);
        int left = units - fromPending;
        if (left <= 0) return;
        int removed = level == null ? 0 : VillagePhysicalStock.removeUnits(level, faction, family, left);
        if (removed >= left) {
            if (removed > left) VillagePhysicalStock.pendingAdd(faction, family, removed - left);
        } else {
            VillagePhysicalStock.debtAdd(faction, family, left - removed);
        }
    }

    /**
     * Returns a bill to the faction: its ore entries go to the equipment stock,
     * its family units to the material store.
     */
    public static void refund(ServerLevel level, VillageFaction faction, FamilyBill bill) {
        if (bill != null && !bill.ores.isEmpty()) {
            for (Map.Entry<String, Integer> e : bill.ores.entrySet()) {
                VillageEquipmentStock.add(level, faction, e.getKey(), e.getValue());
            }
        }
        if (faction == null || bill == null) return;
        for (Map.Entry<ResourceFamily, Integer> e : bill.units.entrySet()) {
            add(level, faction, e.getKey(), e.getValue());
        }
    }

    /**
     * Credits goods up to the capacity cap; anything beyond the cap is dropped.
     */
    public static void add(ServerLevel level, VillageFaction faction, ResourceFamily family, int amount) {
        if (faction == null || family == null || amount <= 0) return;
        int cap = capFor(level, faction);
        int now = faction.materials.getOrDefault(family, 0);
        int accepted = Math.min(cap - Math.max(0, now), amount);
        if (accepted <= 0) return;
        faction.materials.put(family, Math.max(0, now) + accepted);
        FactionIncome.credited(faction, family.name(), accepted);
        if (VillagePhysicalStock.enabled()) VillagePhysicalStock.pendingAdd(faction, family, accepted);
        markDirty(level);
    }

    /**
     * Raises the store by {@code amount}, clamped to the capacity cap, without
     * recording pending units or income.
     */
    public static void addPhysical(ServerLevel level, VillageFaction faction,
                                   ResourceFamily family, int amount) {
        if (faction == null || family == null || amount <= 0) return;
        int cap = capFor(level, faction);
        int now = Math.max(0, faction.materials.getOrDefault(family, 0));
        faction.materials.put(family, Math.min(cap, now + amount));
        markDirty(level);
    }

    private static void markDirty(ServerLevel level) {
        if (level == null) return;
        VillageFactionSaveData.get(level).m_77762_();
    }
}
