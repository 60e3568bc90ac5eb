// Stand-in for Minecraft 1.20.1's net.minecraft.server.commands.TeamCommand, its join and leave: /team join <team>
// puts the player typing it on the team (a faction's team here), /team leave takes him off; an unknown team is
// refused.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

public class TeamCommand {
    private static final DynamicCommandExceptionType UNKNOWN_TEAM =
            new DynamicCommandExceptionType(name -> new LiteralMessage("Unknown team '" + name + "'"));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only join and leave exist here, both acting on the player running the command. The
        // game's /team also adds, removes, lists and modifies teams, can join other members, and
        // its leave needs the members named.
        dispatcher.register(Commands.m_82127_("team").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("join").then(Commands.m_82129_("team", StringArgumentType.word())
                        .executes(ctx -> join(ctx.getSource(), StringArgumentType.getString(ctx, "team")))))
                .then(Commands.m_82127_("leave").executes(ctx -> leave(ctx.getSource()))));
    }

    private static int join(CommandSourceStack source, String name) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        Scoreboard board = source.m_81372_().m_6188_();
        PlayerTeam team = board.m_83489_(name);
        if (team == null) throw UNKNOWN_TEAM.create(name);
        board.m_6546_(player.m_6302_(), team);
        source.m_288197_(() -> Component.m_237113_("Added " + player.name() + " to team [" + name + "]"), true);
        return 1;
    }

    private static int leave(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        if (!source.m_81372_().m_6188_().m_83495_(player.m_6302_())) throw new CommandSyntaxException(new LiteralMessage("No team to leave"));
        source.m_288197_(() -> Component.m_237113_("Removed " + player.name() + " from any team"), true);
        return 1;
    }
}
