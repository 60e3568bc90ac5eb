// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.ClipContext: a ray from one point to another and what
// stops it (solid blocks; fluids if asked).
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
    }

    public Vec3 from() { return from; }

    public Vec3 to() { return to; }

    /** Whether a block of that state stops the ray. */
    public boolean stops(BlockState state) {
        if (!state.m_60812_(null, null).m_83281_()) return true;
        return fluid != Fluid.NONE && !state.m_60819_().m_76178_();
    }

    public enum Block {
        COLLIDER,
        OUTLINE
    }

    public enum Fluid {
        NONE,
        SOURCE_ONLY
    }
}
