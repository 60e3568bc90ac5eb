package com.example.villagerecruits.structures.cityplan;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.sky.SkyIsletWorks;
import com.example.villagerecruits.sky.SkyPlotBounds;
import com.example.villagerecruits.sky.SkyVillages;
import com.example.villagerecruits.sky.SkyWorks;
import com.example.villagerecruits.structures.FactionBuildingPolicy;
import com.example.villagerecruits.structures.PlotHazards;
import com.example.villagerecruits.structures.TerrainOracle;
import com.example.villagerecruits.structures.TerrainRelief;
import com.example.villagerecruits.structures.TowerFootprint;
import com.example.villagerecruits.structures.meta.StructureMeta;
import com.example.villagerecruits.structures.meta.StructureMetaStore;
import com.example.villagerecruits.structures.production.FisheryWater;
import com.example.villagerecruits.structures.production.ProductionStructurePool;
import com.example.villagerecruits.structures.production.ProductionSubtype;
import com.example.villagerecruits.structures.production.VillageProductionManager;
import com.example.villagerecruits.structures.workers.WorkerStructureProvider;
import com.example.villagerecruits.structures.workers.WorkerStructureProvider.Candidate;
import com.example.villagerecruits.structures.workers.WorkerStructureProvider.Category;
import com.example.villagerecruits.structures.workers.WorkerStructureProvider.Chosen;
import com.example.villagerecruits.tanks.TankBridge;
import com.example.villagerecruits.technology.TechAccess;
import com.example.villagerecruits.technology.Technology;
import com.example.villagerecruits.util.VRWorldBorder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;

public final class CityPlanGenerator {
    static final int STATION_SPACING = 16;
    static final int ROAD_HALF_WIDTH = 1;
    static final int SIDE_GAP = 4;
    static final int PRIMARY_STATIONS = 2;
    static final int BRANCH_STATIONS = 3;
    static final int MAX_DEPTH = 4;
    static final int MAX_STREETS = 400;
    static final int DEFAULT_FOOTPRINT = 9;
    public static final int PLOT_MARGIN = 2;
    static final int MIN_BUILDING_DEPTH = 9;

    // Minimum distance between two parallel streets whose runs overlap.
    static final int MIN_PARALLEL_ROAD_GAP = 17;

    // Hard cap on how far from the center streets and plots may reach.
    static final int MAX_CITY_RADIUS = 120;

    // Maximum per-street deviation from STATION_SPACING.
    static final int SPACING_JITTER = 3;

    private CityPlanGenerator() {}

    // Distance from a street's center line to a plot's road-facing edge.
    public static int roadFaceOffset() {
        return ROAD_HALF_WIDTH + SIDE_GAP;
    }

    // Outermost distance the planner may place anything at.
    private static int cityRadius(BlockPos center) {
        return Math.min(MAX_CITY_RADIUS, SkyPlotBounds.maxRadius(center));
    }

    private static final int[][] DIRS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    // ---- per-city variety ----
    // Fixed slot indices that always get barracks or a given production type;
    // every other slot rolls its category from the city's weights.
    private static final int BARRACKS_PLOT_INDEX = 2;   // barracks
    private static final int LUMBER_PLOT_INDEX = 1;     // lumber
    private static final int MINE_PLOT_INDEX = 3;       // mine
    private static final int WOOL_PLOT_INDEX = 5;       // wool
    private static final int FARM_PLOT_INDEX = 7;       // farm
    private static final int COW_PLOT_INDEX = 9;        // cow stall
    private static final int FORGE_PLOT_INDEX = 11;     // forge

    // Deterministic seed for a city that has no stored seed.
    public static long legacySeed(BlockPos center) {
        return center.m_123341_() * 341873128712L ^ center.m_123343_() * 132897987541L;
    }

    // ---- seed-rolled city profile -------------------------------------------
    // Raw relative category weights (house/work/barracks/production).
    private enum Profile {
        BALANCED   (5, 3, 2, 1.5),
        MILITARY   (3, 2, 3, 1.0),
        RESIDENTIAL(7, 2, 1, 1.0),
        INDUSTRIAL (3, 5, 2, 2.5);

        final double house, work, barracks, production;
        Profile(double h, double w, double b, double p) {
            house = h; work = w; barracks = b; production = p;
        }
    }

    // Concrete per-city weights: the profile with +/-25% jitter (seed-rolled), clamped
    // so no category ever drops to zero.
    private static final class Weights {
        final double house, work, barracks, production;
        Weights(double h, double w, double b, double p) {
            house = Math.max(0.1, h); work = Math.max(0.1, w);
            barracks = Math.max(0.1, b); production = Math.max(0.1, p);
        }
    }

    // Rolls this city's weights from the seed -- its own RNG so the generator's
    // main RNG stream is untouched.
    private static Weights rollWeights(long seed) {
        Random meta = new Random(seed ^ 0x9E3779B97F4A7C15L);
        Profile p = Profile.values()[meta.nextInt(Profile.values().length)];
        double jh = 0.75 + meta.nextDouble() * 0.5;
        double jw = 0.75 + meta.nextDouble() * 0.5;
        double jb = 0.75 + meta.nextDouble() * 0.5;
        double jp = 0.75 + meta.nextDouble() * 0.5;
        return new Weights(p.house * jh, p.work * jw, p.barracks * jb, p.production * jp);
    }

