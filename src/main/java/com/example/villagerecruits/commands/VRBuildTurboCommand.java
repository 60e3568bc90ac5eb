/*
 * Adds an operator-only command (permission level 2) that finds the faction owning the village
 * centre nearest the caller and passes it to the builder manager's boost. Whatever text the
 * manager returns is shown to the caller as success.
 */
package com.example.villagerecruits.commands;

import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.workers.VillageBuilderManager;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * {@code /vrbuildturbo} - the nearest village's builder runs extra AI steps every
 * tick (builderTurboSteps, within builderTurboBudgetMs) for builderTurboDurationTicks;
 * running it again refreshes the boost. See {@link VillageBuilderManager#turboNearest}.
 */
public final class VRBuildTurboCommand {

    private VRBuildTurboCommand() {}

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("vrbuildturbo")
                .requires(src -> src.m_6761_(2))
                .executes(ctx -> turbo(ctx.getSource())));
    }

    private static int turbo(CommandSourceStack src) {
        ServerLevel level = src.m_81372_();
        VillageFaction f = VillageFactionManager.getFactionOwningNearestCenter(level, BlockPos.m_274446_(src.m_81371_()));
        // A null from turboNearest is handled the same way as a missing faction. Both cases fall
        // into the single "no village" error below and give the command result 0.
        String result = f == null ? null : VillageBuilderManager.turboNearest(level, f);
        if (result == null) {
            src.m_81352_(Component.m_237113_("No village with a centre found near you."));
            return 0;
        }
        // The true flag lets the success line also reach other operators and the server log.
        src.m_288197_(() -> Component.m_237113_(result), true);
        return 1;
    }
}
