package com.example.villagerecruits.economy.materials;

import com.example.villagerecruits.structures.production.ProductionYields;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/**
 * Which material family a block counts as when the village stocks it.
 */
public final class MaterialFamilies {
    private MaterialFamilies() {}

    /** A readable verdict: the family and units per item, the counter it lands in, or "no family". */
    public static String describe(Block block) {
        if (block == null) return "no family";
        ItemStack stack = new ItemStack(block.m_5456_());
        if (stack.m_41619_()) return "no family (no item form)";
        ProductionYields.Value v = ProductionYields.classify(stack);
        return switch (v.kind) {
            case FAMILY -> v.family.name() + " (" + v.unitsPerItem + " unit" + (v.unitsPerItem == 1 ? "" : "s") + " per item)";
            case COUNT -> "counter " + v.counterKey;
            case ORE -> "ore " + ProductionYields.itemId(stack);
            default -> "no family";
        };
    }
}
