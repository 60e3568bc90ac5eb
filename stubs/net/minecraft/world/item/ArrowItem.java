// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.ArrowItem: an arrow.
package net.minecraft.world.item;

public class ArrowItem extends Item {
    public ArrowItem(Item.Properties properties) {
        super(properties);
    }
}
