// Stand-in for Minecraft 1.20.1's net.minecraft.server.commands.RideCommand: /ride <target> mount <vehicle> puts the one
// entity on the other, /ride <target> dismount takes it off (entities named here by their entity id, or @s).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public class RideCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("ride").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("target", net.minecraft.commands.arguments.EntityArgument.m_91466_())
                        .then(Commands.m_82127_("mount").then(Commands.m_82129_("vehicle", net.minecraft.commands.arguments.EntityArgument.m_91466_())
                                .executes(ctx -> mount(ctx.getSource(), find(ctx.getSource(), ctx.getArgument("target", String.class)),
                                        find(ctx.getSource(), ctx.getArgument("vehicle", String.class))))))
                        .then(Commands.m_82127_("dismount").executes(ctx -> {
                            Entity target = find(ctx.getSource(), ctx.getArgument("target", String.class));
                            // This dismounts without any check, whereas the game refuses a target
                            // that is not riding anything.
                            target.m_8127_();
                            ctx.getSource().m_288197_(() -> Component.m_237113_(target.m_7755_().getString() + " stopped riding"), true);
                            return 1;
                        }))));
    }

    private static Entity find(CommandSourceStack source, String id) throws CommandSyntaxException {
        if (id.equals("@s") && source.m_81373_() != null) return source.m_81373_();
        for (ServerLevel level : source.m_81377_().m_129785_()) {
            Entity found = id.matches("\\d+") ? level.m_6815_(Integer.parseInt(id)) : null;
            if (found != null) return found;
        }
        throw new com.mojang.brigadier.exceptions.SimpleCommandExceptionType(new com.mojang.brigadier.LiteralMessage("No entity was found")).create();
    }

    private static int mount(CommandSourceStack source, Entity target, Entity vehicle) {
        // Only startRiding's result is checked here, and failure is a message returning 0 rather
        // than a thrown error. The game also refuses a target already riding, a player as vehicle,
        // mount loops and vehicles in other dimensions.
        if (!target.m_7998_(vehicle, true)) {
            source.m_81352_(Component.m_237113_(target.m_7755_().getString() + " can't mount " + vehicle.m_7755_().getString()));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_(target.m_7755_().getString() + " started riding " + vehicle.m_7755_().getString()), true);
        return 1;
    }
}