    // Weighted category roll seeded per slot (seed x index) -- varies across
    // cities and slots while staying fully deterministic. Slot 0 is always a
    // house, the fixed production slots are always production and slot 2 is
    // always barracks.
    private static Category categoryFor(int index, long seed, Weights w) {
        if (index == 0) return Category.HOUSE;
        if (index == LUMBER_PLOT_INDEX || index == MINE_PLOT_INDEX
                || index == WOOL_PLOT_INDEX || index == FARM_PLOT_INDEX
                || index == COW_PLOT_INDEX || index == FORGE_PLOT_INDEX) {
            return Category.PRODUCTION;
        }
        if (index == BARRACKS_PLOT_INDEX) return Category.BARRACKS;
        double t = mix01(seed, index) * (w.house + w.work + w.barracks + w.production);
        if (t < w.house) return Category.HOUSE;
        if (t < w.house + w.work) return Category.WORK;
        if (t < w.house + w.work + w.barracks) return Category.BARRACKS;
        return Category.PRODUCTION;
    }

    // The drawn subtype, adjusted for sky villages.
    private static ProductionSubtype productionSubtypeFor(int index, long seed, BlockPos center) {
        return SkyIsletWorks.substituteForSky(center, index, drawSubtype(index, seed));
    }

    // Fixed subtypes for the fixed slots, otherwise a seed-rolled pick.
    private static ProductionSubtype drawSubtype(int index, long seed) {
        if (index == LUMBER_PLOT_INDEX) return ProductionSubtype.LUMBER;
        if (index == MINE_PLOT_INDEX) return ProductionSubtype.MINE;
        if (index == WOOL_PLOT_INDEX) return ProductionSubtype.WOOL;
        if (index == FARM_PLOT_INDEX) return ProductionSubtype.FARM;
        if (index == COW_PLOT_INDEX) return ProductionSubtype.COW;
        if (index == FORGE_PLOT_INDEX) return ProductionSubtype.FORGE;
        return ProductionSubtype.pick(mix01(seed ^ 0x5DEECE66DL, index));
    }

    // splitmix64 -> [0,1).
    private static double mix01(long seed, int index) {
        long z = seed * 0x9E3779B97F4A7C15L + (long) (index + 1) * 0xD1B54A32D192ED03L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        z ^= (z >>> 31);
        return (double) (z >>> 11) * (1.0 / (1L << 53));
    }

    private static final class StreetTmp {
        final int ox, oz, dx, dz;   // origin + unit direction
        final int stations;
        final int depth;
        final boolean primary;
        final int parentIndex;
        final int spacing;          // this street's station pitch
        StreetTmp(int ox, int oz, int dx, int dz, int stations, int depth, boolean primary, int parentIndex, int spacing) {
            this.ox = ox; this.oz = oz; this.dx = dx; this.dz = dz;
            this.stations = stations; this.depth = depth; this.primary = primary;
            this.parentIndex = parentIndex; this.spacing = spacing;
        }
        int tipX() { return ox + dx * (stations + 1) * spacing; }
        int tipZ() { return oz + dz * (stations + 1) * spacing; }
    }

    private static final class SlotTmp {
        BlockPos anchor;
        BlockPos roadConnect;
        int width, depth, priority, streetIndex;
        String key;
        String productionSubtype;   // textual production subtype, null for other plots
    }

    // Station pitch per street: STATION_SPACING +/- SPACING_JITTER, from a
    // deterministic hash (no RNG) so regenerating stays bit-identical.
    private static int spacingFor(long seed, int ox, int oz, int dx, int dz) {
        long h = seed * 31L + ox * 7L + oz * 13L + dx * 17L + dz * 19L;
        int jitter = Math.floorMod(h, 2 * SPACING_JITTER + 1) - SPACING_JITTER;
        return STATION_SPACING + jitter;
    }

    private static StreetTmp makeStreet(long seed, int ox, int oz, int dx, int dz,
            int stations, int depth, boolean primary, int parentIndex) {
        return new StreetTmp(ox, oz, dx, dz, stations, depth,
                primary, parentIndex, spacingFor(seed, ox, oz, dx, dz));
    }

    // Which side station i builds first -- deterministic from the seed; the
    // other side always follows, so the layout differs between cities instead
    // of always starting on the same side.
    private static int firstSide(long seed, int streetIndex, int station) {
        long h = seed * 1099511628211L + streetIndex * 1315423911L + station * 2654435761L;
        return Math.floorMod(h, 2) == 0 ? 1 : -1;
    }

