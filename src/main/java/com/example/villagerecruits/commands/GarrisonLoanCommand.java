/*
 * Lets any player list and recall soldiers loaned between factions; no requires check is applied.
 * Both subcommands first resolve the caller's faction through factionOf, which reports its own
 * error and returns null on failure. list walks every other faction's centres to count the
 * caller's men stationed there, then asks GarrisonLoans who is lending to the caller. recall
 * passes a leader's request to GarrisonLoans.recall.
 */
package com.example.villagerecruits.commands;

import com.example.villagerecruits.diplomacy.LeaderInteractionManager;
import com.example.villagerecruits.economy.AbstractRecruit;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.party.GarrisonLoans;
import com.mojang.brigadier.CommandDispatcher;

import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * {@code /vrloans} - shows the men your faction has lent to allies and the
 * allies garrisoning your villages; {@code /vrloans recall} lets your
 * faction's leader bring your men home.
 */
public final class GarrisonLoanCommand {

    private GarrisonLoanCommand() {}

    public static void register(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("vrloans")
                .executes(ctx -> list(ctx.getSource()))
                .then(Commands.m_82127_("recall")
                        .executes(ctx -> recall(ctx.getSource()))));
    }

    /**
     * Returns the team name only when it matches a registered village faction. A non-player source
     * gets the player-only message. A player with no team, or whose team is not a faction, gets
     * the not-in-a-faction message. Both cases return null.
     */
    private static String factionOf(CommandSourceStack src) {
        if (src.m_81373_() instanceof ServerPlayer p) {
            var team = p.m_5647_();
            if (team != null && VillageFactionManager.getFaction(team.m_5758_()) != null)
                return team.m_5758_();
        } else {
            src.m_243053_(Component.m_237113_("Only a player has a faction to lend from.").m_130940_(ChatFormatting.RED));
            return null;
        }
        src.m_243053_(Component.m_237113_("You are not in a faction.").m_130940_(ChatFormatting.RED));
        return null;
    }

    private static int list(CommandSourceStack src) {
        String me = factionOf(src);
        if (me == null) return 0;
        ServerLevel level = src.m_81372_();
        int total = 0;

        src.m_243053_(Component.m_237113_("Men " + me + " has lent to allies")
                .m_130940_(ChatFormatting.GOLD));
        // Outgoing loans skip the caller's own faction and null entries, and each centre holding
        // any of the caller's men adds one line. For example, 4 men at one centre and 2 at another
        // give two lines and a total of 6.
        for (VillageFaction host : VillageFactionManager.getAllFactions()) {
            if (host == null || host.id == null || host.id.equals(me)) continue;
            for (BlockPos centre : VillageFactionManager.getAllCentersOfFaction(host)) {
                List<AbstractRecruit> lent = GarrisonLoans.at(host, centre, me);
                if (lent.isEmpty()) continue;
                total += lent.size();
                src.m_243053_(Component.m_237113_("§e" + lent.size()
                        + "§7 in §f" + host.id + "§7 at " + centre.m_123341_() + "," + centre.m_123343_()));
            }
        }

        // And the other direction: allies lending men to your villages.
        VillageFaction mine = VillageFactionManager.getFaction(me);
        // Maps each lending faction id to a count. These counts are printed but never added to
        // total.
        Map<String, Integer> lenders = GarrisonLoans.lendersTo(mine);
        if (!lenders.isEmpty()) {
            src.m_243053_(Component.m_237113_("Allies garrisoning your villages")
                    .m_130940_(ChatFormatting.GOLD));
            for (var e : lenders.entrySet())
                src.m_243053_(Component.m_237113_("§e" + e.getValue() + "§7 from §f" + e.getKey()));
        }

        if (total == 0 && lenders.isEmpty()) {
            src.m_243053_(Component.m_237113_("Nobody is lent out and nobody is lending to you.")
                    .m_130940_(ChatFormatting.GRAY));
            return 0;
        }
        src.m_243053_(Component.m_237113_(
                "/vrloans recall marches your men home. Ones still on the road finish what they were sent to do first.")
                .m_130940_(ChatFormatting.DARK_GRAY));
        // Only men lent out are counted, so a faction that is just hosting allies gets 0 even
        // though lines were printed.
        return level == null ? 0 : total;
    }

    private static int recall(CommandSourceStack src) {
        String me = factionOf(src);
        if (me == null) return 0;
        // factionOf has already turned away non-players, so this check mostly binds p for the
        // leader test. Failing either part gives the same leader-only message.
        if (!(src.m_81373_() instanceof ServerPlayer p)
                || !LeaderInteractionManager.isFactionLeader(p, me)) {
            src.m_243053_(Component.m_237113_("Only your faction's leader can recall its soldiers.")
                    .m_130940_(ChatFormatting.RED));
            return 0;
        }
        // The returned count of soldiers moved is also the command result; when it is 0, the
        // explanatory message is shown instead of a count.
        int moved = GarrisonLoans.recall(src.m_81372_(), me, null);
        if (moved > 0)
            src.m_243053_(Component.m_237113_("§a" + moved + " soldier(s) are marching home."));
        else
            src.m_243053_(Component.m_237113_(
                    "§7Nobody had arrived anywhere to recall. Any column still on the road will turn round once it gets there."));
        return moved;
    }
}
