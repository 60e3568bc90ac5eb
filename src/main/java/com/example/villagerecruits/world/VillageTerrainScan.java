/*
 * Keeps one terrain snapshot per city plan, holding surface and water heights per column, keyed by
 * the column key of the plan centre. `tick` drives everything. While a scan job exists it only
 * advances that job. Otherwise, on check ticks, `findWork` walks the city plans, logs
 * online/offline changes, drops snapshots for finished plans and starts at most one new scan. A
 * scan reads a bounded number of columns per tick, skips unloaded chunks and can keep the area
 * loaded through `VillageChunkLoader`. When it completes or its window ends, the snapshot is
 * published into `SNAPSHOTS`, where `covering` finds it for a column through the one-entry cache
 * `lastHit`.
 */
package com.example.villagerecruits.world;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.TerrainSnapshotSaveData;
import com.example.villagerecruits.structures.RoadGround;
import com.example.villagerecruits.structures.cityplan.CityPlan;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;
import com.example.villagerecruits.structures.cityplan.Plot;
import com.example.villagerecruits.structures.cityplan.RoadSegment;
import com.example.villagerecruits.structures.workers.WorkerBuildDispatcher;

import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class VillageTerrainScan {

    /**
     * Used only for the memory estimates in log lines, `describe` and `totalKb`.
     */
    public static final int BYTES_PER_COLUMN = 4;
    /**
     * Passed to `OfflineBuildTest.scanCheckInterval`; `findWork` runs only on ticks divisible by
     * the value that returns.
     */
    public static final int CHECK_INTERVAL_TICKS = 40;

    private static final Map<Long, TerrainSnapshot> SNAPSHOTS = new HashMap<>();
    /**
     * Keys of villages seen online on the previous `findWork` pass, compared with the current
     * state to detect transitions.
     */
    private static final Set<Long> WAS_ONLINE = new HashSet<>();
    /**
     * Tick at which the last scan for each key began, so the retake floor applies even when a scan
     * ends without a complete snapshot.
     */
    private static final Map<Long, Long> LAST_SCAN_START = new HashMap<>();

    /**
     * The single scan in progress; while it is non-null no new scan can start.
     */
    private static Job job;
    private static TerrainSnapshot lastHit;

    /**
     * Column `idx` maps to x offset `idx % sizeX` and z offset `idx / sizeX`; `captured` marks
     * columns already read, `cursor` is where the next search for an unread column begins, and
     * `remaining` counts unread columns.
     */
    private static final class Job {
        final long key;
        final TerrainSnapshot snap;
        final long deadlineTick;
        final boolean holding;
        int cursor;
        final BitSet captured;
        int remaining;
        long lastHoldTick = Long.MIN_VALUE;

        Job(long key, TerrainSnapshot snap, long deadlineTick, boolean holding) {
            this.key = key;
            this.snap = snap;
            this.deadlineTick = deadlineTick;
            this.holding = holding;
            // For example, a 51x51 box gives 2601 columns to read.
            this.remaining = snap.sizeX * snap.sizeZ;
            this.captured = new BitSet(remaining);
        }
    }

    private VillageTerrainScan() {}

    /**
     * Returns the live map, so changes made by callers act on this class's state.
     */
    public static Map<Long, TerrainSnapshot> getAll() { return SNAPSHOTS; }

    public static void reset() {
        SNAPSHOTS.clear();
        WAS_ONLINE.clear();
        LAST_SCAN_START.clear();
        job = null;
        lastHit = null;
    }

    /**
     * Stores the snapshot without clearing `lastHit` or marking the save data dirty.
     */
    public static void adopt(long centerKey, TerrainSnapshot snap) { SNAPSHOTS.put(centerKey, snap); }

    /**
     * The scan-start time is removed too, so the retake floor no longer delays a new scan for this
     * centre.
     */
    public static void forget(BlockPos center) {
        if (center == null) return;
        long key = CityPlan.colKey(center.m_123341_(), center.m_123343_());
        SNAPSHOTS.remove(key);
        LAST_SCAN_START.remove(key);
        lastHit = null;
    }

    /**
     * Calls `TerrainSnapshotSaveData.get` only for its effect; the result is discarded.
     */
    public static void ensureLoaded(ServerLevel level) { TerrainSnapshotSaveData.get(level); }

    private static void markDirty(ServerLevel level) { TerrainSnapshotSaveData.get(level).m_77762_(); }

    /**
     * The cached hit is tried first, then every snapshot in map iteration order; where snapshots
     * overlap, the first one found wins and becomes the new cache.
     */
    public static TerrainSnapshot covering(int x, int z) {
        TerrainSnapshot hit = lastHit;
        if (hit != null && hit.covers(x, z)) return hit;
        if (SNAPSHOTS.isEmpty()) return null;
        for (TerrainSnapshot s : SNAPSHOTS.values()) {
            if (s != null && s.covers(x, z)) {
                lastHit = s;
                return s;
            }
        }
        return null;
    }

    /**
     * With the config switch off, an unfinished job stays paused rather than discarded.
     */
    public static void tick(ServerLevel level) {
        ensureLoaded(level);
        if (!VRConfig.COMMON.OFFLINE_TERRAIN_SCAN.get()) return;
        if (job != null) {
            advance(level);
            return;
        }
        if (level.m_46467_() % OfflineBuildTest.scanCheckInterval(CHECK_INTERVAL_TICKS) != 0) return;
        findWork(level);
    }

    /**
     * Any `Throwable` from `explain` turns into fallback text, so a failing explanation cannot
     * break the transition log.
     */
    private static String onlineReason(net.minecraft.server.level.ServerLevel level,
                                       net.minecraft.core.BlockPos center) {
        try {
            return com.example.villagerecruits.structures.workers.WorkerBuildDispatcher
                    .explain(level, center).reason();
        } catch (Throwable t) {
            return "\u00A78(could not say)";
        }
    }

    private static void findWork(ServerLevel level) {
        long now = level.m_46467_();
        long refresh = VRConfig.COMMON.OFFLINE_SCAN_REFRESH_TICKS.get();
        for (CityPlan plan : CityPlanManager.getAll().values()) {
            if (plan == null || plan.center == null) continue;
            long key = CityPlan.colKey(plan.center.m_123341_(), plan.center.m_123343_());

            boolean online = WorkerBuildDispatcher.isVillageOnline(level, plan.center);
            // Read before `WAS_ONLINE` is updated below, so the branches further down still see
            // the previous state.
            boolean wasOnline = WAS_ONLINE.contains(key);
            if (online != wasOnline) {
                OfflineBuildTest.log(level,
                        (online ? "\u00A7aONLINE" : "\u00A76OFFLINE")
                        + "\u00A77 village at \u00A7f" + OfflineBuildTest.at(plan.center)
                        + "\u00A77 (" + plan.factionId + ") \u2014 " + onlineReason(level, plan.center));
            }
            if (online) WAS_ONLINE.add(key); else WAS_ONLINE.remove(key);

            // With nothing left to build, any stored snapshot is removed and the plan is skipped.
            if (!needsGround(plan)) {
                if (SNAPSHOTS.remove(key) != null) {
                    lastHit = null;
                    markDirty(level);
                    OfflineBuildTest.log(level, "\u00A78photograph DROPPED\u00A77 for "
                            + OfflineBuildTest.at(plan.center) + " \u2014 nothing left to build there");
                }
                continue;
            }

            TerrainSnapshot have = SNAPSHOTS.get(key);
            // With `refresh` at 6000, a snapshot taken at 1000 is stale at 8000 (age 7000);
            // `refresh` <= 0 makes only a missing snapshot stale.
            boolean stale = have == null || (refresh > 0 && now - have.takenTick > refresh);
            boolean tooSoon = tooSoonToScan(now, key, have);
            // A village that just went offline is rescanned even when its snapshot is fresh,
            // unless the retake floor blocks it.
            if (wasOnline && !online) {
                if (tooSoon) {
                    OfflineBuildTest.log(level, "\u00A78kept the photograph\u00A77 for "
                            + OfflineBuildTest.at(plan.center) + " \u2014 last scanned "
                            + (sinceLastScan(now, key, have) / 20) + "s ago, floor is "
                            + (VRConfig.COMMON.OFFLINE_SCAN_MIN_RETAKE_TICKS.get() / 20) + "s");
                    continue;
                }
                start(level, plan, key, true);
                // Returning here means only one job starts per pass; later plans wait for a later
                // check tick.
                return;
            }
            if (online && stale) {
                if (tooSoon) continue;
                start(level, plan, key, false);
                return;
            }
            // Covers offline villages with no snapshot, such as after `reset` when `WAS_ONLINE` is
            // empty. An offline village that already has a snapshot is not rescanned here, even
            // when it is stale.
            if (!online && have == null && !tooSoon) {
                start(level, plan, key, true);
                return;
            }
        }
    }

    /**
     * Uses the later of the scan start and the snapshot time: start 500, taken 900, now 1000 gives
     * 100. With neither known it returns `Long.MAX_VALUE`.
     */
    private static long sinceLastScan(long now, long key, TerrainSnapshot have) {
        long last = Long.MIN_VALUE;
        Long started = LAST_SCAN_START.get(key);
        if (started != null) last = started;
        if (have != null && have.takenTick > last) last = have.takenTick;
        return last == Long.MIN_VALUE ? Long.MAX_VALUE : now - last;
    }

    /**
     * A negative gap, where the recorded tick is ahead of `now`, never counts as too soon; with a
     * floor of 1200, a gap of 100 does.
     */
    private static boolean tooSoonToScan(long now, long key, TerrainSnapshot have) {
        long minGap = VRConfig.COMMON.OFFLINE_SCAN_MIN_RETAKE_TICKS.get();
        if (minGap <= 0) return false;
        long since = sinceLastScan(now, key, have);
        return since >= 0 && since < minGap;
    }

    /**
     * A plan with no plots and no roads returns false, so its snapshot gets dropped.
     */
    private static boolean needsGround(CityPlan plan) {
        for (Plot p : plan.plots) if (!p.built || p.pendingPlacement) return true;
        for (RoadSegment r : plan.roads) if (r != null && !(r.built && r.laidComplete)) return true;
        return false;
    }

    /**
     * Box covers the centre, road endpoints and each plot anchor padded by half its larger side
     * plus 2, then grows by `margin` and is clamped to `cap` around the centre. Example: centre
     * (0,0), plot at (30,10) sized 9x5 gives half 6 and maxX 36; margin 8 makes 44, and cap 40
     * cuts it to 40.
     */
    private static void start(ServerLevel level, CityPlan plan, long key, boolean withHold) {
        int margin = VRConfig.COMMON.OFFLINE_SCAN_MARGIN.get();
        int cap = VRConfig.COMMON.OFFLINE_SCAN_MAX_RADIUS.get();
        int cx = plan.center.m_123341_();
        int cz = plan.center.m_123343_();

        int minX = cx, maxX = cx, minZ = cz, maxZ = cz;
        for (RoadSegment r : plan.roads) {
            if (r == null || r.a == null || r.b == null) continue;
            minX = Math.min(minX, Math.min(r.a.m_123341_(), r.b.m_123341_()));
            maxX = Math.max(maxX, Math.max(r.a.m_123341_(), r.b.m_123341_()));
            minZ = Math.min(minZ, Math.min(r.a.m_123343_(), r.b.m_123343_()));
            maxZ = Math.max(maxZ, Math.max(r.a.m_123343_(), r.b.m_123343_()));
        }
        for (Plot p : plan.plots) {
            if (p == null || p.anchor == null) continue;
            int half = Math.max(p.width, p.depth) / 2 + 2;
            minX = Math.min(minX, p.anchor.m_123341_() - half);
            maxX = Math.max(maxX, p.anchor.m_123341_() + half);
            minZ = Math.min(minZ, p.anchor.m_123343_() - half);
            maxZ = Math.max(maxZ, p.anchor.m_123343_() + half);
        }
        minX = Math.max(minX - margin, cx - cap);
        maxX = Math.min(maxX + margin, cx + cap);
        minZ = Math.max(minZ - margin, cz - cap);
        maxZ = Math.min(maxZ + margin, cz + cap);

        // Bounds are inclusive, so minX -10 to maxX 40 gives `sizeX` 51.
        TerrainSnapshot snap = new TerrainSnapshot(minX, minZ, maxX - minX + 1, maxZ - minZ + 1);
        long window = VRConfig.COMMON.OFFLINE_SCAN_WINDOW_TICKS.get();
        OfflineBuildTest.log(level, "\u00A7bscanning\u00A77 the ground of "
                + OfflineBuildTest.at(plan.center) + " \u2014 " + snap.sizeX + "x" + snap.sizeZ
                + " columns" + (withHold ? ", holding it loaded for up to " + (window / 20) + "s"
                        : " (already loaded, no hold)"));

        LAST_SCAN_START.put(key, level.m_46467_());
        // The deadline applies without a hold as well; `advance` publishes whatever it has once it
        // passes.
        job = new Job(key, snap, level.m_46467_() + window, withHold);
        if (withHold) holdBox(level, snap, window);
    }

    /**
     * Holds are placed on a 128-block grid from the box corner at y 64, up to `limit` in all. A
     * 300x200 box gets x at +0, +128, +256 and z at +0, +128, so 6 holds if the limit allows.
     */
    private static void holdBox(ServerLevel level, TerrainSnapshot snap, long window) {
        final int spacing = 128;
        int limit = VRConfig.COMMON.OFFLINE_SCAN_MAX_HOLDS.get();
        int used = 0;
        for (int x = snap.minX; x <= snap.minX + snap.sizeX && used < limit; x += spacing) {
            for (int z = snap.minZ; z <= snap.minZ + snap.sizeZ && used < limit; z += spacing, used++) {
                VillageChunkLoader.hold(level, new BlockPos(x, 64, z), window,
                        "terrain scan: photographing the ground of a village going offline (VillageTerrainScan)");
            }
        }
    }

    private static void advance(ServerLevel level) {
        Job j = job;
        long now = level.m_46467_();
        if (j == null) return;

        int budget = Math.max(1, OfflineBuildTest.scanColumnsPerTick(
                VRConfig.COMMON.OFFLINE_SCAN_COLUMNS_PER_TICK.get()));
        int total = j.snap.sizeX * j.snap.sizeZ;
        long micros = VRConfig.COMMON.OFFLINE_SCAN_BUDGET_MICROS.get();
        // A budget of zero or less sets no wall-clock limit.
        long deadlineNanos = micros > 0 ? System.nanoTime() + micros * 1000L : Long.MAX_VALUE;

        // Holds are renewed at most every 100 ticks for the rest of the window. The first call
        // renews at once because `lastHoldTick` starts at `Long.MIN_VALUE`.
        if (j.holding && (j.lastHoldTick == Long.MIN_VALUE || now - j.lastHoldTick >= 100)
                && j.deadlineTick > now) {
            j.lastHoldTick = now;
            holdBox(level, j.snap, j.deadlineTick - now);
        }

        int read = 0;
        int probes = 0;
        // Caps the probes per tick so that skipping unloaded chunks cannot run unbounded.
        // `Math.max` keeps `budget` if `budget * 4` overflows. Example: budget 64 and 2601 columns
        // gives 256 probes.
        int probeLimit = Math.min(total, Math.max(budget, budget * 4));
        chunk:
        while (read < budget && j.remaining > 0 && probes < probeLimit) {
            // Columns skipped as unloaded stay clear, so a search that runs past the end wraps to
            // 0 once and retries them. If none are clear, all columns are read.
            int idx = j.captured.nextClearBit(j.cursor);
            if (idx >= total) {
                j.cursor = 0;
                idx = j.captured.nextClearBit(0);
                if (idx >= total) { j.remaining = 0; break chunk; }
            }
            j.cursor = idx + 1;
            probes++;
            int x = j.snap.minX + (idx % j.snap.sizeX);
            int z = j.snap.minZ + (idx / j.snap.sizeX);

            // `x >> 4` floors toward negative infinity, so x = -1 maps to chunk -1.
            if (level.m_7726_().m_7131_(x >> 4, z >> 4) == null) {
                // chunk not loaded: skip the column, checking the time budget every 16 probes
                if ((probes & 15) == 0 && System.nanoTime() > deadlineNanos) break chunk;
                continue;
            }
            j.snap.set(x, z,
                    RoadGround.surfaceYNoTrees(level, x, z),
                    RoadGround.waterSurfaceY(level, x, z));
            j.captured.set(idx);
            j.remaining--;
            read++;
            // `System.nanoTime` is only read on every 16th probe, when the low four bits of
            // `probes` are zero.
            if ((probes & 15) == 0 && System.nanoTime() > deadlineNanos) break chunk;
        }

        // A snapshot cut short by the deadline is stored just like a complete one, and the log
        // reports how many columns were read.
        if (j.remaining <= 0 || now >= j.deadlineTick) {
            j.snap.takenTick = now;
            SNAPSHOTS.put(j.key, j.snap);
            lastHit = null;
            markDirty(level);
            OfflineBuildTest.log(level, "\u00A7bPHOTOGRAPH\u00A77 taken: \u00A7f" + j.snap.sizeX
                    + "x" + j.snap.sizeZ + "\u00A77 columns (\u00A7f"
                    + ((long) j.snap.sizeX * j.snap.sizeZ * BYTES_PER_COLUMN + 512) / 1024
                    + " KB\u00A77 in memory), "
                    + (j.remaining <= 0 ? "complete" : "\u00A7eran out of window at "
                        + (total - j.remaining) + "/" + total + " columns\u00A77"));
            job = null;
        }
    }

    public static String describe(BlockPos center, ServerLevel level) {
        if (center == null) return "no centre";
        TerrainSnapshot s = SNAPSHOTS.get(CityPlan.colKey(center.m_123341_(), center.m_123343_()));
        if (s == null) return "\u00A77terrain snapshot: \u00A7cnone yet";
        // Converts ticks to seconds at 20 ticks per second, truncating.
        long age = level.m_46467_() - s.takenTick;
        long kb = ((long) s.sizeX * s.sizeZ * BYTES_PER_COLUMN + 512) / 1024;
        return "\u00A77terrain snapshot: \u00A7f" + s.sizeX + "x" + s.sizeZ + "\u00A77 columns (\u00A7f"
                + kb + " KB\u00A77 in memory), taken \u00A7f" + (age / 20) + "s\u00A77 ago";
    }

    /**
     * Bytes are summed before rounding once, so the total can differ from adding up each
     * snapshot's rounded KB.
     */
    public static long totalKb() {
        long bytes = 0;
        for (TerrainSnapshot s : SNAPSHOTS.values()) {
            if (s != null) bytes += (long) s.sizeX * s.sizeZ * BYTES_PER_COLUMN;
        }
        return (bytes + 512) / 1024;
    }
}
