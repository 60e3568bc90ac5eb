// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.enchantment.Enchantment: an enchantment known by its id, with
// the melee damage bonus it gives per level (sharpness-like ones only).
package net.minecraft.world.item.enchantment;

import net.minecraft.world.entity.MobType;

public class Enchantment {
    private final String id;
    private final boolean damageEnchantment;

    public Enchantment(String id, boolean damageEnchantment) {
        this.id = id;
        this.damageEnchantment = damageEnchantment;
    }

    /** The id this enchantment is saved under in an item's tag. */
    public String id() { return id; }

    /** getDamageBonus */
    public float m_7335_(int level, MobType type) {
        return damageEnchantment && level > 0 ? 1.0F + Math.max(0, level - 1) * 0.5F : 0.0F;
    }

    @Override
    public String toString() { return id; }
}
