// Stand-in for the Recruits mod's com.talhanation.recruits.entities.ai.RecruitWanderGoal: a recruit left to wander
// (follow state 0, nothing to hold, no target) strolls to a nearby spot now and then; written from its callers.
package com.talhanation.recruits.entities.ai;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import net.minecraft.world.entity.ai.goal.Goal;

public class RecruitWanderGoal extends Goal {
    private final AbstractRecruitEntity recruit;

    public RecruitWanderGoal(AbstractRecruitEntity recruit) {
        this.recruit = recruit;
    }

    public boolean m_8036_() {
        return recruit.getFollowState() == 0 && !recruit.getShouldHoldPos() && !recruit.getShouldMovePos()
                && recruit.m_5448_() == null && recruit.m_217043_().m_188503_(120) == 0;
    }

    public boolean m_8045_() {
        return !recruit.m_21573_().m_26571_();
    }

    public void m_8056_() {
        double x = recruit.m_20185_() + recruit.m_217043_().m_188503_(21) - 10;
        double z = recruit.m_20189_() + recruit.m_217043_().m_188503_(21) - 10;
        recruit.m_21573_().m_26519_(x, recruit.m_20186_(), z, 1.0D);
    }
}
