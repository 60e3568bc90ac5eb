// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.FluidState: the fluid at a position.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class FluidState {
    private final Fluid fluid;

    FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    public boolean m_76178_() { return fluid == Fluids.f_76191_; }

    /** The block state standing for this fluid (water/lava source block, or air). */
    public BlockState blockState() {
        if (fluid == Fluids.f_76193_) return Blocks.f_49990_.m_49966_();
        if (fluid == Fluids.f_76195_) return Blocks.f_49991_.m_49966_();
        return Blocks.f_50016_.m_49966_();
    }

    public boolean m_205070_(TagKey<Fluid> tag) { return tag.contains(fluid); }
}
