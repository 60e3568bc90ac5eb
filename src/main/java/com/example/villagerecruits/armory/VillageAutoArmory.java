/*
 * For every faction that VillageFactionManager reports as an AI village faction, runs
 * VillageAutoGear.decide on the given level. A failure in one faction's pass is logged as a
 * warning, and the loop moves on to the next faction.
 */
package com.example.villagerecruits.armory;

import com.example.villagerecruits.armory.auto.VillageAutoGear;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;

import net.minecraft.server.level.ServerLevel;
import org.slf4j.Logger;

/**
 * The periodic armory pass: every AI village faction re-decides its pedestal
 * gear ({@link VillageAutoGear#decide}). Player factions are left to their own Armory.
 */
public final class VillageAutoArmory {
    private VillageAutoArmory() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    public static void tick(ServerLevel level) {
        if (level == null) return;
        // Loops over a copy of the faction collection, so the loop does not walk the manager's own
        // collection while decide runs.
        for (VillageFaction faction : new ArrayList<>(VillageFactionManager.getAllFactions())) {
            if (faction == null || faction.id == null) continue;
            if (!VillageFactionManager.isAiVillageFaction(faction.id)) continue;
            try {
                VillageAutoGear.decide(level, faction);
            } catch (Throwable t) {
                LOGGER.warn("[Armory] auto-gear pass failed for {}: {}", faction.id, t.toString());
            }
        }
    }
}
