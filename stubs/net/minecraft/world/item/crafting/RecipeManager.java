// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.crafting.RecipeManager: the recipes known to the server,
// kept by id: the vanilla data pack's crafting and smelting recipes of the weapons, tools, shields and armour here and of
// what they are made from (VANILLA), and what is added.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class RecipeManager {
    /** The vanilla recipes, as the game's data pack has them, in their plainest form: "result [count] = ingredient*n ..."
     *  crafts (the ingredients of the grid, blanks left out), "result < ingredient" smelts; an ingredient "a|b" takes
     *  either, "#planks" any planks; "~" stands for each wood of the line's list. Items the game has but not this
     *  stand-in are left out of an ingredient, and a recipe with an ingredient so left empty too (the ores'). */
    private static final String[] VANILLA = {
            "stick 4 = #planks*2",
            "~_planks 4 = ~_log|~_wood|stripped_~_log|stripped_~_wood : oak spruce birch jungle acacia dark_oak mangrove cherry",
            "~_planks 4 = ~_stem|~_hyphae|stripped_~_stem|stripped_~_hyphae : crimson warped",
            "iron_ingot < raw_iron", "iron_ingot < iron_ore", "iron_ingot < deepslate_iron_ore",
            "gold_ingot < raw_gold", "gold_ingot < gold_ore", "gold_ingot < deepslate_gold_ore", "gold_ingot < nether_gold_ore",
            "copper_ingot < raw_copper", "copper_ingot < copper_ore", "copper_ingot < deepslate_copper_ore",
            "diamond < diamond_ore", "diamond < deepslate_diamond_ore",
            "wooden_sword = #planks*2 stick", "stone_sword = cobblestone|blackstone|cobbled_deepslate*2 stick",
            "iron_sword = iron_ingot*2 stick", "golden_sword = gold_ingot*2 stick", "diamond_sword = diamond*2 stick",
            "iron_shovel = iron_ingot stick*2", "iron_pickaxe = iron_ingot*3 stick*2", "iron_axe = iron_ingot*3 stick*2",
            "iron_hoe = iron_ingot*2 stick*2", "shears = iron_ingot*2", "fishing_rod = stick*3 string*2",
            "bow = stick*3 string*3", "tripwire_hook 2 = iron_ingot stick #planks",
            "crossbow = stick*3 string*2 iron_ingot tripwire_hook", "shield = #planks*6 iron_ingot",
            "leather_helmet = leather*5", "leather_chestplate = leather*8", "leather_leggings = leather*7", "leather_boots = leather*4",
            "iron_helmet = iron_ingot*5", "iron_chestplate = iron_ingot*8", "iron_leggings = iron_ingot*7", "iron_boots = iron_ingot*4",
            "golden_helmet = gold_ingot*5", "golden_chestplate = gold_ingot*8", "golden_leggings = gold_ingot*7",
            "golden_boots = gold_ingot*4", "diamond_helmet = diamond*5", "diamond_chestplate = diamond*8",
            "diamond_leggings = diamond*7", "diamond_boots = diamond*4"};

    private final Map<ResourceLocation, Recipe<?>> recipes = new LinkedHashMap<>();

    public RecipeManager() {
        net.minecraft.world.level.block.Blocks.f_50016_.name(); // the vanilla items are registered (blocks' items too)
        for (String line : VANILLA) {
            String[] parts = line.split(" : ");
            for (String each : parts.length > 1 ? parts[1].split(" ") : new String[] {""}) vanilla(parts[0], each);
        }
    }

    /** One line of VANILLA with "~" as that. */
    private void vanilla(String line, String wood) {
        String[] sides = line.replace("~", wood).split(" [=<] ");
        boolean smelting = line.contains(" < ");
        String[] out = sides[0].split(" ");
        Item result = item(out[0]);
        if (result == null) return;
        NonNullList<Ingredient> ingredients = NonNullList.m_122780_(0, null);
        for (String ing : sides[1].split(" ")) {
            String[] countOf = ing.split("\\*");
            List<Item> options = new ArrayList<>();
            for (String option : countOf[0].split("\\|")) {
                if (option.equals("#planks")) {
                    for (Item i : ForgeRegistries.ITEMS) if (ItemTags.f_13168_.contains(i)) options.add(i);
                } else if (item(option) != null) options.add(item(option));
            }
            if (options.isEmpty()) return;
            for (int n = countOf.length > 1 ? Integer.parseInt(countOf[1]) : 1; n > 0; n--)
                ingredients.add(Ingredient.m_43929_(options.toArray(new Item[0])));
        }
        ItemStack stack = new ItemStack(result, out.length > 1 ? Integer.parseInt(out[1]) : 1);
        String name = out[0] + (smelting ? "_from_smelting_" + sides[1] : "");
        add(smelting ? new AbstractCookingRecipe(RecipeType.f_44108_, new ResourceLocation("minecraft", name),
                ingredients.get(0), stack) {} : new Crafting(new ResourceLocation("minecraft", name), ingredients, stack));
    }

    private static Item item(String path) {
        ResourceLocation id = new ResourceLocation("minecraft", path);
        return ForgeRegistries.ITEMS.containsKey(id) ? ForgeRegistries.ITEMS.getValue(id) : null;
    }

    /** A crafting recipe: its ingredients and result. */
    private record Crafting(ResourceLocation id, NonNullList<Ingredient> ingredients, ItemStack result)
            implements Recipe<Container> {
        public NonNullList<Ingredient> m_7527_() { return ingredients; }
        public ItemStack m_8043_(RegistryAccess registries) { return result.m_41777_(); }
        public RecipeType<?> m_6671_() { return RecipeType.f_44107_; }
        public ResourceLocation m_6423_() { return id; }
    }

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
