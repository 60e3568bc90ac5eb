// Stand-in for Forge's net.minecraftforge.common.world.ForgeChunkManager: chunks kept loaded by mods,
// as tickets per (mod id, owner) on a level: entity-owned (UUID) and block-owned (BlockPos) tickets,
// non-ticking and ticking. A mod's validation callback is run with a TicketHelper over its tickets
// when a level's tickets are reinstated (a level loading).
package net.minecraftforge.common.world;

import com.mojang.datafixers.util.Pair;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/**
 * Keeps per-level ticket maps and runs mods' validation callbacks over them. Unlike Forge, this
 * stub only records tickets, so no chunk is actually kept loaded.
 */
public class ForgeChunkManager {
    private static final Map<String, LoadingValidationCallback> CALLBACKS = new HashMap<>();
    private static final Map<ServerLevel, LevelTickets> LEVELS = new WeakHashMap<>();

    /** A level's Forge tickets: block-owned and entity-owned. */
    public static final class LevelTickets {
        public final TicketTracker<BlockPos> blocks = new TicketTracker<>();
        public final TicketTracker<UUID> entities = new TicketTracker<>();
    }

    /** The Forge tickets of a level (what the level's forced-chunks data keeps). */
    public static synchronized LevelTickets tickets(ServerLevel level) {
        return LEVELS.computeIfAbsent(level, l -> new LevelTickets());
    }

    public static synchronized void setForcedChunkLoadingCallback(String modId, LoadingValidationCallback callback) {
        CALLBACKS.put(modId, callback);
    }

    public static boolean forceChunk(ServerLevel level, String modId, UUID owner, int chunkX, int chunkZ,
                                     boolean add, boolean ticking) {
        return change(tickets(level).entities, modId, owner, chunkX, chunkZ, add, ticking);
    }

    public static boolean forceChunk(ServerLevel level, String modId, BlockPos owner, int chunkX, int chunkZ,
                                     boolean add, boolean ticking) {
        return change(tickets(level).blocks, modId, owner, chunkX, chunkZ, add, ticking);
    }

    /**
     * Only the ticket map changes here. Forge's forceChunk also adds or removes a region ticket on
     * the level's chunk source.
     */
    private static synchronized <T extends Comparable<? super T>> boolean change(
            TicketTracker<T> tracker, String modId, T owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        TicketOwner<T> key = new TicketOwner<>(modId, owner);
        long chunk = ChunkPos.m_45589_(chunkX, chunkZ);
        Map<TicketOwner<T>, LongSet> map = ticking ? tracker.ticking : tracker.chunks;
        if (add) {
            return map.computeIfAbsent(key, k -> new LongOpenHashSet()).add(chunk);
        }
        LongSet set = map.get(key);
        if (set == null || !set.remove(chunk)) return false;
        if (set.isEmpty()) map.remove(key);
        return true;
    }

    /** Runs every mod's validation callback over that mod's tickets on the level. */
    public static void reinstatePersistentChunks(ServerLevel level) {
        // This stub only runs the callbacks. After the callbacks, Forge also adds the tickets that
        // remain back to the level's chunk source.
        Map<String, LoadingValidationCallback> callbacks;
        synchronized (ForgeChunkManager.class) {
            callbacks = new LinkedHashMap<>(CALLBACKS);
        }
        for (Map.Entry<String, LoadingValidationCallback> e : callbacks.entrySet()) {
            e.getValue().validateTickets(level, new TicketHelper(level, e.getKey()));
        }
    }

    @FunctionalInterface
    public interface LoadingValidationCallback {
        void validateTickets(ServerLevel level, TicketHelper ticketHelper);
    }

    /** A mod's view of its tickets on one level during validation. */
    public static class TicketHelper {
        private final ServerLevel level;
        private final String modId;

        TicketHelper(ServerLevel level, String modId) {
            this.level = level;
            this.modId = modId;
        }

        /** Entity owner to (non-ticking chunks, ticking chunks). */
        public Map<UUID, Pair<LongSet, LongSet>> getEntityTickets() {
            return collect(tickets(level).entities);
        }

        public Map<BlockPos, Pair<LongSet, LongSet>> getBlockTickets() {
            return collect(tickets(level).blocks);
        }

        private <T extends Comparable<? super T>> Map<T, Pair<LongSet, LongSet>> collect(TicketTracker<T> tracker) {
            Map<T, Pair<LongSet, LongSet>> out = new HashMap<>();
            synchronized (ForgeChunkManager.class) {
                for (Map.Entry<TicketOwner<T>, LongSet> e : tracker.chunks.entrySet()) {
                    if (!e.getKey().modId.equals(modId)) continue;
                    out.computeIfAbsent(e.getKey().owner, o -> Pair.of(new LongOpenHashSet(), new LongOpenHashSet()))
                            .getFirst().addAll(e.getValue());
                }
                for (Map.Entry<TicketOwner<T>, LongSet> e : tracker.ticking.entrySet()) {
                    if (!e.getKey().modId.equals(modId)) continue;
                    out.computeIfAbsent(e.getKey().owner, o -> Pair.of(new LongOpenHashSet(), new LongOpenHashSet()))
                            .getSecond().addAll(e.getValue());
                }
            }
            return out;
        }

        public void removeAllTickets(UUID owner) {
            removeAll(tickets(level).entities, owner);
        }

        public void removeAllTickets(BlockPos owner) {
            removeAll(tickets(level).blocks, owner);
        }

        private <T extends Comparable<? super T>> void removeAll(TicketTracker<T> tracker, T owner) {
            TicketOwner<T> key = new TicketOwner<>(modId, owner);
            synchronized (ForgeChunkManager.class) {
                tracker.chunks.remove(key);
                tracker.ticking.remove(key);
            }
        }
    }

    /** Who holds a ticket: a mod id and an owner (a UUID or a BlockPos). */
    public static class TicketOwner<T extends Comparable<? super T>> implements Comparable<TicketOwner<T>> {
        private final String modId;
        private final T owner;

        TicketOwner(String modId, T owner) {
            this.modId = modId;
            this.owner = owner;
        }

        @Override
        public int compareTo(TicketOwner<T> other) {
            int res = modId.compareTo(other.modId);
            return res == 0 ? owner.compareTo(other.owner) : res;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof TicketOwner<?> other && modId.equals(other.modId) && owner.equals(other.owner);
        }

        @Override
        public int hashCode() {
            return Objects.hash(modId, owner);
        }
    }

    /** The tickets of one owner kind on a level: non-ticking and ticking chunks per owner. */
    public static class TicketTracker<T extends Comparable<? super T>> {
        private final Map<TicketOwner<T>, LongSet> chunks = new HashMap<>();
        private final Map<TicketOwner<T>, LongSet> ticking = new HashMap<>();

        public Map<TicketOwner<T>, LongSet> getChunks() {
            return Collections.unmodifiableMap(chunks);
        }

        public Map<TicketOwner<T>, LongSet> getTickingChunks() {
            return Collections.unmodifiableMap(ticking);
        }

        public boolean isEmpty() {
            return chunks.isEmpty() && ticking.isEmpty();
        }
    }
}
