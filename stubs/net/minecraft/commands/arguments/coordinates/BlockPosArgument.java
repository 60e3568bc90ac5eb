// Stand-in for Minecraft 1.20.1's net.minecraft.commands.arguments.coordinates.BlockPosArgument: a command argument of
// three block coordinates, each absolute or "~"-relative to the source's position.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class BlockPosArgument implements ArgumentType<BlockPosArgument.Coordinates> {
    private BlockPosArgument() {}

    public static BlockPosArgument m_118239_() { return new BlockPosArgument(); }

    /** Three coordinates as typed: each a value and whether it is relative. */
    public record Coordinates(int x, boolean rx, int y, boolean ry, int z, boolean rz) {
        BlockPos resolve(Vec3 origin) {
            BlockPos o = BlockPos.m_274561_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
            return new BlockPos(rx ? o.m_123341_() + x : x, ry ? o.m_123342_() + y : y, rz ? o.m_123343_() + z : z);
        }
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        int[] v = new int[3];
        boolean[] rel = new boolean[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) reader.expect(' ');
            // Reads only whole numbers and '~'; Minecraft also accepts '^' local coordinates and
            // decimals, which fail here as a bad integer.
            if (reader.canRead() && reader.peek() == '~') {
                reader.skip();
                rel[i] = true;
                v[i] = reader.canRead() && reader.peek() != ' ' ? reader.readInt() : 0;
            } else {
                v[i] = reader.readInt();
            }
        }
        return new Coordinates(v[0], rel[0], v[1], rel[1], v[2], rel[2]);
    }

    public static BlockPos m_264582_(CommandContext<CommandSourceStack> ctx, String name) {
        return ctx.getArgument(name, Coordinates.class).resolve(ctx.getSource().m_81371_());
    }
}
