package com.example.villagerecruits.economy;

import com.example.villagerecruits.announce.VillageAnnouncer;
import com.example.villagerecruits.structures.workers.VillageBuilderManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Village growth boosts in progress: faction id to the game time the boost ends.
 * While a boost is active the village's builder works at turbo speed; each tick
 * ends the boosts whose time is up and announces it.
 */
public final class VillageBoostManager {
    private VillageBoostManager() {}

    private static final Map<String, Long> ENDS_AT = new HashMap<>();
    /** Faction id to the boosted village centre. */
    private static final Map<String, BlockPos> CENTERS = new HashMap<>();

    /** Starts (or restarts) a boost of {@code durationSeconds} for the village at {@code center}. */
    public static void start(ServerLevel level, String factionId, BlockPos center, int durationSeconds) {
        if (level == null || factionId == null) return;
        ENDS_AT.put(factionId, level.m_46467_() + durationSeconds * 20L);
        if (center != null) CENTERS.put(factionId, center.m_7949_());
        else CENTERS.remove(factionId);
        VillageAnnouncer.announceBoostStart(level, factionId, center, durationSeconds);
    }

    public static void tick(ServerLevel level) {
        if (level == null || ENDS_AT.isEmpty()) return;
        long now = level.m_46467_();
        Iterator<Map.Entry<String, Long>> it = ENDS_AT.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Long> e = it.next();
            if (now < e.getValue()) {
                VillageBuilderManager.turboUntil(CENTERS.get(e.getKey()), e.getValue());
                continue;
            }
            it.remove();
            CENTERS.remove(e.getKey());
            VillageAnnouncer.announceBoostEnd(level, e.getKey());
        }
    }
}
