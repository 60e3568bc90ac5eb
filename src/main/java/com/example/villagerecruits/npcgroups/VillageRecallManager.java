package com.example.villagerecruits.npcgroups;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.food.FoodRetreat;
import com.example.villagerecruits.util.OnCampaign;
import com.example.villagerecruits.util.RecruitCombatActivity;
import com.example.villagerecruits.util.VRSpawn;
import com.example.villagerecruits.util.VRTeleport;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * Pulls a village's garrison troops back around the village's patrol center.
 * Center recalls are guarded by {@code RECALL_ON_ATTACK_ENABLED}, siege straggler
 * recalls by {@code SIEGE_RECALL_STRAGGLERS}. Units away on campaign are never
 * recalled.
 */
public final class VillageRecallManager {

    private VillageRecallManager() {}

    /** Teleport every home member and the leader of {@code factionId}'s village
     *  nearest {@code searchCenter} to spots around that village's patrol center,
     *  then drop their targets and the group's shared target. */
    public static void recallToCenter(ServerLevel level, String factionId, BlockPos searchCenter) {
        recallToCenter(level, factionId, searchCenter, 0);
    }

    /** {@link #recallToCenter(ServerLevel, String, BlockPos)}, but only units without
     *  a recent opponent within {@code combatGraceTicks} are moved. */
    public static void recallIdleToCenter(ServerLevel level, String factionId, BlockPos searchCenter,
                                          int combatGraceTicks) {
        recallToCenter(level, factionId, searchCenter, Math.max(1, combatGraceTicks));
    }

    private static void recallToCenter(ServerLevel level, String factionId, BlockPos searchCenter,
                                       int combatGraceTicks) {
        if (!VRConfig.COMMON.RECALL_ON_ATTACK_ENABLED.get()) return;
        if (level == null || factionId == null || factionId.isEmpty() || searchCenter == null) return;

        VillageNPCGroupManager.NPCGroup group =
                VillageNPCGroupManager.findVillageGroupNear(level, factionId, searchCenter, 64.0);
        if (group == null) return;

        BlockPos anchor = group.patrolCenter != null ? group.patrolCenter : searchCenter;
        // Clear the group's shared combat target so recalled units do not head back out.
        group.sharedTarget = null;
        group.targetFinder = null;

        // Leader included here.
        List<UUID> ids = new ArrayList<>(group.members);
        if (group.leader != null && !ids.contains(group.leader)) ids.add(group.leader);
        if (ids.isEmpty()) return;

        double radius = VRConfig.COMMON.RECALL_RADIUS.get();
        int placed = 0;
        int slots = Math.max(1, ids.size());
        for (UUID id : ids) {
            Entity e = level.m_8791_(id);
            if (!(e instanceof AbstractRecruitEntity r) || !r.m_6084_() || r.m_213877_()) continue;
            if (OnCampaign.isAway(level, r)) continue; // never recall an away-on-mission unit
            // Engaged units stay put when a grace period is given.
            if (combatGraceTicks > 0 && RecruitCombatActivity.recentOpponent(r,
                    level.m_46467_(), combatGraceTicks) != null) continue;
            double ang = 2 * Math.PI * placed / slots;
            BlockPos spot = VRSpawn.deploySpotAround(level, anchor, radius, ang);
            if (FoodRetreat.isRetreating(r)) {
                // Retreating units get their teleport deferred.
                FoodRetreat.deferTeleport(r,
                        spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5);
                placed++;
                continue;
            }
            VRTeleport.hardTeleport(level, r,
                    spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5);
            if (r.m_5448_() != null) r.m_6710_(null); // drop the target so they do not return to it
            r.m_21573_().m_26573_();
            placed++;
        }
    }

    /**
     * Siege straggler recall: defenders at least {@code stragglerDistance} from
     * {@code anchor} are teleported around it, but only when {@code maxDefenders} is
     * positive and there are no more defenders than that. Units with a recent
     * opponent stay put. Returns how many were teleported. */
    public static int recallStragglers(ServerLevel level, BlockPos anchor,
                                       List<AbstractRecruitEntity> defenders, int maxDefenders,
                                       double stragglerDistance, long now, int combatGraceTicks) {
        if (!VRConfig.COMMON.SIEGE_RECALL_STRAGGLERS.get()) return 0;
        if (level == null || anchor == null || defenders == null || defenders.isEmpty()) return 0;
        // maxDefenders <= 0 means no recall.
        if (maxDefenders <= 0 || defenders.size() > maxDefenders) return 0;
        double minSq = stragglerDistance * stragglerDistance;
        double radius = VRConfig.COMMON.RECALL_RADIUS.get();
        int placed = 0;
        int deferred = 0;
        int slots = Math.max(1, defenders.size());
        for (AbstractRecruitEntity r : defenders) {
            if (r == null || !r.m_6084_() || r.m_213877_()) continue;
            if (OnCampaign.isAway(level, r)) continue;
            if (r.m_20275_(anchor.m_123341_() + 0.5, r.m_20186_(), anchor.m_123343_() + 0.5) < minSq) continue;
            // Mid-fight stragglers stay put.
            if (RecruitCombatActivity.recentOpponent(r, now, combatGraceTicks) != null) continue;
            double ang = 2 * Math.PI * (placed + deferred) / slots;
            BlockPos spot = VRSpawn.deploySpotAround(level, anchor, radius, ang);
            if (FoodRetreat.isRetreating(r)) {
                FoodRetreat.deferTeleport(r,
                        spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5);
                deferred++;
                continue;
            }
            VRTeleport.hardTeleport(level, r,
                    spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5);
            if (r.m_5448_() != null) r.m_6710_(null); // drop any chase target so they do not return to it
            r.m_21573_().m_26573_();
            placed++;
        }
        return placed;
    }

}
