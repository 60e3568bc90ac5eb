/*
 * Every INTERVAL server ticks, converts villagers into recruits at the claimed centers of AI
 * village factions that have fewer recruits than the configured minimum. It checks every level on
 * each pass. A center is skipped while it is under attack, has a contest, or is the defender
 * center of an unfinished siege battle. Centers that are not entity-ticking draft from the
 * population ledger instead of from live entities. While a pass is running, the running flag makes
 * further calls to onServerTick return early.
 */
package com.example.villagerecruits.economy;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.network.VRQueries;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Converts villagers into recruits when a village needs more defenders.
 *
 * <p>This runs for AI villages only.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class VillageConscriptionManager {

    /** No-op. */
    public static void reset() {}

    private static final int RADIUS = 48;
    private static final int INTERVAL = 1200; // 60 seconds
    /**
     * Counts END phases only while conscription is enabled, so disabling it pauses the cadence
     * instead of resetting it.
     */
    private static int tickCounter = 0;
    private static boolean running = false;

    private VillageConscriptionManager() {}

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!com.example.villagerecruits.config.VRConfig.COMMON.CONSCRIPTION_ENABLED.get()) return;
        tickCounter++;
        // Passes run when the counter reaches 1200, 2400 and so on.
        if (tickCounter % INTERVAL != 0) return;
        if (running) return;
        running = true;
        try {
            for (ServerLevel level : event.getServer().m_129785_()) {
                processLevel(level);
            }
        } finally {
            running = false;
        }
    }

    private static void processLevel(ServerLevel level) {
        final int minRecruits = com.example.villagerecruits.config.VRConfig.COMMON.CONSCRIPTION_MIN_RECRUITS.get();
        // Load battle storage so ACTIVE is populated; centers under siege are skipped below.
        com.example.villagerecruits.battles.BattleData.ensureLoaded(level);
        for (VillageFaction faction : VillageFactionManager.getAllFactions()) {
            if (faction.id == null) continue;
            if (!VillageFactionManager.isAiVillageFaction(faction.id)) continue;

            List<BlockPos> centers = VillageClaimIntegration.getCentersForFaction(level, faction.id);
            if (centers == null || centers.isEmpty()) continue;

            for (BlockPos center : centers) {
                if (com.example.villagerecruits.npcgroups.VillageUnderAttack.isUnderAttack(level, faction.id, center)) continue;
                if (com.example.villagerecruits.battles.SiegeWatch.contestAt(center) != null) continue;
                // Centers are matched by centerKey rather than by BlockPos identity, so a siege
                // recorded against an equal position still blocks conscription here.
                if (com.example.villagerecruits.battles.BattleData.ACTIVE.stream().anyMatch(b ->
                        b != null && !b.isOver()
                                && b.kind == com.example.villagerecruits.battles.BattleKind.SIEGE
                                && com.example.villagerecruits.faction.VillageFaction.centerKey(b.defenderCenter)
                                == com.example.villagerecruits.faction.VillageFaction.centerKey(center)))
                    continue;
                int recruits = VRQueries.countRecruitsAtCenter(level, faction.id, center);
                // With a minimum of 5, a center that already has 5 or more recruits is left alone,
                // and the deficit below is always at least 1.
                if (recruits >= minRecruits) continue;

                // A center that is not entity-ticking has no live villagers to convert, so the
                // ledger count stands in for them.
                if (!level.m_143340_(center)) {
                    // Offline settlement: draft from the population ledger,
                    // gated by its own switch.
                    if (com.example.villagerecruits.config.VRConfig.COMMON.OFFLINE_CONSCRIPTION_ENABLED.get()) {
                        conscriptOffline(level, faction, center, recruits);
                    }
                    continue;
                }

                conscriptAtCenter(level, faction, center, recruits);
            }
        }
    }

    /**
     * Offline path: drafts from the population ledger, keeping
     * CONSCRIPTION_KEEP_VILLAGERS adults and converting at most a fraction of
     * the spare per pass.
     */
    private static void conscriptOffline(ServerLevel level, VillageFaction faction, BlockPos center, int recruits) {
        final int minRecruits = com.example.villagerecruits.config.VRConfig.COMMON.CONSCRIPTION_MIN_RECRUITS.get();
        final int keepVillagers = com.example.villagerecruits.config.VRConfig.COMMON.CONSCRIPTION_KEEP_VILLAGERS.get();
        int pop = VillagePopulationLedger.population(level, faction, center);
        int spare = pop - keepVillagers;
        if (spare <= 0) return;
        // Paced: at most a fraction of the spare per pass. The deficit decides
        // how much recruitment is wanted; the fraction limits this pass — the
        // rest rolls over to later passes.
        int perPass = (int) Math.ceil(spare * com.example.villagerecruits.config.VRConfig.COMMON.OFFLINE_CONSCRIPTION_FRACTION.get());
        int deficit = minRecruits - recruits;
        // Example: population 20 and keep 8 give spare 12; a fraction of 0.25 gives perPass
        // ceil(3.0) = 3; a minimum of 5 with 1 recruit gives deficit 4; so 3 are drafted. Because
        // of the ceil, any positive fraction drafts at least 1 while spare is positive.
        int toConvert = Math.min(Math.min(deficit, spare), perPass);
        if (toConvert <= 0) return;
        VillagePopulationLedger.draftOffline(level, faction, center, toConvert);
    }

    /** Online path: convert real villager entities near the center. */
    private static void conscriptAtCenter(ServerLevel level, VillageFaction faction, BlockPos center, int recruits) {
        final int minRecruits = com.example.villagerecruits.config.VRConfig.COMMON.CONSCRIPTION_MIN_RECRUITS.get();
        final int keepVillagers = com.example.villagerecruits.config.VRConfig.COMMON.CONSCRIPTION_KEEP_VILLAGERS.get();
        // Only living, non-baby villagers inside the box count, both toward the kept villagers and
        // as candidates for conversion.
        List<Villager> villagers = level.m_6443_(Villager.class, boxAround(level, center),
                v -> v != null && v.m_6084_() && !v.m_6162_());
        int spare = villagers.size() - keepVillagers;
        if (spare <= 0) return;

        int deficit = minRecruits - recruits;
        // Unlike the offline path, this path is paced by a fixed per-pass count. Example: 10
        // villagers, keep 6, deficit 3 and a per-pass count of 2 convert 2.
        int toConvert = Math.min(Math.min(deficit, spare),
                com.example.villagerecruits.config.VRConfig.COMMON.CONSCRIPTION_PER_PASS.get());

        // Villagers are converted in the order the entity query returns them. toConvert is never
        // more than spare, so the size bound is not reached.
        for (int i = 0; i < toConvert && i < villagers.size(); i++) {
            conscript(level, villagers.get(i));
        }
    }

    private static void conscript(ServerLevel level, Villager villager) {
        com.example.villagerecruits.util.VillagerToRecruit.convert(level, villager);
    }

    private static AABB boxAround(ServerLevel level, BlockPos center) {
        // The box is centred vertically on the surface height at the center's column (plus or
        // minus 24 blocks), not on the center's own Y. It spans 96 blocks horizontally.
        int surfaceY = level.m_6924_(Heightmap.Types.WORLD_SURFACE,
                center.m_123341_(), center.m_123343_());
        return new AABB(center.m_123341_() - RADIUS, surfaceY - 24, center.m_123343_() - RADIUS,
                center.m_123341_() + RADIUS, surfaceY + 24, center.m_123343_() + RADIUS);
    }
}
