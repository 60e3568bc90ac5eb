// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.monster.Zombie: a zombie. It takes the nearest prey within
// 16 blocks as its target, walks to it and hits it (3 damage, a mob attack naming it); it walks 0.23 a tick.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.level.Level;

public class Zombie extends Monster {
    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
        // createAttributes
        m_21051_(Attributes.f_22279_).m_22100_(0.23);
        m_21051_(Attributes.f_22281_).m_22100_(3.0);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.0D));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, LivingEntity.class, true, Monster::preys));
    }
}
