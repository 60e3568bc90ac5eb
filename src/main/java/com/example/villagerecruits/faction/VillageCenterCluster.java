package com.example.villagerecruits.faction;

import com.example.villagerecruits.config.VRConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * Registered centres of the SAME faction that lie within {@code sameVillageRadius} of each other
 * (chained: A near B near C) are one village. One centre speaks for it - the faction's main
 * centre when it is part of the cluster, else the first one registered - and the others field
 * no merchant, group or officers of their own. A radius of 0 makes every centre its own village.
 */
public final class VillageCenterCluster {

    private VillageCenterCluster() {}

    public static int sameVillageRadius() {
        return VRConfig.COMMON.SAME_VILLAGE_RADIUS.get();
    }

    /** Every centre of the faction in the same village as {@code center}, {@code center} included. */
    public static List<BlockPos> centersOfVillage(VillageFaction f, BlockPos center) {
        List<BlockPos> out = new ArrayList<>();
        if (center == null) return out;
        out.add(center);
        int r = sameVillageRadius();
        if (f == null || r <= 0) return out;
        long r2 = (long) r * r;
        List<BlockPos> rest = new ArrayList<>();
        for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(f)) {
            if (c != null && VillageFaction.centerKey(c) != VillageFaction.centerKey(center)) rest.add(c);
        }
        for (int i = 0; i < out.size(); i++) {
            BlockPos a = out.get(i);
            for (int j = rest.size() - 1; j >= 0; j--) {
                BlockPos b = rest.get(j);
                long dx = a.m_123341_() - b.m_123341_();
                long dz = a.m_123343_() - b.m_123343_();
                if (dx * dx + dz * dz <= r2) out.add(rest.remove(j));
            }
        }
        return out;
    }

    /** The centre that speaks for the village {@code center} belongs to. */
    public static BlockPos primaryFor(VillageFaction f, BlockPos center) {
        if (f == null || center == null) return center;
        List<BlockPos> cluster = centersOfVillage(f, center);
        if (cluster.size() == 1) return center;
        // The faction's centres come main centre first, then in order of registration.
        for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(f)) {
            if (c == null) continue;
            for (BlockPos m : cluster) {
                if (VillageFaction.centerKey(m) == VillageFaction.centerKey(c)) return m;
            }
        }
        return center;
    }

    public static boolean isPrimary(VillageFaction f, BlockPos center) {
        BlockPos p = primaryFor(f, center);
        return p != null && center != null && VillageFaction.centerKey(p) == VillageFaction.centerKey(center);
    }
}
