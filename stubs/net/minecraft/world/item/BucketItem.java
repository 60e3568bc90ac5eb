// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.BucketItem: a bucket.
package net.minecraft.world.item;

import net.minecraft.world.level.material.Fluid;

public class BucketItem extends Item {
    private final Fluid content;

    public BucketItem(Fluid content, Item.Properties properties) {
        super(properties);
        this.content = content;
    }

    /** Forge: the fluid the bucket holds (empty for an empty bucket). */
    public Fluid getFluid() { return content; }
}
