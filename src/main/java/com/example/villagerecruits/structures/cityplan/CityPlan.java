package com.example.villagerecruits.structures.cityplan;

import com.example.villagerecruits.structures.production.ProductionStructurePool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;

/**
 * City plan for one village: its street segments, plots and per-column
 * street data.
 */
public class CityPlan {

    public String factionId;
    public BlockPos center;
    /**
     * Desired plot count. Integer.MAX_VALUE marks the plan as frozen
     * (see isFrozen).
     */
    public int targetPlotCount;
    public long seed;
    public int plateauY;

    /** True when targetPlotCount holds the frozen sentinel. */
    public boolean isFrozen() {
        return targetPlotCount == Integer.MAX_VALUE;
    }

    /** Street segments; plots refer to them by streetIndex. */
    public final List<RoadSegment> roads = new ArrayList<>();
    public final List<Plot> plots = new ArrayList<>();
    /** Walkable street columns, packed with colKey. */
    public final Set<Long> walkColumns = new HashSet<>();

    /** Packs a column (x, z) into one long key. */
    public static long colKey(int x, int z) {
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    public boolean addWalkColumn(int x, int z) {
        return walkColumns.add(colKey(x, z));
    }

    public boolean isWalkColumn(int x, int z) {
        return !walkColumns.isEmpty() && walkColumns.contains(colKey(x, z));
    }

    /** Bridge deck y per column, keyed by colKey. */
    public final Map<Long, Integer> bridgeDecks = new HashMap<>();

    /** Records col -> y; returns true when the entry is new or its y changed. */
    public boolean recordBridgeDeck(int x, int z, int y) {
        Integer prev = bridgeDecks.put(colKey(x, z), y);
        return prev == null || prev != y;
    }

    /**
     * The deck world-y for a bridged column, or Integer.MIN_VALUE when the
     * column has no recorded bridge deck.
     */
    public int bridgeDeckY(int x, int z) {
        if (bridgeDecks.isEmpty()) {
            return Integer.MIN_VALUE;
        }
        Integer y = bridgeDecks.get(colKey(x, z));
        return y == null ? Integer.MIN_VALUE : y;
    }

    /** Stair-step street columns, packed with colKey. */
    public final Set<Long> stepColumns = new HashSet<>();

    public boolean addStepColumn(int x, int z) {
        return stepColumns.add(colKey(x, z));
    }

    public boolean isStepColumn(int x, int z) {
        return !stepColumns.isEmpty() && stepColumns.contains(colKey(x, z));
    }

    /** Removes a stair-step column; returns true when it was present. */
    public boolean removeStepColumn(int x, int z) {
        return stepColumns.remove(colKey(x, z));
    }

    /** Junction deck y per column, keyed by colKey. */
    public final Map<Long, Integer> junctionDecks = new HashMap<>();

    /** Records col -> y; returns true when the entry is new or its y changed. */
    public boolean recordJunctionDeck(int x, int z, int y) {
        Integer prev = junctionDecks.put(colKey(x, z), y);
        return prev == null || prev != y;
    }

    /**
     * The junction deck world-y for a column, or Integer.MIN_VALUE when the
     * column has no recorded junction deck.
     */
    public int junctionDeckY(int x, int z) {
        if (junctionDecks.isEmpty()) {
            return Integer.MIN_VALUE;
        }
        Integer y = junctionDecks.get(colKey(x, z));
        return y == null ? Integer.MIN_VALUE : y;
    }

    public CityPlan(String factionId, BlockPos center) {
        this.factionId = factionId;
        this.center = center;
    }

    public Plot nextBuildablePlot() {
        // Unbuilt production plots come first; `priority` is only a
        // tie-breaker within the same class (lower wins).
        Plot best = null;
        boolean bestProd = false;
        for (Plot p : plots) {
            if (p.built) continue;
            boolean prod = ProductionStructurePool.isProduction(p.structureKey);
            if (best == null
                    || (prod && !bestProd)
                    || (prod == bestProd && p.priority < best.priority)) {
                best = p;
                bestProd = prod;
            }
        }
        return best;
    }

    public boolean allBuilt() {
        for (Plot p : plots) if (!p.built) return false;
        return true;
    }

    /**
     * The street segment a plot belongs to, or null when its streetIndex is
     * out of range (e.g. -1 for a plot without a street).
     */
    public RoadSegment roadOf(Plot plot) {
        if (plot.streetIndex < 0 || plot.streetIndex >= roads.size()) return null;
        return roads.get(plot.streetIndex);
    }

    /**
     * True when the declared road chain reaches the plot: walking from the
     * plot's segment up through its parents, each segment's walkableLen()
     * must cover the Chebyshev XZ distance from its start to the point where
     * the previous link joins it. Plots without a resolvable road count as
     * reached.
     */
    public boolean roadReached(Plot plot) {
        if (plot == null || plot.roadConnect == null) return true;
        RoadSegment seg = roadOf(plot);
        if (seg == null || seg.a == null || seg.b == null) return true;
        BlockPos target = plot.roadConnect;
        int guard = 0;
        // guard bounds the walk in case the parent links form a cycle.
        for (; seg != null && guard++ <= roads.size(); seg = roads.get(seg.parentIndex)) {
            if (seg.a == null || seg.b == null) return false;
            // Distance from this segment's start to the joining point.
            int d = Math.max(Math.abs(target.m_123341_() - seg.a.m_123341_()),
                    Math.abs(target.m_123343_() - seg.a.m_123343_()));
            if (seg.walkableLen() < d) return false;
            if (seg.parentIndex < 0) return true;
            if (seg.parentIndex >= roads.size()) return false;
            target = seg.a;
        }
        return false;
    }

    /**
     * The road deck Y at the plot's connector, or Integer.MIN_VALUE when the
     * declared road can't be resolved (no roadConnect / no segment / missing
     * start point).
     */
    public int declaredRoadY(Plot plot) {
        if (plot == null || plot.roadConnect == null) return Integer.MIN_VALUE;
        RoadSegment seg = roadOf(plot);
        if (seg == null || seg.a == null) return Integer.MIN_VALUE;
        int i = Math.max(Math.abs(plot.roadConnect.m_123341_() - seg.a.m_123341_()),
                Math.abs(plot.roadConnect.m_123343_() - seg.a.m_123343_()));
        return seg.declaredY(i);
    }

    /**
     * True when the square footprint (ax,az,half) is crossed by any planned
     * street corridor ± margin. Pure geometry, no world reads.
     */
    public boolean overlapsRoad(int ax, int az, int half, int margin) {
        for (RoadSegment seg : roads) {
            if (seg == null || seg.a == null || seg.b == null) continue;
            if (CityPlanGenerator.squareHitsCorridor(ax, az, half, margin,
                    seg.a.m_123341_(), seg.a.m_123343_(),
                    seg.b.m_123341_(), seg.b.m_123343_())) return true;
        }
        return false;
    }

    /**
     * True when the footprint would overlap an already-built sibling plot's
     * footprint (plus margin).
     */
    public boolean overlapsBuiltPlot(Plot except, int ax, int az, int half, int margin) {
        for (Plot p : plots) {
            if (p == except || p.anchor == null || !p.built) continue;
            int oHalf = Math.max(p.width, p.depth) / 2;
            int need = half + oHalf + margin;
            if (Math.abs(p.anchor.m_123341_() - ax) < need
                    && Math.abs(p.anchor.m_123343_() - az) < need) return true;
        }
        return false;
    }

    /**
     * Box overlap test against built plots: the candidate's width x depth
     * placed at (ax,az), grown by `margin`, against each built sibling's
     * measured footprint (builtWidth x builtDepth), or its planned
     * half-extent when none was measured.
     */
    public boolean overlapsBuiltPlotExact(Plot except, int ax, int az,
                                          int width, int depth, int margin) {
        int aWest = com.example.villagerecruits.structures.workers.WorkerStructureProvider
                .extentToward(width, depth, -1, 0);
        int aEast = com.example.villagerecruits.structures.workers.WorkerStructureProvider
                .extentToward(width, depth, 1, 0);
        int aNorth = com.example.villagerecruits.structures.workers.WorkerStructureProvider
                .extentToward(width, depth, 0, -1);
        int aSouth = com.example.villagerecruits.structures.workers.WorkerStructureProvider
                .extentToward(width, depth, 0, 1);
        int ax0 = ax - aWest - margin;
        int ax1 = ax + aEast + margin;
        int az0 = az - aNorth - margin;
        int az1 = az + aSouth + margin;
        for (Plot p : plots) {
            if (p == except || p.anchor == null || !p.built) continue;
            int px0, px1, pz0, pz1;
            // Prefer the measured footprint; fall back to the planned size.
            if (p.builtWidth > 0 && p.builtDepth > 0) {
                int west = com.example.villagerecruits.structures.workers.WorkerStructureProvider
                        .extentToward(p.builtWidth, p.builtDepth, -1, 0);
                int east = com.example.villagerecruits.structures.workers.WorkerStructureProvider
                        .extentToward(p.builtWidth, p.builtDepth, 1, 0);
                int north = com.example.villagerecruits.structures.workers.WorkerStructureProvider
                        .extentToward(p.builtWidth, p.builtDepth, 0, -1);
                int south = com.example.villagerecruits.structures.workers.WorkerStructureProvider
                        .extentToward(p.builtWidth, p.builtDepth, 0, 1);
                px0 = p.anchor.m_123341_() - west; px1 = p.anchor.m_123341_() + east;
                pz0 = p.anchor.m_123343_() - north; pz1 = p.anchor.m_123343_() + south;
            } else {
                int h = Math.max(p.width, p.depth) / 2;
                px0 = p.anchor.m_123341_() - h; px1 = p.anchor.m_123341_() + h;
                pz0 = p.anchor.m_123343_() - h; pz1 = p.anchor.m_123343_() + h;
            }
            if (ax0 <= px1 && ax1 >= px0 && az0 <= pz1 && az1 >= pz0) return true;
        }
        return false;
    }

    /**
     * Overlap test against every other plot with an anchor, built or not,
     * using half = max(width,depth)/2 for each plot.
     */
    public boolean overlapsOtherPlot(Plot except, int ax, int az, int half, int margin) {
        for (Plot p : plots) {
            if (p == except || p.anchor == null) continue;
            int oHalf = Math.max(p.width, p.depth) / 2;
            int need = half + oHalf + margin;
            if (Math.abs(p.anchor.m_123341_() - ax) < need
                    && Math.abs(p.anchor.m_123343_() - az) < need) return true;
        }
        return false;
    }
}
