/*
 * Looks up the faction that owns the village centre nearest the command's position. It then hands
 * that faction's ID, its nearest centre and a duration to VillageBoostManager.start. Returns 0
 * with an error when no faction is found.
 */
package com.example.villagerecruits.commands;

import com.example.villagerecruits.economy.VillageBoostManager;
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
 * {@code /vrboost <seconds>} - starts a growth boost for the faction owning the
 * village centre nearest to you; {@link VillageBoostManager} announces it and
 * ends it when the time is up.
 */
public final class VRBoostCommand {

    private VRBoostCommand() {}

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("vrboost")
                .requires(src -> src.m_6761_(2))
                .then(Commands.m_82129_("seconds", IntegerArgumentType.integer(1))
                        .executes(ctx -> boost(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "seconds")))));
    }

    private static int boost(CommandSourceStack src, int seconds) {
        ServerLevel level = src.m_81372_();
        BlockPos at = BlockPos.m_274446_(src.m_81371_());
        VillageFaction f = VillageFactionManager.getFactionOwningNearestCenter(level, at);
        if (f == null) {
            src.m_81352_(Component.m_237113_("No village faction found near you."));
            return 0;
        }
        // The faction is chosen first and the centre second, as the centre of that faction nearest
        // the same position, so with several centres the boost uses the closest one.
        VillageBoostManager.start(level, f.id, VillageFactionManager.getNearestCenterOfFaction(level, f, at), seconds);
        // The true flag broadcasts the message to other operators as well.
        src.m_288197_(() -> Component.m_237113_("§aGrowth boost started for §f" + f.id + "§a: " + seconds + "s."), true);
        return 1;
    }
}
