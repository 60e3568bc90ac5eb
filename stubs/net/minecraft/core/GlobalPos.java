// Stand-in for Minecraft 1.20.1's net.minecraft.core.GlobalPos: a block position in a given dimension.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class GlobalPos {
    private final ResourceKey<Level> dimension;
    private final BlockPos pos;

    private GlobalPos(ResourceKey<Level> dimension, BlockPos pos) {
        this.dimension = dimension;
        this.pos = pos;
    }

    public static GlobalPos of(ResourceKey<Level> dimension, BlockPos pos) { return new GlobalPos(dimension, pos.m_7949_()); }

    public ResourceKey<Level> m_122640_() { return dimension; }

    public BlockPos m_122646_() { return pos; }

    @Override
    public boolean equals(Object o) { return o instanceof GlobalPos g && g.dimension.equals(dimension) && g.pos.equals(pos); }

    /**
     * This stub's hash differs from Minecraft's Objects.hash of dimension and position, though
     * equal values still match.
     */
    @Override
    public int hashCode() { return 31 * dimension.hashCode() + pos.hashCode(); }
}
