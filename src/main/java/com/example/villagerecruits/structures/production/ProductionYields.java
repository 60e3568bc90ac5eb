package com.example.villagerecruits.structures.production;

import com.example.villagerecruits.economy.materials.ResourceFamily;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * What a produced item is worth to the village: building material of a family
 * (logs count 4 wood, everything else 1), an ore/metal kept by item id, food
 * under food_grain / food_meat, another counted good under its own counter, or nothing.
 */
public final class ProductionYields {

    private ProductionYields() {}

    public enum Kind { FAMILY, ORE, COUNT, OTHER }

    public static final class Value {
        public final Kind kind;
        public final ResourceFamily family;
        public final String counterKey;
        public final int unitsPerItem;
        Value(Kind kind, ResourceFamily family, String counterKey, int unitsPerItem) {
            this.kind = kind; this.family = family; this.counterKey = counterKey; this.unitsPerItem = unitsPerItem;
        }
    }

    private static final Value NONE = new Value(Kind.OTHER, null, null, 0);

    /** Goods counted one by one under their own item path. */
    private static final Set<String> COUNTED = Set.of("leather", "cod", "salmon", "carrot", "potato", "coal", "charcoal");
    /** Food kept in the village's food stock under food_grain / food_meat, as MerchantResources counts it. */
    private static final Set<String> GRAIN = Set.of("wheat", "bread", "hay_block");
    private static final Set<String> MEAT = Set.of("beef", "cooked_beef", "porkchop", "cooked_porkchop",
            "mutton", "cooked_mutton", "chicken", "cooked_chicken", "rabbit", "cooked_rabbit");

    public static Value classify(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return NONE;
        Item item = stack.m_41720_();
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
        String path = id == null ? "" : id.m_135815_();
        if (stack.m_204117_(ItemTags.f_13182_)) return new Value(Kind.FAMILY, ResourceFamily.WOOD, null, 4);
        if (stack.m_204117_(ItemTags.f_13168_)) return new Value(Kind.FAMILY, ResourceFamily.WOOD, null, 1);
        if (path.endsWith("_wool")) return new Value(Kind.FAMILY, ResourceFamily.WOOL, null, 1);
        if (path.equals("sand") || path.equals("red_sand")) return new Value(Kind.FAMILY, ResourceFamily.SAND, null, 1);
        if (path.equals("cobblestone") || path.equals("stone") || path.equals("cobbled_deepslate"))
            return new Value(Kind.FAMILY, ResourceFamily.STONE, null, 1);
        boolean vanilla = id != null && "minecraft".equals(id.m_135827_());
        if (vanilla && GRAIN.contains(path))
            return new Value(Kind.COUNT, null, "food_grain", path.equals("hay_block") ? 9 : 1);
        if (vanilla && MEAT.contains(path)) return new Value(Kind.COUNT, null, "food_meat", 1);
        if (vanilla && COUNTED.contains(path))
            return new Value(Kind.COUNT, null, path, 1);
        if (MinableOres.isMinedDrop(item) || MinableOres.isSmeltedProduct(item))
            return new Value(Kind.ORE, null, null, 1);
        return NONE;
    }

    /** Registry id of the stack's item, or null. */
    public static String itemId(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return null;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id == null ? null : id.toString();
    }

    /** Family units in the whole stack. */
    public static int unitsOf(ItemStack stack) {
        Value v = classify(stack);
        return v.unitsPerItem * (stack == null ? 0 : stack.m_41613_());
    }

    /** The resource counter an item lands in (family name, ore id or counter key), or null. */
    public static String counterKeyFor(Item item) {
        ItemStack s = new ItemStack(item);
        Value v = classify(s);
        return switch (v.kind) {
            case FAMILY -> v.family == null ? null : v.family.name();
            case ORE -> itemId(s);
            case COUNT -> v.counterKey;
            case OTHER -> null;
        };
    }
}
