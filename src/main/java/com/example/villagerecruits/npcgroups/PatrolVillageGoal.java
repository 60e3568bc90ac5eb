package com.example.villagerecruits.npcgroups;

import com.example.villagerecruits.config.VRConfig;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Leader di un gruppo-villaggio: pattuglia il villaggio camminando da un punto all'altro delle
 * strade costruite ({@link VillagePatrolRoads}); senza strade gira attorno al centro. Cede il
 * passo quando ha un bersaglio, quando il gruppo è guidato da un comandante o quando è
 * capitano di una squadra ({@link VillageSquadManager}).
 */
public class PatrolVillageGoal extends Goal {
    private static final double SPEED = 0.8;
    /** Sosta tra un punto e il successivo, in tick. */
    private static final int PAUSE_TICKS = 60;

    private final AbstractRecruitEntity recruit;
    private final String factionID;
    private BlockPos waypoint;
    private int pause;

    public PatrolVillageGoal(AbstractRecruitEntity recruit, String factionID) {
        this.recruit = recruit;
        this.factionID = factionID;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    private VillageNPCGroupManager.NPCGroup patrolledGroup() {
        if (!(recruit.m_9236_() instanceof ServerLevel level)) return null;
        if (recruit.m_5448_() != null || recruit.getPersistentData().m_128471_("VR_Attacker")) return null;
        if (VillageSquadManager.squadZoneOf(recruit.m_20148_()) != null) return null;
        VillageNPCGroupManager.NPCGroup g =
                VillageNPCGroupManager.findGroupByMemberPublic(level, factionID, recruit.m_20148_());
        if (g == null || g.patrolCenter == null || !recruit.m_20148_().equals(g.leader)) return null;
        if (VillageCommanderManager.managesGroup(g.groupID)) return null;
        return g;
    }

    @Override
    public boolean m_8036_() {
        return patrolledGroup() != null;
    }

    @Override
    public void m_8056_() {
        waypoint = null;
        pause = 0;
    }

    @Override
    public void m_8041_() {
        recruit.m_21573_().m_26573_();
        waypoint = null;
    }

    @Override
    public void m_8037_() {
        VillageNPCGroupManager.NPCGroup g = patrolledGroup();
        if (g == null) return;
        if (waypoint != null && !recruit.m_21573_().m_26571_()) return;
        if (waypoint != null) {
            // Arrivato: breve sosta prima del punto successivo.
            if (pause == 0) pause = PAUSE_TICKS;
            if (--pause > 0) return;
        }
        waypoint = nextWaypoint((ServerLevel) recruit.m_9236_(), g.patrolCenter);
        if (waypoint != null) {
            recruit.m_21573_().m_26519_(waypoint.m_123341_() + 0.5, waypoint.m_123342_(),
                    waypoint.m_123343_() + 0.5, SPEED);
        }
    }

    private BlockPos nextWaypoint(ServerLevel level, BlockPos center) {
        List<BlockPos> road = VillagePatrolRoads.roadPoints(level, center);
        int x, z;
        if (!road.isEmpty()) {
            BlockPos p = road.get(recruit.m_217043_().m_188503_(road.size()));
            x = p.m_123341_();
            z = p.m_123343_();
        } else {
            // Senza strade: ronda ad anello di raggio squadZoneRadius attorno al centro.
            int ring = (int) Math.round(VRConfig.COMMON.SQUAD_ZONE_RADIUS.get());
            x = center.m_123341_() + recruit.m_217043_().m_188503_(ring * 2 + 1) - ring;
            z = center.m_123343_() + recruit.m_217043_().m_188503_(ring * 2 + 1) - ring;
        }
        int y = VillagePatrolRoads.surfaceY(level, x, z);
        return y == Integer.MIN_VALUE ? null : new BlockPos(x, y, z);
    }
}
