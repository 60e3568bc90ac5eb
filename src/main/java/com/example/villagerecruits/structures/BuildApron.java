package com.example.villagerecruits.structures;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Cuts a stepped <b>apron</b> into the natural terrain around a placed
 * building, so ground that rises above the floor is lowered toward it. Ground
 * at or below the floor is left untouched; nothing is filled.
 *
 * <p>The ring is measured from the <b>NBT footprint bounds</b> ({@code width}
 * / {@code depth}), so it always wraps the pasted body. The allowed height
 * above the floor grows by one block per column away from the footprint, up
 * to {@code radius}.</p>
 */
public final class BuildApron {

    private BuildApron() {}

    /** Hard cap on the apron ring radius so a bad config value can never scan
     *  an unbounded area. */
    private static final int MAX_RADIUS = 16;

    /**
     * Grade the terrain around the placed footprint. No-op when grading is
     * disabled ({@code buildingGradeRadius <= 0}) or the footprint is unknown.
     */
    public static void grade(ServerLevel level, BlockPos origin, CompoundTag nbt,
                             Direction facing, int floorY, int placeFlags) {
        if (level == null || origin == null || nbt == null) return;

        final int radius = Math.min(MAX_RADIUS, VRConfig.COMMON.BUILDING_GRADE_RADIUS.get());
        if (radius <= 0) return; // grading disabled

        final int width = nbt.m_128451_("width");
        final int depth = nbt.m_128451_("depth");
        if (width <= 0 || depth <= 0) return;
        if (facing == null) facing = Direction.SOUTH;

        final Direction right = facing.m_122427_();
        final int minWorldY = level.m_141937_() + 1;
        final int maxWorldY = level.m_151558_() - 1;

        // Ring of columns just outside the footprint. `dist` is the Chebyshev
        // distance past the nearest footprint edge (1..radius).
        for (int relX = -radius; relX < width + radius; relX++) {
            for (int relZ = -radius; relZ < depth + radius; relZ++) {
                int dx = relX < 0 ? -relX : (relX >= width ? relX - width + 1 : 0);
                int dz = relZ < 0 ? -relZ : (relZ >= depth ? relZ - depth + 1 : 0);
                int dist = Math.max(dx, dz);
                if (dist <= 0 || dist > radius) continue; // interior, or beyond ramp

                BlockPos col = origin
                        .m_5484_(facing, relZ)
                        .m_5484_(right, (width - 1) - relX);
                gradeColumn(level, col.m_123341_(), col.m_123343_(),
                        floorY, dist, minWorldY, maxWorldY, placeFlags);
            }
        }
    }

