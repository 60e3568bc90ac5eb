package com.example.villagerecruits.commands;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * {@code /village_center} - the village centre of the claim you stand in and the
 * faction owning it, or else the nearest village centre and its distance.
 */
public final class VillageCenterCommand {

    private VillageCenterCommand() {}

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("village_center")
                .executes(ctx -> show(ctx.getSource())));
    }

    private static int show(CommandSourceStack src) {
        ServerLevel level = src.m_81372_();
        BlockPos at = BlockPos.m_274446_(src.m_81371_());
        BlockPos center = VillageClaimIntegration.getClaimCenterAt(level, at);
        if (center != null) {
            String owner = VillageClaimIntegration.getFactionIdAt(level, at);
            src.m_288197_(() -> Component.m_237113_("§eYou are in the claim of §f" + owner
                    + "§e, village centre at §f" + center.m_123344_()
                    + " §7(" + (int) Math.sqrt(center.m_123331_(at)) + "m away)"), false);
            return 1;
        }
        VillageFaction f = VillageFactionManager.getFactionOwningNearestCenter(level, at);
        BlockPos nearest = f == null ? null : VillageFactionManager.getNearestCenterOfFaction(level, f, at);
        if (nearest == null) {
            src.m_81352_(Component.m_237113_("No village centre found."));
            return 0;
        }
        src.m_288197_(() -> Component.m_237113_("§7You are in no village claim. Nearest village centre: §f"
                + nearest.m_123344_() + " §7of §f" + f.id
                + " §7(" + (int) Math.sqrt(nearest.m_123331_(at)) + "m away)"), false);
        return 1;
    }
}
