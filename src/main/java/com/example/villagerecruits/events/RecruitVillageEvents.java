package com.example.villagerecruits.events;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.entities.ai.VillageDefendGoal;
import com.example.villagerecruits.expansion.VillageSiteSpacing;
import com.example.villagerecruits.faction.VillageCenterEvidence;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.EliteRecruitManager;
import com.example.villagerecruits.npcgroups.FollowTargetOrLeaderGoal;
import com.example.villagerecruits.npcgroups.LeaderEnhancementManager;
import com.example.villagerecruits.npcgroups.LeaderTargetForwarderGoal;
import com.example.villagerecruits.npcgroups.PatrolVillageGoal;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;
import com.example.villagerecruits.thaiflush.ThaiFlushManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "village_recruits")
public class RecruitVillageEvents {

    private static void bootstrapPlayerCapital(ServerLevel level, VillageFaction pf) {
        if (pf.roadsGenerated) return;
        VillageFactionManager.layStartingRoadsIfNewVillage(level, pf, pf.center);
        pf.roadsGenerated = true; // consuma il "da iniziare"
        CityPlanManager.ensurePlan(level, pf);
        com.example.villagerecruits.food.VillageFoodEconomy.grantStartingStock(level, pf);
    }

    // --- Debug helper
    private static void debugImportant(ServerLevel level, String msg) {
        if (!VillageFactionManager.DEBUG) return;
        String full = "[VR DEBUG] " + msg;
        System.out.println(full);
        for (Player p : level.m_6907_()) {
            p.m_213846_(Component.m_237113_(full));
        }
    }

