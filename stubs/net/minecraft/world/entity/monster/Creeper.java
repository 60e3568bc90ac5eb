// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.monster.Creeper: a creeper (not undead). It takes the
// nearest prey within 16 blocks as its target and walks to it; within 3 blocks of it it swells, and after 30 ticks of
// swelling it explodes (radius 3, as a mob's explosion) and is gone; it shrinks back while its target is away. It
// hits nothing itself; it walks 0.25 a tick.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.SwellGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.level.Level;

public class Creeper extends Monster {
    private static final int MAX_SWELL = 30;
    private static final float EXPLOSION_RADIUS = 3.0F;
    private int swell;
    private int swellDir = -1;

    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
        // createAttributes
        m_21051_(Attributes.f_22279_).m_22100_(0.25);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(2, new SwellGoal(this));
        this.f_21345_.m_25352_(4, new MeleeAttackGoal(this, 1.0D));
        this.f_21346_.m_25352_(1, new NearestAttackableTargetGoal<>(this, LivingEntity.class, true, Monster::preys));
    }

    /** getSwellDir / setSwellDir */
    public int m_32310_() { return swellDir; }
    public void m_32283_(int dir) { this.swellDir = dir; }

    /** doHurtTarget: a creeper does not hit; it explodes. */
    @Override
    public boolean m_7327_(Entity target) { return true; }

    /** tick: swells (or shrinks) by its swell direction; swollen through, it explodes. */
    @Override
    public void m_8119_() {
        if (m_6084_() && !m_9236_().m_5776_()) {
            swell = Math.max(0, swell + swellDir);
            if (swell >= MAX_SWELL) {
                m_9236_().m_254849_(this, m_20185_(), m_20186_(), m_20189_(), EXPLOSION_RADIUS, Level.ExplosionInteraction.MOB);
                this.f_20890_ = true;
                m_146870_();
            }
        }
        super.m_8119_();
    }
}
