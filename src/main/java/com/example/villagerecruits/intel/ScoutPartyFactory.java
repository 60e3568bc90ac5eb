/*
 * Raises a five-recruit scouting party from a home village, provisions it and builds the
 * ScoutMission it will follow. dispatchDetailed checks for spare men, musters them, picks an
 * observation point beside the target's claim, estimates travel time and then provisions the
 * party. Any failure after mustering disbands the men raised so far and returns a refusal with no
 * mission. observationPoint and estimateTravelTicks are public helpers that work from positions,
 * config and the target's claim.
 */
package com.example.villagerecruits.intel;

import com.example.villagerecruits.claim.PlayerClaimRules;
import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.AbstractRecruit;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageTravelDestination;
import com.example.villagerecruits.party.MarchingProvisions;
import com.example.villagerecruits.party.PartyMuster;
import com.talhanation.recruits.world.RecruitsClaim;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public final class ScoutPartyFactory {
    private ScoutPartyFactory() {}

    public static final String TAG_SCOUT = "VR_Scout";

    public static final String TAG_MISSION = "VR_ScoutMission";

    /**
     * Used for both the spare-men check and the muster, matching the "five" in the refusal texts.
     */
    private static final int PARTY_SIZE = 5;

    /**
     * First distance, in blocks from the target centre, tried for the observation point.
     */
    private static final double OBSERVATION_DISTANCE = 40.0;

    /**
     * dispatchDetailed always sets exactly one of mission and refusal.
     */
    public record DispatchResult(ScoutMission mission, String refusal) {
        public boolean sent() {
            return mission != null;
        }
    }

    /**
     * A null return means nothing was sent; the refusal text is discarded.
     */
    public static ScoutMission dispatch(ServerLevel level, VillageFaction observer,
                                        BlockPos fromCenter, IntelRecord record) {
        return dispatchDetailed(level, observer, fromCenter, record).mission();
    }

    public static DispatchResult dispatchDetailed(ServerLevel level, VillageFaction observer,
                                                  BlockPos fromCenter, IntelRecord record) {
        if (level == null || observer == null || record == null || fromCenter == null) {
            return new DispatchResult(null, "The scouting order is incomplete.");
        }
        // ATTACK_MIN_GARRISON men must stay home, so only men above that count are available.
        int keep = VRConfig.COMMON.ATTACK_MIN_GARRISON.get();
        if (PartyMuster.spareMen(level, observer, fromCenter, keep, false) < PARTY_SIZE) {
            return new DispatchResult(null, "That village needs five spare recruits for a scouting party.");
        }
        List<AbstractRecruit> men = PartyMuster.raise(
                level, observer, fromCenter, PARTY_SIZE, keep, false);
        // raise can still return fewer than asked after the spare check passed, so the count is
        // tested again.
        if (men.size() < PARTY_SIZE) {
            PartyMuster.disband(level, observer, fromCenter, men);
            return new DispatchResult(null, "The village could not muster five available recruits.");
        }

        BlockPos observe = observationPoint(level, fromCenter, record.targetCenter);
        int travel = estimateTravelTicks(fromCenter, observe);
        long now = level.m_46467_();
        long timeout = VRConfig.COMMON.INTEL_MISSION_TIMEOUT_TICKS.get();

        // Arrival is now plus travel, and the deadline is now plus the larger of the configured
        // timeout and four times travel. Example: with travel 2400 and timeout 6000, the deadline
        // is now + 9600.
        ScoutMission mission = new ScoutMission(UUID.randomUUID(),
                observer.id, record.targetFactionId, record.targetCenterKey,
                fromCenter, record.targetCenter, observe, now, now + travel,
                now + Math.max(timeout, travel * 4L));
        // The target counts as a player claim only when no VillageTravelDestination exists at its
        // centre and PlayerClaimRules recognises it.
        mission.playerClaimTarget = !VillageTravelDestination.exists(record.targetCenter)
                && PlayerClaimRules.isPlayerClaimCenter(level, record.targetCenter);

        mission.party.enlist(men);
        // The square root of the m_123331_ value is taken as the one-way distance; provisioning is
        // asked for twice that, out and back.
        double oneWay = Math.sqrt(fromCenter.m_123331_(observe));
        if (!MarchingProvisions.provision(level, observer, mission.party, oneWay * 2.0, 1.5)) {
            // A copy of paper is disbanded before paper is cleared, so clearing cannot alter the
            // list being disbanded.
            PartyMuster.disband(level, observer, fromCenter, List.copyOf(mission.party.paper));
            mission.party.paper.clear();
            return new DispatchResult(null, "The village does not have enough food to provision its scouts.");
        }
        return new DispatchResult(mission, null);
    }

    /**
     * Walks outward from the target in the horizontal direction of home, from 40 blocks in steps
     * of 16 up to 256, keeping the target's m_123342_ value. With no claim at the target, the
     * 40-block point is returned. Otherwise a step is accepted only when both it and the point 16
     * blocks further lie outside the claim's chunks, and the further point is returned. If no step
     * qualifies, the 256-block point is used. When home and target are under a block apart, the
     * direction falls back to the +m_123341_ axis.
     */
    public static BlockPos observationPoint(ServerLevel level, BlockPos home, BlockPos target) {
        double dx = home.m_123341_() - target.m_123341_();
        double dz = home.m_123343_() - target.m_123343_();
        double len = Math.sqrt(dx * dx + dz * dz);
        double ux = len < 1.0 ? 1.0 : dx / len;
        double uz = len < 1.0 ? 0.0 : dz / len;
        RecruitsClaim claim = level == null ? null
                : VillageClaimIntegration.getClaimAt(level, target);
        for (double distance = OBSERVATION_DISTANCE; distance <= 256.0; distance += 16.0) {
            BlockPos candidate = point(target, ux, uz, distance);
            if (claim == null) return candidate;
            BlockPos buffer = point(target, ux, uz, distance + 16.0);
            if (!claim.containsChunk(new ChunkPos(candidate))
                    && !claim.containsChunk(new ChunkPos(buffer))) {
                return buffer;
            }
        }
        return point(target, ux, uz, 256.0);
    }

    private static BlockPos point(BlockPos target, double ux, double uz, double distance) {
        return new BlockPos(
                target.m_123341_() + (int) Math.round(ux * distance),
                target.m_123342_(),
                target.m_123343_() + (int) Math.round(uz * distance));
    }

    /**
     * Divides the distance by the configured speed, floored at 0.1 blocks per second, then
     * multiplies by 20 ticks per second and rounds, with a 20-tick minimum. Example: 300 blocks at
     * 2.5 per second gives 120 s, so 2400 ticks.
     */
    public static int estimateTravelTicks(BlockPos from, BlockPos to) {
        double blocks = Math.sqrt(from.m_123331_(to));
        double perSecond = Math.max(0.1,
                VRConfig.COMMON.INTEL_TRAVEL_BLOCKS_PER_SECOND.get());
        return (int) Math.max(20L, Math.round(blocks / perSecond * 20.0));
    }
}