    // Primary street order rolled per city, so slots don't always fill the
    // same directions first.
    private static int[][] shuffledDirs(long seed) {
        Random meta = new Random(seed ^ 0xD1B54A32D192ED03L);
        int[][] d = DIRS.clone();
        for (int i = d.length - 1; i > 0; i--) {
            int j = meta.nextInt(i + 1);
            int[] t = d[i]; d[i] = d[j]; d[j] = t;
        }
        return d;
    }

    /** Fresh plan with no previous state. */
    public static CityPlan generate(ServerLevel level, String factionId, BlockPos center,
                                    int targetPlots, long seed) {
        return generate(level, factionId, center, targetPlots, seed, null);
    }

    /**
     * Hierarchical planner. Four primary streets run out from the center, and
     * perpendicular branches grow breadth-first from each street's tip up to
     * MAX_DEPTH or the MAX_STREETS cap. Each station gets up to two plots, one
     * on each side of the street, until the plot target is met; only streets
     * that lead to a kept plot end up in the plan.
     *
     * <p>prev (the previous plan for this foundation, or null) is used only to
     * carry assigned production subtypes across a rebuild: a plot on the same
     * station and side keeps its subtype instead of re-rolling it.
     */
    public static CityPlan generate(ServerLevel level, String factionId, BlockPos center,
                                    int targetPlots, long seed, CityPlan prev) {
        REMEMBERED.set(rememberProduction(prev));
        try {
            return generate0(level, factionId, center, targetPlots, seed);
        } finally {
            REMEMBERED.remove();
        }
    }

    private static final ThreadLocal<java.util.Map<Long, String>> REMEMBERED = new ThreadLocal<>();

    private static java.util.Map<Long, String> rememberProduction(CityPlan prev) {
        java.util.Map<Long, String> out = new java.util.HashMap<>();
        if (prev == null) return out;
        for (Plot p : prev.plots) {
            if (p == null || p.productionSubtype == null
                    || p.anchor == null || p.roadConnect == null) continue;
            BlockPos rc = p.plannedRoadConnect();
            BlockPos an = p.plannedAnchor();
            out.put(slotKey(rc.m_123341_(), rc.m_123343_(),
                    Integer.signum(an.m_123341_() - rc.m_123341_()),
                    Integer.signum(an.m_123343_() - rc.m_123343_())), p.productionSubtype);
        }
        return out;
    }

    // Stable slot identity across rebuilds: the station (road point) plus
    // the side direction relative to the road.
    private static long slotKey(int rcx, int rcz, int sx, int sz) {
        return ((long) (rcx & 0x3FFFFFF) << 38) | ((long) (rcz & 0x3FFFFFF) << 12)
                | ((long) ((sx + 1) & 0xF) << 4) | ((sz + 1) & 0xF);
    }

    private static CityPlan generate0(ServerLevel level, String factionId, BlockPos center,
                                      int targetPlots, long seed) {
        CityPlan plan = new CityPlan(factionId, center);
        plan.targetPlotCount = Math.max(1, targetPlots);
        plan.seed = seed;
        plan.plateauY = CityRoadPlanner.centerRoadY(center);
        Random rng = new Random(seed);

        // Per-city category weights and street order, each on its own RNG.
        Weights weights = rollWeights(seed);
        int[][] dirs = shuffledDirs(seed);

        // Phase 1: build the candidate skeleton. Each candidate is one straight
        // street from its origin.
        List<StreetTmp> streets = new ArrayList<>();
        List<SlotTmp> slots = new ArrayList<>();

        for (int[] d : dirs) {
            // Depth 0 (primary): 2 stations outward.
            streets.add(makeStreet(seed, center.m_123341_(), center.m_123343_(), d[0], d[1],
                    PRIMARY_STATIONS, 0, true, -1));
        }

        // Depth 1+: breadth-first queue of perpendicular branches from each
        // street's tip; cap total streets.
        Deque<StreetTmp> queue = new ArrayDeque<>();
        for (int si = 0; si < PRIMARY_STATIONS * 2; si++) {
            enqueueBranches(streets.get(si), si, queue, seed);
        }
        while (!queue.isEmpty() && streets.size() < MAX_STREETS) {
            StreetTmp s = queue.poll();
            int od = Math.max(Math.abs(s.ox - center.m_123341_()),
                              Math.abs(s.oz - center.m_123343_()));
            if (od > cityRadius(center)) continue;
            // Skip streets running alongside a parallel street too closely;
            // collinear streets are allowed.
            if (tooCloseToParallelRoad(streets, s)) continue;
            int myIndex = streets.size();
            streets.add(s);
            if (s.depth < MAX_DEPTH) {
                enqueueBranches(s, myIndex, queue, seed);
            }
        }

        // Slots: two per station, primary streets first, then branch streets
        // station by station, until the plot target is met.
        for (int i = 1; i <= PRIMARY_STATIONS && slots.size() < plan.targetPlotCount; i++) {
            for (int si = 0; si < PRIMARY_STATIONS * 2 && slots.size() < plan.targetPlotCount; si++) {
                emitStationSlots(level, factionId, center, streets, si, i, slots, rng, seed, weights);
            }
        }
        for (int i = 1; i <= BRANCH_STATIONS && slots.size() < plan.targetPlotCount; i++) {
            for (int idx = PRIMARY_STATIONS * 2; idx < streets.size() && slots.size() < plan.targetPlotCount; idx++) {
                if (i > streets.get(idx).stations) continue;
                emitStationSlots(level, factionId, center, streets, idx, i, slots, rng, seed, weights);
            }
        }

        // ---- compaction ----
        // Keep the first N slots and only the streets they (and their ancestors)
        // need, remapping parent indices to the kept roads.
        int take = Math.min(slots.size(), plan.targetPlotCount);
        boolean[] used = new boolean[streets.size()];
        for (int i = 0; i < take; i++) markUsed(streets, used, slots.get(i).streetIndex);
        int[] remap = new int[streets.size()];
        java.util.Arrays.fill(remap, -1);
        for (int i = 0; i < streets.size(); i++) {
            if (!used[i]) continue;
            StreetTmp s = streets.get(i);
            remap[i] = plan.roads.size();
            BlockPos a = new BlockPos(s.ox, center.m_123342_(), s.oz);
            BlockPos b = new BlockPos(s.tipX(), center.m_123342_(), s.tipZ());
            RoadSegment seg = new RoadSegment(a, b, s.primary);
            seg.built = s.primary;
            // Primary streets count as laid once the founding cross covers them.
            seg.laidComplete = s.primary && primaryComplete(center, seg);
            // Primary streets carry the founding cross arm's reach.
            if (s.primary) seg.reach = primaryReach(center, seg);
            seg.parentIndex = (s.parentIndex >= 0 && s.parentIndex < remap.length)
                    ? remap[s.parentIndex] : -1;
            plan.roads.add(seg);
        }
        for (int i = 0; i < take; i++) {
            SlotTmp st = slots.get(i);
            int road = (st.streetIndex >= 0 && st.streetIndex < remap.length)
                    ? remap[st.streetIndex] : -1;
            Plot np = new Plot(st.anchor, st.width, st.depth, st.key, st.priority,
                    st.roadConnect, road);
            np.productionSubtype = st.productionSubtype;
            plan.plots.add(np);
        }
        return plan;
    }

