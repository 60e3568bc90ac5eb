// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.AxeItem: an axe.
package net.minecraft.world.item;

public class AxeItem extends DiggerItem {
    public AxeItem(float attackDamage, float attackSpeed, float tierBonus, Item.Properties properties) {
        super(attackDamage, attackSpeed, tierBonus, properties);
    }
}
