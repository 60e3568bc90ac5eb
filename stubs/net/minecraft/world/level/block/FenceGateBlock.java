// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.FenceGateBlock: a fence gate, with a facing.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class FenceGateBlock extends Block {
    public FenceGateBlock(String name) {
        super(name, Kind.SOLID, BlockStateProperties.HORIZONTAL_FACING);
    }
}
