// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.crafting.RecipeManager: the recipes known to the server,
// kept by id (none unless added: no data packs load here).
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class RecipeManager {
    private final Map<ResourceLocation, Recipe<?>> recipes = new LinkedHashMap<>();

    /** Adds a recipe (what a data pack's recipe file would). */
    public void add(Recipe<?> recipe) { recipes.put(recipe.m_6423_(), recipe); }

    /** getAllRecipesFor: every recipe of that type. */
    @SuppressWarnings("unchecked")
    public <T extends Recipe<?>> List<T> m_44013_(RecipeType<T> type) {
        List<T> out = new ArrayList<>();
        for (Recipe<?> r : recipes.values()) if (r.m_6671_() == type) out.add((T) r);
        return out;
    }
}
