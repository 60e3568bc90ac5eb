// Stand-in for the Recruits mod's goal that walks a recruit after its owner: while its follow state is 1 (follow) and
// no move order holds it, a recruit whose owner stands more than four blocks away walks to him, sent again each time
// the owner has moved on from where it was sent, and is sent no more once within two blocks; written from its callers
// in this project (setFollowState 1 after a hire and for an escort after a teleport).
package com.talhanation.recruits.entities.ai;

import java.util.EnumSet;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class RecruitFollowOwnerGoal extends Goal {
    private static final double START_SQR = 16.0D;
    private static final double STOP_SQR = 4.0D;

    private final AbstractRecruitEntity recruit;
    private final double speed;
    private Player owner;
    /** Where the owner stood when the recruit was last sent to him. */
    private Vec3 sentTo;

    public RecruitFollowOwnerGoal(AbstractRecruitEntity recruit, double speed) {
        this.recruit = recruit;
        this.speed = speed;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    public boolean m_8036_() {
        if (recruit.getFollowState() != 1 || recruit.getShouldMovePos()) return false;
        Player p = recruit.getOwner();
        if (p == null || !p.m_6084_() || recruit.m_20280_(p) <= START_SQR) return false;
        owner = p;
        return true;
    }

    public boolean m_8045_() {
        return recruit.getFollowState() == 1 && !recruit.getShouldMovePos() && owner != null && owner.m_6084_()
                && owner.m_9236_() == recruit.m_9236_() && recruit.m_20280_(owner) > STOP_SQR;
    }

    public void m_8056_() {
        send();
    }

    public void m_8037_() {
        if (sentTo == null || owner.m_20238_(sentTo) > 1.0D || recruit.m_21573_().m_26571_()) send();
    }

    /** Come close, the recruit finishes the trip he is on (to where his owner stood); told to stop following, he stops
     *  at once. */
    public void m_8041_() {
        owner = null;
        sentTo = null;
        if (recruit.getFollowState() != 1) recruit.m_21573_().m_26573_();
    }

    private void send() {
        sentTo = owner.m_20182_();
        recruit.m_21573_().m_5624_(owner, speed);
    }
}
