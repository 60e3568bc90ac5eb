package com.example.villagerecruits.npcgroups;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.convoy.ConvoyParty;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.food.FoodRetreat;
import com.example.villagerecruits.util.VRSpawn;
import com.example.villagerecruits.util.VRTeleport;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * Moves a number of a village's garrison troops from a source center to a
 * destination center.
 *
 * <p>When {@code TROOP_COLUMNS_ENABLED} is on and the faction is known, the request
 * is handed to {@link TroopColumnManager}. Otherwise troops are reassigned to the
 * destination village and teleported there directly.</p>
 *
 * <p>The source group's leader is never moved, recruits tagged {@code VR_Attacker}
 * are skipped, and a village under attack does not send troops out.</p>
 */
public final class TroopMovementManager {

    private TroopMovementManager() {}

    /** Vertical search depth when finding a standable spot near a random offset. */
    private static final int VERTICAL_SEARCH = 8;
    /** Random landing-offset retries before falling back to the deploy-spot search. */
    private static final int MAX_SPOT_ATTEMPTS = 12;

    /** Search radius when resolving the source/destination into village groups. */
    private static final double GROUP_LOOKUP_RADIUS = 24.0;

    /** Move up to {@code amount} troops of {@code factionID} from the village centered
     *  at {@code srcCenter} to the one at {@code destCenter}.
     *
     *  <p>{@code minGarrison} is a floor on the number of non-leader members left in
     *  the source village. The leader is never moved.</p>
     *
     *  @return how many were moved. */
    public static int moveTroops(ServerLevel level, String factionID,
                                 BlockPos srcCenter, BlockPos destCenter,
                                 int amount, int minGarrison) {
        if (level == null || factionID == null || srcCenter == null || destCenter == null) return 0;
        if (amount <= 0 || srcCenter.equals(destCenter)) return 0;

        // Column backend: hand the request to TroopColumnManager. Without a known
        // faction it falls through to the teleport backend below.
        if (VRConfig.COMMON.TROOP_COLUMNS_ENABLED.get()) {
            VillageFaction faction = VillageFactionManager.getFaction(factionID);
            if (faction != null) {
                return TroopColumnManager.send(level, faction, srcCenter, destCenter,
                        amount, Math.max(0, minGarrison), factionID);
            }
        }

        VillageNPCGroupManager.NPCGroup src = VillageNPCGroupManager.findVillageGroupNear(
                level, factionID, srcCenter, GROUP_LOOKUP_RADIUS);
        if (src == null || src.members.isEmpty()) return 0;
        // Battle guard: an actively-attacked village keeps its defenders.
        BlockPos srcAnchor = src.patrolCenter != null ? src.patrolCenter : srcCenter;
        if (VillageUnderAttack.isUnderAttack(level, factionID, srcAnchor)) return 0;

        // Source and destination resolving to the same group is not a troop movement.
        VillageNPCGroupManager.NPCGroup dest = VillageNPCGroupManager.findVillageGroupNear(
                level, factionID, destCenter, GROUP_LOOKUP_RADIUS);
        if (dest != null && dest.groupID != null && dest.groupID.equals(src.groupID)) return 0;
        // Land troops around the destination village's own center when it has a group.
        BlockPos destGroupCenter = (dest != null && dest.patrolCenter != null) ? dest.patrolCenter : destCenter;

        // Candidates: everyone on the roster except the leader.
        List<UUID> candidates = new ArrayList<>(src.members);
        candidates.remove(src.leader);
        if (candidates.isEmpty()) return 0;

        // Enforce the garrison floor.
        int spare = candidates.size() - Math.max(0, minGarrison);
        if (spare <= 0) return 0;

        int toMove = Math.min(amount, spare);
        if (toMove <= 0) return 0;

        // Shuffle so repeated moves spread across the garrison.
        Collections.shuffle(candidates, new Random());

        int moved = 0;
        for (UUID id : candidates) {
            if (moved >= toMove) break;
            Entity e = level.m_8791_(id);
            if (!(e instanceof AbstractRecruitEntity recruit)) continue;
            if (recruit.getPersistentData().m_128471_("VR_Attacker")) continue; // don't move invaders
            if (recruit.m_21224_()) continue;

            BlockPos spot = findLandingSpot(level, destGroupCenter, moved);
            double sx = spot.m_123341_() + 0.5;
            double sy = spot.m_123342_();        // exact feet level, no up-snap - see findGroundSpot
            double sz = spot.m_123343_() + 0.5;

            // Reassign ownership: out of the source roster, teleport, into the destination roster.
            VillageNPCGroupManager.removeMember(level, factionID, null, id);
            recruit.m_6021_(sx, sy, sz);
            VillageNPCGroupManager.addMember(level, factionID, destGroupCenter, id);
            moved++;
        }
        return moved;
    }