    // ---- primary street reach ---------------------------------------------
    // A primary street is complete when its founding-cross arm has no recorded
    // reach or already reaches the street's tip.
    private static boolean primaryComplete(BlockPos center, RoadSegment seg) {
        int reach = FoundingCross.armReach(center, crossArmIndex(center, seg));
        return reach < 0 || reach >= segLen(seg);
    }

    // The cross arm's reach, capped at the street's own length; -1 when unknown.
    private static int primaryReach(BlockPos center, RoadSegment seg) {
        int reach = FoundingCross.armReach(center, crossArmIndex(center, seg));
        return reach < 0 ? -1 : Math.min(reach, segLen(seg));
    }

    private static int segLen(RoadSegment seg) {
        if (seg == null || seg.a == null || seg.b == null) return 0;
        return Math.max(Math.abs(seg.b.m_123341_() - seg.a.m_123341_()),
                Math.abs(seg.b.m_123343_() - seg.a.m_123343_()));
    }

    // Primary streets point outward: +x -> 0, -x -> 1, +z -> 2, -z -> 3,
    // anything else -> -1.
    private static int crossArmIndex(BlockPos center, RoadSegment seg) {
        if (center == null || seg == null || seg.b == null) return -1;
        int dx = Integer.signum(seg.b.m_123341_() - center.m_123341_());
        int dz = Integer.signum(seg.b.m_123343_() - center.m_123343_());
        if (dz == 0) return dx > 0 ? 0 : dx < 0 ? 1 : -1;
        if (dx == 0) return dz > 0 ? 2 : 3;
        return -1;
    }

    /** Marks this street + every ancestor street used. parentIndex always
     *  points to a lower index, so walking up terminates. */
    private static void markUsed(List<StreetTmp> streets, boolean[] used, int index) {
        while (index >= 0 && index < used.length && !used[index]) {
            used[index] = true;
            index = streets.get(index).parentIndex;
        }
    }

    private static void enqueueBranches(StreetTmp s, int myIndex, Deque<StreetTmp> queue, long seed) {
        // Perpendicular to (dx, dz) is (-dz, dx) and (dz, -dx).
        int px = -s.dz, pz = s.dx;
        int tipX = s.tipX(), tipZ = s.tipZ();
        queue.add(makeStreet(seed, tipX, tipZ, px, pz, BRANCH_STATIONS, s.depth + 1, false, myIndex));
        queue.add(makeStreet(seed, tipX, tipZ, -px, -pz, BRANCH_STATIONS, s.depth + 1, false, myIndex));
    }

    // ---- tank factory -----------------------------------------------------

