package com.example.villagerecruits.special;

import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * When a special type has no names left, a new village of that type becomes a colony of the
 * existing faction of the type nearest to it.
 */
public final class SpecialFactionColony {

    private SpecialFactionColony() {}

    /** The faction of {@code type} whose main centre is nearest to {@code center}, or null. */
    public static VillageFaction hostFor(SpecialFactionType type, BlockPos center) {
        if (type == null || center == null) return null;
        VillageFaction best = null;
        double bestDist = Double.MAX_VALUE;
        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            if (f == null || f.center == null || !type.id().equals(f.specialType)) continue;
            double d = f.center.m_123331_(center);
            if (d < bestDist) {
                bestDist = d;
                best = f;
            }
        }
        return best;
    }

    /** Adds the village centre to the host; false when it already had it. */
    public static boolean adopt(ServerLevel level, VillageFaction host, BlockPos center) {
        if (host == null || center == null || !host.addCenterIfAbsent(center)) return false;
        VillageFactionSaveData.get(level).m_77762_();
        return true;
    }
}
