// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.entity.BlockEntity: data kept at a block's position,
// saved to and loaded from a tag.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    protected final BlockPos worldPosition;
    private BlockState blockState;
    protected Level level;
    private boolean changed;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos.m_7949_();
        this.blockState = state;
    }

    public BlockPos getBlockPos() { return worldPosition; }

    public BlockState getBlockState() { return blockState; }

    public Level getLevel() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public BlockEntityType<?> getType() { return type; }

    /** Loads this block entity's data from a tag. */
    public void m_142466_(CompoundTag tag) {}

    /** Writes this block entity's data into a tag. */
    protected void m_183515_(CompoundTag tag) {}

    /** This block entity's data written into a new tag. */
    public CompoundTag m_187482_() {
        CompoundTag tag = new CompoundTag();
        m_183515_(tag);
        return tag;
    }

    /** Marks this block entity changed, to be saved. */
    public void m_6596_() { changed = true; }

    public boolean isChanged() { return changed; }
}
