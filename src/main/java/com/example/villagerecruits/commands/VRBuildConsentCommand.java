/*
 * Handles a command that switches building consent on or off for a player-faction village center
 * given as block coordinates; both branches call one handler with a flag. The handler needs a
 * player caller. It resolves the owning faction by claim lookup first, then by the recorded
 * primary and additional centers. It refuses unless that is a player faction and the caller is its
 * leader or passes the level-2 permission check. It then stores the flag, and only on an off-to-on
 * change does it lay starting roads and re-audit the village's city plan.
 */
package com.example.villagerecruits.commands;

import com.example.villagerecruits.structures.workers.PlayerBuildConsent;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * /vrbuildconsent on <x y z>  — allow new construction and expansion at a
 *                                player-faction village.
 * /vrbuildconsent off <x y z> — stop new buildings and road work there;
 *                                already-paid building still finishes.
 *
 * Refused unless the caller is the faction leader or an operator.
 */
public class VRBuildConsentCommand {

    /**
     * Both branches name their argument "pos", so run reads the coordinates with one key whichever
     * branch matched.
     */
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("vrbuildconsent")
            .then(Commands.m_82127_("on")
                .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                    .executes(ctx -> run(ctx, true))))
            .then(Commands.m_82127_("off")
                .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                    .executes(ctx -> run(ctx, false)))));
    }

    private static int run(CommandContext<CommandSourceStack> ctx, boolean on) {
        CommandSourceStack source = ctx.getSource();
        ServerPlayer player = source.m_230896_();
        // Console and command-block sources have no player, so they are refused; returning 0
        // reports failure to the dispatcher.
        if (player == null) {
            source.m_81352_(Component.m_237113_("Only a player can use this command."));
            return 0;
        }
        // The level is the server's overworld, not the caller's current level, so consent is
        // always read and stored against overworld positions.
        ServerLevel level = source.m_81377_().m_129783_();
        BlockPos center = BlockPosArgument.m_264582_(ctx, "pos");

        String factionId = factionAtCenter(level, center);
        // A null id means nothing owns the position; a faction that exists but is not a player
        // faction is refused with the same message.
        if (factionId == null || !PlayerBuildConsent.isPlayerFaction(factionId)) {
            source.m_81352_(Component.m_237113_("No player-faction village at that center."));
            return 0;
        }
        // The leader check runs first; permission level 2 only matters for callers who are not the
        // leader.
        if (!isFactionLeader(player, factionId) && !source.m_6761_(2)) {
            source.m_81352_(Component.m_237113_("Only the faction leader can change this setting."));
            return 0;
        }

        // The old state must be read before set, because reading it afterwards would always equal
        // on and the setup below would never run.
        boolean wasEnabled = PlayerBuildConsent.isEnabled(level, center);
        // Switching from off to on lays the village's starting roads and
        // reconciles its city plan; switching on while already on repeats
        // neither.
        PlayerBuildConsent.set(level, center, on);
        // Setup runs only on a real off-to-on change: "on" while already on, or any "off", skips
        // straight to the reply.
        if (on && !wasEnabled) {
            com.example.villagerecruits.faction.VillageFaction faction =
                    com.example.villagerecruits.faction.VillageFactionManager.getFaction(factionId);
            if (faction != null) {
                // Roads are laid at the faction's own recorded center whose key matches the typed
                // one, not at the typed position; break stops after the first match.
                for (BlockPos recorded
                        : com.example.villagerecruits.faction.VillageFactionManager
                                .getAllCentersOfFaction(faction)) {
                    if (recorded == null) continue;
                    if (com.example.villagerecruits.faction.VillageFaction
                            .centerKey(recorded) != com.example.villagerecruits.faction
                                    .VillageFaction.centerKey(center)) continue;
                    com.example.villagerecruits.faction.VillageFactionManager
                            .layStartingRoadsIfNewVillage(level, faction, recorded);
                    break;
                }
            }
            // Re-audit the plan's connectors and heal its ghost roads.
            com.example.villagerecruits.structures.cityplan.CityPlan plan =
                    com.example.villagerecruits.structures.cityplan.CityPlanManager
                            .getByCenter(center);
            // With no plan at this center, only the consent flag and any roads change.
            if (plan != null) {
                com.example.villagerecruits.structures.cityplan.ConnectorAudit
                        .invalidate(plan);
                com.example.villagerecruits.structures.cityplan.CityPlanManager
                        .healGhostRoads(level, plan, 4);
            }
        }

        // The reply is sent even when the state did not change, and the command then reports
        // success.
        player.m_213846_(Component.m_237113_(on
                ? "Understood, I'll start building and expanding this village!"
                : "New construction and road work are disabled. "
                        + "Any already-paid building will finish.")
                .m_130940_(on ? net.minecraft.ChatFormatting.GREEN
                              : net.minecraft.ChatFormatting.RED));
        return 1;
    }

    /** Resolve a village center (or its claim seed) to the owning faction id. */
    private static String factionAtCenter(ServerLevel level, BlockPos center) {
        // A claim owner wins outright; the recorded faction centers are searched only when no
        // claim covers the position.
        String claimOwner
                = com.example.villagerecruits.claim.VillageClaimIntegration
                .getFactionIdAt(level, center);
        if (claimOwner != null) return claimOwner;
        // Positions are compared through their packed long keys, so a faction's primary center and
        // each additional center are tested against one value.
        long key = com.example.villagerecruits.faction.VillageFaction
                .centerKey(center);
        for (com.example.villagerecruits.faction.VillageFaction f
                : com.example.villagerecruits.faction.VillageFactionManager
                        .getAllFactions()) {
            if (f.center != null && com.example.villagerecruits.faction.VillageFaction
                    .centerKey(f.center) == key) return f.id;
            if (f.additionalCenters != null) {
                for (BlockPos c : f.additionalCenters) {
                    if (c != null && com.example.villagerecruits.faction.VillageFaction
                            .centerKey(c) == key) return f.id;
                }
            }
        }
        return com.example.villagerecruits.claim.VillageClaimIntegration
                .getFactionIdAt(level, center);
    }

    /**
     * Leadership is decided entirely by the diplomacy leader manager.
     */
    private static boolean isFactionLeader(ServerPlayer player, String factionId) {
        return com.example.villagerecruits.diplomacy.LeaderInteractionManager
                .isFactionLeader(player, factionId);
    }
}
