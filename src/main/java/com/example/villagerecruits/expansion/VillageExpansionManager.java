package com.example.villagerecruits.expansion;

import com.example.villagerecruits.ModBlocks;
import com.example.villagerecruits.assessment.FactionAssessment;
import com.example.villagerecruits.assessment.FactionAssessmentManager;
import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.VillageExpansionData;
import com.example.villagerecruits.data.VillageExpansionData.Pending;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.economy.AbstractRecruit;
import com.example.villagerecruits.economy.VillageSpecialization;
import com.example.villagerecruits.faction.PlayerAutoOrders;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.network.VRQueries;
import com.example.villagerecruits.sky.SkyVillages;
import com.example.villagerecruits.structures.RoadTaskAsync;
import com.example.villagerecruits.structures.cityplan.CityRoadPlanner;
import com.example.villagerecruits.util.VRSpawnChunks;
import com.example.villagerecruits.util.VRWorldBorder;
import com.example.villagerecruits.world.PlayerSimulationRange;
import com.example.villagerecruits.world.RemoteTowerActivation;
import com.mojang.datafixers.util.Either;
import com.talhanation.recruits.ClaimEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "village_recruits")
public class VillageExpansionManager {

    private static final boolean DEBUG = false;

    // Ticket that keeps the target chunk loaded while the village is placed.
    private static final TicketType<ChunkPos> EXPANSION_PLACEMENT =
            TicketType.m_9462_("village_recruits_expansion_placement", Comparator.comparingLong(ChunkPos::m_45588_));
    // Ticket that loads the chunks around a pending site.
    private static final TicketType<ChunkPos> EXPANSION_FOOTPRINT =
            TicketType.m_9462_("village_recruits_expansion_footprint", Comparator.comparingLong(ChunkPos::m_45588_));
    private static final int EXPANSION_FOOTPRINT_DISTANCE = 1;

    // Automatic site selection runs asynchronously, one candidate chunk at a time.
    private static final int START_INTERVAL = 200; // 10s
    private static final int SPOT_ATTEMPTS = 24;
    private static final int MIN_LOADED_SETTLERS = 4;
    /** Successful start: don't even look again for this long. */
    private static final long ATTEMPT_COOLDOWN = 1200L; // 60s
    /** After a search starts, no faction starts another one within this long. */
    private static final long GLOBAL_SEARCH_COOLDOWN = 600L; // 30s
    private static long nextGlobalSearch = 0;
    /** Consecutive failed attempts (no party / no spot) before backing off the faction. */
    private static final int MAX_FAILED_ATTEMPTS = 3;
    private static final long FAILED_BACKOFF = 12000L; // 10 min

    // announce pending expansions at most every 10 seconds
    private static final long NOTIFY_INTERVAL = 200L;

    private static int tickCounter = 0;

    private static boolean running = false;
    private static final Map<String, Long> NEXT_ATTEMPT = new HashMap<>();
    private static final Map<String, Integer> FAILED_ATTEMPTS = new HashMap<>();
    private static SettleSearch activeSearch;
    /** Clears all scheduling state and any running search. */
    public static void reset() {
        NEXT_ATTEMPT.clear();
        FAILED_ATTEMPTS.clear();
        nextGlobalSearch = 0;
        activeSearch = null;
    }

    /** [settlerFracMin, settlerFracMax] — share of the spare men committed as settlers.
     *  Near an enemy the fraction approaches the maximum; in safe terrain, the minimum. */
    private static final double SETTLER_FRAC_MIN = 0.20;
    private static final double SETTLER_FRAC_MAX = 0.35;
    /** Distance from the nearest enemy centre (blocks) below which to send SETTLER_FRAC_MAX
     *  and above which to send SETTLER_FRAC_MIN (linear interpolation between the two). */
    private static final double SETTLER_NEAR = 200.0;
    private static final double SETTLER_FAR = 800.0;