    // A tank factory is wanted when tanks are enabled and available, neither
    // this plan nor an existing site at this center already has one, and the
    // owning faction has Battle Tanks or Aeronautics active.
    private static boolean tankFactoryWanted(ServerLevel level, BlockPos center, List<SlotTmp> slots) {
        if (!VRConfig.COMMON.TANKS_ENABLED.get() || !TankBridge.available()) return false;
        String want = ProductionSubtype.TANK_FACTORY.metaSubtype();
        for (SlotTmp s : slots) if (s != null && want.equals(s.productionSubtype)) return false;
        VillageFaction faction = VillageFactionManager.getFactionOwningNearestCenter(level, center);
        if (faction == null) return false;
        for (VillageProductionManager.Site site : VillageProductionManager.sitesOf(faction.id)) {
            if (site != null && site.center != null
                    && site.subtype == ProductionSubtype.TANK_FACTORY
                    && site.center.m_123341_() == center.m_123341_()
                    && site.center.m_123343_() == center.m_123343_()) return false;
        }
        return TechAccess.isActive(faction, Technology.BATTLE_TANKS)
                || TechAccess.isActive(faction, Technology.AERONAUTICS);
    }

    // With Battle Tanks active the works is the tank factory, otherwise the
    // neutral sky hangar (sky.toml's hangarStructure).
    private static String worksStructureFor(VillageFaction faction) {
        if (faction != null && TechAccess.isActive(faction, Technology.BATTLE_TANKS)) {
            return ProductionSubtype.TANK_FACTORY.structureKey;
        }
        return VRConfig.COMMON.SKY_HANGAR_STRUCTURE.get();
    }

    // ---- fishery ----------------------------------------------------------

    // Fisheries stay wanted until the per-village cap is reached; a cap of 0 disables them.
    private static boolean fisheriesWanted(List<SlotTmp> slots) {
        int max = VRConfig.COMMON.FISHERY_PER_VILLAGE.get();
        if (max <= 0) return false;
        String want = ProductionSubtype.FISHERY.metaSubtype();
        int have = 0;
        for (SlotTmp s : slots) if (s != null && want.equals(s.productionSubtype)) if (++have >= max) return false;
        return true;
    }

