// Stand-in for the Recruits mod's goal that walks a recruit to its move position: while it is told to move there
// (shouldMovePos, a move position) it walks to it, sent again each second while not there, and once it stands at it
// (within a block and a half across) the order is done (shouldMovePos off, reachedMovePos on); written from its
// callers in this project (setMovePos with setShouldMovePos, read back by getShouldMovePos and reachedMovePos).
package com.talhanation.recruits.entities.ai;

import java.util.EnumSet;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;

public class RecruitMoveToPosGoal extends Goal {
    private final AbstractRecruitEntity recruit;
    private final double speed;
    private int resend;

    public RecruitMoveToPosGoal(AbstractRecruitEntity recruit, double speed) {
        this.recruit = recruit;
        this.speed = speed;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    public boolean m_8036_() {
        return recruit.getShouldMovePos() && recruit.getMovePos() != null;
    }

    public void m_8056_() {
        resend = 0;
    }

    public void m_8037_() {
        BlockPos pos = recruit.getMovePos();
        if (pos == null) return;
        double dx = pos.m_123341_() + 0.5 - recruit.m_20185_();
        double dz = pos.m_123343_() + 0.5 - recruit.m_20189_();
        if (dx * dx + dz * dz <= 2.25D) {
            recruit.m_21573_().m_26573_();
            recruit.reachedMovePos = true;
            recruit.setShouldMovePos(false);
            return;
        }
        if (--resend <= 0 || recruit.m_21573_().m_26571_()) {
            recruit.m_21573_().m_26519_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, speed);
            resend = 20;
        }
    }

    public void m_8041_() {
        recruit.m_21573_().m_26573_();
    }
}
