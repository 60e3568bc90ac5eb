/*
 * Every 1200 server ticks, each faction's villages are brought back under their population caps.
 * Villagers found around each village's cluster centers, plus the recruits counted there, are
 * totalled and compared with a bed-based cap that is recomputed at the same time. Surplus people
 * are moved to the first village in the faction that still has room, or are sold through
 * creditIncome when none has room. Population counts are kept in per-faction maps during the pass,
 * so moves within one pass already count towards the destination's total. creditIncome is public
 * and splits any payout across the faction's economy, expansion and construction balances.
 */
package com.example.villagerecruits.economy;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageCenterCluster;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.network.VRQueries;
import com.example.villagerecruits.npcgroups.TroopMovementManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.example.villagerecruits.npcgroups.VillageUnderAttack;
import com.example.villagerecruits.tanks.FactoryGuards;
import com.example.villagerecruits.util.VRTeleport;
import com.example.villagerecruits.util.VillagerPoiRelease;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Team;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Periodic pass that keeps every village at or below its population cap.
 *
 *   - OVER cap  -> move surplus villagers (above the reserved villager fraction), then surplus
 *                  recruits, to the first village of the faction that is still under its cap.
 *                  If no village has room, the surplus is sold for points.
 *                  Villages under attack are skipped.
 *   - UNDER cap -> left alone.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class VillagePopulationManager {

    private static final int RADIUS = 112;   // village radius (7 chunks)
    private static final int INTERVAL = 1200; // 60s

    /**
     * Counts only END-phase ticks while the cap is enabled, so the pass runs on counts 1200, 2400
     * and so on, counting from when the feature is turned on.
     */
    private static int tickCounter = 0;
    /**
     * Re-entrancy guard. It is cleared in a finally block, so an exception inside a pass cannot
     * leave it stuck at true.
     */
    private static boolean running = false;

    private VillagePopulationManager() {}

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!VRConfig.COMMON.POPULATION_CAP_ENABLED.get()) return;
        // Pre-increment keeps the very first tick (count 1) from triggering a pass.
        if (++tickCounter % INTERVAL != 0) return;
        if (running) return;
        running = true;
        try {
            for (ServerLevel level : event.getServer().m_129785_()) processLevel(level);
        } finally {
            running = false;
        }
    }

    /**
     * Factions are handled one at a time. Population, cap and destination choices never cross
     * factions, so surplus only moves between villages of the same faction.
     */
    private static void processLevel(ServerLevel level) {
        for (VillageFaction faction : VillageFactionManager.getAllFactions()) {
            List<BlockPos> centers = VillageClaimIntegration.getCentersForFaction(level, faction.id);
            if (centers == null || centers.isEmpty()) continue;
            // Dedupe to one primary center per physical village.
            Map<Long, BlockPos> villages = new LinkedHashMap<>();
            for (BlockPos c : centers) {
                BlockPos primary = VillageCenterCluster.primaryFor(faction, c);
                villages.putIfAbsent(VillageFaction.centerKey(primary), primary);
            }
            centers = new ArrayList<>(villages.values());

            Map<BlockPos, Integer> population = new HashMap<>();
            Map<BlockPos, List<Villager>> villagersByCenter = new HashMap<>();
            Map<BlockPos, Integer> capByCenter = new HashMap<>();
            boolean changed = false;

            for (BlockPos center : centers) {
                // 1. Population & cap for this village. Villagers are gathered around every
                //    center of the village cluster, and each center's bed-based cap is refreshed.
                Map<UUID, Villager> villageCivilians = new LinkedHashMap<>();
                List<BlockPos> cluster = VillageCenterCluster.centersOfVillage(faction, center);
                for (BlockPos c : cluster) {
                    for (Villager v : level.m_6443_(Villager.class, boxAround(level, c),
                            vv -> vv.m_6084_() && !vv.m_6162_())) {
                        villageCivilians.put(v.m_20148_(), v);
                    }
                    if (PopulationCap.recomputeFromBeds(level, faction, c)) changed = true;
                }
                List<Villager> villagers = new ArrayList<>(villageCivilians.values());
                // Recruits are counted only around the primary center, while villagers are
                // gathered across the whole cluster.
                int recruits = VRQueries.countRecruitsAtCenter(level, faction.id, center);
                population.put(center, villagers.size() + recruits);
                villagersByCenter.put(center, villagers);
                capByCenter.put(center, PopulationCap.villageCap(faction, center));
            }

            // 2. Reconcile each village to its cap.
            for (BlockPos center : centers) {
                int cap = capByCenter.get(center);
                // Example: a population of 14 with a cap of 10 gives an overflow of 4. If
                // POPULATION_CULL_PER_PASS is 3, only 3 are shed this pass and the rest in later
                // passes. A value of 0 or less removes the limit.
                int overflow = population.get(center) - cap;
                if (overflow <= 0) continue;                       // under/at cap -> leave be
                if (VillageUnderAttack.isUnderAttack(
                        level, faction.id, center)) continue;      // skip villages under attack

                // Shed at most POPULATION_CULL_PER_PASS per pass. Villagers above the reserved
                // fraction of the cap go first, then recruits.
                int perPass = VRConfig.COMMON.POPULATION_CULL_PER_PASS.get();
                if (perPass > 0) overflow = Math.min(overflow, perPass);

                List<Villager> villagers = new ArrayList<>(villagersByCenter.get(center));
                double villagerFraction = VRConfig.COMMON.POPULATION_VILLAGER_FRACTION.get();
                // Example: with a cap of 10 and a fraction of 0.4, the reserve is 4. Seven
                // villagers then leave 3 that may be moved or sold. The reserve is never touched,
                // even if overflow remains afterwards.
                int villagerReserve = (int) Math.round(cap * villagerFraction);
                int sellableVillagers = Math.max(0, villagers.size() - villagerReserve);
                int soldVillagers = 0;
                for (Villager v : villagers) {
                    if (overflow <= 0 || soldVillagers >= sellableVillagers) break;
                    if (v == null || !v.m_6084_()) continue;
                    // The destination is picked again for every villager because the population
                    // map is updated after each move. Once a village fills up, the next one in
                    // order is used.
                    BlockPos dest = pickUnderCapCenter(population, capByCenter, centers, center);
                    if (dest != null) {
                        relocate(level, v, dest);
                        population.put(dest, population.get(dest) + 1);
                    } else {
                        // Entire faction really is full -> sell for points (config sale value).
                        sell(level, faction, v);
                        changed = true;
                    }
                    // The counter covers both relocations and sales, so the reserve limit applies
                    // to every villager that leaves, whichever way it goes.
                    soldVillagers++;
                    population.put(center, population.get(center) - 1);
                    overflow--;
                }

                // Recruits are only touched after the villager quota is used up or the villagers
                // run out.
                if (overflow > 0) {
                    List<AbstractRecruitEntity> recruits = loadedRecruits(level, faction.id, center);
                    for (AbstractRecruitEntity r : recruits) {
                        if (overflow <= 0) break;
                        if (r == null || !r.m_6084_()) continue;
                        BlockPos dest = pickUnderCapCenter(population, capByCenter, centers, center);
                        if (dest != null) {
                            // When a recruit move fails, the loop goes on without lowering
                            // overflow, so another recruit is tried in its place.
                            if (!TroopMovementManager.relocateRecruit(level, faction.id, r, dest)) continue;
                            population.put(dest, population.get(dest) + 1);
                        } else {
                            sellRecruit(level, faction, r);
                            changed = true;
                        }
                        population.put(center, population.get(center) - 1);
                        overflow--;
                    }
                }
            }
            // Saving is flagged only when a cap was recomputed or a sale changed faction points. A
            // failure here is swallowed so that the remaining factions still get processed.
            if (changed) {
                try { VillageFactionSaveData.get(level).m_77762_(); }
                catch (Throwable ignored) {}
            }
        }
    }

    /**
     * The box is built from the block's center point, grown by RADIUS on every side, so it spans
     * 224 blocks across and in height.
     */
    private static AABB boxAround(ServerLevel level, BlockPos center) {
        // Center the box on the surface height so it spans RADIUS both horizontally and
        // vertically around the village.
        int surfaceY = level.m_6924_(Heightmap.Types.WORLD_SURFACE,
                center.m_123341_(), center.m_123343_());
        Vec3 c = new Vec3(center.m_123341_() + 0.5, surfaceY + 0.5, center.m_123343_() + 0.5);
        return AABB.m_82333_(c).m_82400_(RADIUS);
    }

    /**
     * Returns the first center other than the source whose counted population is below its cap.
     * Null means no village in the faction has room, and the caller then sells instead.
     */
    private static BlockPos pickUnderCapCenter(Map<BlockPos, Integer> population,
                                               Map<BlockPos, Integer> capByCenter,
                                               List<BlockPos> centers, BlockPos exclude) {
        for (BlockPos c : centers) {
            if (c.equals(exclude)) continue;
            if (population.get(c) < capByCenter.get(c)) return c;
        }
        return null;
    }

    /** Move a villager to the surface at another village center, using the hard teleport. */
    private static void relocate(ServerLevel level, Villager v, BlockPos destCenter) {
        // This heightmap ignores leaves, so the villager lands on solid ground or blocking blocks
        // rather than on top of a tree canopy. Adding 0.5 places it at the middle of the block.
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            destCenter.m_123341_(), destCenter.m_123343_());
        VRTeleport.hardTeleport(level, v, destCenter.m_123341_() + 0.5, y, destCenter.m_123343_() + 0.5);
    }

    /**
     * Points are credited first. POI release has to happen while the villager still exists,
     * because it reads that villager's claims before the entity is discarded.
     */
    private static void sell(ServerLevel level, VillageFaction faction, Villager v) {
        creditSale(faction);
        VillagerPoiRelease.releaseAll(level, v); // free this villager's beds/jobs before deletion
        v.m_142687_(Entity.RemovalReason.DISCARDED);
    }

    private static void sellRecruit(ServerLevel level, VillageFaction faction, AbstractRecruitEntity r) {
        creditSale(faction);
        // The recruit's UUID is dropped from every NPC group so that no group is left listing a
        // removed entity.
        VillageNPCGroupManager.removeFromAllGroups(level, r.m_20148_());
        r.m_142687_(Entity.RemovalReason.DISCARDED);
    }

    private static void creditSale(VillageFaction faction) {
        creditIncome(faction, VRConfig.COMMON.POPULATION_SELL_VALUE.get());
    }

    /** Credits a payout: the expansion fraction to the expansion fund, the rest to the treasury and the
     *  construction fraction on top to the construction fund, each under its cap. */
    public static void creditIncome(VillageFaction faction, int value) {
        // A zero or negative payout changes nothing.
        if (value <= 0) return;
        double expFrac = VRConfig.COMMON.EXPANSION_INCOME_FRACTION.get();
        double consFrac = VRConfig.COMMON.CONSTRUCTION_INCOME_FRACTION.get();
        // Example: a value of 100, an expansion fraction of 0.2 and a construction fraction of 0.1
        // give 20 to expansion, 80 to the economy and 10 to construction. That credits 110 in
        // total, because construction is not taken out of the payout.
        int toExp = (int) Math.round(value * expFrac);
        int toCons = (int) Math.round(value * consFrac);
        // Clamped at 0 so that an expansion fraction above 1 cannot subtract from the economy.
        int toEcon = Math.max(0, value - toExp);
        // Math.min against the max also pulls a balance that is already above its max down to that
        // max.
        faction.economyPoints = Math.min(
                faction.economyPoints + toEcon,
                VRConfig.COMMON.MAX_ECONOMY_POINTS.get());
        faction.expansionPoints = Math.min(
                faction.expansionPoints + toExp,
                VRConfig.COMMON.MAX_EXPANSION_POINTS.get());
        faction.constructionPoints = Math.min(
                faction.constructionPoints + toCons,
                VRConfig.COMMON.MAX_CONSTRUCTION_POINTS.get());
    }

    /**
     * Returns the recruits inside the village box that may be moved or sold. Recruits with special
     * roles, owners or the garrison leadership are filtered out.
     */
    private static List<AbstractRecruitEntity> loadedRecruits(ServerLevel level, String factionId, BlockPos center) {
        // The garrison is searched for within 24 blocks of the center. If none is found, there is
        // no leader to protect.
        VillageNPCGroupManager.NPCGroup garrison =
            VillageNPCGroupManager.findVillageGroupNear(level, factionId, center, 24.0);
        UUID leaderUuid = garrison != null ? garrison.leader : null;
        return level.m_6443_(AbstractRecruitEntity.class, boxAround(level, center), r -> {
            if (r == null || !r.m_6084_()) return false;
            // Skip attackers, settlers, commanders, factory guards, non-soldier recruits,
            // player-owned recruits and the garrison leader.
            if (r.getPersistentData().m_128471_("VR_Attacker")) return false;
            if (r.getPersistentData().m_128471_("VR_Settler"))  return false;
            if (r.getPersistentData().m_128471_("VR_Commander")) return false;
            if (FactoryGuards.isGuard(r)) return false;
            if (VillageNPCGroupManager.isNonSoldierRecruit(r)) return false;
            if (FactionTargeting.realOwnerOf(r) != null) return false;
            if (leaderUuid != null && leaderUuid.equals(r.m_20148_())) return false;
            // Only recruits whose team name equals the faction id pass. A recruit with no team is
            // excluded.
            Team t = level.m_6188_().m_83500_(r.m_6302_());
            return t != null && factionId.equals(t.m_5758_());
        });
    }
}
