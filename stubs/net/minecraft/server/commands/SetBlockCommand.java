// Stand-in for Minecraft 1.20.1's net.minecraft.server.commands.SetBlockCommand: /setblock <pos> <block> sets the
// block's default state there; an unknown block is refused, and so is a block that is already there.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

public class SetBlockCommand {
    private static final DynamicCommandExceptionType UNKNOWN_BLOCK =
            new DynamicCommandExceptionType(id -> new LiteralMessage("Unknown block type '" + id + "'"));
    private static final SimpleCommandExceptionType FAILED = new SimpleCommandExceptionType(new LiteralMessage("Could not set the block"));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("setblock").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                        .then(Commands.m_82129_("block", ResourceLocationArgument.m_106984_())
                                .executes(SetBlockCommand::setBlock))));
    }

    private static int setBlock(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Only a block id is read, so its default state is set, whereas the game takes a block
        // state with properties and NBT, plus the replace, destroy and keep modes.
        ResourceLocation id = ResourceLocationArgument.m_107011_(ctx, "block");
        if (!ForgeRegistries.BLOCKS.containsKey(id)) throw UNKNOWN_BLOCK.create(id);
        Block block = ForgeRegistries.BLOCKS.getValue(id);
        BlockPos pos = BlockPosArgument.m_264582_(ctx, "pos");
        if (!ctx.getSource().m_81372_().m_7731_(pos, block.m_49966_(), 2)) throw FAILED.create();
        ctx.getSource().m_288197_(() -> Component.m_237113_("Changed the block at " + pos.m_123341_() + ", "
                + pos.m_123342_() + ", " + pos.m_123343_()), true);
        return 1;
    }
}
