package com.example.villagerecruits.world;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

/**
 * Timed chunk holds: keeps the chunks around a position loaded (and the middle ones
 * entity-ticking) for a number of ticks, for battles, offline builds, demolitions, scans and
 * the like. Each hold puts one ticket on its centre chunk; holding the same chunk again
 * extends the hold. Expired holds are released by {@link #tick}.
 */
public final class VillageChunkLoader {

    private VillageChunkLoader() {}

    private static final TicketType<ChunkPos> HOLD =
            TicketType.m_9462_("village_recruits_hold", Comparator.comparingLong(ChunkPos::m_45588_));
    /**
     * Ticket distance. A chunk r chunks from the ticket gets level 33 - DISTANCE + r: it is
     * loaded while that is at most 33 and ticks entities while it is at most 31.
     */
    private static final int DISTANCE = 3;

    private static final class Hold {
        final ChunkPos chunk;
        long until;
        String reason;

        Hold(ChunkPos chunk, long until, String reason) {
            this.chunk = chunk;
            this.until = until;
            this.reason = reason;
        }
    }

    /** Holds per level, keyed by centre chunk. */
    private static final Map<ServerLevel, Map<Long, Hold>> HOLDS = new WeakHashMap<>();

    /** Holds the chunks around {@code pos} for at least {@code ticks} more ticks. */
    public static void hold(ServerLevel level, BlockPos pos, long ticks, String reason) {
        if (level == null || pos == null || ticks <= 0) return;
        ChunkPos chunk = new ChunkPos(pos);
        long until = level.m_46467_() + ticks;
        Map<Long, Hold> holds = HOLDS.computeIfAbsent(level, k -> new HashMap<>());
        Hold h = holds.get(chunk.m_45588_());
        if (h == null) {
            holds.put(chunk.m_45588_(), new Hold(chunk, until, reason));
            level.m_7726_().m_8387_(HOLD, chunk, DISTANCE, chunk);
        } else if (until >= h.until) {
            h.until = until;
            h.reason = reason;
        }
    }

    /** Releases the holds of this level that have run out. */
    public static void tick(ServerLevel level) {
        Map<Long, Hold> holds = HOLDS.get(level);
        if (holds == null || holds.isEmpty()) return;
        long now = level.m_46467_();
        Iterator<Hold> it = holds.values().iterator();
        while (it.hasNext()) {
            Hold h = it.next();
            if (now < h.until) continue;
            level.m_7726_().m_8438_(HOLD, h.chunk, DISTANCE, h.chunk);
            it.remove();
        }
    }

    /** Number of chunks currently held (one per hold), over all levels. */
    public static int heldCount() {
        int n = 0;
        for (Map<Long, Hold> holds : HOLDS.values()) n += holds.size();
        return n;
    }

    /** Chunks each hold loads. */
    public static int chunksPerHold() {
        int side = 2 * DISTANCE + 1;
        return side * side;
    }

    /** Of those, the chunks that tick entities. */
    public static int entityTickingChunksPerHold() {
        int side = 2 * Math.max(0, DISTANCE - 2) + 1;
        return side * side;
    }

    /** One line per live hold of this level whose loaded area covers {@code pos}'s chunk. */
    public static List<String> describeHoldsCovering(ServerLevel level, BlockPos pos) {
        List<String> out = new ArrayList<>();
        Map<Long, Hold> holds = HOLDS.get(level);
        if (holds == null || pos == null) return out;
        ChunkPos at = new ChunkPos(pos);
        long now = level.m_46467_();
        for (Hold h : holds.values()) {
            if (now >= h.until) continue;
            int d = Math.max(Math.abs(h.chunk.f_45578_ - at.f_45578_), Math.abs(h.chunk.f_45579_ - at.f_45579_));
            if (d > DISTANCE) continue;
            out.add(h.reason + " (chunk " + h.chunk.f_45578_ + "," + h.chunk.f_45579_ + ", "
                    + (h.until - now) / 20 + "s left)");
        }
        return out;
    }
}
