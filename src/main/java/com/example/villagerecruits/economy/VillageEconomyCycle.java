package com.example.villagerecruits.economy;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.faction.VillageCenterCluster;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.food.VillageFoodEconomy;
import com.example.villagerecruits.network.VRQueries;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * The faction's economy cycle, every {@link #CYCLE_TICKS} ticks at the faction's own offset
 * ({@code economyOffset}, rolled once), so factions never all pay at once. Each of its villages pays
 * its villagers' income, {@code villagerIncome} a villager, split between the treasury and the
 * expansion and construction funds as a sale is; a village outside the simulation distance is paid
 * from its population ledger at {@code offlineIncomeScale}, grows its ledger and pays its soldiers'
 * food upkeep. The capital then credits its base production.
 */
public final class VillageEconomyCycle {

    /** One economy cycle, 2.5 minutes. */
    public static final long CYCLE_TICKS = 3000L;

    private VillageEconomyCycle() {}

    public static void tick(ServerLevel level) {
        long now = level.m_46467_();
        for (VillageFaction faction : new ArrayList<>(VillageFactionManager.getAllFactions())) {
            if (faction == null || faction.id == null) continue;
            if (faction.economyOffset < 0) faction.economyOffset = level.f_46441_.m_188503_((int) CYCLE_TICKS);
            if (now % CYCLE_TICKS == faction.economyOffset) runCycle(level, faction);
        }
    }

    private static void runCycle(ServerLevel level, VillageFaction faction) {
        List<BlockPos> centers = VillageClaimIntegration.getCentersForFaction(level, faction.id);
        if (centers == null || centers.isEmpty()) return;
        // One primary center per physical village, as the population pass counts them.
        Map<Long, BlockPos> villages = new LinkedHashMap<>();
        for (BlockPos c : centers) {
            BlockPos primary = VillageCenterCluster.primaryFor(faction, c);
            villages.putIfAbsent(VillageFaction.centerKey(primary), primary);
        }
        int perVillager = VRConfig.COMMON.VILLAGER_INCOME.get();
        double income = 0.0D;
        for (BlockPos center : villages.values()) {
            boolean online = VillagePopulationLedger.isOnline(level, center);
            if (!online) {
                VillagePopulationLedger.growOffline(level, faction, center);
                VillageFoodEconomy.chargeOfflineUpkeep(level, faction,
                        VRQueries.countRecruitsAtCenter(level, faction.id, center));
            }
            int villagers = VillagePopulationLedger.population(level, faction, center);
            income += (double) villagers * perVillager
                    * (online ? 1.0D : VRConfig.COMMON.OFFLINE_INCOME_SCALE.get());
        }
        VillagePopulationManager.creditIncome(faction, (int) Math.round(income));
        CapitalBaseProduction.credit(level, faction, centers);
        VillageFactionSaveData.get(level).m_77762_();
    }
}
