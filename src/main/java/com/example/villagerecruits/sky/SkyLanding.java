package com.example.villagerecruits.sky;

import com.example.villagerecruits.config.VRConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Where to put men down at a sky village: on the island at the given bearing, never on the
 * forest floor a hundred and fifty blocks below it.
 */
public final class SkyLanding {
    private SkyLanding() {}

    /**
     * A standable spot on the island of the sky village at {@code center}, at {@code angle}
     * (radians), inside the hall's walls and the rim; null when {@code center} is not a sky village.
     */
    public static BlockPos deploySpot(ServerLevel level, BlockPos center, double angle) {
        if (level == null || !SkyVillages.isSkyCenter(center)) return null;
        BlockPos c = SkyVillages.centerOf(center);
        if (c == null) c = center;
        int rim = VRConfig.COMMON.SKY_ISLAND_RADIUS.get() - 3;
        int min = SkyBridges.DEFAULT_HALL_HALF + 2;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int r = Math.max(min, rim / 2); r >= min; r--) {
            int x = c.m_123341_() + (int) Math.round(Math.cos(angle) * r);
            int z = c.m_123343_() + (int) Math.round(Math.sin(angle) * r);
            for (int y = c.m_123342_() + 2; y >= c.m_123342_() - 2; y--) {
                m.m_122178_(x, y - 1, z);
                if (level.m_8055_(m).m_60795_()) continue;
                m.m_122178_(x, y, z);
                if (!level.m_8055_(m).m_60795_()) continue;
                m.m_122178_(x, y + 1, z);
                if (!level.m_8055_(m).m_60795_()) continue;
                return new BlockPos(x, y, z);
            }
        }
        return c.m_7949_();
    }
}
