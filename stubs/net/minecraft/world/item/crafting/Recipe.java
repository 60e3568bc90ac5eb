// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.crafting.Recipe: a recipe with its ingredients, result and
// type.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public interface Recipe<C extends Container> {
    /** getIngredients */
    NonNullList<Ingredient> m_7527_();

    /** getResultItem */
    ItemStack m_8043_(RegistryAccess registries);

    /** getType */
    RecipeType<?> m_6671_();

    /** getId */
    ResourceLocation m_6423_();
}
