package com.example.villagerecruits.profiler;

import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * While the profiler runs, samples once a second which village centres are entity-ticking and
 * counts how often they flip between online and offline, so a report can show load churn
 * (villages loading and unloading over and over) beside the timings.
 */
public final class VillageLoadTracker {

    private VillageLoadTracker() {}

    private static final long SAMPLE_INTERVAL = 20L;

    private static volatile boolean active = false;
    private static long lastSample = Long.MIN_VALUE;
    private static int samples;
    /** Centre key -> online at the last sample. */
    private static final Map<Long, Boolean> ONLINE = new HashMap<>();
    /** Centre key -> samples it was online. */
    private static final Map<Long, Integer> ONLINE_SAMPLES = new HashMap<>();
    private static int wentOnline;
    private static int wentOffline;

    public static synchronized void start(ServerLevel level) {
        clear();
        active = true;
    }

    public static synchronized void stop() {
        active = false;
    }

    /** Drops every count and stops tracking. */
    public static synchronized void reset() {
        active = false;
        clear();
    }

    private static void clear() {
        lastSample = Long.MIN_VALUE;
        samples = 0;
        ONLINE.clear();
        ONLINE_SAMPLES.clear();
        wentOnline = 0;
        wentOffline = 0;
    }

    public static void tick(ServerLevel level) {
        if (!active || level == null) return;
        long now = level.m_46467_();
        if (lastSample != Long.MIN_VALUE && now - lastSample < SAMPLE_INTERVAL && now >= lastSample) return;
        synchronized (VillageLoadTracker.class) {
            lastSample = now;
            samples++;
            for (VillageFaction f : VillageFactionManager.getAllFactions()) {
                if (f == null) continue;
                for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(f)) {
                    if (c == null) continue;
                    long key = VillageFaction.centerKey(c);
                    boolean online = level.m_143340_(c);
                    Boolean was = ONLINE.put(key, online);
                    if (was != null && was != online) {
                        if (online) wentOnline++; else wentOffline++;
                    }
                    if (online) ONLINE_SAMPLES.merge(key, 1, Integer::sum);
                }
            }
        }
    }

    /** Report lines: centres seen, flips each way, and the mean share of samples a centre was online. */
    public static synchronized List<String> summaryLines() {
        List<String> out = new ArrayList<>();
        if (samples == 0) {
            out.add("    village load churn: no samples");
            return out;
        }
        double onlineShare = 0.0;
        for (long key : ONLINE.keySet()) onlineShare += ONLINE_SAMPLES.getOrDefault(key, 0) / (double) samples;
        onlineShare = ONLINE.isEmpty() ? 0.0 : onlineShare / ONLINE.size();
        out.add(String.format("    village load churn: %d centers over %d samples, %d went online, %d went offline",
                ONLINE.size(), samples, wentOnline, wentOffline));
        out.add(String.format("    mean time online per center: %.0f%%", onlineShare * 100.0));
        return out;
    }
}
