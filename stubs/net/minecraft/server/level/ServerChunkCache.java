// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerChunkCache: the server level's chunk source. A chunk
// is a view over the level's blocks; which chunks are loaded and which tick follows from the tickets, the players'
// simulation distance and the chunks mods force (chunkLevel), and Forge's ChunkEvent.Load is posted as the server loads
// it (the spawn chunks at start, then those around the players or where unloaded entities are loaded again) and
// ChunkEvent.Unload as it stops being loaded, its entities leaving the level first (ServerLevel.unloadEntities); tickets
// are kept so the mod can add and remove them.
// It also tracks which entities each player sees (Forge's StartTracking/StopTracking).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import com.mojang.datafixers.util.Either;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.ChunkEvent;

public class ServerChunkCache {
    private final ServerLevel level;
    private final List<Ticket> tickets = new ArrayList<>();
    private final RandomState randomState = new RandomState();
    private ChunkGenerator generator;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /** A ticket held on a chunk. */
    public record Ticket(TicketType<?> type, ChunkPos pos, int radius, Object value) {}

    public ChunkGenerator m_8481_() {
        if (generator == null) generator = new ChunkGenerator(new BiomeSource(level.m_204166_(net.minecraft.core.BlockPos.f_121853_)));
        return generator;
    }

    public RandomState m_214994_() { return randomState; }

    public LevelChunk m_7131_(int x, int z) { return new LevelChunk(level, new ChunkPos(x, z)); }

    public CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> m_8431_(int x, int z, ChunkStatus status, boolean load) {
        return CompletableFuture.completedFuture(Either.left(m_7131_(x, z)));
    }

    public <T> void m_8387_(TicketType<T> type, ChunkPos pos, int radius, T value) {
        Ticket ticket = new Ticket(type, pos, radius, value);
        tickets.add(ticket);
        if (type.timeout() > 0) expiries.put(ticket, level.m_46467_() + type.timeout());
    }

    /** When each ticket of a type with a lifespan runs out (game time). */
    private final java.util.Map<Ticket, Long> expiries = new java.util.HashMap<>();

    public <T> void m_8438_(TicketType<T> type, ChunkPos pos, int radius, T value) {
        tickets.removeIf(t -> t.type() == type && t.pos().equals(pos) && t.radius() == radius && java.util.Objects.equals(t.value(), value));
    }

    /** The tickets held now. */
    public List<Ticket> tickets() { return List.copyOf(tickets); }

    /** Starts tracking an entity for the players (nothing to send here). */
    public void m_8443_(Entity e) {}

    /** Stops tracking an entity. */
    public void m_8463_(Entity e) {}

    /** Sends a packet to the players tracking an entity: delivered to none here (no clients track). */
    public void m_8394_(Entity e, Packet<?> packet) {}

    // --- what the server has loaded and what each player sees ----------------------------------------------

    /** The server's view distance in chunks: chunks load, and entities are tracked, this far around each player. */
    public static final int VIEW_DISTANCE = 10;
    private final java.util.Set<ChunkPos> loaded = new java.util.HashSet<>();
    /** The chunks ever loaded: loaded again, a chunk is not new. */
    private final java.util.Set<ChunkPos> generated = new java.util.HashSet<>();
    private final java.util.Map<ServerPlayer, java.util.Set<Entity>> seenBy = new java.util.HashMap<>();

