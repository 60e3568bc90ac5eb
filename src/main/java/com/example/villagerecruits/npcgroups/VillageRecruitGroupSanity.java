package com.example.villagerecruits.npcgroups;

import com.example.villagerecruits.battles.BattleData;
import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.command.FieldCaptain;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.contracts.PlayerHunt;
import com.example.villagerecruits.convoy.ConvoyParty;
import com.example.villagerecruits.convoy.ConvoyRaids;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.economy.merchant.VillageMerchantManager;
import com.example.villagerecruits.entities.ai.VillageDefendGoal;
import com.example.villagerecruits.events.AttackGoalEvents;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.intel.ScoutMissionManager;
import com.example.villagerecruits.sky.AirWingManager;
import com.example.villagerecruits.tanks.TankManager;
import com.example.villagerecruits.util.OnCampaign;
import com.example.villagerecruits.util.PlayerCompanions;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.PlayerTeam;

public class VillageRecruitGroupSanity {

    private static final boolean DEBUG = false;
    private static final double REINTEGRATE_RADIUS = 96.0;

    // ─── Incremental queue (full rebuild every 100 ticks) ──
    private static final class SanityQueue {
        final List<UUID> queue = new ArrayList<>();
        int index = 0;
    }

    /** One queue per dimension so each level sweeps independently. */
    private static final Map<ResourceKey<Level>, SanityQueue> QUEUES = new HashMap<>();

    private static SanityQueue queueFor(ServerLevel level) {
        return QUEUES.computeIfAbsent(level.m_46472_(), k -> new SanityQueue());
    }

    public static void rebuildQueue(ServerLevel level) {
        SanityQueue q = queueFor(level);
        q.queue.clear();
        for (Entity e : level.m_142646_().m_142273_()) {
            if (e instanceof AbstractRecruitEntity) q.queue.add(e.m_20148_());
        }
        q.index = 0;
    }

    /** Scans up to 600 queued recruits of a level and stops after 32 fixes. */
    public static void processSanityTick(ServerLevel level) {
        SanityQueue q = queueFor(level);
        // Rebuild every 100 ticks to guarantee full coverage
        if (q.queue.isEmpty() || level.m_46467_() % 100 == 0) rebuildQueue(level);
        if (q.queue.isEmpty()) return;

        int MAX_SCAN = Math.min(q.queue.size(), 600);
        int MAX_FIX  = 32;
        int fixes    = 0;
        for (int i = 0; i < MAX_SCAN; i++) {
            if (q.index >= q.queue.size()) q.index = 0;
            UUID id = q.queue.get(q.index++);
            Entity e = level.m_8791_(id);
            if (!(e instanceof AbstractRecruitEntity recruit)) continue;
            if (recruit.m_213877_() || recruit.m_21224_()) {
                // Clear the fixed marker on death/despawn
                recruit.getPersistentData().m_128473_("VR_SanityFixed");
                continue;
            }
            try {
                if (processRecruit(level, recruit) && ++fixes >= MAX_FIX) return;
            } catch (Throwable ignored) {}
        }
    }

// ─── Owner heuristic ─────────────────────────────────────────────────────

