package com.example.villagerecruits.commands;

import com.example.villagerecruits.reve.ReveManager;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** /vrreve teleport — the "[Respawn on Reve]" button: takes the player to his living Reve. */
public final class VrReveCommand {
    private VrReveCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("vrreve")
            .then(Commands.m_82127_("teleport")
                .executes(ctx -> teleport(ctx.getSource()))));
    }

    private static int teleport(CommandSourceStack source) {
        ServerPlayer player = source.m_230896_();
        if (player == null) {
            source.m_81352_(Component.m_237113_("Only a player can teleport to Reve."));
            return 0;
        }
        int moved = ReveManager.teleportPlayer(player);
        if (moved == 0) source.m_81352_(Component.m_237113_("You have no living Reve to teleport to."));
        return moved;
    }
}
