// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.CrossbowItem: a crossbow.
package net.minecraft.world.item;

public class CrossbowItem extends ProjectileWeaponItem {
    public CrossbowItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public UseAnim useAnimation(ItemStack stack) { return UseAnim.CROSSBOW; }

    /** isCharged: whether the crossbow holds a loaded projectile. */
    public static boolean m_40932_(ItemStack stack) {
        return stack.m_41783_() != null && stack.m_41783_().m_128471_("Charged");
    }
}
