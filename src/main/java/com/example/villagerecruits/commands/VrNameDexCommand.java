/*
 * Registers the operator-only /vrnamedex unlockall command, which records every leader and elite
 * in a player's NameDex. Without an argument it targets the player running the command, and with a
 * player argument it targets that player instead.
 */
package com.example.villagerecruits.commands;

import com.example.villagerecruits.namedex.NameDex;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class VrNameDexCommand {

    private VrNameDexCommand() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
                Commands.m_82127_("vrnamedex")
                        .requires(src -> src.m_6761_(2))
                        .then(Commands.m_82127_("unlockall")
                                .executes(ctx -> unlock(ctx.getSource(), ctx.getSource().m_230896_()))
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(ctx -> unlock(
                                                ctx.getSource(),
                                                EntityArgument.m_91474_(ctx, "player")))))
        );
    }

    /**
     * A null target means no player was given and the source is not a player, as when run from the
     * console, so nothing is unlocked and the command returns 0.
     */
    private static int unlock(CommandSourceStack source, ServerPlayer target) {
        if (target == null) {
            source.m_81352_(Component.m_237113_("Specify a player when using this from the console."));
            return 0;
        }
        // The returned count covers only entries that were not already recorded, so running it
        // twice reports 0 new the second time.
        int added = NameDex.unlockAll(target);
        source.m_288197_(() -> Component.m_237113_(
                "Unlocked every leader and elite for " + target.m_36316_().getName()
                        + " (" + added + " newly recorded)."
        ), true);
        return 1;
    }
}
