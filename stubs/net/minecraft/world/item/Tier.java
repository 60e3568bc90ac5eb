// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.Tier: the material of a tool or weapon.
package net.minecraft.world.item;

public interface Tier {
    /** getAttackDamageBonus */
    float m_6631_();
}
