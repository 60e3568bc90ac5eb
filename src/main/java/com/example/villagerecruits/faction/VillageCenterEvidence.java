package com.example.villagerecruits.faction;

import com.example.villagerecruits.structures.TowerFootprint;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Existence test for a registered village center.
 *
 * <ul>
 *   <li>city plan ({@link CityPlanManager}) under the center;</li>
 *   <li>signature tower ({@link TowerFootprint}) for the center;</li>
 *   <li>a recruit table near the center, only checked when its chunk is loaded.</li>
 * </ul>
 */
public final class VillageCenterEvidence {

    /** Search radius for a recruit table around the center. */
    private static final int RECRUIT_BLOCK_RADIUS = 24;

    private VillageCenterEvidence() {}

    /** True if the chunk of the center is currently loaded. */
    public static boolean readable(ServerLevel level, BlockPos center) {
        if (level == null || center == null) return false;
        return level.m_7726_().m_7131_(center.m_123341_() >> 4, center.m_123343_() >> 4) != null;
    }

    /** True if a city plan, a tower or a nearby recruit table is found for the center. */
    public static boolean exists(ServerLevel level, BlockPos center) {
        if (level == null || center == null) return false;
        if (CityPlanManager.getByCenter(center) != null) return true;
        if (TowerFootprint.of(center) != null) return true;
        if (!readable(level, center)) return false;
        return VillageFactionManager.findNearestRecruitBlock(level, center, RECRUIT_BLOCK_RADIUS) != null;
    }

    /** True if a tower or a nearby recruit table is found for the center; a city plan alone does not count. */
    public static boolean hasPhysicalAnchor(ServerLevel level, BlockPos center) {
        if (level == null || center == null) return false;
        if (TowerFootprint.of(center) != null) return true;
        if (!readable(level, center)) return false;
        return VillageFactionManager.findNearestRecruitBlock(level, center, RECRUIT_BLOCK_RADIUS) != null;
    }
}
