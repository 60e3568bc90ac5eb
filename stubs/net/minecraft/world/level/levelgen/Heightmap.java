// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.Heightmap: the height map kinds, each telling
// which blocks count for it.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE,
        OCEAN_FLOOR,
        MOTION_BLOCKING,
        MOTION_BLOCKING_NO_LEAVES;

        /** Whether a block of that state raises this height map (fluids count except for the ocean floor). */
        public boolean counts(BlockState state) {
            if (state.m_60795_()) return false;
            if (this == OCEAN_FLOOR) return !state.m_247087_();
            return true;
        }
    }
}
