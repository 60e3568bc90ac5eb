/*
 * Holds an unmodifiable map from counter name to positive amount, built by of(). canAfford, spend
 * and refund each walk that map and send each key by ResourceFamily.parse: a family goes to
 * VillageMaterialStock, any other key to VillageEquipmentStock. Every amount passes through
 * SpecialFactionManager.scaleCost first, so the checked, spent and refunded numbers agree.
 * Cheat-mode factions are never charged or refunded. spend takes without checking, so canAfford is
 * the guard to call before it.
 */
package com.example.villagerecruits.special.datapack;

import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.economy.materials.VillageMaterialStock;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.special.SpecialFactionManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * What one piece of special-faction gear costs, by counter: a material family name is drawn
 * from the material store, any other key from the equipment store. Every amount is scaled by
 * the faction's special discount, symmetrically for spending and refunding.
 */
public final class GearCost {

    private final Map<String, Integer> counters;

    private GearCost(Map<String, Integer> counters) {
        this.counters = counters;
    }

    /** The cost of the given counters; non-positive amounts are dropped. */
    public static GearCost of(Map<String, Integer> raw) {
        // Map.copyOf makes the result unmodifiable; its iteration order is unspecified, so
        // toString and the stock loops need not follow the order of the raw map.
        Map<String, Integer> out = new LinkedHashMap<>();
        // Null keys and null, zero or negative amounts are dropped: {iron=3, wood=0} keeps only
        // iron.
        if (raw != null) raw.forEach((k, v) -> { if (k != null && v != null && v > 0) out.put(k, v); });
        return new GearCost(Map.copyOf(out));
    }

    public boolean isEmpty() {
        return counters.isEmpty();
    }

    /** Counters that are neither a material family nor a registered item: nothing credits them. */
    public List<String> unknownCounters() {
        List<String> out = new ArrayList<>();
        for (String k : counters.keySet()) {
            if (ResourceFamily.parse(k) != null) continue;
            // A key without a namespace, such as "bread", is looked up as "minecraft:bread"; a
            // null location is reported as unknown.
            ResourceLocation rl = ResourceLocation.m_135820_(k.contains(":") ? k : "minecraft:" + k);
            if (rl == null || !ForgeRegistries.ITEMS.containsKey(rl)) out.add(k);
        }
        return out;
    }

    public boolean canAfford(VillageFaction faction) {
        if (faction == null) return false;
        if (faction.cheatMode) return true;
        for (Map.Entry<String, Integer> e : counters.entrySet()) {
            // Scaling is per counter: 3 with a multiplier of 0.5 rounds 1.5 up to 2, and scaleCost
            // never returns below 1 for a positive amount.
            int need = SpecialFactionManager.scaleCost(faction, e.getValue());
            ResourceFamily family = ResourceFamily.parse(e.getKey());
            int have = family != null ? VillageMaterialStock.spendable(faction, family)
                    : VillageEquipmentStock.spendable(faction, e.getKey());
            // The first counter that falls short fails the whole cost; counters are not weighed
            // against each other.
            if (have < need) return false;
        }
        return true;
    }

    public void spend(ServerLevel level, VillageFaction faction) {
        if (faction == null || faction.cheatMode) return;
        for (Map.Entry<String, Integer> e : counters.entrySet()) {
            int need = SpecialFactionManager.scaleCost(faction, e.getValue());
            ResourceFamily family = ResourceFamily.parse(e.getKey());
            if (family != null) VillageMaterialStock.take(level, faction, family, need);
            else VillageEquipmentStock.spend(level, faction, e.getKey(), need);
        }
    }

    public void refund(ServerLevel level, VillageFaction faction) {
        if (faction == null || faction.cheatMode) return;
        for (Map.Entry<String, Integer> e : counters.entrySet()) {
            // The same scaleCost as spend is used, so a refund returns what spend took as long as
            // the multiplier has not changed.
            int back = SpecialFactionManager.scaleCost(faction, e.getValue());
            ResourceFamily family = ResourceFamily.parse(e.getKey());
            if (family != null) VillageMaterialStock.add(level, faction, family, back);
            else VillageEquipmentStock.addRefund(level, faction, e.getKey(), back);
        }
    }

    @Override
    public String toString() {
        // An empty cost prints "free"; otherwise each counter reads as amount then key, e.g. "3
        // iron, 2 minecraft:bread".
        if (counters.isEmpty()) return "free";
        StringJoiner j = new StringJoiner(", ");
        counters.forEach((k, v) -> j.add(v + " " + k));
        return j.toString();
    }
}
