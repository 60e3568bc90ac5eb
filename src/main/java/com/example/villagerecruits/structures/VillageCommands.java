/*
 * Registers three chat commands, each gated by the same m_6761_(2) check, on the Forge bus
 * whenever commands are registered. /build_barracks finds the player's nearest village faction,
 * generates its slots, takes a free one, builds there and marks the slot used only after a
 * successful build, so a failed build leaves the slot free. /vf debug prints, for every faction,
 * its stored economy and recruits, its claim state and the cleanup outcome those predict. /vf
 * evolution shows the last evolution log of the nearest faction. Both /vf subcommands register a
 * literal of the same name, which Brigadier merges under one node.
 */
package com.example.villagerecruits.structures;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.events.VillageRecruitEvolution;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Subscribed on the FORGE bus rather than the mod bus, because that is where RegisterCommandsEvent
 * is posted; the handler is static, as this class-level subscriber requires.
 */
@Mod.EventBusSubscriber(modid = "village_recruits", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class VillageCommands {

    /**
     * Runs on every command registration, so the whole tree is rebuilt from scratch each time
     * commands reload.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {

        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // =========================
        // /build_barracks
        // =========================
        dispatcher.register(
                Commands.m_82127_("build_barracks")
                        .requires(source -> source.m_6761_(2))
                        .executes(ctx -> {

                            CommandSourceStack source = ctx.getSource();
                            Entity entity = source.m_81373_();

                            // Sources with no player entity, such as the console, get result 0 and
                            // no message at all.
                            if (!(entity instanceof Player player)) return 0;

                            // The cast holds because commands execute on the server side.
                            ServerLevel level = (ServerLevel) player.m_9236_();

                            VillageFaction faction = VillageFactionManager.getNearestFaction(
                                    level,
                                    player.m_20183_()
                            );

                            // A faction can exist with a null center, for example after
                            // wipeVillageState in VillageDemolitionManager has removed its capital
                            // and it had no other centre to promote, so both cases are reported
                            // the same way.
                            if (faction == null || faction.center == null) {
                                source.m_288197_(
                                        () -> Component.m_237113_("No village found nearby!"),
                                        false
                                );
                                // Every outcome of this command after the player check returns 1,
                                // including the refusals, so callers can't tell success from
                                // failure by the result.
                                return 1;
                            }

                            // Slots are generated around the faction's current center before the
                            // lookup, so getFreeSlot sees slots for where the village is now.
                            VillageSlots.generateSlots(level, faction.id, faction.center);

                            BlockPos slot = VillageSlots.getFreeSlot(faction.id);

                            if (slot == null) {
                                source.m_81352_(Component.m_237113_("No slot available!"));
                                return 1;
                            }

                            // tryBuildStructure decides whether the slot can take the structure;
                            // false is reported as an invalid slot.
                            boolean built = VillageBuildingManager.tryBuildStructure(
                                    level,
                                    faction.id,
                                    slot
                            );

                            if (!built) {
                                source.m_288197_(
                                        () -> Component.m_237113_("Invalid slot!"),
                                        false
                                );
                                return 1;
                            }

                            // Marking happens only after a successful build, so a refused slot
                            // stays free and the next call may pick the same one again.
                            VillageSlots.markUsed(faction.id, slot);

                            source.m_288197_(
                                    () -> Component.m_237113_("Barracks built in village " + faction.id),
                                    false
                            );

                            return 1;
                        })
        );

        // =========================
        // /vf debug
        // =========================
        dispatcher.register(
                Commands.m_82127_("vf")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82127_("debug")
                                .executes(ctx -> {

                                    CommandSourceStack source = ctx.getSource();
                                    ServerLevel level = source.m_81372_();

                                    source.m_288197_(
                                            () -> Component.m_237113_("=== VillageRecruits DEBUG ==="),
                                            false
                                    );

                                    // Factions are printed in whatever order getAllFactions
                                    // yields; with no factions only the header line appears.
                                    for (VillageFaction faction : VillageFactionManager.getAllFactions()) {

                                        // --- stato interno ---
                                        BlockPos c = faction.center;

                                        // --- stato claim ---
                                        boolean hasOwnClaim = VillageClaimIntegration.hasClaim(level, faction.id);
                                        // A null center skips the claim lookup, so claimAtCenter
                                        // stays null and the center counts as outside every claim.
                                        String claimAtCenter = (c == null) ? null
                                                : VillageClaimIntegration.getFactionIdAt(level, c);
                                        boolean isInsideAnyClaim = claimAtCenter != null;
                                        // Example: faction "a" whose center lies in a claim owned
                                        // by "b" gives isInsideAnyClaim true and
                                        // centerInsideForeignClaim true; a center in its own claim
                                        // "a" gives false.
                                        boolean centerInsideForeignClaim =
                                                isInsideAnyClaim && !claimAtCenter.equals(faction.id);

                                        // --- previsione cleanup ---
                                        boolean wouldBeEliminated = (c == null)
                                                || (!hasOwnClaim && !isInsideAnyClaim && !faction.recruits.isEmpty());

                                        // Neither flag deletes or moves anything; they only
                                        // predict. Elimination is predicted for a null center, or
                                        // for a faction with recruits, no claim of its own and a
                                        // center outside every claim. Transfer needs no own claim,
                                        // a center in a foreign claim and recruits. Example: no
                                        // own claim, center in "b"'s claim, 3 recruits gives
                                        // eliminated false and transferred true.
                                        boolean wouldBeTransferred = !hasOwnClaim
                                                && centerInsideForeignClaim
                                                && !faction.recruits.isEmpty();

                                        // One multi-line component per faction; the embedded
                                        // newlines split it into lines when shown.
                                        String msg =
                                                "Faction: " + faction.id + "\n" +
                                                "Center: " + faction.center + "\n" +
                                                "Economy: " + faction.economyPoints + "\n" +
                                                "Expansion treasury: " + faction.expansionPoints + "\n" +
                                                "Recruit: " + faction.recruits.size() + "\n" +
                                                "--- CLAIM INFO ---\n" +
                                                "Has own claim: " + hasOwnClaim + "\n" +
                                                "Claim at center: " + claimAtCenter + "\n" +
                                                "Center inside a claim: " + isInsideAnyClaim + "\n" +
                                                "Center inside someone else's claim: " + centerInsideForeignClaim + "\n" +
                                                "--- CLEANUP CHECK ---\n" +
                                                "Would be deleted: " + (wouldBeEliminated) + "\n" +
                                                "Would be transferred: " + (wouldBeTransferred);

                                        source.m_288197_(
                                                () -> Component.m_237113_(msg),
                                                false
                                        );

                                        // The separator is sent after every faction, including the
                                        // last.
                                        source.m_288197_(
                                                () -> Component.m_237113_("-----------------------------"),
                                                false
                                        );
                                    }

                                    // Always 1, even when there are no factions.
                                    return 1;
                                })
                        )
        );

        // =========================
        // /vf evolution  (ultima evoluzione della fazione più vicina)
        // =========================
        dispatcher.register(
                Commands.m_82127_("vf")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82127_("evolution")
                                .executes(ctx -> {

                                    CommandSourceStack source = ctx.getSource();
                                    ServerLevel level = source.m_81372_();

                                    Entity entity = source.m_81373_();
                                    // Unlike /build_barracks, a non-player source here is told why
                                    // before returning 0.
                                    if (!(entity instanceof Player player)) {
                                        source.m_81352_(Component.m_237113_("Command available to players only."));
                                        return 0;
                                    }

                                    VillageFaction faction =
                                            VillageFactionManager.getNearestFaction(level, player.m_20183_());

                                    // Only a null faction is refused; a faction with a null center
                                    // still goes on to the log lookup.
                                    if (faction == null) {
                                        source.m_81352_(Component.m_237113_("No faction found nearby."));
                                        return 0;
                                    }

                                    String log = VillageRecruitEvolution.getLastEvolutionLog(faction.id);

                                    // A null log means nothing has been recorded for this faction
                                    // id yet; this counts as success.
                                    if (log == null) {
                                        source.m_288197_(
                                                () -> Component.m_237113_("No evolution recorded for faction " + faction.id),
                                                false
                                        );
                                        return 1;
                                    }

                                    // The log text is appended after a blank line, unchanged.
                                    source.m_288197_(
                                            () -> Component.m_237113_(
                                                    "=== Last Evolution ===\nFaction: " + faction.id + "\n\n" + log),
                                            false
                                    );

                                    return 1;
                                })
                        )
        );

    }
}
