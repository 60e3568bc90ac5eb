// Stand-in for the Recruits mod's com.talhanation.recruits.entities.ai.RecruitRangedBowAttackGoal: a bowman with a
// bow and a live target keeps it in sight and closes to shooting range; written from its callers and the project's
// mixin on it (the projectile engine is not rebuilt).
package com.talhanation.recruits.entities.ai;

import com.talhanation.recruits.entities.BowmanEntity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.BowItem;

public class RecruitRangedBowAttackGoal extends Goal {
    private BowmanEntity recruit;
    private final double speed;
    private final double range;

    public RecruitRangedBowAttackGoal(BowmanEntity recruit, double speed, double range) {
        this.recruit = recruit;
        this.speed = speed;
        this.range = range;
    }

    public boolean m_8036_() {
        LivingEntity target = recruit.m_5448_();
        return target != null && target.m_6084_() && recruit.getShouldRanged()
                && recruit.m_21205_().m_41720_() instanceof BowItem;
    }

    public void m_8037_() {
        LivingEntity target = recruit.m_5448_();
        if (target == null) return;
        recruit.m_21563_().m_24960_(target, 30.0F, 30.0F);
        if (recruit.m_20280_(target) > range * range) recruit.m_21573_().m_26519_(target.m_20185_(), target.m_20186_(), target.m_20189_(), speed);
        else recruit.m_21573_().m_26573_();
    }

    public void m_8041_() {
        recruit.m_21573_().m_26573_();
    }
}
