// Stand-in for the Recruits mod's com.talhanation.recruits.entities.ICompanion: companion recruits, and handing a
// recruit to a leader (it then protects and follows that leader); written from its callers in this project.
package com.talhanation.recruits.entities;

import java.util.Optional;

public interface ICompanion {
    static void assignToLeaderCompanion(AbstractLeaderEntity leader, AbstractRecruitEntity recruit) {
        if (leader == null || recruit == null) return;
        recruit.setProtectUUID(Optional.of(leader.m_20148_()));
        recruit.setFollowState(5);
    }
}
