/*
 * Keeps the fixed lists of vanilla village structure ids that VanillaStructurePlacer draws from,
 * as two maps keyed by biome name plus a list. The static initializer fills both maps with the
 * same five keys: plains, taiga, desert, savanna and snowy. The placer looks these maps up with
 * the output of its normalizeBiome, so the keys here must match the names that method can return.
 * Each value is an ArrayList copy of List.of, so the lists can be changed at runtime.
 */
package com.example.villagerecruits.structures;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Holds only static state, and the maps are filled during class initialisation; later changes from
 * several threads are not coordinated.
 */
public class VanillaStructureLists {
    // Houses per biome
    public static final Map<String, List<ResourceLocation>> HOUSES = new HashMap<>();
    // Work / utility houses per biome
    public static final Map<String, List<ResourceLocation>> WORK = new HashMap<>();
    // Barracks (custom structure)
    public static final List<ResourceLocation> BARRACKS = new ArrayList<>();

    /**
     * Shorthand for the static block below, where every id uses the minecraft namespace.
     */
    private static ResourceLocation rl(String namespace, String path) {
        return ResourceLocation.fromNamespaceAndPath(namespace, path);
    }

    static {
        // Houses
        HOUSES.put("plains", new ArrayList<>(List.of(
                rl("minecraft","village/plains/houses/plains_small_house_1"),
                rl("minecraft","village/plains/houses/plains_small_house_2"),
                rl("minecraft","village/plains/houses/plains_medium_house_1")
        )));

        // Taiga also collects biomes whose names mention pine or spruce once the placer has
        // normalised them.
        HOUSES.put("taiga", new ArrayList<>(List.of(
                rl("minecraft","village/taiga/houses/taiga_small_house_1"),
                rl("minecraft","village/taiga/houses/taiga_small_house_2"),
                rl("minecraft","village/taiga/houses/taiga_medium_house_1")
        )));

        // Desert also receives badlands and mesa biomes from the placer's normalisation.
        HOUSES.put("desert", new ArrayList<>(List.of(
                rl("minecraft","village/desert/houses/desert_small_house_1"),
                rl("minecraft","village/desert/houses/desert_small_house_2"),
                rl("minecraft","village/desert/houses/desert_medium_house_1")
        )));

        HOUSES.put("savanna", new ArrayList<>(List.of(
                rl("minecraft","village/savanna/houses/savanna_small_house_1"),
                rl("minecraft","village/savanna/houses/savanna_small_house_2"),
                rl("minecraft","village/savanna/houses/savanna_medium_house_1")
        )));

        // Snowy also receives biomes whose names contain frozen, ice or grove.
        HOUSES.put("snowy", new ArrayList<>(List.of(
                rl("minecraft","village/snowy/houses/snowy_small_house_1"),
                rl("minecraft","village/snowy/houses/snowy_small_house_2"),
                rl("minecraft","village/snowy/houses/snowy_medium_house_1")
        )));

        // Work houses
        WORK.put("plains", new ArrayList<>(List.of(
                rl("minecraft","village/plains/houses/plains_butcher_shop_1"),
                rl("minecraft","village/plains/houses/plains_tannery_1")
        )));
        // Taiga has three work houses, so with three houses and the barracks added by the placer
        // it has seven candidates, each drawn with chance 1/7.
        WORK.put("taiga", new ArrayList<>(List.of(
                rl("minecraft","village/taiga/houses/taiga_fisher_cottage_1"),
                rl("minecraft","village/taiga/houses/taiga_butcher_shop_1"),
                rl("minecraft","village/taiga/houses/taiga_tannery_1")
        )));
        // Desert gives three houses plus two work houses plus the barracks, which is six
        // candidates at 1/6 each.
        WORK.put("desert", new ArrayList<>(List.of(
                rl("minecraft","village/desert/houses/desert_butcher_shop_1"),
                rl("minecraft","village/desert/houses/desert_weaponsmith_1")
        )));
        WORK.put("savanna", new ArrayList<>(List.of(
                rl("minecraft","village/savanna/houses/savanna_butchers_shop_1"),
                rl("minecraft","village/savanna/houses/savanna_weaponsmith_1")
        )));
        WORK.put("snowy", new ArrayList<>(List.of(
                rl("minecraft","village/snowy/houses/snowy_butchers_shop_1"),
                rl("minecraft","village/snowy/houses/snowy_weapon_smith_1")
        )));

    }
}
