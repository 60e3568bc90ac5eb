package com.example.villagerecruits.armory.cost;

import com.example.villagerecruits.economy.VillageEconomySpend;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.faction.VillageFaction;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What one Armory piece costs: material units per stock key (a family name such
 * as {@code WOOD} or a counter such as {@code iron_ingot}) plus treasury money
 * for bought mob drops. A refused price carries the reason instead (the leaf
 * item the village can never obtain).
 */
public final class ItemPrice {

    public static final ItemPrice FREE = new ItemPrice(Map.of(), 0, null);

    private final Map<String, Integer> materials;
    private final int money;
    private final String refusal;

    private ItemPrice(Map<String, Integer> materials, int money, String refusal) {
        this.materials = Collections.unmodifiableMap(new LinkedHashMap<>(materials));
        this.money = Math.max(0, money);
        this.refusal = refusal;
    }

    public static ItemPrice of(Map<String, Integer> materials, int money) {
        return new ItemPrice(materials, money, null);
    }

    public static ItemPrice refused(String reason) {
        return new ItemPrice(Map.of(), 0, reason == null ? "unobtainable" : reason);
    }

    public Map<String, Integer> materials() { return materials; }

    public int money() { return money; }

    /** Why the piece cannot be priced, or null when it can. */
    public String refusal() { return refusal; }

    public boolean isRefused() { return refusal != null; }

    public boolean isFree() { return !isRefused() && money == 0 && materials.isEmpty(); }

    /** Whether the faction can pay it now, from spendable stock and treasury above its reserve. */
    public boolean canAfford(VillageFaction faction) {
        if (isRefused() || faction == null) return false;
        if (faction.cheatMode) return true;
        for (Map.Entry<String, Integer> e : materials.entrySet())
            if (VillageEquipmentStock.spendableAnyStore(faction, e.getKey()) < e.getValue()) return false;
        return money <= 0 || faction.economyPoints - VillageEconomySpend.reserveFloor(faction) >= money;
    }

    /** Short text: "2 minecraft:diamond + 1 WOOD + 24 money", "free" or the refusal. */
    public String describe() {
        if (isRefused()) return "unobtainable: " + refusal;
        if (isFree()) return "free";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Integer> e : materials.entrySet()) {
            if (sb.length() > 0) sb.append(" + ");
            sb.append(e.getValue()).append(' ').append(e.getKey());
        }
        if (money > 0) {
            if (sb.length() > 0) sb.append(" + ");
            sb.append(money).append(" money");
        }
        return sb.toString();
    }

    @Override
    public String toString() { return describe(); }
}
