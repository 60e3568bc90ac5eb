package com.example.villagerecruits.world;

import com.example.villagerecruits.structures.cityplan.CityPlan;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Offline-building test mode. While it is on, the offline build pipeline (terrain scans,
 * bookings, materialization, the auto-builder) reports each step to the operators in chat, its
 * intervals and build timers run {@code speed} times faster, and, if asked, buildings cost
 * nothing. While it is off every method is a pass-through: intervals and timers come back
 * unchanged and nothing is said.
 */
public final class OfflineBuildTest {

    private OfflineBuildTest() {}

    private static boolean on;
    private static boolean free;
    private static int speed = 1;

    /** Last idle reason told per village centre, so a repeated reason is said once. */
    private static final Map<Long, String> LAST_IDLE = new HashMap<>();

    public static boolean isOn() {
        return on;
    }

    public static boolean freeMaterials() {
        return on && free;
    }

    /** Turns the test mode on: {@code speed} times faster, buildings free if {@code free}. */
    public static void enable(int speed, boolean free) {
        on = true;
        OfflineBuildTest.speed = Math.max(1, speed);
        OfflineBuildTest.free = free;
    }

    public static void reset() {
        on = false;
        free = false;
        speed = 1;
        LAST_IDLE.clear();
    }

    private static int faster(int ticks) {
        return on ? Math.max(1, ticks / speed) : ticks;
    }

    public static int scanCheckInterval(int ticks) {
        return faster(ticks);
    }

    public static int scanColumnsPerTick(int columns) {
        return on ? columns * speed : columns;
    }

    public static int buildInterval(int ticks) {
        return faster(ticks);
    }

    public static int materializeInterval(int ticks) {
        return faster(ticks);
    }

    public static double buildSeconds(double secondsPerBlock) {
        return on ? secondsPerBlock / speed : secondsPerBlock;
    }

    /** "x, y, z" of a position for the chat lines. */
    public static String at(BlockPos pos) {
        return pos == null ? "?" : pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_();
    }

    /** Tells the operators one step of the pipeline. */
    public static void log(ServerLevel level, String message) {
        if (!on || level == null) return;
        Component line = Component.m_237113_("\u00a78[offline test] \u00a77" + message);
        for (ServerPlayer p : level.m_7654_().m_6846_().m_11314_()) {
            if (p.m_20310_(2)) p.m_213846_(line);
        }
    }

    /** Why a village is not building right now; said again only when the reason changes. */
    public static void idle(ServerLevel level, BlockPos center, String reason) {
        if (!on || center == null) return;
        long key = CityPlan.colKey(center.m_123341_(), center.m_123343_());
        if (reason.equals(LAST_IDLE.put(key, reason))) return;
        log(level, "idle at " + at(center) + ": " + reason);
    }

    /** The materializer's summary of one pass. */
    public static void census(ServerLevel level, String summary) {
        log(level, "\u00a7dcensus\u00a77 " + summary);
    }
}
