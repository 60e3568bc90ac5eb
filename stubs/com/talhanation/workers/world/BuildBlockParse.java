// Stand-in for the Workers mod's com.talhanation.workers.world.BuildBlockParse: what a builder needs in hand to
// place a block (the block's item); written from its callers in this project.
package com.talhanation.workers.world;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

public class BuildBlockParse {
    /** The item a block is placed from. */
    public static class ParsedBlock {
        private final Block block;
        private final Item item;

        public ParsedBlock(Block block, Item item) {
            this.block = block;
            this.item = item;
        }

        public Block getBlock() { return block; }
        public Item getItem() { return item; }
    }

    public static ParsedBlock parseBlock(Block block) {
        ResourceLocation id = block == null ? null : ForgeRegistries.BLOCKS.getKey(block);
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        return new ParsedBlock(block, item);
    }
}
