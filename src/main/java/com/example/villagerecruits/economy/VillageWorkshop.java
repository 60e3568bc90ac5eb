package com.example.villagerecruits.economy;

import com.example.villagerecruits.armory.ArmoryIds;
import com.example.villagerecruits.armory.cost.ArmoryPricing;
import com.example.villagerecruits.armory.cost.ItemPrice;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.faction.VillageFaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

/**
 * The village's forge workbench as the /vrstock command shows it: which stocked
 * raw materials the forge smelts into what, and how a held piece breaks down
 * into the stock it is paid from.
 */
public final class VillageWorkshop {
    private VillageWorkshop() {}

    /** Counter key to smelting result (empty when none), per level session. */
    private static final Map<String, Optional<String>> SMELT_CACHE = new HashMap<>();

    /** One line per stocked counter: amount, spendable amount, and what the forge makes of it. */
    public static List<String> describe(ServerLevel level, VillageFaction faction) {
        List<String> out = new ArrayList<>();
        if (faction == null) return out;
        Map<String, Integer> sorted = new TreeMap<>(faction.oreCounts);
        for (Map.Entry<String, Integer> e : sorted.entrySet()) {
            int have = e.getValue() == null ? 0 : e.getValue();
            if (have == 0) continue;
            String line = "§7" + e.getKey() + " §f" + have + " §7(spendable "
                    + VillageEquipmentStock.spendable(faction, e.getKey()) + ")";
            String smelt = smeltOf(level, e.getKey());
            if (smelt != null) line += " §7→ forge smelts it into §a" + smelt;
            out.add(line);
        }
        if (out.isEmpty()) out.add("§8no metal in stock");
        return out;
    }

    /** The price of a held piece, material by material, against what the faction holds. */
    public static List<String> trace(ServerLevel level, VillageFaction faction, ItemStack held) {
        List<String> out = new ArrayList<>();
        String id = ArmoryIds.idOf(held);
        out.add("§6-- trace: §f" + id + " §6--");
        ItemPrice price = ArmoryPricing.priceOf(level, id);
        if (price.isRefused()) {
            out.add("§cunpriceable: §f" + price.refusal());
            return out;
        }
        if (price.isFree()) {
            out.add("§afree");
            return out;
        }
        for (Map.Entry<String, Integer> e : price.materials().entrySet()) {
            int have = VillageEquipmentStock.spendableAnyStore(faction, e.getKey());
            out.add("§7" + e.getKey() + ": need §f" + e.getValue() + " §7have "
                    + (have >= e.getValue() ? "§a" : "§c") + have);
        }
        if (price.money() > 0) {
            int spare = faction == null ? 0 : faction.economyPoints - VillageEconomySpend.reserveFloor(faction);
            out.add("§7money: need §f" + price.money() + " §7spendable " + (spare >= price.money() ? "§a" : "§c") + spare);
        }
        out.add(price.canAfford(faction) ? "§athe village can afford it" : "§cthe village cannot afford it yet");
        return out;
    }

    public static synchronized void clearCache() {
        SMELT_CACHE.clear();
    }

    private static synchronized String smeltOf(ServerLevel level, String key) {
        if (key.indexOf(':') < 0) return null;
        Optional<String> cached = SMELT_CACHE.get(key);
        if (cached == null) {
            cached = Optional.ofNullable(VillageEconomySystem.smeltResultKey(level, key));
            SMELT_CACHE.put(key, cached);
        }
        return cached.orElse(null);
    }
}
