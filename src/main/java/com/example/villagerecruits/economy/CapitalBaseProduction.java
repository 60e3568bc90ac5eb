/*
 * Credits a faction's stock with capital production, but only when both material switches in the
 * config are on and the faction's capital center appears in the given list of centers. Each
 * material family gets the general per-minute rate, except wool, which uses its own rate. Grain
 * food goes to the equipment stock rather than the material stock. Every per-minute rate passes
 * through perCycle before it is added, and any rate that comes out at zero or less is skipped.
 */
package com.example.villagerecruits.economy;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.economy.materials.VillageMaterialStock;
import com.example.villagerecruits.faction.VillageFaction;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Base resource production for a faction's capital. When the faction still owns its
 * capital center, each call credits a configurable amount of every material family,
 * wool and grain food to the faction's stock.
 */
public final class CapitalBaseProduction {

    private static final double TICKS_PER_MINUTE = 20.0D * 60.0D;

    private CapitalBaseProduction() {
    }

    public static void credit(ServerLevel level, VillageFaction faction, List<BlockPos> centers) {
        if (!VRConfig.COMMON.MATERIALS_ENABLED.get()) return;
        if (!VRConfig.COMMON.CAPITAL_BASE_PRODUCTION_ENABLED.get()) return;
        int perMinute = VRConfig.COMMON.CAPITAL_BASE_PRODUCTION_PER_MINUTE.get();
        int woolPerMinute = VRConfig.COMMON.CAPITAL_BASE_PRODUCTION_WOOL_PER_MINUTE.get();
        int foodPerMinute = VRConfig.COMMON.CAPITAL_BASE_PRODUCTION_FOOD_PER_MINUTE.get();
        // If all three rates are zero or negative, nothing can be paid, so the method returns
        // before looking for the capital.
        if (perMinute <= 0 && woolPerMinute <= 0 && foodPerMinute <= 0) return;
        BlockPos capital = faction.center;
        if (capital == null || centers == null || !ownsCapital(centers, capital)) return;
        for (ResourceFamily family : ResourceFamily.values()) {
            int rate = family == ResourceFamily.WOOL ? woolPerMinute : perMinute;
            int perCycle = perCycle(rate);
            if (perCycle > 0) VillageMaterialStock.add(level, faction, family, perCycle);
        }
        int foodPerCycle = perCycle(foodPerMinute);
        if (foodPerCycle > 0) VillageEquipmentStock.add(level, faction, "food_grain", foodPerCycle);
    }

    /** Scales a per-minute rate to the amount paid in one production cycle. */
    private static int perCycle(int perMinute) {
        if (perMinute <= 0) return 0;
        // Multiplies the rate by 2.5 and rounds half up, so 4 per minute pays 10 and 3 per minute
        // pays 8 (from 7.5).
        return (int) Math.round(perMinute * 2.5D);
    }

    private static boolean ownsCapital(List<BlockPos> centers, BlockPos capital) {
        // Centers are matched by centerKey, not by BlockPos equality, and null entries in the list
        // are ignored.
        long key = VillageFaction.centerKey(capital);
        for (BlockPos c : centers) {
            if (c != null && VillageFaction.centerKey(c) == key) return true;
        }
        return false;
    }
}
