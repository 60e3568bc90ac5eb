/*
 * Runs village construction from payment to finished structure. enactBuild charges a structure's
 * material, ore and build-point bill through payForMaterials, then takes one of three paths: a
 * loaded village gets a BuildArea worksite tracked as a WorkerJob, an unloaded village books an
 * abstract build on its city-plan plot, or it queues an InstantJob. tick runs every server tick:
 * it keeps one builder (plus an assistant during big projects) per owned center, services
 * worksites through serviceJobs, and places or refunds queued instant jobs once their chunk loads
 * or their hold runs out. A finished worksite gets terrain cleanup, a foundation, production-site
 * registration and a connector road. All runtime state lives in static maps keyed by center
 * position, and many lookups match by chunk or center key rather than exact position. Each change
 * flags VillageBuilderSaveData so that it persists.
 */
package com.example.villagerecruits.structures.workers;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.VillageBuilderSaveData;
import com.example.villagerecruits.economy.PopulationCap;
import com.example.villagerecruits.economy.VillageConstructionSpend;
import com.example.villagerecruits.economy.materials.FamilyBill;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.economy.materials.VillageMaterialStock;
import com.example.villagerecruits.events.WorkerCombatEvacuation;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.VillageUnderAttack;
import com.example.villagerecruits.structures.BuildApron;
import com.example.villagerecruits.structures.BuildFloorY;
import com.example.villagerecruits.structures.PlotOccupancy;
import com.example.villagerecruits.structures.RoadGenScheduler;
import com.example.villagerecruits.structures.RoadGround;
import com.example.villagerecruits.structures.RoadNaturalTag;
import com.example.villagerecruits.structures.RoadPlacer;
import com.example.villagerecruits.structures.RoadProtectedTag;
import com.example.villagerecruits.structures.RoadScheduler;
import com.example.villagerecruits.structures.TerrainOracle;
import com.example.villagerecruits.structures.TowerFoundation;
import com.example.villagerecruits.structures.TreeRemoval;
import com.example.villagerecruits.structures.VillageAutoBuilder;
import com.example.villagerecruits.structures.VillageSlots;
import com.example.villagerecruits.structures.cityplan.CityPlan;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;
import com.example.villagerecruits.structures.cityplan.CityRoadPlanner;
import com.example.villagerecruits.structures.cityplan.Plot;
import com.example.villagerecruits.structures.cityplan.RoadSegment;
import com.example.villagerecruits.structures.production.ProductionSubtype;
import com.example.villagerecruits.structures.production.VillageProductionManager;
import com.example.villagerecruits.structures.repair.VillageRepairManager;
import com.example.villagerecruits.tanks.FactoryEvacuation;
import com.example.villagerecruits.tanks.TankFactoryCrew;
import com.example.villagerecruits.util.SpawnFailureLog;
import com.example.villagerecruits.util.VRSpawn;
import com.example.villagerecruits.util.VRTeleport;
import com.example.villagerecruits.util.VillageWorkAreas;
import com.example.villagerecruits.world.OfflineActionThrottle;
import com.example.villagerecruits.world.OfflineBuildTest;
import com.example.villagerecruits.world.PlayerSimulationRange;
import com.example.villagerecruits.world.VillageChunkLoader;
import com.example.villagerecruits.world.VillageTerrainScan;
import com.mojang.logging.LogUtils;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsFaction;
import com.talhanation.workers.entities.BuilderEntity;
import com.talhanation.workers.entities.ai.BuilderWorkGoal;
import com.talhanation.workers.entities.workarea.BuildArea;
import com.talhanation.workers.init.ModEntityTypes;
import com.talhanation.workers.world.BuildBlock;
import com.talhanation.workers.world.BuildBlockParse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Team;
import net.minecraftforge.event.ForgeEventFactory;

import org.slf4j.Logger;

/**
 * Village builder: pays for buildings, places {@link BuildArea} worksites and keeps a
 * {@link BuilderEntity} (plus an optional assistant) alive per village center to work them.
 * Unloaded villages either place instantly or book an abstract build that is materialized later.
 */
public final class VillageBuilderManager {
    private VillageBuilderManager() {}
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Radius in blocks passed to VRSpawn.deploySpotAround when a builder or assistant is spawned
     * at its center. The direction around the center is a fresh random angle for each spawn.
     */
    private static final int BUILDER_SPAWN_RADIUS = 6;

    /** Builder that persists per center. */
    public static final class BuilderRecord {
        /**
         * UUID of the builder entity assigned to this center, or null when none has been adopted
         * or spawned yet. ensureBuilder clears it when the entity turns out to be claimed by
         * another village, so that a new builder can be adopted or spawned.
         */
        public UUID builderId;
        /**
         * Game tick at which the builder was first found missing; 0 means no respawn timer is
         * running. ensureBuilder spawns a replacement once BUILDER_RESPAWN_TICKS have passed since
         * this tick, and pulls the value back to now if it lies in the future.
         */
        public long deadSinceTick;

        public BuilderRecord() {}

        public BuilderRecord(UUID id, long dead) { builderId = id; deadSinceTick = dead; }
    }

    /** Active work: BuildArea + materials still to be handed to the builder from the pending pool. */
    public static final class WorkerJob {
        /**
         * UUID of the worksite's BuildArea entity. serviceJobs treats the job as finished once
         * this entity is removed, or is missing while its chunk is loaded.
         */
        public UUID buildAreaId;
        /**
         * Materials not yet moved into the builder's storage. topUpBuilder drains it and puts back
         * whatever did not fit, and rebuyRemaining replaces its contents when the builder changes.
         * hasActiveWorkerJob still counts the job as active while this list is non-empty, even
         * after the area is gone.
         */
        public final List<ItemStack> pending;
        /** The builder the materials were dealt out to. A replacement builder
         *  gets only the bill for what is left. */
        public UUID builderId;
        /** How many blocks this structure holds. Only big projects earn the
         *  construction assistant. */
        public int projectBlocks;
        /** Production subtype the plot was planned for, if any. */
        public String productionSubtype;
        /** Origin, structure and facing used to clean up the terrain once the build is done. */
        public BlockPos cleanupOrigin;
        public CompoundTag cleanupNbt;
        public Direction cleanupFacing;

        /** Whether the builder has been teleported to the work area. */
        public boolean teleportedToArea = false;

        /** Last remaining-block count seen for this job, used by
         *  {@link #checkBuildProgress} to detect a stalled build. */
        public int lastRemaining = -1;
        /**
         * Tick of the last seen drop in remaining blocks. checkBuildProgress measures stalls from
         * here, and pushes it to now while the village is under attack, so a siege never escalates
         * a stall.
         */
        public long lastProgressTick = 0L;
        /** How many stall fallbacks have already run:
         *  0 none · 1 builder moved to the area · 2 current layer
         *  force-placed · 3 build finished outright. */
        public int stallStage = 0;

        /**
         * Set to -1 by serviceJobs on each pass that finds the job's center inside player
         * simulation range.
         */
        public long offlineSinceTick = -1L;

        /** One-shot guard: the BuildArea's queue is rebuilt at most once when it
         *  reports an empty queue without being done. */
        public boolean queueRearmed = false;
        /**
         * Key of the structure being built. It is used in messages, in the key-based lookup of a
         * production subtype and in production-site registration.
         */
        public String structureKey;
        /**
         * Slot the job was started on. Plot lookups use its x/z column, and it serves as the chunk
         * probe when the BuildArea entity cannot be found.
         */
        public BlockPos slotPos;
        /**
         * Facing in degrees copied from Chosen.facing and passed to
         * VillageProductionManager.registerSite when the site is registered; -1 until a job is
         * registered.
         */
        public int rotationDeg = -1;
        /** Floor Y of the placed BuildArea. */
        public int floorY = Integer.MIN_VALUE;
        /** A construction assistant's job, kept apart from the main builder's. */
        public boolean aux = false;

        /**
         * The pending list is kept as given. requiredMaterials returns a fresh list on every call,
         * so the job holds a list that no one else uses.
         */
        public WorkerJob(UUID a, List<ItemStack> p) { buildAreaId = a; pending = p; }
    }

    /** A paid build waiting to be placed instantly at an unloaded village. */
    private static final class InstantJob {
        final String factionId;
        final BlockPos slot;
        final WorkerStructureProvider.Chosen chosen;
        /**
         * Tick the instant job was queued. tick refunds it and drops it once more than
         * INSTANT_EXPIRY_TICKS have passed while the slot's chunk stays unloaded.
         */
        final long startTick;
        /**
         * What payForMaterials charged for this job; it is empty in free-material test mode. The
         * bill is refunded on expiry, or when the site turns out to be in water.
         */
        final FamilyBill paidBill;
        /**
         * Set the first time tick reaches this job with its chunk loaded, so relayIncompleteRoads
         * is asked at most once per instant job.
         */
        boolean roadsPrepared = false;

        InstantJob(String f, BlockPos s, WorkerStructureProvider.Chosen c, long t, FamilyBill paidBill) {
            factionId = f;
            slot = s;
            chosen = c;
            startTick = t;
            this.paidBill = paidBill;
        }
    }

    /**
     * Chunk-hold length requested for a waiting instant job's slot. At 20 ticks per second 100
     * ticks is 5 s, and tick renews the hold on each pass while the job waits.
     */
    private static final long INSTANT_HOLD_TICKS = 100L;
    /**
     * 1200 ticks is 60 s. An instant job whose slot chunk stays unloaded past this window is
     * refunded, and its plot is marked built.
     */
    private static final long INSTANT_EXPIRY_TICKS = 1200L;
    /**
     * How long the slot of a newly registered worksite is held loaded. After that, serviceJobs
     * renews a 100-tick hold on the area's own position on each pass.
     */
    private static final long JOB_SLOT_HOLD_TICKS = 100L;

    /**
     * One builder record per center. Most reads go through VillageWorkerClaim.recordAt or
     * canonicalise rather than a plain get.
     */
    public static final Map<BlockPos, BuilderRecord> BUILDERS = new HashMap<>();
    /**
     * At most one main-builder job per center key. registerJobFor puts the job here, and it is
     * removed once its area disappears, the job is rushed or the center is removed.
     */
    public static final Map<BlockPos, WorkerJob> WORKER_JOBS = new HashMap<>();
    /** Assistant builder's jobs, keyed like {@link #WORKER_JOBS} but kept separate. */
    public static final Map<BlockPos, WorkerJob> AUX_JOBS = new HashMap<>();
    /**
     * At most one queued instant job per center. instantJobAt checks this map, so hasActiveJob
     * refuses a second build at that center while one is queued.
     */
    private static final Map<BlockPos, InstantJob> INSTANT_JOBS = new HashMap<>(); // center -> (offline)
    /** Turbo: per center, the server tick until which THIS village's builder
     *  works at turbo speed. */
    private static final Map<BlockPos, Long> TURBO = new HashMap<>();

    /** When the next building first became unaffordable, per village center. */
    private static final Map<BlockPos, Long> MATERIAL_STALL_SINCE = new HashMap<>();
    /** When the leader was last told why a building is waiting (per center), so
     *  the hint appears at most once per interval. Runtime-only. */
    private static final Map<BlockPos, Long> LAST_SHORTFALL_HINT = new HashMap<>();
    /**
     * 600 ticks (30 s): the least gap between two shortfall chat hints sent to the same center's
     * leader.
     */
    private static final long SHORTFALL_HINT_INTERVAL_TICKS = 20L * 30;

    /** Reset all runtime state (singleplayer / new level). */
    public static void reset() {
        // Also empties the material and water caches and the blocker texts, so a new level starts
        // with no structure results carried over from another world.
        BUILDERS.clear(); WORKER_JOBS.clear(); AUX_JOBS.clear(); INSTANT_JOBS.clear(); TURBO.clear();
        MATERIAL_STALL_SINCE.clear(); LAST_SHORTFALL_HINT.clear();
        MATERIALS_CACHE.clear(); WATER_CACHE.clear(); AUX_BUILDERS.clear(); LAST_BLOCKER.clear();
    }

    /**
     * A village centre was removed. Drops every runtime job, builder and record
     * keyed in the same chunk as the centre and discards their loaded entities.
     */
    public static void removeCenter(ServerLevel level, BlockPos center) {
        if (level == null || center == null) return;
        // Matching is by chunk column, not exact position: any key in any map that lies in the
        // same 16x16 chunk as the removed center is collected.
        Set<BlockPos> keys = new HashSet<>();
        for (BlockPos key : BUILDERS.keySet())
            if (sameCenterChunk(key, center)) keys.add(key);
        for (BlockPos key : WORKER_JOBS.keySet())
            if (sameCenterChunk(key, center)) keys.add(key);
        for (BlockPos key : AUX_JOBS.keySet())
            if (sameCenterChunk(key, center)) keys.add(key);
        for (BlockPos key : INSTANT_JOBS.keySet())
            if (sameCenterChunk(key, center)) keys.add(key);
        for (BlockPos key : AUX_BUILDERS.keySet())
            if (sameCenterChunk(key, center)) keys.add(key);
        // For each matched key, both job areas, the main builder and the assistant are discarded
        // if they are currently loaded. Entities in unloaded chunks are left in the world, and
        // only their records are dropped.
        for (BlockPos key : keys) {
            WorkerJob main = WORKER_JOBS.remove(key);
            WorkerJob aux = AUX_JOBS.remove(key);
            discardIfLoaded(level, main == null ? null : main.buildAreaId);
            discardIfLoaded(level, aux == null ? null : aux.buildAreaId);
            BuilderRecord builder = BUILDERS.remove(key);
            discardIfLoaded(level, builder == null ? null : builder.builderId);
            discardIfLoaded(level, AUX_BUILDERS.remove(key));
            INSTANT_JOBS.remove(key); TURBO.remove(key);
            MATERIAL_STALL_SINCE.remove(key); LAST_SHORTFALL_HINT.remove(key);
            // LAST_BLOCKER is keyed by VillageFaction.centerKey rather than by BlockPos, so it is
            // cleared through that key.
            LAST_BLOCKER.remove(VillageFaction.centerKey(key));
        }
        // The save data is flagged only when at least one key was actually dropped.
        if (!keys.isEmpty()) VillageBuilderSaveData.get(level).m_77762_();
    }

    /**
     * Compares chunk coordinates (x >> 4 and z >> 4) and ignores Y. For example (31, 64, 5) and
     * (16, 70, 0) both lie in chunk (1, 0) and match, while (32, 64, 5) lies in chunk (2, 0) and
     * does not.
     */
    private static boolean sameCenterChunk(BlockPos a, BlockPos b) {
        return a != null && b != null
            && (a.m_123341_() >> 4) == (b.m_123341_() >> 4)
            && (a.m_123343_() >> 4) == (b.m_123343_() >> 4);
    }

    /**
     * Looks the UUID up among the level's loaded entities and discards the entity when found. A
     * null id, or an entity that is not loaded, is skipped without error.
     */
    private static void discardIfLoaded(ServerLevel level, UUID id) {
        if (id == null) return;
        Entity entity = level.m_8791_(id);
        if (entity != null) entity.m_146870_();
    }

    /**
     * Pays for and starts a building on a slot: a worker job when the village is
     * loaded, otherwise an abstract booking or an instant placement.
     * Returns true when the build was started.
     */
    public static boolean enactBuild(ServerLevel level, VillageFaction faction, BlockPos slot,
                                     WorkerStructureProvider.Chosen chosen, boolean loaded) {
        BlockPos center = ownerCenterOf(faction, slot);   // the canonical OR an extension centre
        if (center == null) return false;
        boolean aux;
        // Chooses the builder that takes the slot. With no active job, the main builder does. An
        // unloaded village doing abstract building may also book while exactly one big booking
        // runs. Otherwise only a loaded village whose running main job is big enough gets an
        // assistant job, and anything else is refused before any payment.
        if (!hasActiveJob(level, center)) {
            aux = false;
        } else if (!loaded && abstractBuilding() && abstractAssistantMayTake(level, center)) {
            aux = false;
        } else {
            // A second builder may take its own plot while a big job runs.
            if (!loaded || !assistantMayTakeOwnPlot(level, center)) return false;
            aux = true;
        }
        // The offline throttle applies only to instant placements. Loaded worker jobs and abstract
        // bookings skip it.
        if (!loaded && !abstractBuilding()
                && !OfflineActionThrottle.canStart(level, OfflineActionThrottle.Kind.BUILD, slot)) {
            return false;
        }
        // Water is checked here only for loaded villages. Instant jobs check it again in tick, and
        // abstract bookings check it when they are materialized.
        if (loaded && wouldPlaceInWater(level, faction.id, slot, chosen) && !waterBuildAllowed(level, slot, chosen)) {
            return false;
        }
        // Null when the temporary BuildArea cannot be created or reading its materials throws.
        // Nothing has been charged at this point.
        List<ItemStack> materials = requiredMaterials(level, chosen);
        if (materials == null) return false;
        FamilyBill paidBill;
        // Free-material test mode computes the bill only to log it, then records an empty bill, so
        // any later refund of this build gives nothing back.
        if (OfflineBuildTest.freeMaterials()) {
            FamilyBill would = VRConfig.COMMON.MATERIALS_ENABLED.get()
                    ? BuildMaterials.splitBill(materials, chosen.key) : BuildMaterials.legacyBill(materials);
            OfflineBuildTest.log(level,
                    "§efree build§7 (test mode): " + chosen.key + " would have cost §f" + would
                    + "§7 — not charged");
            paidBill = new FamilyBill();
        } else {
            paidBill = payForMaterials(level, faction, center, materials, chosen.key);
        }
        // Null means the village could not afford the build. payForMaterials has already recorded
        // the blocker and sent any due hint.
        if (paidBill == null) return false;
        if (loaded) {
            startWorkerJob(level, faction, slot, chosen, materials, aux);
        } else if (abstractBuilding()) {
            bookAbstractBuild(level, faction, center, slot, chosen, paidBill);
        } else {
            // Offline instant path: the job waits in INSTANT_JOBS until tick finds its slot chunk
            // loaded. The chunk hold requests that load, and the throttle is told that a build
            // started.
            INSTANT_JOBS.put(center.m_7949_(),
                    new InstantJob(faction.id, slot.m_7949_(), chosen, level.m_46467_(), paidBill));
            VillageChunkLoader.hold(level, slot, INSTANT_HOLD_TICKS,
                    "build: queued instant placement of " + chosen.key + " (VillageBuilderManager, " + faction.id + ")");
            OfflineActionThrottle.noteStarted(level, OfflineActionThrottle.Kind.BUILD, slot);
        }
        markDirty(level);
        return true;
    }

