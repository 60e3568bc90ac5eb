// Stand-in for Forge's net.minecraftforge.common.util.BlockSnapshot: the block state at a position
// as it was when the snapshot was taken.
package net.minecraftforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public class BlockSnapshot {
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState replacedBlock;

    public BlockSnapshot(LevelAccessor level, BlockPos pos, BlockState replacedBlock) {
        this.level = level;
        this.pos = pos.m_7949_();
        this.replacedBlock = replacedBlock;
    }

    public LevelAccessor getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getReplacedBlock() {
        return replacedBlock;
    }
}
