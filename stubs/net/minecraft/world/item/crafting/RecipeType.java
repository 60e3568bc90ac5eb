// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.crafting.RecipeType: a kind of recipe.
package net.minecraft.world.item.crafting;

public final class RecipeType<T extends Recipe<?>> {
    /** crafting */
    public static final RecipeType<Recipe<?>> f_44107_ = new RecipeType<>("crafting");
    /** smelting */
    public static final RecipeType<AbstractCookingRecipe> f_44108_ = new RecipeType<>("smelting");
    /** blasting */
    public static final RecipeType<AbstractCookingRecipe> f_44109_ = new RecipeType<>("blasting");

    private final String name;

    private RecipeType(String name) {
        this.name = name;
    }

    /**
     * Gives the bare name such as "crafting", while vanilla's types give their full id, such as
     * "minecraft:crafting".
     */
    @Override
    public String toString() { return name; }
}
