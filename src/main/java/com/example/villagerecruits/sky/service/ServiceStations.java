package com.example.villagerecruits.sky.service;

import com.example.villagerecruits.ModBlocks;
import com.example.villagerecruits.ModItems;
import com.example.villagerecruits.config.VRConfig;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import org.slf4j.Logger;

/**
 * Service stations: landing pads a player has opened to passing air convoys, selling coal for a
 * fee. A station lives on its pad; one whose pad is gone from a loaded chunk is closed.
 */
public final class ServiceStations {
    private ServiceStations() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    /** One station: who runs it, its price, what it has earned, when its pad was last seen. */
    public static final class Station {
        public final UUID owner;
        public long lastSeen;
        /** True: a flat fee in emeralds; false: a share of the goods. */
        public boolean feeInEmeralds = true;
        public int feeEmeralds = VRConfig.COMMON.SKY_SERVICE_DEFAULT_FEE.get();
        public int goodsTaxPercent;
        public int flightsServed;
        public int emeraldsTaken;
        public int coalSold;

        public Station(UUID owner) {
            this.owner = owner;
        }
    }

    /** Robberies per faction and player; past sky.serviceDistrustAfter the faction deals with none of his stations. */
    static final Map<String, Map<UUID, Integer>> ROBBERIES = new HashMap<>();

    /** Stations by pad position. */
    public static final Map<BlockPos, Station> STATIONS = new HashMap<>();

    public static void reset() {
        STATIONS.clear();
        ROBBERIES.clear();
    }

    /** A faction forgives {@code player}: his robberies against it are forgotten. */
    public static void pardon(String factionId, UUID player) {
        Map<UUID, Integer> m = factionId == null ? null : ROBBERIES.get(factionId);
        if (m != null) m.remove(player);
    }

    /**
     * Lend {@code player} a Service Marker (a large-deck one if asked), expiring after
     * sky.serviceMarkerMinutes. False when his inventory has no room.
     */
    public static boolean lendMarker(ServerPlayer player, boolean large) {
        if (player == null) return false;
        ItemStack stack = new ItemStack(ModItems.SERVICE_MARKER.get());
        stack.m_41784_().m_128379_("Large", large);
        int minutes = VRConfig.COMMON.SKY_SERVICE_MARKER_MINUTES.get();
        if (minutes > 0) {
            stack.m_41784_().m_128356_("ExpiresAt", player.m_9236_().m_46467_() + minutes * 1200L);
        }
        return player.m_150109_().m_36054_(stack);
    }

    /**
     * Set the price of {@code owner}'s station nearest {@code near}: a flat emerald fee (capped
     * at sky.serviceMaxFee) or a goods share (capped at sky.serviceMaxGoodsTax). Returns its pad,
     * or null when he runs none.
     */
    public static BlockPos setFee(UUID owner, BlockPos near, boolean emeralds, int value) {
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (BlockPos pad : ownedBy(owner)) {
            double d = near == null ? 0 : pad.m_123331_(near);
            if (d < bestD) { bestD = d; best = pad; }
        }
        if (best == null) return null;
        Station s = STATIONS.get(best);
        s.feeInEmeralds = emeralds;
        if (emeralds) s.feeEmeralds = Math.max(0, Math.min(value, VRConfig.COMMON.SKY_SERVICE_MAX_FEE.get()));
        else s.goodsTaxPercent = Math.max(0, Math.min(value, VRConfig.COMMON.SKY_SERVICE_MAX_GOODS_TAX.get()));
        return best;
    }

    /** The pads of every station {@code owner} runs. */
    public static List<BlockPos> ownedBy(UUID owner) {
        List<BlockPos> out = new ArrayList<>();
        if (owner == null) return out;
        for (Map.Entry<BlockPos, Station> e : STATIONS.entrySet()) {
            if (owner.equals(e.getValue().owner)) out.add(e.getKey());
        }
        return out;
    }

    /** Look at the stations in loaded chunks: note them seen, and close those whose pad is gone. */
    public static void observeLoaded(ServerLevel level) {
        if (level == null || STATIONS.isEmpty()) return;
        Block small = ModBlocks.LANDING_PAD.get(), big = ModBlocks.LARGE_LANDING_PAD.get();
        Iterator<Map.Entry<BlockPos, Station>> it = STATIONS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<BlockPos, Station> e = it.next();
            BlockPos pad = e.getKey();
            if (!level.m_7232_(pad.m_123341_() >> 4, pad.m_123343_() >> 4)) continue;
            Block b = level.m_8055_(pad).m_60734_();
            if (b == small || b == big) {
                e.getValue().lastSeen = level.m_46467_();
                continue;
            }
            LOGGER.info("[sky] service station at {} closed: its pad is gone", pad.m_123344_());
            ServicePadClaims.CLAIMS.remove(pad);
            it.remove();
        }
    }
}
