package com.example.villagerecruits.structures.workers;

import com.example.villagerecruits.economy.materials.FamilyBill;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.structures.production.ProductionYields;

import java.util.List;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * What a building's block list costs. With materials on ({@link #splitBill}) every
 * block of a family material (wood, stone, sand, wool and the blocks cut from them)
 * is paid in that family's units, ores and metals from their counters, and the free
 * list (glass, terrain, terracotta, torches, ...) with construction points. With
 * materials off ({@link #legacyBill}) every block is bought with money only.
 */
public final class BuildMaterials {
    private BuildMaterials() {}

    private static final String[] WOODS = {"oak", "spruce", "birch", "jungle", "acacia", "dark_oak",
            "mangrove", "cherry", "bamboo", "crimson", "warped", "planks", "log", "wood"};
    private static final String[] STONES = {"cobble", "stone", "brick", "deepslate", "andesite", "diorite",
            "granite", "tuff", "blackstone"};

    /** The bill split into family units, ore counters and free-list blocks. */
    public static FamilyBill splitBill(List<ItemStack> materials, String structureKey) {
        FamilyBill bill = new FamilyBill();
        if (materials == null) return bill;
        for (ItemStack s : materials) {
            if (s == null || s.m_41619_()) continue;
            int n = s.m_41613_();
            ProductionYields.Value v = ProductionYields.classify(s);
            if (v.kind == ProductionYields.Kind.ORE) {
                String id = ProductionYields.itemId(s);
                if (id != null) bill.ores.merge(id, n, Integer::sum);
                continue;
            }
            ResourceFamily f = v.kind == ProductionYields.Kind.FAMILY ? v.family : familyByName(s);
            if (f != null) bill.units.merge(f, n, Integer::sum);
            else bill.freeBlocks += n;
        }
        return bill;
    }

    /** Materials off: every block is a free-list block, bought with construction money. */
    public static FamilyBill legacyBill(List<ItemStack> materials) {
        FamilyBill bill = new FamilyBill();
        if (materials == null) return bill;
        for (ItemStack s : materials) if (s != null && !s.m_41619_()) bill.freeBlocks += s.m_41613_();
        return bill;
    }

    /** Family of a block cut from a family material (stairs, slabs, walls, ...), by its id; null = free list. */
    private static ResourceFamily familyByName(ItemStack s) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(s.m_41720_());
        if (id == null) return null;
        String path = id.m_135815_().toLowerCase(Locale.ROOT);
        if (path.contains("glass") || path.contains("terracotta") || path.contains("torch")
                || path.contains("lantern") || path.startsWith("iron_")) return null;
        if (path.endsWith("_wool") || path.endsWith("_carpet")) return ResourceFamily.WOOL;
        if (path.contains("sandstone")) return ResourceFamily.SAND;
        for (String w : STONES) if (path.contains(w)) return ResourceFamily.STONE;
        for (String w : WOODS) if (path.contains(w)) return ResourceFamily.WOOD;
        return null;
    }
}
