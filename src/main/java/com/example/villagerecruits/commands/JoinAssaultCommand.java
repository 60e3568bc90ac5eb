package com.example.villagerecruits.commands;

import com.example.villagerecruits.diplomacy.AssaultManager;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * {@code /village_join_assault <id>} - the command behind the [JOIN] button of an
 * assault announcement. The clicker (member or ally of the attacking faction)
 * joins the assault and is teleported with it; see {@link AssaultManager#join}.
 */
public final class JoinAssaultCommand {

    private JoinAssaultCommand() {}

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("village_join_assault")
                .then(Commands.m_82129_("id", IntegerArgumentType.integer())
                        .executes(ctx -> join(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "id")))));
    }

    private static int join(CommandSourceStack src, int id) {
        ServerPlayer player = src.m_230896_();
        if (player == null) {
            src.m_81352_(Component.m_237113_("Only a player can join an assault."));
            return 0;
        }
        AssaultManager.join(player, id);
        return 1;
    }
}
