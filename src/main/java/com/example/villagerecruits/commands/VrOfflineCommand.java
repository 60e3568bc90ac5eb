package com.example.villagerecruits.commands;

import com.example.villagerecruits.world.OfflineBuildTest;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * /vroffline on [speed] [free] | off — the offline-building test mode ({@link OfflineBuildTest}):
 * while on, the offline build pipeline reports each step to the operators and runs {@code speed}
 * times faster; with {@code free}, buildings cost nothing.
 */
public final class VrOfflineCommand {

    private VrOfflineCommand() {}

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("vroffline")
                .requires(src -> src.m_6761_(2))
                .executes(ctx -> status(ctx.getSource()))
                .then(Commands.m_82127_("on")
                        .executes(ctx -> on(ctx.getSource(), 1, false))
                        .then(Commands.m_82129_("speed", IntegerArgumentType.integer(1, 100))
                                .executes(ctx -> on(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "speed"), false))
                                .then(Commands.m_82127_("free")
                                        .executes(ctx -> on(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "speed"), true)))))
                .then(Commands.m_82127_("off").executes(ctx -> {
                    OfflineBuildTest.reset();
                    return status(ctx.getSource());
                })));
    }

    private static int on(CommandSourceStack source, int speed, boolean free) {
        OfflineBuildTest.enable(speed, free);
        return status(source);
    }

    private static int status(CommandSourceStack source) {
        source.m_288197_(() -> Component.m_237113_("§6Offline build test: " + (OfflineBuildTest.isOn()
                ? "§aON §7(speed x" + 100 / OfflineBuildTest.buildInterval(100) + ", free materials="
                        + OfflineBuildTest.freeMaterials() + ")"
                : "§7off")), true);
        return 1;
    }
}
