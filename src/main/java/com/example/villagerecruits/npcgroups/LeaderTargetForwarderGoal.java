package com.example.villagerecruits.npcgroups;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Leader di un gruppo-villaggio: inoltra il proprio bersaglio al gruppo
 * ({@code NPCGroup.sharedTarget}), che i membri adottano tramite {@link FollowTargetOrLeaderGoal}.
 * Non occupa alcun flag, quindi gira accanto agli altri goal del leader.
 */
public class LeaderTargetForwarderGoal extends Goal {
    private final AbstractRecruitEntity recruit;
    private final String factionID;

    public LeaderTargetForwarderGoal(AbstractRecruitEntity recruit, String factionID) {
        this.recruit = recruit;
        this.factionID = factionID;
        this.m_7021_(EnumSet.noneOf(Goal.Flag.class));
    }

    private VillageNPCGroupManager.NPCGroup ownGroup() {
        if (!(recruit.m_9236_() instanceof ServerLevel level)) return null;
        VillageNPCGroupManager.NPCGroup g =
                VillageNPCGroupManager.findGroupByMemberPublic(level, factionID, recruit.m_20148_());
        return g != null && recruit.m_20148_().equals(g.leader) ? g : null;
    }

    @Override
    public boolean m_8036_() {
        LivingEntity t = recruit.m_5448_();
        return t != null && t.m_6084_() && ownGroup() != null;
    }

    @Override
    public void m_8037_() {
        VillageNPCGroupManager.NPCGroup g = ownGroup();
        LivingEntity t = recruit.m_5448_();
        if (g == null || t == null) return;
        g.sharedTarget = t;
        g.inCombat = true;
        g.lastTargetUpdate = recruit.m_9236_().m_46467_();
    }

    @Override
    public void m_8041_() {
        VillageNPCGroupManager.NPCGroup g = ownGroup();
        if (g == null) return;
        // Il leader ha perso il bersaglio: il gruppo smette di inseguirlo.
        g.sharedTarget = null;
        g.inCombat = false;
    }
}
