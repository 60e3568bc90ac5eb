package com.example.villagerecruits.util;

import com.example.villagerecruits.sky.SkyLanding;
import com.example.villagerecruits.structures.TowerFootprint;
import com.mojang.logging.LogUtils;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Shared place-to-stand logic for the mod: heightmap reads and cheap
 * collision probes used to pick spots where a recruit can stand.
 *
 * Y values are feet levels unless a name says otherwise.
 */
public final class VRSpawn {

    private VRSpawn() {}

    /** Default vertical search, below and above, for groundSpotNearHeight. */
    private static final int VERTICAL_SEARCH = 8;

    /** Reach, ring spacing and per-ring sample cap of the outward ring search
     *  used by landSpotNear. */
    private static final int LAND_SEARCH_RADIUS = 48;
    private static final int LAND_SEARCH_STEP = 6;
    private static final int LAND_SEARCH_MAX_SAMPLES_PER_RING = 16;

    /** Random attempts in villageBodySpot, and the down/up band of
     *  standableNearHeight. */
    private static final int BODY_SPOT_ATTEMPTS = 12;
    private static final int BODY_SPOT_DOWN = 8;
    private static final int BODY_SPOT_UP = 3;

    /** Vertical search band for partySpot. */
    private static final int PARTY_VERTICAL_BAND = 3;

    /** Distance of the neighbouring columns sampled by localSurfaceY. */
    private static final int SURFACE_PROBE_OFFSET = 2;

