// Stand-in for the Recruits mod's com.talhanation.recruits.entities.ai.RecruitRangedBowAttackGoal: a bowman with a
// bow and a live target keeps it in sight, closes to shooting range and looses an arrow at it each second while he
// sees it; written from its callers and the project's mixin on it.
package com.talhanation.recruits.entities.ai;

import com.talhanation.recruits.entities.BowmanEntity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.BowItem;

public class RecruitRangedBowAttackGoal extends Goal {
    private BowmanEntity recruit;
    private final double speed;
    private final double range;
    private int attackTime;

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
        if (--attackTime <= 0 && recruit.m_20280_(target) <= range * range && recruit.m_142582_(target)) {
            shoot(recruit, target, 1.6);
            attackTime = 20;
        }
    }

    /** Looses an arrow from the shooter at the target's middle, at that speed, aimed high by its fall on the way. */
    static void shoot(LivingEntity shooter, LivingEntity target, double speed) {
        Arrow arrow = new Arrow(shooter.m_9236_(), shooter);
        double dx = target.m_20185_() - arrow.m_20185_();
        double dz = target.m_20189_() - arrow.m_20189_();
        double dy = target.m_20186_() + target.m_20206_() / 2.0 - arrow.m_20186_();
        double flat = Math.sqrt(dx * dx + dz * dz);
        double ticks = Math.max(1.0, flat / speed);
        arrow.m_20334_(dx / ticks, dy / ticks + 0.025 * ticks, dz / ticks);
        shooter.m_9236_().m_7967_(arrow);
    }

    public void m_8041_() {
        recruit.m_21573_().m_26573_();
    }
}
