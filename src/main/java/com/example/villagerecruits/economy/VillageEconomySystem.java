/*
 * Finds what a stock counter's item becomes in a furnace: the key is parsed as an item id, a
 * one-item stack is tested against each smelting recipe's first ingredient, and the first recipe
 * with a non-empty result gives that result's registry id.
 */
package com.example.villagerecruits.economy;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The village forge: what a stock counter item smelts into.
 */
public final class VillageEconomySystem {
    private VillageEconomySystem() {}

    /** The id of what the counter's item smelts into, or null when no smelting recipe takes it. */
    public static String smeltResultKey(ServerLevel level, String counterKey) {
        if (level == null || counterKey == null) return null;
        // A key without a colon, such as iron_ore, becomes minecraft:iron_ore; a malformed id
        // parses to null, which the next line rejects.
        ResourceLocation rl = ResourceLocation.m_135820_(counterKey.indexOf(':') >= 0 ? counterKey : "minecraft:" + counterKey);
        if (rl == null || !ForgeRegistries.ITEMS.containsKey(rl)) return null;
        Item item = ForgeRegistries.ITEMS.getValue(rl);
        ItemStack probe = new ItemStack(item);
        // Recipes are tried in the recipe manager's order, so when several accept the item the
        // first match wins.
        for (AbstractCookingRecipe recipe : level.m_7465_().m_44013_(RecipeType.f_44108_)) {
            // Recipes with no ingredients are skipped, since only the first ingredient is tested.
            if (recipe.m_7527_().isEmpty() || !recipe.m_7527_().get(0).test(probe)) continue;
            ItemStack out = recipe.m_8043_(level.m_9598_());
            if (out.m_41619_()) continue;
            ResourceLocation key = ForgeRegistries.ITEMS.getKey(out.m_41720_());
            if (key != null) return key.toString();
        }
        return null;
    }
}