    // =========================================================
    //  WILD RECRUIT SPAWN
    // =========================================================
    @SubscribeEvent
    public static void onRecruitSpawn(EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof AbstractRecruitEntity recruit)) return;
        if (event.getLevel().m_5776_()) return;

        // Non-soldier recruits never join a village.
        if (VillageNPCGroupManager.isNonSoldierRecruit(recruit)) return;

        ServerLevel level = (ServerLevel) event.getLevel();
        if (!VillageFactionManager.isVillageDimensionAllowed(level)) return;

        // Restore group membership carried over from another dimension.
        VillageNPCGroupManager.restoreTransferredMembership(level, recruit);

        // 1) Do not mess with player-owned recruits
        if (recruit.getIsOwned() || recruit.getOwnerUUID() != null) return;

        // 2) Attackers are not adopted
        if (recruit.getPersistentData().m_128471_("VR_Attacker")) return;

        // 2.5) Never claim a Settler for any village
        if (recruit.getPersistentData().m_128471_("VR_Settler")) return;

        // 3) If already in a Recruits group, it's not “wild”
        if (recruit.getGroupUUID().isPresent()) return;

        // 4) If vanilla/Minecraft team already belongs to some faction, it's not wild
        PlayerTeam existingTeam = level.m_6188_().m_83500_(recruit.m_6302_());
        if (existingTeam != null) {
            VillageFaction fac = VillageFactionManager.getFaction(existingTeam.m_5758_());
            if (fac != null) return;
        }

        // Sometimes a wild recruit spawns as “elite” (leader-like stats, NOT a leader)
        EliteRecruitManager.maybeMakeElite(level, recruit);

        BlockPos spawnPos = recruit.m_20183_();

        // --- Determine faction
        String fid;
        VillageFaction f;

        // 1. Claim soft-dependency
        var claimFid = VillageClaimIntegration.getFactionIdAt(level, spawnPos);
        if (claimFid != null) {

            // claim di una fazione player: il recruit entra direttamente in quella fazione
            if (!claimFid.startsWith("village_")) {

                if (recruit.getIsOwned() || recruit.getOwnerUUID() != null) return;
                if (recruit.getGroupUUID().isPresent()) return;

                fid = claimFid;

                // aggancia team Minecraft se esiste
                recruit.getPersistentData().m_128359_("VillageFactionID", fid);
                var sb2 = level.m_6188_();
                PlayerTeam pt = sb2.m_83489_(fid);
                if (pt != null) sb2.m_6546_(recruit.m_6302_(), pt);

                // --- centro + capitale SUBITO ---
                VillageFaction pf = VillageFactionManager.getOrCreate(fid);

                VillageFactionManager.syncCentersFromClaims(level, pf);

                BlockPos pfLocalBlock = VillageFactionManager.findNearestRecruitBlock(level, spawnPos, 64);

                if (pfLocalBlock != null) {
                    boolean newCenterHere =
                            pf.center == null || !VillageFactionManager.isKnownCenterOfFaction(pf, pfLocalBlock);

                    boolean tooClose = newCenterHere && VillageSiteSpacing.vetoManualCenter(level, pfLocalBlock);

                    if (!tooClose) {
                        if (pf.center == null || !pf.roadsGenerated && pf.center.equals(pfLocalBlock)) {
                            pf.center = pfLocalBlock;
                            pf.centerLocked = true;
                            bootstrapPlayerCapital(level, pf);

                        } else if (!VillageFactionManager.isKnownCenterOfFaction(pf, pfLocalBlock)) {
                            pf.addCenterIfAbsent(pfLocalBlock);
                            VillageFactionManager.layStartingRoadsIfNewVillage(level, pf, pfLocalBlock);
                        }
                    }
                } else if (pf.center == null) {
                    BlockPos claimCenter = VillageClaimIntegration.getClaimCenterAt(level, spawnPos);

                    // The claim alone is not enough: require real center evidence at the claim center.
                    if (claimCenter != null
                            && !VillageCenterEvidence.exists(level, claimCenter))
                        claimCenter = null;

                    if (claimCenter != null) {
                        boolean tooClose = VillageSiteSpacing.vetoManualCenter(level, claimCenter);
                        if (!tooClose) {
                            pf.center = claimCenter;
                            pf.centerLocked = true;
                            bootstrapPlayerCapital(level, pf);
                        }
                    }
                }

                pf.addRecruit(recruit.m_20148_());

                // --- gruppo NPC SUBITO ---
                BlockPos pfCenter = VillageFactionManager.getNearestCenterOfFaction(level, pf, spawnPos);
                if (pfCenter != null) {
                    var pfGroup = VillageNPCGroupManager.getOrCreate(level, fid, pfCenter);
                    if (pfGroup != null) {
                        // assicura membership
                        pfGroup.members.add(recruit.m_20148_());

                        // leader SUBITO se manca
                        if (pfGroup.leader == null && !EliteRecruitManager.isElite(recruit)) {
                            pfGroup.leader = recruit.m_20148_();
                            try {
                                LeaderEnhancementManager.onLeaderPromoted(level, recruit);
                            } catch (Throwable ignored) {}
                        }

                        // goals (senza build)
                        VillageNPCGroupManager.ensureGoals(level, recruit, fid);
                    }
                }

                VillageFactionSaveData.get(level).m_77762_();

                debugImportant(level,
                        "Recruit in claim player " + fid + " → centro+gruppo creati subito (nessuna costruzione)");
                return;
            }

            // here claimFid is a *village_* faction
            if (recruit.getIsOwned() || recruit.getOwnerUUID() != null) return;

            fid = claimFid;
            f = VillageFactionManager.getOrCreate(fid);

        } else {

            // No claim here → ONLY create what has evidence of a real recruit block nearby.
            if (recruit.getIsOwned() || recruit.getOwnerUUID() != null) return;

            BlockPos teamBlock = VillageFactionManager.findNearestRecruitBlock(level, spawnPos, 64);

            if (teamBlock == null) {
                // No recruit block nearby: no faction, no group, no team, nothing counted.
                return;
            } else {

                fid = VillageFactionManager.getFactionIdForRecruitBlock(level, teamBlock);
                if (fid == null) {
                    if (VillageSiteSpacing.vetoManualCenter(level, teamBlock)) return;

                    fid = "village_" + teamBlock.m_123341_() + "_" + teamBlock.m_123342_() + "_" + teamBlock.m_123343_();
                }

                f = VillageFactionManager.getOrCreate(fid);
            }
        }

        // --- tag persistente
        recruit.getPersistentData().m_128359_("VillageFactionID", fid);

        // ===== CENTER FIX =====
        if (!f.centerLocked) {
            BlockPos centerBlock = VillageFactionManager.findNearestRecruitBlock(level, spawnPos, 64);
            f.center = centerBlock != null ? centerBlock : spawnPos;
            f.centerLocked = true;
            debugImportant(level, "Centro villaggio creato per " + fid + " a " + f.center);
        }

        // extra centers: register a recruit block right next to the spawn as an additional center
        {
            BlockPos b = VillageFactionManager.findNearestRecruitBlock(level, spawnPos, 4);
            if (b != null
                    && f.center != null
                    && !b.equals(f.center)
                    && !VillageFactionManager.isKnownCenterOfFaction(f, b)
                    && !VillageSiteSpacing.vetoManualCenter(level, b)) {

                f.addCenterIfAbsent(b);
                VillageFactionSaveData.get(level).m_77762_();
                debugImportant(level, "Centro aggiuntivo registrato per " + fid + " @ " + b);
            }
        }

        // ensure faction exists + team
        VillageFactionManager.ensureFactionExists(level, fid, f.center);

        var sb = level.m_6188_();
        PlayerTeam team = sb.m_83489_(fid);
        if (team != null) sb.m_6546_(recruit.m_6302_(), team);

        // ------------------------------------------------------------
        // Persist recruit membership and nearest-village group (SOLO WILD)
        // ------------------------------------------------------------

        // 1) Persist faction membership
        VillageFactionManager.addRecruit(fid, recruit.m_20148_(), level, spawnPos);

        // 2) Nearest village BY GEOMETRY (do NOT use f.center, it may be set to the first center)
        BlockPos groupCenter = VillageFactionManager.getNearestCenterOfFaction(level, f, spawnPos);
        if (groupCenter == null) groupCenter = f.center; // fallback if no centers yet
        if (groupCenter == null) return;               // safety (should not happen)

        // 3) Add to group + init + leader selection inside the group data
        VillageNPCGroupManager.addMember(level, fid, groupCenter, recruit.m_20148_());
        VillageNPCGroupManager.NPCGroup group = VillageNPCGroupManager.getOrCreate(level, fid, groupCenter);
        if (group == null) return;

        // 4) Now we know role locally
        boolean isLeader = (group.leader != null && group.leader.equals(recruit.m_20148_()));

        // ---- Goals: defense + leader patrol + leader forwarder
        recruit.f_21345_.m_25352_(2, new VillageDefendGoal(recruit, fid, 24.0));

        if (isLeader) {
            // Leader: patrol
            recruit.f_21345_.m_25352_(1, new PatrolVillageGoal(recruit, fid));

            // Forward targets to group
            recruit.f_21346_.m_25352_(0, new LeaderTargetForwarderGoal(recruit, fid));
            debugImportant(level, "Leader NPC creato: " + recruit.m_20148_() + " per " + fid);
        } else {
            // Member: follow target or leader
            recruit.f_21345_.m_25352_(2, new FollowTargetOrLeaderGoal(recruit, fid));
        }

        // ensure claim chunks (if supported)
        VillageClaimIntegration.ensureVillageClaim(level, f);
    }

    // =========================================================
    //  ELITE / LEADER DROP PREVENTION
    //  - Elite/Leader must NEVER drop items nor gear (even with random drops)
    //  - Cancel drops list
    // =========================================================
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRecruitDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof AbstractRecruitEntity recruit)) return;

        boolean isElite = recruit.getPersistentData().m_128471_("VR_Elite");
        boolean isLeader = recruit.getPersistentData().m_128471_("VR_VillageLeader");
        boolean isThai = ThaiFlushManager.isThaiFlush(recruit);

        if (!isElite && !isLeader && !isThai) return;

        // IMPORTANT: cancel EVERY item that would drop (custom + equipment)
        event.getDrops().clear();
        event.setCanceled(true);
    }

