// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.BowItem: a bow.
package net.minecraft.world.item;

public class BowItem extends ProjectileWeaponItem {
    public BowItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public UseAnim useAnimation(ItemStack stack) { return UseAnim.BOW; }
}
