// Stand-in for the Recruits mod's com.talhanation.recruits.util.AttackUtil: a recruit's melee reach and one melee
// hit; written from its callers in this project.
package com.talhanation.recruits.util;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;

public class AttackUtil {
    /** Squared reach: the recruit's width doubled, plus the target margin used by melee mobs. */
    public static double getAttackReachSqr(AbstractRecruitEntity recruit) {
        double w = recruit.m_20205_() * 2.0F;
        return w * w + 2.0D;
    }

    /** Swings the main hand and hits the target. */
    public static void performAttack(AbstractRecruitEntity recruit, LivingEntity target) {
        if (recruit == null || target == null) return;
        recruit.m_6674_(InteractionHand.MAIN_HAND);
        recruit.m_7327_(target);
    }
}
