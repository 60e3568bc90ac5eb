package com.example.villagerecruits.tanks;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.TankSaveData;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.sky.SkyVillages;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * The tanks a village keeps, as an abstract count per village centre (PARKED), and the hulls
 * on the assembly line (ASSEMBLING: centre key to the service-clock time they are done).
 * Saved through {@link TankSaveData}.
 */
public final class TankStock {

    public static final Map<Long, Integer> PARKED = new HashMap<>();
    public static final Map<Long, Long> ASSEMBLING = new HashMap<>();

    private TankStock() {}

    /** Tanks parked at the centre. */
    public static int at(BlockPos center) {
        return center == null ? 0 : PARKED.getOrDefault(VillageFaction.centerKey(center), 0);
    }

    /** When the hull on the centre's line is done, or null when none is. */
    public static Long assemblyDoneAt(BlockPos center) {
        return center == null ? null : ASSEMBLING.get(VillageFaction.centerKey(center));
    }

    /** Moves every finished hull into its village's shed. */
    public static void completeAssemblies(ServerLevel level) {
        long clock = TankFactoryCrew.serviceClock(level);
        boolean changed = false;
        for (Iterator<Map.Entry<Long, Long>> it = ASSEMBLING.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Long, Long> e = it.next();
            if (e.getValue() > clock) continue;
            it.remove();
            PARKED.merge(e.getKey(), 1, Integer::sum);
            changed = true;
        }
        if (changed) TankSaveData.markDirty(level);
    }

    /**
     * Pays for one tank at the centre and puts it on the line, assembling in assemblyTicks
     * divided by the factory's efficiency. False when the shed is full, a hull is already on
     * the line, there is no working factory or the ingots are short.
     */
    public static boolean build(ServerLevel level, VillageFaction faction, BlockPos center) {
        if (level == null || faction == null || center == null) return false;
        long key = VillageFaction.centerKey(center);
        if (ASSEMBLING.containsKey(key)) return false;
        int max = SkyVillages.isSkyCenter(center) ? VRConfig.COMMON.SKY_TANK_MAX.get()
                : VRConfig.COMMON.TANK_MAX_PER_VILLAGE.get();
        if (at(center) >= max) return false;
        long clock = TankFactoryCrew.serviceClock(level);
        double eff = TankFactoryCrew.efficiencyAt(faction.id, center, clock);
        if (eff <= 0.0) return false;
        int iron = VRConfig.COMMON.TANK_COST_IRON.get();
        int gold = VRConfig.COMMON.TANK_COST_GOLD.get();
        if (!faction.cheatMode) {
            if (!VillageEquipmentStock.canAfford(faction, "iron_ingot", iron)
                    || !VillageEquipmentStock.canAfford(faction, "gold_ingot", gold)) return false;
            VillageEquipmentStock.spend(level, faction, "iron_ingot", iron);
            VillageEquipmentStock.spend(level, faction, "gold_ingot", gold);
        }
        long ticks = Math.round(VRConfig.COMMON.TANK_ASSEMBLY_TICKS.get() / Math.max(0.05D, eff));
        ASSEMBLING.put(key, clock + ticks);
        if (ticks <= 0) completeAssemblies(level);
        TankSaveData.markDirty(level);
        LogUtils.getLogger().info("[VillageRecruits][Tanks] {} puts a tank on the line at {},{}",
                faction.id, center.m_123341_(), center.m_123343_());
        return true;
    }

    /**
     * Takes one parked tank from the faction's village nearest to {@code preferred}; returns
     * that village's centre, or null when no village of the faction has one.
     */
    public static BlockPos takeFrom(ServerLevel level, VillageFaction faction, BlockPos preferred) {
        if (faction == null) return null;
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(faction)) {
            if (c == null || at(c) <= 0) continue;
            double d = preferred == null ? 0.0 : c.m_123331_(preferred);
            if (d < bestDist) {
                bestDist = d;
                best = c;
            }
        }
        if (best == null) return null;
        long key = VillageFaction.centerKey(best);
        int left = PARKED.getOrDefault(key, 0) - 1;
        if (left > 0) PARKED.put(key, left); else PARKED.remove(key);
        TankSaveData.markDirty(level);
        return best;
    }

    /** A tank comes back to the village it left. */
    public static void returnHome(ServerLevel level, BlockPos center) {
        if (center != null) returnHomeKey(level, VillageFaction.centerKey(center));
    }

    public static void returnHomeKey(ServerLevel level, long centerKey) {
        PARKED.merge(centerKey, 1, Integer::sum);
        TankSaveData.markDirty(level);
    }

    public static void reset() {
        PARKED.clear();
        ASSEMBLING.clear();
    }
}
