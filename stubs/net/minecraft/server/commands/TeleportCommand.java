// Stand-in for Minecraft 1.20.1's net.minecraft.server.commands.TeleportCommand: /tp <location> moves the player
// typing it to the block position's centre (/teleport the same).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public class TeleportCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        for (String name : new String[] {"teleport", "tp"}) {
            // Only the location form exists, moving the runner to the block centre. The game also
            // takes entity targets, exact coordinates and a rotation.
            dispatcher.register(Commands.m_82127_(name).requires(s -> s.m_6761_(2))
                    .then(Commands.m_82129_("location", BlockPosArgument.m_118239_())
                            .executes(TeleportCommand::teleport)));
        }
    }

    private static int teleport(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        Vec3 to = Vec3.m_82539_(BlockPosArgument.m_264582_(ctx, "location"));
        player.m_8999_(ctx.getSource().m_81372_(), to.f_82479_, to.f_82480_, to.f_82481_, player.m_146908_(), player.m_146909_());
        ctx.getSource().m_288197_(() -> Component.m_237113_(String.format(java.util.Locale.ROOT, "Teleported %s to %f, %f, %f",
                player.name(), to.f_82479_, to.f_82480_, to.f_82481_)), true);
        return 1;
    }
}
