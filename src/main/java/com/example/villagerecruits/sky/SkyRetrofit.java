package com.example.villagerecruits.sky;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.SkySaveData;
import com.example.villagerecruits.faction.VillageFaction;
import com.mojang.logging.LogUtils;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Unit;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import org.slf4j.Logger;

/**
 * Gated maintenance for already-generated sky villages: removes old ground ramps under the island and lays the bridges,
 * each only once per village, while a window of the surrounding chunks is kept loaded.
 */
public final class SkyRetrofit {
    private SkyRetrofit() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Centre keys whose ground-ramp has already been cleared. */
    public static final Set<Long> RAMPS_CLEARED = new HashSet<>();
    /** Centre keys that have also had the extended clear; a village is only done when it is in both sets. */
    public static final Set<Long> RAMPS_CLEARED_HIGH = new HashSet<>();

    /** Forget progress. */
    public static void reset() {
        RAMPS_CLEARED.clear();
        RAMPS_CLEARED_HIGH.clear();
    }

    /** Reconcile one village centre: clear old under-island ramps (if enabled) and lay its bridges (if bridges are on and it isn't laid yet). */
    public static void tick(ServerLevel level, BlockPos centre) {
        if (level == null || centre == null) return;
        if (!SkyVillages.isSkyCenter(centre)) return;

        boolean doRamps = VRConfig.COMMON.SKY_CLEAR_OLD_RAMPS.get()
                && (!RAMPS_CLEARED.contains(VillageFaction.centerKey(centre))
                || !RAMPS_CLEARED_HIGH.contains(VillageFaction.centerKey(centre)));
        boolean doBridges = VRConfig.COMMON.SKY_BRIDGES_ENABLED.get() && !SkyBridges.laidOut(centre);
        if (!doRamps && !doBridges) return;

        // Force-load a window of chunks around the centre wide enough for the bridge reach, then release it.
        int chunks = 1 + (Math.max(78, SkyBridges.reach() + 16) >> 4);
        ChunkPos focus = new ChunkPos(centre);
        level.m_7726_().m_8387_(TicketType.f_9442_, focus, chunks, Unit.INSTANCE);
        try {
            if (doRamps) clearRamps(level, centre);
            if (doBridges) SkyBridges.build(level, centre);
        } finally {
            level.m_7726_().m_8438_(TicketType.f_9442_, focus, chunks, Unit.INSTANCE);
        }
    }

    // ---------------------------------------------------------------- clear old ground-ramps

    private static void clearRamps(ServerLevel level, BlockPos centre) {
        int rIsland = VRConfig.COMMON.SKY_ISLAND_RADIUS.get();
        int depth = VRConfig.COMMON.SKY_ISLAND_DEPTH.get();
        int reach = Math.max(78, SkyBridges.reach() + 16);
        double skipR = rIsland * 1.35;          // the island disc + its underside just around it
        double skipR2 = skipR * skipR;

        int yTop = centre.m_123342_() - depth - 2;   // start a touch below the island's underside
        int floor = centre.m_123342_() - 1 - depth - VRConfig.COMMON.SKY_GROUND_CLEARANCE.get();   // the band above is open air by construction

        BlockState air = Blocks.f_50016_.m_49966_();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int cleared = 0;
        boolean skipped = false;

        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                int x = centre.m_123341_() + dx, z = centre.m_123343_() + dz;
                if (!level.m_7232_(x >> 4, z >> 4)) { skipped = true; continue; }            // skip unloaded chunks
                double d2 = (double) dx * dx + (double) dz * dz;
                if (d2 <= skipR2) continue;                                                  // keep the island's deck + thick pillars
                int sur = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z);
                // A top in that band is ours (an old ramp, filled down to the ground): the real ground is the generator's terrain.
                if (sur > floor) sur = level.m_7726_().m_8481_().m_214096_(x, z, Heightmap.Types.WORLD_SURFACE, level, level.m_7726_().m_214994_());
                int yBot = Math.max(sur + 2, level.m_141937_() + 1);                         // stop above this column's real ground

                // Where nothing stands at the village's own altitude, clear up to a few blocks below the deck.
                int ceiling = yTop;
                if (!solidNearVillageLevel(level, m, x, z, centre.m_123342_())) {
                    ceiling = Math.max(yTop, centre.m_123342_() - 3);
                }
                for (int y = ceiling; y >= yBot; y--) {
                    m.m_122178_(x, y, z);
                    if (!level.m_8055_(m).m_60795_()) { level.m_7731_(m, air, 3); cleared++; }
                }
            }
        }
        if (!skipped) { RAMPS_CLEARED.add(VillageFaction.centerKey(centre)); RAMPS_CLEARED_HIGH.add(VillageFaction.centerKey(centre)); }
        SkySaveData.markDirty(level);
        if (cleared > 0) LOGGER.info("[sky] took down {} block(s) of road ramp under the island at {}", cleared, centre.m_123344_());
    }

    /** Whether the column has any non-air block within two blocks of the village's altitude. */
    private static boolean solidNearVillageLevel(ServerLevel level, BlockPos.MutableBlockPos m, int x, int z, int centreY) {
        for (int dy = -2; dy <= 2; dy++) {
            m.m_122178_(x, centreY + dy, z);
            if (!level.m_8055_(m).m_60795_()) return true;
        }
        return false;
    }
}
