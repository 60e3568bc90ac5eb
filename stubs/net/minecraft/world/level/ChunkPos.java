// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.ChunkPos: a 16x16 column position computed from block coordinates.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public class ChunkPos {
    public final int f_45578_;
    public final int f_45579_;

    public ChunkPos(int x, int z) {
        this.f_45578_ = x;
        this.f_45579_ = z;
    }

    public ChunkPos(BlockPos pos) {
        this(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    public static long m_45589_(int x, int z) { return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32; }

    public static int m_45592_(long key) { return (int) (key & 0xFFFFFFFFL); }

    public static int m_45602_(long key) { return (int) (key >>> 32 & 0xFFFFFFFFL); }

    public ChunkPos(long key) { this(m_45592_(key), m_45602_(key)); }

    public long m_45588_() { return m_45589_(f_45578_, f_45579_); }

    /** First and last block x / z of this chunk. */
    public int m_45604_() { return f_45578_ << 4; }
    public int m_45605_() { return f_45579_ << 4; }
    public int m_45608_() { return (f_45578_ << 4) + 15; }
    public int m_45609_() { return (f_45579_ << 4) + 15; }

    /** The x / z of the block in the middle of this chunk. */
    public int m_151390_() { return m_45604_() + 7; }
    public int m_151393_() { return m_45605_() + 7; }

    public net.minecraft.core.BlockPos m_151394_(int y) { return new net.minecraft.core.BlockPos(m_151390_(), y, m_151393_()); }

    @Override
    public boolean equals(Object o) {
        return o instanceof ChunkPos c && c.f_45578_ == f_45578_ && c.f_45579_ == f_45579_;
    }

    @Override
    public int hashCode() { return 1664525 * f_45578_ + 1013904223 ^ 1664525 * (f_45579_ ^ -559038737) + 1013904223; }

    @Override
    public String toString() { return "[" + f_45578_ + ", " + f_45579_ + "]"; }
}
