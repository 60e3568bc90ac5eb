// Stand-in for Minecraft 1.20.1's net.minecraft.server.commands.ReloadCommand: /reload reads the data packs again:
// Forge's AddReloadListenerEvent is posted again and the server's structure templates are read anew when next asked for.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;

public class ReloadCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("reload").requires(s -> s.m_6761_(2)).executes(ctx -> {
            ctx.getSource().m_288197_(() -> Component.m_237113_("Reloading!"), true);
            MinecraftForge.EVENT_BUS.post(new AddReloadListenerEvent());
            ctx.getSource().m_81377_().getStructureManager().onResourceManagerReload();
            return 0;
        }));
    }
}
