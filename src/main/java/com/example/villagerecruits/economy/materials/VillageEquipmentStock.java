package com.example.villagerecruits.economy.materials;

import com.example.villagerecruits.armory.auto.FactionIncome;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.economy.merchant.MerchantData;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.firearms.FirearmIronReserve;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;

/**
 * Per-faction metal stock, stored in the faction's {@code oreCounts} map keyed by
 * the exact resource key. When physical equipment materials are enabled, gains
 * are mirrored as pending units in {@link VillagePhysicalStock} and spends draw
 * pending units first, then physical units, recording any shortfall as debt.
 * {@link #get} additionally sums every other resource key in the same
 * {@link MaterialEquivalence} group, so any member of a group can draw on it.
 */
public final class VillageEquipmentStock {

    private VillageEquipmentStock() {}

    /**
     * Group-pooled stock: the key's own stock plus the positive stock of every
     * other key in the same equivalence group. Reserves are not subtracted here.
     */
    public static int get(VillageFaction faction, String key) {
        if (faction == null || key == null) return 0;
        int total = plain(faction, key);
        String group = MaterialEquivalence.groupOf(key);
        if (group == null) return total;
        for (Map.Entry<String, Integer> e : faction.oreCounts.entrySet()) {
            if (e.getKey().equals(key)) continue;
            int v = e.getValue() == null ? 0 : e.getValue();
            if (v > 0 && group.equals(MaterialEquivalence.groupOf(e.getKey()))) total += v;
        }
        return total;
    }

    /** The plain key stock only (no group pooling). */
    public static int plain(VillageFaction faction, String key) {
        if (faction == null || key == null) return 0;
        return Math.max(0, faction.oreCounts.getOrDefault(key, 0));
    }

    /** Standing reserves covering a key: the merchant reserve plus the firearm reserve. */
    public static int reserve(VillageFaction faction, String key) {
        if (faction == null || key == null) return 0;
        return MerchantData.reserveFor(faction.id, key)
                + FirearmIronReserve.amount(faction, key);
    }

    /** The merchant reserve alone, without the firearm reserve. */
    private static int reserveIgnoringFirearm(VillageFaction faction, String key) {
        if (faction == null || key == null) return 0;
        return MerchantData.reserveFor(faction.id, key);
    }

    /** The group-pooled stock minus all reserves. */
    public static int spendable(VillageFaction faction, String key) {
        return Math.max(0, get(faction, key) - reserve(faction, key));
    }

    /** Like {@link #spendable}, but only the merchant reserve is held back. */
    public static int spendableIgnoringFirearmReserve(VillageFaction faction, String key) {
        return Math.max(0, get(faction, key) - reserveIgnoringFirearm(faction, key));
    }

    /**
     * Spendable amount for any store: a key that parses as a {@link ResourceFamily}
     * reads the family store, anything else the group-pooled metal stock.
     */
    public static int spendableAnyStore(VillageFaction faction, String key) {
        if (faction == null || key == null) return 0;
        ResourceFamily fam = ResourceFamily.parse(key);
        return fam != null ? VillageMaterialStock.spendable(faction, fam) : spendable(faction, key);
    }

    /** Affordability against all reserves; cheat mode always affords. */
    public static boolean canAfford(VillageFaction faction, String key, int amount) {
        if (amount <= 0) return true;
        if (faction != null && faction.cheatMode) return true;
        return spendable(faction, key) >= amount;
    }

    /**
     * Affordability that ignores the firearm reserve; the merchant reserve still
     * applies. Mirrors {@link #canAfford} otherwise (same group pooling, same
     * cheat bypass).
     */
    public static boolean canAffordIgnoringFirearmReserve(VillageFaction faction, String key, int amount) {
        if (amount <= 0) return true;
        if (faction != null && faction.cheatMode) return true;
        return spendableIgnoringFirearmReserve(faction, key) >= amount;
    }

    /** Spends {@code amount} of the key if affordable, returning false (stock untouched)
     *  otherwise. The plain key stock drains first, then the remaining amount drains
     *  the other group members in sorted key order, so the draw order does not depend
     *  on map iteration order. */
    public static boolean spend(ServerLevel level, VillageFaction faction, String key, int amount) {
        return spend(level, faction, key, amount, false);
    }

    /** Spend that ignores the firearm reserve; the merchant reserve still applies. */
    public static boolean spendIgnoringFirearmReserve(ServerLevel level, VillageFaction faction, String key, int amount) {
        return spend(level, faction, key, amount, true);
    }

