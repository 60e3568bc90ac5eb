package com.example.villagerecruits.armory.cost;

import com.example.villagerecruits.config.VRConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Where the village gets an item it does not craft: a conversion a village
 * can make and no player recipe covers ({@code armoryConversions}), a mob drop
 * it buys with money ({@code armoryMobDrops}), or nothing at all (world-only
 * resources, boss drops). Built-in lists, extended by the config.
 */
public final class ArmorySourcing {
    private ArmorySourcing() {}

    /** A conversion: {@code yield} items per {@code cost} units of {@code source}. */
    public record Conversion(String source, int yield, int cost) {}

    /** A buyable drop: its source (shown in the quote), price weight, and whether a boss drops it. */
    public record MobDrop(String source, int weight, boolean boss) {}

    private static final List<String> BUILTIN_CONVERSIONS = List.of(
            "minecraft:string=WOOL:4",
            "minecraft:chainmail_helmet=copper_ingot:1/5",
            "minecraft:chainmail_chestplate=copper_ingot:1/8",
            "minecraft:chainmail_leggings=copper_ingot:1/7",
            "minecraft:chainmail_boots=copper_ingot:1/4");

    private static final List<String> BUILTIN_MOB_DROPS = List.of(
            "minecraft:blaze_rod=blazes,3",
            "minecraft:ender_pearl=endermen,2",
            "minecraft:slime_ball=slimes,1",
            "minecraft:ghast_tear=ghasts,6",
            "minecraft:bone=skeletons,1",
            "minecraft:gunpowder=creepers,1",
            "minecraft:spider_eye=spiders,1",
            "minecraft:rotten_flesh=zombies,1",
            "minecraft:phantom_membrane=phantoms,2",
            "minecraft:nether_star=boss:the Wither",
            "minecraft:dragon_breath=boss:the Ender Dragon");

    private static final Set<String> BUILTIN_WORLD_ONLY = Set.of(
            "minecraft:netherite_scrap", "minecraft:netherite_ingot", "minecraft:ancient_debris",
            "minecraft:quartz", "minecraft:glowstone_dust", "minecraft:obsidian",
            "minecraft:crying_obsidian", "minecraft:flint", "minecraft:amethyst_shard",
            "minecraft:prismarine_shard", "minecraft:prismarine_crystals", "minecraft:echo_shard");

    /** Every item a conversion supplies, for the Armory item picker (config entries override built-ins). */
    public static List<String> convertibleItems() {
        return new ArrayList<>(conversions().keySet());
    }

    /** Item id to conversion; config entries override the built-in ones. */
    public static Map<String, Conversion> conversions() {
        Map<String, Conversion> out = new LinkedHashMap<>();
        List<String> all = new ArrayList<>(BUILTIN_CONVERSIONS);
        all.addAll(VRConfig.COMMON.ARMORY_CONVERSIONS.get());
        for (String raw : all) {
            String[] kv = split(raw);
            if (kv == null) continue;
            int colon = kv[1].lastIndexOf(':');
            if (colon <= 0) continue;
            String source = kv[1].substring(0, colon).trim();
            String rate = kv[1].substring(colon + 1).trim();
            try {
                int yield, cost = 1;
                int slash = rate.indexOf('/');
                if (slash >= 0) {
                    yield = Integer.parseInt(rate.substring(0, slash).trim());
                    cost = Integer.parseInt(rate.substring(slash + 1).trim());
                } else {
                    yield = Integer.parseInt(rate);
                }
                if (yield > 0 && cost > 0 && !source.isEmpty()) out.put(kv[0], new Conversion(source, yield, cost));
            } catch (NumberFormatException ignored) {
                // a malformed rate is skipped
            }
        }
        return out;
    }

    /** The mob drop an item id is, or null. */
    public static MobDrop mobDrop(String id) {
        List<String> all = new ArrayList<>(VRConfig.COMMON.ARMORY_MOB_DROPS.get());
        all.addAll(BUILTIN_MOB_DROPS);
        for (String raw : all) {
            String[] kv = split(raw);
            if (kv == null || !kv[0].equals(id)) continue;
            String source = kv[1];
            int weight = 1;
            int comma = source.lastIndexOf(',');
            if (comma >= 0) {
                try { weight = Math.max(1, Integer.parseInt(source.substring(comma + 1).trim())); }
                catch (NumberFormatException ignored) { }
                source = source.substring(0, comma).trim();
            }
            boolean boss = source.toLowerCase(Locale.ROOT).startsWith("boss:");
            if (boss) source = source.substring(5).trim();
            return new MobDrop(source, weight, boss);
        }
        return null;
    }

    /** Whether an item id must be mined and can never be bought. */
    public static boolean worldOnly(String id) {
        return BUILTIN_WORLD_ONLY.contains(id) || VRConfig.COMMON.ARMORY_WORLD_ONLY.get().contains(id);
    }

    /** "item=rest" split into a trimmed pair, or null when malformed. */
    private static String[] split(String raw) {
        if (raw == null) return null;
        int eq = raw.indexOf('=');
        if (eq <= 0 || eq == raw.length() - 1) return null;
        return new String[]{raw.substring(0, eq).trim(), raw.substring(eq + 1).trim()};
    }
}
