package com.example.villagerecruits.client.faction;

import com.example.villagerecruits.economy.materials.ResourceFamily;

import java.util.Locale;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Display names of gear cost keys: a material family, or an item id of the equipment store. */
@OnlyIn(Dist.CLIENT)
public final class CostKeys {
    private CostKeys() {}

    /** "wood" for a family, "gold ingot" for minecraft:gold_ingot, "examplemod:spear" kept with its namespace. */
    public static String label(String key) {
        if (key == null) return "";
        ResourceFamily family = ResourceFamily.parse(key);
        if (family != null) return family.name().toLowerCase(Locale.ROOT);
        String k = key.startsWith("minecraft:") ? key.substring("minecraft:".length()) : key;
        return k.replace('_', ' ');
    }
}