    private static boolean spend(ServerLevel level, VillageFaction faction, String key, int amount, boolean ringPath) {
        if (amount <= 0) return true;
        if (faction != null && faction.cheatMode) return true;
        boolean ok = ringPath ? canAffordIgnoringFirearmReserve(faction, key, amount) : canAfford(faction, key, amount);
        if (faction != null && ok) {
            int left = amount - takeFrom(level, faction, key, amount);
            if (left > 0) {
                String group = MaterialEquivalence.groupOf(key);
                if (group != null) {
                    for (String other : sortedKeys(faction)) {
                        if (left <= 0) break;
                        if (other.equals(key) || !group.equals(MaterialEquivalence.groupOf(other))) continue;
                        left -= takeFrom(level, faction, other, left);
                    }
                }
            }
            markDirty(level);
            return true;
        }
        return false;
    }

    /** Draws {@code want} from one key (capped at that key's own stock), physically
     *  settled like {@link #take}; returns the amount actually drawn. */
    private static int takeFrom(ServerLevel level, VillageFaction faction,
                                String key, int want) {
        int have = plain(faction, key);
        int taken = Math.min(want, have);
        if (taken <= 0) return 0;
        faction.oreCounts.merge(key, -taken, Integer::sum);
        if (equipmentPhysicalEnabled()) settlePhysical(level, faction, key, taken);
        return taken;
    }

    /** The faction's stock keys in sorted order. */
    private static List<String> sortedKeys(VillageFaction faction) {
        List<String> keys = new ArrayList<>(faction.oreCounts.keySet());
        Collections.sort(keys);
        return keys;
    }

    /** Removes up to {@code amount} of the key's own stock and physically settles the
     *  removal like a spend. Returns the amount actually removed. */
    public static int take(ServerLevel level, VillageFaction faction, String key, int amount) {
        if (faction == null || key == null || amount <= 0) return 0;
        int have = plain(faction, key);
        int take = Math.min(amount, have);
        if (take <= 0) return 0;
        faction.oreCounts.merge(key, -take, Integer::sum);
        if (equipmentPhysicalEnabled()) settlePhysical(level, faction, key, take);
        markDirty(level);
        return take;
    }

    /** Settles a drawn amount physically: pending units first, then physical units
     *  removed from the world. Any removal beyond the need goes back to pending;
     *  whatever neither covers is recorded as debt. */
    private static void settlePhysical(ServerLevel level, VillageFaction faction,
                                       String key, int amount) {
        int fromPending = Math.min(VillagePhysicalStock.pendingOreGet(faction, key), amount);
        if (fromPending > 0) VillagePhysicalStock.pendingOreAdd(faction, key, -fromPending);
        int left = amount - fromPending;
        if (left <= 0) return;
        int removed = level == null ? 0 : VillagePhysicalStock.removeOreUnits(level, faction, key, left);
        if (removed > left) VillagePhysicalStock.pendingOreAdd(faction, key, removed - left);
        if (removed < left) VillagePhysicalStock.oreDebtAdd(faction, key, left - removed);
    }

    /**
     * Credits a gain on the faction's own key; with physical materials enabled it
     * is also recorded as pending units. The gain is reported to the income ledger.
     */
    public static void add(ServerLevel level, VillageFaction faction, String key, int amount) {
        if (faction == null || key == null || amount <= 0) return;
        faction.oreCounts.merge(key, amount, Integer::sum);
        if (equipmentPhysicalEnabled()) VillagePhysicalStock.pendingOreAdd(faction, key, amount);
        FactionIncome.credited(faction, key, amount);
        markDirty(level);
    }

    /**
     * Like {@link #add}, but without reporting the amount to the income ledger.
     */
    public static void addRefund(ServerLevel level, VillageFaction faction, String key, int amount) {
        if (faction == null || key == null || amount <= 0) return;
        faction.oreCounts.merge(key, amount, Integer::sum);
        if (equipmentPhysicalEnabled()) VillagePhysicalStock.pendingOreAdd(faction, key, amount);
        markDirty(level);
    }

    /** Physical settlement applies only when both physical stock and equipment materials are enabled. */
    private static boolean equipmentPhysicalEnabled() {
        return VillagePhysicalStock.enabled()
                && VRConfig.COMMON.EQUIPMENT_MATERIALS_ENABLED.get();
    }

    private static void markDirty(ServerLevel level) {
        if (level == null) return;
        VillageFactionSaveData.get(level).m_77762_();
    }
}
