// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.ShieldItem: a shield.
package net.minecraft.world.item;

public class ShieldItem extends Item {
    public ShieldItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public UseAnim useAnimation(ItemStack stack) { return UseAnim.BLOCK; }
}