    private static void emitStationSlots(ServerLevel level, String factionId, BlockPos center,
                                         List<StreetTmp> streets, int streetIndex, int i,
                                         List<SlotTmp> slots, Random rng, long seed,
                                         Weights weights) {
        StreetTmp s = streets.get(streetIndex);
        int scx = s.ox + s.dx * i * s.spacing;
        int scz = s.oz + s.dz * i * s.spacing;
        int px = -s.dz, pz = s.dx;
        int first = firstSide(seed, streetIndex, i);
        for (int k = 0; k < 2; k++) {
            int side = (k == 0) ? first : -first;
            int index = slots.size();
            Category cat = categoryFor(index, seed, weights);
            // Production subtype a previous plan gave this slot, if any.
            java.util.Map<Long, String> remembered = REMEMBERED.get();
            String was = remembered == null ? null : remembered.get(slotKey(scx, scz,
                    Integer.signum(px * side), Integer.signum(pz * side)));
            Assigned a = cat == Category.PRODUCTION
                    ? assignProduction(level, factionId, new BlockPos(scx, center.m_123342_(), scz),
                            productionSubtypeFor(index, seed, center), seed, index,
                            was == null && fisheriesWanted(slots), was == null && tankFactoryWanted(level, center, slots), was)
                    : pickStructure(level, factionId, new BlockPos(scx, center.m_123342_(), scz),
                            cat, rng);
            // A tank factory that doesn't fit here falls back to a regular
            // production pick instead of dropping the slot.
            boolean forcedFactory = a.productionSubtype != null
                    && a.productionSubtype.equals(ProductionSubtype.TANK_FACTORY.metaSubtype());
            int half = Math.max(a.width, a.depth) / 2;

            int sideDist = half + ROAD_HALF_WIDTH + SIDE_GAP;
            int ax = scx + px * side * sideDist;
            int az = scz + pz * side * sideDist;

            // Never build beyond the city radius.
            int distFromCenter = Math.max(Math.abs(ax - center.m_123341_()),
                                          Math.abs(az - center.m_123343_())) + half;
            if (distFromCenter > cityRadius(center)) {
                if (!forcedFactory) continue;
                a = assignProduction(level, factionId, new BlockPos(scx, center.m_123342_(), scz),
                        productionSubtypeFor(index, seed, center), seed, index, fisheriesWanted(slots), false, null);
                forcedFactory = false;
                half = Math.max(a.width, a.depth) / 2;
                sideDist = half + ROAD_HALF_WIDTH + SIDE_GAP;
                ax = scx + px * side * sideDist;
                az = scz + pz * side * sideDist;
                distFromCenter = Math.max(Math.abs(ax - center.m_123341_()),
                                          Math.abs(az - center.m_123343_())) + half;
                if (distFromCenter > cityRadius(center)) continue;
            }
            if (!VRWorldBorder.areaInside(level, ax, az, half)) {
                if (!forcedFactory) continue;
                a = assignProduction(level, factionId, new BlockPos(scx, center.m_123342_(), scz),
                        productionSubtypeFor(index, seed, center), seed, index, fisheriesWanted(slots), false, null);
                forcedFactory = false;
                half = Math.max(a.width, a.depth) / 2;
                sideDist = half + ROAD_HALF_WIDTH + SIDE_GAP;
                ax = scx + px * side * sideDist;
                az = scz + pz * side * sideDist;
                if (!VRWorldBorder.areaInside(level, ax, az, half)) continue;
            }
            if (TowerFootprint.overlapsAnyTowerOfVillage(factionId, center, ax, az, half, 2)) {
                if (!forcedFactory) continue;
                a = assignProduction(level, factionId, new BlockPos(scx, center.m_123342_(), scz),
                        productionSubtypeFor(index, seed, center), seed, index, fisheriesWanted(slots), false, null);
                forcedFactory = false;
                half = Math.max(a.width, a.depth) / 2;
                sideDist = half + ROAD_HALF_WIDTH + SIDE_GAP;
                ax = scx + px * side * sideDist;
                az = scz + pz * side * sideDist;
                if (TowerFootprint.overlapsAnyTowerOfVillage(factionId, center, ax, az, half, 2)) continue;
            }
            if (forcedFactory && overlapsStreet(streets, ax, az, half, 2)) {
                a = assignProduction(level, factionId, new BlockPos(scx, center.m_123342_(), scz),
                        productionSubtypeFor(index, seed, center), seed, index, fisheriesWanted(slots), false, null);
                forcedFactory = false;
                half = Math.max(a.width, a.depth) / 2;
                sideDist = half + ROAD_HALF_WIDTH + SIDE_GAP;
                ax = scx + px * side * sideDist;
                az = scz + pz * side * sideDist;
            }
            if (overlaps(slots, ax, az, half, 2)) {
                if (!forcedFactory) continue;
                a = assignProduction(level, factionId, new BlockPos(scx, center.m_123342_(), scz),
                        productionSubtypeFor(index, seed, center), seed, index, fisheriesWanted(slots), false, null);
                forcedFactory = false;
                half = Math.max(a.width, a.depth) / 2;
                sideDist = half + ROAD_HALF_WIDTH + SIDE_GAP;
                ax = scx + px * side * sideDist;
                az = scz + pz * side * sideDist;
                if (overlaps(slots, ax, az, half, 2)) continue;
            }
            if (hitsRoad(streets, streetIndex, ax, az, half)) {
                if (!forcedFactory) continue;
                a = assignProduction(level, factionId, new BlockPos(scx, center.m_123342_(), scz),
                        productionSubtypeFor(index, seed, center), seed, index, fisheriesWanted(slots), false, null);
                forcedFactory = false;
                half = Math.max(a.width, a.depth) / 2;
                sideDist = half + ROAD_HALF_WIDTH + SIDE_GAP;
                ax = scx + px * side * sideDist;
                az = scz + pz * side * sideDist;
                if (hitsRoad(streets, streetIndex, ax, az, half)) continue;
            }
            int anchorY = surfaceY(level, center, ax, az);
            int connectY = surfaceY(level, center, scx, scz);
            // Skip plots or stations below a sky island, or on sky works.
            if (SkyVillages.belowIsland(center, anchorY) || SkyVillages.belowIsland(center, connectY)
                    || SkyWorks.overlaps(level, center, ax, az, half)
                    || SkyWorks.overlaps(level, center, scx, scz, 0)) continue;
            // Only fisheries may stand over water.
            boolean fishery = a.productionSubtype != null
                    && a.productionSubtype.equals(ProductionSubtype.FISHERY.metaSubtype());
            if (!fishery && footprintOverWater(level, ax, az, half)) continue;
            // Reject footprints on too steep terrain.
            if (TerrainRelief.tooSteep(level, ax, az, half,
                    VRConfig.COMMON.PLOT_MAX_RELIEF.get())) continue;
            // Reject footprints with hazards.
            if (PlotHazards.footprintHasHazard(level, ax, az, half)) continue;
            SlotTmp st = new SlotTmp();
            st.anchor = new BlockPos(ax, anchorY, az);            // the plot square
            st.roadConnect = new BlockPos(scx, connectY, scz);    // the road it faces
            st.width = a.width;                                    // footprint from actual structure
            st.depth = a.depth;
            st.key = a.key;
            st.productionSubtype = a.productionSubtype;
            int ddx = ax - center.m_123341_(), ddz = az - center.m_123343_();
            st.priority = ddx * ddx + ddz * ddz;
            st.streetIndex = streetIndex;
            slots.add(st);
        }
    }

    /** Assigned structure for one plot: its key + footprint. */
    private static final class Assigned {
        final String key;
        final int width, depth;
        /** textual production subtype (ProductionSubtype.metaSubtype()) for a production
         *  plot; null otherwise. */
        final String productionSubtype;
        Assigned(String key, int width, int depth) { this(key, width, depth, null); }
        Assigned(String key, int width, int depth, String productionSubtype) {
            this.key = key; this.width = width; this.depth = depth; this.productionSubtype = productionSubtype;
        }
    }

