package com.example.villagerecruits.structures.workers;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.world.VillageChunkLoader;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public final class WorkerBuildDispatcher {

    /** Block radius used by isPlayerNear. */
    private static final double PLAYER_BUILD_RADIUS = 512;

    /**
     * Chebyshev chunk radius around world spawn within which a village centre is reported as lying
     * in the spawn chunks that vanilla keeps entity-ticking.
     */
    private static final int SPAWN_ENTITY_TICKING_CHUNKS = 9;

    private WorkerBuildDispatcher() {}

    public static boolean dispatch(ServerLevel level, String factionId, BlockPos slot) {
        VillageFaction faction = VillageFactionManager.getFaction(factionId);
        if (faction == null || faction.center == null) return false;
        WorkerStructureProvider.Chosen chosen = WorkerStructureProvider.choose(level, slot);
        if (chosen == null) return false;
        return VillageBuilderManager.enactBuild(level, faction, slot, chosen,
                buildSiteOnline(level, faction, slot));
    }

    public static boolean dispatch(ServerLevel level, String factionId, BlockPos slot,
                                   WorkerStructureProvider.Chosen chosen) {
        VillageFaction faction = VillageFactionManager.getFaction(factionId);
        if (faction == null || faction.center == null || chosen == null) return false;
        return VillageBuilderManager.enactBuild(level, faction, slot, chosen,
                buildSiteOnline(level, faction, slot));
    }

    /**
     * Whether the BUILD SITE counts as online, judged at the centre that owns the slot
     * (falling back to faction.center when no owning centre is known).
     */
    private static boolean buildSiteOnline(ServerLevel level, VillageFaction faction, BlockPos slot) {
        BlockPos owner = VillageBuilderManager.ownerCenterOf(faction, slot);
        BlockPos c = owner != null ? owner : faction.center;
        return isVillageOnline(level, c) && playerInsideVillage(level, c);
    }

    /**
     * A player is horizontally inside the hand-off radius around the village centre.
     * A non-positive radius means no player ever counts as inside.
     */
    public static boolean playerInsideVillage(ServerLevel level, BlockPos center) {
        if (level == null || center == null) return false;
        int r = VRConfig.COMMON.BUILDER_HANDOFF_RADIUS.get();
        if (r <= 0) return false;
        double rr = (double) r * r;
        for (net.minecraft.world.entity.player.Player p : level.m_6907_()) {
            double dx = p.m_20185_() - (center.m_123341_() + 0.5);
            double dz = p.m_20189_() - (center.m_123343_() + 0.5);
            if (dx * dx + dz * dz <= rr) return true;
        }
        return false;
    }

    /**
     * "Online" = the centre is entity-ticking AND a player is within the server's simulation
     * distance of it.
     */
    public static boolean isVillageOnline(ServerLevel level, BlockPos center) {
        if (center == null) return false;
        // An entity-ticking chunk is necessary, but not sufficient: a loaded chunk says nothing
        // about a player being anywhere near it.
        if (!level.m_143340_(center)) return false;
        return isPlayerWithinSimulationDistance(level, center);
    }

    /** Is the nearest player within the server's simulation distance, in chunks? */
    private static boolean isPlayerWithinSimulationDistance(ServerLevel level, BlockPos center) {
        int sim = level.m_7654_().m_6846_().m_184213_();
        return nearestPlayerChunkDistance(level, center) <= sim;
    }

    /**
     * Chunks from the centre to the nearest player, as a SQUARE (Chebyshev) ring — the same metric
     * the simulation distance is measured in. Integer.MAX_VALUE when no player is in this level.
     */
    public static int nearestPlayerChunkDistance(ServerLevel level, BlockPos center) {
        int cx = SectionPos.m_123171_(center.m_123341_());
        int cz = SectionPos.m_123171_(center.m_123343_());
        int best = Integer.MAX_VALUE;
        for (ServerPlayer p : level.m_6907_()) {
            int px = SectionPos.m_123171_(p.m_146903_());
            int pz = SectionPos.m_123171_(p.m_146907_());
            int d = Math.max(Math.abs(px - cx), Math.abs(pz - cz));
            if (d < best) best = d;
        }
        return best;
    }

    /** The simulation distance converted from chunks to BLOCKS. */
    public static double simulationRadius(ServerLevel level) {
        return level.m_7654_().m_6846_().m_184213_() * 16.0;
    }

    /** The horizontally nearest player to this centre in this dimension, or null if there is none. */
    public static ServerPlayer nearestPlayer(ServerLevel level, BlockPos center) {
        ServerPlayer best = null;
        double bestD2 = Double.MAX_VALUE;
        for (ServerPlayer p : level.m_6907_()) {
            double dx = p.m_20185_() - (center.m_123341_() + 0.5);
            double dz = p.m_20189_() - (center.m_123343_() + 0.5);
            double d2 = dx * dx + dz * dz;
            if (d2 < bestD2) { bestD2 = d2; best = p; }
        }
        return best;
    }

    public static double nearestPlayerDistance(ServerLevel level, BlockPos center) {
        ServerPlayer p = nearestPlayer(level, center);
        if (p == null) return Double.MAX_VALUE;
        double dx = p.m_20185_() - (center.m_123341_() + 0.5);
        double dz = p.m_20189_() - (center.m_123343_() + 0.5);
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** The online state together with a readable reason built from the real numbers. */
    public record OnlineVerdict(boolean online, String reason) {}

    /**
     * Explains what other than our own holds keeps the chunks around this centre loaded: vanilla
     * /forceload, Forge mod tickets (block and entity) and the overworld spawn chunks. Any failure
     * while inspecting degrades to a short message instead of propagating.
     */
    @SuppressWarnings("unchecked")
    private static String describeForeignLoad(ServerLevel level, BlockPos center) {
        StringBuilder out = new StringBuilder();
        try {
            net.minecraft.world.level.ForcedChunksSavedData vanilla = level.m_8895_().m_164858_(
                    net.minecraft.world.level.ForcedChunksSavedData::m_151483_, "chunks");
            // The 3x3 square of chunks around this centre.
            Set<Long> around = new HashSet<>();
            int cx = new ChunkPos(center).f_45578_, cz = new ChunkPos(center).f_45579_;
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                around.add(ChunkPos.m_45589_(cx + dx, cz + dz));
            }
            // Vanilla /forceload chunks, then Forge's block- and entity-owned tickets.
            if (vanilla != null) {
                for (long k : vanilla.m_46116_()) {
                    if (around.contains(k)) {
                        out.append("§c/forceload§7 (vanilla) covers this chunk. §8Fix with /forceload remove. ");
                        break;
                    }
                }
                appendForgeOwners(out, vanilla.getBlockForcedChunks(), around, "a BLOCK");
                appendForgeOwners(out, vanilla.getEntityForcedChunks(), around, "an ENTITY");
            }
            // The spawn chunks are not a ticket in any storage, so none of the checks above see them.
            if (level.m_46472_() == Level.f_46428_) {
                ChunkPos spawn = new ChunkPos(level.m_220360_());
                int dist = Math.max(Math.abs(spawn.f_45578_ - cx), Math.abs(spawn.f_45579_ - cz));
                if (dist <= SPAWN_ENTITY_TICKING_CHUNKS) {
                    out.append("§eSPAWN CHUNKS§7: this centre is §f").append(dist)
                       .append("§7 chunks from world spawn, inside the §f").append(SPAWN_ENTITY_TICKING_CHUNKS)
                       .append("§7-chunk square vanilla keeps entity-ticking for ever. §8Nothing to fix — a village")
                       .append(" next to spawn is simply always awake. ");
                }
            }
        } catch (Throwable t) {
            return "§8(could not inspect the chunk tickets: " + t.getClass().getSimpleName() + ")";
        }
        if (out.length() == 0) {
            return "§7No /forceload, no Forge mod ticket and no spawn-chunk overlap here — so it is a"
                    + " ticket with a lifetime that has not run out yet (a recruit's own loader just"
                    + " released, a portal, a chunk still cooling down). §8If it never expires, run"
                    + " /vrprofiler and check this line again in a minute.";
        }
        return out.toString().trim();
    }

    private static <T extends Comparable<? super T>> void appendForgeOwners(
            StringBuilder out, net.minecraftforge.common.world.ForgeChunkManager.TicketTracker<T> tracker,
            Set<Long> around, String kind) {
        if (tracker == null || tracker.isEmpty()) return;
        for (Map.Entry<net.minecraftforge.common.world.ForgeChunkManager.TicketOwner<T>, LongSet> e
                : tracker.getChunks().entrySet()) {
            boolean hit = false;
            for (LongIterator it = e.getValue().iterator(); it.hasNext(); ) {
                if (around.contains(it.nextLong())) { hit = true; break; }
            }
            if (hit) {
                out.append("§cFORCED BY MOD §f").append(modIdOf(e.getKey()))
                   .append("§7 (ticket owned by ").append(kind).append("). ");
            }
        }
    }

    /** Reads the mod id of a Forge TicketOwner reflectively from its "modId" field. */
    private static String modIdOf(Object ticketOwner) {
        try {
            java.lang.reflect.Field f = ticketOwner.getClass().getDeclaredField("modId");
            f.setAccessible(true);
            Object v = f.get(ticketOwner);
            return v == null ? "?" : v.toString();
        } catch (Throwable t) {
            return "unknown (could not read TicketOwner.modId)";
        }
    }

    /**
     * Explains why this village is or is not online: the chunk distance and simulation distance the
     * decision was made against, and which of our holds (if any) keep its chunks awake.
     */
    public static OnlineVerdict explain(ServerLevel level, BlockPos center) {
        if (level == null || center == null) return new OnlineVerdict(false, "§8no village centre");
        boolean online = isVillageOnline(level, center);
        int sim = level.m_7654_().m_6846_().m_184213_();
        int chunkD = nearestPlayerChunkDistance(level, center);
        ServerPlayer near = nearestPlayer(level, center);
        double d = near == null ? Double.MAX_VALUE : nearestPlayerDistance(level, center);
        // chunks first, blocks second: the chunk number is the one the simulation distance is in.
        String who = near == null
                ? "§7no player is in this dimension"
                : "§7nearest player §f" + near.m_36316_().getName()
                        + "§7 is §f" + chunkD + "§7 chunks away (§f" + Math.round(d) + "§7 blocks)";
        String vs = "§7 — simulation distance is §f" + sim + "§7 chunks, measured as a SQUARE";

        if (!level.m_143340_(center)) {
            return new OnlineVerdict(online, "§8ASLEEP — its chunks are not entity-ticking, nothing of"
                    + " ours holds them. " + who + vs + ". §8This is the cheap state: no entities,"
                    + " no AI, no pathfinding.");
        }

        List<String> holds = VillageChunkLoader.describeHoldsCovering(level, center);
        boolean playerNear = chunkD <= sim;
        if (holds.isEmpty()) {
            // Entity-ticking with NO hold of ours. The chunks are awake, and it is not us doing it.
            if (playerNear) {
                return new OnlineVerdict(online, "§aA PLAYER IS INSIDE THE SIMULATION DISTANCE§7 — "
                        + who + vs + ". §7Its chunks would be loaded with or without this addon.");
            }
            return new OnlineVerdict(online, "§eits chunks tick with NO hold of ours and NO player"
                    + " inside the simulation distance§7 — " + who + vs + ".\n  "
                    + describeForeignLoad(level, center)
                    + "\n  §7It is treated as §6OFFLINE§7 regardless, so it gets the timed build path and"
                    + " we never start a physical builder on it — that is what used to turn somebody"
                    + " else's ticket into a permanent force-load of ours.");
        }
        StringBuilder held = new StringBuilder("§f" + holds.size() + "§7 hold"
                + (holds.size() == 1 ? "" : "s") + " of OURS cover this centre — each force-loads §f"
                + VillageChunkLoader.chunksPerHold() + "§7 chunks, of which §f"
                + VillageChunkLoader.entityTickingChunksPerHold() + "§7 tick entities:");
        for (String h : holds) held.append("\n    §8- ").append(h);

        if (playerNear) {
            return new OnlineVerdict(online, "§aA PLAYER IS INSIDE THE SIMULATION DISTANCE§7 — "
                    + who + vs + ". §7On top of that, " + held);
        }
        return new OnlineVerdict(online, "§6NOBODY IS NEAR§7 — " + who + vs
                + "§7, so no physical builder would ever walk here and this counts as OFFLINE. §c⚠ But it"
                + " is NOT asleep: " + held
                + "\n  §c⚠ This is the most expensive state a village has§7 — every entity in those"
                + " chunks runs its AI and pathfinding, AND the offline build machinery runs on top of"
                + " it. A village nobody is near costs NOTHING only while nothing holds it.");
    }

    public static boolean isPlayerNear(ServerLevel level, BlockPos center) {
        double r2 = PLAYER_BUILD_RADIUS * PLAYER_BUILD_RADIUS;
        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_20183_().m_123331_(center) <= r2) return true;
        }
        return false;
    }
}
