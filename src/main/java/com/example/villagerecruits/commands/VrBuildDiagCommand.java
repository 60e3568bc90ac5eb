/*
 * Prints builder, road and merchant diagnostics for the village centers nearest the executor.
 * Without an argument it looks within 128 blocks and reports only the single nearest center; with
 * a radius of 16 to 2000 it reports up to MAX_CENTERS. Centers from every faction are gathered
 * once each, filtered by horizontal distance and sorted nearest-first. For each reported center,
 * the owning faction is looked up again so the merchant report can be given it.
 */
package com.example.villagerecruits.commands;

import com.example.villagerecruits.economy.merchant.VillageMerchantManager;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.cityplan.RoadDiag;
import com.example.villagerecruits.structures.workers.VillageBuilderManager;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * /vrbuilddiag [radius] — print the builder, road and merchant diagnostics for
 * the village centers nearest the executor.
 */
public final class VrBuildDiagCommand {

    /** With an explicit radius, report centers nearest-first, up to this many. */
    private static final int MAX_CENTERS = 4;

    private VrBuildDiagCommand() {}

    public static void register(RegisterCommandsEvent event) {
        // Permission level 0 lets any source run it; passing a radius also raises the limit from 1
        // to MAX_CENTERS.
        event.getDispatcher().register(Commands.m_82127_("vrbuilddiag")
            .requires(src -> src.m_6761_(0))
            .executes(ctx -> run(ctx.getSource(), 128, 1))
            .then(Commands.m_82129_("radius", IntegerArgumentType.integer(16, 2000))
                .executes(ctx -> run(ctx.getSource(),
                    IntegerArgumentType.getInteger(ctx, "radius"), MAX_CENTERS))));
    }

    private static int run(CommandSourceStack src, int radius, int limit) {
        ServerLevel level = src.m_81372_();
        BlockPos origin = BlockPos.m_274446_(src.m_81371_());
        // The squared radius is compared with squared distances, so no square root is needed. For
        // example, radius 128 gives 16384, and a center at dx 100, dz 90 gives 18100, so it is
        // left out.
        double r2 = (double) radius * radius;

        // Distinct centers (by center key) within the horizontal radius.
        List<Hit> hits = new ArrayList<>();
        // Centers are deduplicated by their center key, so a center returned more than once is
        // counted a single time.
        Set<Long> seen = new HashSet<>();
        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            if (f == null || f.id == null) continue;
            for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(f)) {
                if (c == null || !seen.add(VillageFaction.centerKey(c))) continue;
                double dx = c.m_123341_() - origin.m_123341_();
                double dz = c.m_123343_() - origin.m_123343_();
                // Only x and z count; a center far above or below the executor still qualifies.
                double d2 = dx * dx + dz * dz;
                if (d2 <= r2) hits.add(new Hit(c, d2));
            }
        }
        // Sorting nearest-first means the limit keeps the closest centers.
        hits.sort((a, b) -> Double.compare(a.d2, b.d2));
        if (hits.isEmpty()) {
            src.m_81352_(Component.m_237113_(
                "§cNo village center within " + radius + " blocks. "
                    + "Stand closer to the village, or pass a bigger radius."));
            return 0;
        }

        int shown = 0;
        for (Hit h : hits) {
            if (shown >= limit) break;
            shown++;
            for (String line : VillageBuilderManager.diagnose(level, h.center))
                src.m_288197_(() -> Component.m_237113_(line), false);
            // The faction owning this center, for the merchant report.
            VillageFaction owner = null;
            // The owner is the first faction whose centers include one with the same key. It stays
            // null if none matches, and is passed on as is.
            for (VillageFaction f : VillageFactionManager.getAllFactions()) {
                if (f == null || f.id == null) continue;
                for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(f))
                    if (c != null && VillageFaction.centerKey(c) == VillageFaction.centerKey(h.center)) { owner = f; break; }
                if (owner != null) break;
            }
            for (String line : RoadDiag.diagnose(level, h.center))
                src.m_288197_(() -> Component.m_237113_(line), false);
            src.m_288197_(() -> Component.m_237113_("§7-- merchant --"), false);
            for (String line : VillageMerchantManager
                    .diagnose(level, owner, h.center))
                src.m_288197_(() -> Component.m_237113_(line), false);
        }
        return 1;
    }

    /**
     * Pairs a center with its squared horizontal distance, which is used only for sorting.
     */
    private static final class Hit {
        final BlockPos center;
        final double d2;
        Hit(BlockPos center, double d2) { this.center = center; this.d2 = d2; }
    }
}
