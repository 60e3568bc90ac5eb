/*
 * Builds a chat report of faction villages in the overworld. While holding the faction lock it
 * visits every non-rebel faction, asks the claim integration for its centers, and sums the members
 * of NPC groups whose id prefix matches the faction. A faction with no centers becomes a ghost
 * record; otherwise each center gets a cheap load diagnosis, a deeper one when anomalous, plus a
 * garrison count line, and the results are collected in a snapshot keyed by faction id. After the
 * scan, villages print in id order with per-center rows, totals, the count of held chunks and
 * finally the ghost block, which is excluded from every total.
 */
package com.example.villagerecruits.commands;

import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.profiler.VillageLoadDiagnosis;

import java.util.List;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * VillageStatusCommand - Display all villages with status
 * 
 * Command: /vrvillages
 * Shows:
 * - All village factions
 * - Load/unload status
 * - Population counts
 * - Treasury values
 * - Load reason (simulation distance)
 */
public class VillageStatusCommand {

    /**
     * Permission level 0 lets every source run this report.
     */
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(
            Commands.m_82127_("vrvillages")

                   .requires(src -> src.m_6761_(0))
                .executes(ctx -> execute(ctx.getSource()))
        );
    }

    private static int execute(net.minecraft.commands.CommandSourceStack src) {
        MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        // The server comes from the lifecycle hooks and is null when none is running, so the
        // command fails with 0.
        if (server == null) {
            src.m_81352_(net.minecraft.network.chat.Component.m_237113_("§cNo server running"));
            return 0;
        }

        // Header
        src.m_288197_(
            () -> net.minecraft.network.chat.Component.m_237113_("§e═══ Village Status Report ═══"),
            false
        );

        // Group villages by status
        java.util.Map<String, VillageInfo> villages = new java.util.TreeMap<>();
        // Faction records that own no claim. They are not villages and are not
        // counted as such; they are reported separately.
        java.util.Map<String, String> ghostRecords = new java.util.TreeMap<>();

        // All levels are visited but only the overworld passes the check, so the scan below runs
        // at most once.
        for (ServerLevel level : server.m_129785_()) {
            if (!level.m_46472_().equals(ServerLevel.f_46428_)) continue;  // Only overworld

            // The whole scan, diagnosis calls included, runs under the faction lock, so code
            // synchronizing on the same lock cannot change factions partway through the report.
            synchronized (VillageFactionManager.FACTION_LOCK) {
                for (VillageFaction faction : VillageFactionManager.getAllFactions()) {
                    // Rebel ids are dropped entirely: they appear neither as villages nor as ghost
                    // records.
                    if (faction.id.startsWith("village_rebel_")) continue;  // Skip rebels

                    // Get all centers for this faction (returns multi-center aware)
                    List<BlockPos> centers
                        = com.example.villagerecruits.claim.VillageClaimIntegration
                            .getCentersForFaction(level, faction.id);

                    // Get group count
                    java.util.Map<String, com.example.villagerecruits.npcgroups.VillageNPCGroupManager.NPCGroup> allGroups
                        = com.example.villagerecruits.npcgroups.VillageNPCGroupManager.getAllGroups(level);

                    // Population counts members of every group whose id, cut before its last
                    // "_center_", equals this faction id; for example the group
                    // "village_oak_center_5" counts toward "village_oak".
                    int populationCount = 0;
                    for (com.example.villagerecruits.npcgroups.VillageNPCGroupManager.NPCGroup group : allGroups.values()) {
                        String groupFactionID = extractFactionIDFromGroupID(group.groupID);
                        if (groupFactionID != null && groupFactionID.equals(faction.id)) {
                            populationCount += group.members.size();
                        }
                    }

                    // The simulation-distance radius is reported as the load-window
                    // hint, since it governs whether populations tick.
                    int simDistanceBlocks = server.m_6846_().m_184213_() * 16;

                    // With no claimed centers the faction is reported only as a ghost record; ids
                    // without the "village_" prefix, such as "knights", get the note that holding
                    // no village is normal.
                    if (centers.isEmpty()) {
                        // No claim owns this id. A player faction (any id not
                        // starting with "village_") may simply hold no village yet.
                        boolean playerFaction = !faction.id.startsWith("village_");
                        // The detail string reads like "center=[10, 64, -3], recruits=4,
                        // treasury=120", or "center=none" when no center is recorded.
                        ghostRecords.put(faction.id,
                            (playerFaction ? "player faction, holds no village — normal; " : "")
                                + "center=" + (faction.center != null
                                    ? "[" + faction.center.m_123341_() + ", " + faction.center.m_123342_() + ", " + faction.center.m_123343_() + "]"
                                    : "none")
                                + ", recruits=" + faction.recruits.size()
                                + ", treasury=" + faction.economyPoints);
                        // Skipping here keeps ghost records out of the village map and therefore
                        // out of the totals.
                        continue;
                    }

                    // A village is "online" only when at least one center is actually
                    // entity-ticking. The diagnosis says why each center does or
                    // doesn't tick.
                    boolean isLoaded = false;
                    // This placeholder is always replaced below, because reaching this point means
                    // centers is not empty.
                    String loadReason = "Unknown";
                    java.util.List<String> centerReasons = new java.util.ArrayList<>();
                    java.util.List<String> countBreakdowns = new java.util.ArrayList<>();
                    // Each center is first inspected cheaply; only anomalous ones pay for the deep
                    // probe.
                    for (BlockPos center : centers) {
                        VillageLoadDiagnosis.CenterState c
                                = VillageLoadDiagnosis.inspect(level, center, false);
                        // Deep-probe only anomalous centers.
                        if (c.anomalous()) {
                            // The deep result replaces c, so the holder lines, holds and ticking
                            // flag read below all come from the deeper inspection.
                            c = VillageLoadDiagnosis.inspect(level, center, true);
                        }
                        // Verdict rows start with "[", which the print loop later uses to tell
                        // them apart from indented continuation lines and to color them.
                        centerReasons.add("[" + center.m_123341_() + ", " + center.m_123342_() + ", " + center.m_123343_() + "] "
                                + VillageLoadDiagnosis.summary(c));
                        // Garrison count breakdown for this center.
                        try {
                            // A thrown count read just drops this center's garrison line; the
                            // diagnosis rows already added stay.
                            countBreakdowns.add("  §8garrison "
                                + com.example.villagerecruits.network.VRQueries
                                    .describeCount(level, faction.id, center));
                        } catch (RuntimeException ignored) {
                            // a failing count read must never mask the diagnosis rows
                        }
                        // Indented holder lines for anomalous centers.
                        if (c.anomalous()) {
                            // Holder lines start with spaces and an arrow, so the print loop
                            // treats them as continuation rows and prints them as they are.
                            for (String line : VillageLoadDiagnosis.holderLines(c)) {
                                centerReasons.add("    \u00a76\u2192 " + line);
                            }
                        } else if (!c.holds.isEmpty()) {
                            // Chunk holds from elsewhere that keep this center ticking.
                            for (String hold : c.holds) {
                                // A center that is not anomalous but still has holds lists each
                                // one, so chunk holds keeping it ticking stay visible.
                                centerReasons.add("    \u00a78\u2192 addon chunk-hold also active: " + hold);
                            }
                        }
                        // One entity-ticking center is enough to mark the whole village online.
                        if (c.entityTicking) {
                            isLoaded = true;
                        }
                    }

                    // The online count comes from a separate per-position level check, not from
                    // the diagnosis verdict; for example 2 of 3 centers at simulation distance 10
                    // reads "2/3 center(s) within simulation distance (160 blocks)".
                    long onlineCenters = centers.stream()
                        .filter(level::m_143340_)
                        .count();
                    loadReason = onlineCenters + "/" + centers.size()
                        + " center(s) within simulation distance ("
                        + simDistanceBlocks + " blocks)";

                    VillageInfo info = new VillageInfo(
                        faction.id,
                        centers,
                        populationCount,
                        faction.economyPoints,
                        faction.expansionPoints,
                        faction.constructionPoints,
                        getMaterialsString(faction),
                        isLoaded,
                        loadReason,
                        centerReasons,
                        countBreakdowns);
                    // The tree map keys snapshots by faction id, so villages print in alphabetical
                    // id order.
                    villages.put(faction.id, info);
                }
            }
        }

        // Display villages
        if (villages.isEmpty()) {
            src.m_288197_(
                () -> net.minecraft.network.chat.Component.m_237113_("§7No villages found"),
                false
            );
            // Still report any ghost records.
            printGhostRecords(src, ghostRecords);
            return 1;
        }

        // Totals cover printed villages only; ghost records never reach this loop.
        int[] totals = {0, 0, 0};  // [count, population, treasury]

        for (VillageInfo info : villages.values()) {
            totals[0]++;
            totals[1] += info.populationCount;
            totals[2] += info.economyPoints;

            String status = info.isLoaded ? "§a✓ ONLINE" : "§c✗ OFFLINE";
            // Display names drop every "village_" and turn every "_center_" into " @ "; for
            // example "village_oak_center_3" becomes "oak @ 3".
            String villageName = info.factionID.replace("village_", "").replace("_center_", " @ ");

            src.m_288197_(
                () -> net.minecraft.network.chat.Component.m_237113_(status + " §f" + villageName),
                false
            );

            // Each center's own tick verdict, colored by its status.
            for (String centerReason : info.centerReasons) {
                // A row starting with "[" is a verdict row; it is green only when the diagnosis
                // summary begins with "ONLINE:", making the text after the coordinates "]
                // ONLINE:".
                if (centerReason.startsWith("[")) {
                    boolean centerOnline = centerReason.contains("] ONLINE:");
                    String color = centerOnline ? "§a" : "§c";
                    src.m_288197_(
                        () -> net.minecraft.network.chat.Component.m_237113_(
                            "  §7Center " + color + centerReason),
                        false
                    );
                } else {
                    // Indented continuation line — already carries its own formatting.
                    src.m_288197_(
                        () -> net.minecraft.network.chat.Component.m_237113_("  " + centerReason),
                        false
                    );
                }
            }

            // Garrison lines print after all of the village's center rows, not next to their own
            // center.
            for (String line : info.countBreakdowns) {
                src.m_288197_(
                    () -> net.minecraft.network.chat.Component.m_237113_("  " + line),
                    false
                );
            }

            src.m_288197_(
                () -> net.minecraft.network.chat.Component.m_237113_(
                    "  §7Population: §f" + info.populationCount
                    + " §7| Treasury: §f" + info.economyPoints
                    + " §7| Expansion: §f" + info.expansionPoints
                    + " §7| Construction: §f" + info.constructionPoints
                ),
                false
            );

            // An empty materials string means no family had a positive amount, so the line is left
            // out.
            if (!info.materialsString.isEmpty()) {
                src.m_288197_(
                    () -> net.minecraft.network.chat.Component.m_237113_("  §7Materials: " + info.materialsString),
                    false
                );
            }

            src.m_288197_(
                () -> net.minecraft.network.chat.Component.m_237113_("  §8" + info.loadReason),
                false
            );
            // A blank line separates one village's block from the next.
            src.m_288197_(
                () -> net.minecraft.network.chat.Component.m_237113_("  "),
                false
            );
        }

        // Footer
        src.m_288197_(
            () -> net.minecraft.network.chat.Component.m_237113_("\u00a7e\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550"),
            false
        );

        int[] finalTotals = totals;
        src.m_288197_(
            () -> net.minecraft.network.chat.Component.m_237113_(
                "§7Total Villages: §f" + finalTotals[0]
                + " §7| Total Population: §f" + finalTotals[1]
                + " §7| Combined Treasury: §f" + finalTotals[2]
            ),
            false
        );

        // Number of force-loaded chunks currently held.
        int heldChunks = com.example.villagerecruits.world.VillageChunkLoader.heldCount();
        // Zero held chunks shows green; any other count shows yellow.
        src.m_288197_(
            () -> net.minecraft.network.chat.Component.m_237113_(
                "§7Addon chunk-holds active: "
                + (heldChunks == 0 ? "§a0" : "§e" + heldChunks)
                + " §8(force-loaded areas for battles/builds/expansions)"),
            false
        );
        // Ghost records print after the totals, so they never read as part of them.
        printGhostRecords(src, ghostRecords);

        return 1;
    }

    /**
     * Print the "records with no village" block: their count plus every id
     * with its details. Silent when there are none.
     */
    private static void printGhostRecords(
            net.minecraft.commands.CommandSourceStack src,
            java.util.Map<String, String> ghosts) {
        // With no ghost records nothing is printed, not even the heading.
        if (ghosts.isEmpty()) return;
        int count = ghosts.size();
        src.m_288197_(
            () -> net.minecraft.network.chat.Component.m_237113_(
                "§6⚠ Faction records owning NO claim: §f" + count
                + " §8(not villages — not counted above)"),
            false
        );
        // The tree map lists ghost ids in alphabetical order.
        for (java.util.Map.Entry<String, String> e : ghosts.entrySet()) {
            src.m_288197_(
                () -> net.minecraft.network.chat.Component.m_237113_(
                    "  §8• §7" + e.getKey() + " §8(" + e.getValue() + ")"),
                false
            );
        }
        src.m_288197_(
            () -> net.minecraft.network.chat.Component.m_237113_(
                "  §8An AI (village_) record here owns nothing in this world — a "
                + "leftover, or a record written into this save by an older build. "
                + "Inspect with §7/vrpurgeghosts§8 (dry run) and delete with "
                + "§7/vrpurgeghosts confirm§8. Player factions in this list are "
                + "normal and are never purged."),
            false
        );
    }

    /**
     * Uses the last "_center_", so "village_a_center_b_center_7" yields "village_a_center_b"; an
     * id without the separator is returned whole and matches a faction of exactly that name.
     */
    private static String extractFactionIDFromGroupID(String groupID) {
        if (groupID == null) return null;
        // GroupID format: "{factionID}_center_..."
        int sep = groupID.lastIndexOf("_center_");
        return sep >= 0 ? groupID.substring(0, sep) : groupID;
    }

    /**
     * Only families with a positive amount are listed, joined by " | " in the map's iteration
     * order; the result is "" when none qualify.
     */
    private static String getMaterialsString(VillageFaction faction) {
        StringBuilder sb = new StringBuilder();
        int count = 0;

        for (java.util.Map.Entry<com.example.villagerecruits.economy.materials.ResourceFamily, Integer> entry
                : faction.materials.entrySet()) {

            if (entry.getValue() > 0) {
                if (count > 0) sb.append(" §7| ");
                String family = entry.getKey().name();
                sb.append("§f").append(family).append(": ").append(entry.getValue());
                count++;
            }
        }

        return sb.toString();
    }

    /**
     * Holds one faction's report data, filled while the lock is held and printed after it is
     * released.
     */
    private static class VillageInfo {
        String factionID;
        List<BlockPos> centers;
        int populationCount;
        int economyPoints;
        int expansionPoints;
        int constructionPoints;
        String materialsString;
        boolean isLoaded;
        String loadReason;
        /**
         * Mixes verdict rows that start with "[" and indented continuation lines, in the order
         * they were added for each center.
         */
        List<String> centerReasons;
        /** Per-center garrison count lines (pre-indented, §8). */
        List<String> countBreakdowns;

        VillageInfo(String factionID, List<BlockPos> centers, int populationCount,
                   int economyPoints, int expansionPoints, int constructionPoints,
                   String materialsString, boolean isLoaded, String loadReason,
                   List<String> centerReasons, List<String> countBreakdowns) {
            this.factionID = factionID;
            this.centers = centers;
            this.populationCount = populationCount;
            this.economyPoints = economyPoints;
            this.expansionPoints = expansionPoints;
            this.constructionPoints = constructionPoints;
            this.materialsString = materialsString;
            this.isLoaded = isLoaded;
            this.loadReason = loadReason;
            this.centerReasons = centerReasons;
            this.countBreakdowns = countBreakdowns;
        }
    }
}
