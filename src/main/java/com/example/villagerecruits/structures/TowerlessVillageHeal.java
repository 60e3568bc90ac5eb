package com.example.villagerecruits.structures;

import com.example.villagerecruits.ModBlocks;
import com.example.villagerecruits.blocks.TowerSpawnerBlockEntity;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;

/**
 * Self-healing for AI villages whose centre tower-spawner is missing.
 *
 * <p>This re-plants the missing centre. It only builds the tower-spawner and
 * then hands it to the existing {@link TowerSpawnerBlockEntity#activate}
 * machinery.
 */
public final class TowerlessVillageHeal {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Checked once a minute of game time. */
    public static final int INTERVAL_TICKS = 20 * 60;

    private TowerlessVillageHeal() {}

    /** Sites already tried this session, so a refused site is not
     *  re-tried and re-logged every minute. */
    private static final Set<Long> TRIED = new HashSet<>();

    /** Forgets every site tried so far. */
    public static void reset() {
        TRIED.clear();
    }

    public static void tick(ServerLevel level) {
        if (level == null) return;
        if (level.m_46467_() % INTERVAL_TICKS != 0L) return;

        for (VillageFaction faction : VillageFactionManager.getAllFactions()) {
            if (faction == null) continue;
            if (!VillageFactionManager.isAiVillageFaction(faction.id)) continue;
            check(level, faction, faction.center);
            // The village's additional centres are checked as well.
            for (BlockPos extra : new ArrayList<>(faction.additionalCenters)) {
                check(level, faction, extra);
            }
        }
    }

    private static void check(ServerLevel level, VillageFaction faction, BlockPos center) {
        if (center == null) return;
        long key = VillageFaction.centerKey(center);
        if (TRIED.contains(key)) return; // already tried, vetoed or built
        // A site that already has a tower footprint is left alone.
        if (TowerFootprint.of(center) != null) return;
        if (!level.m_46749_(center)) return;          // never touch unloaded ground
        if (level.m_8055_(center).m_60734_() == ModBlocks.TOWER_SPAWNER.get()) return;

        // A recruits-block near the centre means the site is still occupied.
        if (VillageFactionManager.findNearestRecruitBlock(level, center, 4) != null) return;

        TRIED.add(key);
        replant(level, center, faction.id);
    }

    private static void replant(ServerLevel level, BlockPos center, String ownerId) {
        try {
            // Forget that this chunk was generated, so it may be planted again.
            VillageFactionSaveData save = VillageFactionSaveData.get(level);
            String regionKey = (center.m_123341_() >> 4) + "," + (center.m_123343_() >> 4);
            if (save.generatedChunks.remove(regionKey)) save.m_77762_();

            level.m_7731_(center, ModBlocks.TOWER_SPAWNER.get().m_49966_(), 3);
            TowerSpawnerBlockEntity.markManualPlacement(level, center);
            BlockPos raised = null;
            if (level.m_7702_(center) instanceof TowerSpawnerBlockEntity be) {
                raised = TowerSpawnerBlockEntity.activate(level, center, be);
            }
            if (raised != null) {
                LOGGER.info("Rebuilt the missing centre of " + ownerId + " at " + center.m_123344_()
                    + " (a village that was roads and nothing else)");
            } else {
                LOGGER.info("Could not rebuild the missing centre of " + ownerId + " at " + center.m_123344_()
                    + ": the site refuses a tower (too close to another village, a vetoed biome, or no ground under it). Its roads stay as they are.");
            }
        } catch (RuntimeException e) {
            // Healing must never take a server loop down. The site stays tried this session.
            LOGGER.warn("Failed to rebuild the missing centre of " + ownerId + " at " + center.m_123344_(), e);
        }
    }
}
