package com.example.villagerecruits.sky;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;

/**
 * The satellite islets round a sky island and the fenced bridges out to them. An island is laid
 * out once; the islets it got are remembered for the patrol routes and the works.
 */
public final class SkyBridges {
    private SkyBridges() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Half-width of the generated hall, used when the caller does not know the hall. */
    static final int DEFAULT_HALL_HALF = 6;

    /** One satellite islet: its surface centre and radius. */
    public static final class Islet {
        public final BlockPos pos;
        public final int radius;

        Islet(BlockPos pos, int radius) {
            this.pos = pos;
            this.radius = radius;
        }
    }

    /** Islets per laid-out centre key; present (maybe empty) once the island is laid out. */
    private static final Map<Long, List<Islet>> LAID = new HashMap<>();

    public static void reset() {
        LAID.clear();
    }

    public static boolean laidOut(BlockPos centre) {
        return centre != null && LAID.containsKey(VillageFaction.centerKey(centre));
    }

    public static List<Islet> isletsOf(BlockPos centre) {
        if (centre == null) return List.of();
        List<Islet> l = LAID.get(VillageFaction.centerKey(centre));
        return l == null ? List.of() : List.copyOf(l);
    }

    /** How far from the centre the islets and bridges reach: island, gap, and a whole islet
     *  (and past it another gap and a whole industry island, when there are any). */
    public static int reach() {
        int r = VRConfig.COMMON.SKY_ISLAND_RADIUS.get() + VRConfig.COMMON.SKY_BRIDGE_GAP.get()
                + 2 * VRConfig.COMMON.SKY_ISLET_RADIUS.get();
        if (VRConfig.COMMON.SKY_INDUSTRY_ISLANDS.get() > 0) {
            r += VRConfig.COMMON.SKY_BRIDGE_GAP.get() + 2 * VRConfig.COMMON.SKY_INDUSTRY_ISLAND_RADIUS.get();
        }
        return r;
    }

    /** Lay out the island at {@code centre}, its surface at the centre's height. */
    public static void build(ServerLevel level, BlockPos centre) {
        build(level, centre, centre.m_123342_(), DEFAULT_HALL_HALF);
    }

    /**
     * Raise the islets and lay a bridge to each. Bearings are spread evenly and jittered; the
     * first four face the hall's arches, any more take the diagonals. {@code surfaceY} is the
     * walking level of the island, {@code hallHalf} the hall's half-width (bridges start past it).
     */
    public static void build(ServerLevel level, BlockPos centre, int surfaceY, int hallHalf) {
        if (level == null || centre == null) return;
        if (!VRConfig.COMMON.SKY_BRIDGES_ENABLED.get()) return;
        long key = VillageFaction.centerKey(centre);
        if (LAID.containsKey(key)) return;

        int n = VRConfig.COMMON.SKY_SATELLITE_ISLETS.get();
        int rIsland = VRConfig.COMMON.SKY_ISLAND_RADIUS.get();
        int rIslet = VRConfig.COMMON.SKY_ISLET_RADIUS.get();
        int gap = VRConfig.COMMON.SKY_BRIDGE_GAP.get();
        int depth = Math.max(1, VRConfig.COMMON.SKY_ISLAND_DEPTH.get() / 2);
        long seed = centre.m_121878_();
        List<Islet> islets = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            double deg = i < 4 ? i * 90.0 : 45.0 + (i - 4) * 90.0;
            double jitter = (((seed >>> (i * 5)) & 0x1F) - 15.5) / 15.5 * 8.0;   // within +-8 degrees
            double a = Math.toRadians(deg + jitter);
            double dist = rIsland + gap + rIslet;
            BlockPos at = new BlockPos(centre.m_123341_() + (int) Math.round(Math.cos(a) * dist), surfaceY,
                    centre.m_123343_() + (int) Math.round(Math.sin(a) * dist));
            SkyIsland.disc(level, at, rIslet, depth);
            SkyWorks.reserve(centre, at.m_123341_() - rIslet, at.m_123343_() - rIslet,
                    at.m_123341_() + rIslet, at.m_123343_() + rIslet);
            deck(level, centre, a, Math.max(hallHalf + 1, rIsland - 2), dist - rIslet + 2, surfaceY);
            islets.add(new Islet(at, rIslet));
            if (i < VRConfig.COMMON.SKY_INDUSTRY_ISLANDS.get()) {
                // Onward from the islet to a bigger industry island, keeled like the main one.
                int rInd = VRConfig.COMMON.SKY_INDUSTRY_ISLAND_RADIUS.get();
                double far = dist + rIslet + gap + rInd;
                BlockPos ind = new BlockPos(centre.m_123341_() + (int) Math.round(Math.cos(a) * far), surfaceY,
                        centre.m_123343_() + (int) Math.round(Math.sin(a) * far));
                SkyIsland.disc(level, ind, rInd, VRConfig.COMMON.SKY_ISLAND_DEPTH.get());
                deck(level, centre, a, dist + rIslet - 2, far - rInd + 2, surfaceY);
                islets.add(new Islet(ind, rInd));
            }
        }
        LAID.put(key, islets);
        LOGGER.info("[sky] laid out {} islet(s) round {}", islets.size(), centre.m_123344_());
    }

    /** A deck along bearing {@code a} from {@code from} to {@code to} blocks out, fenced on both edges. */
    private static void deck(ServerLevel level, BlockPos centre, double a, double from, double to, int surfaceY) {
        int w = VRConfig.COMMON.SKY_BRIDGE_WIDTH.get();
        BlockState plank = Blocks.f_50705_.m_49966_();
        BlockState fence = Blocks.f_50132_.m_49966_();
        double cx = Math.cos(a), cz = Math.sin(a);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (double s = from; s <= to; s += 0.5) {
            int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
            for (int o = -w; o <= w; o++) {
                int x = centre.m_123341_() + (int) Math.round(cx * s - cz * o);
                int z = centre.m_123343_() + (int) Math.round(cz * s + cx * o);
                m.m_122178_(x, surfaceY - 1, z);
                if (level.m_8055_(m).m_60795_()) level.m_7731_(m, plank, 2);
                if (w > 0 && Math.abs(o) == w) {
                    m.m_122178_(x, surfaceY, z);
                    if (level.m_8055_(m).m_60795_()) level.m_7731_(m, fence, 2);
                }
                minX = Math.min(minX, x); maxX = Math.max(maxX, x);
                minZ = Math.min(minZ, z); maxZ = Math.max(maxZ, z);
            }
            SkyWorks.reserve(centre, minX, minZ, maxX, maxZ);   // one slice of the deck
        }
    }
}
