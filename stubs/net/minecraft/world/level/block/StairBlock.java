// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.StairBlock: stairs with a facing, which can be waterlogged.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class StairBlock extends Block {
    public static final DirectionProperty f_56841_ = BlockStateProperties.HORIZONTAL_FACING;

    public StairBlock(String name) {
        super(name, Kind.SOLID, f_56841_, BlockStateProperties.f_61362_);
    }
}
