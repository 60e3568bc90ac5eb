// Stand-in for the Recruits mod's com.talhanation.recruits.entities.ai.RecruitMeleeAttackGoal: a recruit with a live
// target within its melee start range and no move order goes for it and hits it whenever it is in reach, once a
// second (vanilla's MeleeAttackGoal), until a move order is given or the target gets out of that range; a recruit set
// to shoot with a bow or crossbow in hand leaves the target to its ranged goal.
package com.talhanation.recruits.entities.ai;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.item.ProjectileWeaponItem;

public class RecruitMeleeAttackGoal extends MeleeAttackGoal {
    /** Blocks within which a target starts and keeps the goal. */
    private static final double START_RANGE = 32.0D;

    private final AbstractRecruitEntity recruit;

    public RecruitMeleeAttackGoal(AbstractRecruitEntity recruit, double speed) {
        super(recruit, speed);
        this.recruit = recruit;
    }

    public boolean m_8036_() {
        LivingEntity target = recruit.m_5448_();
        return target != null && target.m_6084_() && !recruit.getShouldMovePos()
                && recruit.m_20280_(target) <= START_RANGE * START_RANGE
                && !(recruit.getShouldRanged() && recruit.m_21205_().m_41720_() instanceof ProjectileWeaponItem);
    }
}