    /**
     * Tries the centre column, then rings every LAND_SEARCH_STEP blocks out to
     * maxRadius with a capped number of samples per ring. Only columns in
     * loaded chunks are handed to the resolver; the first non-null result
     * wins, else null.
     */
    public static BlockPos searchOutward(ServerLevel level, int cx, int cz,
                                         int maxRadius, ColumnResolver resolver) {
        if (level == null || resolver == null) return null;
        if (level.m_7232_(cx >> 4, cz >> 4)) {
            BlockPos center = resolver.resolve(cx, cz);
            if (center != null) return center;
        }
        for (int r = LAND_SEARCH_STEP; r <= maxRadius; r += LAND_SEARCH_STEP) {
            int samples = Math.min(LAND_SEARCH_MAX_SAMPLES_PER_RING,
                    Math.max(8, (int) Math.round(2.0 * Math.PI * r / LAND_SEARCH_STEP)));
            for (int i = 0; i < samples; i++) {
                double a = 2.0 * Math.PI * i / samples;
                int x = cx + (int) Math.round(Math.cos(a) * r);
                int z = cz + (int) Math.round(Math.sin(a) * r);
                if (!level.m_7232_(x >> 4, z >> 4)) continue;
                BlockPos found = resolver.resolve(x, z);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Nearest ground spot around (x, centerY, z) within LAND_SEARCH_RADIUS,
     * or null when none is found.
     */
    public static BlockPos landSpotNear(ServerLevel level, int x, int centerY, int z) {
        return searchOutward(level, x, z, LAND_SEARCH_RADIUS,
                (px, pz) -> groundSpotNearHeight(level, px, centerY, pz));
    }

    /** Is the top block of this column fluid? False for unloaded columns. */
    public static boolean surfaceIsWater(ServerLevel level, int x, int z) {
        if (level == null || !level.m_7232_(x >> 4, z >> 4)) return false;
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        return isWet(level, new BlockPos(x, y - 1, z));
    }

    /** Fraction of loaded sample columns (the centre plus two rings of eight)
     * whose surface is dry; -1 when nothing could be sampled. */
    public static double landFraction(ServerLevel level, int cx, int cz, int radius) {
        if (level == null || radius <= 0) return -1.0;
        int land = 0, known = 0;
        for (int ring = 0; ring <= 2; ring++) {
            int r = ring * radius / 2;
            int samples = (ring == 0) ? 1 : 8;
            for (int i = 0; i < samples; i++) {
                double a = 2.0 * Math.PI * i / samples;
                int x = cx + (int) Math.round(Math.cos(a) * r);
                int z = cz + (int) Math.round(Math.sin(a) * r);
                if (!level.m_7232_(x >> 4, z >> 4)) continue;
                known++;
                int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                if (!isWet(level, new BlockPos(x, y - 1, z))) land++;
            }
        }
        return (known == 0) ? -1.0 : (double) land / known;
    }

    /**
     * Drop point at the given angle and radius around center: SkyLanding's
     * spot if it has one, else the nearest ground spot near that point.
     */
    public static BlockPos deploySpotAround(ServerLevel level, BlockPos center, double radius, double angle) {
        BlockPos sky = SkyLanding.deploySpot(level, center, angle);
        if (sky != null) return sky;
        int tx = center.m_123341_() + (int) Math.round(Math.cos(angle) * radius);
        int tz = center.m_123343_() + (int) Math.round(Math.sin(angle) * radius);
        BlockPos spot = landSpotNear(level, tx, center.m_123342_(), tz);
        if (spot != null) return spot;
        // Nothing standable nearby: last resort, the first body-clear spot
        // from the surface up.
        int groundY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, tx, tz);
        return firstBodyClearAtOrAbove(level, tx, groundY, tz);
    }

    /**
     * First standable surface spot at centerY, then below and above it
     * (below first) out to VERTICAL_SEARCH blocks. Null = nothing standable
     * within the band.
     */
    public static BlockPos groundSpotNearHeight(ServerLevel level, int x, int centerY, int z) {
        return groundSpotNearHeight(level, x, centerY, z, VERTICAL_SEARCH);
    }

    /**
     * Same rule with a caller-chosen vertical search.
     */
    public static BlockPos groundSpotNearHeight(ServerLevel level, int x, int centerY, int z,
                                                int verticalSearch) {
        return spotNearHeight(level, x, centerY, z, verticalSearch, true);
    }

    /**
     * Like groundSpotNearHeight, but without the surface requirement, so
     * spots under a roof or a tower count too.
     */
    public static BlockPos enclosedSpotNearHeight(ServerLevel level, int x, int centerY, int z) {
        return spotNearHeight(level, x, centerY, z, VERTICAL_SEARCH, false);
    }

    private static BlockPos spotNearHeight(ServerLevel level, int x, int centerY, int z,
                                           int verticalSearch, boolean requireSurface) {
        for (int dy = 0; dy <= Math.max(0, verticalSearch); dy++) {
            for (int sign : dy == 0 ? new int[]{0} : new int[]{-1, 1}) {
                BlockPos feet = new BlockPos(x, centerY + dy * sign, z);
                if (VRSpawn.isStandable(level, feet, requireSurface)) return feet;
            }
        }
        return null;
    }

    /**
     * A random standable spot 4-12 blocks around the village centre, so the
     * party scatters instead of piling on one point. After
     * BODY_SPOT_ATTEMPTS misses: a land search from a point 7-9 blocks out,
     * then deploySpotAround at that point. Returns center as-is when level or
     * center is null.
     */
    public static BlockPos villageBodySpot(ServerLevel level, BlockPos center) {
        if (level == null || center == null) return center;
        for (int i = 0; i < BODY_SPOT_ATTEMPTS; i++) {
            double a = level.f_46441_.m_188500_() * Math.PI * 2.0;
            double r = 4.0 + level.f_46441_.m_188500_() * 8.0;
            int tx = center.m_123341_() + (int) Math.round(Math.cos(a) * r);
            int tz = center.m_123343_() + (int) Math.round(Math.sin(a) * r);
            BlockPos spot = standableNearHeight(level, tx, center.m_123342_(), tz);
            if (spot != null) return spot;
        }
        double a = level.f_46441_.m_188500_() * Math.PI * 2.0;
        double r = 7.0 + level.f_46441_.m_188500_() * 2.0;
        int fx = center.m_123341_() + (int) Math.round(Math.cos(a) * r);
        int fz = center.m_123343_() + (int) Math.round(Math.sin(a) * r);
        BlockPos land = landSpotNear(level, fx, center.m_123342_(), fz);
        return land != null ? land
                : deploySpotAround(level, new BlockPos(fx, center.m_123342_(), fz), 0.0, 0.0);
    }

    /**
     * First standable spot in the column, scanning from centerY down 8
     * blocks, then up to BODY_SPOT_UP blocks above. Null when none qualifies.
     */
    public static BlockPos standableNearHeight(ServerLevel level, int x, int centerY, int z) {
        // Below first.
        for (int dy = 0; dy <= VERTICAL_SEARCH; dy++) {
            BlockPos feet = new BlockPos(x, centerY - dy, z);
            if (isStandable(level, feet)) return feet;
        }
        // Above only as the last resort.
        for (int dy = 1; dy <= BODY_SPOT_UP; dy++) {
            BlockPos feet = new BlockPos(x, centerY + dy, z);
            if (isStandable(level, feet)) return feet;
        }
        return null;
    }

    /**
     * A ground spot for the index-th party member around anchor, within
     * spread. Four attempts in loaded chunks, then the anchor itself.
     */
    public static BlockPos partySpot(ServerLevel level, BlockPos anchor, int index, double spread) {
        if (anchor == null) return null;
        if (level == null || index <= 0) return anchor;
        double maxR = Math.max(1.0, spread);
        for (int attempt = 0; attempt < 4; attempt++) {
            int k = index + attempt * 7;
            double r = 1.0 + maxR * Math.sqrt((k % 24) / 24.0); // uniform over area
            double a = k * 2.39996;                             // golden-angle spiral, no clumps
            int x = anchor.m_123341_() + (int) Math.round(Math.cos(a) * r);
            int z = anchor.m_123343_() + (int) Math.round(Math.sin(a) * r);
            if (!level.m_7232_(x >> 4, z >> 4)) continue;
            BlockPos spot = groundSpotNearHeight(level, x, anchor.m_123342_(), z, PARTY_VERTICAL_BAND);
            if (spot != null) return spot;
        }
        return anchor;
    }

    /**
     * Arrival spot for a recruit coming to a village: ring scan at the plan
     * floor, then a ring scan at the local terrain height skipping tower
     * columns, then deploySpotAround, then the first body-clear spot above
     * the surface (logged).
     */
    public static BlockPos villageArrivalSpot(ServerLevel level, BlockPos center) {
        if (level == null || center == null) return center;
        int baseY = TowerFootprint.groundY(center) + 1;
        // Load the 3x3 chunks around the centre up front so the scans read
        // real terrain.
        for (int cdx = -1; cdx <= 1; cdx++) {
            for (int cdz = -1; cdz <= 1; cdz++) {
                int cx = (center.m_123341_() >> 4) + cdx;
                int cz = (center.m_123343_() >> 4) + cdz;
                if (!level.m_7232_(cx, cz)) level.m_6325_(cx, cz);
            }
        }
        // Pass 1: the plan floor.
        BlockPos spot = ringScan(level, center, baseY, /*skipTowerColumns*/ false);
        if (spot != null) return spot;
        // Pass 2: same ring again at the local terrain height, tower columns excluded.
        spot = ringScan(level, center, baseY, /*skipTowerColumns*/ true);
        if (spot != null) return spot;
        // Pass 3: the general deploy search around the centre at the plan floor.
        spot = SkyLanding.deploySpot(level, new BlockPos(center.m_123341_(), baseY, center.m_123343_()), 0);
        if (spot == null) spot = landSpotNear(level, center.m_123341_(), baseY, center.m_123343_());
        if (spot != null) return spot;
        // Nothing found: the first body-clear spot from the surface (or plan
        // floor, if higher) up.
        int surfaceY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                center.m_123341_(), center.m_123343_());
        BlockPos last = firstBodyClearAtOrAbove(level, center.m_123341_(), Math.max(baseY, surfaceY),
                center.m_123343_());
        LogUtils.getLogger()
                .warn("[VillageRecruits] villageArrivalSpot fell through to the last resort at centre {},{},{} (baseY={} surfaceY={}) -> {}",
                        center.m_123341_(), center.m_123342_(), center.m_123343_(), baseY, surfaceY, last);
        return last;
    }

    /** Eight directions on rings 4 to 24 blocks out; the first ground spot
     *  in a loaded chunk wins, else null. */
    private static BlockPos ringScan(ServerLevel level, BlockPos center, int baseY,
                                     boolean skipTowerColumns) {
        for (double r = 4.0; r <= 24.0; r += 4.0) {
            for (int a = 0; a < 8; a++) {
                double ang = a * (Math.PI / 4.0);
                int x = center.m_123341_() + (int) Math.round(Math.cos(ang) * r);
                int z = center.m_123343_() + (int) Math.round(Math.sin(ang) * r);
                if (!level.m_7232_(x >> 4, z >> 4)) continue;
                if (skipTowerColumns && TowerFootprint.isTowerColumn(new BlockPos(x, baseY, z)))
                    continue;
                // With tower columns skipped, search from the local surface
                // height instead of the plan floor.
                int y = skipTowerColumns ? localSurfaceY(level, x, z) : baseY;
                BlockPos g = groundSpotNearHeight(level, x, y, z);
                if (g != null) return g;
            }
        }
        return null;
    }

    /** Median of the heightmap at the column and at the loaded columns
     *  SURFACE_PROBE_OFFSET blocks away on each side, so one odd column
     *  can't decide the surface height. */
    private static int localSurfaceY(ServerLevel level, int x, int z) {
        int[] samples = new int[5];
        int n = 0;
        samples[n++] = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        int d = SURFACE_PROBE_OFFSET;
        int[][] around = {{-d, 0}, {d, 0}, {0, -d}, {0, d}};
        for (int[] o : around) {
            int px = x + o[0], pz = z + o[1];
            if (level.m_7232_(px >> 4, pz >> 4))
                samples[n++] = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, px, pz);
        }
        Arrays.sort(samples, 0, n);
        return samples[n / 2];
    }

