// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.FenceBlock: a fence, which can be waterlogged.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class FenceBlock extends Block {
    public FenceBlock(String name) {
        super(name, Kind.SOLID, BlockStateProperties.f_61362_);
    }
}
