package com.example.villagerecruits.commands;

import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.special.SpecialFactionManager;
import com.example.villagerecruits.special.SpecialFactionRegistry;
import com.example.villagerecruits.special.SpecialFactionType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * Testing special factions without waiting on the specialFactionChance roll:
 *   /vrspecial                → the special types and their weights
 *   /vrspecial next &lt;type&gt;    → the next new village is founded as that type
 *   /vrspecial convert &lt;type&gt; → the nearest village becomes that type now
 */
public final class VrSpecialCommand {

    private VrSpecialCommand() {}

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("vrspecial")
                .requires(src -> src.m_6761_(2))
                .executes(ctx -> list(ctx.getSource()))
                .then(Commands.m_82127_("next")
                        .then(Commands.m_82129_("type", StringArgumentType.greedyString())
                                .executes(ctx -> next(ctx.getSource(), StringArgumentType.getString(ctx, "type")))))
                .then(Commands.m_82127_("convert")
                        .then(Commands.m_82129_("type", StringArgumentType.greedyString())
                                .executes(ctx -> convert(ctx.getSource(), StringArgumentType.getString(ctx, "type"))))));
    }

    private static int list(CommandSourceStack source) {
        source.m_288197_(() -> Component.m_237113_("§6Special faction types:"), false);
        for (SpecialFactionType t : SpecialFactionRegistry.all()) {
            source.m_288197_(() -> Component.m_237113_("  §f" + t.id() + " §7weight=" + t.weight()
                    + (t.isAvailable() ? "" : " §c(unavailable)")), false);
        }
        return 1;
    }

    private static SpecialFactionType type(CommandSourceStack source, String id) {
        SpecialFactionType type = SpecialFactionRegistry.byId(id);
        if (type == null) source.m_81352_(Component.m_237113_("Unknown special type: " + id));
        return type;
    }

    private static int next(CommandSourceStack source, String id) {
        SpecialFactionType type = type(source, id);
        if (type == null) return 0;
        SpecialFactionManager.armNext(type);
        source.m_288197_(() -> Component.m_237113_("§aThe next new village will be founded as §f" + type.id()), true);
        return 1;
    }

    private static int convert(CommandSourceStack source, String id) {
        SpecialFactionType type = type(source, id);
        if (type == null) return 0;
        ServerLevel level = source.m_81372_();
        VillageFaction faction = VillageFactionManager.getFactionOwningNearestCenter(level, BlockPos.m_274446_(source.m_81371_()));
        if (faction == null) {
            source.m_81352_(Component.m_237113_("No village found nearby."));
            return 0;
        }
        SpecialFactionManager.assign(level, faction, type);
        source.m_288197_(() -> Component.m_237113_("§a" + faction.id + " is now §f" + faction.specialName
                + " §7(" + type.id() + ")"), true);
        return 1;
    }
}