    // ================================================================
    // Standability checks.
    // ================================================================

    /**
     * isStandable with the surface requirement on.
     */
    public static boolean isStandable(ServerLevel level, BlockPos feet) {
        return isStandable(level, feet, true);
    }

    /**
     * Loaded chunk, feet and head without collision and without fluid, a
     * sturdy dry floor below. With requireSurface the spot must also not be
     * under a tower and not be buried (see {@link #isBuried}).
     */
    public static boolean isStandable(ServerLevel level, BlockPos feet,
                                      boolean requireSurface) {
        if (level.m_7726_().m_7131_(
                feet.m_123341_() >> 4, feet.m_123343_() >> 4) == null) return false;
        BlockPos head = feet.m_7494_();
        BlockPos below = feet.m_7495_();
        if (!level.m_8055_(feet).m_60812_(level, feet).m_83281_()) return false;
        if (!level.m_8055_(head).m_60812_(level, head).m_83281_()) return false;
        // Fluid anywhere in the body rules the spot out.
        if (isWet(level, feet) || isWet(level, head)) return false;
        if (!level.m_8055_(below).m_60783_(level, below, Direction.UP)) return false;
        if (isWet(level, below)) return false;
        if (!requireSurface) return true;
        if (TowerFootprint.isUnderTower(feet)) return false;
        return !isBuried(level, feet);
    }

