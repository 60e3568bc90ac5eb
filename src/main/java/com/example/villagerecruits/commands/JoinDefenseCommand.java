package com.example.villagerecruits.commands;

import com.example.villagerecruits.diplomacy.DefenseManager;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * {@code /village_join_defense <id>} - the command behind the [DEFEND] button of a
 * village-under-attack announcement. The clicker (member or ally of the defending
 * faction) is teleported to the village with his nearby recruits; see {@link DefenseManager#join}.
 */
public final class JoinDefenseCommand {

    private JoinDefenseCommand() {}

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("village_join_defense")
                .then(Commands.m_82129_("id", IntegerArgumentType.integer())
                        .executes(ctx -> join(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "id")))));
    }

    private static int join(CommandSourceStack src, int id) {
        ServerPlayer player = src.m_230896_();
        if (player == null) {
            src.m_81352_(Component.m_237113_("Only a player can join a defense."));
            return 0;
        }
        DefenseManager.join(player, id);
        return 1;
    }
}
