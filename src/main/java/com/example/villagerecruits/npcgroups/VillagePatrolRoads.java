package com.example.villagerecruits.npcgroups;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.sky.SkyBridges;
import com.example.villagerecruits.sky.SkyVillages;
import com.example.villagerecruits.structures.cityplan.CityPlan;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;
import com.example.villagerecruits.structures.cityplan.CityRoadPlanner;
import com.example.villagerecruits.structures.cityplan.FoundingCross;
import com.example.villagerecruits.structures.cityplan.RoadSegment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Sampled road geometry for garrison patrols: plan roads sampled every
 * {@link #ROAD_SAMPLE_STEP} blocks up to their walkable length. Once any road is
 * built only built roads are sampled. Without a plan the founding cross is sampled
 * instead. Results are cached per center for {@link #ROAD_REBUILD_PERIOD} ticks.
 */
public final class VillagePatrolRoads {

    private VillagePatrolRoads() {}

    /** Plan road samples farther than this from the center are dropped. */
    private static final double SAMPLE_RADIUS = 96.0;
    /** Line sampling step in blocks. */
    private static final int ROAD_SAMPLE_STEP = 4;
    /** Cache lifetime in ticks. */
    private static final long ROAD_REBUILD_PERIOD = 200L;

    private static final class Cache {
        long nextRebuild;
        boolean sampled;
        /** Flat list of all sampled road points. */
        List<BlockPos> points = Collections.emptyList();
    }

    private static final Map<Long, Cache> BY_CENTER = new HashMap<>();

    private static final class RouteCache {
        long nextRebuild;
        boolean sampled;
        List<List<BlockPos>> routes = Collections.emptyList();
    }

    private static final Map<Long, RouteCache> ROUTES_BY_CENTER = new HashMap<>();

    public static List<BlockPos> roadPoints(ServerLevel level, BlockPos center) {
        if (center == null) {
            return Collections.emptyList();
        }
        long key = center.m_121878_();
        long now = level.m_46467_();
        Cache c = BY_CENTER.computeIfAbsent(key, k -> new Cache());
        if (now < c.nextRebuild && c.sampled) {
            return c.points;
        }
        c.sampled = true;
        c.nextRebuild = now + ROAD_REBUILD_PERIOD;
        c.points = sample(level, center);
        return c.points;
    }

    /** Sampled leaf routes: root-to-leaf chains of built roads, one per leaf,
     *  cached like {@link #roadPoints}. */
    public static List<List<BlockPos>> leafRoutes(ServerLevel level, BlockPos center) {
        if (center == null) {
            return Collections.emptyList();
        }
        long key = center.m_121878_();
        long now = level.m_46467_();
        RouteCache c = ROUTES_BY_CENTER.computeIfAbsent(key, k -> new RouteCache());
        if (now < c.nextRebuild && c.sampled) {
            return c.routes;
        }
        c.sampled = true;
        c.nextRebuild = now + ROAD_REBUILD_PERIOD;
        c.routes = sampleLeafRoutes(level, center);
        return c.routes;
    }

    // One route per founding cross arm, or one per islet for a sky village.
    private static List<List<BlockPos>> foundingCrossRoutes(BlockPos center) {
        if (SkyVillages.isSkyCenter(center)) {
            // Sky village: a straight route from the center to each islet.
            List<List<BlockPos>> sky = new ArrayList<>();
            for (SkyBridges.Islet isl : SkyBridges.isletsOf(center)) {
                if (isl == null || isl.pos == null) continue;
                List<BlockPos> pts = new ArrayList<>();
                sampleRouteSegment(new RoadSegment(center, isl.pos, true), center,
                        pts, true, -1);
                if (isRoute(pts)) sky.add(pts); // pts.get(0) == center
            }
            return sky;
        }
        List<List<BlockPos>> routes = new ArrayList<>(4);
        BlockPos[] tips = CityRoadPlanner.standaloneCrossTips(center);
        for (int i = 0; i < tips.length; i++) {
            int reach = FoundingCross.armReach(center, i);
            List<BlockPos> pts = new ArrayList<>();
            sampleRouteSegment(new RoadSegment(center, tips[i], true), center,
                    pts, true, reach);
            if (isRoute(pts)) routes.add(pts); // pts.get(0) == center
        }
        return routes;
    }

    private static List<List<BlockPos>> sampleLeafRoutes(ServerLevel level, BlockPos center) {
        List<List<BlockPos>> routes = new ArrayList<>();
        CityPlanManager.ensureLoaded(level);
        CityPlan plan = CityPlanManager.getByCenter(center);
        if (plan == null) return foundingCrossRoutes(center);
        List<RoadSegment> roads = plan.roads;
        int n = roads.size();
        if (n == 0) return foundingCrossRoutes(center);
        // The founding cross is used until some planned road is built.
        boolean[] built = new boolean[n];
        boolean anyBuilt = false;
        for (int i = 0; i < n; i++) {
            RoadSegment s = roads.get(i);
            built[i] = s != null && s.built && s.a != null && s.b != null;
            anyBuilt |= built[i];
        }
        if (!anyBuilt) return foundingCrossRoutes(center);
        int[] parent = new int[n];
        boolean[] hasBuiltChild = new boolean[n];
        for (int i = 0; i < n; i++) {
            parent[i] = -1;
            if (!built[i]) continue;
            int p = roads.get(i).parentIndex;
            if (p >= 0 && p < n && built[p]) {
                parent[i] = p;
                hasBuiltChild[p] = true;
            }
        }
        // Walk each built leaf's chain back to its root.
        for (int i = 0; i < n; i++) {
            if (!built[i] || hasBuiltChild[i]) continue;
            List<Integer> chain = new ArrayList<>();
            int guard = 0;
            for (int cur = i; cur >= 0 && guard++ <= n; cur = parent[cur]) chain.add(cur);
            Collections.reverse(chain); // root first
            List<BlockPos> pts = new ArrayList<>();
            for (int ci = 0; ci < chain.size(); ci++) {
                RoadSegment seg = roads.get(chain.get(ci));
                // Each segment is sampled only up to its walkable length.
                int walk = seg.walkableLen();
                sampleRouteSegment(seg, center, pts, ci == 0, walk);
                // A segment cut short ends the route there.
                if (walk < segLen(seg)) break;
            }
            if (isRoute(pts)) routes.add(pts);
        }
        // Keep one route per tip.
        Set<Long> tips = new HashSet<>();
        routes.removeIf(r -> !tips.add(r.get(r.size() - 1).m_121878_()));
        return routes;
    }

    /** Samples one segment from its start {@code a}, clamped to {@code maxLen} when
     *  that is non-negative, always including the final point. */
    private static void sampleRouteSegment(RoadSegment seg,
                                           BlockPos center, List<BlockPos> out,
                                           boolean includeStart, int maxLen) {
        int ax = seg.a.m_123341_(), az = seg.a.m_123343_();
        int bx = seg.b.m_123341_(), bz = seg.b.m_123343_();
        int sx = Integer.signum(bx - ax), sz = Integer.signum(bz - az);
        int len = Math.max(Math.abs(bx - ax), Math.abs(bz - az));
        if (maxLen >= 0) len = Math.min(len, maxLen);
        if (len <= 0) return;
        int start = includeStart ? 0 : ROAD_SAMPLE_STEP;
        for (int i = start; i <= len; i += ROAD_SAMPLE_STEP) {
            out.add(new BlockPos(ax + sx * i, center.m_123342_(), az + sz * i));
        }
        if (len % ROAD_SAMPLE_STEP != 0) {
            out.add(new BlockPos(ax + sx * len, center.m_123342_(), az + sz * len));
        }
    }

    private static int segLen(RoadSegment seg) {
        return seg == null || seg.a == null || seg.b == null ? 0
                : Math.max(Math.abs(seg.b.m_123341_() - seg.a.m_123341_()),
                Math.abs(seg.b.m_123343_() - seg.a.m_123343_()));
    }

    private static boolean isRoute(List<BlockPos> pts) {
        return pts.size() >= 2; }

    private static List<BlockPos> sample(ServerLevel level, BlockPos center) {
        List<BlockPos> pts = new ArrayList<>();
        CityPlanManager.ensureLoaded(level);
        CityPlan plan = CityPlanManager.getByCenter(center);
        if (plan == null) {
            // No plan: use the founding cross routes as one flat list.
            for (List<BlockPos> route : foundingCrossRoutes(center)) {
                pts.addAll(route);
            }
            return pts;
        }
        double maxR2 = SAMPLE_RADIUS * SAMPLE_RADIUS;
        // Once anything is built only built roads are sampled; before that the
        // whole plan is.
        boolean anyBuilt = false;
        for (RoadSegment seg : plan.roads) {
            if (seg != null && seg.built) { anyBuilt = true; break; }
        }
        for (RoadSegment seg : plan.roads) {
            if (seg == null || seg.a == null || seg.b == null || (anyBuilt && !seg.built)) continue;
            int ax = seg.a.m_123341_(), az = seg.a.m_123343_();
            int bx = seg.b.m_123341_(), bz = seg.b.m_123343_();
            int sx = Integer.signum(bx - ax), sz = Integer.signum(bz - az);
            int len = Math.max(Math.abs(bx - ax), Math.abs(bz - az));
            len = Math.min(len, seg.walkableLen());
            for (int i = 0; i <= len; i += ROAD_SAMPLE_STEP) {
                int x = ax + sx * i, z = az + sz * i;
                double ddx = x - center.m_123341_(), ddz = z - center.m_123343_();
                if (ddx * ddx + ddz * ddz > maxR2) continue;
                // y at the center's level.
                pts.add(new BlockPos(x, center.m_123342_(), z));
            }
        }
        return pts;
    }

    /**
     * The top y of a column from the {@code MOTION_BLOCKING_NO_LEAVES} heightmap, or
     * {@link Integer#MIN_VALUE} when the block just below it holds fluid.
     */
    public static int surfaceY(ServerLevel level, int x, int z) {
        int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        BlockPos below = new BlockPos(x, top - 1, z);
        if (!level.m_8055_(below).m_60819_().m_76178_()) return Integer.MIN_VALUE;
        return top;
    }

    /** The closest road point of any village to {@code from} within {@code maxDist},
     *  in a loaded chunk and at its surface y - or null. Only centers whose samples
     *  could lie within {@code maxDist} are scanned. */
    public static BlockPos nearestRoadOrBridge(ServerLevel level, BlockPos from, double maxDist) {
        if (from == null) return null;
        double centerReach = maxDist + SAMPLE_RADIUS; // samples lie within SAMPLE_RADIUS of their center
        double centerReach2 = centerReach * centerReach;
        double best2 = maxDist * maxDist;
        BlockPos best = null;
        for (BlockPos center : VillageClaimIntegration.getAllCentersWithFactions(level).keySet()) {
            if (center == null) continue;
            double cdx = center.m_123341_() - from.m_123341_();
            double cdz = center.m_123343_() - from.m_123343_();
            if (cdx * cdx + cdz * cdz > centerReach2) continue;
            for (BlockPos p : roadPoints(level, center)) {
                double dx = p.m_123341_() - from.m_123341_();
                double dz = p.m_123343_() - from.m_123343_();
                double d2 = dx * dx + dz * dz;
                if (d2 >= best2 || !level.m_7232_(p.m_123341_() >> 4, p.m_123343_() >> 4)) continue;
                int y = surfaceY(level, p.m_123341_(), p.m_123343_());
                if (y == Integer.MIN_VALUE) continue;
                best2 = d2;
                best = new BlockPos(p.m_123341_(), y, p.m_123343_());
            }
        }
        return best;
    }

    /** The closest road point of one center to {@code from} within {@code maxDist},
     *  skipping points closer than {@code minFromCenter} to the center. */
    public static BlockPos nearestRoadOrBridge(ServerLevel level, BlockPos center,
                                               BlockPos from, double maxDist,
                                               double minFromCenter) {
        if (level == null || center == null || from == null) return null;
        double best2 = maxDist * maxDist, minCenter2 = minFromCenter * minFromCenter;
        BlockPos best = null;
        for (BlockPos p : roadPoints(level, center)) {
            double cdx = p.m_123341_() - center.m_123341_();
            double cdz = p.m_123343_() - center.m_123343_();
            if (cdx * cdx + cdz * cdz < minCenter2) continue;
            double dx = p.m_123341_() - from.m_123341_();
            double dz = p.m_123343_() - from.m_123343_();
            double d2 = dx * dx + dz * dz;
            if (d2 >= best2 || !level.m_7232_(p.m_123341_() >> 4, p.m_123343_() >> 4)) continue;
            int y = surfaceY(level, p.m_123341_(), p.m_123343_());
            if (y == Integer.MIN_VALUE) continue;
            best2 = d2;
            best = new BlockPos(p.m_123341_(), y, p.m_123343_());
        }
        return best;
    }

    public static void invalidate(BlockPos center) {
        if (center != null) {
            BY_CENTER.remove(center.m_121878_());
            ROUTES_BY_CENTER.remove(center.m_121878_());
        }
    }
}