// =========================================================
// EXTRA SAFETY: clear both inventory and equipped slots on death (prevents "gear drops" from other systems)
// =========================================================
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLeaderElitePreventGearDrop(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof AbstractRecruitEntity recruit)) return;
        if (recruit.m_9236_().m_5776_()) return;

        boolean isElite = recruit.getPersistentData().m_128471_("VR_Elite");
        boolean isLeader = recruit.getPersistentData().m_128471_("VR_VillageLeader");
        boolean isThai = ThaiFlushManager.isThaiFlush(recruit);
        if (!isElite && !isLeader && !isThai) return;

        // Hard clear: empty the recruit inventory
        recruit.getInventory().m_6211_();

        // Clear all equipment slots
        for (EquipmentSlot s : EquipmentSlot.values()) {
            if (!recruit.m_6844_(s).m_41619_()) {
                recruit.m_8061_(s, ItemStack.f_41583_);
            }
        }
    }

    // =========================================================
    //  RECRUIT DEATH
    // =========================================================
    @SubscribeEvent
    public static void onRecruitDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof AbstractRecruitEntity recruit)) return;
        if (event.getEntity().m_9236_().m_5776_()) return;

        ServerLevel level = (ServerLevel) recruit.m_9236_();

        // Recruits in a Recruits group are not tracked by village factions
        if (recruit.getGroupUUID().isPresent()) return;

        // Non toccare gli attacker
        if (recruit.getPersistentData().m_128471_("VR_InAttack")) return;

        String factionID = recruit.getPersistentData().m_128461_("VillageFactionID");
        if (factionID == null || factionID.isEmpty()) return;

        VillageFactionManager.removeRecruit(factionID, recruit.m_20148_(), level);

        VillageFaction f = VillageFactionManager.getFaction(factionID);
        if (f == null) return;

        // remove membership from the village group
        VillageNPCGroupManager.NPCGroup group =
                VillageNPCGroupManager.findGroupByMemberPublic(level, factionID, recruit.m_20148_());
        if (group == null) return;

        BlockPos groupCenter = group.patrolCenter;

        VillageNPCGroupManager.removeMember(level, factionID, groupCenter, recruit.m_20148_());

        if (group.leader != null) {
            debugImportant(level, "Nuovo leader NPC per " + factionID + ": " + group.leader);
        }

        if (group.leader == null && group.members.isEmpty() && groupCenter != null) {
            VillageNPCGroupManager.removeGroup(level, factionID, groupCenter);
            debugImportant(level, "Gruppo NPC eliminato per " + factionID + " @ " + groupCenter);
        }
    }

    // =========================================================
    //  RECRUIT REMOVED
    // =========================================================
    @SubscribeEvent
    public static void onRecruitRemoved(EntityLeaveLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof AbstractRecruitEntity recruit)) return;

        // Only real removals count: chunk and player unloads keep the membership.
        Entity.RemovalReason reason = recruit.m_146911_();
        if (reason == null
                || reason == Entity.RemovalReason.UNLOADED_TO_CHUNK
                || reason == Entity.RemovalReason.UNLOADED_WITH_PLAYER) return;

        ServerLevel level = (ServerLevel) event.getLevel();

        // 1) SEMPRE: togli dal gruppo/npcgroups
        VillageNPCGroupManager.removeFromAllGroups(level, recruit.m_20148_());

        // 2) Solo durante travel non rimuovere dal registry faction
        if (reason == Entity.RemovalReason.CHANGED_DIMENSION) return;

        String factionId = recruit.getPersistentData().m_128461_("VillageFactionID");
        if (factionId == null || factionId.isEmpty()) return;

        VillageFactionManager.removeRecruit(factionId, recruit.m_20148_(), level);
    }

}
