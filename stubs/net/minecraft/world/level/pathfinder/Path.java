// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.pathfinder.Path: a computed path, as a list of block
// positions, and whether it reaches its target.
package net.minecraft.world.level.pathfinder;

import java.util.List;

import net.minecraft.core.BlockPos;

public class Path {
    private final List<BlockPos> nodes;
    private final BlockPos target;
    private final boolean reached;

    public Path(List<BlockPos> nodes, BlockPos target, boolean reached) {
        this.nodes = List.copyOf(nodes);
        this.target = target;
        this.reached = reached;
    }

    public int m_77398_() { return nodes.size(); }

    public BlockPos m_77396_(int i) { return nodes.get(i); }

    public boolean m_77403_() { return reached; }

    public BlockPos target() { return target; }
}
