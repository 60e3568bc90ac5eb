/*
 * Registers the operator-only /vrarmorydiag command tree and runs its three branches. The bare
 * command flips a per-player diagnostics session in ArmoryDiagSession, keyed by the player's UUID.
 * The dump and doctrine branches both find the faction nearest the command source's position and
 * report on it, failing with a chat message when no faction is found. Every handler returns 1 on
 * success and 0 on failure, and that value becomes the command's result.
 */
package com.example.villagerecruits.commands;

import com.example.villagerecruits.armory.ArmoryDiagSession;
import com.example.villagerecruits.armory.ArmoryReport;
import com.example.villagerecruits.armory.TroopClass;
import com.example.villagerecruits.armory.TroopKind;
import com.example.villagerecruits.armory.auto.VillageAutoGear;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.mojang.brigadier.CommandDispatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * Operator diagnostics for the armory:
 * <ul>
 *   <li>{@code /vrarmorydiag} (bare) — toggles a diagnostics session for the running
 *       player, during which right-clicking a recruit analyzes it.</li>
 *   <li>{@code /vrarmorydiag dump} — writes the armory report of the nearest faction
 *       and reports where it was written.</li>
 *   <li>{@code /vrarmorydiag doctrine} — explains the nearest faction's gear picks and
 *       lists its measured production rates.</li>
 * </ul>
 */
public final class VrArmoryDiagCommand {

    private VrArmoryDiagCommand() {}

    /**
     * Delegates to the dispatcher overload, so both registration paths build the same tree.
     */
    public static void register(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The requires check sits on the root literal, so it guards dump and doctrine as well as
        // the bare form. The final executes belongs to the root, so it runs only when no
        // subcommand word follows.
        dispatcher.register(Commands.m_82127_("vrarmorydiag")
                .requires(src -> src.m_6761_(2))
                .then(Commands.m_82127_("dump")
                        .executes(ctx -> dump(ctx.getSource())))
                .then(Commands.m_82127_("doctrine")
                        .executes(ctx -> doctrine(ctx.getSource())))
                .executes(ctx -> {
                    CommandSourceStack source = ctx.getSource();
                    Entity entity = source.m_81373_();
                    // Console and command-block sources stop here because the session is stored
                    // under a player's UUID.
                    if (!(entity instanceof ServerPlayer player)) {
                        source.m_81352_(Component.m_237113_("Only a player can use this."));
                        return 0;
                    }
                    // toggle returns the state after flipping, so true means the session has just
                    // been switched on.
                    boolean nowActive = ArmoryDiagSession.toggle(player.m_20148_());
                    if (nowActive) {
                        source.m_288197_(() -> Component
                                        .m_237113_("Armory diagnostics ON — right-click any recruit to analyze it. "
                                                + "Run /vrarmorydiag again to turn it off.")
                                        .m_130940_(ChatFormatting.GREEN),
                                false);
                    } else {
                        source.m_288197_(() -> Component.m_237113_("Armory diagnostics OFF.")
                                        .m_130940_(ChatFormatting.GRAY),
                                false);
                    }
                    return 1;
                }));
    }

    /** {@code /vrarmorydiag doctrine}: explains the nearest faction's gear picks
     *  plus its measured per-economy-cycle production rates. */
    private static int doctrine(CommandSourceStack source) {
        ServerLevel level = source.m_81372_();
        VillageFaction faction = VillageFactionManager.getNearestFaction(
                level, BlockPos.m_274446_(source.m_81371_()));
        if (faction == null) {
            source.m_81352_(Component.m_237113_("No faction near here."));
            return 0;
        }
        // Only the melee soldier pick is explained. Other troop classes and kinds are not shown by
        // this command.
        source.m_288197_(() -> Component.m_237113_("§6Doctrine for " + faction.id), false);
        for (String line : VillageAutoGear.explain(
                level, faction, TroopClass.SOLDIER, TroopKind.MELEE)) {
            source.m_288197_(() -> Component.m_237113_(line), false);
        }
        source.m_288197_(() -> Component.m_237113_("§6Measured production (per economy cycle)"), false);
        // Rates are formatted with Locale.ROOT so the decimal separator is a dot on any server
        // locale. For example, an entry with value 3.456 is printed as its key followed by 3.46.
        List<String> rates = new ArrayList<>();
        for (Map.Entry<String, Double> e : faction.incomeRates.entrySet()) {
            rates.add(e.getKey() + " " + String.format(Locale.ROOT, "%.2f", e.getValue()));
        }
        // Each string starts with its key, so sorting the strings orders the output by key and
        // keeps it stable whatever the map's iteration order.
        Collections.sort(rates);
        // An empty rate map prints the fallback note instead of a blank line.
        source.m_288197_(() -> Component.m_237113_(rates.isEmpty()
                ? "§8none measured yet — the mines' declared seams are used instead"
                : "§7" + String.join(", ", rates)), false);
        return 1;
    }

    private static int dump(CommandSourceStack source) {
        ServerLevel level = source.m_81372_();
        VillageFaction faction = VillageFactionManager.getNearestFaction(
                level, BlockPos.m_274446_(source.m_81371_()));
        if (faction == null) {
            source.m_81352_(Component.m_237113_("No faction near here."));
            return 0;
        }
        // The result carries either a path or an error. A null path is treated as failure and the
        // error text is shown.
        ArmoryReport.Written written = ArmoryReport.buildAndWrite(level, faction, 2);
        if (written.path() == null) {
            source.m_81352_(Component.m_237113_("Could not write the report: " + written.error()));
            return 0;
        }
        // The path is put on its own line so it can be read and copied whole.
        source.m_288197_(() -> Component
                        .m_237113_("Armory report for " + faction.id + " written to:\n" + written.path())
                        .m_130940_(ChatFormatting.GREEN),
                false);
        return 1;
    }
}
