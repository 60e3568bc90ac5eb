/*
 * Runs one intel cycle per tick call. It downgrades knowledge older than the configured expiry,
 * runs IntelDetection.scan, lets AI villages suspect nearby hostile player claims, and then
 * dispatches scout parties to suspected targets. Records move from SUSPECTED to SCOUTING here when
 * a mission is created, and expiry moves KNOWN back to SUSPECTED so the target is scouted again.
 * Missions per observer are capped by config and counted against IntelData.MISSIONS as new
 * missions are added.
 */
package com.example.villagerecruits.intel;

import com.example.villagerecruits.claim.PlayerClaimRules;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.IntelSaveData;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.recruits.world.RecruitsClaim;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class IntelManager
{

    public static final int INTERVAL_TICKS = 200;

    private IntelManager() {}

    public static void tick(ServerLevel level)
    {
        // Everything, including expiry, is skipped while intel is disabled.
        if (!VRConfig.COMMON.INTEL_ENABLED.get()) return;

        // Obtains the save data before the expiry pass reads IntelData.KNOWLEDGE.
        IntelSaveData.get(level);
        expireStaleKnowledge(level);

        IntelDetection.scan(level);

        noticeHostilePlayerClaims(level);

        dispatch(level);
    }

    private static void noticeHostilePlayerClaims(ServerLevel level)
    {
        for (VillageFaction observer : VillageFactionManager.getAllFactions())
        {
            if (observer == null || !VillageFactionManager.isAiVillageFaction(observer.id)) continue;

            for (BlockPos from : VillageFactionManager.getAllCentersOfFaction(observer))
            {
                // Searches within 1000 of each center of the observer village, so several claims
                // may be suspected in one pass.
                RecruitsClaim claim = PlayerClaimRules.nearestHostilePlayerClaim(level, from, observer.id, 1000.0);
                if (claim == null) continue;

                BlockPos target = PlayerClaimRules.centerBlock(claim);
                // suspect returns an existing record untouched, so repeated ticks do not reset
                // targets already being scouted or known.
                IntelData.suspect(level, observer.id, claim.getOwnerFactionStringID(),
                        VillageFaction.centerKey(target), target);
            }
        }
    }

    private static void expireStaleKnowledge(ServerLevel level)
    {
        long expiry = VRConfig.COMMON.INTEL_EXPIRY_TICKS.get();
        // A non-positive expiry turns the downgrade off.
        if (expiry <= 0) return;

        long now = level.m_46467_();
        for (Map<Long, IntelRecord> mine : IntelData.KNOWLEDGE.values())
        {
            for (IntelRecord r : mine.values())
            {
                if (r.state != IntelState.KNOWN) continue;
                // Example: with an expiry of 24000, a record known since 1000 is downgraded once
                // now reaches 25000.
                if (now - r.knownSince < expiry) continue;
                // setState stamps lastChange with now, so the retry cooldown starts from the
                // downgrade.
                IntelData.setState(level, r, IntelState.SUSPECTED);
            }
        }
    }

    private static void dispatch(ServerLevel level)
    {
        long now = level.m_46467_();
        long retry = VRConfig.COMMON.INTEL_RETRY_COOLDOWN_TICKS.get();
        int maxPerFaction = VRConfig.COMMON.INTEL_MAX_MISSIONS_PER_FACTION.get();
        boolean playersScout = VRConfig.COMMON.INTEL_PLAYER_FACTIONS_SCOUT.get();
        double villageScoutRange = VRConfig.COMMON.INTEL_SCOUT_MAX_RANGE.get();

        for (Map.Entry<String, Map<Long, IntelRecord>> e : IntelData.KNOWLEDGE.entrySet())
        {
            String observerId = e.getKey();

            boolean ai = VillageFactionManager.isAiVillageFaction(observerId);
            // Non-AI observer factions only scout when the player-factions option is on.
            if (!ai && !playersScout) continue;

            VillageFaction observer = VillageFactionManager.getFaction(observerId);
            if (observer == null) continue;

            // Checked once here to skip full observers, and again inside the loop because each
            // dispatched mission raises the count.
            if (IntelData.missionCount(observerId) >= maxPerFaction) continue;

            List<BlockPos> ourCenters = VillageFactionManager.getAllCentersOfFaction(observer);
            if (ourCenters.isEmpty()) continue;

            for (IntelRecord record : new ArrayList<>(e.getValue().values()))
            {
                if (record.state != IntelState.SUSPECTED) continue;

                // Targets whose state changed recently, or whose dispatch failed recently, wait
                // out the retry cooldown.
                if (now - record.lastChange < retry) continue;
                if (IntelData.missionFor(observerId, record.targetCenterKey) != null) continue;
                if (IntelData.missionCount(observerId) >= maxPerFaction) break;

                BlockPos from = nearest(ourCenters, record.targetCenter);
                // Player claim centers use the fixed range 1000 instead of the configured scout
                // range. The check compares squared distances, so a range of 300 allows a squared
                // distance up to 90000.
                double allowedRange = PlayerClaimRules.isPlayerClaimCenter(level, record.targetCenter)
                        ? 1000.0 : villageScoutRange;
                if (from == null || from.m_123331_(record.targetCenter) > allowedRange * allowedRange) continue;

                ScoutMission mission = ScoutPartyFactory.dispatch(level, observer, from, record);
                if (mission == null)
                {
                    // A failed dispatch keeps the state but stamps lastChange, so the record waits
                    // a full retry cooldown before the next try.
                    record.lastChange = now;
                    IntelData.markDirty(level);
                    continue;
                }

                IntelData.MISSIONS.add(mission);
                IntelData.setState(level, record, IntelState.SCOUTING);
            }
        }
    }

    /**
     * Returns the center with the smallest squared distance to the target, or null when the list
     * is empty or all null. On ties the earliest center wins.
     */
    private static BlockPos nearest(List<BlockPos> from, BlockPos to)
    {
        BlockPos best = null;
        double bestSq = Double.MAX_VALUE;
        for (BlockPos c : from)
        {
            if (c == null) continue;
            double d = c.m_123331_(to);
            if (d < bestSq) { bestSq = d; best = c; }
        }
        return best;
    }
}
