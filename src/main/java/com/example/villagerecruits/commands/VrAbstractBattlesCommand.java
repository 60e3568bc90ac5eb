/*
 * Provides one command with two paths. The bare form lists battles running in abstract mode, each
 * line carrying a clickable button that runs the inspect subcommand with that battle's UUID.
 * Inspect parses the UUID, finds the matching active abstract battle and sends the caller a packet
 * snapshotting it at the level's current game time. Both paths load the battle store before
 * reading the active list and apply the same null, ended and abstract-mode filter.
 */
package com.example.villagerecruits.commands;

import com.example.villagerecruits.battles.Battle;
import com.example.villagerecruits.battles.BattleData;
import com.example.villagerecruits.contracts.Contract;
import com.example.villagerecruits.network.S2CAbstractBattleData;
import com.example.villagerecruits.network.VRNetwork;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * /vrbattlereports lists the active distant (abstract) battles;
 * /vrbattlereports inspect <id> sends one battle's live report to the caller.
 */
public final class VrAbstractBattlesCommand {

    /**
     * The class holds only static command handlers and is never instantiated.
     */
    private VrAbstractBattlesCommand() {}

    public static void register(RegisterCommandsEvent event) {
        // No requirement is attached, so any source can list and inspect battles.
        event.getDispatcher().register(Commands.m_82127_("vrbattlereports")
            .executes(ctx -> list(ctx.getSource()))
            .then(Commands.m_82127_("inspect")
                .then(Commands.m_82129_("id", StringArgumentType.word())
                    .executes(ctx -> inspect(ctx.getSource(),
                        StringArgumentType.getString(ctx, "id"))))));
    }

    private static int list(CommandSourceStack source) {
        // Battle data must be loaded before the active list is read, or the list may be empty.
        BattleData.ensureLoaded(source.m_81372_());
        int found = 0;
        for (Battle battle : BattleData.ACTIVE) {
            // Inspect applies the same filter, so a listed button resolves unless the battle ends
            // or leaves abstract mode before the click.
            if (battle == null || battle.isOver() || !battle.abstractMode) continue;
            found++;
            String attacker = Contract.factionDisplay(
                source.m_81372_(), battle.attackerFactionId);
            String defender = Contract.factionDisplay(
                source.m_81372_(), battle.defenderFactionId);
            // A UUID's text form uses only hex digits and hyphens, which the single-word argument
            // accepts, so the clicked command parses back to the same id.
            String command = "/vrbattlereports inspect " + battle.id;
            Component button = Component.m_237113_(" [INSPECT]")
                .m_6270_(Style.f_131099_
                    .m_131140_(ChatFormatting.GREEN)
                    .m_131136_(true)
                    .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                    .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                        Component.m_237113_("Open the live battle report"))));
            // Each line shows the battle kind in gold, the two faction names in white, the alive
            // counts in gray, then the button.
            Component line = Component.m_237113_("  " + battle.kind.key() + ": ")
                .m_130940_(ChatFormatting.GOLD)
                .m_7220_(Component.m_237113_(attacker + " vs " + defender)
                    .m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_("  " + battle.attackersAlive
                    + " vs " + battle.defendersAlive).m_130940_(ChatFormatting.GRAY))
                .m_7220_(button);
            source.m_288197_(() -> line, false);
        }
        // An empty list still counts as success; only the text changes.
        if (found == 0) {
            source.m_288197_(() -> Component.m_237113_(
                "No distant battles are active.").m_130940_(ChatFormatting.GRAY), false);
        }
        return 1;
    }

    private static int inspect(CommandSourceStack source, String rawId) {
        ServerPlayer player;
        try {
            // This call throws for sources that are not players, and any exception is treated as
            // that case.
            player = source.m_81375_();
        } catch (Exception ignored) {
            source.m_81352_(Component.m_237113_("Only a player can open the battle screen."));
            return 0;
        }
        UUID id;
        try {
            // Text that is not a valid UUID fails here before any battle data is touched.
            id = UUID.fromString(rawId);
        } catch (IllegalArgumentException ignored) {
            source.m_81352_(Component.m_237113_("That battle id is invalid."));
            return 0;
        }
        BattleData.ensureLoaded(source.m_81372_());
        for (Battle battle : BattleData.ACTIVE) {
            if (battle == null || !battle.id.equals(id) || battle.isOver()
                    || !battle.abstractMode) {
                continue;
            }
            // The snapshot is taken at the level's current game time.
            S2CAbstractBattleData data = S2CAbstractBattleData.from(
                battle, source.m_81372_(), source.m_81372_().m_46467_());
            // The packet goes only to the caller, not to other players.
            VRNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), data);
            return 1;
        }
        // No match covers an unknown id, a battle that has ended and one no longer in abstract
        // mode.
        source.m_81352_(Component.m_237113_("That distant battle has ended or moved into view."));
        return 0;
    }

}
