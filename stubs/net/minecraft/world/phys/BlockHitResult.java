// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.BlockHitResult: a ray cast that stopped on a block face,
// or missed.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult extends HitResult {
    private final BlockPos pos;
    private final Direction face;
    private final boolean miss;

    public BlockHitResult(Vec3 location, Direction face, BlockPos pos, boolean miss) {
        super(location);
        this.pos = pos;
        this.face = face;
        this.miss = miss;
    }

    public BlockPos m_82425_() { return pos; }

    public Direction m_82434_() { return face; }

    @Override
    public Type m_6662_() { return miss ? Type.MISS : Type.BLOCK; }
}
