// Stand-in for the Recruits mod's goal that keeps a recruit at its hold position: a recruit told to hold (a hold
// position set, no move order) that stands more than two blocks from it walks back to it; written from its callers
// in this project (the hold orders' setFollowState 2/3/4 and setHoldPos).
package com.talhanation.recruits.entities.ai;

import java.util.EnumSet;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

public class RecruitHoldPosGoal extends Goal {
    private final AbstractRecruitEntity recruit;
    private final double speed;

    public RecruitHoldPosGoal(AbstractRecruitEntity recruit, double speed) {
        this.recruit = recruit;
        this.speed = speed;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    public boolean m_8036_() {
        Vec3 pos = recruit.getHoldPos();
        return recruit.getShouldHoldPos() && !recruit.getShouldMovePos() && pos != null
                && recruit.m_20238_(pos) > 4.0D;
    }

    public boolean m_8045_() {
        return recruit.getShouldHoldPos() && !recruit.getShouldMovePos() && recruit.getHoldPos() != null
                && !recruit.m_21573_().m_26571_();
    }

    public void m_8056_() {
        Vec3 pos = recruit.getHoldPos();
        recruit.m_21573_().m_26519_(pos.f_82479_, pos.f_82480_, pos.f_82481_, speed);
    }

    public void m_8041_() {
        recruit.m_21573_().m_26573_();
    }
}
