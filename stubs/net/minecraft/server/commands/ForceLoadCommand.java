// Stand-in for Minecraft 1.20.1's net.minecraft.server.commands.ForceLoadCommand: /forceload add|remove <from x z>
// [<to x z>] keeps the chunks of that block area loaded and ticking in the player's level (or lets them go), at most
// 256 chunks at a time.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

public class ForceLoadCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        var root = Commands.m_82127_("forceload").requires(s -> s.m_6761_(2));
        // Only add and remove are registered in this stub, unlike Minecraft, whose /forceload also
        // has query and remove all.
        for (String action : new String[] {"add", "remove"}) {
            boolean add = action.equals("add");
            root.then(Commands.m_82127_(action).then(Commands.m_82129_("fromX", IntegerArgumentType.integer())
                    .then(Commands.m_82129_("fromZ", IntegerArgumentType.integer())
                            .executes(ctx -> change(ctx, add, false))
                            .then(Commands.m_82129_("toX", IntegerArgumentType.integer())
                                    .then(Commands.m_82129_("toZ", IntegerArgumentType.integer())
                                            .executes(ctx -> change(ctx, add, true)))))));
        }
        dispatcher.register(root);
    }

    private static int change(CommandContext<CommandSourceStack> ctx, boolean add, boolean area) {
        int x0 = IntegerArgumentType.getInteger(ctx, "fromX") >> 4, z0 = IntegerArgumentType.getInteger(ctx, "fromZ") >> 4;
        int x1 = area ? IntegerArgumentType.getInteger(ctx, "toX") >> 4 : x0, z1 = area ? IntegerArgumentType.getInteger(ctx, "toZ") >> 4 : z0;
        int minX = Math.min(x0, x1), maxX = Math.max(x0, x1), minZ = Math.min(z0, z1), maxZ = Math.max(z0, z1);
        long count = (long) (maxX - minX + 1) * (maxZ - minZ + 1);
        if (count > 256) {
            ctx.getSource().m_81352_(Component.m_237113_("Too many chunks in the specified area (maximum 256, specified " + count + ")"));
            return 0;
        }
        ServerLevel level = ctx.getSource().m_81372_();
        int changed = 0;
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) if (level.m_8602_(x, z, add)) changed++;
        // Here a change of no chunks still succeeds and returns zero, unlike Minecraft, which
        // fails with an error saying all were already marked or none were removed.
        int n = changed;
        ctx.getSource().m_288197_(() -> Component.m_237113_((add ? "Marked " : "Unmarked ") + n + " chunk(s) to be force loaded"), true);
        return changed;
    }
}
