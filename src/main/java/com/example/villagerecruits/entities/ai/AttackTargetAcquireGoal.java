package com.example.villagerecruits.entities.ai;

import com.example.villagerecruits.events.RecruitTargetStickiness;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;

/** Periodically scans within {@code radius} for an enemy the recruit can engage and makes it the target. Drops the
 *  current target after repeated failed engage checks, and staggers the scan randomly. */
public class AttackTargetAcquireGoal extends Goal {
    private final AbstractRecruitEntity recruit;
    private final double radius;
    private static final int SCAN_INTERVAL = 5;
    private static final int MAX_ENGAGE_CHECKS = 6;
    private int scanCooldown;
    private int targetValidationCooldown;
    private int unreachableChecks;
    private LivingEntity pending;

    public AttackTargetAcquireGoal(AbstractRecruitEntity recruit, double radius) {
        this.recruit = recruit;
        this.radius = radius;
        this.scanCooldown = recruit.m_217043_().m_188503_(SCAN_INTERVAL);
        this.targetValidationCooldown = recruit.m_217043_().m_188503_(20);
        this.m_7021_(EnumSet.noneOf(Flag.class));
    }

    private boolean isEnemy(LivingEntity e) {
        return FactionTargeting.isEnemy(this.recruit, e);
    }

    @Override
    public boolean m_8036_() {
        if (recruit == null || recruit.m_21224_()) return false;
        if (!VRCombatant.acquires(recruit)) return false;
        LivingEntity cur = recruit.m_5448_();
        if (cur != null && cur.m_6084_() && isEnemy(cur)) {
            if (targetValidationCooldown-- > 0) return false;
            targetValidationCooldown = 20 + recruit.m_217043_().m_188503_(10);
            if (RecruitTargetStickiness.canEngage(recruit, cur)) {
                unreachableChecks = 0;
                return false;
            }
            // Only clear the target after repeated failed engage checks, then fall through to acquire a new one.
            if (++unreachableChecks < 2) return false;
            recruit.m_6710_(null);
            unreachableChecks = 0;
            cur = recruit.m_5448_();
            if (cur != null && cur.m_6084_() && isEnemy(cur)) return false;
        } else {
            unreachableChecks = 0;
        }
        // Drop a live target that is no longer an enemy.
        if (cur != null && cur.m_6084_() && !isEnemy(cur)) recruit.m_6710_(null);
        if (scanCooldown > 0) { scanCooldown--; return false; }
        scanCooldown = SCAN_INTERVAL + recruit.m_217043_().m_188503_(SCAN_INTERVAL);
        AABB box = recruit.m_20191_().m_82400_(radius);
        java.util.List<LivingEntity> candidates = recruit.m_9236_().m_6443_(LivingEntity.class, box, this::isEnemy);
        if (candidates.isEmpty()) return false;
        candidates.sort(java.util.Comparator.comparingDouble(recruit::m_20280_));
        int checks = 0;
        for (LivingEntity entity : candidates) {
            if (checks++ >= MAX_ENGAGE_CHECKS) return false;
            if (RecruitTargetStickiness.canEngage(recruit, entity)) {
                pending = entity;
                return true;
            }
        }
        return false;
    }

    @Override
    public void m_8056_() {
        if (pending != null && pending.m_6084_()) recruit.m_6710_(pending);
        pending = null;
    }

    @Override
    public boolean m_8045_() { return false; } // one-shot; the target is set in start
}
