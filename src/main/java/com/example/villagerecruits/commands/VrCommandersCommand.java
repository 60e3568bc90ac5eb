package com.example.villagerecruits.commands;

import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.VillageCommanderManager;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.RegisterCommandsEvent;

/** /vrcommanders — the road-commander diagnosis of the nearest village. */
public final class VrCommandersCommand {

    private VrCommandersCommand() {}

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("vrcommanders")
                .requires(src -> src.m_6761_(2))
                .executes(ctx -> show(ctx.getSource())));
    }

    private static int show(CommandSourceStack source) {
        ServerLevel level = source.m_81372_();
        BlockPos here = BlockPos.m_274446_(source.m_81371_());
        VillageFaction faction = VillageFactionManager.getFactionOwningNearestCenter(level, here);
        if (faction == null) {
            source.m_81352_(Component.m_237113_("No village found nearby."));
            return 0;
        }
        BlockPos center = VillageFactionManager.getNearestCenterOfFaction(level, faction, here);
        for (String line : VillageCommanderManager.diagnose(level, faction, center)) {
            source.m_288197_(() -> Component.m_237113_(line), false);
        }
        return 1;
    }
}
