package com.example.villagerecruits.sky;

import com.example.villagerecruits.config.VRConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The floating island under a sky village: a grassed disc whose keel hangs deepest in the middle.
 * Islets are raised by the same generator at a smaller size.
 */
public final class SkyIsland {
    private SkyIsland() {}

    /** Blocks of open air wanted above the surface for the hall and its hangar deck. */
    private static final int HEADROOM = 10;

    /**
     * Whether an island centred at {@code pos} (its surface one block below) fits: the ground
     * under its footprint stays islandDepth + groundClearance below the surface, and the space
     * the island and its hall take is open air.
     */
    public static boolean hasClearance(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) return false;
        int r = VRConfig.COMMON.SKY_ISLAND_RADIUS.get();
        int depth = VRConfig.COMMON.SKY_ISLAND_DEPTH.get();
        int floor = pos.m_123342_() - 1 - depth - VRConfig.COMMON.SKY_GROUND_CLEARANCE.get();
        if (pos.m_123342_() + HEADROOM >= level.m_151558_()) return false;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int ring = 0; ring <= 2; ring++) {
            int rr = r * ring / 2;
            int steps = ring == 0 ? 1 : 8;
            for (int i = 0; i < steps; i++) {
                double a = Math.PI * 2.0 * i / steps;
                int x = pos.m_123341_() + (int) Math.round(Math.cos(a) * rr);
                int z = pos.m_123343_() + (int) Math.round(Math.sin(a) * rr);
                int surface = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z);
                // The spawner's own block tops its column.
                boolean spawner = x == pos.m_123341_() && z == pos.m_123343_() && surface == pos.m_123342_() + 1;
                if (surface > floor && !spawner) return false;
                for (int y = pos.m_123342_() - 1 - depth; y <= pos.m_123342_() + HEADROOM; y++) {
                    m.m_122178_(x, y, z);
                    if (!level.m_8055_(m).m_60795_() && !(x == pos.m_123341_() && y == pos.m_123342_() && z == pos.m_123343_())) return false;
                }
            }
        }
        return true;
    }

    /** Raise the main island for a sky village at {@code pos}. */
    public static void raise(ServerLevel level, BlockPos pos) {
        disc(level, pos, VRConfig.COMMON.SKY_ISLAND_RADIUS.get(), VRConfig.COMMON.SKY_ISLAND_DEPTH.get());
    }

    /**
     * A disc of island with its grass at {@code centre.y - 1}: radius {@code radius} (the rim
     * wobbles a little, seeded by the position), keel {@code depth} deep in the middle and
     * thinning to the rim.
     */
    static void disc(ServerLevel level, BlockPos centre, int radius, int depth) {
        BlockState grass = Blocks.f_50440_.m_49966_();
        BlockState dirt = Blocks.f_50493_.m_49966_();
        BlockState stone = Blocks.f_50069_.m_49966_();
        int top = centre.m_123342_() - 1;
        double phase = (centre.m_123341_() * 31L + centre.m_123343_() * 17L) % 360;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int dx = -radius - 2; dx <= radius + 2; dx++) {
            for (int dz = -radius - 2; dz <= radius + 2; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                double a = Math.atan2(dz, dx);
                double rim = radius * (1.0 + 0.06 * Math.sin(a * 3.0 + Math.toRadians(phase)));
                if (d > rim) continue;
                double t = d / rim;
                int keel = Math.max(1, (int) Math.round(depth * (1.0 - t * t)));
                int x = centre.m_123341_() + dx, z = centre.m_123343_() + dz;
                for (int k = 0; k < keel; k++) {
                    m.m_122178_(x, top - k, z);
                    level.m_7731_(m, k == 0 ? grass : (k <= 2 ? dirt : stone), 2);
                }
            }
        }
    }
}
