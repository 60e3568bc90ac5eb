// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.chunk.ChunkAccess: a 16x16 column of a level, here a view
// over the level's stored blocks.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public abstract class ChunkAccess implements BlockGetter {
    protected final Level level;
    protected final ChunkPos pos;

    protected ChunkAccess(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public ChunkPos m_7697_() { return pos; }

    @Override
    public BlockState m_8055_(BlockPos p) { return level.m_8055_(p); }

    @Override
    public BlockEntity m_7702_(BlockPos p) {
        return new ChunkPos(p).equals(pos) ? level.m_7702_(p) : null;
    }

    /** The block entities of this chunk by position. */
    public Map<BlockPos, BlockEntity> m_62954_() {
        Map<BlockPos, BlockEntity> out = new HashMap<>();
        for (Map.Entry<BlockPos, BlockEntity> e : level.blockEntitiesView().entrySet()) {
            if (new ChunkPos(e.getKey()).equals(pos)) out.put(e.getKey(), e.getValue());
        }
        return out;
    }

    public int m_151559_() { return (level.m_151558_() - level.m_141937_()) >> 4; }

    /** The section index of a block y. */
    public int m_151564_(int y) { return (y >> 4) - (level.m_141937_() >> 4); }

    /** The section y (block y / 16) of a section index. */
    public int m_151568_(int index) { return index + (level.m_141937_() >> 4); }

    public LevelChunkSection m_183278_(int index) {
        return new LevelChunkSection(level, pos, m_151568_(index));
    }
}