    /** Charges materials, ores and build points for a building. Returns the paid
     *  bill, or null (nothing charged) when the village cannot afford it. */
    private static FamilyBill payForMaterials(ServerLevel level, VillageFaction faction, BlockPos center,
                                              List<ItemStack> materials, String structureKey) {
        boolean materialsOn = VRConfig.COMMON.MATERIALS_ENABLED.get();
        // With materials enabled the bill is split by structure key into resource families, and
        // otherwise the legacy bill is used. In both cases freeMoneyCost gives the build-point
        // part.
        FamilyBill bill = materialsOn ? BuildMaterials.splitBill(materials, structureKey)
                : BuildMaterials.legacyBill(materials);
        int moneyCost = bill.freeMoneyCost();
        // Every family is checked before anything is charged. On a shortfall, putIfAbsent keeps
        // the first tick of the stall, the blocker text and a throttled hint are recorded, and
        // null is returned with nothing spent.
        Map<ResourceFamily, Integer> missing = VillageMaterialStock.shortfall(faction, bill);
        if (!missing.isEmpty()) {
            MATERIAL_STALL_SINCE.putIfAbsent(center.m_7949_(), level.m_46467_());
            noteMaterialBlocker(center, missing);
            hintMaterialShortfall(level, faction, center, missing, structureKey);
            return null;
        }
        // Ores are checked one at a time, and the first one the village cannot afford stops the
        // build, still before any charge.
        for (Map.Entry<String, Integer> e : bill.ores.entrySet()) {
            if (!VillageEquipmentStock.canAfford(faction, e.getKey(), e.getValue())) {
                hintOreShortfall(level, faction, center, e.getKey(), e.getValue(), structureKey);
                return null;
            }
        }
        // Build points are checked last and then spent, since spend can still fail after canAfford
        // passed.
        if (!VillageConstructionSpend.canAfford(faction, moneyCost)) {
            hintMoneyShortfall(level, faction, center, moneyCost);
            return null;
        }
        if (!VillageConstructionSpend.spend(level, faction, moneyCost)) return null;
        clearBlocker(center);
        // From here on a later failure gives back what was already taken. A failed material spend
        // refunds the build points just charged.
        if (!VillageMaterialStock.spend(level, faction, bill)) {
            VillageConstructionSpend.refund(level, faction, moneyCost);
            return null;
        }
        Map<String, Integer> paidOres = new HashMap<>();
        // Each ore spent is remembered in paidOres. If a later ore fails, those already taken are
        // added back to the equipment stock and the build points are refunded.
        for (Map.Entry<String, Integer> e : bill.ores.entrySet()) {
            if (VillageEquipmentStock.spend(level, faction, e.getKey(), e.getValue())) {
                paidOres.put(e.getKey(), e.getValue());
                continue;
            }
            for (Map.Entry<String, Integer> back : paidOres.entrySet()) {
                VillageEquipmentStock.add(level, faction, back.getKey(), back.getValue());
            }
            VillageConstructionSpend.refund(level, faction, moneyCost);
            return null;
        }
        // A successful payment clears the stall timer and the hint throttle, so the next shortfall
        // is reported at once.
        MATERIAL_STALL_SINCE.remove(center);
        LAST_SHORTFALL_HINT.remove(center);
        return bill;
    }

    /**
     * The blocker text is recorded even with no leader online, and only the chat message needs an
     * online leader and a due hint. For example key "ns:iron_ore" with 3 held and 8 needed gives
     * the blocker "iron ore (3/8)".
     */
    private static void hintOreShortfall(ServerLevel level, VillageFaction faction, BlockPos center, String key,
                                         int need, String structureKey) {
        int have = VillageEquipmentStock.get(faction, key);
        noteBlocker(center, prettyCounter(key) + " (" + have + "/" + need + ")");
        ServerPlayer leader = leaderOf(level, faction);
        if (leader == null) return;
        if (!shortfallHintDue(center, level.m_46467_())) return;
        String what = buildingName(structureKey);
        leader.m_213846_(Component.m_237113_("[Build] Waiting on " + prettyCounter(key) + " (" + have + "/" + need
                + ") for " + (what == null ? structureKey : what)).m_130940_(ChatFormatting.GRAY));
    }

    /** Last reason the next building could not start, per center key. */
    private static final Map<Long, String> LAST_BLOCKER = new ConcurrentHashMap<>();

    /**
     * Overwrites the previous reason for the center's key, so lastBlocker always returns the most
     * recent one noted.
     */
    private static void noteBlocker(BlockPos center, String what) {
        if (center != null) LAST_BLOCKER.put(VillageFaction.centerKey(center), what);
    }

    /**
     * Called by payForMaterials once build points are charged, before materials are spent, and
     * removes the center's reason shown by lastBlocker.
     */
    static void clearBlocker(BlockPos center) {
        if (center != null) LAST_BLOCKER.remove(VillageFaction.centerKey(center));
    }

    public static String lastBlocker(BlockPos center) {
        return center == null ? null : LAST_BLOCKER.get(VillageFaction.centerKey(center));
    }

    /** The online leader of a player faction, or null. */
    private static ServerPlayer leaderOf(ServerLevel level, VillageFaction faction) {
        // Only player factions have a leader to message, and AI factions always get null.
        if (faction != null && PlayerBuildConsent.isPlayerFaction(faction.id)) {
            // Any exception from the faction lookup is swallowed and treated as "no leader", so a
            // hint can never break payment.
            try {
                RecruitsFaction rf = FactionEvents.recruitsFactionManager.getFactionByStringID(faction.id);
                if (rf == null || rf.getTeamLeaderUUID() == null) return null;
                // The leader's UUID is looked up in the server's player list, so a leader who is
                // offline yields null.
                return level.m_7654_().m_6846_().m_11259_(rf.getTeamLeaderUUID());
            } catch (Throwable t) {
                return null;
            }
        }
        return null;
    }

    /** Readable title from a structure key's path ("ns:big_house" → "Big House"). */
    private static String buildingName(String structureKey) {
        if (structureKey == null || structureKey.isBlank()) return null;
        // indexOf returns -1 when there is no colon, and the +1 then keeps the whole key.
        String path = structureKey.substring(structureKey.indexOf(':') + 1);
        if (path.isBlank()) return null;
        StringBuilder out = new StringBuilder(path.length());
        boolean upper = true;
        // Each '_', '/' or '-' becomes a space and capitalises the next character, and the result
        // is trimmed. For example "ns:farm/big_barn" gives "Farm Big Barn".
        for (char c : path.toCharArray()) {
            if (c != '_' && c != '/' && c != '-') {
                out.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            } else {
                out.append(' ');
                upper = true;
            }
        }
        return out.toString().trim();
    }

    /**
     * Strips the namespace and turns underscores into spaces. For example "ns:iron_ore" gives
     * "iron ore", and a null or blank key gives "?".
     */
    private static String prettyCounter(String key) {
        if (key == null || key.isBlank()) return "?";
        String path = key.substring(key.indexOf(':') + 1);
        return path.replace('_', ' ');
    }

    /**
     * Check and set in one call: returns true at most once per 600-tick interval for a center and
     * stores now when it does. With the last hint at tick 1000, tick 1500 gives false (500 < 600),
     * while tick 1600 gives true and stores 1600.
     */
    private static boolean shortfallHintDue(BlockPos center, long now) {
        Long last = LAST_SHORTFALL_HINT.get(center);
        if (last != null && now - last < SHORTFALL_HINT_INTERVAL_TICKS) return false;
        LAST_SHORTFALL_HINT.put(center.m_7949_(), now);
        return true;
    }

