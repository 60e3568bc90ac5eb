package com.example.villagerecruits.sky;

import com.example.villagerecruits.faction.VillageFaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Ground a sky village's own works stand on - its islets and the bridges out to them. The city
 * plan is kept off it and no road is written across it.
 */
public final class SkyWorks {
    private SkyWorks() {}

    /** A reserved rectangle of columns. */
    record Area(int minX, int minZ, int maxX, int maxZ) {
        boolean intersects(int x0, int z0, int x1, int z1) {
            return x0 <= maxX && x1 >= minX && z0 <= maxZ && z1 >= minZ;
        }
    }

    /** Reserved areas per sky centre key. */
    private static final Map<Long, List<Area>> RESERVED = new HashMap<>();

    public static void reset() {
        RESERVED.clear();
    }

    /** Keep the columns {@code [x0..x1] x [z0..z1]} for the works of the village at {@code center}. */
    static void reserve(BlockPos center, int x0, int z0, int x1, int z1) {
        RESERVED.computeIfAbsent(VillageFaction.centerKey(center), k -> new ArrayList<>())
                .add(new Area(Math.min(x0, x1), Math.min(z0, z1), Math.max(x0, x1), Math.max(z0, z1)));
    }

    /** Whether the square of half-size {@code half} around (x, z) touches the works of {@code center}. */
    public static boolean overlaps(ServerLevel level, BlockPos center, int x, int z, int half) {
        if (center == null) return false;
        List<Area> areas = RESERVED.get(VillageFaction.centerKey(center));
        if (areas == null) return false;
        for (Area a : areas) if (a.intersects(x - half, z - half, x + half, z + half)) return true;
        return false;
    }

    /** Whether {@code pos} lies on any sky village's works. */
    public static boolean reserved(ServerLevel level, BlockPos pos) {
        if (pos == null || RESERVED.isEmpty()) return false;
        int x = pos.m_123341_(), z = pos.m_123343_();
        for (List<Area> areas : RESERVED.values()) {
            for (Area a : areas) if (a.intersects(x, z, x, z)) return true;
        }
        return false;
    }
}
