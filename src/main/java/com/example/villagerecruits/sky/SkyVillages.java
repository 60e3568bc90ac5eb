package com.example.villagerecruits.sky;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.technology.TechAccess;
import com.example.villagerecruits.technology.Technology;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;

/** Which village centres float, and the rules that follow from being a sky faction. */
public final class SkyVillages {
    private SkyVillages() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Centre keys ({@link VillageFaction#centerKey}) of every sky village. */
    public static final Set<Long> SKY_CENTERS = new HashSet<>();
    /** The exact centre for each key, for the island's height. */
    private static final Map<Long, BlockPos> CENTERS = new HashMap<>();

    public static void reset() {
        SKY_CENTERS.clear();
        CENTERS.clear();
    }

    public static boolean isSkyCenter(BlockPos c) {
        return c != null && SKY_CENTERS.contains(VillageFaction.centerKey(c));
    }

    /** Record {@code center} as the centre of a sky village. */
    public static void markSky(ServerLevel level, BlockPos center) {
        if (center == null) return;
        long key = VillageFaction.centerKey(center);
        CENTERS.put(key, center.m_7949_());
        if (SKY_CENTERS.add(key)) LOGGER.info("[sky] {} is a sky village", center.m_123344_());
    }

    /** The recorded centre (with its height) of the sky village at {@code c}, or null. */
    static BlockPos centerOf(BlockPos c) {
        return c == null ? null : CENTERS.get(VillageFaction.centerKey(c));
    }

    /** Every recorded sky centre. */
    static List<BlockPos> centers() {
        return new ArrayList<>(CENTERS.values());
    }

    /** Whether height {@code y} at a sky village lies below its island's keel. */
    public static boolean belowIsland(BlockPos center, int y) {
        if (!isSkyCenter(center)) return false;
        BlockPos c = centerOf(center);
        int deck = c != null ? c.m_123342_() : center.m_123342_();
        return y < deck - VRConfig.COMMON.SKY_ISLAND_DEPTH.get();
    }

    /** A faction is a sky faction when any of its centres floats. */
    static boolean isSkyFaction(VillageFaction faction) {
        if (faction == null) return false;
        for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(faction)) {
            if (isSkyCenter(c)) return true;
        }
        return false;
    }

    /**
     * Ground settlements a sky faction may still found; unlimited for a ground faction or when
     * {@code sky.groundSettlementsMax} is -1.
     */
    public static int groundSettlementsLeft(VillageFaction faction) {
        if (!isSkyFaction(faction)) return Integer.MAX_VALUE;
        int max = VRConfig.COMMON.SKY_GROUND_SETTLEMENTS_MAX.get();
        if (max < 0) return Integer.MAX_VALUE;
        int ground = 0;
        for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(faction)) {
            if (c != null && !isSkyCenter(c)) ground++;
        }
        return Math.max(0, max - ground);
    }

    /** A sky faction may only plant a ground colony while it can fly; ground factions always may. */
    public static boolean maySettleGround(VillageFaction faction) {
        if (!isSkyFaction(faction)) return true;
        if (!VRConfig.COMMON.SKY_GROUND_NEEDS_AIRCRAFT.get()) return true;
        return TechAccess.isActive(faction, Technology.AERONAUTICS);
    }

    /** Armed flight: armed aircraft switched on and Aeronautics at level 2. */
    public static boolean mayFlyArmed(VillageFaction faction, BlockPos home) {
        if (faction == null || home == null) return false;
        if (!VRConfig.COMMON.SKY_ARMED_AIRCRAFT.get()) return false;
        return TechAccess.effectiveLevel(faction, Technology.AERONAUTICS) >= 2;
    }
}
