package com.example.villagerecruits.faction;

import net.minecraft.core.BlockPos;

/**
 * Display names of AI villages (Ashbrook, Ravenhollow, Stonewatch), DERIVED from the village
 * centre's chunk coordinates: the same village is always called the same thing and nothing has
 * to be saved.
 */
public final class VillageNameGenerator {

    private static final String[] HEADS = {
        "Ash", "Raven", "Stone", "Oak", "Elder", "Frost", "Iron", "Thorn", "Willow", "Amber",
        "Black", "Silver", "Red", "Green", "High", "Low", "Wolf", "Bear", "Hawk", "Mill",
        "Briar", "Cold", "Dun", "Fern", "Glen", "Hazel", "Kings", "Lark", "Marsh", "North",
        "South", "East", "West", "Pine", "Rose", "Salt", "Thistle", "Wind", "Copper", "Moss"
    };

    private static final String[] TAILS = {
        "brook", "hollow", "watch", "ford", "field", "wood", "stead", "ton", "bury", "vale",
        "mere", "haven", "crest", "gate", "moor", "wick", "dale", "cliff", "well", "bridge",
        "fell", "holm", "ridge", "shaw", "stow", "thorpe", "mouth", "hurst", "combe", "march"
    };

    private VillageNameGenerator() {}

    public static String nameFor(BlockPos center) {
        long h = VillageFaction.centerKey(center) * 0x9E3779B97F4A7C15L;
        h ^= (h >>> 31);
        h *= 0xBF58476D1CE4E5B9L;
        h ^= (h >>> 29);
        int head = (int) Math.floorMod(h, (long) HEADS.length);
        int tail = (int) Math.floorMod(h >>> 16, (long) TAILS.length);
        return HEADS[head] + TAILS[tail];
    }
}
