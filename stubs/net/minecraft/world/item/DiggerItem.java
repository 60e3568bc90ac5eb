// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.DiggerItem: a digging tool (pickaxe, shovel, hoe).
package net.minecraft.world.item;

public class DiggerItem extends TieredItem {
    public DiggerItem(float attackDamage, float attackSpeed, float tierBonus, Item.Properties properties) {
        super(attackDamage, attackSpeed, tierBonus, properties);
    }
}
