/*
 * Prints an operator report on the reinforcement columns stored in TroopColumnData for the
 * source's level. list reads the column list once and asks each column for its position at the
 * current time. It measures that position against the caller and prints one line per column.
 * Warnings follow for a column still abstract inside the reveal radius or raised with no men.
 * Nothing is changed.
 */
package com.example.villagerecruits.commands;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.TroopColumnData;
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
 * {@code /vrcolumns} - lists every reinforcement column on the road and
 * whether its party is STANDING or travelling ON PAPER.
 *
 * Walk toward a column and step inside the troop column reveal radius:
 * it should flip from ON PAPER to STANDING.
 */
public final class TroopColumnWatchCommand {

    private TroopColumnWatchCommand() {}

    public static void register(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("vrcolumns")
                .requires(src -> src.m_6761_(2))
                .executes(ctx -> list(ctx.getSource())));
    }

    private static int list(CommandSourceStack src) {
        ServerLevel level = src.m_81372_();
        TroopColumnData data = TroopColumnData.get(level);

        if (data.columns.isEmpty()) {
            src.m_243053_(Component.m_237113_(
                    "No troop columns on the road. One is raised whenever a "
                            + "village reinforces another (map menu \"Move troops\", "
                            + "or the AI auto-balance).").m_130940_(ChatFormatting.GRAY));
            return 0;
        }

        long now = level.m_46467_();
        // Non-player sources fall back to a fixed constant position, so away and the reveal
        // warning are measured from that point.
        BlockPos eye = src.m_81373_() instanceof ServerPlayer p ? p.m_20183_() : BlockPos.f_121853_;

        src.m_243053_(Component.m_237113_(
                data.columns.size() + " column(s) on the march")
                .m_130940_(ChatFormatting.GOLD));

        for (TroopColumnData.Column c : data.columns) {
            BlockPos at = c.at(now);
            int away = (int) Math.sqrt(at.m_123331_(eye));
            // Ticks are converted to seconds and clamped at zero. For example, 45 ticks left shows
            // 2s, and an overdue column shows 0s rather than a negative count.
            long left = Math.max(0L, (c.arriveTick - now) / 20L);
            boolean standing = c.party.isMaterialised();

            StringBuilder line = new StringBuilder();
            line.append("§e").append(c.factionID);
            // Loan columns also name the host faction they are lent to.
            if (c.isLoan()) line.append(" §d-> loan to ").append(c.hostFactionID);
            line.append("§7 at ").append(at.m_123341_()).append(",").append(at.m_123343_())
                    .append(" (").append(away).append("b away)")
                    .append(" -> ").append(c.destination.m_123341_()).append(",")
                    .append(c.destination.m_123343_())
                    .append(" | ").append(left).append("s left")
                    .append(" | men ").append(c.party.size()).append("/").append(c.party.raised)
                    .append(standing ? " | §aSTANDING" : " | §bON PAPER");
            if (c.recalled) line.append(" §c| RECALLED");

            src.m_243053_(Component.m_237113_(line.toString()));

            double reveal = VRConfig.COMMON.TROOP_COLUMN_REVEAL_RADIUS.get();
            // away is truncated to whole blocks before the comparison, so with a radius of 32 a
            // column 32.9 blocks off counts as inside. The warning is skipped when the paper list
            // is empty, because then nobody is waiting to be stood up.
            if (!standing && away <= reveal && !c.party.paper.isEmpty()) {
                src.m_243053_(Component.m_237113_(
                        "  ^ within " + (int) reveal + " blocks and STILL on paper - the men are not being stood up (check TroopColumnManager.tick is scheduled)")
                        .m_130940_(ChatFormatting.RED));
            }
            // This warning is printed in addition to the column's line, whether or not the reveal
            // warning fired.
            if (c.party.raised == 0) {
                src.m_243053_(Component.m_237113_(
                        "  ^ raised NOBODY - the sending village had no soldiers to spare above troopmove.minGarrison")
                        .m_130940_(ChatFormatting.RED));
            }
        }

        src.m_243053_(Component.m_237113_(
                "Columns are walked every 20 ticks.").m_130940_(ChatFormatting.DARK_GRAY));
        // Returns the number of columns listed, or 0 when none are on the road.
        return data.columns.size();
    }
}
