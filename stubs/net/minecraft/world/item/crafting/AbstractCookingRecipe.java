// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.crafting.AbstractCookingRecipe: a furnace-like recipe: one
// ingredient cooked into a result.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractCookingRecipe implements Recipe<Container> {
    protected final RecipeType<?> f_43726_;
    protected final ResourceLocation f_43727_;
    protected final Ingredient f_43729_;
    protected final ItemStack f_43730_;

    /**
     * The game's constructor also takes a group, a category, experience and a cooking time;
     * recipes here carry none of these.
     */
    public AbstractCookingRecipe(RecipeType<?> type, ResourceLocation id, Ingredient ingredient, ItemStack result) {
        this.f_43726_ = type;
        this.f_43727_ = id;
        this.f_43729_ = ingredient;
        this.f_43730_ = result;
    }

    @Override
    public NonNullList<Ingredient> m_7527_() {
        NonNullList<Ingredient> list = NonNullList.m_122780_(0, null);
        list.add(f_43729_);
        return list;
    }

    @Override
    public ItemStack m_8043_(RegistryAccess registries) { return f_43730_.m_41777_(); }

    @Override
    public RecipeType<?> m_6671_() { return f_43726_; }

    @Override
    public ResourceLocation m_6423_() { return f_43727_; }
}
