package com.example.villagerecruits.npcgroups;

import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Membro di un gruppo-villaggio: attacca il bersaglio condiviso dal leader
 * ({@link LeaderTargetForwarderGoal}); senza bersaglio condiviso segue il leader.
 */
public class FollowTargetOrLeaderGoal extends FollowLeaderGoal {
    /** Raggio entro cui il membro adotta il bersaglio condiviso. */
    private static final double SHARED_TARGET_RANGE_SQ = 48.0 * 48.0;

    public FollowTargetOrLeaderGoal(AbstractRecruitEntity recruit, String factionID) {
        super(recruit, factionID);
    }

    /** Il bersaglio condiviso del gruppo, se vivo, vicino e nemico; altrimenti null. */
    private LivingEntity sharedTarget() {
        if (!(recruit.m_9236_() instanceof ServerLevel level)) return null;
        if (recruit.getPersistentData().m_128471_("VR_Attacker")) return null;
        VillageNPCGroupManager.NPCGroup g =
                VillageNPCGroupManager.findGroupByMemberPublic(level, factionID, recruit.m_20148_());
        LivingEntity t = g == null ? null : g.sharedTarget;
        if (t == null || !t.m_6084_() || recruit.m_20280_(t) > SHARED_TARGET_RANGE_SQ) return null;
        return FactionTargeting.isCombatTarget(recruit, t) ? t : null;
    }

    @Override
    public boolean m_8036_() {
        if (recruit.m_5448_() != null) return false;
        return sharedTarget() != null || super.m_8036_();
    }

    @Override
    public void m_8037_() {
        LivingEntity t = sharedTarget();
        if (t != null && recruit.m_5448_() == null) {
            recruit.m_6710_(t);
            return;
        }
        super.m_8037_();
    }
}
