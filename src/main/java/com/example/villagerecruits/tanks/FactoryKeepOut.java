package com.example.villagerecruits.tanks;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.structures.production.ProductionSiteGeometry;
import com.example.villagerecruits.structures.production.ProductionSubtype;
import com.example.villagerecruits.structures.production.VillageProductionManager;

import net.minecraft.core.BlockPos;

/**
 * The no-build zone around a tank factory, asked of the factory's site record (nothing is read
 * from the world, so it holds for an offline village too).
 */
public final class FactoryKeepOut {

    /** Footprint side used when the factory's structure size is not known. */
    private static final int DEFAULT_SIDE = 11;

    private FactoryKeepOut() {}

    /**
     * True when a square of half-width {@code half} plus {@code margin} centred on (ax, az)
     * reaches into the keep-out of one of the faction's tank factories.
     */
    public static boolean blocks(String factionId, BlockPos center, int ax, int az, int half, int margin) {
        int keep = VRConfig.COMMON.TANK_FACTORY_KEEPOUT.get();
        if (keep <= 0 || factionId == null) return false;
        for (VillageProductionManager.Site s : VillageProductionManager.sitesOf(factionId)) {
            if (s.subtype != ProductionSubtype.TANK_FACTORY || s.anchor == null) continue;
            Integer side = s.structureKey == null ? null : ProductionSiteGeometry.cachedFootprintSide(s.structureKey);
            int reach = (side == null ? DEFAULT_SIDE : side) / 2 + keep + half + margin;
            if (Math.abs(s.anchor.m_123341_() - ax) <= reach && Math.abs(s.anchor.m_123343_() - az) <= reach) {
                return true;
            }
        }
        return false;
    }
}
