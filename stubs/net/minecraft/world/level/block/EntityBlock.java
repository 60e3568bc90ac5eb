// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.EntityBlock: a block that carries a block entity.
package net.minecraft.world.level.block;

public interface EntityBlock {
    /** The block entity for a new block of this kind at pos, or null. */
    default net.minecraft.world.level.block.entity.BlockEntity m_142194_(
            net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        return null;
    }

    /** What ticks the block entity of this block in that level, or null when nothing does. */
    default <T extends net.minecraft.world.level.block.entity.BlockEntity>
            net.minecraft.world.level.block.entity.BlockEntityTicker<T> m_142354_(
            net.minecraft.world.level.Level level, net.minecraft.world.level.block.state.BlockState state,
            net.minecraft.world.level.block.entity.BlockEntityType<T> type) {
        return null;
    }
}
