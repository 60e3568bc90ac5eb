/*
 * Registers a command, limited to permission level 2, that prints each line of the garrison sleep
 * report for the caller's block position in the caller's level, one chat line per report line.
 */
package com.example.villagerecruits.commands;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * /vrsleep — operator diagnostic: prints the garrison sleep report for the
 * villages around the caller's position.
 */
public class VRSleepCommand {

    public static void register(RegisterCommandsEvent event) {
        // Event-based registration forwards to the dispatcher overload, so both registration paths
        // build the same command tree.
        register(event.getDispatcher());
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("vrsleep")
                   .requires(src -> src.m_6761_(2))
                .executes(ctx -> {
                    ServerPlayer p = ctx.getSource().m_230896_();
                    // Without a player there is no position to report around, so the command fails
                    // with 0.
                    if (p == null) {
                        ctx.getSource().m_81352_(
                                Component.m_237113_("Run this in the world, near a village."));
                        return 0;
                    }
                    // The caller's own level is used here, so the report covers whichever
                    // dimension the player stands in.
                    ServerLevel lv = ctx.getSource().m_81372_();
                    for (String line
                            : com.example.villagerecruits.sleep.GarrisonSleepManager
                                    .report(lv, p.m_20183_())) {
                        // Each report line is sent as its own message; false keeps it from being
                        // relayed to other operators.
                        ctx.getSource().m_288197_(
                                () -> Component.m_237113_(line), false);
                    }
                    return 1;
                }));
    }
}
