package com.example.villagerecruits.commands;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.contracts.BountyManager;
import com.example.villagerecruits.contracts.ContractData;
import com.example.villagerecruits.contracts.FactionReputation;
import com.example.villagerecruits.contracts.RepReason;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.network.VRQueries;
import com.example.villagerecruits.sky.service.ServiceStations;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * Standing with the factions:
 *   /vrcontracts [standing]     → your standing with every faction
 *   /vrcontracts pardon &lt;player&gt; → a player faction's leader forgives a player: the debt is
 *                                 cleared, the bounty withdrawn and station trust restored
 */
public final class VrContractsCommand {

    private VrContractsCommand() {}

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("vrcontracts")
                .executes(ctx -> standing(ctx.getSource()))
                .then(Commands.m_82127_("standing").executes(ctx -> standing(ctx.getSource())))
                .then(Commands.m_82127_("pardon")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> pardon(ctx.getSource(), EntityArgument.m_91474_(ctx, "player"))))));
    }

    private static int standing(CommandSourceStack source) {
        ServerPlayer player = source.m_230896_();
        if (player == null) {
            source.m_81352_(Component.m_237113_("Only a player has standing."));
            return 0;
        }
        ContractData.ensureLoaded(source.m_81372_());
        Map<String, Integer> all = new TreeMap<>(FactionReputation.allFor(player.m_20148_()));
        if (all.isEmpty()) {
            source.m_288197_(() -> Component.m_237113_("§7You have no standing with any faction yet."), false);
            return 1;
        }
        int hostile = VRConfig.COMMON.REPUTATION_HOSTILE_BELOW.get();
        source.m_288197_(() -> Component.m_237113_("§6Your standing §7(barred at " + hostile + " or below):"), false);
        for (Map.Entry<String, Integer> e : all.entrySet()) {
            boolean barred = FactionReputation.isBarred(player.m_20148_(), e.getKey());
            source.m_288197_(() -> Component.m_237113_("  §f" + e.getKey() + " " + (e.getValue() < 0 ? "§c" : "§a") + e.getValue()
                    + (barred ? " §4BARRED" : "")), false);
        }
        return 1;
    }

    private static int pardon(CommandSourceStack source, ServerPlayer target) {
        ServerPlayer leader = source.m_230896_();
        String factionId = leader == null ? null : VRQueries.viewerId(leader);
        if (factionId == null || VillageFactionManager.isAiVillageFaction(factionId) || !VRQueries.isTeamLeader(leader)) {
            source.m_81352_(Component.m_237113_("Only a player faction's leader can pardon."));
            return 0;
        }
        ServerLevel level = source.m_81372_();
        ContractData.ensureLoaded(level);
        int before = FactionReputation.get(target.m_20148_(), factionId);
        if (before < 0) FactionReputation.add(level, target.m_20148_(), factionId, -before, RepReason.PARDON);
        int bounties = BountyManager.withdraw(level, factionId, target.m_20148_());
        ServiceStations.pardon(factionId, target.m_20148_());
        String name = target.m_36316_().getName();
        source.m_288197_(() -> Component.m_237113_("§a" + name + " is pardoned: standing " + before + " → "
                + FactionReputation.get(target.m_20148_(), factionId) + ", " + bounties
                + " bounty contract(s) withdrawn, station trust restored."), false);
        target.m_213846_(Component.m_237113_("§a" + factionId + " has pardoned you."));
        return 1;
    }
}