    // Production plots: settle the subtype, pick its structure and resolve the
    // footprint (9x9 when it can't be resolved).
    private static Assigned assignProduction(ServerLevel level, String factionId, BlockPos pos,
                                             ProductionSubtype subtype, long seed, int index, boolean fisheryWanted, boolean factoryWanted,
                                             String remembered) {
        // A subtype remembered from the previous plan wins over the roll.
        if (remembered != null) {
            ProductionSubtype was = ProductionSubtype.parse(remembered);
            if (was != null) subtype = was;
        }
        if (factoryWanted) subtype = ProductionSubtype.TANK_FACTORY;
        // Fisheries need fishable water; without it they fall back to a land subtype.
        if (fisheryWanted && subtype != ProductionSubtype.FISHERY
                && FisheryWater.hasFishableWater(level, pos)) subtype = ProductionSubtype.FISHERY;
        if (subtype == ProductionSubtype.FISHERY && !FisheryWater.hasFishableWater(level, pos)) {
            subtype = ProductionSubtype.landlockedFallback();
        }
        // Fishery and kitchen use worker structures for their role.
        String key = null;
        if (subtype == ProductionSubtype.FISHERY) {
            key = WorkerStructureProvider.workersStructureForRole(level, pos, "fisher");
        } else if (subtype == ProductionSubtype.KITCHEN) {
            key = WorkerStructureProvider.workersStructureForRole(level, pos, "kitchen");
        }
        if (subtype == ProductionSubtype.TANK_FACTORY) {
            key = worksStructureFor(VillageFactionManager.getFactionOwningNearestCenter(level, pos));
        }
        if (key == null) {
            key = ProductionStructurePool.pick(factionId, subtype, mix01(seed ^ 0xBF58476D1CE4E5B9L, index));
        }
        String sub = subtype.metaSubtype();
        int[] wd = footprint(level, pos, key);
        if (wd != null) return new Assigned(key, wd[0], wd[1], sub);
        return new Assigned(key, DEFAULT_FOOTPRINT, DEFAULT_FOOTPRINT, sub);
    }

    /** Rolls a verified non-production structure, preferring the plot's category.
     *  Falls back to a 9x9 footprint when none resolves, or a null key when
     *  nothing is verified. */
    private static Assigned pickStructure(ServerLevel level, String factionId, BlockPos pos, Category cat, Random rng) {
        List<Candidate> all = WorkerStructureProvider.candidates(level, pos);
        List<Candidate> verified = new ArrayList<>();
        for (Candidate c : all) {
            // production never comes from the generic pool
            if (c.category == Category.PRODUCTION) continue;
            if (!StructureMetaStore.isVerified(c.key)) continue;
            verified.add(c);
        }
        if (verified.isEmpty()) {
            return new Assigned(null, DEFAULT_FOOTPRINT, DEFAULT_FOOTPRINT);
        }
        List<Candidate> pref = new ArrayList<>();
        for (Candidate c : verified) if (c.category == cat) pref.add(c);
        List<Candidate> pool = pref.isEmpty() ? verified : pref;
        pool = FactionBuildingPolicy.regular(factionId, cat, pool);
        for (int attempt = 0; attempt < 4; attempt++) {
            Candidate c = pool.get(rng.nextInt(pool.size()));
            int[] wd = footprint(level, pos, c.key);
            if (wd != null) return new Assigned(c.key, wd[0], wd[1]);
        }
        Candidate c = pool.get(rng.nextInt(pool.size()));
        return new Assigned(c.key, DEFAULT_FOOTPRINT, DEFAULT_FOOTPRINT);
    }

    /** Public footprint reader; the same lookup the plot layout uses. */
    public static int[] footprintOf(ServerLevel level, BlockPos pos, String key) {
        return footprint(level, pos, key);
    }

    /** Plot footprint: verified meta size first, then the provider's resolved
     *  structure; null when neither knows it. */
    private static int[] footprint(ServerLevel level, BlockPos pos, String key) {
        StructureMeta meta = StructureMetaStore.getVerified(key);
        if (meta != null && meta.hasRealSize()) return new int[]{meta.width, meta.depth};
        Chosen chosen = WorkerStructureProvider.resolveKey(level, pos, key);
        if (chosen != null) return new int[]{chosen.width, chosen.depth};
        return null;
    }

    /** True when water is found at the footprint's center or any of its four corners. */
    private static boolean footprintOverWater(ServerLevel level, int ax, int az, int half) {
        int h = Math.max(0, half);
        int[][] probes = {{ax, az}, {ax - h, az - h}, {ax + h, az - h},
                {ax - h, az + h}, {ax + h, az + h}};
        for (int[] p : probes) if (TerrainOracle.waterY(level, p[0], p[1]) != Integer.MIN_VALUE) return true;
        return false;
    }

