// Stand-in for Minecraft 1.20.1's net.minecraft.server.commands.KillCommand: /kill <target> kills the entity named
// (here by its entity id or UUID, or @s the one who runs it), as the game kills: through its hurt, by the kill damage.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public class KillCommand {
    private static final SimpleCommandExceptionType NO_ENTITY = new SimpleCommandExceptionType(new LiteralMessage("No entity was found"));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("kill").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("target", net.minecraft.commands.arguments.EntityArgument.m_91466_())
                        .executes(ctx -> kill(ctx.getSource(), find(ctx.getSource(), ctx.getArgument("target", String.class))))));
    }

    private static Entity find(CommandSourceStack source, String target) throws CommandSyntaxException {
        if (target.equals("@s") && source.m_81373_() != null) return source.m_81373_();
        for (ServerLevel level : source.m_81377_().m_129785_()) {
            Entity found = target.matches("\\d+") ? level.m_6815_(Integer.parseInt(target)) : null;
            if (found == null && target.matches("[0-9a-fA-F-]{36}")) found = level.m_8791_(java.util.UUID.fromString(target));
            if (found != null && found != source.m_81373_()) return found;
        }
        throw NO_ENTITY.create();
    }

    private static int kill(CommandSourceStack source, Entity entity) {
        entity.m_6074_();
        source.m_288197_(() -> Component.m_237113_("Killed " + entity.m_7755_().getString()), true);
        return 1;
    }
}
