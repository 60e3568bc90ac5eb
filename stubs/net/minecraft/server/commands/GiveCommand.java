// Stand-in for Minecraft 1.20.1's net.minecraft.server.commands.GiveCommand: /give <targets> <item> [<count>] puts
// the items into each target's inventory (what does not fit drops at the player); an unknown item is refused.
// "/give <item> [<count>]" gives to the player typing it.
package net.minecraft.server.commands;

import java.util.List;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.LiteralMessage;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class GiveCommand {
    static final DynamicCommandExceptionType UNKNOWN_ITEM =
            new DynamicCommandExceptionType(id -> new LiteralMessage("Unknown item '" + id + "'"));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The give-to-self form exists only in this stub, since the game's /give always takes
        // targets. The item here is a plain id, while the game parses it with ItemArgument, which
        // also accepts NBT.
        dispatcher.register(Commands.m_82127_("give").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("item", ResourceLocationArgument.m_106984_())
                        .executes(ctx -> give(ctx, List.of(ctx.getSource().m_81375_()), 1))
                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(1))
                                .executes(ctx -> give(ctx, List.of(ctx.getSource().m_81375_()),
                                        IntegerArgumentType.getInteger(ctx, "count")))))
                .then(Commands.m_82129_("targets", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("item", ResourceLocationArgument.m_106984_())
                                .executes(ctx -> give(ctx, List.of(EntityArgument.m_91474_(ctx, "targets")), 1))
                                .then(Commands.m_82129_("count", IntegerArgumentType.integer(1))
                                        .executes(ctx -> give(ctx, List.of(EntityArgument.m_91474_(ctx, "targets")),
                                                IntegerArgumentType.getInteger(ctx, "count")))))));
    }

    private static int give(CommandContext<CommandSourceStack> ctx, List<ServerPlayer> targets, int count)
            throws CommandSyntaxException {
        ResourceLocation id = ResourceLocationArgument.m_107011_(ctx, "item");
        Item item = ForgeRegistries.ITEMS.containsKey(id) ? ForgeRegistries.ITEMS.getValue(id) : null;
        if (item == null || id.equals(new ResourceLocation("air"))) throw UNKNOWN_ITEM.create(id);
        ItemStack shown = new ItemStack(item, count);
        for (ServerPlayer player : targets) {
            int left = count;
            // There is no upper limit on count here, but the game refuses a count above one
            // hundred full stacks.
            while (left > 0) {
                ItemStack stack = new ItemStack(item, Math.min(left, shown.m_41741_()));
                left -= stack.m_41613_();
                // The result of the inventory add is ignored, so items that do not fit are lost.
                // The game drops that remainder at the player instead.
                player.m_150109_().m_150079_(stack);
            }
        }
        String who = targets.size() == 1 ? targets.get(0).name() : targets.size() + " players";
        ctx.getSource().m_288197_(() -> Component.m_237113_("Gave " + count + " [" + shown.m_41786_().getString() + "] to " + who), true);
        return targets.size();
    }
}
