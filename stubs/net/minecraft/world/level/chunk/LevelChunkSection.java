// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.chunk.LevelChunkSection: a 16x16x16 part of a chunk,
// here a view over the level's stored blocks.
package net.minecraft.world.level.chunk;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final Level level;
    private final ChunkPos chunk;
    private final int sectionY;

    LevelChunkSection(Level level, ChunkPos chunk, int sectionY) {
        this.level = level;
        this.chunk = chunk;
        this.sectionY = sectionY;
    }

    /** The state at section-local coordinates (0..15). */
    public BlockState m_62982_(int x, int y, int z) {
        return level.m_8055_(new BlockPos(chunk.m_45604_() + x, (sectionY << 4) + y, chunk.m_45605_() + z));
    }

    /** Whether only air is here. */
    public boolean m_188008_() { return !m_63002_(s -> !s.m_60795_()); }

    /** Whether some state here matches. */
    public boolean m_63002_(Predicate<BlockState> test) {
        List<BlockState> stored = level.blockStatesIn(chunk, sectionY);
        for (BlockState s : stored) if (test.test(s)) return true;
        return stored.size() < 4096 && test.test(Blocks.f_50016_.m_49966_());
    }
}
