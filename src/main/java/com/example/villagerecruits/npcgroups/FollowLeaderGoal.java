package com.example.villagerecruits.npcgroups;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Membro di un gruppo-villaggio: resta vicino al leader del gruppo. Cede il passo quando il
 * membro ha un bersaglio, è in attacco o è assegnato a una squadra ({@link VillageSquadManager}).
 */
public class FollowLeaderGoal extends Goal {
    /** Oltre questa distanza (al quadrato) il membro torna dal leader. */
    static final double FOLLOW_START_SQ = 16.0 * 16.0;
    /** Entro questa distanza (al quadrato) il membro si ferma. */
    static final double FOLLOW_STOP_SQ = 6.0 * 6.0;
    static final double SPEED = 1.0;

    protected final AbstractRecruitEntity recruit;
    protected final String factionID;
    private int recalc;

    public FollowLeaderGoal(AbstractRecruitEntity recruit, String factionID) {
        this.recruit = recruit;
        this.factionID = factionID;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    /** Il leader caricato del gruppo del membro, o null (anche se il membro è il leader). */
    static AbstractRecruitEntity leaderOf(AbstractRecruitEntity recruit, String factionID) {
        if (!(recruit.m_9236_() instanceof ServerLevel level)) return null;
        if (recruit.getPersistentData().m_128471_("VR_Attacker")) return null;
        if (VillageSquadManager.squadZoneOf(recruit.m_20148_()) != null) return null;
        VillageNPCGroupManager.NPCGroup g =
                VillageNPCGroupManager.findGroupByMemberPublic(level, factionID, recruit.m_20148_());
        if (g == null || g.leader == null || g.leader.equals(recruit.m_20148_())) return null;
        Entity e = level.m_8791_(g.leader);
        return e instanceof AbstractRecruitEntity l && l.m_6084_() ? l : null;
    }

    @Override
    public boolean m_8036_() {
        if (recruit.m_5448_() != null) return false;
        AbstractRecruitEntity leader = leaderOf(recruit, factionID);
        return leader != null && recruit.m_20280_(leader) > FOLLOW_START_SQ;
    }

    @Override
    public boolean m_8045_() {
        if (recruit.m_5448_() != null) return false;
        AbstractRecruitEntity leader = leaderOf(recruit, factionID);
        return leader != null && recruit.m_20280_(leader) > FOLLOW_STOP_SQ;
    }

    @Override
    public void m_8056_() {
        recalc = 0;
    }

    @Override
    public void m_8041_() {
        recruit.m_21573_().m_26573_();
    }

    @Override
    public void m_8037_() {
        if (--recalc > 0) return;
        recalc = 10;
        AbstractRecruitEntity leader = leaderOf(recruit, factionID);
        if (leader != null) {
            recruit.m_21573_().m_26519_(leader.m_20185_(), leader.m_20186_(), leader.m_20189_(), SPEED);
        }
    }
}