    /** Does a candidate plot square (centre ax,az, half-width `half`), grown by
     *  PLOT_MARGIN, hit any other street of the village? Each street is widened
     *  by 1 on both sides across its run. Axis-aligned only -- the planner
     *  never emits diagonal streets. */
    private static boolean hitsRoad(List<StreetTmp> streets, int ownIndex, int ax, int az, int half) {
        int ex = half + PLOT_MARGIN;   // plot AABB plus the required distance
        int px0 = ax - ex, px1 = ax + ex, pz0 = az - ex, pz1 = az + ex;
        for (int k = 0; k < streets.size(); k++) {
            if (k == ownIndex) continue;
            StreetTmp s = streets.get(k);
            int sx = s.ox, sz = s.oz, tx = s.tipX(), tz = s.tipZ();
            int rx0 = Math.min(sx, tx), rx1 = Math.max(sx, tx);
            int rz0 = Math.min(sz, tz), rz1 = Math.max(sz, tz);
            if (s.dx != 0) { rz0 -= 1; rz1 += 1; }   // run along X -> inflate Z by 1
            else { rx0 -= 1; rx1 += 1; }             // run along Z -> inflate X by 1
            if (px1 >= rx0 && px0 <= rx1 && pz1 >= rz0 && pz0 <= rz1) return true;
        }
        return false;
    }

    /** True when the candidate runs parallel to an existing street closer than
     *  MIN_PARALLEL_ROAD_GAP over an overlapping stretch. Collinear streets are
     *  allowed. Axis-aligned only. */
    private static boolean tooCloseToParallelRoad(List<StreetTmp> streets, StreetTmp cand) {
        boolean candAlongX = cand.dx != 0;     // run along X -> lane is spaced in Z
        int cAlong0, cAlong1, cPerp;
        if (candAlongX) {
            cAlong0 = Math.min(cand.ox, cand.tipX());
            cAlong1 = Math.max(cand.ox, cand.tipX());
            cPerp = cand.oz;
        } else {
            cAlong0 = Math.min(cand.oz, cand.tipZ());
            cAlong1 = Math.max(cand.oz, cand.tipZ());
            cPerp = cand.ox;
        }
        for (StreetTmp e : streets) {
            boolean eAlongX = e.dx != 0;
            if (eAlongX != candAlongX) continue;   // perpendiculars cross, never run parallel
            int eAlong0, eAlong1, ePerp;
            if (eAlongX) {
                eAlong0 = Math.min(e.ox, e.tipX());
                eAlong1 = Math.max(e.ox, e.tipX());
                ePerp = e.oz;
            } else {
                eAlong0 = Math.min(e.oz, e.tipZ());
                eAlong1 = Math.max(e.oz, e.tipZ());
                ePerp = e.ox;
            }
            int gap = Math.abs(cPerp - ePerp);
            if (gap == 0 || gap >= MIN_PARALLEL_ROAD_GAP) continue;   // same line is allowed
            // Overlapping extents = the two lanes run alongside each other; disjoint
            // runs are not "parallel" and stay.
            if (Math.max(cAlong0, eAlong0) <= Math.min(cAlong1, eAlong1)) return true;
        }
        return false;
    }

    /** Overlap test used for plots against already placed plots: squares of
     *  half-size max(width, depth) / 2, so rotation doesn't matter, kept at
     *  least `margin` apart. */
    private static boolean overlaps(List<SlotTmp> slots, int ax, int az, int half, int margin) {
        for (SlotTmp o : slots) {
            if (o.anchor == null) continue;
            int oHalf = Math.max(o.width, o.depth) / 2;   // square bound, independent of rotation
            int need = half + oHalf + margin;
            if (Math.abs(o.anchor.m_123341_() - ax) < need
                    && Math.abs(o.anchor.m_123343_() - az) < need) return true;
        }
        return false;
    }

    /** Does the square at (ax, az) with half-width `half`, grown by `margin`,
     *  touch the street from (x1, z1) to (x2, z2) widened by 1 on every side? */
    static boolean squareHitsCorridor(int ax, int az, int half, int margin,
                                      int x1, int z1, int x2, int z2) {
        int bx0 = ax - half - margin, bx1 = ax + half + margin;
        int bz0 = az - half - margin, bz1 = az + half + margin;
        int rx0 = Math.min(x1, x2) - 1, rx1 = Math.max(x1, x2) + 1;
        int rz0 = Math.min(z1, z2) - 1, rz1 = Math.max(z1, z2) + 1;
        return bx0 <= rx1 && bx1 >= rx0 && bz0 <= rz1 && bz1 >= rz0;
    }

    /** True when the square touches any street corridor, its own included. */
    private static boolean overlapsStreet(List<StreetTmp> streets, int ax, int az, int half, int margin) {
        for (StreetTmp st : streets) {
            if (st != null && squareHitsCorridor(ax, az, half, margin,
                    st.ox, st.oz, st.tipX(), st.tipZ())) return true;
        }
        return false;
    }

    /** Surface Y used as a plot/road anchor: the ocean-floor height in loaded
     *  chunks, the center's Y otherwise. */
    private static int surfaceY(ServerLevel level, BlockPos center, int x, int z) {
        if (level.m_7726_().m_7131_(x >> 4, z >> 4) == null) return center.m_123342_();
        return level.m_6924_(Heightmap.Types.OCEAN_FLOOR, x, z);
    }
}
