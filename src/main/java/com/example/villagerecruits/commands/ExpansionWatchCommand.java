/*
 * Prints an operator report of the expansion parties held in VillageExpansionData for the source's
 * level. register wires the vrexpansions literal to list. list reads the pending list once and
 * measures each entry's target against the caller's position. It then writes one summary line per
 * party, plus warnings for parties raised with nobody, parties with elites, and parties still
 * abstract inside the reveal radius. The pending data and both config values are only read, never
 * changed.
 */
package com.example.villagerecruits.commands;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.VillageExpansionData;
import com.example.villagerecruits.economy.AbstractRecruit;
import com.example.villagerecruits.expansion.SettlerParty;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * {@code /vrexpansions} - lists every expansion party in flight and whether
 * it is travelling ON PAPER or STANDING (materialised), with its owner,
 * destination, distance and time remaining.
 *
 * <p>Walk to an entry's destination and step inside the settler reveal
 * radius: it should flip from {@code ON PAPER} to {@code STANDING}. Walk back
 * out and it should flip back.</p>
 */
public final class ExpansionWatchCommand {

    private ExpansionWatchCommand() {}

    /**
     * Forge entry point that delegates to the dispatcher overload, so both registration paths
     * build the same command tree.
     */
    public static void register(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("vrexpansions")
                .requires(src -> src.m_6761_(2))
                .executes(ctx -> list(ctx.getSource())));
    }

    /**
     * Returns the number of pending expansions, or 0 when the list is empty and only the hint line
     * is printed.
     */
    private static int list(CommandSourceStack src) {
        ServerLevel level = src.m_81372_();
        VillageExpansionData data = VillageExpansionData.get(level);

        if (data.pending.isEmpty()) {
            src.m_243053_(Component.m_237113_(
                    "No expansions in progress. Start one with "
                            + "/village_force_expand delayed").m_130940_(ChatFormatting.GRAY));
            return 0;
        }

        // A player is measured from their block position. Any other source, such as the console,
        // falls back to a fixed constant position, so its distances and the reveal warning are
        // relative to that point rather than to anyone in the world.
        BlockPos from = src.m_81373_() instanceof ServerPlayer p ? p.m_20183_() : BlockPos.f_121853_;
        double reveal = VRConfig.COMMON.EXPANSION_SETTLER_REVEAL_RADIUS.get();
        boolean abstractOn = VRConfig.COMMON.EXPANSION_ABSTRACT_SETTLERS.get();

        src.m_243053_(Component.m_237113_(
                "Expansions in progress: " + data.pending.size()
                        + "   (travelling settlers: " + (abstractOn ? "ON" : "OFF")
                        + ", reveal radius " + (int) reveal + ")")
                .m_130940_(ChatFormatting.GOLD));

        long now = level.m_46467_();
        for (VillageExpansionData.Pending e : data.pending) {
            double dist = Math.sqrt(e.target.m_123331_(from));
            // Dividing the tick difference by 20 gives whole seconds, truncated toward zero. For
            // example, 2,410 ticks left shows 120s, while 19 ticks left or any overdue, negative
            // value gives 0 or less and prints "due now".
            long left = (e.readyTime - now) / 20L;
            VillageFaction f = VillageFactionManager.getFaction(e.factionID);
            // The special name with the id in brackets is used only when the faction is found and
            // has a non-empty special name. Otherwise the bare id is printed, so a faction id the
            // manager no longer knows still shows up.
            String owner = (f != null && f.specialName != null && !f.specialName.isEmpty())
                    ? f.specialName + " (" + e.factionID + ")" : e.factionID;

            boolean standing = SettlerParty.isMaterialised(e);
            String state = standing ? "§aSTANDING (" + e.settlers.size() + " bodies)" : "§bON PAPER";

            // The party figure is SettlerParty.size over e.raised. For example, 3/5 means three
            // settlers are counted now against five raised.
            src.m_243053_(Component.m_237113_(
                    "§f" + owner + "§7 -> " + e.target.m_123341_() + " " + e.target.m_123343_()
                            + "  §8| §7" + (int) dist + "m away  §8| §7"
                            + (left > 0 ? left + "s left" : "due now")
                            + "  §8| §7party §f" + SettlerParty.size(e) + "§8/" + e.raised
                            + "§8 (" + state + "§8)"));

            if (e.raised == 0) {
                src.m_243053_(Component.m_237113_(
                        "   §7This expedition set out with NOBODY - the origin had no men to spare. "
                                + "It still founds the village, but nothing defends the site."));
            }

            // Elites are counted over e.party only, whether or not the party is currently
            // standing.
            int elites = 0;
            for (AbstractRecruit r : e.party) if (r.isElite()) elites++;
            if (elites > 0) {
                src.m_243053_(Component.m_237113_(
                        "   §e" + elites + " elite§8 among the settlers on paper"));
            }

            // A party inside the reveal radius should already be standing.
            if (abstractOn && dist <= reveal && !standing) {
                src.m_243053_(Component.m_237113_(
                        "   §cYou are inside the reveal radius but they are still on paper. "
                                + "The site chunk may not be entity-ticking yet.")
                        .m_130940_(ChatFormatting.RED));
            }
        }

        // The hint uses 1.5 times the reveal radius, truncated to an int. For example, a radius of
        // 48 prints 72 blocks.
        src.m_243053_(Component.m_237113_(
                "Walk to a site and back out past " + (int) (reveal * 1.5)
                        + " blocks: the party should flip STANDING <-> ON PAPER.")
                .m_130940_(ChatFormatting.DARK_GRAY));
        return data.pending.size();
    }
}
