/*
 * Lists every village centre the claim integration reports for the caller's dimension, with the
 * faction string mapped to each, nearest first, plus a total count.
 */
package com.example.villagerecruits.commands;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.mojang.brigadier.CommandDispatcher;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * {@code /vrcenters} - every village centre of this dimension with the faction
 * owning its claim, nearest first.
 */
public final class VRCentersCommand {

    private VRCentersCommand() {}

    /**
     * Both overloads build the same command; this one only takes the dispatcher out of the Forge
     * event.
     */
    public static void register(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("vrcenters")
                .requires(src -> src.m_6761_(2))
                .executes(ctx -> list(ctx.getSource())));
    }

    private static int list(CommandSourceStack src) {
        BlockPos at = BlockPos.m_274446_(src.m_81371_());
        // The map's entries go into a new list so they can be sorted by distance.
        List<Map.Entry<BlockPos, String>> centers =
                new ArrayList<>(VillageClaimIntegration.getAllCentersWithFactions(src.m_81372_()).entrySet());
        if (centers.isEmpty()) {
            src.m_288197_(() -> Component.m_237113_("§7No village centres in this dimension."), false);
            return 0;
        }
        // m_123331_ is the squared distance, which sorts the same way as the true distance without
        // a square root per comparison. For example, centres 3 and 4 blocks away compare as 9 and
        // 16.
        centers.sort(Comparator.comparingDouble(e -> e.getKey().m_123331_(at)));
        src.m_288197_(() -> Component.m_237113_("§eVillage centres: §f" + centers.size()), false);
        for (Map.Entry<BlockPos, String> e : centers) {
            // The square root is truncated to whole blocks for display, so 30.9 shows as 30m.
            int dist = (int) Math.sqrt(e.getKey().m_123331_(at));
            src.m_288197_(() -> Component.m_237113_("  §f" + e.getValue() + " §7@ " + e.getKey().m_123344_()
                    + " §8(" + dist + "m)"), false);
        }
        // The count becomes the command result; an empty dimension returned 0 above.
        return centers.size();
    }
}
