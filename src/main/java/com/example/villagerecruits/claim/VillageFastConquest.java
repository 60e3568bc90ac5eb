package com.example.villagerecruits.claim;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.diplomacy.Allies;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.talhanation.recruits.ClaimEvents;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.util.ClaimUtil;
import com.talhanation.recruits.world.RecruitsClaim;
import com.talhanation.recruits.world.RecruitsDiplomacyManager;
import com.talhanation.recruits.world.RecruitsFaction;
import com.talhanation.recruits.world.RecruitsFactionManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.scores.Team;

/**
 * Fast-conquest: un claim "indifeso" (nessun combattente del proprietario o dei suoi alleati
 * al suo interno) viene conquistato quando almeno
 * {@link VRConfig.COMMON#FAST_CONQUEST_MIN_ATTACKERS} combattenti nemici (della fazione
 * vincente e dei suoi alleati) lo assaltano. È una corsa tra le fazioni assalitrici:
 * vince la prima registrata in {@link SiegeClaimants}.
 */
public class VillageFastConquest {

    /**
     * Conquista il claim al centro del villaggio per l'attaccante indicato.
     * Non esegue controlli di difesa.
     *
     * @param level serverLevel
     * @param villageCenter centro del villaggio
     * @param attackerFactionId fazione vincente da installare come owner
     * @param expectedOldFactionId owner atteso (o null = accetta qualunque owner non admin/non già attaccante)
     * @return true se l'owner è effettivamente cambiato a vantaggio dell'attaccante
     */
    public static boolean conquerAbstract(ServerLevel level, BlockPos villageCenter, String attackerFactionId,
            String expectedOldFactionId) {
        if (level == null || villageCenter == null || attackerFactionId == null) return false;
        if (ClaimEvents.recruitsClaimManager == null || FactionEvents.recruitsFactionManager == null) return false;
        RecruitsClaim claim = VillageClaimIntegration.getClaimAt(level, villageCenter);
        if (claim == null || claim.isAdmin || claim.getOwnerFaction() == null) return false;
        String oldOwner = claim.getOwnerFactionStringID();
        if (oldOwner == null || oldOwner.equals(attackerFactionId)) return false;
        if (expectedOldFactionId != null && !expectedOldFactionId.equals(oldOwner)) return false;
        RecruitsFaction attacker = FactionEvents.recruitsFactionManager.getFactionByStringID(attackerFactionId);
        if (attacker == null) return false;
        ChunkPos center = claim.getCenter();
        if (center == null) return false;

        claim.attackingParties.clear();
        claim.defendingParties.clear();
        claim.addParty(claim.attackingParties, attacker);
        VillageClaimConquestHandler.recordOldOwner(center, oldOwner);
        SiegeClaimants.clear(SiegeClaimants.keyFor(center));
        claim.setSiegeSuccess(level);
        ClaimEvents.recruitsClaimManager.removeActiveSiege(claim);
        ClaimEvents.recruitsClaimManager.broadcastClaimsToAll(level);
        return attackerFactionId.equals(claim.getOwnerFactionStringID());
    }

    /**
     * Scansiona tutti i claim e tenta la fast-conquest su ciascuno.
     * No-op se {@code FAST_CONQUEST_ENABLED} è false.
     */
    public static void tick(ServerLevel level) {
        if (!VRConfig.COMMON.FAST_CONQUEST_ENABLED.get()) return;
        if (ClaimEvents.recruitsClaimManager == null) return;
        RecruitsFactionManager factions = FactionEvents.recruitsFactionManager;
        RecruitsDiplomacyManager diplo = FactionEvents.recruitsDiplomacyManager;
        if (factions == null || diplo == null) return;

        int minAttackers = VRConfig.COMMON.FAST_CONQUEST_MIN_ATTACKERS.get();

        for (RecruitsClaim c : new ArrayList<>(ClaimEvents.recruitsClaimManager.getAllClaims())) {
            tryConquer(level, c, factions, diplo, minAttackers);
        }
    }

    /**
     * Vero se il centro più vicino della fazione proprietaria è entro
     * {@link VRConfig.COMMON#GARRISON_DEFENSE_RADIUS} dal claim e ha reclute pending da consegnare.
     */
    private static boolean owesPaperGarrison(ServerLevel level, String oldOwnerId, RecruitsClaim claim) {
        if (claim.getCenter() == null) return false;
        VillageFaction faction = VillageFactionManager.getFaction(oldOwnerId);
        if (faction == null) return false;
        BlockPos claimCenterPos = new BlockPos(
                claim.getCenter().m_151390_(), 64, claim.getCenter().m_151393_());
        BlockPos nearestCenter = VillageFactionManager.getNearestCenterOfFaction(
                level, faction, claimCenterPos);
        if (nearestCenter == null) return false;
        double radius = VRConfig.COMMON.GARRISON_DEFENSE_RADIUS.get();
        double dx = nearestCenter.m_123341_() - claimCenterPos.m_123341_();
        double dz = nearestCenter.m_123343_() - claimCenterPos.m_123343_();
        if (dx * dx + dz * dz > radius * radius) return false;
        return faction.getPendingRecruitTotal(nearestCenter) > 0;
    }

