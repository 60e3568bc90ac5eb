package com.example.villagerecruits.commands;

import com.example.villagerecruits.command.CommandLog;
import com.mojang.brigadier.CommandDispatcher;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * {@code /vrfront} — the command decisions recorded near you.
 *
 * <p>{@code vrfront} alone reports what {@link CommandLog} holds within
 * {@link #RADIUS} blocks. {@code vrfront on} and {@code vrfront off} switch the
 * recording, which is off by default; switching it off discards what was recorded.
 */
public final class VrFrontCommand {

    private VrFrontCommand() {}

    /** How far from the command's player entries are listed. */
    private static final int RADIUS = 192;

    /** Registers the command from a command-registration event. */
    public static void register(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /** Registers the command on the given dispatcher. */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("vrfront")
                .requires(src -> src.m_6761_(2))
                // Bare `vrfront` PRINTS — nothing is started by checking.
                .executes(ctx -> show(ctx.getSource()))
                .then(Commands.m_82127_("on"). executes(ctx -> set(ctx.getSource(), true)))
                .then(Commands.m_82127_("off").executes(ctx -> set(ctx.getSource(), false))));
    }

    private static int set(CommandSourceStack src, boolean on) {
        CommandLog.setWatching(on);
        src.m_243053_(Component.m_237113_(on
                        ? "Recording command decisions near players. Run /vrfront to read them back."
                        : "Stopped recording. What was recorded has been discarded.")
                .m_130940_(on ? ChatFormatting.GREEN : ChatFormatting.GRAY));
        return 1;
    }

    private static int show(CommandSourceStack src) {
        if (!CommandLog.watching()) {
            src.m_243053_(Component.m_237113_(
                            "Not recording. Run /vrfront on first - it is off by default so a "
                                    + "server nobody is watching does not pay for it.")
                    .m_130940_(ChatFormatting.GRAY));
            return 0;
        }
        ServerLevel level = src.m_81372_();
        BlockPos eye = src.m_81373_() instanceof ServerPlayer p ? p.m_20183_() : BlockPos.f_121853_;

        List<CommandLog.Entry> lines = CommandLog.near(eye, RADIUS);
        if (lines.isEmpty()) {
            src.m_243053_(Component.m_237113_(
                            "Nothing decided within " + RADIUS + " blocks yet. "
                                    + "Orders are given when a village or a war party can actually "
                                    + "SEE an enemy, so stand near a fight.")
                    .m_130940_(ChatFormatting.GRAY));
            return 0;
        }

        long now = level.m_46467_();
        src.m_243053_(Component.m_237113_("The nearest fighting, in order:")
                .m_130940_(ChatFormatting.GOLD));
        for (CommandLog.Entry e : lines) {
            long agoSeconds = Math.max(0, (now - e.gameTime()) / 20);
            src.m_243053_(Component.m_237113_("\u00a78-" + agoSeconds + "s \u00a7b"
                    + e.side() + "\u00a77 " + e.text()));
        }
        return lines.size();
    }
}
