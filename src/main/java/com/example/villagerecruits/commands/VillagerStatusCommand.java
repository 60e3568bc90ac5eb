package com.example.villagerecruits.commands;

import com.example.villagerecruits.economy.PopulationCap;
import com.example.villagerecruits.economy.VillagePopulationLedger;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * {@code /vrvillagers} - the villagers of the village centre nearest to you: its
 * population (counted when the village is loaded, from the ledger when it is not),
 * its population cap and beds, the villagers fit for the militia and the recruits
 * still pending.
 */
public final class VillagerStatusCommand {

    private VillagerStatusCommand() {}

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("vrvillagers")
                .executes(ctx -> show(ctx.getSource())));
    }

    private static int show(CommandSourceStack src) {
        ServerLevel level = src.m_81372_();
        BlockPos at = BlockPos.m_274446_(src.m_81371_());
        VillageFaction f = VillageFactionManager.getFactionOwningNearestCenter(level, at);
        BlockPos center = f == null ? null : VillageFactionManager.getNearestCenterOfFaction(level, f, at);
        if (center == null) {
            src.m_81352_(Component.m_237113_("No village found near you."));
            return 0;
        }
        boolean online = VillagePopulationLedger.isOnline(level, center);
        int population = VillagePopulationLedger.population(level, f, center);
        src.m_288197_(() -> Component.m_237113_("§eVillagers of " + f.id + " §7@ " + center.m_123344_()
                + (online ? " §a(loaded - counted)" : " §7(not loaded - ledger)")
                + "\n§7Population: §f" + population + "§7/§f" + PopulationCap.villageCap(f, center)
                + " §7| Beds: §f" + f.getBedLedger(center)
                + "\n§7Militia eligible: §f" + f.getMilitiaEligible(center)
                + " §7| Pending recruits: §f" + f.getPendingRecruits(center)), false);
        return population;
    }
}
