/*
 * Makes AI village factions go to war with player claims near their centers and send or top up
 * field armies against them. tick visits each AI faction whose next decision time has come and
 * checks each of its centers in turn. For each center it finds the nearest player claim that is
 * neither its own nor allied, may roll to turn a non-ally, non-enemy relation into a symmetric
 * war, and moves troops only once its intel on that claim is KNOWN. The first successful army
 * order ends that faction's turn, and NEXT_DECISION then spaces out its checks until reset clears
 * it.
 */
package com.example.villagerecruits.diplomacy;

import com.example.villagerecruits.assessment.FactionAssessment;
import com.example.villagerecruits.assessment.FactionAssessmentManager;
import com.example.villagerecruits.claim.PlayerClaimRules;
import com.example.villagerecruits.data.FieldArmyData;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.intel.IntelData;
import com.example.villagerecruits.intel.IntelRecord;
import com.example.villagerecruits.intel.IntelState;
import com.example.villagerecruits.npcgroups.FieldArmyManager;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsClaim;
import com.talhanation.recruits.world.RecruitsDiplomacyManager;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class PlayerClaimWarManager {
    private PlayerClaimWarManager(){}

    /**
     * Faction id to the level game time before which that faction is skipped; a faction with no
     * entry is due at once, since the default is 0.
     */
    private static final Map<String, Long> NEXT_DECISION = new HashMap<>();

    public static void reset() {
        NEXT_DECISION.clear();
    }

    public static void tick(ServerLevel level) {
        // Nothing runs while the recruits diplomacy manager is absent, because every relation read
        // and write below goes through it.
        if (FactionEvents.recruitsDiplomacyManager == null) return;
        long now = level.m_46467_();
        for (VillageFaction ai : VillageFactionManager.getAllFactions()) {
            if (ai == null || !VillageFactionManager.isAiVillageFaction(ai.id)) continue;
            if (now < NEXT_DECISION.getOrDefault(ai.id, 0L)) continue;
            boolean acted = false;
            for (BlockPos origin : VillageFactionManager.getAllCentersOfFaction(ai)) {
                RecruitsClaim claim = nearestNonAllied(level, origin, ai.id);
                if (claim == null) continue;
                String defender = claim.getOwnerFactionStringID();
                RecruitsDiplomacyManager.DiplomacyStatus relation =
                        FactionEvents.recruitsDiplomacyManager.getRelation(ai.id, defender);
                if (relation == RecruitsDiplomacyManager.DiplomacyStatus.ALLY) continue;
                if (relation != RecruitsDiplomacyManager.DiplomacyStatus.ENEMY) {
                    FactionAssessment ours = FactionAssessmentManager.get(ai.id);
                    FactionAssessment theirs = FactionAssessmentManager.get(defender);
                    // If either assessment is missing the ratio falls back to 0.50, which adds
                    // nothing to the base chance.
                    double ratio = ours != null && theirs != null
                            ? FactionAssessmentManager.relativeStrength(ours, theirs) : 0.50D;
                    boolean blocker = PlayerClaimRules.edgeDistanceSq(claim, origin) < 600.0D * 600.0D;
                    // Example: a claim edge 400 blocks away counts as a blocker, giving a base of
                    // 0.35; with a ratio of 0.70 the chance is 0.35 + 0.20 = 0.55, and war is
                    // declared when the random double falls below it; no chance exceeds 0.85.
                    double chance = (blocker ? 0.35D : 0.18D) + Math.max(0.0D, ratio - 0.50D);
                    if (level.f_46441_.m_188500_() >= Math.min(0.85D, chance)) continue;
                    VRDiplomacy.setSymmetric(FactionEvents.recruitsDiplomacyManager, ai.id, defender,
                            RecruitsDiplomacyManager.DiplomacyStatus.ENEMY, level);
                    relation = RecruitsDiplomacyManager.DiplomacyStatus.ENEMY;
                }
                if (relation != RecruitsDiplomacyManager.DiplomacyStatus.ENEMY) continue;
                BlockPos target = PlayerClaimRules.centerBlock(claim);
                long key = VillageFaction.centerKey(target);
                // A war can be declared without intel, but no army moves until the record for this
                // claim center is KNOWN.
                IntelRecord intel = IntelData.suspect(level, ai.id, defender, key, target);
                if (intel.state != IntelState.KNOWN) continue;
                FieldArmyData.Army existing =
                        FieldArmyManager.armyForVillage(level, ai.id, origin);
                // An army already raised at this village only gets reinforcements, and only while
                // it targets this same claim; otherwise the search moves on to the next center.
                if (existing != null) {
                    if (existing.targetClaimId == null || !existing.targetClaimId.equals(claim.getUUID())) continue;
                    int incoming = existing.reinforcements.stream().mapToInt(r -> r.party.size()).sum();
                    // Example: desired 12, 6 in the party and 4 incoming give a target of 15, so 5
                    // are missing.
                    int targetStrength = Math.max(15, existing.desiredTroops);
                    int missing = targetStrength - existing.party.size() - incoming;
                    if (missing <= 0) continue;
                    var reinforced = FieldArmyManager.prepare(
                            level, ai, origin, origin, "", missing);
                    if (!reinforced.ok()) continue;
                    acted = true;
                    break;
                }
                // A new attack is sized from the intel's estimate of players, clamped so it is
                // never negative.
                var sent = FieldArmyManager.orderPlayerClaimAttack(
                        level, ai, origin, claim, Math.max(0, intel.playersEstimate));
                if (!sent.ok()) continue;
                acted = true;
                break;
            }
            // A faction that acted waits 3600 ticks, otherwise 600, before it is considered again.
            NEXT_DECISION.put(ai.id, now + (acted ? 3600L : 600L));
        }
    }

    /**
     * Returns the player claim with the smallest squared edge distance up to 1000 blocks, skipping
     * the faction's own and allied claims; because of <= ties go to the later claim, and null
     * means none is in range.
     */
    private static RecruitsClaim nearestNonAllied(ServerLevel level, BlockPos origin, String ai) {
        RecruitsClaim best = null;
        double bestSq = 1000.0D * 1000.0D;
        for (RecruitsClaim claim : PlayerClaimRules.playerClaims(level)) {
            if (ai.equals(claim.getOwnerFactionStringID())
                    || FactionTargeting.allied(ai, claim.getOwnerFactionStringID())) continue;
            double d = PlayerClaimRules.edgeDistanceSq(claim, origin);
            if (d <= bestSq) {
                bestSq = d;
                best = claim;
            }
        }
        return best;
    }
}
