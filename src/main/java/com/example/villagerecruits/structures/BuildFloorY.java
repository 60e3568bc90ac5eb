package com.example.villagerecruits.structures;

import com.example.villagerecruits.structures.cityplan.CityPlan;
import com.example.villagerecruits.structures.cityplan.Plot;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Resolves a building's <b>floor Y from the road it connects to</b>.
 *
 * <p>Resolution order:
 *
 * <ol>
 *   <li><b>Declared road-network level</b> (plot-aware variants only):
 *       {@link CityPlan#declaredRoadY(Plot)} when the plan has one.</li>
 *   <li><b>Bridge deck</b> declared by the plan at the connection column.</li>
 *   <li>The connection column's own ground height (tree-free surface online,
 *       {@link TerrainOracle} offline).</li>
 * </ol>
 *
 * <p>Returns {@link Integer#MIN_VALUE} when no ground can be read, or when the
 * connection column lies under water (water surface above the ground); the
 * caller must then retry later.</p>
 *
 * <p>The offline variants read through {@link TerrainOracle} instead of the
 * live world.</p>
 */
public final class BuildFloorY {

    private BuildFloorY() {}

    /**
     * Floor Y at the building's road connection point. See the class doc for
     * the resolution order. Returns {@link Integer#MIN_VALUE} when the
     * connection point is missing or unusable.
     */
    public static int resolve(ServerLevel level, BlockPos roadConnect) {
        return resolve(level, null, roadConnect);
    }

    /**
     * Resolve with the city plan, so a declared bridge deck at the connection
     * column is used before the raw column height.
     */
    public static int resolve(ServerLevel level, CityPlan plan, BlockPos roadConnect) {
        if (roadConnect == null) return Integer.MIN_VALUE;
        return atRoad(level, plan, roadConnect, false, Integer.MIN_VALUE);
    }

    /**
     * Plot-aware resolve: prefers the grade recorded for the plot's road
     * network via {@link CityPlan#declaredRoadY(Plot)}, then falls back like
     * {@link #resolve(ServerLevel, CityPlan, BlockPos)}.
     */
    public static int resolve(ServerLevel level, CityPlan plan, Plot plot) {
        if (plot == null || plot.roadConnect == null) return Integer.MIN_VALUE;
        final int declared = plan == null ? Integer.MIN_VALUE : plan.declaredRoadY(plot);
        return atRoad(level, plan, plot.roadConnect, false, declared);
    }

    private static int atRoad(ServerLevel level, CityPlan plan, BlockPos roadConnect,
                              boolean offline, int declared) {
        final int x = roadConnect.m_123341_();
        final int z = roadConnect.m_123343_();

        // 1) The connected network's declared grade wins.
        if (declared != Integer.MIN_VALUE) return declared;

        // 1b) A declared bridge deck beats the raw column: over water the
        //     column is the bed, while the building must meet the deck.
        if (plan != null) {
            final int deck = plan.bridgeDeckY(x, z);
            if (deck != Integer.MIN_VALUE) return deck;
        }

        // 2) The connection column's own grade.
        final int base = offline ? TerrainOracle.groundY(level, x, z)
                                 : RoadGround.surfaceYNoTrees(level, x, z);
        if (base == Integer.MIN_VALUE) return Integer.MIN_VALUE;

        // 3) The connection column is under water: a building can't stand on
        //    the bed, so leave the floor unresolved.
        final int waterY = offline ? TerrainOracle.waterY(level, x, z)
                                   : RoadGround.waterSurfaceY(level, x, z);
        if (waterY != Integer.MIN_VALUE && waterY > base) {
            return Integer.MIN_VALUE;
        }

        return base;
    }

    /**
     * Offline floor-Y read — the {@link #resolve} semantics using
     * {@link TerrainOracle} instead of live world reads.
     */
    public static int resolveOffline(ServerLevel level, BlockPos roadConnect) {
        return resolveOffline(level, null, roadConnect);
    }

    /** Plan-aware offline variant; see {@link #resolve(ServerLevel, CityPlan, BlockPos)}. */
    public static int resolveOffline(ServerLevel level, CityPlan plan, BlockPos roadConnect) {
        if (roadConnect == null) return Integer.MIN_VALUE;
        return atRoad(level, plan, roadConnect, true, Integer.MIN_VALUE);
    }

    /** Plot-aware offline variant; see {@link #resolve(ServerLevel, CityPlan, Plot)}. */
    public static int resolveOffline(ServerLevel level, CityPlan plan, Plot plot) {
        if (plot == null || plot.roadConnect == null) return Integer.MIN_VALUE;
        final int declared = plan == null ? Integer.MIN_VALUE : plan.declaredRoadY(plot);
        return atRoad(level, plan, plot.roadConnect, true, declared);
    }
}