    /** Loads the chunks within the radius of a chunk: Forge's ChunkEvent.Load for each the server had not loaded (new
     *  the first time). */
    public void loadAround(ChunkPos center, int radius) {
        for (int x = center.f_45578_ - radius; x <= center.f_45578_ + radius; x++) {
            for (int z = center.f_45579_ - radius; z <= center.f_45579_ + radius; z++) {
                ChunkPos pos = new ChunkPos(x, z);
                if (loaded.add(pos)) MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(m_7131_(x, z), level, generated.add(pos)));
            }
        }
    }

    /**
     * tick: tickets whose lifespan is over are removed, the entities of chunks no longer loaded leave the level and those
     * chunks unload (ChunkEvent.Unload), the chunks around each player load, the unloaded entities whose chunk is loaded
     * again come back, and each player starts tracking the entities that came within the
     * view distance (Forge's PlayerEvent.StartTracking) and stops tracking those that left it, were removed, or
     * whose player left (StopTracking).
     */
    public void tick() {
        long now = level.m_46467_();
        expiries.entrySet().removeIf(e -> e.getValue() <= now && (tickets.remove(e.getKey()) || true));
        level.unloadEntities();
        for (ChunkPos pos : List.copyOf(loaded)) {
            if (level.m_7232_(pos.f_45578_, pos.f_45579_)) continue;
            loaded.remove(pos);
            MinecraftForge.EVENT_BUS.post(new ChunkEvent.Unload(m_7131_(pos.f_45578_, pos.f_45579_), level));
        }
        List<ServerPlayer> players = level.m_6907_();
        for (ServerPlayer player : players) loadAround(player.m_146902_(), VIEW_DISTANCE);
        level.reloadEntities();
        for (ServerPlayer player : List.copyOf(seenBy.keySet())) {
            if (players.contains(player)) continue;
            for (Entity e : seenBy.remove(player)) MinecraftForge.EVENT_BUS.post(new PlayerEvent.StopTracking(player, e));
        }
        double range = VIEW_DISTANCE * 16.0;
        for (ServerPlayer player : players) {
            java.util.Set<Entity> seen = seenBy.computeIfAbsent(player, p -> new java.util.LinkedHashSet<>());
            for (Entity e : List.copyOf(seen)) {
                if (!e.m_213877_() && e.m_9236_() == level && inRange(player, e, range)) continue;
                seen.remove(e);
                MinecraftForge.EVENT_BUS.post(new PlayerEvent.StopTracking(player, e));
            }
            for (Entity e : level.m_8583_()) {
                if (e != player && !seen.contains(e) && inRange(player, e, range) && seen.add(e)) {
                    MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, e));
                }
            }
        }
    }

    /**
     * The ticket level of a chunk, as the server's distance manager works it out: a ticket of radius r puts its chunk at
     * level 33 - r and each chunk away one higher; a player puts his chunk at 31 - the simulation distance; a chunk
     * /forceload keeps is at 31, a mod's forced chunk (Forge) at 31 when ticking, else 33. At most 33 the chunk is loaded, at most 31 its entities tick.
     */
    public int chunkLevel(int x, int z) {
        int best = 34;
        for (Ticket t : tickets) best = Math.min(best, 33 - t.radius() + distance(t.pos().f_45578_, t.pos().f_45579_, x, z));
        int sim = level.m_7654_().m_6846_().m_184213_();
        for (ServerPlayer p : level.m_6907_()) {
            best = Math.min(best, 31 - sim + distance(p.m_146903_() >> 4, p.m_146907_() >> 4, x, z));
        }
        long key = ChunkPos.m_45589_(x, z);
        if (level.m_8902_().contains(key)) best = Math.min(best, 31);
        net.minecraftforge.common.world.ForgeChunkManager.LevelTickets forced = net.minecraftforge.common.world.ForgeChunkManager.tickets(level);
        for (java.util.Map<?, it.unimi.dsi.fastutil.longs.LongSet> held : List.of(forced.blocks.getTickingChunks(), forced.entities.getTickingChunks())) {
            if (held.values().stream().anyMatch(c -> c.contains(key))) best = Math.min(best, 31);
        }
        for (java.util.Map<?, it.unimi.dsi.fastutil.longs.LongSet> held : List.of(forced.blocks.getChunks(), forced.entities.getChunks())) {
            if (held.values().stream().anyMatch(c -> c.contains(key))) best = Math.min(best, 33);
        }
        return Math.max(best, 0);
    }

    private static int distance(int x1, int z1, int x2, int z2) { return Math.max(Math.abs(x1 - x2), Math.abs(z1 - z2)); }

    private static boolean inRange(ServerPlayer player, Entity e, double range) {
        double dx = player.m_20185_() - e.m_20185_(), dz = player.m_20189_() - e.m_20189_();
        return dx * dx + dz * dz <= range * range;
    }
}