    /**
     * Lists each missing family as "<count> <family name in lower case>", joined by commas in the
     * map's iteration order, and stores the result as the center's blocker.
     */
    private static void noteMaterialBlocker(BlockPos center, Map<ResourceFamily, Integer> missing) {
        if (missing == null || missing.isEmpty()) return;
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<ResourceFamily, Integer> e : missing.entrySet()) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(e.getValue()).append(' ').append(e.getKey().name().toLowerCase(Locale.ROOT));
        }
        noteBlocker(center, sb.toString());
    }

    /**
     * Sends the same list as chat, only when a leader is online and the hint interval allows. The
     * building's readable name is added when the key yields one.
     */
    private static void hintMaterialShortfall(ServerLevel level, VillageFaction faction, BlockPos center,
                                              Map<ResourceFamily, Integer> missing, String structureKey) {
        if (missing.isEmpty()) return;
        ServerPlayer leader = leaderOf(level, faction);
        if (leader == null || !shortfallHintDue(center, level.m_46467_())) return;
        StringBuilder need = new StringBuilder();
        boolean first = true;
        for (Map.Entry<ResourceFamily, Integer> e : missing.entrySet()) {
            if (!first) need.append(", ");
            need.append(e.getValue()).append(' ').append(e.getKey().name().toLowerCase(Locale.ROOT));
            first = false;
        }
        String name = buildingName(structureKey);
        leader.m_213846_(Component.m_237113_(name == null ? "The next building is waiting on materials: "
                : "Next building (" + name + ") is waiting on materials: ").m_130940_(ChatFormatting.YELLOW)
                .m_7220_(Component.m_237113_(need.toString()).m_130940_(ChatFormatting.GOLD))
                .m_7220_(Component.m_237113_(". Keep the production sites running (lumber camp/mine/sheep pen) or donate some to the village storage chest.")
                        .m_130940_(ChatFormatting.GRAY)));
    }

    /**
     * needed is the building's whole build-point cost as passed in by payForMaterials. The message
     * also names where build points come from.
     */
    private static void hintMoneyShortfall(ServerLevel level, VillageFaction faction, BlockPos center, int needed) {
        ServerPlayer leader = leaderOf(level, faction);
        if (leader == null || !shortfallHintDue(center, level.m_46467_())) return;
        leader.m_213846_(Component.m_237113_("The next building needs " + needed + " more build points. ")
                .m_130940_(ChatFormatting.YELLOW)
                .m_7220_(Component.m_237113_("Build points come from your villagers' income")
                        .m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_(" — get more normal villagers into the village (even better if they have a job) to raise it.")
                        .m_130940_(ChatFormatting.GRAY)));
    }

    /**
     * Keyed by chosenKey (structure key plus facing). Callers only ever get copies of the cached
     * lists, so they can change stack counts freely.
     */
    private static final Map<String, List<ItemStack>> MATERIALS_CACHE = new HashMap<>();
    /** Slot+structure → {tick, inWater}. */
    private static final Map<String, long[]> WATER_CACHE = new HashMap<>();
    /**
     * 1200 ticks (60 s) before a cached water result is computed again.
     */
    private static final long WATER_CACHE_TTL = 1200L;
    /**
     * Half size of the box around the center searched for stray builders and assistants: the box
     * grows by 64 blocks in every direction.
     */
    private static final double BUILDER_SCAN_RADIUS = 64.0;
    /**
     * Persistent-data flag that marks an entity as the construction assistant. The two find* scans
     * tell builders and assistants apart by this flag.
     */
    private static final String AUX_TAG = "VR_BuilderAux";

    /**
     * Returns null when the structure has no key, which turns off both caches for it. For example
     * key "ns:house" with facing 90 gives "ns:house|90".
     */
    private static String chosenKey(WorkerStructureProvider.Chosen chosen) {
        return chosen.key == null ? null : chosen.key + "|" + chosen.facing;
    }

    /** Material list of a structure (cached per key and facing), or null on failure. */
    private static List<ItemStack> requiredMaterials(ServerLevel level, WorkerStructureProvider.Chosen chosen) {
        String key = chosenKey(chosen);
        List<ItemStack> cached = key == null ? null : MATERIALS_CACHE.get(key);
        if (cached != null) return copyOf(cached);
        try {
            // A throwaway BuildArea is created only to read the material list for the NBT. It is
            // never added to the world and is discarded right after.
            BuildArea tmp = (BuildArea) ModEntityTypes.BUILDAREA.get().m_20615_(level);
            if (tmp == null) return null;
            List<ItemStack> mats = new ArrayList<>(tmp.getRequiredMaterials(chosen.nbt));
            tmp.m_146870_();
            // A copy is stored, so the list returned to the caller can be changed without touching
            // the cache.
            if (key != null) MATERIALS_CACHE.put(key, copyOf(mats));
            return mats;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Copies each ItemStack one by one, so changing counts in the result leaves the source list
     * untouched.
     */
    private static List<ItemStack> copyOf(List<ItemStack> src) {
        List<ItemStack> out = new ArrayList<>(src.size());
        for (ItemStack s : src) out.add(s.m_41777_());
        return out;
    }

    /** Whether any block of the structure would be placed into water (cached briefly). */
    public static boolean wouldPlaceInWater(ServerLevel level, String factionId, BlockPos slot,
                                            WorkerStructureProvider.Chosen chosen) {
        if (chosen == null) return false;
        String structure = chosenKey(chosen);
        // The cache key joins the packed slot position with the structure key and facing. Without
        // a key nothing is cached.
        String cacheKey = structure == null ? null : slot.m_121878_() + "|" + structure;
        long now = level.m_46467_();
        if (cacheKey != null) {
            long[] hit = WATER_CACHE.get(cacheKey);
            // A cached result is used only within the TTL and only if its tick is not in the
            // future, so a level whose time went backwards computes it again.
            if (hit != null && now - hit[0] < WATER_CACHE_TTL && now >= hit[0]) return hit[1] != 0L;
        }
        boolean result = computeWouldPlaceInWater(level, factionId, slot, chosen);
        if (cacheKey == null) return result;
        // Instead of evicting old entries one by one, the whole cache is cleared once it holds
        // more than 512 entries.
        if (WATER_CACHE.size() > 512) WATER_CACHE.clear();
        WATER_CACHE.put(cacheKey, new long[]{now, result ? 1L : 0L});
        return result;
    }

    private static boolean computeWouldPlaceInWater(ServerLevel level, String factionId, BlockPos slot,
                                                    WorkerStructureProvider.Chosen chosen) {
        BuildArea ba = null;
        try {
            // Builds an unspawned, positioned BuildArea and calls setStartBuild(false), after
            // which stackToPlace holds the positions the structure would place.
            ba = createPositionedBuildArea(level, factionId, slot, chosen);
            if (ba == null) return false;
            ba.setStartBuild(false);
            for (BuildBlock bb : ba.stackToPlace) {
                BlockPos wp = bb.getPos();
                // Only positions in loaded chunks are tested, so a site whose chunks are unloaded
                // reads as dry. One water block anywhere is enough for true.
                if (level.m_7232_(wp.m_123341_() >> 4, wp.m_123343_() >> 4)
                        && level.m_6425_(wp).m_205070_(FluidTags.f_13131_)) {
                    return true;
                }
            }
            return false;
        } catch (Throwable t) {
            return false;
        } finally {
            if (ba != null) ba.m_146870_();
        }
    }

    /**
     * Main-builder job with no assistant. Used by debugForceBuild, the online hand-over of instant
     * jobs and handOffToBuilder.
     */
    private static void startWorkerJob(ServerLevel level, VillageFaction faction, BlockPos slot,
                                       WorkerStructureProvider.Chosen chosen, List<ItemStack> materials) {
        startWorkerJob(level, faction, slot, chosen, materials, false);
    }

    /** @param aux a construction assistant's own worksite, tracked in {@link #AUX_JOBS}. */
    private static void startWorkerJob(ServerLevel level, VillageFaction faction, BlockPos slot,
                                       WorkerStructureProvider.Chosen chosen, List<ItemStack> materials,
                                       boolean aux) {
        ownerCenterOf(faction, slot);
        // Order matters: the area is spawned and its queue built, the volume above the floor is
        // cleared, and a water site is drained and given a foundation, all before the job is
        // registered. The builder therefore starts on a prepared site.
        BuildArea ba = createPositionedBuildArea(level, faction.id, slot, chosen);
        if (ba == null) return;
        level.m_7967_(ba);
        ba.setStartBuild(false);
        preClearBuildVolume(level, ba.getOriginPos(), chosen.nbt, ba.getFacing());
        if (wouldPlaceInWater(level, faction.id, slot, chosen)) {
            prepareWaterSite(level, ba.getOriginPos(), chosen.nbt, ba.getFacing());
        }
        registerJobFor(level, faction, slot, chosen, materials, aux, ba);
    }

    private static void registerJobFor(ServerLevel level, VillageFaction faction, BlockPos slot,
                                       WorkerStructureProvider.Chosen chosen, List<ItemStack> materials,
                                       boolean aux, BuildArea ba) {
        BlockPos center = ownerCenterOf(faction, slot);
        if (center == null) return;
        WorkerJob job = new WorkerJob(ba.m_20148_(), materials);
        // projectBlocks is the number of entries in the NBT "blocks" list (10 is the compound tag
        // type). For example 420 entries with SECOND_BUILDER_MIN_BLOCKS at 300 makes a big project
        // that earns an assistant.
        job.projectBlocks = chosen.nbt == null ? 0 : chosen.nbt.m_128437_("blocks", 10).size();
        job.cleanupOrigin = ba.getOriginPos().m_7949_();
        job.cleanupNbt = chosen.nbt;
        job.cleanupFacing = ba.getFacing();
        job.structureKey = chosen.key;
        Plot builtPlot = plotForSlot(center, slot);
        if (builtPlot != null) job.productionSubtype = builtPlot.productionSubtype;
        if (builtPlot != null) {
            // builtGroundY gets the gy computed in createPositionedBuildArea: the origin's Y minus
            // yOffset undoes the offset added there.
            builtPlot.builtGroundY = ba.getOriginPos().m_123342_() - chosen.yOffset;
            CityPlanManager.setDirty(level);
        }
        job.slotPos = slot.m_7949_();
        job.rotationDeg = chosen.facing;
        job.floorY = ba.getOriginPos().m_123342_();
        job.aux = aux;
        (aux ? AUX_JOBS : WORKER_JOBS).put(center.m_7949_(), job);
        VillageChunkLoader.hold(level, slot, JOB_SLOT_HOLD_TICKS,
                "build: worksite slot for " + chosen.key + " (VillageBuilderManager, " + faction.id + ")");
        // Makes sure a builder exists now instead of waiting for the next tick's pass.
        ensureBuilder(level, faction, center);
    }

    /**
     * Reopens a worksite for a partly built structure. Returns the number of
     * blocks still missing, or -1 when nothing could be resumed.
     */
    public static int resumeUnfinishedBuild(ServerLevel level, VillageFaction faction, BlockPos slot,
                                            WorkerStructureProvider.Chosen chosen, int minMissing) {
        if (level == null || faction == null || slot == null || chosen == null) return -1;
        // Refuses without an explicit ground Y, so a resumed worksite is placed at the given floor
        // rather than at whatever surface is found at the slot.
        if (chosen.groundOverride == Integer.MIN_VALUE) return -1;
        BlockPos center = ownerCenterOf(faction, slot);
        if (center == null || hasActiveJob(level, center)) return -1;
        BuildArea ba = createPositionedBuildArea(level, faction.id, slot, chosen);
        if (ba == null) return -1;
        level.m_7967_(ba);
        ba.setStartBuild(false);
        // Once the queue is built, the entries left in both single and multi-block queues give how
        // many blocks of the structure are still missing.
        int missing = ba.stackToPlace.size() + ba.stackToPlaceMultiBlock.size();
        // When fewer than max(1, minMissing) blocks are missing, the area is removed again and the
        // count returned without starting a job. For example minMissing 0 with 0 missing returns 0
        // and registers nothing.
        if (missing < Math.max(1, minMissing)) {
            ba.m_146870_();
            return missing;
        }
        List<ItemStack> materials = requiredMaterials(level, chosen);
        if (materials == null) {
            ba.m_146870_();
            return -1;
        }
        preClearBuildVolume(level, ba.getOriginPos(), chosen.nbt, ba.getFacing());
        // Unlike enactBuild, nothing is charged here: the material list only feeds the builder.
        registerJobFor(level, faction, slot, chosen, materials, false, ba);
        markDirty(level);
        return missing;
    }

    /**
     * For debug tooling: starts a worker job on a slot without charging
     * materials. Returns true on success.
     */
    public static boolean debugForceBuild(ServerLevel level, VillageFaction faction, BlockPos slot, WorkerStructureProvider.Chosen chosen) {
        BlockPos center = ownerCenterOf(faction, slot);
        if (center == null) return false;
        if (hasActiveJob(level, center)) return false; // a worksite is already there
        List<ItemStack> materials = requiredMaterials(level, chosen);
        if (materials == null) return false;
        startWorkerJob(level, faction, slot, chosen, materials);
        markDirty(level);
        return true;
    }

    /**
     * Dev tool: completes the village's active worksite instantly, or arms turbo
     * for the next planned building; without a city plan a structure is placed
     * instantly on the next free slot. Returns a result message, or null if the
     * faction has no center.
     */
    public static String rushNearest(ServerLevel level, VillageFaction faction) {
        if (faction == null || faction.center == null) return null;
        BlockPos center = faction.center;
        // Act on the active worksite from any of the faction's centres.
        for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(faction)) {
            if (c != null && hasActiveWorkerJob(level, c)) { center = c.m_7949_(); break; }
        }
        // rushActiveBuild finishes both the main and the assistant job of that center, and a true
        // result ends the command there.
        if (rushActiveBuild(level, center)) {
            return "§aActive worksite completed instantly.";
        }
        // No active worksite: arm TURBO for the next building of the city plan.
        CityPlan plan = CityPlanManager.getByCenter(center);
        if (plan != null) {
            if (plan.nextBuildablePlot() != null) {
                // Turbo is armed even while payment is blocked. The blocker text tells the caller
                // why nothing starts yet.
                turboNearest(level, faction);
                // Turbo speeds a worksite up; it cannot pay for one.
                String blocked = lastBlocker(center);
                if (blocked != null) {
                    return "§eTURBO armed§7, but the next building cannot start yet: §f"
                        + "waiting on " + blocked + "§7. Turbo speeds a worksite up - "
                        + "it cannot pay for one. It will kick in the moment the village "
                        + "can afford to begin.";
                }
                return "§aNo active worksite: §eTURBO§a armed for the next building of the city plan (no more overlapping buildings). It will be built very fast.";
            }
            return "§eVillage complete: all buildings in the city plan are already built.";
        }

        // Village without a city plan — legacy placement in the next slot.
        VillageSlots.generateSlots(level, faction.id, center);
        BlockPos slot = VillageSlots.getFreeSlot(faction.id);
        if (slot == null) return "§eNo free slot (village already full of buildings).";
        WorkerStructureProvider.Chosen chosen = WorkerStructureProvider.choose(level, slot);
        if (chosen == null) return "§eNo structure available for this biome.";
        try {
            BuildArea ba = createPositionedBuildArea(level, faction.id, slot, chosen);
            if (ba == null) return "§cBuildArea cannot be placed on the slot.";
            level.m_7967_(ba);
            // The area is spawned, writes the whole structure at once and is discarded, so it
            // never stays behind as a worksite. The slot is then marked used.
            ba.setStartBuild(true);      // instant placement
            ba.m_146870_();
            VillageSlots.markUsed(faction.id, slot);
            return "§aStructure placed instantly on slot " + slot + ".";
        } catch (Throwable t) {
            return "§cPlacement error: " + t.getMessage();
        }
    }

    /** Per-tick servicing of loaded worksites: finish done ones, rush those out of
     *  simulation range, keep builders staffed and supplied, and watch for stalls. */
    private static void serviceJobs(ServerLevel level, Map<BlockPos, WorkerJob> jobs) {
        if (jobs.isEmpty()) return;
        List<BlockPos> done = new ArrayList<>();
        // Iterates over a copy of the entries, because rushJob removes entries from this same map
        // during the loop.
        for (Map.Entry<BlockPos, WorkerJob> e : new ArrayList<>(jobs.entrySet())) {
            BlockPos center = e.getKey();
            // Jobs whose center chunk is not loaded are skipped and left untouched.
            if (!level.m_46749_(center)) continue;
            WorkerJob job = e.getValue();
            Entity ba = level.m_8791_(job.buildAreaId);
            BlockPos probe = job.slotPos != null ? job.slotPos : center;
            // A missing area in an unloaded slot chunk is simply out of sight, so the job is kept.
            // A missing area in a loaded chunk counts as finished.
            if (ba == null && !level.m_46749_(probe)) continue;
            boolean areaGone = ba == null || ba.m_213877_();
            // Finished: terrain cleanup, production registration and the connector road run now,
            // and the job is removed after the loop.
            if (areaGone) {
                clearLeftoverTerrain(level, job.cleanupOrigin, job.cleanupNbt, job.cleanupFacing);
                maybeRegisterProductionSite(level, center, job);
                layConnectorForFinishedJob(level, center, job);
                done.add(center);
                continue;
            }
            // Outside player simulation range the job is finished at once by rushJob instead of
            // being worked block by block.
            if (!PlayerSimulationRange.contains(level, center)) {
                rushJob(level, center, jobs);
                continue;
            }
            job.offlineSinceTick = -1L;
            // An area that reports not done while both its queues are empty gets its queue rebuilt
            // once. queueRearmed keeps this from repeating on every tick.
            if (!job.queueRearmed && ba instanceof BuildArea area
                    && !area.isDone() && area.stackToPlace.isEmpty() && area.stackToPlaceMultiBlock.isEmpty()) {
                job.queueRearmed = true;
                try {
                    area.setStartBuild(false);
                } catch (Throwable ignored) {}
            }
            // The job's kind decides which worker is kept alive: an assistant job the assistant, a
            // main job the builder. The faction is found by center key, so secondary centers are
            // covered too.
            VillageFaction jobFaction = factionAtCenter(center);
            if (jobFaction != null) {
                if (job.aux) ensureAssistant(level, jobFaction, center);
                else ensureBuilder(level, jobFaction, center);
            }
            // Renews a 100-tick hold on the area's position on each pass, so the worksite stays
            // loaded for as long as it is serviced.
            VillageChunkLoader.hold(level, ba.m_20183_(), 100L,
                    "build: active worksite " + describeJob(level, job) + " (VillageBuilderManager)");
            if (!job.queueRearmed && ba instanceof BuildArea buildArea && !buildArea.isDone() && buildArea.stackToPlace.isEmpty()
                    && buildArea.stackToPlaceMultiBlock.isEmpty()) {
                buildArea.setStartBuild(false);
            }
            // The area is passed only when the entity really is a BuildArea, so topUpBuilder may
            // get null.
            topUpBuilder(level, center, job, ba instanceof BuildArea ? (BuildArea) ba : null);
            // The teleport nudge and stall detection run only while the area still has work left.
            if (ba instanceof BuildArea nb && !nb.isDone()) {
                nudgeBuilderToArea(level, center, job, nb);
                checkBuildProgress(level, center, job, nb);
            }
        }
        // Finished jobs are removed after iteration, and the save is flagged once.
        if (!done.isEmpty()) {
            for (BlockPos c : done) jobs.remove(c);
            markDirty(level);
        }
    }

    /** Rushes the village's main and assistant worksites. Returns true when there
     *  was an active worksite to rush. */
    public static boolean rushActiveBuild(ServerLevel level, BlockPos center) {
        // Both maps are always rushed. rushJob on AUX_JOBS is written before the ||, so it runs
        // even when the main job already returned true.
        boolean any = rushJob(level, center, WORKER_JOBS);
        return rushJob(level, center, AUX_JOBS) || any;
    }

    /** Completes one job's BuildArea at once, runs its finishing steps and drops
     *  the job. Returns false when the center had no job. */
    private static boolean rushJob(
        ServerLevel level,
        BlockPos center,
        Map<BlockPos, WorkerJob> jobs
    ) {
        // Only the exact center key is looked up and removed, so a job stored under another
        // position of the same chunk is not found here.
        center = center.m_7949_();
        WorkerJob job = jobs.get(center);
        if (job == null) return false;
        Entity e = job.buildAreaId != null ? level.m_8791_(job.buildAreaId) : null;
        // An area already removed is not placed again, but the finishing steps below still run for
        // the job.
        if (e instanceof BuildArea ba && !ba.m_213877_()) {
            ba.setStartBuild(true);
            ba.m_146870_();
        }
        clearLeftoverTerrain(
            level, job.cleanupOrigin, job.cleanupNbt, job.cleanupFacing
        );
        maybeRegisterProductionSite(level, center, job);
        layConnectorForFinishedJob(level, center, job);
        jobs.remove(center);
        markDirty(level);
        return true;
    }

    /** Arms turbo for every centre of the faction. Returns a status message, or
     *  null if the faction has no center. */
    public static String turboNearest(ServerLevel level, VillageFaction faction) {
        if (faction == null || faction.center == null) return null;
        BlockPos center = faction.center.m_7949_();
        // Arms every center of the faction until now plus the duration. For example 6000 ticks at
        // tick 10,000 arms until 16,000, reported as 300 s.
        long dur = VRConfig.COMMON.BUILDER_TURBO_DURATION_TICKS.get();
        for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(faction)) {
            if (c != null) TURBO.put(c.m_7949_(), level.m_46467_() + dur);
        }
        TURBO.put(center, level.m_46467_() + dur);
        // The status message describes the first center that has a live worker job, falling back
        // to the capital.
        for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(faction)) {
            if (c != null && hasActiveWorkerJob(level, c)) { center = c.m_7949_(); break; }
        }
        String forHow = "§7(" + dur / 20L + "s)";
        if (hasActiveWorkerJob(level, center)) {
            return "§aTURBO ACTIVE: this village's builder will build MUCH faster " + forHow + ".";
        }
        String blockedNow = lastBlocker(center);
        if (blockedNow != null) {
            return "§eTURBO armed " + forHow
                    + "§7, but the next building cannot start yet: §fwaiting on " + blockedNow
                    + "§7. Turbo speeds a worksite up - it cannot pay for one.";
        }
        return "§eTURBO armed " + forHow
                + ": no active worksite right now — the village's next building will be built much faster.";
    }

    /** Keeps turbo armed on this centre at least until {@code endTick} (a village boost). */
    public static void turboUntil(BlockPos center, long endTick) {
        if (center == null) return;
        // merge with max never shortens an existing turbo. For example a center armed until 5000
        // stays at 5000 after turboUntil(4000), and moves to 7000 after turboUntil(7000).
        TURBO.merge(center.m_7949_(), endTick, Math::max);
    }

    /** Runs extra builder ticks for villages in turbo, within a per-tick time budget. */
    public static void turboTick(ServerLevel level) {
        if (TURBO.isEmpty()) return;
        int steps = VRConfig.COMMON.BUILDER_TURBO_STEPS.get();
        long now = level.m_46467_();
        List<BlockPos> remove = new ArrayList<>();
        for (Map.Entry<BlockPos, Long> e : TURBO.entrySet()) {
            BlockPos center = e.getKey();
            // Expired entries are collected and removed after the loop, never during iteration.
            if (now >= e.getValue()) {
                remove.add(center);
                continue;
            }
            // Only centers in simulation range with a loaded chunk get extra ticks. Others just
            // wait for their entry to expire.
            if (!PlayerSimulationRange.contains(level, center) || !level.m_46749_(center)) continue;
            // Only the main job is sped up, and assistant jobs keep normal speed.
            WorkerJob job = WORKER_JOBS.get(center);
            if (job == null) continue;
            Entity ae = level.m_8791_(job.buildAreaId);
            if (ae instanceof BuildArea area && !area.m_213877_() && !area.isDone()) {
                VillageFaction f = factionAtCenter(center);
                if (f != null) {
                    ensureBuilder(level, f, center);
                    ensureAssistant(level, f, center);
                }
                BuilderRecord rec = VillageWorkerClaim.recordAt(BUILDERS, center);
                Entity be = rec != null && rec.builderId != null ? level.m_8791_(rec.builderId) : null;
                if (be instanceof BuilderEntity builder) {
                    topUpBuilder(level, center, job, area);
                    // The millisecond budget, at least 1, becomes a nanosecond deadline. For
                    // example a budget of 2 gives 2,000,000 ns.
                    long budgetNs = Math.max(1L, VRConfig.COMMON.BUILDER_TURBO_BUDGET_MS.get()) * 1000000L;
                    long deadline = System.nanoTime() + budgetNs;
                    // Each extra step calls the builder's tick directly. The loop stops at the
                    // step count, at a finished or removed area, at a tick that throws, or at the
                    // deadline. The deadline is checked after each step, so at least one step
                    // runs.
                    for (int i = 0; i < steps && !area.m_213877_() && !area.isDone(); i++) {
                        try {
                            builder.m_8119_();
                        } catch (Throwable ignored) {
                            break;
                        }
                        if (System.nanoTime() >= deadline) break;
                    }
                }
            }
        }
        for (BlockPos c : remove) TURBO.remove(c);
    }

    public static void tick(ServerLevel level) {
        // Load the save data up front so later markDirty calls have a backing object.
        VillageBuilderSaveData.get(level);
        // Every 200 ticks (10 s), records for centers that no faction owns any more are dropped.
        if (level.m_46467_() % 200L == 0L) pruneOrphanedCenters(level);
        if (VRConfig.COMMON.CONSTRUCTION_ENABLED.get()) {
            for (VillageFaction faction : VillageFactionManager.getAllFactions()) {
                // Only factions that auto-build their city get workers. The capital gets a builder
                // and an assistant, secondary centers only a builder and only under the condition
                // below.
                if (!VillageFactionManager.autoBuildsCity(faction)) continue;
                if (faction.center != null && level.m_46749_(faction.center)
                        && VillageFactionManager.stillOwnsCenter(level, faction, faction.center)) {
                    ensureBuilder(level, faction, faction.center);
                    ensureAssistant(level, faction, faction.center);
                }
                if (faction.additionalCenters != null) for (BlockPos sc : faction.additionalCenters) {
                    if (sc == null || !level.m_46749_(sc)
                        || !VillageFactionManager.stillOwnsCenter(level, faction, sc)) continue;
                    CityPlan scPlan = CityPlanManager.getByCenter(sc);
                    /* A secondary centre only gets a builder while it may still
                       plan, has a buildable plot, or is waiting for build consent. */
                    if (scPlan == null
                            ? !VillageAutoBuilder.secondaryMayPlan(level, faction, sc)
                            : scPlan.nextBuildablePlot() == null
                                && !awaitsBuildConsent(level, faction, sc, scPlan)) continue;
                    ensureBuilder(level, faction, sc);
                }
            }
        }
        // Main jobs are serviced before assistant jobs, and both run every tick whatever the
        // construction setting is.
        serviceJobs(level, WORKER_JOBS);
        serviceJobs(level, AUX_JOBS);

        if (!INSTANT_JOBS.isEmpty()) {
            List<BlockPos> remove = new ArrayList<>();
            for (var e : INSTANT_JOBS.entrySet()) {
                InstantJob job = e.getValue();
                // Slot chunk not loaded: the job either expires with a refund after 1200 ticks or
                // asks for the chunk again and waits.
                if (!level.m_46749_(job.slot)) {
                    // Expired after 60 s: an unloaded village refunds instead of staying blocked forever.
                    if (level.m_46467_() - job.startTick > INSTANT_EXPIRY_TICKS) {
                        VillageFaction f = VillageFactionManager.getFaction(job.factionId);
                        if (f != null && job.paidBill != null && !job.paidBill.isEmpty()) {
                            VillageMaterialStock.refund(level, f, job.paidBill);
                            VillageConstructionSpend.refund(level, f, job.paidBill.freeMoneyCost());
                        }
                        // An expired job still leaves its plot flagged as built, and the job is
                        // dropped.
                        markPlotBuilt(level, e.getKey(), job.slot);
                        remove.add(e.getKey());
                    } else {
                        VillageChunkLoader.hold(level, job.slot, INSTANT_HOLD_TICKS, "build: instant placement of " + job.chosen.key + " waiting for its chunk to load (VillageBuilderManager)");
                    }
                    continue;
                }
                VillageFaction f = VillageFactionManager.getFaction(job.factionId);
                BlockPos jobCenter = e.getKey();
                /* An online village gets a real worker job instead of an instant
                   placement; everything stays paid. */
                boolean villageOnline = f != null && WorkerBuildDispatcher.isVillageOnline(level, jobCenter);
                if (villageOnline) {
                    // Hand-over starts a main-builder job only when none is active. If
                    // requiredMaterials fails, the instant job stays queued and is tried again.
                    if (!hasActiveWorkerJob(level, jobCenter)) {
                        List<ItemStack> materials = requiredMaterials(level, job.chosen);
                        if (materials != null) {
                            startWorkerJob(level, f, job.slot, job.chosen, materials);
                            markDirty(level);
                            remove.add(e.getKey());
                            continue;
                        }
                    }
                    VillageChunkLoader.hold(level, job.slot, INSTANT_HOLD_TICKS, "build: instant placement of " + job.chosen.key + " deferred, a builder is already working at this online village (VillageBuilderManager)");
                    continue; // pay untouched: we try again when no builder is in the way
                }
                // Lay the plot's own road once before placing.
                CityPlan instantPlan = CityPlanManager.getByCenter(e.getKey());
                Plot instantPlot = plotForSlot(e.getKey(), job.slot);
                // roadsPrepared is set before the call, so a road relay is asked for only once.
                // When roads were relaid, the job waits one pass.
                if (!job.roadsPrepared) {
                    job.roadsPrepared = true;
                    if (CityPlanManager.relayIncompleteRoads(level, instantPlan, instantPlot)) {
                        VillageChunkLoader.hold(level, job.slot, INSTANT_HOLD_TICKS, "build: laying the plot's road before instant placement of " + job.chosen.key + " (VillageBuilderManager)");
                        continue;
                    }
                }
                // Nor while any road of THIS village is still being laid.
                if (RoadGenScheduler.isBusyFor(jobCenter) || RoadScheduler.hasPendingFor(jobCenter)
                        || RoadPlacer.isBusyFor(jobCenter)) {
                    VillageChunkLoader.hold(level, job.slot, INSTANT_HOLD_TICKS, "build: waiting for road placement before instant placement of " + job.chosen.key + " (VillageBuilderManager)");
                    continue;
                }
                // Resolve the build floor from the plot's road connection when it is loaded.
                if (job.chosen.groundOverride == Integer.MIN_VALUE) {
                    BlockPos rc = roadConnectFor(e.getKey(), job.slot);
                    if (rc != null && level.m_7232_(rc.m_123341_() >> 4, rc.m_123343_() >> 4)) {
                        Plot plot = plotForSlot(e.getKey(), job.slot);
                        // The floor is only overridden when the road connection point's chunk is
                        // loaded and BuildFloorY finds a value. Otherwise
                        // createPositionedBuildArea falls back to the surface height at the slot.
                        int y = BuildFloorY.resolve(
                            level, planAt(e.getKey()), plot);
                        if (y != Integer.MIN_VALUE)
                            job.chosen.groundOverride = y;
                    }
                }
                // A structure that would stand in water is refunded instead of placed.
                if (wouldPlaceInWater(level, job.factionId, job.slot, job.chosen)) {
                    if (f != null && job.paidBill != null && !job.paidBill.isEmpty()) {
                        VillageMaterialStock.refund(level, f, job.paidBill);
                        VillageConstructionSpend.refund(level, f, job.paidBill.freeMoneyCost());
                    }
                    markPlotBuilt(level, e.getKey(), job.slot);
                    remove.add(e.getKey());
                    continue;
                }
                // Placement order: spawn the area, write every block, clean the terrain, register
                // production, recompute the population cap from beds, discard the area, lay the
                // connector road.
                try {
                    BuildArea ba = createPositionedBuildArea(level, job.factionId, job.slot, job.chosen);
                    if (ba != null) {
                        level.m_7967_(ba);
                        ba.setStartBuild(true); // instant placement (offline)
                        // The instant placement skips the builder's terrain work, so clean up here.
                        clearLeftoverTerrain(
                            level, ba.getOriginPos(), job.chosen.nbt,
                            ba.getFacing());
                        // An instant job carries no job subtype, so the subtype comes from the
                        // plot or from the structure key.
                        ProductionSubtype sub = plannedSubtypeFor(e.getKey(), job.slot, null, job.chosen.key);
                        if (sub != null && f != null) {
                            // The site's position uses the slot's x/z with the placed origin's Y.
                            VillageProductionManager.registerSite(level, f.id, e.getKey(),
                                new BlockPos(job.slot.m_123341_(), ba.getOriginPos().m_123342_(), job.slot.m_123343_()),
                                sub, job.chosen.facing, job.chosen.key);
                        }
                        if (f != null) {
                            // Recompute the cap from beds, then credit the beds this placement added.
                            PopulationCap.recomputeFromBeds(level, f, e.getKey());
                            int newBeds = StructureBedScanner.countNewBeds(
                                    level, job.chosen.nbt,
                                    ba.getOriginPos(), ba.getFacing());
                            if (newBeds > 0) {
                                PopulationCap.addBedsOffline(level, f, e.getKey(), newBeds);
                            }
                        }
                        ba.m_146870_();
                        // Lay this plot's connector road so the road chain advances offline too.
                        CityPlan plnOff = CityPlanManager.getByCenter(e.getKey());
                        Plot plotOff = plotForSlot(e.getKey(), job.slot);
                        if (plnOff != null && plotOff != null && !plotOff.roadBuilt
                                && CityRoadPlanner.layConnector(level, plnOff, plotOff, job.chosen, true)) {
                            plotOff.roadBuilt = true;
                            CityPlanManager.setDirty(level);
                        }
                    }
                } catch (Throwable t) {
                    // Placement failed: the plot is still marked built below.
                }
                markPlotBuilt(level, e.getKey(), job.slot);
                remove.add(e.getKey());
            }
            for (BlockPos c : remove) INSTANT_JOBS.remove(c);
        }
    }

    /** Drops runtime records whose center no longer belongs to any faction. */
    private static void pruneOrphanedCenters(ServerLevel level) {
        // Gathers every key held in any of the five maps. Only keys that share a chunk with no
        // live center are removed.
        Set<BlockPos> recorded = new HashSet<>();
        recorded.addAll(BUILDERS.keySet());
        recorded.addAll(WORKER_JOBS.keySet());
        recorded.addAll(AUX_JOBS.keySet());
        recorded.addAll(INSTANT_JOBS.keySet());
        recorded.addAll(AUX_BUILDERS.keySet());
        if (recorded.isEmpty()) return;
        List<BlockPos> live = new ArrayList<>();
        // The faction list is read under FACTION_LOCK, and removeCenter runs only after the lock
        // is released.
        synchronized (VillageFactionManager.FACTION_LOCK) {
            for (VillageFaction faction : VillageFactionManager.getAllFactions()) {
                if (faction == null) continue;
                live.addAll(VillageFactionManager.getAllCentersOfFaction(faction));
            }
        }
        for (BlockPos key : recorded) {
            boolean exists = false;
            for (BlockPos center : live) {
                if (sameCenterChunk(key, center)) { exists = true; break; }
            }
            // removeCenter clears every key in the same chunk, so later keys in this loop may
            // already be gone. Removing them again changes nothing.
            if (!exists) removeCenter(level, key);
        }
    }

    /** Diagnostic lines describing the builder state of one village center. */
    public static List<String> diagnose(ServerLevel level, BlockPos center) {
        // Builds chat lines with § colour codes for one center, reading this class's maps together
        // with claim, plan and config state.
        List<String> out = new ArrayList<>();
        if (center == null) return out;
        long key = VillageFaction.centerKey(center);
        out.add("§e── village center " + center.m_123341_() + " " + center.m_123342_() + " "
                + center.m_123343_() + " ──");
        String claimOwner = VillageClaimIntegration.getFactionIdAt(level, center);
        out.add("§7claim owner: " + (claimOwner == null ? "§8none/unloaded" : "§f" + claimOwner));
        // Collects every faction record whose capital or secondary centers share this center key.
        // More than one such record is flagged as a warning.
        List<VillageFaction> claimants = new ArrayList<>();
        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            if (f == null || f.id == null) continue;
            boolean lists = f.center != null && VillageFaction.centerKey(f.center) == key;
            if (!lists && f.additionalCenters != null) {
                for (BlockPos c : f.additionalCenters) {
                    if (c != null && VillageFaction.centerKey(c) == key) { lists = true; break; }
                }
            }
            if (lists) claimants.add(f);
        }
        if (claimants.isEmpty()) {
            out.add("§8no faction record lists this center");
        } else if (claimants.size() > 1) {
            out.add("§c⚠ " + claimants.size()
                    + " faction records claim this center — only the claim owner should. The others build here ignoring your consent.");
        }
        for (VillageFaction f : claimants) {
            boolean ai = !PlayerBuildConsent.isPlayerFaction(f.id);
            boolean owns = VillageFactionManager.stillOwnsCenter(level, f, center);
            boolean capital = f.center != null && VillageFaction.centerKey(f.center) == key;
            boolean consent = PlayerBuildConsent.isEnabled(level, center);
            boolean allows = PlayerBuildConsent.allowsBuilding(level, f, center);
            out.add("§b• record §f" + f.id + "§b  " + (capital ? "capital" : "secondary") + "  "
                    + (ai ? "§cAI (consent NEVER asked)" : "§aplayer faction"));
            out.add("§7   autoBuilds=" + VillageFactionManager.autoBuildsCity(f) + "  ownsCenter="
                    + (owns ? "§ayes" : "§cNO §7(stale record)") + "§7  consentFlag="
                    + (consent ? "§aON" : "§eOFF") + "§7  → allowsBuilding="
                    + (allows ? "§cYES" : "§ano"));
        }
        CityPlan plan = CityPlanManager.getByCenter(center);
        if (plan == null) {
            out.add("§7plan: §8none");
        } else {
            int built = 0;
            for (Plot p : plan.plots) {
                if (p != null && p.built) built++;
            }
            int roadsBuilt = 0;
            for (RoadSegment r : plan.roads) {
                if (r != null && r.built) roadsBuilt++;
            }
            Plot next = plan.nextBuildablePlot();
            out.add("§7plan: owner=§f" + plan.factionId + "§7 target=" + plan.targetPlotCount + " plots="
                    + built + "/" + plan.plots.size() + " roads=" + roadsBuilt + "/" + plan.roads.size());
            out.add("§7next plot: " + (next == null ? "§anone (village complete)"
                    : "§f" + next.anchor + " §7key=" + next.structureKey));
            // Ghost roads are road segments the plan records as laid but which are missing in the
            // world. The line also shows the heal interval and flag from config.
            int ghosts = CityPlanManager.ghostRoadCount(plan);
            out.add("§7ghost roads: " + (ghosts == 0 ? "§anone"
                    : "§c" + ghosts + "§7 recorded as laid but missing in world (repaired every "
                    + String.valueOf(VRConfig.COMMON.ROAD_HEAL_INTERVAL_TICKS.get()) + "t, roadHealEnabled="
                    + String.valueOf(VRConfig.COMMON.ROAD_HEAL_ENABLED.get()) + ")"));
            out.add(PendingPlacementResolver.describe(level, center));
            out.add(VillageTerrainScan.describe(center, level));
        }
        BuilderRecord rec = VillageWorkerClaim.recordAt(BUILDERS, center);
        if (rec == null) {
            out.add("§7builder: §8no record");
        } else {
            Entity be = rec.builderId != null ? level.m_8791_(rec.builderId) : null;
            // Marks a builder that this center's record points to but another village has claimed.
            // ensureBuilder releases such a record on its next pass.
            String claim = be != null && VillageWorkerClaim.claimedByAnother(be, center)
                    ? " §cserves another village (will be released)" : "";
            out.add("§7builder: " + (rec.builderId == null ? "§8none"
                    : "§f" + shortId(rec.builderId) + "§7 "
                    + (be != null ? "@" + String.valueOf(be.m_20183_()) : "§8unloaded/dead")
                    + (rec.deadSinceTick != 0L ? " deadSince=" + rec.deadSinceTick : "") + claim));
        }
        UUID auxId = AUX_BUILDERS.get(center);
        WorkerJob auxJob = AUX_JOBS.get(center);
        // The assistant block appears only when an assistant is recorded or an assistant job
        // exists, and it shows the area state and the pending stack count.
        if (auxId != null || auxJob != null) {
            Entity ae = auxId == null ? null : level.m_8791_(auxId);
            Entity aArea = auxJob != null && auxJob.buildAreaId != null ? level.m_8791_(auxJob.buildAreaId) : null;
            out.add("§6assistant: §7" + (auxId == null ? "§8not hired"
                    : "§f" + shortId(auxId) + "§7 "
                    + (ae != null ? "@" + String.valueOf(ae.m_20183_()) : "§8unloaded/dead")) + (auxJob == null
                    ? " §8(no plot of its own)"
                    : " §7plot=" + auxJob.structureKey + " area="
                    + (aArea != null && !aArea.m_213877_() ? "alive" : "gone") + " pending="
                    + (auxJob.pending == null ? 0 : auxJob.pending.size()))
                    + " §8[released when the big job AND its own plot are both done]");
        }
        WorkerJob wj = WORKER_JOBS.get(center);
        if (wj != null) {
            Entity area = wj.buildAreaId != null ? level.m_8791_(wj.buildAreaId) : null;
            out.add("§6worksite ACTIVE §7(ignores consent by design): pending="
                    + (wj.pending == null ? 0 : wj.pending.size()) + " key=" + wj.structureKey + " area="
                    + (area != null && !area.m_213877_() ? "alive" : "gone") + " stallStage=" + wj.stallStage);
        }
        if (INSTANT_JOBS.containsKey(center)) {
            out.add("§6instant (offline) job PENDING §7— placement waiting for its chunk");
        }
        Long stall = MATERIAL_STALL_SINCE.get(center);
        if (stall != null) {
            out.add("§7material stall since tick " + stall
                    + " §8(the \"waiting on materials\" message comes from here)");
        }
        VillageRepairManager.RepairRecord rr = VillageWorkerClaim.recordAt(VillageRepairManager.REPAIRERS, center);
        boolean repairOn = VRConfig.COMMON.REPAIR_BUILDER_ENABLED.get();
        out.add("§7repairman: "
                + (rr != null && rr.builderId != null ? "§f" + shortId(rr.builderId) : "§8none")
                + "§7 (repairBuilderEnabled=" + repairOn + ", never asks for build consent)");
        out.add("§7config: construction=" + String.valueOf(VRConfig.COMMON.CONSTRUCTION_ENABLED.get())
                + " secondaryVillagesBuild=" + String.valueOf(VRConfig.COMMON.SECONDARY_VILLAGES_BUILD.get())
                + " materials=" + String.valueOf(VRConfig.COMMON.MATERIALS_ENABLED.get()));
        return out;
    }

    /**
     * The first 8 characters of the UUID string, that is its first hex group.
     */
    private static String shortId(UUID id) {
        return id.toString().substring(0, 8);
    }

    /** A player faction's secondary centre that has a plan but no build consent yet. */
    private static boolean awaitsBuildConsent(ServerLevel level, VillageFaction faction, BlockPos center, CityPlan plan) {
        // Frozen plans, AI factions and centers that already have consent all give false.
        // Otherwise the answer is whether the secondary center may still plan.
        if (plan == null || plan.isFrozen()) return false;
        if (!PlayerBuildConsent.isPlayerFaction(faction.id)) return false;
        if (PlayerBuildConsent.isEnabled(level, center)) return false;
        return VillageAutoBuilder.secondaryMayPlan(level, faction, center);
    }

    /**
     * The faction centre (canonical or additional) nearest to the slot.
     */
    static BlockPos ownerCenterOf(VillageFaction faction, BlockPos slot) {
        // Nearest by squared distance, Y included. Only a strictly smaller distance replaces the
        // current best, so ties keep the capital. For example a capital 30 blocks away and a
        // secondary center 20 away picks the secondary. Null only for null inputs or a faction
        // with no centers.
        if (faction == null || slot == null) return null;
        BlockPos best = faction.center;
        double bestD = best != null ? best.m_123331_(slot) : Double.MAX_VALUE;
        if (faction.additionalCenters != null) {
            for (BlockPos c : faction.additionalCenters) {
                if (c == null) continue;
                double d = c.m_123331_(slot);
                if (d < bestD) { bestD = d; best = c; }
            }
        }
        return best;
    }

    /** The exact key that already holds a job in the centre's chunk, or the
     *  caller's coordinates when there is none. */
    private static BlockPos jobKeyFor(BlockPos center) {
        // Exact hit first, then a scan for any WORKER_JOBS key with the same center key. Assistant
        // and instant jobs are not consulted.
        if (center == null) return null;
        if (WORKER_JOBS.containsKey(center)) return center;
        long key = VillageFaction.centerKey(center);
        for (BlockPos k : WORKER_JOBS.keySet()) {
            if (k != null && VillageFaction.centerKey(k) == key) return k;
        }
        return center;
    }

    /**
     * The faction owning a center position, matched by
     * {@link VillageFaction#centerKey} against every faction's centres.
     */
    private static VillageFaction factionAtCenter(BlockPos center) {
        // Returns the first faction in iteration order whose capital or any secondary center
        // shares the center key, or null when none does.
        if (center == null) return null;
        long key = VillageFaction.centerKey(center);
        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            if (f.center != null && VillageFaction.centerKey(f.center) == key) return f;
            if (f.additionalCenters != null) {
                for (BlockPos c : f.additionalCenters) {
                    if (c != null && VillageFaction.centerKey(c) == key) return f;
                }
            }
        }
        return null;
    }

    /**
     * Re-buys only the materials a job still needs after its builder changed,
     * so a replacement builder is not handed the whole project's bill again.
     * Returns false when the village cannot pay yet.
     */
    private static boolean rebuyRemaining(ServerLevel level, BlockPos center,
                                          WorkerJob job, BuildArea area) {
        // No faction or no area counts as success, so the builder change is accepted without any
        // charge.
        VillageFaction faction = factionAtCenter(center);
        if (faction == null || area == null) return true;
        List<ItemStack> remaining = remainingMaterials(area);
        // An empty remainder needs no purchase: pending is emptied and the change is accepted.
        if (remaining.isEmpty()) {
            job.pending.clear(); // nothing left to place; no replacement needed
            return true;
        }
        // Charges only the items for the blocks still queued, through the normal payment path with
        // its shortfall hints. On failure pending is left as it was, and topUpBuilder tries again
        // on the next pass.
        FamilyBill paid = payForMaterials(level, faction, center, remaining, null);
        if (paid == null) return false; // wait for the stockpile
        job.pending.clear();
        job.pending.addAll(remaining);
        markDirty(level);
        return true;
    }

    /** Items still needed for the blocks left in the BuildArea's place queue. */
    private static List<ItemStack> remainingMaterials(BuildArea area) {
        // One item per queued single block whose parsed item is a BlockItem; multi-block entries
        // and non-block items are left out. A count can exceed one stack, for example 70 of one
        // block type makes a stack of 70, and addToStorage later splits it by the maximum stack
        // size.
        Map<Item, Integer> counts = new HashMap<>();
        for (BuildBlock bb : area.stackToPlace) {
            Item item = BuildBlockParse.parseBlock(bb.getState().m_60734_()).getItem();
            if (item instanceof BlockItem) counts.merge(item, 1, Integer::sum);
        }

        List<ItemStack> stacks = new ArrayList<>();
        for (Map.Entry<Item, Integer> e : counts.entrySet()) {
            ItemStack s = new ItemStack(e.getKey());
            s.m_41764_(e.getValue());
            stacks.add(s);
        }
        return stacks;
    }

    /** Human label of a worksite for the progress report. */
    private static String describeJob(ServerLevel level, WorkerJob job) {
        // For example "ns:house, 120 blocks left, no progress for 45s, stall fallback stage 1".
        // Idle time is shown only after progress was once recorded and once it reaches at least
        // one second.
        StringBuilder sb = new StringBuilder(job.structureKey == null ? "?" : job.structureKey);
        try {
            Entity e = job.buildAreaId != null ? level.m_8791_(job.buildAreaId) : null;
            if (e instanceof BuildArea ba) {
                int remaining = ba.stackToPlace.size() + ba.stackToPlaceMultiBlock.size();
                sb.append(", ").append(remaining).append(" blocks left");
                if (job.lastProgressTick > 0L) {
                    long idle = (level.m_46467_() - job.lastProgressTick) / 20L;
                    if (idle > 0L) sb.append(", no progress for ").append(idle).append("s");
                }
                if (job.stallStage > 0) sb.append(", stall fallback stage ").append(job.stallStage);
            }
        } catch (Throwable ignored) {}
        return sb.toString();
    }

    /**
     * Once a plot's structure is built, lay the connector road between it and
     * the road network. Only runs for villages with a city plan.
     */
    private static void layConnectorForFinishedJob(ServerLevel level, BlockPos center, WorkerJob job) {
        // Any exception is swallowed, so a road failure never stops a job from finishing.
        // roadBuilt keeps the connector from being laid twice.
        try {
            if (job == null || job.slotPos == null) return;
            CityPlan plan = CityPlanManager.getByCenter(center);
            if (plan == null) return; // village without plan: nothing to connect
            Plot plot = plotForSlot(center, job.slotPos);
            if (plot == null || plot.roadBuilt) return;
            // The job does not keep its Chosen, so one is resolved again from the plot's key and
            // its road direction for layConnector.
            WorkerStructureProvider.Chosen chosen = WorkerStructureProvider.resolveForRoad(
                level, job.slotPos, plot.structureKey, VillageAutoBuilder.roadDirectionOf(plan, plot));
            if (CityRoadPlanner.layConnector(level, plan, plot, chosen, true)) {
                plot.roadBuilt = true;
                CityPlanManager.setDirty(level);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Registers a just-finished worksite as a production site, if it is one
     * (see {@link #plannedSubtypeFor}). Non-production buildings are ignored.
     */
    private static void maybeRegisterProductionSite(ServerLevel level, BlockPos center, WorkerJob job) {
        ProductionSubtype sub = plannedSubtypeFor(
            center, job.slotPos, job.productionSubtype, job.structureKey);
        if (sub == null || job.slotPos == null) return;
        VillageFaction faction = factionAtCenter(center);
        if (faction == null) return;
        // Floor Y preference: the BuildArea origin, then the stored floorY, then the slot's own Y.
        int floorY = job.cleanupOrigin != null
                ? job.cleanupOrigin.m_123342_()
                : job.floorY != Integer.MIN_VALUE ? job.floorY : job.slotPos.m_123342_();
        VillageProductionManager.registerSite(level, faction.id, center,
            new BlockPos(job.slotPos.m_123341_(), floorY, job.slotPos.m_123343_()), sub,
            job.rotationDeg, job.structureKey);
    }

    /** The production subtype of a worksite: the job's own subtype, else the
        plot's planned subtype, else one derived from the structure key.
        Null = not a production site. */
    private static ProductionSubtype plannedSubtypeFor(BlockPos center, BlockPos slot,
                                                       String jobSubtype, String structureKey) {
        if (jobSubtype != null) {
            // A subtype that cannot be parsed falls through to the next source instead of ending
            // the lookup.
            ProductionSubtype s = ProductionSubtype.parse(jobSubtype);
            if (s != null) return s;
        }
        if (center != null && slot != null) {
            Plot p = plotForSlot(center, slot);
            if (p != null && p.productionSubtype != null) {
                ProductionSubtype s = ProductionSubtype.parse(p.productionSubtype);
                if (s != null) return s;
            }
        }
        return ProductionSubtype.forStructureKey(structureKey);
    }

    /* ===== OFFLINE ABSTRACT BUILDING =====
     * With Config.OFFLINE_ABSTRACT_BUILDING on, an unloaded village books a build
     * on its plot (paid up front, due after a per-block duration) and the whole
     * structure is written at once when it is materialized. */

    static boolean abstractBuilding() {
        return VRConfig.COMMON.OFFLINE_ABSTRACT_BUILDING.get();
    }

    /**
     * Active means any of: a running abstract booking, a main job whose area still exists (or
     * cannot be seen because its slot chunk is unloaded), or a queued instant job. Assistant jobs
     * are not counted.
     */
    private static boolean hasActiveJob(ServerLevel level, BlockPos center) {
        if (hasRunningAbstractBuild(level, center)) return true;
        WorkerJob wj = WORKER_JOBS.get(jobKeyFor(center));
        if (wj != null) {
            Entity ba = level.m_8791_(wj.buildAreaId);
            // Once the area is found, its removed state alone decides.
            if (ba != null) return !ba.m_213877_();
            // BuildArea not found: still active while its chunk is unloaded.
            BlockPos probe = wj.slotPos != null ? wj.slotPos : center;
            return !level.m_46749_(probe);
        }
        return instantJobAt(center);
    }

    /**
     * Exact key first, then any INSTANT_JOBS key with the same center key.
     */
    private static boolean instantJobAt(BlockPos center) {
        if (center == null) return false;
        if (INSTANT_JOBS.containsKey(center)) return true;
        long key = VillageFaction.centerKey(center);
        for (BlockPos k : INSTANT_JOBS.keySet()) {
            if (k != null && VillageFaction.centerKey(k) == key) return true;
        }
        return false;
    }

    public static boolean buildJobLive(ServerLevel level, BlockPos center) {
        if (level == null || center == null) return false;
        return hasActiveJob(level, center.m_7949_());
    }

    /** Whether any job or pending booking stands on the slot's column. */
    public static boolean buildJobLiveForSlot(ServerLevel level, BlockPos slot) {
        if (level == null || slot == null) return false;
        // Columns compare x and z only, so a job at another Y on the same column still counts.
        for (WorkerJob j : WORKER_JOBS.values()) {
            if (j != null && sameColumn(j.slotPos, slot)) return true;
        }
        for (WorkerJob j : AUX_JOBS.values()) {
            if (j != null && sameColumn(j.slotPos, slot)) return true;
        }
        for (InstantJob j : INSTANT_JOBS.values()) {
            if (j != null && sameColumn(j.slot, slot)) return true;
        }
        // Also scans every city plan for plots that hold a pending abstract placement on this
        // column.
        for (CityPlan plan : CityPlanManager.getAll().values()) {
            if (plan == null) continue;
            for (Plot p : plan.plots) {
                if (p.pendingPlacement && sameColumn(p.anchor, slot)) return true;
            }
        }
        return false;
    }

    private static boolean sameColumn(BlockPos a, BlockPos b) {
        return a != null && b != null && a.m_123341_() == b.m_123341_() && a.m_123343_() == b.m_123343_();
    }

    /**
     * True for an instant job at the owning center on any slot, or for an abstract booking on this
     * slot's own plot.
     */
    public static boolean hasPendingInstantJob(VillageFaction faction, BlockPos slot) {
        BlockPos center = ownerCenterOf(faction, slot);
        if (center == null) return false;
        if (instantJobAt(center)) return true;
        Plot p = plotForSlot(center, slot);
        return p != null && p.pendingPlacement;
    }

    /**
     * Duration is blocks × seconds per block × 20, rounded and at least 1 tick, with seconds per
     * block taken as OfflineBuildTest.buildSeconds returns it. For example 300 blocks at 0.5 s per
     * block give 3000 ticks (150 s), and 0 blocks give 1 tick.
     */
    private static long abstractBuildTicks(int blocks) {
        double perBlock = OfflineBuildTest.buildSeconds(VRConfig.COMMON.OFFLINE_BUILD_SECONDS_PER_BLOCK.get());
        long ticks = Math.round(Math.max(0, blocks) * perBlock * 20.0);
        return Math.max(1L, ticks);
    }

    /**
     * Number of compound entries in the NBT "blocks" list, or 0 without a Chosen or NBT.
     */
    private static int blockCountOf(WorkerStructureProvider.Chosen chosen) {
        return chosen != null && chosen.nbt != null ? chosen.nbt.m_128437_("blocks", 10).size() : 0;
    }

    private static CityPlan planAt(BlockPos center) {
        return CityPlanManager.getByCenter(center);
    }

    public static boolean hasRunningAbstractBuild(ServerLevel level, BlockPos center) {
        return runningAbstractBuilds(level, center) > 0;
    }

    /**
     * Counts plots of the center's plan whose booking is still under construction at the current
     * tick, and 0 when there is no plan.
     */
    private static int runningAbstractBuilds(ServerLevel level, BlockPos center) {
        CityPlan plan = planAt(center);
        if (plan == null) return 0;
        long now = level.m_46467_();
        int n = 0;
        for (Plot p : plan.plots) {
            if (p.pendingUnderConstruction(now)) n++;
        }
        return n;
    }

    /** Offline assistant rule: exactly one booking is running and it is big enough. */
    private static boolean abstractAssistantMayTake(ServerLevel level, BlockPos center) {
        int min = VRConfig.COMMON.SECOND_BUILDER_MIN_BLOCKS.get();
        // A value of 0 or less turns second builders off, both online and offline.
        if (min <= 0) return false;
        CityPlan plan = planAt(center);
        if (plan == null) return false;
        long now = level.m_46467_();
        int running = 0;
        boolean big = false;
        for (Plot p : plan.plots) {
            if (!p.pendingUnderConstruction(now)) continue;
            running++;
            if (p.pendingBlocks >= min) big = true;
        }
        // For example with a minimum of 300, one running booking of 450 blocks allows a second
        // booking, while two running bookings, or one of 200 blocks, do not.
        return running == 1 && big;
    }

    /** Books an abstract build on the slot's plot: paid, due after the build
     *  duration, with beds and production credited right away. */
    private static void bookAbstractBuild(ServerLevel level, VillageFaction faction, BlockPos center,
                                          BlockPos slot, WorkerStructureProvider.Chosen chosen, FamilyBill paidBill) {
        Plot plot = plotForSlot(center, slot);
        if (plot == null) return;
        int blocks = blockCountOf(chosen);
        long now = level.m_46467_();
        if (plot.pendingPlacement) {
            OfflineBuildTest.log(level,
                    "§cRE-BOOKED§7 " + chosen.key + " at §f" + OfflineBuildTest.at(slot)
                    + "§7 — this plot ALREADY had a booking (" + plot.pendingKey + ", was due in "
                    + (plot.pendingFinishTick - now) / 20L
                    + "s). §cIts timer has just been reset, so it can never finish.");
        }
        // The plot is flagged built and registered at once, so it counts as taken for as long as
        // the booking runs.
        plot.built = true;
        CityPlanManager.registerBuiltPlot(plot);
        plot.pendingPlacement = true;
        plot.pendingKey = chosen.key;
        plot.pendingFacingDeg = chosen.facing;
        plot.pendingFactionId = faction.id;
        plot.pendingBlocks = blocks;
        plot.pendingStartTick = now;
        // Due at now plus abstractBuildTicks(blocks). For example a 300-block booking at tick
        // 10,000 with 0.5 s per block is due at 13,000.
        plot.pendingFinishTick = now + abstractBuildTicks(blocks);
        plot.pendingBill = paidBill;
        // The floor Y is resolved and stored now. placeAbstractBuild prefers a fresh road-based
        // floor and falls back to this one.
        int floorY = BuildFloorY.resolveOffline(level, planAt(center), plot);
        plot.pendingGroundY = floorY;

        // Test mode: report a booking written on a plot no registered plan contains.
        if (OfflineBuildTest.isOn()) {
            boolean reachable = false;
            for (CityPlan p : CityPlanManager.getAll().values()) {
                if (p == null) continue;
                for (Plot q : p.plots) { if (q == plot) { reachable = true; break; } }
                if (reachable) break;
            }
            if (!reachable) {
                OfflineBuildTest.log(level,
                    "§c§lORPHANED BOOKING§r§7 " + chosen.key + " at §f"
                        + OfflineBuildTest.at(slot)
                        + "§7 — the plot it was written on is §cNOT in any registered"
                        + " city plan§7, so the materializer will never see it. The"
                        + " village has paid for a building that cannot ever be placed."
                        + " Centre " + OfflineBuildTest.at(center));
            }
        }
        OfflineBuildTest.log(level,
                "§aBOOKED§7 " + chosen.key + " at §f" + OfflineBuildTest.at(slot) + "§7 for §f"
                + faction.id + "§7 — §f" + blocks + "§7 blocks, ready in §f"
                + (plot.pendingFinishTick - now) / 20L + "s§7, floor Y="
                + (floorY == Integer.MIN_VALUE ? "§cunknown (no road/photograph)" : "§f" + floorY));
        // Beds in the structure are credited to the population cap at booking time. The rest of
        // this block only explains the cap change in the test log.
        try {
            int beds = StructureBedScanner.countBedsInNbt(level, chosen.nbt);
            if (beds > 0) {
                int capBefore = PopulationCap.villageCap(faction, center);
                PopulationCap.addBedsOffline(level, faction, center, beds);
                int ledger = faction.getBedLedger(center);
                int capAfter = PopulationCap.villageCap(faction, center);
                int start = VRConfig.COMMON.POPULATION_CAP_START.get();
                int max = VRConfig.COMMON.POPULATION_CAP_MAX.get();
                double perBed = VRConfig.COMMON.POPULATION_PER_BED.get();
                // The target cap is the bed ledger × population per bed, rounded. For example 12
                // beds × 1.5 = 18, which is logged as below the floor when populationCapStart is
                // 20.
                int target = (int) Math.round(ledger * perBed);
                String why;
                if (capAfter > capBefore) {
                    why = "";
                } else if (target < start) {
                    why = " §8(unchanged: " + ledger + " beds x " + perBed + " = " + target
                            + ", below the floor of " + start
                            + " — populationCapStart. The cap only moves once the village has more than " + start
                            + " beds)";
                } else if (capBefore >= max) {
                    why = " §8(unchanged: already at populationCapMax " + max + ")";
                } else {
                    why = " §8(unchanged)";
                }
                OfflineBuildTest.log(level,
                        "  §bBEDS§7 +" + beds + " credited while unloaded — ledger " + ledger
                        + ", population cap " + capBefore + " → §f" + capAfter + why);
            }
        } catch (Throwable ignored) {}
        try {
            ProductionSubtype sub = plannedSubtypeFor(center, slot, plot.productionSubtype, chosen.key);
            if (sub != null) {
                // The site is registered now, so it produces while the booking is still pending.
                // It is anchored at the booked floor Y, or at the slot's Y when no floor was
                // found.
                int anchorY = floorY != Integer.MIN_VALUE ? floorY : slot.m_123342_();
                VillageProductionManager.registerSite(level, faction.id, center,
                        new BlockPos(slot.m_123341_(), anchorY, slot.m_123343_()), sub, chosen.facing, chosen.key);
                OfflineBuildTest.log(level,
                        "  §6PRODUCTION§7 site registered for background production: §f" + sub
                        + "§7 at " + OfflineBuildTest.at(new BlockPos(slot.m_123341_(), anchorY, slot.m_123343_()))
                        + " — it earns while it is still going up");
            }
        } catch (Throwable ignored) {}
        CityPlanManager.setDirty(level);
    }

    /**
     * Writes a due abstract booking into the world. Returns false while it must
     * wait (roads still being laid), true once it was placed or refunded.
     */
    static boolean placeAbstractBuild(ServerLevel level, Plot plot, BlockPos center, BlockPos slot) {
        // The booking's own faction comes first, then the owner of the center. With neither, the
        // booking ends and nothing can be refunded.
        VillageFaction faction = plot.pendingFactionId == null ? null
                : VillageFactionManager.getFaction(plot.pendingFactionId);
        if (faction == null) faction = factionAtCenter(center);
        if (faction == null) return true;
        CityPlan plan = planAt(center);
        // A booking whose unlaid street runs through a finished building is refunded, since that
        // street segment is never laid.
        if (plan != null && plot.roadConnect != null) {
            RoadSegment segOf = plan.roadOf(plot);
            if (segOf != null && !segOf.built && CityRoadPlanner.crossesBuilding(segOf)) {
                OfflineBuildTest.log(level,
                        "§cNO STREET§7 " + plot.pendingKey + " at §f" + OfflineBuildTest.at(slot)
                        + "§7 — the street it faces runs through a finished building and is never laid; refunded rather than built off the road");
                refundBooking(level, faction, plot);
                return true;
            }
        }
        // Waits by returning false until the plan's road reaches the plot, asking on every call
        // for incomplete roads to be laid again.
        boolean roadReached = plan != null && plan.roadReached(plot);
        if (plan != null && !roadReached) {
            CityPlanManager.relayIncompleteRoads(level, plan, plot);
            long waited = level.m_46467_() - plot.pendingFinishTick;
            OfflineBuildTest.idle(level, center,
                    "§ebooking WAITING§7 — §f" + plot.pendingKey + "§7 at "
                    + OfflineBuildTest.at(slot) + " cannot be written yet: its road chain is still being re-laid ("
                    + waited / 20L + "s so far)");
            return false;
        }
        // Also waits while any road work for this center is still queued or running.
        if (RoadGenScheduler.isBusyFor(center) || RoadScheduler.hasPendingFor(center) || RoadPlacer.isBusyFor(center)) {
            long waited = level.m_46467_() - plot.pendingFinishTick;
            OfflineBuildTest.idle(level, center,
                    "§ebooking WAITING§7 — §f" + plot.pendingKey + "§7 at "
                    + OfflineBuildTest.at(slot) + " cannot be written while THIS village's own road work runs ("
                    + waited / 20L + "s so far): " + RoadScheduler.describeQueue());
            return false;
        }
        // Chosen is rebuilt from the booked key and facing, and a structure that no longer
        // resolves is refunded.
        WorkerStructureProvider.Chosen chosen = WorkerStructureProvider.resolveKeyRotated(level, slot,
                plot.pendingKey, plot.pendingFacingDeg);
        if (chosen == null) {
            refundBooking(level, faction, plot);
            return true;
        }
        boolean roadLaid = plan != null && plan.roadReached(plot);
        // Floor Y order: road-based when the road connection's chunk is loaded, then the road
        // connection's own Y if it lies inside the world's height, then the booked floor. It
        // becomes groundOverride only when one of these was found.
        int floorY = Integer.MIN_VALUE;
        if (roadLaid && plot.roadConnect != null
                && level.m_7232_(plot.roadConnect.m_123341_() >> 4, plot.roadConnect.m_123343_() >> 4)) {
            floorY = BuildFloorY.resolve(level, plan, plot);
        }
        if (floorY == Integer.MIN_VALUE && plot.roadConnect != null
                && plot.roadConnect.m_123342_() > level.m_141937_()
                && plot.roadConnect.m_123342_() < level.m_151558_()) {
            floorY = plot.roadConnect.m_123342_();
        }
        if (floorY == Integer.MIN_VALUE) floorY = plot.pendingGroundY;
        if (floorY != Integer.MIN_VALUE) chosen.groundOverride = floorY;
        if (plan != null && plot.anchor != null) {
            // Half extent uses the larger side. For example a 9×13 structure gives half 6, with a
            // margin of 1 passed to the overlap test.
            int half = Math.max(chosen.width, chosen.depth) / 2;
            if (plan.overlapsOtherPlot(plot, slot.m_123341_(), slot.m_123343_(), half, 1)) {
                OfflineBuildTest.log(level,
                        "§cOVERLAP REFUSED§7 " + plot.pendingKey + " at §f"
                        + OfflineBuildTest.at(slot) + "§7 — its " + chosen.width + "x" + chosen.depth
                        + " footprint would be written THROUGH a neighbouring plot; refunded rather than built into it");
                refundBooking(level, faction, plot);
                return true;
            }
        }
        if (plot.anchor != null) {
            int occHalf = Math.max(chosen.width, chosen.depth) / 2;
            // Probes one above the ground override, the same floor row that
            // createPositionedBuildArea uses.
            int probeY = chosen.groundOverride != Integer.MIN_VALUE ? chosen.groundOverride + 1 : slot.m_123342_();
            // Second check: exact footprints of this village's built plots, actual blocks in the
            // world at floor level, and the village's roads. Any hit refunds the booking.
            boolean taken = CityPlanManager.overlapsAnyVillageBuiltPlotExact(center, plot, slot.m_123341_(),
                    slot.m_123343_(), chosen.width, chosen.depth, 0)
                    || PlotOccupancy.isOccupied(level, slot.m_123341_(), slot.m_123343_(), occHalf, probeY);
            boolean onRoad = CityPlanManager.overlapsAnyVillageRoad(center, slot.m_123341_(), slot.m_123343_(),
                    occHalf, 0);
            if (taken || onRoad) {
                OfflineBuildTest.log(level,
                        "§cGROUND TAKEN§7 " + plot.pendingKey + " at §f" + OfflineBuildTest.at(slot)
                        + "§7 — " + (onRoad
                        ? "its " + chosen.width + "x" + chosen.depth
                        + " footprint would be written over a road; refunded"
                        : "something was built on it while the booking waited; refunded"));
                refundBooking(level, faction, plot);
                return true;
            }
        }
        boolean inWater = wouldPlaceInWater(level, faction.id, slot, chosen);
        if (inWater && !waterBuildAllowed(level, slot, chosen)) {
            refundBooking(level, faction, plot);
            return true;
        }
        try {
            BuildArea ba = createPositionedBuildArea(level, faction.id, slot, chosen);
            if (ba != null) {
                level.m_7967_(ba);
                if (inWater) prepareWaterSite(level, ba.getOriginPos(), chosen.nbt, ba.getFacing());
                // The structure is handed to StructureWriteQueue together with the area, and the
                // area entity is discarded in the same pass.
                StructureWriteQueue.enqueue(level, ba, chosen.nbt);
                int placedY = ba.getOriginPos().m_123342_();
                int bookedY = plot.pendingGroundY != Integer.MIN_VALUE ? plot.pendingGroundY : placedY;
                // When the placed floor differs from the booked one, the production site
                // registered at booking time is moved to the new Y.
                if (placedY != bookedY) {
                    VillageProductionManager.rekeySite(new BlockPos(slot.m_123341_(), bookedY, slot.m_123343_()),
                            new BlockPos(slot.m_123341_(), placedY, slot.m_123343_()));
                }
                PopulationCap.recomputeFromBeds(level, faction, center);
                ba.m_146870_();
                if (plan != null && !plot.roadBuilt && CityRoadPlanner.layConnector(level, plan, plot, chosen, true)) {
                    plot.roadBuilt = true;
                }
                OfflineBuildTest.log(level,
                        "§aMATERIALIZED§7 " + plot.pendingKey + " at §f"
                        + OfflineBuildTest.at(ba.getOriginPos()) + "§7 (booked floor " + bookedY + ", placed "
                        + placedY + ")" + (inWater ? " §9on WATER: drained + foundation poured" : "")
                        + (plot.roadBuilt ? "§7, connector laid" : ""));
            }
        } catch (Throwable ignored) {}
        // Every path that reaches here ends the booking, including an exception during the write.
        return true;
    }

    /**
     * Refunds both materials and build points from the booked bill. An empty bill from free test
     * mode gives nothing back. The plot's fields are left unchanged.
     */
    private static void refundBooking(ServerLevel level, VillageFaction faction, Plot plot) {
        OfflineBuildTest.log(level,
                "§cREFUNDED§7 " + plot.pendingKey + " at §f" + OfflineBuildTest.at(plot.anchor)
                + "§7 — it could not be placed (structure gone, or water too deep)");
        if (faction != null && plot.pendingBill != null && !plot.pendingBill.isEmpty()) {
            VillageMaterialStock.refund(level, faction, plot.pendingBill);
            VillageConstructionSpend.refund(level, faction, plot.pendingBill.freeMoneyCost());
        }
    }

    /** Turns a pending abstract booking into a real worker job once the village
     *  is active again. Returns true when the job was started. */
    static boolean handOffToBuilder(ServerLevel level, Plot plot, BlockPos center, BlockPos slot) {
        // The booking's bill is left alone, and the worker job gets its material list without a
        // new charge. Every refusal returns false, so the booking is tried again later.
        VillageFaction faction = plot.pendingFactionId == null ? null
                : VillageFactionManager.getFaction(plot.pendingFactionId);
        if (faction == null) faction = factionAtCenter(center);
        if (faction == null) return false;
        if (hasActiveWorkerJob(level, center)) return false;
        CityPlan plan = planAt(center);
        if (plan != null && !plan.roadReached(plot)) {
            CityPlanManager.relayIncompleteRoads(level, plan, plot);
            return false;
        }
        if (RoadGenScheduler.isBusyFor(center) || RoadScheduler.hasPendingFor(center) || RoadPlacer.isBusyFor(center)) {
            return false;
        }
        WorkerStructureProvider.Chosen chosen = WorkerStructureProvider.resolveKeyRotated(level, slot,
                plot.pendingKey, plot.pendingFacingDeg);
        if (chosen == null) return false;
        // Floor: road-based when the road connection's chunk is loaded, else the booked floor. If
        // BuildFloorY returns Integer.MIN_VALUE the override stays unset and the surface height is
        // used.
        if (plot.roadConnect != null
                && level.m_7232_(plot.roadConnect.m_123341_() >> 4, plot.roadConnect.m_123343_() >> 4)) {
            chosen.groundOverride = BuildFloorY.resolve(level, plan, plot);
        } else if (plot.pendingGroundY != Integer.MIN_VALUE) {
            chosen.groundOverride = plot.pendingGroundY;
        }
        boolean inWater = wouldPlaceInWater(level, faction.id, slot, chosen);
        if (inWater && !waterBuildAllowed(level, slot, chosen)) return false;
        List<ItemStack> materials = requiredMaterials(level, chosen);
        if (materials == null) return false;
        startWorkerJob(level, faction, slot, chosen, materials);
        markDirty(level);
        OfflineBuildTest.log(level,
                "§eHANDED OFF§7 " + plot.pendingKey + " at §f" + OfflineBuildTest.at(slot)
                + "§7 to a village builder (the village is active again)");
        return true;
    }

    /** Water building is enabled and no column under the footprint is deeper than the configured cap. */
    public static boolean waterBuildAllowed(ServerLevel level, BlockPos slot, WorkerStructureProvider.Chosen chosen) {
        if (!VRConfig.COMMON.WATER_BUILD_ENABLED.get()) return false;
        int cap = VRConfig.COMMON.WATER_BUILD_MAX_DEPTH.get();
        int half = 1;
        if (chosen != null && chosen.nbt != null) {
            // Half side comes from the NBT's larger dimension, at least 1. For example width 11
            // and depth 7 give half 5, so an 11×11 grid of columns around the slot is probed.
            half = Math.max(1, Math.max(chosen.nbt.m_128451_("width"), chosen.nbt.m_128451_("depth")) / 2);
        }
        for (int dx = -half; dx <= half; dx++) {
            for (int dz = -half; dz <= half; dz++) {
                int d = TerrainOracle.waterDepth(level, slot.m_123341_() + dx, slot.m_123343_() + dz);
                // A single column deeper than the cap refuses the whole site.
                if (d > cap) return false;
            }
        }
        return true;
    }

    /** Pours a foundation under the footprint and drains fluid from its volume. */
    private static void prepareWaterSite(ServerLevel level, BlockPos origin, CompoundTag nbt, Direction facing) {
        if (origin == null || nbt == null) return;
        int width = nbt.m_128451_("width");
        int height = nbt.m_128451_("height");
        int depth = nbt.m_128451_("depth");
        if (width <= 0 || height <= 0 || depth <= 0) return;
        if (facing == null) facing = Direction.SOUTH;
        Direction right = facing.m_122427_();
        // Same flag value (35) as the other terrain edits in this class.
        int flags = 35;
        int maxDepth = Math.min(FOUNDATION_MAX_DEPTH, VRConfig.COMMON.MAX_FOUNDATION_DEPTH.get());
        int floorY = origin.m_123342_();
        // Covers the footprint plus a one-block ring, from -1 to width and from -1 to depth.
        for (int relX = -1; relX <= width; relX++) {
            for (int relZ = -1; relZ <= depth; relZ++) {
                // Relative to world: relZ steps along facing, and relX is mirrored along the
                // right-hand direction as width - 1 - relX. Every footprint loop in this class
                // maps positions the same way.
                BlockPos base = origin.m_5484_(facing, relZ).m_5484_(right, width - 1 - relX);
                if (!level.m_7232_(base.m_123341_() >> 4, base.m_123343_() >> 4)) continue;
                Block fill = foundationBlockFor(level, base);
                // Fills downward from one below the floor until a non-air, fluid-free block that
                // cannot be replaced, or maxDepth. For example floor 62 over water down to solid
                // ground at 58 fills 61, 60 and 59, then stops at 58.
                for (int d = 1; d <= maxDepth; d++) {
                    BlockPos wp = new BlockPos(base.m_123341_(), floorY - d, base.m_123343_());
                    BlockState st = level.m_8055_(wp);
                    if (!st.m_60795_() && st.m_60819_().m_76178_() && !st.m_247087_()) break;
                    level.m_7731_(wp, fill.m_49966_(), flags);
                }
                // Then drains every fluid in the column from floor level to two blocks above the
                // structure height by setting air there.
                for (int relY = 0; relY < height + 2; relY++) {
                    BlockPos wp = base.m_6630_(relY);
                    if (!level.m_6425_(wp).m_76178_()) {
                        level.m_7731_(wp, Blocks.f_50016_.m_49966_(), flags);
                    }
                }
            }
        }
    }

    /**
     * Unlike hasActiveJob, a job whose area is gone still counts while pending materials remain,
     * and an area that is not loaded does not count as active on its own.
     */
    private static boolean hasActiveWorkerJob(ServerLevel level, BlockPos center) {
        WorkerJob wj = WORKER_JOBS.get(jobKeyFor(center));
        if (wj == null) return false;
        Entity ba = level.m_8791_(wj.buildAreaId);
        if (ba != null && !ba.m_213877_()) return true;
        return !wj.pending.isEmpty();
    }

    /** Keeps exactly one live builder for a village center, adopting a stray or
     *  spawning a new one after the respawn delay. */
    private static void ensureBuilder(ServerLevel level, VillageFaction faction, BlockPos center) {
        center = center.m_7949_();
        // Gets this center's record or creates an empty one. An empty record, with no id and no
        // dead tick, leads to an immediate spawn below.
        BuilderRecord rec = VillageWorkerClaim.canonicalise(BUILDERS, center);
        if (rec == null) {
            rec = new BuilderRecord();
            BUILDERS.put(center, rec);
        }
        Entity e = rec.builderId != null ? level.m_8791_(rec.builderId) : null;
        boolean alive = e instanceof BuilderEntity && e.m_6084_() && !e.m_213877_();
        // A builder stuck in follow state 3 with no attack or factory evacuation to justify it is
        // switched to state 6 at speed 1.0, and the release is logged.
        if (alive && e instanceof BuilderEntity b && b.getFollowState() == 3 && !underAttack(level, faction.id, center)
                && !FactoryEvacuation.isEvacuating(level, b.m_20148_())) {
            b.moveSpeed = 1.0F;
            b.setFollowState(6);
            LOGGER.info("[VillageRecruits] builder at {} was stuck under cover with nothing holding it - back to work",
                    center);
        }
        // A builder that another village has claimed is dropped from this record and treated as
        // dead here.
        if (alive && VillageWorkerClaim.claimedByAnother(e, center)) {
            rec.builderId = null;
            rec.deadSinceTick = 0L;
            markDirty(level);
            e = null;
            alive = false;
        }
        // Builders of this faction that already belong to this center within 64 blocks can be
        // adopted instead of spawning a new one.
        List<BuilderEntity> nearby = findVillageBuilders(level, faction, center);
        if (!alive && !nearby.isEmpty()) {
            BuilderEntity adopt = nearby.get(0);
            rec.builderId = adopt.m_20148_();
            rec.deadSinceTick = 0L;
            markDirty(level);
            e = adopt;
            alive = true;
        }
        // Extras are discarded so that one builder per center remains. The record's builder is
        // kept, or else the first one found.
        if (nearby.size() > 1) {
            UUID keep = rec.builderId != null ? rec.builderId : nearby.get(0).m_20148_();
            for (BuilderEntity other : nearby) {
                if (!other.m_20148_().equals(keep)) other.m_146870_();
            }
        }
        if (alive) {
            VillageWorkerClaim.claim(e, center);
            if (rec.deadSinceTick != 0L) {
                rec.deadSinceTick = 0L;
                markDirty(level);
            }
            return;
        }
        long now = level.m_46467_();
        // A dead tick in the future, as after the level time moved backwards, is pulled back to
        // now, so the respawn delay cannot stretch.
        if (rec.deadSinceTick > now) {
            rec.deadSinceTick = now;
            markDirty(level);
        }
        // A fresh record spawns straight away, with no respawn delay, unless the village is under
        // attack.
        if (rec.builderId == null && rec.deadSinceTick == 0L) {
            if (underAttack(level, faction.id, center)) return;
            BuilderEntity nb = spawnBuilder(level, faction, center);
            if (nb != null) {
                rec.builderId = nb.m_20148_();
                rec.deadSinceTick = 0L;
                markDirty(level);
            }
            return;
        }
        // The builder has just gone missing: start the respawn timer and wait.
        if (rec.deadSinceTick == 0L) {
            rec.deadSinceTick = now;
            markDirty(level);
            return;
        }
        // For example, dead since tick 1000 with a respawn delay of 600: nothing happens at tick
        // 1599, and at tick 1600 a new builder spawns if the village is not under attack.
        long respawn = VRConfig.COMMON.BUILDER_RESPAWN_TICKS.get();
        if (now - rec.deadSinceTick >= respawn) {
            if (underAttack(level, faction.id, center)) return;
            BuilderEntity nb = spawnBuilder(level, faction, center);
            if (nb != null) {
                rec.builderId = nb.m_20148_();
                rec.deadSinceTick = 0L;
                markDirty(level);
            }
        }
    }

    private static boolean underAttack(ServerLevel level, String factionId, BlockPos center) {
        return VillageUnderAttack.isUnderAttack(level, factionId, center);
    }

    /**
     * Candidates are alive, not tank crew, not holding a production post, tagged as assistant and
     * owned by the shared fake owner. Each must be either unclaimed or claimed by this center and
     * on the faction's scoreboard team.
     */
    private static List<BuilderEntity> findAssistants(ServerLevel level, VillageFaction faction, BlockPos center) {
        AABB box = new AABB(center).m_82400_(BUILDER_SCAN_RADIUS);
        List<BuilderEntity> out = new ArrayList<>();
        for (BuilderEntity b : level.m_45976_(BuilderEntity.class, box)) {
            if (!b.m_213877_() && b.m_6084_() && TankFactoryCrew.roleOf(b) < 0
                    && !VillageProductionManager.holdsSitePost(b.m_20148_()) && isAssistant(b)
                    && VillageFactionManager.FAKE_OWNER.equals(b.getOwnerUUID())
                    && (!VillageWorkerClaim.isClaimed(b) || VillageWorkerClaim.belongsTo(b, center))) {
                Team t = b.m_5647_();
                if (t != null && faction.id.equals(t.m_5758_())) out.add(b);
            }
        }
        return out;
    }

    /**
     * Same filters as findAssistants, but repairmen and assistants are excluded and the builder
     * must belong to this center.
     */
    private static List<BuilderEntity> findVillageBuilders(ServerLevel level, VillageFaction faction, BlockPos center) {
        AABB box = new AABB(center).m_82400_(BUILDER_SCAN_RADIUS);
        List<BuilderEntity> out = new ArrayList<>();
        for (BuilderEntity b : level.m_45976_(BuilderEntity.class, box)) {
            if (!b.m_213877_() && b.m_6084_() && !VillageRepairManager.isRepairman(b) && TankFactoryCrew.roleOf(b) < 0
                    && !VillageProductionManager.holdsSitePost(b.m_20148_()) && !isAssistant(b)
                    && VillageFactionManager.FAKE_OWNER.equals(b.getOwnerUUID())
                    && VillageWorkerClaim.belongsTo(b, center)) {
                Team t = b.m_5647_();
                if (t != null && faction.id.equals(t.m_5758_())) out.add(b);
            }
        }
        return out;
    }

    private static BuilderEntity spawnBuilder(ServerLevel level, VillageFaction faction, BlockPos center) {
        try {
            BuilderEntity b = (BuilderEntity) ModEntityTypes.BUILDER.get().m_20615_(level);
            if (b == null) return null;
            // Random angle in radians, at radius 6 around the center.
            BlockPos spot = VRSpawn.deploySpotAround(level, center, BUILDER_SPAWN_RADIUS,
                    level.f_46441_.m_188500_() * Math.PI * 2.0);
            b.m_7678_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5, 0.0F, 0.0F);
            // Forge's finalize-spawn hook runs before the entity is added to the world.
            ForgeEventFactory.onFinalizeSpawn(b, level, level.m_6436_(spot), MobSpawnType.MOB_SUMMONED, null, null);
            b.setOwnerUUID(Optional.of(VillageFactionManager.FAKE_OWNER));
            b.setIsOwned(true);
            b.m_21530_();
            b.setFollowState(6);
            b.m_6593_(Component.m_237113_("Village Builder"));
            // Claimed for this center and put on the faction's scoreboard team, which the team
            // checks in findVillageBuilders and findAssistants rely on.
            VillageWorkerClaim.claim(b, center);
            PlayerTeam team = level.m_6188_().m_83489_(faction.id);
            if (team != null) level.m_6188_().m_6546_(b.m_6302_(), team);
            giveTools(b);
            level.m_7967_(b);
            return b;
        } catch (Throwable t) {
            // Failures are logged once through SpawnFailureLog and yield null. Callers simply try
            // again on a later pass.
            SpawnFailureLog.once("village builder", center, t);
            return null;
        }
    }

    /**
     * Assistant UUID per center, kept apart from BUILDERS.
     */
    private static final Map<BlockPos, UUID> AUX_BUILDERS = new ConcurrentHashMap<>();
    /**
     * Width of the ring around the footprint that the terrain passes clear.
     */
    private static final int CLEANUP_MARGIN = 3;
    /**
     * Extra layers above the structure height that the terrain passes include.
     */
    private static final int CLEANUP_HEADROOM = 2;
    /**
     * Hard cap on foundation depth in blocks; the config value can only lower it.
     */
    private static final int FOUNDATION_MAX_DEPTH = 24;

    public static boolean isAssistant(Entity e) {
        return e != null && e.getPersistentData().m_128471_(AUX_TAG);
    }

    /** Whether the entity is a village builder or assistant tracked here. */
    public static boolean isConstructionWorker(UUID id) {
        // Linear scan of builder records, then of assistants. Repairmen are not counted.
        if (id == null) return false;
        for (BuilderRecord rec : BUILDERS.values()) {
            if (rec != null && id.equals(rec.builderId)) return true;
        }
        return AUX_BUILDERS.containsValue(id);
    }

    /**
     * Exact key lookup. An area that cannot be found counts as live only while its slot chunk is
     * unloaded.
     */
    private static boolean auxJobLive(ServerLevel level, BlockPos center) {
        WorkerJob wj = AUX_JOBS.get(center);
        if (wj == null) return false;
        Entity ba = level.m_8791_(wj.buildAreaId);
        if (ba != null) return !ba.m_213877_();
        BlockPos probe = wj.slotPos != null ? wj.slotPos : center;
        return !level.m_46749_(probe);
    }

    /**
     * The assistant gets a plot of its own only when second builders are on, it has no live job,
     * and the main job is big and not yet done.
     */
    private static boolean assistantMayTakeOwnPlot(ServerLevel level, BlockPos center) {
        int min = VRConfig.COMMON.SECOND_BUILDER_MIN_BLOCKS.get();
        if (min <= 0) return false;
        if (auxJobLive(level, center)) return false;
        return isBigJobRunning(level, center, min);
    }

    /** Keeps an assistant builder while a big job or the assistant's own job runs,
     *  and releases it otherwise. */
    private static void ensureAssistant(ServerLevel level, VillageFaction faction, BlockPos center) {
        int min = VRConfig.COMMON.SECOND_BUILDER_MIN_BLOCKS.get();
        UUID id = AUX_BUILDERS.get(center);
        Entity live = id == null ? null : level.m_8791_(id);
        // Wanted while the big main job runs or while the assistant's own job lives. Otherwise a
        // loaded assistant is discarded and its entry forgotten.
        boolean wanted = min > 0 && (isBigJobRunning(level, center, min) || auxJobLive(level, center));
        if (!wanted) {
            if (live != null) live.m_146870_();
            if (id != null) AUX_BUILDERS.remove(center);
            return;
        }
        if (live instanceof BuilderEntity && !live.m_213877_() && live.m_6084_()) return;
        // Adopts the first stray assistant and discards the rest. With none found, a builder is
        // spawned, tagged as assistant and renamed.
        List<BuilderEntity> strays = findAssistants(level, faction, center);
        BuilderEntity aux = strays.isEmpty() ? null : strays.get(0);
        if (aux == null) {
            aux = spawnBuilder(level, faction, center);
            if (aux == null) return;
            aux.getPersistentData().m_128379_(AUX_TAG, true);
            aux.m_6593_(Component.m_237113_("Village Builder's Assistant"));
            VillageWorkerClaim.claim(aux, center);
        } else {
            for (int i = 1; i < strays.size(); i++) strays.get(i).m_146870_();
        }
        AUX_BUILDERS.put(center.m_7949_(), aux.m_20148_());
    }

    /**
     * Exact key lookup in WORKER_JOBS. The area must be loaded, not removed and not done. For
     * example a minimum of 300 with projectBlocks 299 is not big.
     */
    private static boolean isBigJobRunning(ServerLevel level, BlockPos center, int min) {
        WorkerJob wj = WORKER_JOBS.get(center);
        if (wj == null) return false;
        Entity ba = level.m_8791_(wj.buildAreaId);
        if (ba instanceof BuildArea area && !area.m_213877_() && !area.isDone()) {
            return wj.projectBlocks >= min;
        }
        return false;
    }

    private static void giveTools(BuilderEntity b) {
        // Three starting items go into the storage slots from slot 6 upwards.
        SimpleContainer inv = b.getInventory();
        addToStorage(inv, new ItemStack(Items.f_42385_));
        addToStorage(inv, new ItemStack(Items.f_42384_));
        addToStorage(inv, new ItemStack(Items.f_42386_));
    }

    /**
     * Assistant jobs use AUX_BUILDERS and main jobs the builder record. Null when the entity is
     * not loaded or is not a builder.
     */
    private static BuilderEntity builderFor(ServerLevel level, BlockPos center, WorkerJob job) {
        UUID id;
        if (job != null && job.aux) {
            id = AUX_BUILDERS.get(center);
        } else {
            BuilderRecord rec = VillageWorkerClaim.recordAt(BUILDERS, center);
            id = rec == null ? null : rec.builderId;
        }
        if (id == null) return null;
        return level.m_8791_(id) instanceof BuilderEntity b ? b : null;
    }

    /** Teleports the job's builder once to the worksite, preferring the nearest road cell. */
    private static void nudgeBuilderToArea(ServerLevel level, BlockPos center, WorkerJob job, BuildArea area) {
        // One teleport per job; the flag is reset when the builder changes or a stall begins.
        // Skipped while the builder is evacuating from combat.
        if (job.teleportedToArea) return;
        BuilderEntity builder = builderFor(level, center, job);
        if (builder == null) return;
        if (WorkerCombatEvacuation.isEvacuating(builder.m_20148_())) return;
        BlockPos areaPos = area.m_20183_();
        BlockPos roadCell = nearestRoadCell(center, areaPos);
        BlockPos base = roadCell != null ? roadCell : areaPos;
        // A spread of 1 block around a road cell, or 3 around the area itself when the plan has no
        // road.
        BlockPos spot = VRSpawn.deploySpotAround(level, base, roadCell != null ? 1.0 : 3.0,
                level.f_46441_.m_188500_() * Math.PI * 2.0);
        VRTeleport.hardTeleport(level, builder, spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5);
        job.teleportedToArea = true;
        markDirty(level);
    }

    /**
     * For each segment, the site's x and z are clamped into the segment's bounding box, and the
     * point at the least squared distance is kept. For example site (10, z 5) with a segment from
     * (0, 0) to (20, 0) gives (10, 0) at distance² 25. Y is the site's own.
     */
    private static BlockPos nearestRoadCell(BlockPos center, BlockPos site) {
        CityPlan plan = planForCenter(center);
        if (plan == null || plan.roads.isEmpty()) return null;
        long best = Long.MAX_VALUE;
        BlockPos bestPos = null;
        for (RoadSegment seg : plan.roads) {
            if (seg.a == null || seg.b == null) continue;
            int cx = Mth.m_14045_(site.m_123341_(), Math.min(seg.a.m_123341_(), seg.b.m_123341_()),
                    Math.max(seg.a.m_123341_(), seg.b.m_123341_()));
            int cz = Mth.m_14045_(site.m_123343_(), Math.min(seg.a.m_123343_(), seg.b.m_123343_()),
                    Math.max(seg.a.m_123343_(), seg.b.m_123343_()));
            long dx = cx - site.m_123341_();
            long dz = cz - site.m_123343_();
            long d = dx * dx + dz * dz;
            if (d < best) {
                best = d;
                bestPos = new BlockPos(cx, site.m_123342_(), cz);
            }
        }
        return bestPos;
    }

    private static BlockPos roadConnectFor(BlockPos center, BlockPos slot) {
        Plot p = plotForSlot(center, slot);
        return p != null ? p.roadConnect : null;
    }

    private static void markPlotBuilt(ServerLevel level, BlockPos center, BlockPos slot) {
        Plot plot = plotForSlot(center, slot);
        // The save is flagged only when the built flag actually changes.
        if (plot != null && !plot.built) {
            plot.built = true;
            CityPlanManager.setDirty(level);
        }
    }

    /**
     * Matches the plot whose anchor has the slot's x and z, ignoring Y, and the first match wins.
     */
    private static Plot plotForSlot(BlockPos center, BlockPos slot) {
        CityPlan plan = CityPlanManager.getByCenter(center);
        if (plan == null || slot == null) return null;
        for (Plot p : plan.plots) {
            if (p.anchor != null && p.anchor.m_123341_() == slot.m_123341_()
                    && p.anchor.m_123343_() == slot.m_123343_()) {
                return p;
            }
        }
        return null;
    }

    private static CityPlan planForCenter(BlockPos center) {
        return CityPlanManager.getByCenter(center);
    }

    /** Detects a stalled build and escalates: move the builder, force-place the
     *  current layer, then finish the build outright. */
    private static void checkBuildProgress(ServerLevel level, BlockPos center, WorkerJob job, BuildArea area) {
        int remaining = area.stackToPlace.size() + area.stackToPlaceMultiBlock.size();
        long now = level.m_46467_();
        // Progress means fewer remaining blocks than last seen. The first call, or any progress,
        // resets the timer and the stall stage.
        if (job.lastRemaining < 0 || remaining < job.lastRemaining) {
            job.lastRemaining = remaining;
            job.lastProgressTick = now;
            job.stallStage = 0;
            return;
        }
        job.lastRemaining = remaining;
        long stall = VRConfig.COMMON.BUILDER_STALL_TICKS.get();
        long stuck = now - job.lastProgressTick;
        // While under attack the timer is pushed forward instead of escalating.
        if (stuck >= stall) {
            VillageFaction owner = factionAtCenter(center);
            if (owner != null && underAttack(level, owner.id, center)) {
                job.lastProgressTick = now;
                return;
            }
        }
        // With nobody inside the village, a stall jumps straight to stage 3 and places the rest of
        // the build at once.
        if (stuck >= stall && job.stallStage < 3 && !WorkerBuildDispatcher.playerInsideVillage(level, center)) {
            job.stallStage = 3;
            area.setStartBuild(true);
            area.m_146870_();
            OfflineBuildTest.log(level,
                    "§eSTALL FINISHED§7 " + describeJob(level, job) + " — stuck for §f"
                    + stuck / 20L
                    + "s§7 with nobody in the village, so the rest was placed at once instead of holding its chunks loaded to animate an empty street");
            markDirty(level);
            return;
        }
        // Stage 1, after one stall period: teleport the builder again and rebuild an empty queue.
        if (stuck >= stall && job.stallStage < 1) {
            job.stallStage = 1;
            job.teleportedToArea = false;
            nudgeBuilderToArea(level, center, job, area);
            if (!area.isDone() && area.stackToPlace.isEmpty() && area.stackToPlaceMultiBlock.isEmpty()) {
                area.setStartBuild(false);
            }
            markDirty(level);
            return;
        }
        // Stage 2, after two periods: place the lowest remaining layer directly.
        if (stuck >= stall * 2L && job.stallStage < 2) {
            job.stallStage = 2;
            instantPlaceCurrentLayer(level, center, job, area);
            markDirty(level);
            return;
        }
        // Stage 3, after three periods: place everything and remove the area, and serviceJobs
        // finishes the job on its next pass. For example with a stall period of 1200, stages come
        // at 1200, 2400 and 3600 ticks without progress, one stage per call.
        if (stuck >= stall * 3L && job.stallStage < 3) {
            job.stallStage = 3;
            area.setStartBuild(true);
            area.m_146870_();
            markDirty(level);
        }
    }

    /** Places the lowest remaining layer of the build queue directly. */
    private static void instantPlaceCurrentLayer(ServerLevel level, BlockPos center, WorkerJob job, BuildArea area) {
        // Only single-block entries are considered, and the lowest Y among them is the current
        // layer.
        if (area.stackToPlace.isEmpty()) return;
        int minY = Integer.MAX_VALUE;
        for (BuildBlock bb : area.stackToPlace) minY = Math.min(minY, bb.getPos().m_123342_());
        int flags = 50;
        List<BlockPos> placed = new ArrayList<>();
        for (BuildBlock bb : new ArrayList<>(area.stackToPlace)) {
            BlockPos wp = bb.getPos();
            // Positions in unloaded chunks stay in the queue.
            if (wp.m_123342_() != minY || !level.m_7232_(wp.m_123341_() >> 4, wp.m_123343_() >> 4)) continue;
            level.m_7731_(wp, bb.getState(), flags);
            placed.add(wp);
        }
        if (!placed.isEmpty()) {
            Set<BlockPos> gone = new HashSet<>(placed);
            // Placed positions leave the area's place queue, and then its break/free queues and
            // the builder goal's queues, so nothing just placed is mined again.
            area.stackToPlace.removeIf(placedBlock -> gone.contains(placedBlock.getPos()));
        }
        if (!placed.isEmpty()) forgetMinedPositions(level, center, job, area, placed);
    }

    /** Removes force-placed positions from the area's and the builder goal's break/free queues. */
    private static void forgetMinedPositions(ServerLevel level, BlockPos center, WorkerJob job, BuildArea area,
                                             List<BlockPos> placed) {
        // Also clears the goal's current target when it is one of the placed positions.
        Set<BlockPos> done = new HashSet<>(placed);
        area.stackToBreak.removeIf(done::contains);
        area.stackToFree.removeIf(done::contains);
        BuilderEntity builder = builderFor(level, center, job);
        if (builder == null) return;
        for (WrappedGoal wg : builder.f_21345_.m_148105_()) {
            if (wg.m_26015_() instanceof BuilderWorkGoal g) {
                if (g.stackToBreak != null) g.stackToBreak.removeIf(done::contains);
                if (g.stackToFree != null) g.stackToFree.removeIf(done::contains);
                if (g.blockPos != null && done.contains(g.blockPos)) g.blockPos = null;
            }
        }
    }

    /** Keeps the builder fed and moves pending materials into its storage,
     *  current layer first. */
    private static void topUpBuilder(ServerLevel level, BlockPos center, WorkerJob job, BuildArea area) {
        BuilderEntity builder = builderFor(level, center, job);
        if (builder == null) return;
        UUID curBuilder = builder.m_20148_();
        // First call: remember this builder. A different builder: buy the remainder first, and
        // until that is paid the new builder gets nothing and the old id stays.
        if (job.builderId == null) {
            job.builderId = curBuilder;
        } else if (!job.builderId.equals(curBuilder)) {
            if (!rebuyRemaining(level, center, job, area)) return;
            job.builderId = curBuilder;
            job.teleportedToArea = false;
        }
        // Each pass clears the builder's own item requests, raises hunger to 100 when it is below
        // 80, and resets its farmed count and forced-deposit flag.
        if (!builder.neededItems.isEmpty()) builder.neededItems.clear();
        try {
            if (builder.getHunger() < 80.0F) builder.setHunger(100.0F);
        } catch (Throwable ignored) {}
        builder.farmedItems = 0;
        builder.forcedDeposit = false;
        if (job.pending.isEmpty()) return;
        SimpleContainer inv = builder.getInventory();
        // When the current layer needs items, storage slots holding other items are emptied back
        // into pending. Pending is then sorted with current-layer items first; List.sort is
        // stable, so the rest keep their order.
        Set<Item> priority = currentLayerItems(area);
        if (!priority.isEmpty()) {
            int size = inv.m_6643_();
            // Slots 0 to 5 are left alone; storage starts at slot 6, as in addToStorage.
            for (int slot = 6; slot < size; slot++) {
                ItemStack cur = inv.m_8020_(slot);
                if (!cur.m_41619_() && !priority.contains(cur.m_41720_())) {
                    job.pending.add(cur.m_41777_());
                    inv.m_6836_(slot, ItemStack.f_41583_);
                }
            }
            inv.m_6596_();
            job.pending.sort((a, b) -> {
                boolean pa = priority.contains(a.m_41720_());
                boolean pb = priority.contains(b.m_41720_());
                return pa == pb ? 0 : pa ? -1 : 1;
            });
        }
        boolean changed = false;
        // Each pending stack is offered to storage, and what does not fit replaces it in the list.
        // Empty stacks are removed afterwards.
        for (int i = 0; i < job.pending.size(); i++) {
            ItemStack leftover = addToStorage(inv, job.pending.get(i));
            job.pending.set(i, leftover);
            if (!leftover.m_41619_()) changed = true;
        }
        job.pending.removeIf(ItemStack::m_41619_);
        if (changed || !job.pending.isEmpty()) markDirty(level);
    }

    /**
     * Items for the entries at the lowest Y in the single-block queue, or an empty set when
     * nothing is queued.
     */
    private static Set<Item> currentLayerItems(BuildArea area) {
        Set<Item> items = new HashSet<>();
        if (area == null || area.stackToPlace.isEmpty()) return items;
        int minY = Integer.MAX_VALUE;
        for (BuildBlock bb : area.stackToPlace) minY = Math.min(minY, bb.getPos().m_123342_());
        for (BuildBlock bb : area.stackToPlace) {
            if (bb.getPos().m_123342_() == minY) {
                Item it = BuildBlockParse.parseBlock(bb.getState().m_60734_()).getItem();
                if (it != null) items.add(it);
            }
        }
        return items;
    }

    /** Adds a stack to the inventory's storage slots (6 and up); returns what did not fit. */
    private static ItemStack addToStorage(SimpleContainer inv, ItemStack stack) {
        // Two passes over slots 6 and up: first merge into matching stacks up to their maximum,
        // then fill empty slots with at most one full stack each. For example 70 items of a 64-max
        // type with one slot holding 60: 4 merge, 64 go into an empty slot and 2 into the next.
        if (stack == null || stack.m_41619_()) return ItemStack.f_41583_;
        int size = inv.m_6643_();
        for (int slot = 6; slot < size && !stack.m_41619_(); slot++) {
            ItemStack cur = inv.m_8020_(slot);
            if (!cur.m_41619_() && ItemStack.m_150942_(cur, stack)) {
                int can = Math.min(stack.m_41613_(), cur.m_41741_() - cur.m_41613_());
                if (can > 0) {
                    cur.m_41769_(can);
                    stack.m_41774_(can);
                }
            }
        }
        for (int slot = 6; slot < size && !stack.m_41619_(); slot++) {
            if (inv.m_8020_(slot).m_41619_()) {
                int n = Math.min(stack.m_41613_(), stack.m_41741_());
                // Splitting takes n off the incoming stack, so the loop condition sees the
                // remainder.
                inv.m_6836_(slot, stack.m_41620_(n));
            }
        }
        inv.m_6596_();
        return stack.m_41619_() ? ItemStack.f_41583_ : stack;
    }

    /** Creates (without spawning) a BuildArea for the structure, positioned on the slot's ground. */
    private static BuildArea createPositionedBuildArea(ServerLevel level, String factionId, BlockPos slot,
                                                       WorkerStructureProvider.Chosen chosen) {
        BuildArea ba = (BuildArea) ModEntityTypes.BUILDAREA.get().m_20615_(level);
        if (ba == null) return null;
        int w = chosen.width;
        int h = chosen.height;
        int d = chosen.depth;
        // Floor: one above the ground override, or else the tree-free surface plus 1 from groundY,
        // then raised by yOffset.
        int gy = chosen.groundOverride != Integer.MIN_VALUE ? chosen.groundOverride + 1
                : groundY(level, slot.m_123341_(), slot.m_123343_());
        // The origin is shifted from the slot by (w-1)/2 in x and -(d-1)/2 in z. For example w 9
        // and d 7 put it at slot x+4, z-3.
        int ox = slot.m_123341_() + (w - 1) / 2;
        int oz = slot.m_123343_() - (d - 1) / 2;
        ba.m_7678_(ox + 0.5, gy + chosen.yOffset, oz + 0.5, 0.0F, 0.0F);
        ba.setWidthSize(w);
        ba.setHeightSize(h);
        ba.setDepthSize(d);
        // Facing is set to SOUTH for every structure, and Chosen.facing is not applied here.
        ba.setFacing(Direction.SOUTH);
        ba.setStructureNBT(chosen.nbt);
        ba.setPlayerUUID(VillageFactionManager.FAKE_OWNER);
        // Marked as a village work area, owned by the shared fake owner, and given team access for
        // the faction's team when that team exists.
        VillageWorkAreas.mark(ba);
        PlayerTeam team = level.m_6188_().m_83489_(factionId);
        if (team != null) ba.setTeamStringID(team.m_5758_());
        ba.setTeamAccess(true);
        return ba;
    }

    /** Clears natural leftovers around a finished structure, fills its foundation
     *  and grades the apron. */
    private static void clearLeftoverTerrain(ServerLevel level, BlockPos origin, CompoundTag nbt, Direction facing) {
        // Needs a "blocks" list (9 is the list tag type) and positive dimensions, and otherwise
        // returns without touching the world.
        if (origin == null || nbt == null || !nbt.m_128425_("blocks", 9)) return;
        int width = nbt.m_128451_("width");
        int height = nbt.m_128451_("height");
        int depth = nbt.m_128451_("depth");
        if (width <= 0 || height <= 0 || depth <= 0) return;
        if (facing == null) facing = Direction.SOUTH;
        Direction right = facing.m_122427_();
        // cells holds every world position the structure writes. solidCells holds those whose
        // current block passes the state test in a loaded chunk.
        Set<Long> cells = new HashSet<>();
        Set<Long> solidCells = new HashSet<>();
        ListTag blocks = nbt.m_128437_("blocks", 10);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag b = blocks.m_128728_(i);
            int relX = b.m_128451_("x");
            int relY = b.m_128451_("y");
            int relZ = b.m_128451_("z");
            BlockPos wp = origin.m_5484_(facing, relZ).m_5484_(right, width - 1 - relX).m_6630_(relY);
            cells.add(wp.m_121878_());
            if (level.m_7232_(wp.m_123341_() >> 4, wp.m_123343_() >> 4) && level.m_8055_(wp).m_60838_(level, wp)) {
                solidCells.add(wp.m_121878_());
            }
        }
        int flags = 35;
        int m = CLEANUP_MARGIN;
        // Walks the footprint plus the 3-block margin from the floor up to height + 2, skipping
        // structure cells and unloaded chunks. Tree parts are felled first.
        for (int relY = 0; relY < height + CLEANUP_HEADROOM; relY++) {
            for (int relX = -m; relX < width + m; relX++) {
                for (int relZ = -m; relZ < depth + m; relZ++) {
                    BlockPos wp = origin.m_5484_(facing, relZ).m_5484_(right, width - 1 - relX).m_6630_(relY);
                    if (cells.contains(wp.m_121878_())
                            || !level.m_7232_(wp.m_123341_() >> 4, wp.m_123343_() >> 4)) continue;
                    BlockState st = level.m_8055_(wp);
                    if (st.m_60795_()) continue;
                    if (TreeRemoval.isTreePart(st)) {
                        TreeRemoval.fell(level, wp);
                        st = level.m_8055_(wp);
                        if (st.m_60795_()) continue;
                    }
                    Block bl = st.m_60734_();
                    // The floor layer removes only trees, and higher layers remove natural or
                    // modded blocks. mayClearForBuild vetoes block entities, protected blocks and
                    // tree parts outside the plot.
                    boolean remove = relY == 0 ? RoadGround.isTree(st, bl)
                            : RoadNaturalTag.isNaturalOrModded(bl);
                    boolean inPlot = relX >= 0 && relX < width && relZ >= 0 && relZ < depth;
                    if (remove && mayClearForBuild(level, wp, st, inPlot)) {
                        level.m_7731_(wp, Blocks.f_50016_.m_49966_(), flags);
                    }
                }
            }
        }
        // The foundation comes next, then the apron graded from the Y of the lowest solid cell.
        fillFoundationUnder(level, origin, solidCells, width, height, depth, facing, right, flags);
        if (!solidCells.isEmpty()) {
            int floorY = Integer.MAX_VALUE;
            for (Long l : solidCells) {
                int y = BlockPos.m_122022_(l).m_123342_();
                if (y < floorY) floorY = y;
            }
            BuildApron.grade(level, origin, nbt, facing, floorY, flags);
        }
    }

    /** Block entities and protected blocks are never cleared; tree parts only inside the plot. */
    private static boolean mayClearForBuild(ServerLevel level, BlockPos wp, BlockState st, boolean plotInterior) {
        if (st.m_155947_()) return false;
        if (RoadProtectedTag.isProtected(st.m_60734_())) return false;
        if (TreeRemoval.isTreePart(st)) return plotInterior;
        return true;
    }

    /** Clears natural blocks from the build volume (above the floor) before work starts. */
    private static void preClearBuildVolume(ServerLevel level, BlockPos origin, CompoundTag nbt, Direction facing) {
        if (origin == null || nbt == null || !nbt.m_128425_("blocks", 9)) return;
        int width = nbt.m_128451_("width");
        int height = nbt.m_128451_("height");
        int depth = nbt.m_128451_("depth");
        if (width <= 0 || height <= 0 || depth <= 0) return;
        if (facing == null) facing = Direction.SOUTH;
        Direction right = facing.m_122427_();
        int flags = 35;
        int m = CLEANUP_MARGIN;
        // Starts at relY 1, so the floor layer is never touched before building. It uses the same
        // margin and headroom as the post-build cleanup.
        for (int relY = 1; relY < height + CLEANUP_HEADROOM; relY++) {
            for (int relX = -m; relX < width + m; relX++) {
                for (int relZ = -m; relZ < depth + m; relZ++) {
                    BlockPos wp = origin.m_5484_(facing, relZ).m_5484_(right, width - 1 - relX).m_6630_(relY);
                    if (!level.m_7232_(wp.m_123341_() >> 4, wp.m_123343_() >> 4)) continue;
                    BlockState st = level.m_8055_(wp);
                    if (st.m_60795_()) continue;
                    if (TreeRemoval.isTreePart(st)) {
                        TreeRemoval.fell(level, wp);
                        st = level.m_8055_(wp);
                        if (st.m_60795_()) continue;
                    }
                    boolean inPlot = relX >= 0 && relX < width && relZ >= 0 && relZ < depth;
                    if (RoadNaturalTag.isNaturalOrModded(st.m_60734_())
                            && mayClearForBuild(level, wp, st, inPlot)) {
                        level.m_7731_(wp, Blocks.f_50016_.m_49966_(), flags);
                    }
                }
            }
        }
    }

    /** Fills foundation columns under the structure's solid blocks, or builds
     *  stilts when some column finds no ground within the maximum depth. */
    private static void fillFoundationUnder(ServerLevel level, BlockPos origin, Set<Long> solidCells, int width,
                                            int height, int depth, Direction facing, Direction right, int flags) {
        if (solidCells.isEmpty()) return;
        // baseY is the lowest Y among the solid structure cells.
        int baseY = Integer.MAX_VALUE;
        for (Long l : solidCells) {
            int y = BlockPos.m_122022_(l).m_123342_();
            if (y < baseY) baseY = y;
        }
        int maxDepth = Math.min(FOUNDATION_MAX_DEPTH, VRConfig.COMMON.MAX_FOUNDATION_DEPTH.get());
        List<BlockPos> columns = new ArrayList<>();
        boolean anyUngrounded = false;
        // A footprint column qualifies when any of its cells up to the structure height is solid.
        for (int relX = 0; relX < width; relX++) {
            for (int relZ = 0; relZ < depth; relZ++) {
                BlockPos base = origin.m_5484_(facing, relZ).m_5484_(right, width - 1 - relX);
                if (!level.m_7232_(base.m_123341_() >> 4, base.m_123343_() >> 4)) continue;
                boolean hasSolid = false;
                for (int relY = 0; relY < height; relY++) {
                    if (solidCells.contains(base.m_6630_(relY).m_121878_())) {
                        hasSolid = true;
                        break;
                    }
                }
                if (hasSolid) {
                    columns.add(base);
                    if (!groundWithin(level, base, baseY, maxDepth)) anyUngrounded = true;
                }
            }
        }
        if (columns.isEmpty()) return;
        // If any qualifying column finds no ground within maxDepth + 1, only four corner stilts
        // are built and no column is filled.
        if (anyUngrounded) {
            stiltFoundation(level, columns, baseY, flags);
            return;
        }
        for (BlockPos base : columns) {
            Block fill = foundationBlockFor(level, base);
            // Each column fills down from baseY - 1 until a non-air, fluid-free block that cannot
            // be replaced, or maxDepth.
            for (int d = 1; d <= maxDepth; d++) {
                BlockPos wp = new BlockPos(base.m_123341_(), baseY - d, base.m_123343_());
                BlockState st = level.m_8055_(wp);
                if (!st.m_60795_() && st.m_60819_().m_76178_() && !st.m_247087_()) break;
                level.m_7731_(wp, fill.m_49966_(), flags);
            }
        }
    }

    private static boolean groundWithin(ServerLevel level, BlockPos base, int baseY, int maxDepth) {
        // Probes maxDepth + 1 blocks down; a probe the level's position check rejects ends the
        // search with no ground. For example maxDepth 24 tests baseY - 1 down to baseY - 25.
        for (int d = 1; d <= maxDepth + 1; d++) {
            BlockPos probe = new BlockPos(base.m_123341_(), baseY - d, base.m_123343_());
            if (level.m_151570_(probe)) return false;
            BlockState st = level.m_8055_(probe);
            if (!st.m_60795_() && st.m_60819_().m_76178_() && !st.m_247087_()) return true;
        }
        return false;
    }

    /** Fence posts down to solid ground at the four corners of the footprint. */
    private static void stiltFoundation(ServerLevel level, List<BlockPos> columns, int baseY, int flags) {
        // Posts go at the corners of the qualifying columns' bounding box. For example columns
        // spanning x 100..108 and z 40..46 give posts at (100,40), (100,46), (108,40) and
        // (108,46).
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (BlockPos c : columns) {
            minX = Math.min(minX, c.m_123341_());
            maxX = Math.max(maxX, c.m_123341_());
            minZ = Math.min(minZ, c.m_123343_());
            maxZ = Math.max(maxZ, c.m_123343_());
        }
        int[][] corners = {{minX, minZ}, {minX, maxZ}, {maxX, minZ}, {maxX, maxZ}};
        int minY = level.m_141937_();
        for (int[] corner : corners) {
            int x = corner[0];
            int z = corner[1];
            if (!level.m_7232_(x >> 4, z >> 4)) continue;
            BlockState fence = RoadPlacer.fenceForBiome(level, new BlockPos(x, baseY, z)).m_49966_();
            // Posts placed where water stands use the waterlogged variant when the fence has that
            // property.
            BlockState wet = fence.m_61138_(BlockStateProperties.f_61362_)
                    ? fence.m_61124_(BlockStateProperties.f_61362_, Boolean.TRUE) : fence;
            // Goes down from baseY - 1 until solid ground or just above the world's minimum Y.
            for (int y = baseY - 1; y > minY; y--) {
                BlockPos wp = new BlockPos(x, y, z);
                BlockState st = level.m_8055_(wp);
                if (!st.m_60795_() && st.m_60819_().m_76178_() && !st.m_247087_()) break;
                boolean water = st.m_60819_().m_205070_(FluidTags.f_13131_);
                level.m_7731_(wp, water ? wet : fence, flags);
            }
        }
    }

    private static Block foundationBlockFor(ServerLevel level, BlockPos pos) {
        return TowerFoundation.foundationBlockFor(level, pos);
    }

    /** {@link #clearLeftoverTerrain} split into small steps that can run under a per-tick budget. */
    static final class IncrementalTerrainCleanup {
        private final BlockPos origin;
        private final CompoundTag nbt;
        private final ListTag blocks;
        private final Direction facing;
        private final Direction right;
        private final int width;
        private final int height;
        private final int depth;

        private enum Phase {
            SCAN,
            CLEAR,
            COLUMNS,
            FOUNDATION,
            STILTS,
            APRON,
            DONE
        }

        /**
         * Same flag value as clearLeftoverTerrain.
         */
        private final int flags = 35;
        private final Set<Long> cells = new HashSet<>();
        private final Set<Long> solidCells = new HashSet<>();
        private final List<BlockPos> columns = new ArrayList<>();
        private final int maxDepth;
        private Phase phase;
        private int scanIndex;
        /**
         * Clear cursor over relX, relY and relZ, starting at -3 (the cleanup margin), with z
         * changing fastest.
         */
        private int relX = -3;
        private int relY;
        private int relZ = -3;
        private int columnX;
        private int columnZ;
        /**
         * Lowest solid Y, tracked during the scan instead of in a second pass.
         */
        private int baseY = Integer.MAX_VALUE;
        private boolean anyUngrounded;
        private int foundationColumn;
        /**
         * Foundation cursor: column index and depth below baseY, with depth starting at 1.
         */
        private int foundationDepth = 1;
        private int[][] stiltCorners;
        private int stiltCorner;
        private int stiltY;
        private BlockState stiltDry;
        private BlockState stiltWet;
        private BuildApron.IncrementalJob apron;

        IncrementalTerrainCleanup(BlockPos origin, CompoundTag nbt, Direction facing) {
            this.origin = origin;
            this.nbt = nbt;
            blocks = nbt == null ? new ListTag() : nbt.m_128437_("blocks", 10);
            this.facing = facing == null ? Direction.SOUTH : facing;
            right = this.facing.m_122427_();
            width = nbt == null ? 0 : nbt.m_128451_("width");
            height = nbt == null ? 0 : nbt.m_128451_("height");
            depth = nbt == null ? 0 : nbt.m_128451_("depth");
            maxDepth = Math.min(FOUNDATION_MAX_DEPTH, VRConfig.COMMON.MAX_FOUNDATION_DEPTH.get());
            // A null origin or NBT, or any dimension that is not positive, starts in DONE, so step
            // does nothing.
            phase = origin != null && nbt != null && width > 0 && height > 0 && depth > 0 ? Phase.SCAN : Phase.DONE;
        }

        boolean done() {
            return phase == Phase.DONE;
        }

        /** Runs up to {@code budget} steps or until the deadline; returns the steps done. */
        int step(ServerLevel level, int budget, long deadline) {
            // Each step outside the apron handles one block. The deadline is checked every 16
            // steps ((did & 0xf) == 0), so up to 15 steps may run past it.
            int did = 0;
            while (!done() && did < budget) {
                switch (phase) {
                    case SCAN:
                        scanOne(level);
                        break;
                    case CLEAR:
                        clearOne(level);
                        break;
                    case COLUMNS:
                        collectColumn(level);
                        break;
                    case FOUNDATION:
                        foundationOne(level);
                        break;
                    case STILTS:
                        stiltOne(level);
                        break;
                    case APRON: {
                        // The apron job gets the remaining budget and the deadline itself. When it
                        // returns 0 steps this call ends, so the loop never spins without work.
                        int n = apron.step(level, budget - did, deadline);
                        did += n;
                        if (apron.done()) phase = Phase.DONE;
                        if (n == 0) return did;
                        continue;
                    }
                    default:
                        return did;
                }
                did++;
                if ((did & 0xf) == 0 && System.nanoTime() > deadline) break;
            }
            return did;
        }

        /**
         * Reads one NBT entry per step with the same mapping as clearLeftoverTerrain, and moves to
         * CLEAR once every entry is read.
         */
        private void scanOne(ServerLevel level) {
            if (scanIndex >= blocks.size()) {
                phase = Phase.CLEAR;
                return;
            }
            CompoundTag b = blocks.m_128728_(scanIndex++);
            BlockPos wp = origin.m_5484_(facing, b.m_128451_("z")).m_5484_(right, width - 1 - b.m_128451_("x"))
                    .m_6630_(b.m_128451_("y"));
            cells.add(wp.m_121878_());
            if (level.m_7232_(wp.m_123341_() >> 4, wp.m_123343_() >> 4) && level.m_8055_(wp).m_60838_(level, wp)) {
                solidCells.add(wp.m_121878_());
                baseY = Math.min(baseY, wp.m_123342_());
            }
        }

        /**
         * The cursor advances before the position is handled, so an early return never repeats a
         * position. The order is z, then x, then y, and the phase ends with COLUMNS, or with DONE
         * when nothing is solid.
         */
        private void clearOne(ServerLevel level) {
            if (relY >= height + 2) {
                phase = solidCells.isEmpty() ? Phase.DONE : Phase.COLUMNS;
                return;
            }
            int x = relX;
            int y = relY;
            int z = relZ;
            if (++relZ >= depth + 3) {
                relZ = -3;
                if (++relX >= width + 3) {
                    relX = -3;
                    relY++;
                }
            }
            BlockPos wp = origin.m_5484_(facing, z).m_5484_(right, width - 1 - x).m_6630_(y);
            if (cells.contains(wp.m_121878_()) || !level.m_7232_(wp.m_123341_() >> 4, wp.m_123343_() >> 4)) return;
            BlockState st = level.m_8055_(wp);
            if (st.m_60795_()) return;
            if (TreeRemoval.isTreePart(st)) {
                TreeRemoval.fell(level, wp);
                st = level.m_8055_(wp);
                if (st.m_60795_()) return;
            }
            boolean remove = y == 0 ? RoadGround.isTree(st, st.m_60734_())
                    : RoadNaturalTag.isNaturalOrModded(st.m_60734_());
            boolean inPlot = x >= 0 && x < width && z >= 0 && z < depth;
            if (remove && VillageBuilderManager.mayClearForBuild(level, wp, st, inPlot)) {
                level.m_7731_(wp, Blocks.f_50016_.m_49966_(), 35);
            }
        }

        /**
         * One footprint column per step, with z changing fastest. After the last column it moves
         * on to stilts or to the foundation, depending on whether any column had no ground.
         */
        private void collectColumn(ServerLevel level) {
            if (columnX >= width) {
                if (columns.isEmpty()) {
                    phase = Phase.DONE;
                    return;
                }
                if (anyUngrounded) prepareStilts(level);
                else phase = Phase.FOUNDATION;
                return;
            }
            int x = columnX;
            int z = columnZ;
            if (++columnZ >= depth) {
                columnZ = 0;
                columnX++;
            }
            BlockPos base = origin.m_5484_(facing, z).m_5484_(right, width - 1 - x);
            if (!level.m_7232_(base.m_123341_() >> 4, base.m_123343_() >> 4)) return;
            boolean hasSolid = false;
            for (int y = 0; y < height; y++) {
                if (solidCells.contains(base.m_6630_(y).m_121878_())) {
                    hasSolid = true;
                    break;
                }
            }
            if (!hasSolid) return;
            columns.add(base);
            if (!VillageBuilderManager.groundWithin(level, base, baseY, maxDepth)) anyUngrounded = true;
        }

        /**
         * One block per step: fill it, or on ground or at maxDepth move to the next column. After
         * the last column the apron starts.
         */
        private void foundationOne(ServerLevel level) {
            if (foundationColumn >= columns.size()) {
                prepareApron();
                return;
            }
            BlockPos base = columns.get(foundationColumn);
            if (foundationDepth > maxDepth) {
                foundationColumn++;
                foundationDepth = 1;
                return;
            }
            BlockPos wp = new BlockPos(base.m_123341_(), baseY - foundationDepth++, base.m_123343_());
            BlockState st = level.m_8055_(wp);
            if (!st.m_60795_() && st.m_60819_().m_76178_() && !st.m_247087_()) {
                foundationColumn++;
                foundationDepth = 1;
            } else {
                level.m_7731_(wp, VillageBuilderManager.foundationBlockFor(level, base).m_49966_(), 35);
            }
        }

        /**
         * Same corner set as stiltFoundation, with every post starting at baseY - 1.
         */
        private void prepareStilts(ServerLevel level) {
            int minX = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int minZ = Integer.MAX_VALUE;
            int maxZ = Integer.MIN_VALUE;
            for (BlockPos c : columns) {
                minX = Math.min(minX, c.m_123341_());
                maxX = Math.max(maxX, c.m_123341_());
                minZ = Math.min(minZ, c.m_123343_());
                maxZ = Math.max(maxZ, c.m_123343_());
            }
            stiltCorners = new int[][]{{minX, minZ}, {minX, maxZ}, {maxX, minZ}, {maxX, maxZ}};
            stiltY = baseY - 1;
            phase = Phase.STILTS;
        }

        /**
         * One fence block per step. The fence states are chosen once per corner, from the biome at
         * baseY, and reset by nextStilt.
         */
        private void stiltOne(ServerLevel level) {
            if (stiltCorner >= stiltCorners.length) {
                prepareApron();
                return;
            }
            int x = stiltCorners[stiltCorner][0];
            int z = stiltCorners[stiltCorner][1];
            if (stiltY > level.m_141937_() && level.m_7232_(x >> 4, z >> 4)) {
                BlockPos wp = new BlockPos(x, stiltY--, z);
                BlockState existing = level.m_8055_(wp);
                if (!existing.m_60795_() && existing.m_60819_().m_76178_() && !existing.m_247087_()) {
                    nextStilt();
                    return;
                }
                if (stiltDry == null) {
                    stiltDry = RoadPlacer.fenceForBiome(level, new BlockPos(x, baseY, z)).m_49966_();
                    stiltWet = stiltDry.m_61138_(BlockStateProperties.f_61362_)
                            ? stiltDry.m_61124_(BlockStateProperties.f_61362_, Boolean.TRUE)
                            : stiltDry;
                }
                level.m_7731_(wp, existing.m_60819_().m_205070_(FluidTags.f_13131_) ? stiltWet : stiltDry, 35);
                return;
            }
            nextStilt();
        }

        private void nextStilt() {
            stiltCorner++;
            stiltY = baseY - 1;
            stiltWet = null;
            stiltDry = null;
        }

        /**
         * The apron is graded from baseY, the lowest solid cell. If its job is already done, the
         * cleanup ends there.
         */
        private void prepareApron() {
            apron = new BuildApron.IncrementalJob(origin, nbt, facing, baseY, 35);
            phase = apron.done() ? Phase.DONE : Phase.APRON;
        }
    }

    /**
     * One above the tree-free surface height, used when no ground override is given.
     */
    private static int groundY(ServerLevel level, int x, int z) {
        return RoadGround.surfaceYNoTrees(level, x, z) + 1;
    }

    /**
     * Flags the builder save data as changed so it is written out.
     */
    private static void markDirty(ServerLevel level) {
        VillageBuilderSaveData.get(level).m_77762_();
    }
}
