// Stand-in for Minecraft 1.20.1's net.minecraft.world.damagesource.CombatRules: how armour reduces damage.
package net.minecraft.world.damagesource;

public class CombatRules {
    /** getDamageAfterAbsorb: vanilla's armour formula. */
    public static float m_19272_(float damage, float armor, float toughness) {
        float f = 2.0F + toughness / 4.0F;
        float f1 = Math.max(armor - damage / f, armor * 0.2F);
        f1 = Math.min(f1, 20.0F);
        return damage * (1.0F - f1 / 25.0F);
    }
}
