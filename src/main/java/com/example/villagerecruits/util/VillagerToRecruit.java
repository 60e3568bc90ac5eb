package com.example.villagerecruits.util;

import com.talhanation.recruits.entities.RecruitEntity;
import com.talhanation.recruits.init.ModEntityTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraftforge.event.ForgeEventFactory;

/**
 * Conscription of a real villager: a recruit takes its place (same spot, same facing, same
 * name) and the villager is removed after freeing its bed and workstation. The new recruit
 * joins the level unowned, so the village adoption on join files it into the village there.
 */
public final class VillagerToRecruit {
    private VillagerToRecruit() {
    }

    /** @return the new recruit, or null when none could be made (the villager is then kept) */
    public static RecruitEntity convert(ServerLevel level, Villager villager) {
        if (level == null || villager == null || !villager.m_6084_()) return null;
        BlockPos at = villager.m_20183_();
        try {
            RecruitEntity recruit = ModEntityTypes.RECRUIT.get().m_20615_(level);
            if (recruit == null) return null;
            recruit.m_7678_(villager.m_20185_(), villager.m_20186_(), villager.m_20189_(),
                    villager.m_146908_(), villager.m_146909_());
            ForgeEventFactory.onFinalizeSpawn(recruit, level, level.m_6436_(at), MobSpawnType.CONVERSION, null, null);
            if (villager.m_8077_()) recruit.m_6593_(villager.m_7770_());
            if (!level.m_7967_(recruit)) return null;
            VillagerPoiRelease.releaseAll(level, villager);
            villager.m_142687_(Entity.RemovalReason.DISCARDED);
            return recruit;
        } catch (Throwable t) {
            SpawnFailureLog.once("conscripted recruit", at, t);
            return null;
        }
    }
}
