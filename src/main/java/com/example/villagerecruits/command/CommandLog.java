package com.example.villagerecruits.command;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;

/**
 * A bounded record of command decisions, grouped by 64-block site cell.
 *
 * <p>Off by default: nothing is recorded until watching is switched on, and switching it off
 * clears what was kept.</p>
 */
public final class CommandLog {
    private CommandLog() {}

    /** One remembered decision. */
    public record Entry(long gameTime, String side, String text) {}

    private static final int MAX = 80;
    private static final Map<Long, Deque<Entry>> BY_SITE = new ConcurrentHashMap<>();
    private static volatile boolean watching = false;

    public static boolean watching() {
        return watching;
    }

    public static void setWatching(boolean on) {
        watching = on;
        if (!on) BY_SITE.clear();
    }

    public static void reset() {
        watching = false;
        BY_SITE.clear();
    }

    /**
     * Remember a decision. Nothing is built, and nothing is stored, while the log is off.
     */
    public static void note(long gameTime, BlockPos where, String side, String text) {
        if (!watching || where == null || text == null) return;
        BY_SITE.computeIfAbsent(siteKey(where), k -> new ArrayDeque<>())
                .add(new Entry(gameTime, side == null ? "?" : side, text));
        Deque<Entry> d = BY_SITE.get(siteKey(where));
        while (d.size() > MAX) d.poll();
    }

    private static long siteKey(BlockPos p) {
        return ((long) (p.m_123341_() >> 6) << 32) ^ ((p.m_123343_() >> 6) & 0xFFFFFFFFL);
    }

    /** Everything remembered near {@code where}, oldest first. */
    public static List<Entry> near(BlockPos where, int radius) {
        List<Entry> out = new ArrayList<>();
        if (where == null) return out;
        int cells = Math.max(1, radius >> 6);
        for (int dx = -cells; dx <= cells; dx++) {
            for (int dz = -cells; dz <= cells; dz++) {
                Deque<Entry> d = BY_SITE.get(siteKey(where.m_7918_(dx << 6, 0, dz << 6)));
                if (d != null) out.addAll(d);
            }
        }
        out.sort(Comparator.comparingLong(Entry::gameTime));
        return out;
    }

    /** "Name (72%)" for one recruit, so a line reads as a person rather than a number. */
    public static String describe(AbstractRecruitEntity r) {
        if (r == null) return "somebody";
        String name = r.m_7755_().getString();
        int pct = (int) Math.round(Morale.health(r) * 100.0);
        return name + " (" + pct + "%)";
    }
}
