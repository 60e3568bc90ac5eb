// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.DoorBlock: a door, with a facing.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class DoorBlock extends Block {
    public DoorBlock(String name) {
        super(name, Kind.SOLID, BlockStateProperties.HORIZONTAL_FACING);
    }
}
