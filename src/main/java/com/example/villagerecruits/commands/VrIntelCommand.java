/*
 * Builds the operator-only /vrintel chat report, with four views: one village's intelligence on
 * others, the player's fog-of-war memory, every scouting party, and a teleport to the closest
 * scouting party that is loaded. Each handler reads shared state from IntelData, FogData,
 * FogAccess and FogManager and writes only chat lines, except goto, which moves the player. Scout
 * positions come from two sources. A loaded party reports the live position of its standing
 * commander. An unloaded one gets a position computed from its mission schedule and the current
 * game time.
 */
package com.example.villagerecruits.commands;

import com.example.villagerecruits.contracts.Contract;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.fog.FogAccess;
import com.example.villagerecruits.fog.FogData;
import com.example.villagerecruits.fog.FogManager;
import com.example.villagerecruits.fog.VillageSighting;
import com.example.villagerecruits.intel.IntelData;
import com.example.villagerecruits.intel.IntelRecord;
import com.example.villagerecruits.intel.IntelState;
import com.example.villagerecruits.intel.ScoutMission;
import com.example.villagerecruits.util.VRTeleport;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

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
 * The intelligence report. Operator level.
 *
 *   /vrintel            what the village owning the nearest center knows of others
 *   /vrintel fog        what you have seen of the world, and how fresh it is
 *   /vrintel scouts     where every scouting party is
 *   /vrintel goto       teleport to the nearest loaded scouting party
 */
public final class VrIntelCommand {

