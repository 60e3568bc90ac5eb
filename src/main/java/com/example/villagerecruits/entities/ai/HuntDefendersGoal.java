/*
 * Drives an idle attacker toward the nearest enemy. It claims only the MOVE flag, so it never
 * takes the target slot itself. canUse scans at most every 10 calls and stores the result in
 * quarry, which tick and canContinue then share. Once within 6 blocks, tick sets quarry as the
 * target. That makes idle() false, so the goal ends and stop() clears quarry.
 */
package com.example.villagerecruits.entities.ai;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;

/**
 * An attacker with nobody to fight goes after the nearest defender within {@code radius}: he
 * walks to him at {@code speed} and takes him as target once close enough to engage, so defenders
 * hiding at the edge of the village are not left standing.
 */
public class HuntDefendersGoal extends Goal {
    private static final int SCAN_INTERVAL = 10;
    private static final double ENGAGE_DISTANCE = 6.0;
    private static final int REPATH_INTERVAL = 10;

    private final AbstractRecruitEntity recruit;
    private final double radius;
    private final double speed;
    private int scanCooldown;
    private int repath;
    private LivingEntity quarry;

    public HuntDefendersGoal(AbstractRecruitEntity recruit, double radius, double speed) {
        this.recruit = recruit;
        this.radius = radius;
        this.speed = speed;
        // A random starting cooldown in 0..9 spreads the scans of many recruits over different
        // ticks.
        this.scanCooldown = recruit.m_217043_().m_188503_(SCAN_INTERVAL);
        this.m_7021_(EnumSet.of(Flag.MOVE));
    }

    private boolean idle() {
        LivingEntity cur = recruit.m_5448_();
        return cur == null || !cur.m_6084_();
    }

    @Override
    public boolean m_8036_() {
        if (recruit == null || recruit.m_21224_() || !VRCombatant.acquires(recruit)) return false;
        if (!idle()) return false;
        // This is a post-decrement. A cooldown of 3 fails three calls, and the fourth call scans.
        if (scanCooldown-- > 0) return false;
        scanCooldown = SCAN_INTERVAL;
        quarry = nearestEnemy(recruit, radius);
        return quarry != null;
    }

    /** The nearest enemy of the recruit within {@code radius}, or null. */
    static LivingEntity nearestEnemy(AbstractRecruitEntity recruit, double radius) {
        AABB box = recruit.m_20191_().m_82400_(radius);
        // The box only prefilters; the predicate trims it to a sphere of the given radius,
        // measured in squared distances.
        List<LivingEntity> enemies = recruit.m_9236_().m_6443_(LivingEntity.class, box,
                e -> e.m_20280_(recruit) <= radius * radius && FactionTargeting.isEnemy(recruit, e));
        return enemies.stream().min(Comparator.comparingDouble(recruit::m_20280_)).orElse(null);
    }

    @Override
    public boolean m_8045_() {
        // radius*radius*4 equals (2*radius)^2, so with a radius of 16 the chase is dropped beyond
        // 32 blocks.
        return quarry != null && quarry.m_6084_() && idle() && VRCombatant.acquires(recruit)
                && recruit.m_20280_(quarry) <= radius * radius * 4.0;
    }

    @Override
    public void m_8056_() {
        repath = 0;
    }

    @Override
    public void m_8037_() {
        if (quarry == null) return;
        if (recruit.m_20280_(quarry) <= ENGAGE_DISTANCE * ENGAGE_DISTANCE) {
            recruit.m_6710_(quarry);
            return;
        }
        // repath starts at 0 from start(), so the first tick paths at once. After that a new path
        // is issued every 11 ticks, since ticks with values 10 down to 1 are skipped.
        if (repath-- <= 0) {
            repath = REPATH_INTERVAL;
            recruit.m_21573_().m_5624_(quarry, speed);
        }
    }

    @Override
    public void m_8041_() {
        quarry = null;
        // When a target was just set, the recruit is not idle, so his current path is kept.
        if (idle()) recruit.m_21573_().m_26573_();
    }
}
