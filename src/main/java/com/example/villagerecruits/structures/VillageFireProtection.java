package com.example.villagerecruits.structures;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.structures.cityplan.CityPlan;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;
import com.example.villagerecruits.structures.cityplan.Plot;
import com.example.villagerecruits.structures.cityplan.RoadSegment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Village worksite geometry used for fire protection.
 *
 * Construction tower footprints, built plots, their road connectors and
 * built road segments are approximated by axis-aligned boxes and indexed
 * per chunk. The index is rebuilt at most every CACHE_TTL_TICKS; reset()
 * forces a rebuild on the next query. The protection can be switched off
 * with the FIRE_PROTECTION_ENABLED config option.
 */
public final class VillageFireProtection {

    /** Minimum ticks between index rebuilds. */
    private static final long CACHE_TTL_TICKS = 200L;

    // Worksite approximation margins (blocks).
    private static final int ROAD_MARGIN = 3, ROAD_DOWN = 8, ROAD_UP = 8;
    // Wider road corridors used by worksBoxesForCenter.
    private static final int DEMOLITION_ROAD_DOWN = 64, DEMOLITION_ROAD_UP = 32;
    private static final int DEMOLITION_ROAD_MARGIN = 5;
    private static final int PLOT_MARGIN = 2, PLOT_DOWN = 8, PLOT_UP = 32;
    private static final int PLOT_FALLBACK_SIZE = 12;

    private static final long NO_CENTER = Long.MIN_VALUE;

    /**
     * owner = faction id of the village the geometry belongs to, or null when
     * no plan is known for it. centerKey = the village's VillageFaction.centerKey,
     * NO_CENTER when unknown.
     */
    private record Box(int x0, int y0, int z0, int x1, int y1, int z1, String owner, long centerKey) {
        boolean contains(int x, int y, int z) {
            return x >= x0 && x <= x1 && y >= y0 && y <= y1 && z >= z0 && z <= z1;
        }
    }

    /** Owning faction and village center key of a worksite box. */
    public record FootOwner(String factionId, Long centerKey) {}

    private static Map<Long, List<Box>> byChunk = new HashMap<>();
    private static long cacheStamp = Long.MIN_VALUE;

    private VillageFireProtection() {}

    /** Config master switch on top of the footprint test. */
    public static boolean isProtected(Level level, BlockPos pos) {
        if (!VRConfig.COMMON.FIRE_PROTECTION_ENABLED.get()) {
            return false;
        }
        return isInWorksFootprint(level, pos);
    }

