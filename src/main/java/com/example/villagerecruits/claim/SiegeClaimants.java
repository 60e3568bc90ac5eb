package com.example.villagerecruits.claim;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

/**
 * Siege ownership: when several rival factions are present at a village at
 * once, the village commits to exactly one of them. The faction with the
 * earliest continuous presence wins, ties broken by faction id.
 *
 * <p>In-memory only.</p>
 */
public final class SiegeClaimants {
    private SiegeClaimants() {}

    /** One rival's continuous presence at one village. */
    private static final class Entry {
        final long since;
        long lastSeen;
        Entry(long now) { this.since = now; this.lastSeen = now; }
    }

    /** villageKey -> factionId -> presence. */
    private static final Map<Long, Map<String, Entry>> BY_VILLAGE = new HashMap<>();

    /** A claimant not seen for this many ticks is forgotten. */
    private static final long FORGET_TICKS = 24000;

    /** Per-village key: the claim-centre chunk as a long. */
    public static long keyFor(ChunkPos claimCenter) {
        return claimCenter == null ? Long.MIN_VALUE : claimCenter.m_45588_();
    }

    public static long keyFor(BlockPos pos) {
        return pos == null ? Long.MIN_VALUE : ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    /**
     * Record that {@code factionId} is present at {@code villageKey} (first
     * sighting starts the clock).
     */
    public static void note(long villageKey, String factionId, long now) {
        if (villageKey == Long.MIN_VALUE || factionId == null || factionId.isEmpty()) return;
        Map<String, Entry> here = BY_VILLAGE.computeIfAbsent(villageKey, k -> new HashMap<>());
        Entry e = here.get(factionId);
        if (e == null) here.put(factionId, new Entry(now));
        else e.lastSeen = now;
    }

    /**
     * The village's committed winner as of {@code now}: the earliest-present
     * faction among {@code present}. Notes every present faction, prunes stale
     * entries, and returns {@code null} when {@code present} is empty.
     */
    public static String earliest(long villageKey, Collection<String> present, long now) {
        if (villageKey == Long.MIN_VALUE || present == null || present.isEmpty()) return null;
        for (String id : present) note(villageKey, id, now);
        forgetStale(now);
        Map<String, Entry> here = BY_VILLAGE.get(villageKey);
        if (here == null) return null;
        String best = null;
        long bestSince = Long.MAX_VALUE;
        for (String id : present) {
            Entry e = here.get(id);
            if (e == null) continue;
            if (e.since < bestSince || (e.since == bestSince && (best == null || id.compareTo(best) < 0))) {
                bestSince = e.since;
                best = id;
            }
        }
        return best;
    }

    /** Forget one village's dispute. */
    public static void clear(long villageKey) {
        BY_VILLAGE.remove(villageKey);
    }

    public static void reset() {
        BY_VILLAGE.clear();
    }

    private static void forgetStale(long now) {
        for (Iterator<Map.Entry<Long, Map<String, Entry>>> villages = BY_VILLAGE.entrySet().iterator();
             villages.hasNext(); ) {
            Map<String, Entry> here = villages.next().getValue();
            here.values().removeIf(e -> (now - e.lastSeen) > FORGET_TICKS || now < e.lastSeen);
            if (here.isEmpty()) villages.remove();
        }
    }
}
