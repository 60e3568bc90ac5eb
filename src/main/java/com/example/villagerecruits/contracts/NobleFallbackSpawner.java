package com.example.villagerecruits.contracts;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.mojang.logging.LogUtils;
import com.talhanation.recruits.entities.VillagerNobleEntity;
import com.talhanation.recruits.init.ModEntityTypes;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;

/**
 * A loaded village that has had no Noble Villager for nobleFallbackDelayTicks gets one spawned
 * at its recruit table. The clock runs only while the village is loaded and resets when a
 * Noble appears.
 */
public final class NobleFallbackSpawner {

    private static final int VILLAGE_RADIUS = 64;

    /** Centre key: game time since which the loaded village has had no Noble. */
    private static final Map<Long, Long> NOBLELESS_SINCE = new ConcurrentHashMap<>();
    /** Game time of the last pass; -1 before the first. */
    private static long lastPass = -1;

    private NobleFallbackSpawner() {}

    public static void tick(ServerLevel level) {
        if (!VRConfig.COMMON.NOBLE_FALLBACK_ENABLED.get()) return;
        long now = level.m_46467_();
        long gap = lastPass < 0 ? 0 : now - lastPass;
        lastPass = now;
        for (VillageFaction faction : VillageFactionManager.getAllFactions()) {
            if (faction == null || faction.id == null) continue;
            for (BlockPos center : VillageFactionManager.getAllCentersOfFaction(faction)) {
                if (center == null) continue;
                long key = VillageFaction.centerKey(center);
                if (!level.m_143340_(center)) {
                    // The clock holds while the village is unloaded.
                    NOBLELESS_SINCE.computeIfPresent(key, (k, since) -> since + gap);
                    continue;
                }
                boolean hasNoble = !level.m_6443_(VillagerNobleEntity.class,
                        new AABB(center).m_82400_(VILLAGE_RADIUS), e -> e.m_6084_()).isEmpty();
                if (hasNoble) {
                    NOBLELESS_SINCE.remove(key);
                    continue;
                }
                long since = NOBLELESS_SINCE.computeIfAbsent(key, k -> now);
                if (now - since < VRConfig.COMMON.NOBLE_FALLBACK_DELAY_TICKS.get()) continue;
                BlockPos table = VillageFactionManager.findNearestRecruitBlock(level, center, VILLAGE_RADIUS);
                BlockPos at = (table != null ? table : center).m_7494_();
                VillagerNobleEntity noble = ModEntityTypes.VILLAGER_NOBLE.get().m_20615_(level);
                if (noble == null) continue;
                noble.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0f, 0f);
                if (level.m_7967_(noble)) {
                    NOBLELESS_SINCE.remove(key);
                    LogUtils.getLogger().info("[VillageRecruits][Contracts] {} had no Noble: one spawned at {}",
                            faction.id, at.m_123344_());
                }
            }
        }
    }

    public static void reset() {
        NOBLELESS_SINCE.clear();
        lastPass = -1;
    }
}
