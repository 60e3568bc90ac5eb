package com.example.villagerecruits.commands;

import com.example.villagerecruits.expansion.VillageExpansionManager;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * {@code /village_force_expand} - the nearest village founds a new village at once,
 * without paying the expansion cost; {@code /village_force_expand delayed} sends
 * the settlers out the normal way, to arrive after the expansion delay (watch
 * them with {@code /vrexpansions}). Every step of the search is reported.
 */
public final class ForceExpansionCommand {

    private ForceExpansionCommand() {}

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("village_force_expand")
                .requires(src -> src.m_6761_(2))
                .executes(ctx -> expand(ctx.getSource(), true))
                .then(Commands.m_82127_("delayed")
                        .executes(ctx -> expand(ctx.getSource(), false))));
    }

    private static int expand(CommandSourceStack src, boolean immediate) {
        ServerLevel level = src.m_81372_();
        BlockPos at = BlockPos.m_274446_(src.m_81371_());
        VillageFaction faction = VillageFactionManager.getFactionOwningNearestCenter(level, at);
        if (faction == null) {
            src.m_81352_(Component.m_237113_("No nearby village found."));
            return 0;
        }
        boolean ok = VillageExpansionManager.forceExpansionForFaction(level, faction, immediate,
                line -> src.m_288197_(() -> Component.m_237113_("§7" + line), false));
        if (!ok) {
            src.m_81352_(Component.m_237113_("Expansion of " + faction.id + " could not be started."));
            return 0;
        }
        src.m_288197_(() -> Component.m_237113_(immediate
                ? "§aForced expansion of " + faction.id + " completed."
                : "§aForced expansion of " + faction.id + " under way - /vrexpansions to watch it."), true);
        return 1;
    }
}
