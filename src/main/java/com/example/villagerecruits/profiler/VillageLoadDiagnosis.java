package com.example.villagerecruits.profiler;

import com.example.villagerecruits.world.PlayerSimulationRange;
import com.example.villagerecruits.world.VillageChunkLoader;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

/**
 * Says why a village centre does or does not tick: whether its chunk is loaded and
 * entity-ticking, whether a player simulates it, and which addon chunk holds cover it. A centre is
 * anomalous when its ticking is not explained by those (ticking with no player and no hold, or a
 * player in range and still not ticking); the deep probe then names the nearest players.
 */
public final class VillageLoadDiagnosis {

    private VillageLoadDiagnosis() {}

    /** How many nearest players the deep probe lists. */
    private static final int DEEP_PLAYERS = 3;

    /** What was found at one centre. */
    public static final class CenterState {
        public final BlockPos center;
        public final boolean chunkLoaded;
        public final boolean entityTicking;
        public final boolean playerSimulating;
        /** The centre's chunk is forced (/forceload), which holds it as a player does. */
        public final boolean forced;
        /** Addon chunk holds covering the centre. */
        public final List<String> holds;
        /** Deep probe only: the nearest players and their distance. */
        public final List<String> nearestPlayers;

        CenterState(BlockPos center, boolean chunkLoaded, boolean entityTicking, boolean playerSimulating,
                    boolean forced, List<String> holds, List<String> nearestPlayers) {
            this.center = center;
            this.chunkLoaded = chunkLoaded;
            this.entityTicking = entityTicking;
            this.playerSimulating = playerSimulating;
            this.forced = forced;
            this.holds = holds;
            this.nearestPlayers = nearestPlayers;
        }

        /** Ticking that neither a player, a forced chunk nor a hold explains, or a player in range without ticking. */
        public boolean anomalous() {
            if (entityTicking) return !playerSimulating && !forced && holds.isEmpty();
            return playerSimulating;
        }
    }

    public static CenterState inspect(ServerLevel level, BlockPos center, boolean deep) {
        boolean loaded = level.m_7232_(center.m_123341_() >> 4, center.m_123343_() >> 4);
        boolean ticking = level.m_143340_(center);
        boolean simulating = PlayerSimulationRange.contains(level, center);
        boolean forced = level.m_8902_().contains(ChunkPos.m_45589_(center.m_123341_() >> 4, center.m_123343_() >> 4));
        List<String> holds = VillageChunkLoader.describeHoldsCovering(level, center);
        List<String> players = new ArrayList<>();
        if (deep) {
            List<ServerPlayer> all = new ArrayList<>(level.m_6907_());
            all.sort(Comparator.comparingDouble(p -> p.m_20183_().m_123331_(center)));
            for (int i = 0; i < all.size() && i < DEEP_PLAYERS; i++) {
                ServerPlayer p = all.get(i);
                players.add(p.m_7755_().getString() + " at "
                        + (int) Math.sqrt(p.m_20183_().m_123331_(center)) + " blocks");
            }
        }
        return new CenterState(center, loaded, ticking, simulating, forced, holds, players);
    }

    /** One line, "STATE: reason" (the caller colours it by the leading state). */
    public static String summary(CenterState c) {
        String state = c.entityTicking ? "ONLINE" : c.chunkLoaded ? "LOADED, not ticking" : "OFFLINE";
        String why;
        if (c.entityTicking) {
            why = c.playerSimulating ? "a player is within simulation distance"
                    : c.forced ? "its chunk is force-loaded"
                    : !c.holds.isEmpty() ? "held by " + c.holds.size() + " addon chunk-hold(s)"
                    : "ticking with no player and no addon hold";
        } else {
            why = c.playerSimulating ? "a player is in range but the chunk does not tick"
                    : "no player within simulation distance";
        }
        return state + ": " + why + (c.anomalous() ? " \u00a76[anomalous]" : "");
    }

    /** What may be holding (or failing to hold) an anomalous centre. */
    public static List<String> holderLines(CenterState c) {
        List<String> out = new ArrayList<>(c.holds);
        if (c.nearestPlayers.isEmpty()) out.add("no player online in this dimension");
        for (String p : c.nearestPlayers) out.add("player " + p);
        if (c.holds.isEmpty() && c.entityTicking) out.add("no addon hold: another mod keeps it loaded");
        return out;
    }
}
