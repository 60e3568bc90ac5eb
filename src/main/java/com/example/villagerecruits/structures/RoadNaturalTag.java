/*
 * Holds a fixed set of block types and answers membership questions about it: one query tests the
 * set alone, and the other also accepts any block registered outside the "minecraft" namespace.
 * The set is filled once in a static initializer when the class loads and afterwards is only read,
 * so both queries always see the same contents.
 */
package com.example.villagerecruits.structures;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Blocchi considerati “naturali / parte del terreno”.
 */
public class RoadNaturalTag {
    /**
     * Private, so this static block is its only writer. Lookups are hash-based, so each query
     * costs about the same however many entries are listed.
     */
    private static final Set<Block> NATURAL = new HashSet<>(); static {
        NATURAL.add(Blocks.f_50493_);
        NATURAL.add(Blocks.f_50440_);
        NATURAL.add(Blocks.f_50546_);
        NATURAL.add(Blocks.f_152549_);
        NATURAL.add(Blocks.f_220864_);
        NATURAL.add(Blocks.f_50599_);
        NATURAL.add(Blocks.f_50195_);
        NATURAL.add(Blocks.f_50069_);
        NATURAL.add(Blocks.f_50334_);
        NATURAL.add(Blocks.f_50228_);
        NATURAL.add(Blocks.f_50122_);
        NATURAL.add(Blocks.f_152497_);
        NATURAL.add(Blocks.f_152496_);
        NATURAL.add(Blocks.f_50181_);
        NATURAL.add(Blocks.f_50180_);
        NATURAL.add(Blocks.f_50182_);
        NATURAL.add(Blocks.f_50264_);
        NATURAL.add(Blocks.f_152479_);
        NATURAL.add(Blocks.f_152588_);
        NATURAL.add(Blocks.f_152537_);
        NATURAL.add(Blocks.f_50126_);
        NATURAL.add(Blocks.f_50354_);
        NATURAL.add(Blocks.f_50568_);
        NATURAL.add(Blocks.f_50079_);
        NATURAL.add(Blocks.f_49997_);
        NATURAL.add(Blocks.f_49996_);
        NATURAL.add(Blocks.f_152505_);
        NATURAL.add(Blocks.f_49995_);
        NATURAL.add(Blocks.f_50173_);
        NATURAL.add(Blocks.f_50059_);
        NATURAL.add(Blocks.f_152469_);
        NATURAL.add(Blocks.f_152468_);
        NATURAL.add(Blocks.f_152506_);
        NATURAL.add(Blocks.f_152467_);
        NATURAL.add(Blocks.f_152473_);
        NATURAL.add(Blocks.f_152472_);
        NATURAL.add(Blocks.f_49992_);
        NATURAL.add(Blocks.f_49993_);
        NATURAL.add(Blocks.f_50352_);
        NATURAL.add(Blocks.f_50301_);
        NATURAL.add(Blocks.f_50288_);
        NATURAL.add(Blocks.f_50291_);
        NATURAL.add(Blocks.f_50287_);
        NATURAL.add(Blocks.f_50299_);
        NATURAL.add(Blocks.f_50295_);
        NATURAL.add(Blocks.f_50062_);
        NATURAL.add(Blocks.f_50063_);
        NATURAL.add(Blocks.f_50064_);
        NATURAL.add(Blocks.f_50471_);
        NATURAL.add(Blocks.f_50034_);
        NATURAL.add(Blocks.f_50359_);
        NATURAL.add(Blocks.f_50035_);
        NATURAL.add(Blocks.f_50360_);
        NATURAL.add(Blocks.f_50036_);
        NATURAL.add(Blocks.f_152542_);
        NATURAL.add(Blocks.f_152541_);
        NATURAL.add(Blocks.f_50717_);
        NATURAL.add(Blocks.f_50355_);
        NATURAL.add(Blocks.f_50356_);
        NATURAL.add(Blocks.f_50357_);
        NATURAL.add(Blocks.f_50358_);
        NATURAL.add(Blocks.f_50191_);
        NATURAL.add(Blocks.f_50130_);
        NATURAL.add(Blocks.f_50128_);
        NATURAL.add(Blocks.f_152544_);
        NATURAL.add(Blocks.f_50571_);
        NATURAL.add(Blocks.f_50570_);
        NATURAL.add(Blocks.f_50133_);
        NATURAL.add(Blocks.f_50186_);
        NATURAL.add(Blocks.f_50262_);
        NATURAL.add(Blocks.f_50685_);
        NATURAL.add(Blocks.f_50111_);
        NATURAL.add(Blocks.f_50112_);
        NATURAL.add(Blocks.f_50113_);
        NATURAL.add(Blocks.f_50114_);
        NATURAL.add(Blocks.f_50115_);
        NATURAL.add(Blocks.f_50116_);
        NATURAL.add(Blocks.f_50117_);
        NATURAL.add(Blocks.f_50118_);
        NATURAL.add(Blocks.f_50119_);
        NATURAL.add(Blocks.f_50120_);
        NATURAL.add(Blocks.f_50121_);
        NATURAL.add(Blocks.f_50071_);
        NATURAL.add(Blocks.f_50070_);
        NATURAL.add(Blocks.f_271329_);
        // Blocks already added earlier in this list are added again here. A HashSet keeps one copy
        // of each, so the repeats change neither the set's contents nor the answer of either
        // query.
        NATURAL.add(Blocks.f_50355_);
        NATURAL.add(Blocks.f_50356_);
        NATURAL.add(Blocks.f_50357_);
        NATURAL.add(Blocks.f_50358_);
        NATURAL.add(Blocks.f_276668_);
        NATURAL.add(Blocks.f_271445_);
        NATURAL.add(Blocks.f_152540_);
        NATURAL.add(Blocks.f_152542_);
        NATURAL.add(Blocks.f_152541_);
        NATURAL.add(Blocks.f_50050_);
        NATURAL.add(Blocks.f_50051_);
        NATURAL.add(Blocks.f_50052_);
        NATURAL.add(Blocks.f_50053_);
        NATURAL.add(Blocks.f_50054_);
        NATURAL.add(Blocks.f_50055_);
        NATURAL.add(Blocks.f_220838_);
        NATURAL.add(Blocks.f_271115_);
        NATURAL.add(Blocks.f_152470_);
        NATURAL.add(Blocks.f_152471_);
        NATURAL.add(Blocks.f_49999_);
        NATURAL.add(Blocks.f_50000_);
        NATURAL.add(Blocks.f_50001_);
        NATURAL.add(Blocks.f_50002_);
        NATURAL.add(Blocks.f_50003_);
        NATURAL.add(Blocks.f_50004_);
        NATURAL.add(Blocks.f_220832_);
        NATURAL.add(Blocks.f_271170_);
        NATURAL.add(Blocks.f_220833_);
        NATURAL.add(Blocks.f_220834_);
        NATURAL.add(Blocks.f_152543_);
        NATURAL.add(Blocks.f_50125_);
        NATURAL.add(Blocks.f_50127_);
        NATURAL.add(Blocks.f_152499_);
        NATURAL.add(Blocks.f_50129_);
        NATURAL.add(Blocks.f_49994_);
        NATURAL.add(Blocks.f_49990_);
        NATURAL.add(Blocks.f_49991_);
    }

    /**
     * Answers from the set only, so a block counts here just when it is listed above. A null
     * argument yields false, because HashSet allows null lookups and null was never added.
     */
    public static boolean isVanillaNatural(Block b){ return NATURAL.contains(b); }

    /**
     * Decides in two stages: listed blocks pass at once, and otherwise the block's registry key
     * decides. For example, a block registered as "examplemod:rock" passes because its namespace
     * is not "minecraft", while a vanilla block missing from the set fails.
     */
    public static boolean isNaturalOrModded(Block b) {
        if (NATURAL.contains(b)) return true;                 // natura vanilla
        // The Forge block registry gives null for a block it does not know, and the next line then
        // treats that block as not natural rather than as modded.
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(b);
        if (id != null && !"minecraft".equals(id.m_135827_())) return true; // blocco di un mod
        // Reached for blocks in the "minecraft" namespace that are not in the set, and for blocks
        // with no registry key.
        return false;
    }
}
