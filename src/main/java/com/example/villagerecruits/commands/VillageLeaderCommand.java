package com.example.villagerecruits.commands;

import com.example.villagerecruits.diplomacy.LeaderHireManager;
import com.example.villagerecruits.diplomacy.LeaderInteractionManager;
import com.example.villagerecruits.rebellion.PlayerRebellionManager;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * {@code /village_leader ...} - the commands behind the buttons of the leader's
 * chat menu ({@link LeaderInteractionManager#openMenu}): food, village orders and
 * permissions, war requests, hiring troops and starting a rebellion. Every
 * subcommand hands the clicking player to the manager that answers him.
 */
public final class VillageLeaderCommand {

    private VillageLeaderCommand() {}

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("village_leader")
                .then(Commands.m_82127_("food")
                        .executes(ctx -> run(ctx, LeaderInteractionManager::giveFood)))
                .then(Commands.m_82127_("orders")
                        .executes(ctx -> run(ctx, LeaderInteractionManager::openOrders)))
                .then(Commands.m_82127_("autoattack")
                        .then(Commands.m_82129_("on", StringArgumentType.word())
                                .executes(ctx -> run(ctx, p -> LeaderInteractionManager.setAutoAttack(p,
                                        bool(ctx, "on"))))))
                .then(Commands.m_82127_("autoexpand")
                        .then(Commands.m_82129_("on", StringArgumentType.word())
                                .executes(ctx -> run(ctx, p -> LeaderInteractionManager.setAutoExpand(p,
                                        bool(ctx, "on"))))))
                .then(Commands.m_82127_("perms")
                        .executes(ctx -> run(ctx, LeaderInteractionManager::openPermissions)))
                .then(Commands.m_82127_("breakperm")
                        .then(Commands.m_82129_("player", StringArgumentType.word())
                                .then(Commands.m_82129_("on", StringArgumentType.word())
                                        .executes(ctx -> run(ctx, p -> LeaderInteractionManager.setBreakPermission(p,
                                                StringArgumentType.getString(ctx, "player"), bool(ctx, "on")))))))
                .then(Commands.m_82127_("chestperm")
                        .then(Commands.m_82129_("player", StringArgumentType.word())
                                .then(Commands.m_82129_("on", StringArgumentType.word())
                                        .executes(ctx -> run(ctx, p -> LeaderInteractionManager.setChestPermission(p,
                                                StringArgumentType.getString(ctx, "player"), bool(ctx, "on")))))))
                .then(Commands.m_82127_("warlist")
                        .executes(ctx -> run(ctx, LeaderInteractionManager::sendWarTargets)))
                .then(Commands.m_82127_("war")
                        .then(Commands.m_82129_("target", StringArgumentType.word())
                                .executes(ctx -> run(ctx, p -> LeaderInteractionManager.requestWar(p,
                                        StringArgumentType.getString(ctx, "target"))))))
                .then(Commands.m_82127_("hire")
                        .executes(ctx -> run(ctx, LeaderHireManager::openHireMenu))
                        .then(Commands.m_82129_("type", StringArgumentType.word())
                                .executes(ctx -> run(ctx, p -> LeaderHireManager.openGroupSelection(p,
                                        StringArgumentType.getString(ctx, "type"))))
                                .then(Commands.m_82129_("group", StringArgumentType.word())
                                        .executes(ctx -> run(ctx, p -> LeaderHireManager.hire(p,
                                                StringArgumentType.getString(ctx, "type"),
                                                StringArgumentType.getString(ctx, "group"))))
                                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(1))
                                                .executes(ctx -> run(ctx, p -> LeaderHireManager.hire(p,
                                                        StringArgumentType.getString(ctx, "type"),
                                                        StringArgumentType.getString(ctx, "group"),
                                                        IntegerArgumentType.getInteger(ctx, "count"))))))))
                .then(Commands.m_82127_("rebel")
                        .executes(ctx -> run(ctx, PlayerRebellionManager::requestRebellion))));
    }

    /** The buttons send {@code true}/{@code false}. */
    private static boolean bool(CommandContext<CommandSourceStack> ctx, String name) {
        return Boolean.parseBoolean(StringArgumentType.getString(ctx, name));
    }

    private static int run(CommandContext<CommandSourceStack> ctx, Consumer<ServerPlayer> action) {
        ServerPlayer player = ctx.getSource().m_230896_();
        if (player == null) {
            ctx.getSource().m_81352_(Component.m_237113_("Only a player can talk to a village leader."));
            return 0;
        }
        action.accept(player);
        return 1;
    }
}
