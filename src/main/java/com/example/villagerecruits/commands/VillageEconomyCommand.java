package com.example.villagerecruits.commands;

import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * {@code /village_economy} - the economy of the faction owning the village centre
 * nearest to you: treasury, expansion and construction funds, workers and the
 * materials in stock.
 */
public final class VillageEconomyCommand {

    private VillageEconomyCommand() {}

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("village_economy")
                .executes(ctx -> show(ctx.getSource())));
    }

    private static int show(CommandSourceStack src) {
        VillageFaction f = VillageFactionManager.getFactionOwningNearestCenter(src.m_81372_(),
                BlockPos.m_274446_(src.m_81371_()));
        if (f == null) {
            src.m_81352_(Component.m_237113_("No village faction found near you."));
            return 0;
        }
        StringBuilder materials = new StringBuilder();
        for (Map.Entry<ResourceFamily, Integer> e : f.materials.entrySet()) {
            if (e.getValue() > 0) materials.append(" §7").append(e.getKey().name()).append(": §f").append(e.getValue());
        }
        src.m_288197_(() -> Component.m_237113_("§e═══ Economy of " + f.id + " ═══"
                + "\n§7Treasury: §f" + f.getPoints()
                + " §7| Expansion fund: §f" + f.expansionPoints
                + " §7| Construction fund: §f" + f.constructionPoints
                + "\n§7Workers: §f" + f.getWorkers()
                + (f.cheatMode ? " §d(cheat mode: everything is free)" : "")
                + "\n§7Materials:" + (materials.length() == 0 ? " §fnone" : materials.toString())), false);
        return 1;
    }
}
