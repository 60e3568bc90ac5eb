package com.example.villagerecruits.commands;

import com.example.villagerecruits.profiler.VRProfiler;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * /vrprofiler start [periodMs] | stop | reset | report — drives the addon's profiler
 * ({@link VRProfiler}); the report is written to village_recruits/profile-*.txt.
 */
public final class VrProfilerCommand {

    private VrProfilerCommand() {}

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("vrprofiler")
                .requires(src -> src.m_6761_(2))
                .executes(ctx -> status(ctx.getSource()))
                .then(Commands.m_82127_("start")
                        .executes(ctx -> start(ctx.getSource(), 10))
                        .then(Commands.m_82129_("periodMs", IntegerArgumentType.integer(1, 1000))
                                .executes(ctx -> start(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "periodMs")))))
                .then(Commands.m_82127_("stop").executes(ctx -> {
                    int written = report(ctx.getSource());
                    VRProfiler.stop();
                    return written;
                }))
                .then(Commands.m_82127_("reset").executes(ctx -> {
                    VRProfiler.reset();
                    ctx.getSource().m_288197_(() -> Component.m_237113_("§7Profiler counters cleared."), false);
                    return 1;
                }))
                .then(Commands.m_82127_("report").executes(ctx -> report(ctx.getSource()))));
    }

    private static int status(CommandSourceStack source) {
        source.m_288197_(() -> Component.m_237113_("§6Profiler: " + (VRProfiler.isEnabled() ? "§aRUNNING" : "§7stopped")
                + " §7window=" + VRProfiler.elapsedMillis() / 1000 + "s, ticks=" + VRProfiler.elapsedTicks()
                + ", samples=" + VRProfiler.sampleCount()), false);
        return 1;
    }

    private static int start(CommandSourceStack source, int periodMs) {
        VRProfiler.start(source.m_81372_(), periodMs);
        source.m_288197_(() -> Component.m_237113_("§aProfiler started §7(sampling every " + periodMs
                + " ms). /vrprofiler report writes the report, /vrprofiler stop ends it."), true);
        return 1;
    }

    private static int report(CommandSourceStack source) {
        VRProfiler.Report report = VRProfiler.buildAndWrite(source.m_81372_());
        if (report.file == null) {
            source.m_81352_(Component.m_237113_("Could not write the profile report: " + report.error));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_("§aProfile report written to: §f" + report.file), false);
        return 1;
    }
}
