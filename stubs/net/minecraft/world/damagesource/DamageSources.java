// Stand-in for Minecraft 1.20.1's net.minecraft.world.damagesource.DamageSources: makes a level's damage sources.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class DamageSources {
    /** starve */
    public DamageSource m_269064_() { return new DamageSource(DamageTypes.STARVE); }

    /** mobAttack */
    public DamageSource m_269333_(LivingEntity attacker) { return new DamageSource(DamageTypes.MOB_ATTACK, attacker); }

    /** playerAttack */
    public DamageSource m_269075_(net.minecraft.world.entity.player.Player attacker) { return new DamageSource(DamageTypes.PLAYER_ATTACK, attacker); }

    /** fall */
    public DamageSource fall() { return new DamageSource(DamageTypes.FALL); }

    /** genericKill: what /kill deals */
    public DamageSource m_287172_() { return new DamageSource(DamageTypes.GENERIC_KILL); }

    /** explosion: a player explosion when it names both the entity that dealt it and the one responsible, else an
     *  explosion */
    public DamageSource m_269036_(Entity direct, Entity causing) {
        return new DamageSource(direct != null && causing != null ? DamageTypes.f_268448_ : DamageTypes.f_268565_, direct, causing);
    }

    /** explosion: of that explosion, naming its source and who set it off */
    public DamageSource m_269093_(net.minecraft.world.level.Explosion explosion) {
        return m_269036_(explosion.m_253049_(), explosion.m_252906_());
    }
}
