package com.example.villagerecruits.util;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.Villager;

/**
 * Frees every point of interest a villager holds (its bed, its workstation, a workstation it
 * was heading for, its meeting point) before the villager is removed, so the village does not
 * keep beds and job blocks reserved for someone who is gone.
 */
public final class VillagerPoiRelease {
    private VillagerPoiRelease() {
    }

    public static void releaseAll(ServerLevel level, Villager villager) {
        if (level == null || villager == null) return;
        villager.m_35428_(MemoryModuleType.f_26359_);   // home (bed)
        villager.m_35428_(MemoryModuleType.f_26360_);   // job site
        villager.m_35428_(MemoryModuleType.f_26361_);   // potential job site
        villager.m_35428_(MemoryModuleType.f_26362_);   // meeting point
    }
}
