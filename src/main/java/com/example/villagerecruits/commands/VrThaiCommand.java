/*
 * Registers /vrthai teleport, which passes the calling player to ThaiFlushManager.teleportPlayer
 * and returns its result as the command result; non-player sources get a failure message and 0.
 */
package com.example.villagerecruits.commands;

import com.example.villagerecruits.thaiflush.ThaiFlushManager;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class VrThaiCommand {
    /**
     * Only static members are used, so the class is never instantiated.
     */
    private VrThaiCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // No requires clause is set, so any source may run it.
        dispatcher.register(Commands.m_82127_("vrthai")
            .then(Commands.m_82127_("teleport")
                .executes(ctx -> teleport(ctx.getSource()))));
    }

    private static int teleport(CommandSourceStack source) {
        ServerPlayer player = source.m_230896_();
        if (player == null) {
            source.m_81352_(Component.m_237113_("Only a player can teleport to Thai_Flush."));
            return 0;
        }

        return ThaiFlushManager.teleportPlayer(player);
    }
}
