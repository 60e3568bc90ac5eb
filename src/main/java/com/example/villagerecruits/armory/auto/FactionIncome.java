package com.example.villagerecruits.armory.auto;

import com.example.villagerecruits.faction.VillageFaction;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;

/**
 * The faction's measured production per economy cycle, by material key
 * (a family name such as {@code WOOD} or a stock counter such as {@code iron_ingot}).
 *
 * Every credit to the stores is reported here; when a cycle has elapsed the
 * accumulated amounts are folded into the faction's saved {@code incomeRates}
 * as a moving average, so a single rich or poor cycle does not swing the doctrine.
 */
public final class FactionIncome {
    private FactionIncome() {}

    /** One economy cycle, 2.5 minutes. */
    private static final long CYCLE_TICKS = 3000L;
    /** Weight of the newest cycle in the moving average. */
    private static final double NEW_WEIGHT = 0.25;

    /** Amounts credited since the window opened, per faction id and key. */
    private static final Map<String, Map<String, Long>> ACCUMULATED = new HashMap<>();
    /** Game time each faction's window opened. */
    private static final Map<String, Long> WINDOW_START = new HashMap<>();

    /** Records a credit of {@code amount} units of {@code key}. */
    public static synchronized void credited(VillageFaction faction, String key, int amount) {
        if (faction == null || faction.id == null || key == null || amount <= 0) return;
        ACCUMULATED.computeIfAbsent(faction.id, k -> new HashMap<>()).merge(key, (long) amount, Long::sum);
    }

    /** Units of {@code key} the faction produces per economy cycle. */
    public static synchronized double rate(ServerLevel level, VillageFaction faction, String key) {
        if (faction == null || faction.id == null || key == null) return 0;
        if (level != null) fold(level.m_46467_(), faction);
        Double r = faction.incomeRates.get(key);
        return r == null ? 0 : r;
    }

    /** Folds the finished cycles of the open window into the faction's rates. */
    private static void fold(long now, VillageFaction faction) {
        Long start = WINDOW_START.get(faction.id);
        if (start == null || now < start) {
            WINDOW_START.put(faction.id, now);
            return;
        }
        long cycles = (now - start) / CYCLE_TICKS;
        if (cycles <= 0) return;
        Map<String, Long> acc = ACCUMULATED.getOrDefault(faction.id, Map.of());
        java.util.Set<String> keys = new java.util.HashSet<>(faction.incomeRates.keySet());
        keys.addAll(acc.keySet());
        for (String k : keys) {
            double measured = acc.getOrDefault(k, 0L) / ((now - start) / (double) CYCLE_TICKS);
            Double old = faction.incomeRates.get(k);
            double next = old == null ? measured : old * (1 - NEW_WEIGHT) + measured * NEW_WEIGHT;
            if (next > 1e-6) faction.incomeRates.put(k, next);
            else faction.incomeRates.remove(k);
        }
        ACCUMULATED.remove(faction.id);
        WINDOW_START.put(faction.id, now);
    }

    /** Forgets the open windows (world unload); saved rates stay on the factions. */
    public static synchronized void reset() {
        ACCUMULATED.clear();
        WINDOW_START.clear();
    }
}
