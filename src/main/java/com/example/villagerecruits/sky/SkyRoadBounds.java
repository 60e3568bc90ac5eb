package com.example.villagerecruits.sky;

import com.example.villagerecruits.config.VRConfig;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * No road is written in the air under a sky island: a road there follows the terrain down from
 * the deck and the placer fills the carriageway behind it - a dirt wall hanging off the island.
 * A sky village's own roads stay on its deck.
 */
public final class SkyRoadBounds {
    private SkyRoadBounds() {}

    /** Which sky centre (if any) a road owner is, so the lookup is done once per owner. */
    private static final Map<BlockPos, BlockPos> OWNER_SKY = new HashMap<>();

    public static void reset() {
        OWNER_SKY.clear();
    }

    /** Whether a road block of the village at {@code owner} may not be written at {@code pos}. */
    public static boolean blocked(ServerLevel level, BlockPos owner, BlockPos pos) {
        if (pos == null || SkyVillages.SKY_CENTERS.isEmpty()) return false;
        int reach = SkyBridges.reach();
        if (owner != null) {
            BlockPos sky = OWNER_SKY.computeIfAbsent(owner.m_7949_(), o -> {
                BlockPos c = SkyVillages.centerOf(o);
                return c != null ? c : o;
            });
            // A sky village's own road may run on its deck, never down off it.
            if (SkyVillages.isSkyCenter(sky)) return pos.m_123342_() < deckOf(sky) - 1;
        }
        // Anyone else's road: not in the band under an island.
        for (BlockPos c : SkyVillages.centers()) {
            long dx = pos.m_123341_() - c.m_123341_(), dz = pos.m_123343_() - c.m_123343_();
            if (dx * dx + dz * dz > (long) reach * reach) continue;
            if (pos.m_123342_() < deckOf(c) - 1
                    && pos.m_123342_() > deckOf(c) - VRConfig.COMMON.SKY_ISLAND_DEPTH.get() - VRConfig.COMMON.SKY_GROUND_CLEARANCE.get()) {
                return true;
            }
        }
        return false;
    }

    private static int deckOf(BlockPos c) {
        return c.m_123342_();
    }
}
