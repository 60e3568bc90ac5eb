/*
 * Keeps a fixed set of block types and reports whether a given block is in it; the set is built
 * once at class load and only read afterwards. Many entries also appear in RoadNaturalTag's set,
 * but a few, such as f_50072_ and f_50073_, appear only here, so a block being soft does not imply
 * it counts as natural there.
 */
package com.example.villagerecruits.structures;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Blocchi “morbidi” per le strade.
 */
public class RoadSoftTag {
    /**
     * Private and written only by this static block, so isSoft is the only way other code can
     * observe its contents.
     */
    private static final Set<Block> SOFT = new HashSet<>(); static {
        SOFT.add(Blocks.f_50034_);
        SOFT.add(Blocks.f_50359_);
        SOFT.add(Blocks.f_50035_);
        SOFT.add(Blocks.f_50360_);
        SOFT.add(Blocks.f_50036_);
        SOFT.add(Blocks.f_50111_);
        SOFT.add(Blocks.f_50112_);
        SOFT.add(Blocks.f_50113_);
        SOFT.add(Blocks.f_50114_);
        SOFT.add(Blocks.f_50115_);
        SOFT.add(Blocks.f_50116_);
        SOFT.add(Blocks.f_50117_);
        SOFT.add(Blocks.f_50118_);
        SOFT.add(Blocks.f_50119_);
        SOFT.add(Blocks.f_50120_);
        SOFT.add(Blocks.f_50121_);
        SOFT.add(Blocks.f_50071_);
        SOFT.add(Blocks.f_50356_);
        SOFT.add(Blocks.f_50357_);
        SOFT.add(Blocks.f_50358_);
        SOFT.add(Blocks.f_50355_);
        SOFT.add(Blocks.f_50181_);
        SOFT.add(Blocks.f_50180_);
        SOFT.add(Blocks.f_50182_);
        SOFT.add(Blocks.f_50717_);
        SOFT.add(Blocks.f_50191_);
        SOFT.add(Blocks.f_50130_);
        SOFT.add(Blocks.f_50128_);
        SOFT.add(Blocks.f_50571_);
        SOFT.add(Blocks.f_50570_);
        SOFT.add(Blocks.f_50133_);
        SOFT.add(Blocks.f_50186_);
        SOFT.add(Blocks.f_50262_);
        // This run repeats blocks added above; the HashSet keeps a single copy of each, so the
        // repeated adds leave membership unchanged.
        SOFT.add(Blocks.f_50111_);
        SOFT.add(Blocks.f_50112_);
        SOFT.add(Blocks.f_50113_);
        SOFT.add(Blocks.f_50114_);
        SOFT.add(Blocks.f_50115_);
        SOFT.add(Blocks.f_50116_);
        SOFT.add(Blocks.f_50117_);
        SOFT.add(Blocks.f_50118_);
        SOFT.add(Blocks.f_50119_);
        SOFT.add(Blocks.f_50120_);
        SOFT.add(Blocks.f_50121_);
        SOFT.add(Blocks.f_50071_);
        SOFT.add(Blocks.f_50070_);
        SOFT.add(Blocks.f_271329_);
        SOFT.add(Blocks.f_50355_);
        SOFT.add(Blocks.f_50356_);
        SOFT.add(Blocks.f_50357_);
        SOFT.add(Blocks.f_50358_);
        SOFT.add(Blocks.f_276668_);
        SOFT.add(Blocks.f_271445_);
        SOFT.add(Blocks.f_152540_);
        SOFT.add(Blocks.f_152542_);
        SOFT.add(Blocks.f_152541_);
        SOFT.add(Blocks.f_50685_);
        SOFT.add(Blocks.f_50072_);
        SOFT.add(Blocks.f_50073_);
        SOFT.add(Blocks.f_50050_);
        SOFT.add(Blocks.f_50051_);
        SOFT.add(Blocks.f_50052_);
        SOFT.add(Blocks.f_50053_);
        SOFT.add(Blocks.f_50054_);
        SOFT.add(Blocks.f_50055_);
        SOFT.add(Blocks.f_220838_);
        SOFT.add(Blocks.f_271115_);
        SOFT.add(Blocks.f_152470_);
        SOFT.add(Blocks.f_152471_);
        SOFT.add(Blocks.f_49999_);
        SOFT.add(Blocks.f_50000_);
        SOFT.add(Blocks.f_50001_);
        SOFT.add(Blocks.f_50002_);
        SOFT.add(Blocks.f_50003_);
        SOFT.add(Blocks.f_50004_);
        SOFT.add(Blocks.f_220832_);
        SOFT.add(Blocks.f_271170_);
        SOFT.add(Blocks.f_220833_);
        SOFT.add(Blocks.f_220834_);
        SOFT.add(Blocks.f_152543_);
        SOFT.add(Blocks.f_50125_);
        SOFT.add(Blocks.f_50127_);
    }
    /**
     * Returns true only for blocks listed above. A null argument returns false, since HashSet
     * accepts null lookups and null was never added.
     */
    public static boolean isSoft(Block b){ return SOFT.contains(b); }
}
