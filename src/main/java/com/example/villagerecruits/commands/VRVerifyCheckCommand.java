/*
 * Checks each candidate structure from the worker provider against the meta store, prints how many
 * are verified out of the total, then lists every unverified key with its category.
 */
package com.example.villagerecruits.commands;

import com.example.villagerecruits.structures.meta.StructureMetaStore;
import com.example.villagerecruits.structures.workers.WorkerStructureProvider;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * {@code /vrverifycheck} - how far the structure verification ({@code /vrtest}) has
 * got: how many registered structures are verified, and which are not yet.
 */
public final class VRVerifyCheckCommand {

    private VRVerifyCheckCommand() {}

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("vrverifycheck")
                .requires(src -> src.m_6761_(2))
                .executes(ctx -> check(ctx.getSource())));
    }

    private static int check(CommandSourceStack src) {
        List<WorkerStructureProvider.Candidate> all = WorkerStructureProvider.allCandidates();
        List<String> missing = new ArrayList<>();
        for (WorkerStructureProvider.Candidate c : all) {
            // Each unverified candidate is kept as a ready-to-print line (key plus grey category),
            // so its size also drives the tally below.
            if (!StructureMetaStore.isVerified(c.key)) missing.add(c.key + " §8(" + c.category + ")");
        }
        // The verified count is derived rather than counted, e.g. 40 candidates with 3 missing
        // gives 37/40.
        int verified = all.size() - missing.size();
        src.m_288197_(() -> Component.m_237113_("§eVerified structures: §f" + verified + "§7/§f" + all.size()), false);
        // Both branches return the verified count, so 0 means nothing is verified, which also
        // covers having no candidates at all.
        if (missing.isEmpty()) {
            src.m_288197_(() -> Component.m_237113_("§aEvery registered structure is verified."), false);
            return verified;
        }
        src.m_288197_(() -> Component.m_237113_("§7Not verified yet (§f/vrtest start§7 goes through them):"), false);
        for (String key : missing) {
            src.m_288197_(() -> Component.m_237113_("  §f" + key), false);
        }
        return verified;
    }
}
