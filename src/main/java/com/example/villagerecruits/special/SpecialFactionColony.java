package com.example.villagerecruits.special;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.data.VillageCenterOwnershipData;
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

    /** Claims the village centre for the host and adds it, as an expansion does; false when the claim is refused. */
    public static boolean adopt(ServerLevel level, VillageFaction host, BlockPos center) {
        if (host == null || center == null || !VillageClaimIntegration.createVillageClaimAt(level, host, center)) return false;
        host.addCenterIfAbsent(center);
        VillageCenterOwnershipData.get(level).setOwner(center, host.id);
        VillageFactionSaveData.get(level).m_77762_();
        return true;
    }
}
