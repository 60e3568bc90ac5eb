package com.example.villagerecruits.economy.materials;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Which stock keys are the same material: every item in one Forge material tag
 * ({@code forge:ingots/<metal>}, {@code forge:gems/<gem>}) draws on one pool, so a
 * modded copper ingot pays for what a vanilla one would. A key in no such tag
 * stands alone.
 */
public final class MaterialEquivalence {
    private MaterialEquivalence() {}

    private static final Map<String, Optional<String>> CACHE = new ConcurrentHashMap<>();

    /** The material tag a stock key belongs to (e.g. {@code forge:ingots/iron}), or null. */
    public static String groupOf(String key) {
        if (key == null || key.isBlank()) return null;
        return CACHE.computeIfAbsent(key, MaterialEquivalence::resolve).orElse(null);
    }

    private static Optional<String> resolve(String key) {
        String id = key.indexOf(':') >= 0 ? key : "minecraft:" + key;
        ResourceLocation rl = ResourceLocation.m_135820_(id.toLowerCase(Locale.ROOT));
        if (rl == null || !ForgeRegistries.ITEMS.containsKey(rl)) return Optional.empty();
        Item item = ForgeRegistries.ITEMS.getValue(rl);
        String path = rl.m_135815_();
        String material = path.endsWith("_ingot") ? path.substring(0, path.length() - "_ingot".length()) : path;
        ItemStack stack = new ItemStack(item);
        for (String kind : new String[]{"ingots", "gems"}) {
            ResourceLocation tag = ResourceLocation.m_135820_("forge:" + kind + "/" + material);
            if (tag != null && stack.m_204117_(ItemTags.create(tag))) return Optional.of(tag.toString());
        }
        return Optional.empty();
    }
}
