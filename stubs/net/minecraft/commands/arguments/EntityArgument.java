// Stand-in for Minecraft 1.20.1's net.minecraft.commands.arguments.EntityArgument: a command argument naming one player
// (by name or UUID; "@s" is the source itself).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<String> {
    private static final SimpleCommandExceptionType NO_PLAYER = new SimpleCommandExceptionType(new LiteralMessage("No player was found"));

    private EntityArgument() {}

    public static EntityArgument m_91466_() { return new EntityArgument(); }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        return reader.getString().substring(start, reader.getCursor());
    }

    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        String who = ctx.getArgument(name, String.class);
        CommandSourceStack source = ctx.getSource();
        // In this stub "@p" gives the source's own player, not the nearest one as in Minecraft,
        // and any other selector is looked up as a plain name.
        if ("@s".equals(who) || "@p".equals(who)) return source.m_81375_();
        for (ServerPlayer p : source.m_81377_().m_6846_().m_11314_()) {
            if (p.name().equals(who) || p.m_20148_().toString().equals(who)) return p;
        }
        throw NO_PLAYER.create();
    }
}
