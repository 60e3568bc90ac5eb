package com.example.villagerecruits.npcgroups;

import com.example.villagerecruits.announce.VillageEnemyAlert;
import com.example.villagerecruits.diplomacy.Allies;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.entities.ai.PlayerHostilityTracker;
import com.example.villagerecruits.events.RecruitTargetStickiness;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.faction.VillageResidents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Reacts to village recruits and villagers being hurt: marks the attacker (or its
 * owner) hostile to the faction and lets recruits and their group retaliate.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public class GroupDamageListener {

    @SubscribeEvent
    public static void onRecruitDamaged(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof AbstractRecruitEntity recruit)) return;
        if (recruit.m_9236_().m_5776_()) return;

        String factionID = recruit.getPersistentData().m_128461_("VillageFactionID");
        if (factionID == null || factionID.isEmpty()) return;

        Entity src = event.getSource().m_7639_();
        if (!(src instanceof LivingEntity attacker) || !attacker.m_6084_() || attacker.m_213877_()) return;

        ServerLevel level = (ServerLevel) recruit.m_9236_();

        // A soldier hit marks the attacker hostile right away, on the first strike.
        // Creative/spectator players and allies of the recruit are exempt.
        if (attacker instanceof Player player) {
            if (!player.m_7500_() && !player.m_5833_()
                    && !FactionTargeting.areAllied(recruit, attacker)) {
                PlayerHostilityTracker.markHostile(factionID, player.m_20148_(),
                        level.m_46467_());
            }
        }
        UUID attackerOwner = FactionTargeting.realOwnerOf(attacker);
        if (attackerOwner != null && !FactionTargeting.areAllied(recruit, attacker)) {
            PlayerHostilityTracker.markHostile(factionID, attackerOwner,
                    level.m_46467_());
        }

        // Only retaliate against true enemies.
        if (!FactionTargeting.isEnemy(recruit, attacker)) return;

        // Record that this recruit is under fire from this attacker.
        RecruitTargetStickiness.noteRetaliation(recruit, attacker);

        // Don't yank the recruit off a mob it's actively engaging.
        // If its current target is something else (or dead), switch.
        LivingEntity cur = recruit.m_5448_();
        if (cur == null || !cur.m_6084_() || !FactionTargeting.isEnemy(recruit, cur)) {
            recruit.m_6710_(attacker);
        }

        // Escalate into group-shared combat for village defense syncing.
        VillageNPCGroupManager.NPCGroup group = resolveGroup(level, recruit, factionID);
        if (group != null) {
            LivingEntity shared = group.sharedTarget;
            if (shared == null || !shared.m_6084_() || shared.m_213877_()) {
                // Only SET a shared target if the group isn't already engaged with one.
                group.sharedTarget = attacker;
                group.targetFinder  = recruit.m_20148_();
                group.inCombat      = true;

                // Alert the village about the new enemy.
                VillageEnemyAlert.onDetected(level, group, attacker);
            }
        }
    }

    @SubscribeEvent
    public static void onVillagerDamaged(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof Villager villager)) return;
        if (!(villager.m_9236_() instanceof ServerLevel level)) return;

        Entity src = event.getSource().m_7639_();
        if (!(src instanceof LivingEntity attacker)) return;

        boolean byPlayer = attacker instanceof Player player
                && !player.m_7500_() && !player.m_5833_();
        UUID attackerOwner = FactionTargeting.realOwnerOf(attacker);
        if (!byPlayer && attackerOwner == null) return;

        String factionID = VillageResidents.factionIdOf(level, villager);
        if (factionID == null) return;

        // Attackers of the same or an allied faction are not marked hostile.
        String attackerFaction = FactionTargeting.factionOf(attacker);
        if (Allies.isSelfOrAlly(attackerFaction, factionID)) return;

        long now = level.m_46467_();
        if (byPlayer) {
            PlayerHostilityTracker.markHostile(factionID, ((Player) attacker).m_20148_(), now);
        }
        if (attackerOwner != null) {
            PlayerHostilityTracker.markHostile(factionID, attackerOwner, now);
        }
    }

    /**
     * Find the village group of the recruit's faction near the faction center
     * closest to the recruit. Returns null if the faction, a center or a group
     * in range is missing.
     */
    private static VillageNPCGroupManager.NPCGroup resolveGroup(
            ServerLevel level, AbstractRecruitEntity recruit, String factionID) {
        VillageFaction faction = VillageFactionManager.getFaction(factionID);
        if (faction == null) return null;

        BlockPos nearestCenter = VillageFactionManager
                .getNearestCenterOfFaction(level, faction, recruit.m_20183_());
        if (nearestCenter == null) return null;

        return VillageNPCGroupManager.findVillageGroupNear(
                level, factionID, nearestCenter, 64.0);
    }
}
