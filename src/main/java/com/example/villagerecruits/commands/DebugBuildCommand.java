/*
 * Starts a worksite at the nearest village for free, checking each step in order: find the owning
 * faction and its centre, then a free slot, then a structure that suits the biome, then the forced
 * build. Each failed step sends its own error and returns 0. The slot is marked used only once the
 * worksite has started. On success it returns 1.
 */
package com.example.villagerecruits.commands;

import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.VillageSlots;
import com.example.villagerecruits.structures.workers.VillageBuilderManager;
import com.example.villagerecruits.structures.workers.WorkerStructureProvider;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * {@code /vrdebugbuild} - debug tool: the nearest village starts a worksite on
 * its next free building slot without paying for the materials
 * ({@link VillageBuilderManager#debugForceBuild}).
 */
public final class DebugBuildCommand {

    private DebugBuildCommand() {}

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("vrdebugbuild")
                .requires(src -> src.m_6761_(2))
                .executes(ctx -> build(ctx.getSource())));
    }

    private static int build(CommandSourceStack src) {
        ServerLevel level = src.m_81372_();
        BlockPos at = BlockPos.m_274446_(src.m_81371_());
        // If no faction owns a nearby centre, the centre stays null too, so a single check below
        // covers both cases.
        VillageFaction f = VillageFactionManager.getFactionOwningNearestCenter(level, at);
        BlockPos center = f == null ? null : VillageFactionManager.getNearestCenterOfFaction(level, f, at);
        if (center == null) {
            src.m_81352_(Component.m_237113_("No village with a centre found near you."));
            return 0;
        }
        // The slots for this centre are generated before a free one is requested.
        VillageSlots.generateSlots(level, f.id, center);
        BlockPos slot = VillageSlots.getFreeSlot(f.id);
        if (slot == null) {
            src.m_81352_(Component.m_237113_("No free slot: " + f.id + " is already full of buildings."));
            return 0;
        }
        // The structure is chosen for the slot's own position, so the biome that counts is the
        // slot's biome, not the player's.
        WorkerStructureProvider.Chosen chosen = WorkerStructureProvider.choose(level, slot);
        if (chosen == null) {
            src.m_81352_(Component.m_237113_("No structure available for the biome at " + slot + "."));
            return 0;
        }
        if (!VillageBuilderManager.debugForceBuild(level, f, slot, chosen)) {
            src.m_81352_(Component.m_237113_("Worksite not started at " + slot
                    + " (the village already has an active worksite, or the structure's materials cannot be read)."));
            return 0;
        }
        // This only runs after debugForceBuild succeeds, so a failed attempt leaves the slot free
        // for the next try.
        VillageSlots.markUsed(f.id, slot);
        // The true flag also broadcasts the message to other operators; width and depth come from
        // the chosen structure.
        src.m_288197_(() -> Component.m_237113_("§aWorksite started for §f" + f.id + "§a on slot " + slot
                + " §7(" + chosen.width + "x" + chosen.depth + ", materials not charged)"), true);
        return 1;
    }
}