    /** Hard-teleport one existing recruit to a spot around {@code destCenter}'s village
     *  and re-register it there. Unlike {@link #moveTroops} this ignores the garrison
     *  floor. Returns true if relocated. */
    public static boolean relocateRecruit(ServerLevel level, String factionID,
                                          AbstractRecruitEntity recruit, BlockPos destCenter) {
        if (level == null || factionID == null || recruit == null || destCenter == null) return false;
        if (recruit.m_21224_()) return false;
        // A convoy member belongs to its party and is not re-homed here.
        if (ConvoyParty.isConvoyMember(recruit)) return false;
        // A unit of a village under attack stays in the fight.
        VillageNPCGroupManager.NPCGroup source = VillageNPCGroupManager.findGroupByMemberPublic(
                level, factionID, recruit.m_20148_());
        if (source != null && source.patrolCenter != null
                && VillageUnderAttack.isUnderAttack(level, factionID, source.patrolCenter)) return false;

        // Land around the destination village's own center when it has a group.
        VillageNPCGroupManager.NPCGroup dest = VillageNPCGroupManager.findVillageGroupNear(
                level, factionID, destCenter, GROUP_LOOKUP_RADIUS);
        BlockPos destGroupCenter = (dest != null && dest.patrolCenter != null) ? dest.patrolCenter : destCenter;

        BlockPos spot = findLandingSpot(level, destGroupCenter, 0);

        UUID id = recruit.m_20148_();

        VillageNPCGroupManager.removeMember(level, factionID, null, id);

        if (FoodRetreat.isRetreating(recruit)) {
            // A retreating unit gets its landing deferred.
            FoodRetreat.deferTeleport(
                    recruit, spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5);
        } else {
            VRTeleport.hardTeleport(
                    level, recruit, spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5);
        }
        // Registered immediately with the destination village's garrison.
        VillageNPCGroupManager.addMember(level, factionID, destGroupCenter, id);
        return true;
    }

    // ── Landing spot ────────────────────────────────────────────────────────

    /** A standable feet position on a ring around {@code center}: a random point on the
     *  ring (radius depending on {@code index}), then bounded random offsets around it,
     *  then {@link VRSpawn#deploySpotAround} as the last resort. */
    private static BlockPos findLandingSpot(ServerLevel level, BlockPos center, int index) {
        double radius = 6.0 + (index % 4) * 2.0;
        double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
        int tx = center.m_123341_() + (int) Math.round(Math.cos(angle) * radius);
        int tz = center.m_123343_() + (int) Math.round(Math.sin(angle) * radius);
        BlockPos spot = findGroundSpot(level, tx, center.m_123342_(), tz);
        for (int attempt = 0; attempt < MAX_SPOT_ATTEMPTS && spot == null; attempt++) {
            int ox = tx + (int) Math.round((level.f_46441_.m_188500_() - 0.5) * 8.0);
            int oz = tz + (int) Math.round((level.f_46441_.m_188500_() - 0.5) * 8.0);
            spot = findGroundSpot(level, ox, center.m_123342_(), oz);
        }
        if (spot != null) return spot;
        return VRSpawn.deploySpotAround(level, new BlockPos(tx, center.m_123342_(), tz), 0.0, 0.0);
    }

    /** The exact standable feet block at x/z nearest to {@code centerY}, searching
     *  alternately below and above up to {@link #VERTICAL_SEARCH} blocks, or null. */
    private static BlockPos findGroundSpot(ServerLevel level, int x, int centerY, int z) {
        for (int dy = 0; dy <= VERTICAL_SEARCH; dy++) {
            // dy starts at 0: the given level first, then below before above.
            for (int sign : (dy == 0 ? new int[]{0} : new int[]{-1, 1})) {
                BlockPos feet = new BlockPos(x, centerY + dy * sign, z);
                if (VRSpawn.isStandable(level, feet)) return feet;
            }
        }
        return null;
    }
}
