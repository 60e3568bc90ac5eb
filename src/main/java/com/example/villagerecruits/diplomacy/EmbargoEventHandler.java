/*
 * Enforces faction rules when a server-side player right-clicks a living entity, cancelling the
 * interaction in either hand but sending messages and menus only for the main hand. Recruits are
 * checked in order: the armory diagnostic, then group leaders, then commanders. Leaders open a
 * panel or menu only for players on the same team, and commanders always refuse. After that,
 * creative-mode players and owners of the recruit's group pass, and recruits on another team are
 * blocked. Villagers on a team block trade for players outside that team, and a global embargo
 * only changes the message shown.
 */
package com.example.villagerecruits.diplomacy;

import com.example.villagerecruits.armory.ArmoryDiagSession;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.network.S2CLeaderPanelData;
import com.example.villagerecruits.network.VRNetwork;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.CommanderEntity;
import com.talhanation.recruits.world.RecruitsGroup;
import com.talhanation.recruits.world.RecruitsGroupsSaveData;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.scores.Team;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "village_recruits")
public class EmbargoEventHandler {

    @SubscribeEvent
    public static void onVillagerInteract(PlayerInteractEvent.EntityInteract event) {
        // Both hands get cancelled; messages and menus are only sent for the main hand.
        boolean isMainHand = event.getHand() == InteractionHand.MAIN_HAND;

        Player playerEntity = event.getEntity();
        // Only server players are handled, so client-side firings of this event pass through
        // untouched.
        if (!(playerEntity instanceof ServerPlayer player)) return;
        if (!(event.getTarget() instanceof LivingEntity target)) return;

        Team playerTeam = player.m_5647_();
        // The team name serves as the faction id, and a player with no team has a null faction,
        // which matches no team-owned entity below.
        String playerFaction = (playerTeam != null) ? playerTeam.m_5758_() : null;

        if (target instanceof AbstractRecruitEntity recruit) {
            ServerLevel level = (ServerLevel) recruit.m_9236_();
            // A successful main-hand diagnostic consumes the click before any leader, commander or
            // faction check runs.
            if (isMainHand && ArmoryDiagSession.analyze(player, recruit)) { event.setCanceled(true); event.setCancellationResult(InteractionResult.SUCCESS); return; }
            if (VillageNPCGroupManager.isLeader(level, recruit)) {
                // Logic for Leader interaction
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);

                if (!isMainHand) return; // Stop here for offhand

                // The leader's team is looked up twice; a null team or a different name falls to
                // the refusal message.
                String leaderFactionName = (recruit.m_5647_() != null) ? recruit.m_5647_().m_5758_() : null;
                if (leaderFactionName != null && leaderFactionName.equals(playerFaction)) {
                    if (VRConfig.COMMON.LEADER_PANEL_UI.get()) {
                        LeaderPanel.Data data = LeaderPanel.build(player,
                                VillageFactionManager.getNearestCenterOfFaction(level, VillageFactionManager.getFaction(leaderFactionName), recruit.m_20183_()),
                                recruit.m_7755_().getString());
                        // When build yields null the code falls back to the plain leader menu, so
                        // the same-faction player still gets an interface.
                        if (data != null) {
                            VRNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new S2CLeaderPanelData(data));
                        } else {
                            LeaderInteractionManager.openMenu(player, recruit);
                        }
                    } else {
                        LeaderInteractionManager.openMenu(player, recruit);
                    }
                } else {
                    player.m_5661_(Component.m_237113_("§cYou can't interact with group leaders."), true);
                }
                return; // End processing for this leader.
            }

            if (recruit instanceof CommanderEntity) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS); // Cancel offhand too.

                if (isMainHand) {
                    player.m_5661_(Component.m_237113_("§cYou can't take command of a village commander."), true);
                }
                return; // End processing.
            }

            // Returns before the ownership and faction checks, so the click proceeds uncancelled.
            if (player.m_7500_()) return;

            Optional<UUID> recruitGroupUUIDOpt = recruit.getGroupUUID();
            if (recruitGroupUUIDOpt.isPresent()) {
                UUID groupUUID = recruitGroupUUIDOpt.get();
                RecruitsGroupsSaveData saveData = RecruitsGroupsSaveData.get(level);
                UUID currentGroupUUID = groupUUID;

                // Groups can point to newer groups through redirects, so the UUID is followed to
                // its final target; for example, A→B and B→C resolve A to C.
                while (saveData.getRedirects().containsKey(currentGroupUUID)) {
                    currentGroupUUID = saveData.getRedirects().get(currentGroupUUID);
                }

                RecruitsGroup recruitGroup = null;
                // A linear scan over all saved groups; if no group has the resolved UUID,
                // recruitGroup stays null and the faction check decides.
                for (RecruitsGroup group : saveData.getAllGroups()) {
                    if (group.getUUID().equals(currentGroupUUID)) {
                        recruitGroup = group;
                        break;
                    }
                }

                // Only the owner of the resolved group skips the faction check; recruits in
                // another player's group still face it.
                if (recruitGroup != null && recruitGroup.getPlayerUUID().equals(player.m_20148_())) {
                    return; // Allow interaction with our own recruits.
                }
            }

            String recruitFaction = null;
            Team team = recruit.m_5647_();
            if (team != null) recruitFaction = team.m_5758_();

            // A recruit without a team is never blocked here, while a teamless player is blocked
            // by any recruit that has one; for example, a null playerFaction against "north"
            // cancels.
            if (recruitFaction != null && (playerFaction == null || !playerFaction.equals(recruitFaction))) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
                if (isMainHand) {
                    player.m_5661_(Component.m_237113_("§cYou cannot interact with recruits from other factions."), true);
                }
            }
            return;
        }

        if (target instanceof Villager villager) {
            String villagerFaction = null;
            Team team = villager.m_5647_();
            if (team != null) villagerFaction = team.m_5758_();
            if (villagerFaction == null) return;
            // Villagers with no team, or on the player's own team, keep normal vanilla
            // interaction.
            if (playerFaction != null && playerFaction.equals(villagerFaction)) return;

            // A player-level embargo is checked before the faction one, so a player under both
            // sees the personal message.
            if (GlobalEmbargoManager.isPlayerGloballyEmbargoed(player.m_20148_())) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
                if (isMainHand) player.m_5661_(Component.m_237113_("§cYou are under a global embargo."), true);
                return;
            }

            if (GlobalEmbargoManager.isFactionGloballyEmbargoed(playerFaction)) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
                if (isMainHand) player.m_5661_(Component.m_237113_("§cYour faction is under a global embargo."), true);
                return;
            }

            // Reached by every other-faction villager that has no embargo, so trade is refused
            // either way; the two embargo checks above only choose which message is shown.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            if (isMainHand) {
                player.m_5661_(Component.m_237113_("§cYou cannot trade with villages from other factions."), true);
            }
        }
    }
}
