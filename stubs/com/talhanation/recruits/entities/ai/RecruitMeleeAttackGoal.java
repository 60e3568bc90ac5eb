// Stand-in for the Recruits mod's com.talhanation.recruits.entities.ai.RecruitMeleeAttackGoal: a recruit with a live
// target within its melee start range and no move order goes for it and hits it whenever it is in reach, once a
// second, until a move order is given or the target gets out of that range; a recruit set to shoot with a bow or
// crossbow in hand leaves the target to its ranged goal.
package com.talhanation.recruits.entities.ai;

import java.util.EnumSet;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ProjectileWeaponItem;

public class RecruitMeleeAttackGoal extends Goal {
    /** Blocks within which a target starts and keeps the goal. */
    private static final double START_RANGE = 32.0D;

    private final AbstractRecruitEntity recruit;
    private final double speed;
    private int ticksUntilNextAttack;

    public RecruitMeleeAttackGoal(AbstractRecruitEntity recruit, double speed) {
        this.recruit = recruit;
        this.speed = speed;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    public boolean m_8036_() {
        LivingEntity target = recruit.m_5448_();
        return target != null && target.m_6084_() && !recruit.getShouldMovePos()
                && recruit.m_20280_(target) <= START_RANGE * START_RANGE
                && !(recruit.getShouldRanged() && recruit.m_21205_().m_41720_() instanceof ProjectileWeaponItem);
    }

    public void m_8056_() {
        recruit.m_21573_().m_5624_(recruit.m_5448_(), speed);
        ticksUntilNextAttack = 0;
    }

    public void m_8037_() {
        LivingEntity target = recruit.m_5448_();
        if (target == null) return;
        recruit.m_21563_().m_24960_(target, 30.0F, 30.0F);
        if (recruit.m_21573_().m_26571_()) recruit.m_21573_().m_5624_(target, speed);
        ticksUntilNextAttack = Math.max(ticksUntilNextAttack - 1, 0);
        double reach = recruit.m_20205_() * 2.0F * recruit.m_20205_() * 2.0F + target.m_20205_();
        if (ticksUntilNextAttack == 0 && recruit.m_20280_(target) <= reach) {
            recruit.m_6674_(InteractionHand.MAIN_HAND);
            recruit.m_7327_(target);
            ticksUntilNextAttack = 20;
        }
    }

    public void m_8041_() {
        recruit.m_21573_().m_26573_();
    }
}
