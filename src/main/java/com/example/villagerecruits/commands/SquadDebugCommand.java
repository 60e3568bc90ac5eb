package com.example.villagerecruits.commands;

import com.example.villagerecruits.config.VRConfig;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * {@code /vrsquaddebug} - toggles the squadDebug setting in game: while it is on,
 * the village closest to each player tells him in chat every time one of its
 * patrol/squad soldiers changes where it is heading.
 */
public final class SquadDebugCommand {

    private SquadDebugCommand() {}

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("vrsquaddebug")
                .requires(src -> src.m_6761_(2))
                .executes(ctx -> toggle(ctx.getSource())));
    }

    private static int toggle(CommandSourceStack src) {
        boolean on = !VRConfig.COMMON.SQUAD_DEBUG.get();
        VRConfig.COMMON.SQUAD_DEBUG.set(on);
        VRConfig.COMMON.SQUAD_DEBUG.save();
        src.m_288197_(() -> Component.m_237113_("Squad debug " + (on ? "§aON" : "§cOFF")), true);
        return 1;
    }
}