    @SubscribeEvent
    public static void onServerTick(net.minecraftforge.event.TickEvent.ServerTickEvent event) {
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END) return;
        // Reentrancy guard.
        if (running) return;
        running = true;
        try {
            ServerLevel overworld = event.getServer().m_129783_();
            if (overworld == null) return;

            processCompletions(overworld);
            // A running search is dropped when expansion gets disabled.
            if (activeSearch != null) {
                if (!VRConfig.COMMON.EXPANSION_ENABLED.get()) {
                    activeSearch = null;
                } else {
                    tickAutomaticSearch(overworld);
                }
            }
            if (!VRConfig.COMMON.EXPANSION_ENABLED.get()) return;
            tickCounter++;
            if (activeSearch == null && tickCounter % START_INTERVAL == 0) {
                tryStartExpansions(overworld);
            }
        } finally {
            running = false;
        }
    }

    /** Actual cost of the next expansion for a faction: the base cost (expansionCost), multiplied
     *  by expansionCostGrowth^(centersOwned-1) once the faction owns more than one centre,
     *  capped at Integer.MAX_VALUE to prevent overflow. */
    public static int expansionCostFor(VillageFaction faction) {
        int base = VRConfig.COMMON.EXPANSION_COST.get();
        double growth = VRConfig.COMMON.EXPANSION_COST_GROWTH.get();
        if (faction == null || growth <= 1.0) return base;
        int owned = VillageFactionManager.getAllCentersOfFaction(faction).size();
        if (owned <= 1) return base;
        double scaled = (double) base * Math.pow(growth, owned - 1);
        if (!(scaled > 0) || scaled >= Integer.MAX_VALUE) return Integer.MAX_VALUE;
        return (int) Math.min((long) Integer.MAX_VALUE, Math.round(scaled));
    }

    private static void tryStartExpansions(ServerLevel level) {
        int minMembers = VRConfig.COMMON.EXPANSION_MIN_MEMBERS.get();
        int maxCenters = VRConfig.COMMON.EXPANSION_MAX_CENTERS.get();
        VillageExpansionData expData = VillageExpansionData.get(level);
        long now = level.m_46467_();
        if (now < nextGlobalSearch) return;

        Collection<BlockPos> allCenters = centersAndPendingSites(level);

        List<VillageFaction> factions = new ArrayList<>(VillageFactionManager.getAllFactions());
        Collections.shuffle(factions, new Random());

        for (VillageFaction faction : factions) {
            if (faction == null || faction.id == null) continue;
            boolean playerFaction = !VillageFactionManager.isAiVillageFaction(faction.id);
            if (faction.id.startsWith("village_rebel_")) continue;
            if (SkyVillages.groundSettlementsLeft(faction) <= 0 || !SkyVillages.maySettleGround(faction)) continue;

            int cost = expansionCostFor(faction);
            if (faction.expansionPoints < cost) continue;
            if (expData.hasPendingFor(faction.id)) continue;
            if (now < NEXT_ATTEMPT.getOrDefault(faction.id, 0L)) continue;

            FactionAssessment self = FactionAssessmentManager.get(faction.id);
            if (VRConfig.COMMON.EXPANSION_REQUIRE_SAFE.get()) {
                if (self == null) continue;
                if (self.threatLevel > VRConfig.COMMON.EXPANSION_MAX_THREAT.get()) continue;
            }
            if (maxCenters > 0) {
                int centersCount = VillageClaimIntegration.countCentersForFaction(level, faction.id);
                if (centersCount >= maxCenters) continue;
            }

            BlockPos origin = pickExpansionOrigin(level, faction, minMembers, playerFaction);
            if (origin == null) continue;

            List<BlockPos> enemyCenters = collectEnemyCenters(self);
            NEXT_ATTEMPT.put(faction.id, now + ATTEMPT_COOLDOWN);
            nextGlobalSearch = now + GLOBAL_SEARCH_COOLDOWN;
            // The search runs over the following ticks, loading at most one candidate chunk at a time.
            activeSearch = new SettleSearch(faction.id, origin, allCenters, enemyCenters);
            return;
        }
    }

    /** A faction attempt failed (no party / no spot): back off, but only after
     *  MAX_FAILED_ATTEMPTS consecutive ones. */
    private static void noteFailedAttempt(String factionId, long now) {
        int fails = FAILED_ATTEMPTS.merge(factionId, 1, Integer::sum);
        if (fails >= MAX_FAILED_ATTEMPTS) {
            NEXT_ATTEMPT.put(factionId, now + FAILED_BACKOFF);
            FAILED_ATTEMPTS.remove(factionId);
        }
    }

    /**
     * Forces an expansion for the faction, without charging the expansion cost.
     * If {@code immediate} is {@code true}, the expansion completes at the end of the same command,
     * without waiting for EXPANSION_DELAY_TICKS.
     *
     * It returns {@code true} if the expansion was planned (or completed, if immediate). */
    public static boolean forceExpansionForFaction(ServerLevel level, VillageFaction faction, boolean immediate, java.util.function.Consumer<String> debug) {
        if (faction == null) { debug.accept("No faction provided."); return false; }
        debug.accept("Forcing expansion for faction '" + faction.id + "' (immediate=" + immediate + ").");

        BlockPos origin = pickExpansionOrigin(level, faction, 1, false);
        if (origin == null) debug.accept("No village of this faction has men to spare (soldiers above settlerGarrisonKeep + villagers above conscriptionKeepVillagers); falling back to the capital.");
        if (origin == null) origin = faction.center;
        if (origin == null) { debug.accept("No origin (patrolCenter/center) available: cannot expand."); return false; }
        debug.accept("Expansion origin: " + origin + ".");

        Collection<BlockPos> allCenters = centersAndPendingSites(level);
        FactionAssessment self = FactionAssessmentManager.get(faction.id);
        List<BlockPos> enemyCenters = collectEnemyCenters(self);
        debug.accept("Existing centers: " + allCenters.size() + ", known enemy centers: " + enemyCenters.size() + ".");

        debug.accept("Searching for a valid settlement spot (may generate chunks)...");
        BlockPos spot = findSettleSpot(level, origin, allCenters, enemyCenters);
        if (spot == null) {
            debug.accept("No valid spot found (try increasing the search radius or moving).");
            return false;
        }
        debug.accept("Spot found: " + spot + ".");

        // If the origin has no men to spare, a forced expansion proceeds WITHOUT
        // settlers (raise returns an empty list).
        int want = Math.max(4, VRConfig.COMMON.EXPANSION_MIN_SETTLERS.get());
        List<AbstractRecruit> party = SettlerParty.raise(level, faction, origin, want);
        debug.accept("Settlers raised on paper: " + party.size() + " (garrison left: " + VRQueries.countRecruitsAtCenter(level, faction.id, origin) + ", villagers left: " + faction.getLedgerPop(origin) + ").");
        if (party.isEmpty()) debug.accept("WARNING: no settlers could be raised - the origin has " + SettlerParty.spareMen(level, faction, origin) + " men to spare (soldiers above settlerGarrisonKeep + villagers above conscriptionKeepVillagers). Continuing anyway (forced command), but the site will have nobody to defend it.");

        if (immediate) {
            // Expansion completes immediately; the party moves into the new village.
            Pending p = new Pending(faction.id, spot, level.m_46467_());
            SettlerParty.board(p, party);
            completeExpansion(level, p);
            debug.accept("Expansion COMPLETED immediately: new tower/village @ " + spot + ".");
        } else {
            long ready = level.m_46467_() + VRConfig.COMMON.EXPANSION_DELAY_TICKS.get();
            VillageExpansionData expData = VillageExpansionData.get(level);
            Pending p = new Pending(faction.id, spot, ready);
            SettlerParty.board(p, party);
            expData.pending.add(p);
            expData.m_77762_();
            notifyNearbyCountdown(level, p);
            debug.accept("Expansion planned: completion at gametime " + ready + " (in ~" + (VRConfig.COMMON.EXPANSION_DELAY_TICKS.get()/20) + "s).");
            debug.accept("Settlers stay ON PAPER until a player is within " + VRConfig.COMMON.EXPANSION_SETTLER_REVEAL_RADIUS.get() + " blocks of the site. Use /vrexpansions to watch them appear and disappear.");
        }
        return true;
    }

    /**
     * Sends settlers to found a village at the supplied spot, with the default settler count.
     * Returns true if the settlers were dispatched.
     */
    public static boolean expandToSpot(ServerLevel level, VillageFaction faction, BlockPos chosenSpot, java.util.function.Consumer<String> debug) {
        return expandToSpot(level, faction, chosenSpot, 0, debug);
    }

    /**
     * SPOT BUILD — same as above, but with an explicit settler count; a count of 0 or less uses
     * the configured minimum. Validates the spot (border, spawn chunks, spacing, terrain, claims),
     * raises the settlers, charges the expansion cost and schedules the founding after
     * EXPANSION_DELAY_TICKS.
     */
    public static boolean expandToSpot(ServerLevel level, VillageFaction faction, BlockPos chosenSpot, int commandedSettlers, java.util.function.Consumer<String> debug) {
        if (faction == null || chosenSpot == null) { debug.accept("Invalid build request."); return false; }

        // Economy: refuse when the faction cannot pay.
        int cost = expansionCostFor(faction);
        if (faction.expansionPoints < cost) {
            debug.accept("Not enough expansion funds to build a village (need " + cost + ", have " + faction.expansionPoints + ").");
            return false;
        }

        int x = chosenSpot.m_123341_();
        int z = chosenSpot.m_123343_();

        // Outside-the-border protection.
        if (!VRWorldBorder.canFoundVillage(level, x, z)) {
            debug.accept("That spot is outside the world border (a village needs room to grow inside it).");
            return false;
        }
        // World-spawn protection.
        if (!VRSpawnChunks.canFoundVillage(level, x, z)) {
            debug.accept("That spot is inside the world spawn chunks, where no village can be founded.");
            return false;
        }

        // Load the target chunk so the checks below see real terrain.
        level.m_6325_(x >> 4, z >> 4);

        // Anti-spam: minimum distance to any existing centre (all factions)
        // and to villages already under construction via expansion.
        int minDist = VRConfig.COMMON.EXPANSION_MIN_DISTANCE.get();
        long minDistSq = (long) minDist * minDist;
        for (BlockPos c : VillageClaimIntegration.getAllCentersWithFactions(level).keySet()) {
            long dx = x - c.m_123341_(), dz = z - c.m_123343_();
            if (dx * dx + dz * dz < minDistSq) {
                debug.accept("Too close to an existing village (min " + minDist + " blocks).");
                return false;
            }
        }
        for (VillageExpansionData.Pending pend : VillageExpansionData.get(level).pending) {
            if (pend.target == null) continue;
            long dx = x - pend.target.m_123341_(), dz = z - pend.target.m_123343_();
            if (dx * dx + dz * dz < minDistSq) {
                debug.accept("Too close to a village under construction (min " + minDist + " blocks).");
                return false;
            }
        }
        VillageSiteSpacing.Refusal refusal = VillageSiteSpacing.refuseTower(
                level, new BlockPos((x >> 4) * 16 + 8, 64, (z >> 4) * 16 + 8), false);
        if (refusal != null) {
            debug.accept("A village cannot be founded there: " + refusal.describe() + ".");
            return false;
        }

        // Validation: exposed land, no water/lava, hard support
        int y = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z);
        BlockPos ground = new BlockPos(x, y - 1, z);
        BlockState gs = level.m_8055_(ground);
        if (!gs.m_60819_().m_76178_()) { debug.accept("That spot is in water or lava."); return false; }
        if (!gs.m_60783_(level, ground, Direction.UP)) { debug.accept("That spot has no solid ground to build on."); return false; }

        // Claim check: refuse if any claim lies within 3 chunks of the spot.
        ChunkPos cp = new ChunkPos(new BlockPos(x, y, z));
        if (ClaimEvents.recruitsClaimManager != null) {
            for (int dx = -3; dx <= 3; dx++) {
                for (int dz = -3; dz <= 3; dz++) {
                    com.talhanation.recruits.world.RecruitsClaim existing =
                            ClaimEvents.recruitsClaimManager.getClaim(new ChunkPos(cp.f_45578_ + dx, cp.f_45579_ + dz));
                    if (existing != null) {
                        debug.accept("That area is already claimed by " + existing.getOwnerFactionStringID() + ".");
                        return false;
                    }
                }
            }
        }

        // Settlers come from the faction's nearest centre, or from the capital.
        BlockPos buildPos = new BlockPos(x, y, z);
        BlockPos origin = VillageFactionManager.getNearestCenterOfFaction(level, faction, buildPos);
        if (origin == null) origin = faction.center;
        int want = commandedSettlers > 0 ? commandedSettlers : Math.max(4, VRConfig.COMMON.EXPANSION_MIN_SETTLERS.get());
        java.util.List<AbstractRecruit> party = SettlerParty.raise(level, faction, origin, want);
        if (party.isEmpty()) {
            debug.accept("No settlers could be raised: the village has no men to spare (soldiers above settlerGarrisonKeep + villagers above conscriptionKeepVillagers). Build cancelled (no money spent).");
            return false;
        }
        faction.expansionPoints -= cost;
        com.example.villagerecruits.data.VillageFactionSaveData.get(level).m_77762_();
        long ready = level.m_46467_() + VRConfig.COMMON.EXPANSION_DELAY_TICKS.get();
        VillageExpansionData expData = VillageExpansionData.get(level);
        Pending p = new Pending(faction.id, buildPos, ready);
        SettlerParty.board(p, party);
        expData.pending.add(p);
        expData.m_77762_();
        notifyNearbyCountdown(level, p);
        long seconds = VRConfig.COMMON.EXPANSION_DELAY_TICKS.get() / 20L;
        debug.accept("Settlers dispatched (" + party.size() + "). The village will be founded in ~" + seconds + "s unless the settlers are killed (cost " + cost + ", expansion funds left " + faction.expansionPoints + ").");
        return true;
    }

    // ---------------- EXPANSION COMPLETION MANAGEMENT ----------------

    private static void processCompletions(ServerLevel level) {
        VillageExpansionData expData = VillageExpansionData.get(level);
        if (expData.pending.isEmpty()) return;
        long now = level.m_46467_();
        boolean changed = false;

        for (Pending p : List.copyOf(expData.pending)) {
            if (SettlerParty.wipedOut(level, p)) {
                // All settlers are gone: the expansion is dropped.
                releaseExpansionFootprint(level, p);
                announceFailure(level, p);
                expData.pending.remove(p);
                changed = true;
                continue;
            }

            boolean footprintReady = maintainExpansionFootprint(
                    level, p, now >= p.readyTime || PlayerSimulationRange.contains(level, p.target));

            // Countdown: tick the party and publish the remaining time.
            if (now < p.readyTime) {
                if (SettlerParty.tick(level, p)) changed = true;
                if (now - p.lastNotifyTick >= NOTIFY_INTERVAL) {
                    p.lastNotifyTick = now;
                    notifyNearbyCountdown(level, p);
                }
                continue;
            }

            // Complete only once the chunks around the site are loaded.
            if (!footprintReady) continue;

            try {
                completeExpansion(level, p);
                expData.pending.remove(p);
                changed = true;
            } finally {
                releaseExpansionFootprint(level, p);
            }
        }

        if (changed) expData.m_77762_();
    }

    /**
     * Adds or removes the ticket that loads the chunks around a pending site. Returns true only
     * when the ticket is needed and all chunks of the footprint are loaded.
     */
    private static boolean maintainExpansionFootprint(ServerLevel level, Pending p, boolean needed) {
        ChunkPos center = new ChunkPos(p.target);
        if (!needed) {
            level.m_7726_().m_8438_(EXPANSION_FOOTPRINT, center, EXPANSION_FOOTPRINT_DISTANCE, center);
            return false;
        }
        level.m_7726_().m_8387_(EXPANSION_FOOTPRINT, center, EXPANSION_FOOTPRINT_DISTANCE, center);
        for (int dx = -EXPANSION_FOOTPRINT_DISTANCE; dx <= EXPANSION_FOOTPRINT_DISTANCE; dx++) {
            for (int dz = -EXPANSION_FOOTPRINT_DISTANCE; dz <= EXPANSION_FOOTPRINT_DISTANCE; dz++) {
                if (level.m_7726_().m_7131_(center.f_45578_ + dx, center.f_45579_ + dz) == null) return false;
            }
        }
        return true;
    }

    private static void releaseExpansionFootprint(ServerLevel level, Pending p) {
        ChunkPos center = new ChunkPos(p.target);
        level.m_7726_().m_8438_(EXPANSION_FOOTPRINT, center, EXPANSION_FOOTPRINT_DISTANCE, center);
    }

    /**  Completes a successful expansion.
     * Defensive: if the tower cannot be raised (e.g., spawner spot already occupied
     * by a player construction), rolls back the claim and centre entry that were made.
     * The costs already paid are not refunded.*/
    private static void completeExpansion(ServerLevel level, Pending p) {
        VillageFaction faction = VillageFactionManager.getFaction(p.factionID);
        if (faction == null) return; // faction eliminated midway: nothing to do

        BlockPos target = p.target;
        ChunkPos cp = new ChunkPos(target);
        level.m_7726_().m_8387_(EXPANSION_PLACEMENT, cp, 1, cp);
        try {
            // The village is founded at the centre of the target chunk.
            int cx = cp.f_45578_ * 16 + 8;
            int cz = cp.f_45579_ * 16 + 8;
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, cx, cz);
            BlockPos centerPos = new BlockPos(cx, y, cz);

            // Border and spawn rules are checked again before anything is claimed.
            if (!VRWorldBorder.canFoundVillage(level, cx, cz)) { returnParty(level, p, faction); return; }
            if (!VRSpawnChunks.canFoundVillage(level, cx, cz)) { returnParty(level, p, faction); return; }

            // The site may have become unusable (e.g. another tower nearby) while waiting.
            VillageSiteSpacing.Refusal refusal = VillageSiteSpacing.refuseTower(level, centerPos, true);
            if (refusal != null) { returnParty(level, p, faction); return; }

            // 1) create the claim at the centre
            boolean claimed = VillageClaimIntegration.createVillageClaimAt(level, faction, centerPos);
            if (!claimed) { returnParty(level, p, faction); return; } // claim refused: no centre added

            faction.addCenterIfAbsent(centerPos);
            com.example.villagerecruits.data.VillageCenterOwnershipData.get(level).setOwner(centerPos, p.factionID);
            VillageSpecialization.onFounded(level, faction, centerPos);
            com.example.villagerecruits.data.VillageFactionSaveData.get(level).m_77762_();

            // 2) place the tower block and activate it
            level.m_7731_(centerPos, ModBlocks.TOWER_SPAWNER.get().m_49966_(), 3);
            com.example.villagerecruits.blocks.TowerSpawnerBlockEntity.markManualPlacement(level, centerPos);

            BlockPos raised = null;
            if (level.m_7702_(centerPos) instanceof com.example.villagerecruits.blocks.TowerSpawnerBlockEntity be) {
                raised = com.example.villagerecruits.blocks.TowerSpawnerBlockEntity.activate(level, centerPos, be);
            }
            if (raised == null) {
                // activation failed: roll back by removing the claim (best-effort) and the centre.
                try {
                    VillageClaimIntegration.removeClaim(level, VillageClaimIntegration.getClaimAt(level, centerPos));
                } catch (RuntimeException ignored) { }
                faction.additionalCenters.removeIf(c -> c != null && com.example.villagerecruits.faction.VillageFaction.centerKey(c) == com.example.villagerecruits.faction.VillageFaction.centerKey(centerPos));
                if (faction.center != null && com.example.villagerecruits.faction.VillageFaction.centerKey(faction.center) == com.example.villagerecruits.faction.VillageFaction.centerKey(centerPos)) {
                    faction.center = null;
                }
                com.example.villagerecruits.data.VillageCenterOwnershipData.get(level).setOwner(centerPos, null);
                com.example.villagerecruits.data.VillageFactionSaveData.get(level).m_77762_();
                returnParty(level, p, faction);
                return;
            }

            // 3) roads: a flattened road task, or a standalone cross.
            if (VRConfig.COMMON.ROADS_FLATTEN_TERRAIN.get()) {
                RoadTaskAsync.enqueueRoad(level, centerPos.m_7494_());
            } else {
                CityRoadPlanner.layStandaloneCross(level, centerPos, p.factionID);
            }

            // 4) the party moves into the new village.
            VillageExpansionData expData = VillageExpansionData.get(level);
            SettlerParty.handOver(level, p, faction, centerPos);
            expData.m_77762_();
        } finally {
            level.m_7726_().m_8438_(EXPANSION_PLACEMENT, cp, 1, cp);
        }
    }

    /** The founding could not go ahead: the party moves back into the faction's nearest village. */
    private static void returnParty(ServerLevel level, Pending p, VillageFaction faction) {
        BlockPos home = VillageFactionManager.getNearestCenterOfFaction(level, faction, p.target);
        if (home == null) home = faction.center;
        if (home != null) SettlerParty.handOver(level, p, faction, home);
        VillageExpansionData.get(level).m_77762_();
    }

    /** Centres already occupied + destinations of villages under construction: avoids
     *  duplicate search on the same chunk. */
    private static List<BlockPos> centersAndPendingSites(ServerLevel level) {
        List<BlockPos> out = new ArrayList<>(VillageClaimIntegration.getAllCentersWithFactions(level).keySet());
        for (Pending p : VillageExpansionData.get(level).pending) {
            if (p.target != null) out.add(p.target);
        }
        return out;
    }

    private static List<BlockPos> collectEnemyCenters(FactionAssessment self) {
        List<BlockPos> result = new ArrayList<>();
        if (self == null) return result;
        for (String enemyID : self.enemies) {
            FactionAssessment def = FactionAssessmentManager.get(enemyID);
            if (def != null) result.addAll(def.centers);
        }
        return result;
    }

    /** Advances the one active non-blocking site search by at most one async load request per
     *  game tick and starts a settler expedition as soon as the search selects one site. */
    private static void tickAutomaticSearch(ServerLevel level) {
        SettleSearch search = activeSearch;
        if (search == null || !search.advance(level)) return;
        activeSearch = null;
        long now = level.m_46467_();
        BlockPos spot = search.result;
        if (spot == null) {
            noteFailedAttempt(search.factionId, now);
            return;
        }

        VillageFaction faction = VillageFactionManager.getFaction(search.factionId);
        VillageExpansionData expData = VillageExpansionData.get(level);
        if (faction == null || expData.hasPendingFor(search.factionId)) return;

        if (faction.id.startsWith("village_rebel_")) return;
        if (SkyVillages.groundSettlementsLeft(faction) <= 0 || !SkyVillages.maySettleGround(faction)) return;

        int minMembers = VRConfig.COMMON.EXPANSION_MIN_MEMBERS.get();
        boolean playerFaction = !VillageFactionManager.isAiVillageFaction(faction.id);
        if (playerFaction && !PlayerAutoOrders.isExpandEnabled(level, search.origin)) return;
        if (VRQueries.countRecruitsAtCenter(level, faction.id, search.origin) < minMembers) return;

        FactionAssessment self = FactionAssessmentManager.get(faction.id);
        if (VRConfig.COMMON.EXPANSION_REQUIRE_SAFE.get()
                && (self == null || self.threatLevel > VRConfig.COMMON.EXPANSION_MAX_THREAT.get())) return;

        int maxCenters = VRConfig.COMMON.EXPANSION_MAX_CENTERS.get();
        if (maxCenters > 0
                && VillageClaimIntegration.countCentersForFaction(level, faction.id) >= maxCenters) return;

        int cost = expansionCostFor(faction);
        if (faction.expansionPoints < cost) return;

        // Re-check the spot against current data; things may have changed while the chunk loaded.
        BlockPos currentSpot = evaluateLoadedCandidate(
                level, spot.m_123341_(), spot.m_123343_(), centersAndPendingSites(level));
        if (currentSpot == null) {
            noteFailedAttempt(faction.id, now);
            return;
        }

        List<BlockPos> currentEnemies = collectEnemyCenters(self);
        int autoSettlers = autoSettlerCount(level, faction, search.origin, currentSpot, currentEnemies);
        List<AbstractRecruit> party = SettlerParty.raise(level, faction, search.origin, autoSettlers);
        if (party.size() < Math.max(4, VRConfig.COMMON.EXPANSION_MIN_SETTLERS.get())) {
            SettlerParty.disband(level, faction, search.origin, party);
            noteFailedAttempt(faction.id, now);
            return;
        }

        FAILED_ATTEMPTS.remove(faction.id);
        faction.expansionPoints -= cost;
        com.example.villagerecruits.data.VillageFactionSaveData.get(level).m_77762_();
        long ready = now + VRConfig.COMMON.EXPANSION_DELAY_TICKS.get();
        Pending pending = new Pending(faction.id, currentSpot, ready);
        SettlerParty.board(pending, party);
        expData.pending.add(pending);
        expData.m_77762_();
        notifyNearbyCountdown(level, pending);
    }

    /**
     * Checks on a candidate that need no chunk loading: distance to other centres, nearby unused
     * natural towers, already generated chunks, world border and spawn chunks.
     */
    private static boolean candidateBeforeChunk(
            ServerLevel level, int x, int z, Collection<BlockPos> allCenters) {
        int minDist = VRConfig.COMMON.EXPANSION_MIN_DISTANCE.get();
        long minDistSq = (long) minDist * minDist;
        for (BlockPos center : allCenters) {
            long dx = x - center.m_123341_();
            long dz = z - center.m_123343_();
            if (dx * dx + dz * dz < minDistSq) return false;
        }
        // An unused natural tower nearby blocks the site.
        ChunkPos towerBlocker = VillageSiteSpacing.nearestUnusedNaturalTower(level, x, z, minDist);
        if (towerBlocker != null) {
            // Queue the blocking tower for priority activation.
            RemoteTowerActivation.queuePriorityTower(level, towerBlocker);
            return false;
        }
        // Skip chunks already listed as generated.
        if (VillageFactionSaveData.get(level).generatedChunks.contains((x >> 4) + "," + (z >> 4))) return false;
        return VRWorldBorder.canFoundVillage(level, x, z)
                && VRSpawnChunks.canFoundVillage(level, x, z);
    }

    /** Evaluates a candidate after its real chunk has been loaded: the column is sampled from
     * the world heightmap and the supporting block must be solid and free of fluid. */
    private static BlockPos evaluateLoadedCandidate(
            ServerLevel level, int x, int z, Collection<BlockPos> allCenters) {
        if (!candidateBeforeChunk(level, x, z, allCenters)) return null;
        if (level.m_7726_().m_7131_(x >> 4, z >> 4) == null) return null;
        BlockPos center = new BlockPos((x >> 4) * 16 + 8, 64, (z >> 4) * 16 + 8);
        if (VillageSiteSpacing.refuseTower(level, center, false) != null) return null;
        int y = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z);
        BlockPos ground = new BlockPos(x, y - 1, z);
        BlockState state = level.m_8055_(ground);
        if (!state.m_60819_().m_76178_() || !state.m_60783_(level, ground, Direction.UP)) return null;
        return new BlockPos(x, y, z);
    }

    /** Starts a chunk's world-gen pipeline without waiting, then observes its outcome later. */
    private static CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> requestFullChunk(
            ServerLevel level, int chunkX, int chunkZ) {
        return CompletableFuture.supplyAsync(
                        () -> level.m_7726_().m_8431_(chunkX, chunkZ, ChunkStatus.f_62326_, true))
                .thenCompose(future -> future);
    }

    private static final class SettleSearch {
        final String factionId;
        final BlockPos origin;
        final List<BlockPos> allCenters;
        final List<BlockPos> enemyCenters;
        final int minDist;
        final int searchRadius;
        final Double preferredAngle;
        int attempts;
        int validFound;
        int candidateX;
        int candidateZ;
        BlockPos best;
        double bestScore = Double.NEGATIVE_INFINITY;
        BlockPos result;
        CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> waiting;

        SettleSearch(String factionId, BlockPos origin, Collection<BlockPos> allCenters,
                     List<BlockPos> enemyCenters) {
            this.factionId = factionId;
            this.origin = origin.m_7949_();
            this.allCenters = new ArrayList<>(allCenters);
            this.enemyCenters = enemyCenters == null ? List.of() : new ArrayList<>(enemyCenters);
            this.minDist = VRConfig.COMMON.EXPANSION_MIN_DISTANCE.get();
            int configuredRadius = VRConfig.COMMON.EXPANSION_SEARCH_RADIUS.get();
            this.searchRadius = configuredRadius <= minDist ? minDist + 200 : configuredRadius;
            this.preferredAngle = safeDirection(origin, this.enemyCenters);
        }

        boolean advance(ServerLevel level) {
            if (waiting != null) {
                if (!waiting.isDone()) return false;
                boolean loaded = false;
                try {
                    Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure> answer = waiting.join();
                    loaded = answer.left().isPresent();
                } catch (RuntimeException ignored) {
                    // A failed or cancelled load rejects the candidate.
                }
                waiting = null;
                if (loaded) {
                    BlockPos spot = evaluateLoadedCandidate(level, candidateX, candidateZ, allCenters);
                    if (spot != null) {
                        if (enemyCenters.isEmpty()) {
                            result = spot;
                            return true;
                        }
                        double score = nearestEnemyDistSq(spot.m_123341_(), spot.m_123343_(), enemyCenters);
                        if (score > bestScore) {
                            bestScore = score;
                            best = spot;
                        }
                        if (++validFound >= 4) {
                            result = best;
                            return true;
                        }
                    }
                }
            }

            while (attempts < SPOT_ATTEMPTS) {
                attempts++;
                double angle = preferredAngle != null
                        ? preferredAngle + (level.f_46441_.m_188500_() - 0.5) * 2.4
                        : level.f_46441_.m_188500_() * Math.PI * 2;
                double distance = minDist + level.f_46441_.m_188500_() * (searchRadius - minDist);
                candidateX = origin.m_123341_() + (int) Math.round(Math.cos(angle) * distance);
                candidateZ = origin.m_123343_() + (int) Math.round(Math.sin(angle) * distance);
                if (candidateBeforeChunk(level, candidateX, candidateZ, allCenters)) {
                    waiting = requestFullChunk(level, candidateX >> 4, candidateZ >> 4);
                    return false;
                }
            }
            result = best;
            return true;
        }
    }

    /**  Synchronous search for a settleable spot. Two stages:
     * 1) prefilter WITHOUT loading chunks: random candidate in the direction
     *    away from the enemy, beyond the minimum distance from all centres;
     * 2) only for candidates passing the prefilter, load the chunk and validate
     *    real terrain (hard support, no fluid).
     * If there is no known enemy, a free 360° scan is used.*/
    private static BlockPos findSettleSpot(ServerLevel level, BlockPos origin, Collection<BlockPos> allCenters,
                                           List<BlockPos> enemyCenters) {
        int minDist = VRConfig.COMMON.EXPANSION_MIN_DISTANCE.get();
        int searchRadius = VRConfig.COMMON.EXPANSION_SEARCH_RADIUS.get();
        if (searchRadius <= minDist) searchRadius = minDist + 200;
        long minDistSq = (long) minDist * minDist;

        Double preferredAngle = safeDirection(origin, enemyCenters);

        BlockPos best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        int validFound = 0;

        for (int attempt = 0; attempt < SPOT_ATTEMPTS; attempt++) {
            double angle;
            if (preferredAngle != null) {
                // Random deviation (about ±69°) around the safe direction.
                angle = preferredAngle + (level.f_46441_.m_188500_() - 0.5) * 2.4;
            } else {
                angle = level.f_46441_.m_188500_() * Math.PI * 2;
            }
            double dist = minDist + level.f_46441_.m_188500_() * (searchRadius - minDist);
            int x = origin.m_123341_() + (int) Math.round(Math.cos(angle) * dist);
            int z = origin.m_123343_() + (int) Math.round(Math.sin(angle) * dist);

            // Prefilter without loading chunks.
            boolean tooClose = false;
            for (BlockPos c : allCenters) {
                long dx = x - c.m_123341_(), dz = z - c.m_123343_();
                if (dx * dx + dz * dz < minDistSq) { tooClose = true; break; }
            }
            if (tooClose) continue;

            ChunkPos towerBlocker = VillageSiteSpacing.nearestUnusedNaturalTower(level, x, z, minDist);
            if (towerBlocker != null) {
                // Queue the blocking tower for priority activation.
                RemoteTowerActivation.queuePriorityTower(level, towerBlocker);
                continue;
            }

            // Skip chunks already listed as generated.
            if (VillageFactionSaveData.get(level).generatedChunks.contains((x >> 4) + "," + (z >> 4))) continue;
            if (!VRWorldBorder.canFoundVillage(level, x, z)) continue; // outside the border
            // World-spawn-area candidate: do not load its chunk.
            if (!VRSpawnChunks.canFoundVillage(level, x, z)) continue;
            level.m_6325_(x >> 4, z >> 4);

            // Tower spacing rules.
            BlockPos candidateCentre = new BlockPos((x >> 4) * 16 + 8, 64, (z >> 4) * 16 + 8);
            if (VillageSiteSpacing.refuseTower(level, candidateCentre, false) != null) continue;

            // Hard-ground validation (real terrain).
            int y = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z);
            BlockPos ground = new BlockPos(x, y - 1, z);
            BlockState gs = level.m_8055_(ground);
            if (!gs.m_60819_().m_76178_()) continue;
            if (!gs.m_60783_(level, ground, Direction.UP)) continue;

            if (enemyCenters == null || enemyCenters.isEmpty()) {
                return new BlockPos(x, y, z); // no clear enemy: the first valid one
            }

            double score = nearestEnemyDistSq(x, z, enemyCenters);
            if (score > bestScore) {
                bestScore = score;
                best = new BlockPos(x, y, z);
            }
            if (++validFound >= 4) return best; // sample a few, keep the farthest
        }
        return best;
    }

    /** Safe direction (away from known enemies), or null if no enemy. */
    private static Double safeDirection(BlockPos origin, List<BlockPos> enemyCenters) {
        if (enemyCenters == null || enemyCenters.isEmpty()) return null;
        BlockPos nearest = null;
        double bestSq = Double.MAX_VALUE;
        for (BlockPos c : enemyCenters) {
            double d = c.m_123331_(origin);
            if (d < bestSq) { bestSq = d; nearest = c; }
        }
        if (nearest == null) return null;
        double dx = origin.m_123341_() - nearest.m_123341_();
        double dz = origin.m_123343_() - nearest.m_123343_();
        if (dx == 0 && dz == 0) return null;
        return Math.atan2(dz, dx);
    }

    /** Squared distance from (x,z) to the nearest known enemy centre; MAX_VALUE if none. */
    private static double nearestEnemyDistSq(int x, int z, List<BlockPos> enemyCenters) {
        if (enemyCenters == null || enemyCenters.isEmpty()) return Double.MAX_VALUE;
        double best = Double.MAX_VALUE;
        for (BlockPos c : enemyCenters) {
            double dx = x - c.m_123341_(), dz = z - c.m_123343_();
            double d = dx * dx + dz * dz;
            if (d < best) best = d;
        }
        return best;
    }

    /** Automatic settler count: a fraction of the SPARE men (above both floors:
     *  soldiers above settlerGarrisonKeep + villagers above conscriptionKeepVillagers),
     *  never below 4 when there are any spare men at all; 0 when there are none. */
    private static int autoSettlerCount(ServerLevel level, VillageFaction faction, BlockPos origin,
                                        BlockPos spot, List<BlockPos> enemyCenters) {
        int spare = SettlerParty.spareMen(level, faction, origin);
        if (spare <= 0) return 0;
        double frac = settlerFractionByProximity(spot, enemyCenters);
        int count = (int) Math.round(spare * frac);
        return Math.max(4, Math.min(count, spare));
    }

    /** Base origin: among the faction's centres, any with spare men above both floors (soldiers
     *  above settlerGarrisonKeep + villagers above conscriptionKeepVillagers) and at least a
     *  minimum founding group (4), a random one (load distribution). */
    private static BlockPos pickExpansionOrigin(ServerLevel level, VillageFaction faction, int minMembers,
                                                boolean playerFaction) {
        List<BlockPos> candidates = new ArrayList<>();
        for (BlockPos centre : VillageClaimIntegration.getCentersForFaction(level, faction.id)) {
            if (centre == null) continue;
            if (playerFaction && !PlayerAutoOrders.isExpandEnabled(level, centre)) continue;
            if (VRQueries.countRecruitsAtCenter(level, faction.id, centre) < minMembers) continue;
            if (SettlerParty.spareMen(level, faction, centre) < 4) continue;
            candidates.add(centre);
        }
        if (candidates.isEmpty()) return null;
        return candidates.get(level.f_46441_.m_188503_(candidates.size()));
    }

    /** Interpolates the fraction by distance from the nearest enemy: FRAC_MAX at SETTLER_NEAR,
     *  going down to FRAC_MIN at SETTLER_FAR (clamp at the extremes). No known enemy
     *  => FRAC_MIN. */
    private static double settlerFractionByProximity(BlockPos spot, List<BlockPos> enemyCenters) {
        if (enemyCenters == null || enemyCenters.isEmpty()) return SETTLER_FRAC_MIN;
        double nearest = Math.sqrt(nearestEnemyDistSq(spot.m_123341_(), spot.m_123343_(), enemyCenters));
        if (nearest <= SETTLER_NEAR) return SETTLER_FRAC_MAX;
        if (nearest >= SETTLER_FAR) return SETTLER_FRAC_MIN;
        double t = (nearest - SETTLER_NEAR) / (SETTLER_FAR - SETTLER_NEAR); // 0..1
        return SETTLER_FRAC_MAX - t * (SETTLER_FRAC_MAX - SETTLER_FRAC_MIN);
    }

    // ---------------- SETTLER MORTALITY ----------------

    /** A settler dies: it is struck from its party. When the last one falls, the
     *  expansion aborts (failExpansion: points consumed, nothing placed).
     *  ONLY listens to recruits flagged as settlers (VR_Settler). */
    @SubscribeEvent
    public static void onSettlerDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof AbstractRecruitEntity recruit)) return;
        if (recruit.m_9236_().m_5776_()) return;
        if (!recruit.getPersistentData().m_128471_("VR_Settler")) return;

        ServerLevel level = (ServerLevel) recruit.m_9236_();
        VillageExpansionData expData = VillageExpansionData.get(level);
        if (expData.pending.isEmpty()) return;

        java.util.UUID dead = recruit.m_20148_();
        Pending failed = null;
        boolean dirty = false;
        for (Pending p : expData.pending) {
            // Strike the settler from the party it belongs to; the expansion fails only
            // when the whole party is gone.
            if (!SettlerParty.strike(p, dead)) continue;
            dirty = true;
            if (SettlerParty.size(p) == 0) failed = p; // the party is wiped out
            break;
        }
        if (failed != null) failExpansion(level, failed);
        else if (dirty) expData.m_77762_();
    }

    /** The party is exterminated (last settler down). The expansion aborts: the points are not
     *  refunded. */
    private static void failExpansion(ServerLevel level, Pending p) {
        VillageExpansionData expData = VillageExpansionData.get(level);
        releaseExpansionFootprint(level, p);
        expData.pending.remove(p);
        expData.m_77762_();
        announceFailure(level, p);
    }

    /** Tells nearby players and the builder that the forming village fell. */
    private static void announceFailure(ServerLevel level, Pending p) {
        net.minecraft.network.chat.Component name = factionDisplayName(level, p.factionID);
        // Public, nearby: the whole region sees the disruption of the attempt.
        net.minecraft.network.chat.MutableComponent msg =
                net.minecraft.network.chat.Component.m_237113_("[Village] ")
                        .m_130940_(net.minecraft.ChatFormatting.GOLD)
                        .m_7220_(name)
                        .m_7220_(net.minecraft.network.chat.Component.m_237113_(
                                "'s new village at [")
                                .m_130940_(net.minecraft.ChatFormatting.GREEN))
                        .m_7220_(net.minecraft.network.chat.Component.m_237113_(
                                p.target.m_123341_() + ", " + p.target.m_123343_())
                                .m_130940_(net.minecraft.ChatFormatting.WHITE))
                        .m_7220_(net.minecraft.network.chat.Component.m_237113_(
                                "] has been stopped — all the settlers were killed.")
                                .m_130940_(net.minecraft.ChatFormatting.GREEN));
        notifyNearbyPlayers(level, p.target, msg);
        // Private, builder: their team receives the failure without the whole server.
        PlayerTeam team = level.m_6188_().m_83489_(p.factionID);
        if (team != null) {
            net.minecraft.network.chat.MutableComponent builderMsg =
                    net.minecraft.network.chat.Component.m_237113_("[Village] ")
                            .m_130940_(net.minecraft.ChatFormatting.GOLD)
                            .m_7220_(net.minecraft.network.chat.Component.m_237113_(
                                    "Your settlers at [").m_130940_(net.minecraft.ChatFormatting.RED))
                            .m_7220_(net.minecraft.network.chat.Component.m_237113_(
                                    p.target.m_123341_() + ", " + p.target.m_123343_())
                                    .m_130940_(net.minecraft.ChatFormatting.WHITE))
                            .m_7220_(net.minecraft.network.chat.Component.m_237113_(
                                    "] were wiped out. The new village was not founded.")
                                    .m_130940_(net.minecraft.ChatFormatting.RED));
            for (ServerPlayer sp : level.m_7654_().m_6846_().m_11314_()) {
                if (team.m_6809_().contains(sp.m_6302_())) sp.m_213846_(builderMsg);
            }
        }
    }

    // ---------------- DEFENSE NOTIFICATION ----------------

    /** Countdown notification to nearby players. */
    private static void notifyNearbyCountdown(ServerLevel level, Pending p) {
        long now = level.m_46467_();
        long remaining = p.readyTime - now;
        if (remaining <= 0) return;
        long seconds = remaining / 20L;
        Component name = factionDisplayName(level, p.factionID);
        net.minecraft.network.chat.MutableComponent msg = Component.m_237113_("[Village] ")
                .m_130940_(net.minecraft.ChatFormatting.GOLD)
                .m_7220_(name)
                .m_7220_(Component.m_237113_(" is founding a new village here at [")
                        .m_130940_(net.minecraft.ChatFormatting.YELLOW))
                .m_7220_(Component.m_237113_(p.target.m_123341_() + ", " + p.target.m_123343_())
                        .m_130940_(net.minecraft.ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_("]. " + seconds + "s left — kill the settlers to stop it!")
                        .m_130940_(net.minecraft.ChatFormatting.YELLOW));
        notifyNearbyPlayers(level, p.target, msg);
    }

    /** Sends msg (chat) to whoever is within the configured radius of the target. */
    private static void notifyNearbyPlayers(ServerLevel level, BlockPos center, Component msg) {
        int radius = VRConfig.COMMON.EXPANSION_INTERRUPT_NOTIFY_RADIUS.get();
        if (radius <= 0) return;
        long radiusSq = (long) radius * radius;
        for (ServerPlayer sp : level.m_7654_().m_6846_().m_11314_()) {
            if (sp.m_9236_() != level) continue;
            if (sp.m_20183_().m_123331_(center) > radiusSq) continue;
            sp.m_213846_(msg);
        }
    }

    private static Component factionDisplayName(ServerLevel level, String factionID) {
        PlayerTeam team = level.m_6188_().m_83489_(factionID);
        return team != null ? team.m_83364_() : Component.m_237113_(factionID);
    }
}
