// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.BannerItem: a banner of one base colour.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BannerItem extends BlockItem {
    private final DyeColor color;

    public BannerItem(DyeColor color, Item.Properties properties) {
        this(null, color, properties);
    }

    public BannerItem(Block block, DyeColor color, Item.Properties properties) {
        super(block, properties);
        this.color = color;
    }

    /** getColor: the base colour. */
    public DyeColor m_40545_() { return color; }
}
