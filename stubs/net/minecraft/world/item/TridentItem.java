// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.TridentItem: a trident.
package net.minecraft.world.item;

public class TridentItem extends Item {
    public TridentItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public UseAnim useAnimation(ItemStack stack) { return UseAnim.SPEAR; }
}
