// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerChunkCache: the server level's chunk source. Every
// chunk is loaded here (a view over the level's blocks); tickets are kept so the mod can add and remove them.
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
        tickets.add(new Ticket(type, pos, radius, value));
    }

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
}