    private static boolean isPlayerOwned(AbstractRecruitEntity recruit) {
        try {
            if (recruit.getIsOwned()) return true;
        } catch (Throwable ignored) {}
        try {
            UUID owner = recruit.getOwnerUUID();
            if (owner != null && !VillageFactionManager.FAKE_OWNER.equals(owner)) return true;
        } catch (Throwable ignored) {}
        try {
            if (recruit.getGroupUUID().isPresent()) return true;
        } catch (Throwable ignored) {}
        try {
            return recruit.getOwner() != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * True if this recruit still counts as a village body: it has no owner or the
     * village placeholder owner, and no player group. A recruit with a real owner
     * UUID or a group returns false.
     */
    private static boolean isVillageBody(AbstractRecruitEntity recruit) {
        try {
            UUID owner = recruit.getOwnerUUID();
            if (owner != null && !VillageFactionManager.FAKE_OWNER.equals(owner)) return false;
        } catch (Throwable ignored) {
            return false;
        }
        try {
            if (recruit.getGroupUUID().isPresent()) return false;
        } catch (Throwable ignored) {
            return true;
        }
        return true;
    }

    // ─── Per-recruit check ────────────────────────────────────────────────────

    private static boolean processRecruit(ServerLevel level, AbstractRecruitEntity recruit) {
        // Non-soldier recruits are never reassigned to village groups.
        if (VillageNPCGroupManager.isNonSoldierRecruit(recruit)) return false;
        // Commanders stay outside their unit's groups on purpose.
        if (recruit.getPersistentData().m_128471_("VR_Commander")) return false;
        // A unit on a live convoy belongs to the convoy, not a village.
        if (ConvoyParty.isOnLiveConvoy(level, recruit)) return false;
        // Field commander: keep him while he is tied to an attack, otherwise drop the mark.
        if (recruit.getPersistentData().m_128471_("VR_FieldCmd")) {
            if (recruit.getPersistentData().m_128471_("VR_Attacker")
                    || recruit.getPersistentData().m_128471_("VR_InAttack")) return false;
            FieldCaptain.unmark(recruit);
        }
        if (ConvoyRaids.isOnLiveRaid(level, recruit)) return false;
        // Troop column leg — walking between villages.
        if (TroopColumnManager.isMarching(level, recruit)) return false;
        // Field army member.
        if (FieldArmyManager.isOnLiveArmy(level, recruit)) return false;
        // Permanent companion — deliberately out of his village group.
        if (PlayerCompanions.isCompanion(recruit)) return false;
        // On a scouting mission — away from his village group on purpose.
        if (ScoutMissionManager.isOnLiveMission(level, recruit)) return false;
        // On a hunt contract — must not be pulled back into the garrison.
        if (PlayerHunt.isOnLiveHunt(level, recruit)) return false;
        // Spent hunters are retired by PlayerHunt.
        if (PlayerHunt.retireIfSpent(level, recruit)) return false;
        // Crew of a live tank deployment.
        if (TankManager.isOnLiveDeployment(recruit)) return false;
        // Aviator on a live sortie.
        if (AirWingManager.isOnLiveSortie(recruit)) return false;

        // Resolve faction ID — from persistentData first, falling back to the scoreboard team.
        String recordedFaction = recruit.getPersistentData().m_128461_("VillageFactionID");
        if (recordedFaction == null || recordedFaction.isEmpty()) {
            PlayerTeam team = level.m_6188_().m_83500_(recruit.m_6302_());
            if (team != null) recordedFaction = team.m_5758_();
        }

        // Full recheck every 128 ticks, staggered by entity id.
        boolean periodicVerify = ((level.m_46467_() + recruit.m_19879_()) & 127L) == 0L;
        if (periodicVerify && isVillageBody(recruit)) {
            if (recordedFaction == null || recordedFaction.isEmpty()) {
                // Recruits away on purpose are not re-stamped from where they stand.
                boolean elsewhereOnPurpose = OnCampaign.isAway(level, recruit);
                if (!elsewhereOnPurpose) {
                    // Re-seed the faction stamp from the claim he is standing in.
                    try {
                        String here = VillageClaimIntegration.getFactionIdAt(level, recruit.m_20183_());
                        if (here != null && !here.isEmpty()) {
                            recordedFaction = here;
                            recruit.getPersistentData().m_128359_("VillageFactionID", here);
                        }
                    } catch (RuntimeException ignored) {}
                }
            }
            // Restore missing scoreboard membership from the persistentData stamp.
            if (recordedFaction != null && !recordedFaction.isEmpty()
                    && level.m_6188_().m_83500_(recruit.m_6302_()) == null) {
                PlayerTeam home = level.m_6188_().m_83489_(recordedFaction);
                if (home != null) level.m_6188_().m_6546_(recruit.m_6302_(), home);
                else {
                    // Stamped for a faction whose team no longer exists — drop the stale id.
                    recruit.getPersistentData().m_128473_("VillageFactionID");
                    recordedFaction = "";
                }
            }
        }
        if (recordedFaction != null && !recordedFaction.isEmpty()) {
            VillageNPCGroupManager.normalizeForPlayerGarrison(level, recordedFaction, recruit);
        }

        // Skip already-fixed village recruits that still have their village goals.
        if (!periodicVerify
                && recruit.getPersistentData().m_128471_("VR_SanityFixed")
                && !isPlayerOwned(recruit)
                && !recruit.getPersistentData().m_128471_("VR_Settler")
                && !recruit.getPersistentData().m_128471_("VR_Attacker")
                && VillageNPCGroupManager.hasVillageGoals(recruit)) {
            return false;
        }

        if (isPlayerOwned(recruit) && isVillageBody(recruit) && !OnCampaign.isAway(level, recruit)) {
            // Owned but still a village body and not away: end any troop column he is on.
            TroopColumnManager.demobilise(recruit);
        }

        if (isPlayerOwned(recruit)) {
            CompoundTag buyPd = recruit.getPersistentData();
            // Credit the pending hire tax to the origin village once, then clear the hire stamps.
            if (buyPd.m_128441_("VR_HireTaxAmount")) {
                int taxAmt = buyPd.m_128451_("VR_HireTaxAmount");
                long taxCenter = buyPd.m_128454_("VR_HireTaxCenter");
                if (taxAmt > 0 && taxCenter != 0L) {
                    VillageMerchantManager.creditTax(level, taxCenter, taxAmt);
                }
                buyPd.m_128473_("VR_HireTaxAmount");
                buyPd.m_128473_("VR_HireTaxCenter");
                buyPd.m_128473_("VR_HireBuyer");
            }

            boolean hadVillageState = buyPd.m_128441_("VillageFactionID")
                    || buyPd.m_128441_("VR_CmdCenter")
                    || buyPd.m_128471_("VR_SanityFixed");
            if (hadVillageState) {
                VillageCommanderManager.releaseFromCommander(level, recruit);
                recruit.setListen(true);
            }
            // A player-owned recruit leaves every village group and loses his village stamps.
            VillageNPCGroupManager.removeFromAllGroups(level, recruit.m_20148_());
            clearVillageGoals(recruit);
            String exFaction = recruit.getPersistentData().m_128461_("VillageFactionID");
            if (exFaction != null && !exFaction.isEmpty()) {
                VillageFactionManager.removeRecruit(exFaction, recruit.m_20148_(), level);
            }
            recruit.getPersistentData().m_128473_("VillageFactionID");
            recruit.getPersistentData().m_128473_("VR_Attacker");
            recruit.getPersistentData().m_128473_("VR_AttackCX");
            recruit.getPersistentData().m_128473_("VR_AttackCY");
            recruit.getPersistentData().m_128473_("VR_AttackCZ");
            recruit.getPersistentData().m_128473_("VR_SanityFixed");
            return true;
        }

        // Settler recruit: kept out of village groups until his build target lies in a claim.
        // Then the settler tags and hold position are dropped and normal village handling takes over.
        if (recruit.getPersistentData().m_128471_("VR_Settler")) {
            VillageNPCGroupManager.removeFromAllGroups(level, recruit.m_20148_());
            clearVillageGoals(recruit);
            CompoundTag pd = recruit.getPersistentData();
            // Check his build target if he has one, otherwise where he stands.
            BlockPos buildTarget = null;
            if (pd.m_128441_("VR_SettlerTX")) {
                buildTarget = new BlockPos(pd.m_128451_("VR_SettlerTX"),
                                           pd.m_128451_("VR_SettlerTY"),
                                           pd.m_128451_("VR_SettlerTZ"));
            }
            BlockPos checkPos = buildTarget != null ? buildTarget : recruit.m_20183_();
            // Only probe the claim every 64 ticks, staggered by entity id.
            if (((level.m_46467_() + recruit.m_19879_()) & 63L) != 0L) return true;
            String claimHere = VillageClaimIntegration.getFactionIdAt(level, checkPos);
            if (claimHere == null) return true;
            pd.m_128473_("VR_Settler");
            pd.m_128473_("VR_SettlerTX"); pd.m_128473_("VR_SettlerTY"); pd.m_128473_("VR_SettlerTZ");
            recruit.setShouldHoldPos(false);
            recruit.clearHoldPos();
            // Fall through into normal village handling.
        }

        String factionID = VillageFactionManager.getFactionOfRecruit(level, recruit);

        // Attacker recruit: left alone until he is back on a claim of his own faction,
        // then re-added to its village group.
        if (recruit.getPersistentData().m_128471_("VR_Attacker")) {
            // Battle participant: restore his attacker goals while his battle is still known.
            if (recruit.getPersistentData().m_128471_("VR_Battle")) {
                BattleData.ensureLoaded(level);
                if (BattleData.battleOf(recruit.m_20148_()) != null) {
                    AttackGoalEvents.ensureAttackerGoals(recruit);
                    return true;
                }
            }
            if (factionID != null) {
                CompoundTag pd = recruit.getPersistentData();
                BlockPos attackCenter = null;
                if (pd.m_128441_("VR_AttackCX")) {
                    attackCenter = new BlockPos(pd.m_128451_("VR_AttackCX"),
                                                pd.m_128451_("VR_AttackCY"),
                                                pd.m_128451_("VR_AttackCZ"));
                }
                BlockPos reintegrateCenter = null;
                if (attackCenter != null) {
                    // Exact claim-centre match on the stored attack centre.
                    String ownerAtTarget = VillageClaimIntegration.getFactionIdAtClaimCenter(level, attackCenter);
                    if (factionID.equals(ownerAtTarget)) {
                        reintegrateCenter = attackCenter;
                    }
                }
                if (reintegrateCenter == null) {
                    // Otherwise accept his own centre if he is within the reintegration radius.
                    BlockPos ownedCenter = VillageNPCGroupManager.getCenterForRecruit(level, recruit);
                    boolean nearOwnedCenter = ownedCenter != null
                            && ownedCenter.m_123331_(recruit.m_20183_()) <= REINTEGRATE_RADIUS * REINTEGRATE_RADIUS;
                    if (nearOwnedCenter) reintegrateCenter = ownedCenter;
                }
                if (reintegrateCenter != null) {
                    pd.m_128473_("VR_Attacker");
                    pd.m_128473_("VR_AttackCX"); pd.m_128473_("VR_AttackCY"); pd.m_128473_("VR_AttackCZ");
                    AttackGoalEvents.removeAttackerGoals(recruit);
                    VillageNPCGroupManager.addMember(level, factionID, reintegrateCenter, recruit.m_20148_());
                }
            }
            return true;
        }

        if (factionID != null) {
            assignVillageGoals(level, recruit, factionID);
            return true;
        }

        // No village membership found: fall back to location and try to adopt the stray.
        String adopted = adoptStray(level, recruit);
        if (adopted != null) {
            assignVillageGoals(level, recruit, adopted);
            return true;
        }
        return false;
    }

    /**
     * Re-stamps a stray unowned recruit without a team toward the faction whose claim
     * it is standing in, or failing that the faction with the nearest centre within
     * {@code ADOPT_STRAY_RADIUS}. Sets the persistentData stamp and scoreboard team and
     * registers the recruit with the faction.
     *
     * @return the adopted faction ID, or null if none was found.
     */
    private static String adoptStray(ServerLevel level, AbstractRecruitEntity recruit) {
        if (!VRConfig.COMMON.ADOPT_STRAY_RECRUITS.get()) return null;
        // 1/128 stagger: the scan over all faction centres is non-trivial per entity.
        if (((level.m_46467_() + recruit.m_19879_()) & 127L) != 0L) return null;
        // Never touch player-owned soldiers.
        if (isPlayerOwned(recruit)) return null;
        if (level.m_6188_().m_83500_(recruit.m_6302_()) != null) return null;

        BlockPos at = recruit.m_20183_();
        String factionId = VillageClaimIntegration.getFactionIdAt(level, at);
        VillageFaction faction = factionId != null ? VillageFactionManager.getFaction(factionId) : null;
        if (faction == null) {
            double best = Double.MAX_VALUE;
            double limit = VRConfig.COMMON.ADOPT_STRAY_RADIUS.get();
            limit *= limit;
            for (VillageFaction f : VillageFactionManager.getAllFactions()) {
                if (f == null || f.id == null) continue;
                for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(f)) {
                    if (c == null) continue;
                    double d = c.m_123331_(at);
                    if (d <= limit && d < best) { best = d; faction = f; factionId = f.id; }
                }
            }
        }
        if (faction == null || factionId == null) return null;

        recruit.getPersistentData().m_128359_("VillageFactionID", factionId);
        PlayerTeam team = level.m_6188_().m_83489_(factionId);
        if (team != null) level.m_6188_().m_6546_(recruit.m_6302_(), team);
        VillageFactionManager.addRecruit(factionId, recruit.m_20148_(), level, at);
        VillageFactionSaveData.get(level).m_77762_();
        return factionId;
    }

    // ─── Goal assignment ─────────────────────────────────────────────────────

    private static void assignVillageGoals(ServerLevel level, AbstractRecruitEntity recruit, String factionID) {
        VillageFaction faction = VillageFactionManager.getFaction(factionID);
        if (faction == null) return;
        // Add him to the group of the faction's nearest centre, making sure he is enrolled.
        BlockPos center = VillageFactionManager.getNearestCenterOfFaction(level, faction, recruit.m_20183_());
        if (center == null) return;
        VillageFactionManager.ensureEnrolled(level, factionID, recruit.m_20148_());
        VillageNPCGroupManager.addMember(level, factionID, center, recruit.m_20148_());
    }

    // ─── Goal removal ─────────────────────────────────────────────────────────

    private static void clearVillageGoals(AbstractRecruitEntity recruit) {
        List<Goal> toRemove = new ArrayList<>();
        for (WrappedGoal wg : recruit.f_21345_.m_148105_()) {
            Goal g = wg.m_26015_();
            if (g instanceof FollowLeaderGoal      ||
                    g instanceof FollowTargetOrLeaderGoal ||
                    g instanceof LeaderTargetForwarderGoal   ||
                    g instanceof PatrolVillageGoal      ||
                    g instanceof VillageDefendGoal) toRemove.add(g);
        }
        for (Goal g : toRemove) recruit.f_21345_.m_25363_(g);

        List<Goal> targetToRemove = new ArrayList<>();
        for (WrappedGoal wg : recruit.f_21346_.m_148105_()) {
            Goal g = wg.m_26015_();
            if (g instanceof FollowLeaderGoal      ||
                    g instanceof FollowTargetOrLeaderGoal ||
                    g instanceof LeaderTargetForwarderGoal   ||
                    g instanceof PatrolVillageGoal      ||
                    g instanceof VillageDefendGoal) targetToRemove.add(g);
        }
        for (Goal g : targetToRemove) recruit.f_21346_.m_25363_(g);
    }

    // ─── Tick handler ────────────────────────────────────────────────────────

    public static void onRecruitTick(ServerLevel level, AbstractRecruitEntity recruit) {
        if (recruit.m_213877_() || recruit.m_21224_()) return;
        processRecruit(level, recruit);
    }

}
