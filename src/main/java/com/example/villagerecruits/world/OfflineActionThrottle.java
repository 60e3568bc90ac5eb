package com.example.villagerecruits.world;

import com.example.villagerecruits.config.VRConfig;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Caps how many offline villages the AI force-loads at once (general
 * {@code offlineThrottleEnabled}). Two budgets: {@link Kind#WORLD} for battles, expansions,
 * rebellions and tower bootstraps, {@link Kind#BUILD} for offline builds.
 *
 * <p>A start is refused during the startup warmup, within the spacing after the previous start
 * of its kind, or while the kind's cap of active villages is full. A village counts as active
 * while one of our chunk holds ({@link VillageChunkLoader}) still covers it. Villages already
 * entity-ticking are never throttled: they force-load nothing extra.</p>
 */
public final class OfflineActionThrottle {

    private OfflineActionThrottle() {}

    public enum Kind { WORLD, BUILD }

    /** Per kind, the noted villages (BlockPos#asLong) that may still be loaded for us. */
    private static final Map<Kind, Map<Long, BlockPos>> ACTIVE = new EnumMap<>(Kind.class);
    private static final Map<Kind, Long> LAST_START = new EnumMap<>(Kind.class);
    /** Per kind, the level each noted village was started in. */
    private static final Map<Kind, Map<Long, ServerLevel>> LEVELS = new EnumMap<>(Kind.class);

    public static int capacity(Kind kind) {
        return kind == Kind.BUILD
                ? VRConfig.COMMON.OFFLINE_MAX_CONCURRENT_BUILDS.get()
                : VRConfig.COMMON.OFFLINE_MAX_CONCURRENT_ACTIONS.get();
    }

    private static int spacing(Kind kind) {
        return kind == Kind.BUILD
                ? VRConfig.COMMON.OFFLINE_BUILD_SPACING_TICKS.get()
                : VRConfig.COMMON.OFFLINE_ACTION_SPACING_TICKS.get();
    }

    /** May an offline action of this kind start at {@code pos} now? */
    public static boolean canStart(ServerLevel level, Kind kind, BlockPos pos) {
        if (!VRConfig.COMMON.OFFLINE_THROTTLE_ENABLED.get()) return true;
        if (pos != null && level.m_143340_(pos)) return true;
        if (level.m_7654_().m_129921_() < VRConfig.COMMON.OFFLINE_THROTTLE_STARTUP_TICKS.get()) return false;
        Long last = LAST_START.get(kind);
        long now = level.m_46467_();
        if (last != null && now >= last && now - last < spacing(kind)) return false;
        return activeCount(level, kind) < capacity(kind);
    }

    /** Records that an action of this kind started at the given villages. */
    public static void noteStarted(ServerLevel level, Kind kind, BlockPos... villages) {
        Map<Long, BlockPos> active = ACTIVE.computeIfAbsent(kind, k -> new HashMap<>());
        Map<Long, ServerLevel> levels = LEVELS.computeIfAbsent(kind, k -> new HashMap<>());
        for (BlockPos pos : villages) {
            if (pos != null) {
                active.put(pos.m_121878_(), pos.m_7949_());
                levels.put(pos.m_121878_(), level);
            }
        }
        LAST_START.put(kind, level.m_46467_());
    }

    /** Noted villages of this kind still held loaded by us; the rest are forgotten. */
    public static int activeCount(ServerLevel level, Kind kind) {
        Map<Long, BlockPos> active = ACTIVE.get(kind);
        if (active == null) return 0;
        Map<Long, ServerLevel> levels = LEVELS.computeIfAbsent(kind, k -> new HashMap<>());
        Iterator<Map.Entry<Long, BlockPos>> it = active.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, BlockPos> e = it.next();
            ServerLevel held = levels.getOrDefault(e.getKey(), level);
            if (held.m_7654_() != level.m_7654_()) held = level; // a level of an earlier world
            if (VillageChunkLoader.describeHoldsCovering(held, e.getValue()).isEmpty()) {
                it.remove();
                levels.remove(e.getKey());
            }
        }
        return active.size();
    }
}
