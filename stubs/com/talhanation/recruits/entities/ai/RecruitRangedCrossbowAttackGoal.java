// Stand-in for the Recruits mod's com.talhanation.recruits.entities.ai.RecruitRangedCrossbowAttackGoal: a
// crossbowman with a crossbow and a live target keeps it in sight, closes to shooting range and shoots a bolt at it
// each time his crossbow is loaded again (25 ticks) while he sees it; written from its callers and the project's
// mixin on it.
package com.talhanation.recruits.entities.ai;

import com.talhanation.recruits.entities.CrossBowmanEntity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.CrossbowItem;

public class RecruitRangedCrossbowAttackGoal extends Goal {
    private CrossBowmanEntity crossBowman;
    private final double range;
    private int attackTime;

    public RecruitRangedCrossbowAttackGoal(CrossBowmanEntity crossBowman, double range) {
        this.crossBowman = crossBowman;
        this.range = range;
    }

    public boolean m_8036_() {
        LivingEntity target = crossBowman.m_5448_();
        return target != null && target.m_6084_() && crossBowman.getShouldRanged()
                && crossBowman.m_21205_().m_41720_() instanceof CrossbowItem;
    }

    public void m_8037_() {
        LivingEntity target = crossBowman.m_5448_();
        if (target == null) return;
        crossBowman.m_21563_().m_24960_(target, 30.0F, 30.0F);
        if (crossBowman.m_20280_(target) > range * range) crossBowman.m_21573_().m_26519_(target.m_20185_(), target.m_20186_(), target.m_20189_(), 1.0D);
        else crossBowman.m_21573_().m_26573_();
        if (--attackTime <= 0 && crossBowman.m_20280_(target) <= range * range && crossBowman.m_142582_(target)) {
            RecruitRangedBowAttackGoal.shoot(crossBowman, target, 3.15);
            attackTime = 25;
        }
    }

    public void m_8041_() {
        crossBowman.m_21573_().m_26573_();
    }
}