    /**
     * True when (level, pos) lies inside worksite geometry.
     * Server-side, overworld only.
     */
    public static boolean isInWorksFootprint(Level level, BlockPos pos) {
        if (pos == null) {
            return false;
        }
        if (level instanceof ServerLevel sl) {
            if (sl.m_46472_() != Level.f_46428_) {
                return false;
            }

            List<Box> boxes = index(sl).get(chunkKey(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
            if (boxes == null) {
                return false;
            } else {
                for (Box b : boxes) {
                    if (b.contains(pos.m_123341_(), pos.m_123342_(), pos.m_123343_())) {
                        return true;
                    }
                }

                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Owner of the first owned worksite box containing (level, pos), or null
     * when no owned box contains it. Server-side, overworld only.
     */
    public static FootOwner footprintOwnerAt(Level level, BlockPos pos) {
        if (pos == null) {
            return null;
        }
        if (level instanceof ServerLevel sl) {
            if (sl.m_46472_() != Level.f_46428_) {
                return null;
            }

            List<Box> boxes = index(sl).get(chunkKey(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
            if (boxes == null) {
                return null;
            } else {
                for (Box b : boxes) {
                    if (b.owner() != null && b.contains(pos.m_123341_(), pos.m_123342_(), pos.m_123343_())) {
                        return new FootOwner(b.owner(), b.centerKey() == NO_CENTER ? null : b.centerKey());
                    }
                }

                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Worksite boxes of one village, with wider road corridors than the fire
     * index. Box arrays are {x0,y0,z0,x1,y1,z1}.
     */
    public static List<int[]> worksBoxesForCenter(ServerLevel sl, BlockPos center) {
        List<int[]> out = new ArrayList<>();
        if (sl != null && center != null) {
            if (sl.m_46472_() != Level.f_46428_) {
                return out;
            }

            long ck = VillageFaction.centerKey(center);
            TowerFootprint.Print p = TowerFootprint.BY_CENTER.get(ck);
            if (p != null) {
                out.add(new int[]{p.minX() - PLOT_MARGIN, p.baseY() - PLOT_DOWN, p.minZ() - PLOT_MARGIN, p.minX() + p.sizeX() - 1 + PLOT_MARGIN, p.baseY() + Math.max(p.sizeY(), PLOT_UP), p.minZ() + p.sizeZ() - 1 + PLOT_MARGIN});
            }

            try {
                CityPlanManager.ensureLoaded(sl);
            } catch (Throwable ignored) {
            }

            CityPlan plan = CityPlanManager.getByCenter(center);
            if (plan != null) {
                try {
                    for (Plot pl : plan.plots) {
                        if (pl != null && pl.built && pl.anchor != null) {
                            int size = Math.max(pl.width, pl.depth);
                            if (size <= 0) {
                                size = PLOT_FALLBACK_SIZE;
                            }

                            int half = size / 2 + PLOT_MARGIN;
                            out.add(new int[]{pl.anchor.m_123341_() - half, pl.anchor.m_123342_() - PLOT_DOWN, pl.anchor.m_123343_() - half, pl.anchor.m_123341_() + half, pl.anchor.m_123342_() + PLOT_UP, pl.anchor.m_123343_() + half});
                            if (pl.roadConnect != null) {
                                out.add(corridorBounds(pl.roadConnect, pl.anchor, DEMOLITION_ROAD_MARGIN, DEMOLITION_ROAD_DOWN, DEMOLITION_ROAD_UP));
                            }
                        }
                    }

                    for (RoadSegment seg : plan.roads) {
                        if (seg != null && seg.built && seg.a != null && seg.b != null) {
                            out.add(corridorBounds(seg.a, seg.b, DEMOLITION_ROAD_MARGIN, DEMOLITION_ROAD_DOWN, DEMOLITION_ROAD_UP));
                        }
                    }
                } catch (Throwable ignored) {
                }
            }

            return out;
        } else {
            return out;
        }
    }

    private static int[] corridorBounds(BlockPos a, BlockPos b, int margin, int down, int up) {
        return new int[]{Math.min(a.m_123341_(), b.m_123341_()) - margin, Math.min(a.m_123342_(), b.m_123342_()) - down, Math.min(a.m_123343_(), b.m_123343_()) - margin, Math.max(a.m_123341_(), b.m_123341_()) + margin, Math.max(a.m_123342_(), b.m_123342_()) + up, Math.max(a.m_123343_(), b.m_123343_()) + margin};
    }

    /** Forces an instant rebuild on the next query. */
    public static void reset() {
        byChunk = new HashMap<>();
        cacheStamp = Long.MIN_VALUE;
    }

    private static Map<Long, List<Box>> index(ServerLevel level) {
        long now = level.m_46467_();
        if (cacheStamp == Long.MIN_VALUE || now - cacheStamp > 200L) {
            Map<Long, List<Box>> built = build(level);
            byChunk = built;
            cacheStamp = now;
        }

        return byChunk;
    }

    private static Map<Long, List<Box>> build(ServerLevel level) {
        Map<Long, List<Box>> map = new HashMap<>();

        try {
            CityPlanManager.ensureLoaded(level);
        } catch (Throwable ignored) {
        }

        List<CityPlan> plans = new ArrayList<>(CityPlanManager.getAll().values());

        // centerKey -> faction id, so tower footprints get an owner.
        Map<Long, String> centerOwner = new HashMap<>();
        for (CityPlan plan : plans) {
            if (plan != null && plan.center != null) {
                centerOwner.put(VillageFaction.centerKey(plan.center), plan.factionId);
            }
        }

        // Construction tower footprints; owner stays null when no plan matches the center.
        for (Map.Entry<Long, TowerFootprint.Print> e : new ArrayList<>(TowerFootprint.BY_CENTER.entrySet())) {
            TowerFootprint.Print p = e.getValue();
            if (p != null) {
                long ck = e.getKey();
                add(map, new Box(p.minX() - PLOT_MARGIN, p.baseY() - PLOT_DOWN, p.minZ() - PLOT_MARGIN, p.minX() + p.sizeX() - 1 + PLOT_MARGIN, p.baseY() + Math.max(p.sizeY(), PLOT_UP), p.minZ() + p.sizeZ() - 1 + PLOT_MARGIN, centerOwner.get(ck), ck));
            }
        }

        for (CityPlan plan : plans) {
            if (plan != null) {
                // Per-plan guard: a failure in one plan must not drop the others.
                final String owner = plan.factionId;
                final long ck = plan.center == null ? NO_CENTER : VillageFaction.centerKey(plan.center);

                try {
                    for (Plot p : plan.plots) {
                        if (p != null && p.built && p.anchor != null) {
                            // Plot footprint: half-extent around the anchor plus
                            // a 2-block margin.
                            int size = Math.max(p.width, p.depth);
                            if (size <= 0) {
                                size = PLOT_FALLBACK_SIZE;
                            }

                            int half = size / 2 + PLOT_MARGIN;
                            add(map, new Box(p.anchor.m_123341_() - half, p.anchor.m_123342_() - PLOT_DOWN, p.anchor.m_123343_() - half, p.anchor.m_123341_() + half, p.anchor.m_123342_() + PLOT_UP, p.anchor.m_123343_() + half, owner, ck));

                            // Plot approach: the connector to the road network.
                            if (p.roadConnect != null) {
                                add(map, corridor(p.roadConnect, p.anchor, ROAD_MARGIN, ROAD_DOWN, ROAD_UP, owner, ck));
                            }
                        }
                    }

                    // Built street segments.
                    for (RoadSegment seg : plan.roads) {
                        if (seg != null && seg.built && seg.a != null && seg.b != null) {
                            add(map, corridor(seg.a, seg.b, ROAD_MARGIN, ROAD_DOWN, ROAD_UP, owner, ck));
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
        }

        return map;
    }

    /**
     * Axis-aligned box around the a->b segment, grown sideways by margin and
     * vertically by down/up.
     */
    private static Box corridor(BlockPos a, BlockPos b, int margin, int down, int up, String owner, long centerKey) {
        return new Box(Math.min(a.m_123341_(), b.m_123341_()) - margin, Math.min(a.m_123342_(), b.m_123342_()) - down, Math.min(a.m_123343_(), b.m_123343_()) - margin, Math.max(a.m_123341_(), b.m_123341_()) + margin, Math.max(a.m_123342_(), b.m_123342_()) + up, Math.max(a.m_123343_(), b.m_123343_()) + margin, owner, centerKey);
    }

    private static void add(Map<Long, List<Box>> map, Box box) {
        int cx0 = box.x0() >> 4;
        int cx1 = box.x1() >> 4;
        int cz0 = box.z0() >> 4;
        int cz1 = box.z1() >> 4;

        for (int cx = cx0; cx <= cx1; cx++) {
            for (int cz = cz0; cz <= cz1; cz++) {
                map.computeIfAbsent(chunkKey(cx, cz), k -> new ArrayList<>(4)).add(box);
            }
        }
    }

    private static long chunkKey(int cx, int cz) {
        return ((long) cx) << 32 | (long) cz & 4294967295L;
    }
}
