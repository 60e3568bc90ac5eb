package com.example.villagerecruits.economy;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.faction.VillageFaction;

import net.minecraft.server.level.ServerLevel;

/**
 * The construction chest ({@code constructionPoints}) that pays a building's
 * money cost before the builder starts.
 */
public final class VillageConstructionSpend {
    private VillageConstructionSpend() {}

    public static boolean canAfford(VillageFaction faction, int cost) {
        if (cost <= 0) return true;
        if (faction == null) return false;
        return faction.cheatMode || faction.constructionPoints >= cost;
    }

    /** Takes the cost from the chest; false (untouched) when it does not hold enough. */
    public static boolean spend(ServerLevel level, VillageFaction faction, int cost) {
        if (cost <= 0) return true;
        if (!canAfford(faction, cost)) return false;
        if (faction.cheatMode) return true;
        faction.constructionPoints -= cost;
        markDirty(level);
        return true;
    }

    /** Returns a paid cost to the chest, up to its ceiling ({@code MAX_CONSTRUCTION_POINTS}). */
    public static void refund(ServerLevel level, VillageFaction faction, int cost) {
        if (faction == null || cost <= 0 || faction.cheatMode) return;
        long next = (long) faction.constructionPoints + cost;
        faction.constructionPoints = (int) Math.min(next, VRConfig.COMMON.MAX_CONSTRUCTION_POINTS.get());
        markDirty(level);
    }

    private static void markDirty(ServerLevel level) {
        if (level != null) VillageFactionSaveData.get(level).m_77762_();
    }
}