    private static void gradeColumn(ServerLevel level, int x, int z, int floorY,
                                    int dist, int minWorldY, int maxWorldY, int flags) {
        // Never load chunks; never touch the tower or a built plot's footprint.
        if (!level.m_7232_(x >> 4, z >> 4)) return;
        if (TowerFootprint.isTowerColumn(new BlockPos(x, floorY, z))) return;
        if (CityPlanManager.insideBuiltPlot(x, z)) return;

        final int surfaceY = RoadGround.surfaceYNoTrees(level, x, z);
        if (surfaceY <= minWorldY || surfaceY >= maxWorldY) return; // unusable column

        // Lower the column to at most `dist - 1` blocks above floorY, so the cut
        // steps up away from the footprint. We only ever CUT here, never fill a
        // column that's already at/below floorY.
        final int slope = dist - 1;
        final int delta = surfaceY - floorY;
        if (delta <= 0) return;                       // ground at/below floor: leave it
        final int targetY = Math.max(minWorldY, Math.min(maxWorldY, floorY + Math.min(delta, slope)));
        if (targetY >= surfaceY) return;

        // Verify every cell we are about to touch holds no fluid before writing
        // any of it, so an unsafe column is never partially cut.
        BlockPos.MutableBlockPos wp = new BlockPos.MutableBlockPos();
        for (int y = targetY; y <= surfaceY + 1; y++) {
            BlockState s = level.m_8055_(wp.m_122178_(x, y, z));
            if (!s.m_60819_().m_76178_()) return; // water/lava/fluid — never carve it out
        }
        BlockState surf = level.m_8055_(wp.m_122178_(x, surfaceY, z));
        if (!RoadNaturalTag.isNaturalOrModded(surf.m_60734_())) return; // buried manmade/unknown

        // Carve the whole column from the old surface down to the ramp target.
        for (int y = surfaceY; y > targetY; y--) {
            BlockPos p = new BlockPos(x, y, z);
            BlockState st = level.m_8055_(p);
            if (st.m_60795_()) continue;
            if (TreeRemoval.isTreePart(st)) {
                // Fell the whole tree so no floating leaves remain over the cut.
                TreeRemoval.fell(level, p);
                if (level.m_8055_(p).m_60795_()) continue;
                st = level.m_8055_(p);
            }
            if (st.m_155947_() || RoadProtectedTag.isProtected(st.m_60734_())) return;
            if (!RoadNaturalTag.isNaturalOrModded(st.m_60734_())) return; // never cut manmade
            level.m_7731_(p, Blocks.f_50016_.m_49966_(), flags); // air
        }
    }

    /**
     * Time-budgeted equivalent of {@link #grade}. The column walk order is
     * identical to {@link #grade} (over the <em>full</em> footprint incl.
     * interior), and each column is a self-contained {@link #gradeColumn}, so
     * spreading columns across ticks gives the same result while capping how
     * long any single tick can spend here.
     */
    public static final class IncrementalJob {

        private final BlockPos origin;
        private final Direction facing;
        private final Direction right;
        private final int floorY;
        private final int flags;
        private final int radius;
        private final int width;
        private final int depth;
        private int relX;
        private int relZ;
        private boolean done;

        public IncrementalJob(BlockPos origin, CompoundTag nbt, Direction facing,
                              int floorY, int placeFlags) {
            this.origin = origin;
            this.facing = facing == null ? Direction.SOUTH : facing;
            this.right = this.facing.m_122427_();
            this.floorY = floorY;
            this.flags = placeFlags;
            this.radius = Math.min(MAX_RADIUS, VRConfig.COMMON.BUILDING_GRADE_RADIUS.get());
            this.width = nbt == null ? 0 : nbt.m_128451_("width");
            this.depth = nbt == null ? 0 : nbt.m_128451_("depth");
            this.relX = -radius;
            this.relZ = -radius;
            this.done = origin == null || radius <= 0 || width <= 0 || depth <= 0;
        }

        public boolean done() {
            return done;
        }

        /**
         * Visit up to {@code budget} columns, returning early once the caller's
         * nanosecond {@code deadline} passes (checked every 16 columns).
         */
        public int step(ServerLevel level, int budget, long deadline) {
            int did = 0;
            final int minWorldY = level.m_141937_() + 1;
            final int maxWorldY = level.m_151558_() - 1;
            while (!done && did < budget) {
                int x = relX;
                int z = relZ;
                if (++relZ >= depth + radius) {
                    relZ = -radius;
                    if (++relX >= width + radius) done = true;
                }
                int dx = x < 0 ? -x : (x >= width ? x - width + 1 : 0);
                int dz = z < 0 ? -z : (z >= depth ? z - depth + 1 : 0);
                int dist = Math.max(dx, dz);
                if (dist > 0 && dist <= radius) {
                    BlockPos col = origin.m_5484_(facing, z).m_5484_(right, (width - 1) - x);
                    gradeColumn(level, col.m_123341_(), col.m_123343_(), floorY,
                            dist, minWorldY, maxWorldY, flags);
                }
                did++;
                if ((did & 15) == 0 && System.nanoTime() > deadline) break;
            }
            return did;
        }
    }
}
