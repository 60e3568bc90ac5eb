package com.example.villagerecruits.fog;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.network.VRQueries;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Fog-of-war upkeep: the list of every village centre and its owner, the one-time grandfathering
 * of the villages that stood before fog arrived, and the discovery pass that records what each
 * player sees within {@code discoveryRadius} of a village.
 */
public final class FogManager {

    private FogManager() {
    }

    /** allCenters() of the last game tick it was built for; rebuilt once per tick. */
    private static Map<BlockPos, String> centersCache = Collections.emptyMap();
    private static long centersAt = Long.MIN_VALUE;
    private static Object centersFor = null;

    /** Every village centre (main and additional) with its owning faction. */
    public static Map<BlockPos, String> allCenters(ServerLevel level) {
        long now = level == null ? Long.MIN_VALUE : level.m_46467_();
        Object dim = level == null ? null : level.m_46472_();
        if (now == centersAt && dim != null && dim.equals(centersFor)) return centersCache;
        Map<BlockPos, String> out = new LinkedHashMap<>();
        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            if (f == null || f.id == null) continue;
            for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(f)) {
                if (c != null) out.putIfAbsent(c, f.id);
            }
        }
        centersCache = Collections.unmodifiableMap(out);
        centersAt = now;
        centersFor = dim;
        return centersCache;
    }

    /** One upkeep pass. */
    public static void tick(ServerLevel level) {
        if (level == null || !FogAccess.enabled()) return;
        FogData.ensureLoaded(level);
        Map<BlockPos, String> centers = allCenters(level);

        // The villages already here when fog of war arrived stay known to everyone.
        if (!FogData.grandfatherDone) {
            for (BlockPos c : centers.keySet()) FogData.GRANDFATHERED.add(VillageFaction.centerKey(c));
            FogData.grandfatherDone = true;
            FogData.markDirty(level);
        }

        double r = VRConfig.COMMON.FOG_DISCOVERY_RADIUS.get();
        double r2 = r * r;
        for (ServerPlayer player : level.m_6907_()) {
            BlockPos at = player.m_20183_();
            for (Map.Entry<BlockPos, String> e : centers.entrySet()) {
                BlockPos c = e.getKey();
                double dx = c.m_123341_() - at.m_123341_();
                double dz = c.m_123343_() - at.m_123343_();
                if (dx * dx + dz * dz > r2) continue;
                String faction = e.getValue();
                FogData.see(level, player.m_20148_(), VillageFaction.centerKey(c), c, faction,
                        VRQueries.countRecruitsAtCenter(level, faction, c), VRQueries.isCapital(faction, c));
            }
        }
    }

    /** Forget the cached centre list. */
    public static void reset() {
        centersCache = Collections.emptyMap();
        centersAt = Long.MIN_VALUE;
        centersFor = null;
    }
}
