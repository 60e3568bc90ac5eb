package com.example.villagerecruits.commands;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * /vrpurgeghosts [confirm] — AI (village_) faction records that own no claim in this world.
 * Bare it is a dry run that lists them; with confirm they are deleted. Player factions and
 * rebels are never purged.
 */
public final class VrPurgeGhostsCommand {

    private VrPurgeGhostsCommand() {}

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("vrpurgeghosts")
                .requires(src -> src.m_6761_(2))
                .executes(ctx -> purge(ctx.getSource(), false))
                .then(Commands.m_82127_("confirm").executes(ctx -> purge(ctx.getSource(), true))));
    }

    private static int purge(CommandSourceStack source, boolean confirm) {
        ServerLevel level = source.m_81377_().m_129783_();
        List<String> ghosts = new ArrayList<>();
        synchronized (VillageFactionManager.FACTION_LOCK) {
            for (VillageFaction f : VillageFactionManager.getAllFactions()) {
                if (!f.id.startsWith("village_") || f.id.startsWith("village_rebel_")) continue;
                if (VillageClaimIntegration.getCentersForFaction(level, f.id).isEmpty()) ghosts.add(f.id);
            }
            if (confirm) {
                for (String id : ghosts) VillageFactionManager.getFactions().remove(id);
                if (!ghosts.isEmpty()) VillageFactionSaveData.get(level).m_77762_();
            }
        }
        if (ghosts.isEmpty()) {
            source.m_288197_(() -> Component.m_237113_("§aNo ghost faction records."), false);
            return 1;
        }
        source.m_288197_(() -> Component.m_237113_((confirm ? "§cDeleted " : "§6Would delete ")
                + ghosts.size() + " AI record(s) owning no claim:"), confirm);
        for (String id : ghosts) source.m_288197_(() -> Component.m_237113_("  §8• §7" + id), false);
        if (!confirm) {
            source.m_288197_(() -> Component.m_237113_("§7Run §f/vrpurgeghosts confirm§7 to delete them."), false);
        }
        return 1;
    }
}
