// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.MeleeAttackGoal: a mob with a live target walks
// to it (its navigation, sent again whenever a trip ends) and hits it (doHurtTarget) whenever it is in reach, once a
// second.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

public class MeleeAttackGoal extends Goal {
    private final PathfinderMob mob;
    private final double speed;
    private int ticksUntilNextAttack;

    public MeleeAttackGoal(PathfinderMob mob, double speed) {
        this.mob = mob;
        this.speed = speed;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    public boolean m_8036_() {
        LivingEntity target = mob.m_5448_();
        return target != null && target.m_6084_();
    }

    public void m_8056_() {
        mob.m_21573_().m_5624_(mob.m_5448_(), speed);
        ticksUntilNextAttack = 0;
    }

    public void m_8037_() {
        LivingEntity target = mob.m_5448_();
        if (target == null) return;
        mob.m_21563_().m_24960_(target, 30.0F, 30.0F);
        if (mob.m_21573_().m_26571_()) mob.m_21573_().m_5624_(target, speed);
        ticksUntilNextAttack = Math.max(ticksUntilNextAttack - 1, 0);
        double reach = mob.m_20205_() * 2.0F * mob.m_20205_() * 2.0F + target.m_20205_();
        if (ticksUntilNextAttack == 0 && mob.m_20280_(target) <= reach) {
            mob.m_6674_(InteractionHand.MAIN_HAND);
            mob.m_7327_(target);
            ticksUntilNextAttack = 20;
        }
    }

    public void m_8041_() {
        mob.m_21573_().m_26573_();
    }
}
