// Stand-in for the Workers mod's com.talhanation.workers.world.BuildBlock: one block of a structure to build, its
// world position and state; written from its callers in this project.
package com.talhanation.workers.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class BuildBlock {
    private final BlockPos pos;
    private final BlockState state;

    public BuildBlock(BlockPos pos, BlockState state) {
        this.pos = pos;
        this.state = state;
    }

    public BlockPos getPos() { return pos; }
    public BlockState getState() { return state; }
}