    /**
     * Is the feet level more than SURFACE_DEPTH_TOLERANCE blocks below the
     * local surface height?
     */
    public static boolean isBuried(ServerLevel level, BlockPos feet) {
        return feet.m_123342_() < localSurfaceY(level, feet.m_123341_(), feet.m_123343_()) - SURFACE_DEPTH_TOLERANCE;
    }

    /** How many blocks below the local surface a spot may be before it
     *  counts as buried. */
    public static final int SURFACE_DEPTH_TOLERANCE = 5;

    public static boolean isWet(ServerLevel level, BlockPos pos) {
        return !level.m_6425_(pos).m_76178_();
    }

    /** feet + head are both pass-through for a 2-block body (air, plants,
     *  flowers — anything without collision). */
    public static boolean isBodyClear(ServerLevel level, BlockPos feet) {
        BlockPos head = feet.m_7494_();
        if (!level.m_8055_(feet).m_60812_(level, feet).m_83281_()) return false;
        return level.m_8055_(head).m_60812_(level, head).m_83281_();
    }

    /** First body-clear spot from fromY up (16-block budget); fromY + 16 when
     * none is found. */
    public static BlockPos firstBodyClearAtOrAbove(ServerLevel level, int x, int fromY, int z) {
        for (int dy = 0; dy <= 16; dy++) {
            BlockPos feet = new BlockPos(x, fromY + dy, z);
            if (isBodyClear(level, feet)) return feet;
        }
        return new BlockPos(x, fromY + 16, z);
    }

    /** Resolves one column to a spot, or null. */
    @FunctionalInterface
    public interface ColumnResolver {
        BlockPos resolve(int x, int z);
    }
}
