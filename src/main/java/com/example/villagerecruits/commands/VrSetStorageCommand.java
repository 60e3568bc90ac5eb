package com.example.villagerecruits.commands;

import com.example.villagerecruits.economy.materials.PlayerStorageChest;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * /vrsetstorage add &lt;pos&gt; — designates the container at pos as storage of your faction's
 * nearest village: the fallback for a chest the claim does not cover.
 */
public final class VrSetStorageCommand {

    private VrSetStorageCommand() {}

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("vrsetstorage")
                .then(Commands.m_82127_("add")
                        .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                                .executes(ctx -> add(ctx.getSource(), BlockPosArgument.m_264582_(ctx, "pos"))))));
    }

    private static int add(CommandSourceStack source, BlockPos pos) {
        ServerPlayer player = source.m_230896_();
        if (player == null) {
            source.m_81352_(Component.m_237113_("Only a player can designate storage."));
            return 0;
        }
        VillageFaction faction = VillageFactionManager.getFactionForPlayer(player);
        if (faction == null) {
            source.m_81352_(Component.m_237113_("You are not in a faction."));
            return 0;
        }
        ServerLevel level = source.m_81372_();
        if (!(level.m_7702_(pos) instanceof Container)) {
            source.m_81352_(Component.m_237113_("There is no container at " + pos.m_123344_() + "."));
            return 0;
        }
        BlockPos center = VillageFactionManager.getNearestCenterOfFaction(level, faction, pos);
        if (center == null) {
            source.m_81352_(Component.m_237113_("Your faction holds no village."));
            return 0;
        }
        PlayerStorageChest.add(source.m_81377_(), center, pos);
        source.m_288197_(() -> Component.m_237113_("§aThe container at " + pos.m_123344_()
                + " is now storage of " + faction.id + "'s village at " + center.m_123344_() + "."), false);
        return 1;
    }
}
