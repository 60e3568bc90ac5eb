/*
 * Adds a positive number of points to the faction that owns the village centre nearest the
 * command's position. It then marks the faction save data dirty and reports the new treasury
 * total.
 */
package com.example.villagerecruits.commands;

import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * {@code /vrgivepoints <amount>} - adds economy points to the treasury of the
 * faction owning the village centre nearest to you. Needs op level 2.
 */
public final class GivePointsCommand {

    private GivePointsCommand() {}

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("vrgivepoints")
                .requires(src -> src.m_6761_(2))
                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(1))
                        .executes(ctx -> give(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "amount")))));
    }

    private static int give(CommandSourceStack src, int amount) {
        ServerLevel level = src.m_81372_();
        VillageFaction f = VillageFactionManager.getFactionOwningNearestCenter(level, BlockPos.m_274446_(src.m_81371_()));
        if (f == null) {
            src.m_81352_(Component.m_237113_("No village faction found near you."));
            return 0;
        }
        // Points are added first and the save data is marked dirty afterwards, so the change is
        // written at the next world save instead of being lost on restart.
        f.addPoints(amount);
        VillageFactionSaveData.get(level).m_77762_();
        // The total is read after the addition, so it already includes the amount.
        src.m_288197_(() -> Component.m_237113_("§a+" + amount + " points to §f" + f.id
                + "§a. Treasury now: §f" + f.getPoints()), true);
        return 1;
    }
}