    private VrIntelCommand() {}

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(
                Commands.m_82127_("vrintel")
                        .requires(src -> src.m_6761_(2))
                        .executes(ctx -> report(ctx.getSource()))
                        .then(Commands.m_82127_("fog").executes(ctx -> fog(ctx.getSource())))
                        .then(Commands.m_82127_("scouts").executes(ctx -> scouts(ctx.getSource())))
                        .then(Commands.m_82127_("goto").executes(ctx -> gotoScouts(ctx.getSource())))
        );
    }

    /**
     * The observer is the faction owning the nearest village center to where the command runs, so
     * the same command reports different villages depending on where it is used.
     */
    private static int report(CommandSourceStack src) {
        ServerLevel level = src.m_81372_();
        BlockPos at = BlockPos.m_274446_(src.m_81371_());
        VillageFaction own = VillageFactionManager.getFactionOwningNearestCenter(level, at);
        // A faction without an id could not be looked up in IntelData, so it is reported as no
        // village and the command returns 0.
        if (own == null || own.id == null) {
            src.m_81352_(Component.m_237113_("No village near here."));
            return 0;
        }
        String observer = own.id;
        src.m_288197_(() -> Component.m_237113_("Intelligence of " + observer)
                .m_130940_(ChatFormatting.GOLD), false);

        Map<Long, IntelRecord> known = IntelData.allFor(observer);
        if (known.isEmpty()) {
            src.m_288197_(() -> Component.m_237113_(
                    "  Knows of nobody. It has noticed no armies and met no mercenaries working for a stranger.")
                    .m_130940_(ChatFormatting.GRAY), false);
        }
        for (IntelRecord r : known.values()) {
            String name = Contract.factionDisplay(level, r.targetFactionId);
            String where = "[" + r.targetCenter.m_123341_() + ", " + r.targetCenter.m_123343_() + "]";
            // Only KNOWN records carry a garrison breakdown; other states show just their name and
            // colour.
            String detail = r.state == IntelState.KNOWN ? describe(r) : "";
            src.m_288197_(() -> Component.m_237113_("  " + name + " " + where + ": ")
                    .m_130940_(ChatFormatting.WHITE)
                    .m_7220_(Component.m_237113_(r.state.name()).m_130940_(colorOf(r.state)))
                    .m_7220_(Component.m_237113_(detail).m_130940_(ChatFormatting.DARK_GRAY)), false);
        }

        // The count comes from IntelData, while the list below filters the shared mission list by
        // observer id, so both should agree on which missions belong to this faction.
        int missions = IntelData.missionCount(observer);
        src.m_288197_(() -> Component.m_237113_("  Parties in the field: " + missions)
                .m_130940_(ChatFormatting.AQUA), false);
        for (ScoutMission m : IntelData.MISSIONS) {
            if (!observer.equals(m.observerFactionId)) continue;
            // This is a scheduled position from game time, not a live entity position, so it is
            // shown even when the party is unloaded.
            BlockPos scoutAt = m.at(level.m_46467_());
            src.m_288197_(() -> Component.m_237113_("    -> "
                            + Contract.factionDisplay(level, m.targetFactionId)
                            + ", " + m.state.name().toLowerCase()
                            + " at [" + scoutAt.m_123341_() + ", " + scoutAt.m_123343_() + "]"
                            + ", " + m.party.size() + " recruits"
                            + ", " + m.party.provisions + " provisions")
                    .m_130940_(ChatFormatting.DARK_AQUA), false);
        }
        return 1;
    }

    private static int scouts(CommandSourceStack src) {
        ServerLevel level = src.m_81372_();
        // An empty mission list still returns 1 because reporting nothing is not a failure here.
        if (IntelData.MISSIONS.isEmpty()) {
            src.m_288197_(() -> Component.m_237113_("No scouting parties in the field.")
                    .m_130940_(ChatFormatting.GRAY), false);
            return 1;
        }
        for (ScoutMission m : IntelData.MISSIONS) {
            // A null scout means the party's commander is not currently present in this level, and
            // the branch below falls back to the schedule.
            AbstractRecruitEntity scout = liveScout(level, m);
            String from = Contract.factionDisplay(level, m.observerFactionId);
            String to = Contract.factionDisplay(level, m.targetFactionId);
            if (scout != null) {
                BlockPos at = scout.m_20183_();
                // The square root of the distance value is cast to int and so truncated, for
                // example 31.6 becomes 31 blocks.
                int left = (int) Math.sqrt(at.m_123331_(m.targetCenter));
                src.m_288197_(() -> Component.m_237113_("  " + from + " -> " + to).m_130940_(ChatFormatting.AQUA)
                        .m_7220_(Component.m_237113_("  at [" + at.m_123341_() + ", " + at.m_123343_() + "], "
                                + left + " blocks to go").m_130940_(ChatFormatting.WHITE)), false);
            } else {
                // Not loaded: estimate the position from the mission's schedule
                BlockPos at = m.at(level.m_46467_());
                // Progress is a fraction of the current leg scaled to a percentage and rounded, so
                // 0.425 shows as 43%.
                src.m_288197_(() -> Component.m_237113_("  " + from + " -> " + to).m_130940_(ChatFormatting.DARK_AQUA)
                        .m_7220_(Component.m_237113_("  estimated at [" + at.m_123341_() + ", " + at.m_123343_()
                                + "], " + (int) Math.round(m.progress(level.m_46467_()) * 100) + "% of this leg"
                                + ", " + m.party.size() + " recruits"
                                + ", " + m.party.provisions + " provisions").m_130940_(ChatFormatting.GRAY)), false);
            }
        }
        return 1;
    }

    private static int gotoScouts(CommandSourceStack src) {
        ServerPlayer player = src.m_230896_();
        if (player == null) {
            src.m_81352_(Component.m_237113_("Only a player can be teleported."));
            return 0;
        }
        ServerLevel level = src.m_81372_();
        // The search keeps the loaded scout with the smallest distance value to the player;
        // unloaded parties are only counted so the failure message can say how many exist.
        AbstractRecruitEntity best = null; ScoutMission bestMission = null; double bestSq = Double.MAX_VALUE;
        int abstractOnly = 0;
        for (ScoutMission m : IntelData.MISSIONS) {
            AbstractRecruitEntity scout = liveScout(level, m);
            // Only a loaded commander has coordinates to teleport to, so unloaded parties are
            // counted and skipped.
            if (scout == null) { abstractOnly++; continue; }
            double d = scout.m_20280_(player);
            if (d < bestSq) { bestSq = d; best = scout; bestMission = m; }
        }
        if (best == null) {
            // The message picks singular or plural: one gives party is, two or more give parties
            // are.
            if (abstractOnly > 0) {
                src.m_81352_(Component.m_237113_(abstractOnly + " scouting part"
                        + (abstractOnly == 1 ? "y is" : "ies are")
                        + " in the field, but none is currently inside a player's simulation distance. "
                        + "Use /vrintel scouts for detail."));
            } else {
                src.m_81352_(Component.m_237113_("No scouting parties in the field."));
            }
            return 0;
        }
        // The teleport target is the live commander's exact coordinates, not the mission's
        // scheduled position.
        VRTeleport.teleportPlayer(level, player, best.m_20185_(), best.m_20186_(), best.m_20189_());
        String from = Contract.factionDisplay(level, bestMission.observerFactionId);
        String to = Contract.factionDisplay(level, bestMission.targetFactionId);
        src.m_288197_(() -> Component.m_237113_("Teleported to " + from + "'s scouting party, bound for " + to + ".")
                .m_130940_(ChatFormatting.GREEN), false);
        return 1;
    }

    /**
     * Both scouts and gotoScouts go through this to find the party's standing commander in the
     * given level, treating null as not loaded.
     */
    private static AbstractRecruitEntity liveScout(ServerLevel level, ScoutMission m) {
        return m.party.standingCommander(level);
    }

    /**
     * Reports both fog switches, then, when fog is on, the villages this player has sighted and
     * how stale each sighting is.
     */
    private static int fog(CommandSourceStack src) {
        ServerPlayer player = src.m_230896_();
        if (player == null) {
            src.m_81352_(Component.m_237113_("Only a player has a map."));
            return 0;
        }

        // Show both switches and the resulting fog state.
        FogAccess.Tri base = FogAccess.baseSwitch();
        // The base switch has three states; UNREADABLE is printed as COULD NOT READ, and otherwise
        // the printed value is whether it equals ON.
        boolean ours = FogAccess.ourSwitch();
        src.m_288197_(() -> Component.m_237113_("fog.enabled (this addon) = " + ours
                        + "  |  FogOfWarEnabled (Recruits) = "
                        + (base == FogAccess.Tri.UNREADABLE ? "COULD NOT READ" : base == FogAccess.Tri.ON)
                        + "  ->  fog is " + (FogAccess.enabled() ? "ON" : "OFF"))
                .m_130940_(FogAccess.enabled() ? ChatFormatting.YELLOW : ChatFormatting.GREEN), false);

        // The hint depends on whether the base switch could be read: unreadable gets a warning
        // that fog stays ON, readable gets where that switch is configured.
        if (base == FogAccess.Tri.UNREADABLE) {
            src.m_288197_(() -> Component.m_237113_(
                    "  The base mod's switch could not be read, so fog stays ON to be safe. "
                  + "That is a bug worth reporting with your log.")
                    .m_130940_(ChatFormatting.RED), false);
        } else {
            src.m_288197_(() -> Component.m_237113_(
                    "  Recruits' switch lives in saves/<world>/serverconfig/recruits-server.toml "
                  + "(a SERVER config - there is no config/ copy) and needs a world reload.")
                    .m_130940_(ChatFormatting.DARK_GRAY), false);
        }

        // With fog off, the sighting list is skipped and the command returns 1.
        if (!FogAccess.enabled()) {
            src.m_288197_(() -> Component.m_237113_("Fog of war is disabled: every village is visible.")
                    .m_130940_(ChatFormatting.GRAY), false);
            return 1;
        }

        ServerLevel level = src.m_81372_();
        // Sightings are keyed per player UUID, so each player sees only their own memory.
        Map<Long, VillageSighting> seen = FogData.allFor(player.m_20148_());
        int total = FogManager.allCenters(level).size();
        src.m_288197_(() -> Component.m_237113_("You have seen " + seen.size() + " of " + total + " villages")
                .m_130940_(ChatFormatting.GOLD), false);
        src.m_288197_(() -> Component.m_237113_("  (" + FogData.GRANDFATHERED.size()
                        + " were already here when fog of war arrived and are known to everyone)")
                .m_130940_(ChatFormatting.DARK_GRAY), false);

        for (VillageSighting s : seen.values()) {
            boolean fresh = FogAccess.isFresh(level, s);
            // Game time is in ticks at 20 per second, so 1250 ticks becomes 62 seconds after
            // integer division; the clamp keeps a lastSeen later than now from showing a negative
            // age.
            long ageSeconds = Math.max(0, (level.m_46467_() - s.lastSeen) / 20);
            String where = "[" + s.center.m_123341_() + ", " + s.center.m_123343_() + "]";
            src.m_288197_(() -> Component.m_237113_("  " + Contract.factionDisplay(level, s.factionId) + " " + where + ": ")
                    .m_130940_(ChatFormatting.WHITE)
                    .m_7220_(Component.m_237113_(fresh ? "current" : "remembered " + ageSeconds + "s ago")
                            .m_130940_(fresh ? ChatFormatting.GREEN : ChatFormatting.GRAY))
                    .m_7220_(Component.m_237113_("  ~" + s.recruitCount + " recruits")
                            .m_130940_(ChatFormatting.DARK_GRAY)), false);
        }
        return 1;
    }

    /**
     * Builds the bracketed detail for a KNOWN record; for a garrison of 6, average armour 4.6, no
     * firearms and strength 12.34 it yields (6 defenders, 5 armour, strength 12.3).
     */
    private static String describe(IntelRecord r) {
        StringBuilder sb = new StringBuilder("  (");
        sb.append(r.garrisonEstimate).append(" defenders");
        // Armour below 1.0 and zero firearms are left out instead of printed as zero.
        if (r.avgArmor >= 1.0) sb.append(", ").append(Math.round(r.avgArmor)).append(" armour");
        if (r.firearms > 0) sb.append(", ").append(r.firearms).append(" firearms");
        sb.append(", strength ").append(String.format("%.1f", r.strengthEstimate)).append(")");
        return sb.toString();
    }

    private static ChatFormatting colorOf(IntelState s) {
        // The switch names all four IntelState constants with no default, so adding a constant
        // makes this fail to compile until it is given a colour.
        return switch (s) {
            case UNKNOWN -> ChatFormatting.DARK_GRAY;
            case SUSPECTED -> ChatFormatting.RED;
            case SCOUTING -> ChatFormatting.YELLOW;
            case KNOWN -> ChatFormatting.GREEN;
        };
    }

}