    private static void tryConquer(ServerLevel level, RecruitsClaim claim,
            RecruitsFactionManager factions, RecruitsDiplomacyManager diplo, int minAttackers) {
        if (claim == null || claim.isAdmin) return;
        if (claim.getOwnerFaction() == null) return;
        String ownerId = claim.getOwnerFactionStringID();
        if (ownerId == null) return;

        List<LivingEntity> inClaim = ClaimUtil.getLivingEntitiesInClaim(
                level, claim, LivingEntity::m_6084_);

        int defenders = 0;
        java.util.Map<String, Integer> attackersByFaction = new java.util.LinkedHashMap<>();
        java.util.Map<String, RecruitsFaction> factionsById = new java.util.LinkedHashMap<>();
        for (LivingEntity e : inClaim) {
            boolean isCombatant = (e instanceof AbstractRecruitEntity
                    && !VillageNPCGroupManager.isNonSoldierRecruit(e))
                    || (e instanceof Player);
            if (!isCombatant) continue;
            Team team = e.m_5647_();
            if (team == null) continue;
            String teamName = team.m_5758_();
            RecruitsFaction f = factions.getFactionByStringID(teamName);
            if (f == null) continue;
            if (teamName.equals(ownerId)) {
                defenders++;
                continue;
            }
            RecruitsDiplomacyManager.DiplomacyStatus rel = diplo.getRelation(teamName, ownerId);
            if (rel == RecruitsDiplomacyManager.DiplomacyStatus.ALLY) {
                defenders++;
            } else if (rel == RecruitsDiplomacyManager.DiplomacyStatus.ENEMY) {
                attackersByFaction.merge(teamName, 1, Integer::sum);
                factionsById.putIfAbsent(teamName, f);
            }
        }

        if (defenders > 0) return;          // village still defended
        if (attackersByFaction.isEmpty()) return; // no hostile parties
        if (owesPaperGarrison(level, ownerId, claim)) return; // garrison still owed, don't preempt

        // The earliest attacking faction registered for this claim wins the race;
        // SiegeClaimants is keyed on the claim center.
        long now = level.m_46467_();
        long villageKey = SiegeClaimants.keyFor(claim.getCenter());
        String winnerId = SiegeClaimants.earliest(villageKey,
                attackersByFaction.keySet(), now);
        if (winnerId == null) return;
        RecruitsFaction attackerFaction = factionsById.get(winnerId);
        if (attackerFaction == null) return;
        if (winnerId.equals(ownerId)) return;

        // Count the winner's combatants plus those of its allies.
        int attackers = 0;
        for (java.util.Map.Entry<String, Integer> e : attackersByFaction.entrySet()) {
            if (e.getKey().equals(winnerId) || Allies.isAllied(winnerId, e.getKey())) {
                attackers += e.getValue();
            }
        }
        if (attackers < minAttackers) return;

        ChunkPos center = claim.getCenter();
        if (center == null) return;

        // Guarnigione del villaggio ancora viva → non preemptare.
        BlockPos claimCenterPos = new BlockPos(center.f_45578_ * 16 + 8, 64, center.f_45579_ * 16 + 8);
        VillageNPCGroupManager.NPCGroup garrison = VillageNPCGroupManager.findVillageGroupNear(
                level, ownerId, claimCenterPos, 64.0);
        if (garrison != null) {
            int members = VillageNPCGroupManager.pruneAndCountMembers(level, garrison);
            if (members > 0) return;
        }
        // The garrison raised into a live siege of this village is still alive while that siege has defenders standing.
        for (com.example.villagerecruits.battles.Battle b : com.example.villagerecruits.battles.BattleData.ACTIVE)
            if (!b.isOver() && b.kind == com.example.villagerecruits.battles.BattleKind.SIEGE && b.defendersAlive > 0
                    && center.equals(new ChunkPos(b.defenderCenter))) return;

        // Conquer. Defenders don't fight now — clear all defending parties, the
        // winner becomes the attacking single party.
        claim.attackingParties.clear();
        claim.defendingParties.clear();
        claim.addParty(claim.attackingParties, attackerFaction);
        VillageClaimConquestHandler.recordOldOwner(center, ownerId);
        SiegeClaimants.clear(villageKey);
        if (VillageFactionManager.DEBUG) {
            System.out.println("[VR FAST-CONQUEST] Claim indifeso " + ownerId
                    + " @ " + center + " conquistato da "
                    + attackerFaction.getStringID()
                    + " (attaccanti=" + attackers + ")");
        }
        claim.setSiegeSuccess(level);

        ClaimEvents.recruitsClaimManager.removeActiveSiege(claim);
        ClaimEvents.recruitsClaimManager.broadcastClaimsToAll(level);
    }
}
