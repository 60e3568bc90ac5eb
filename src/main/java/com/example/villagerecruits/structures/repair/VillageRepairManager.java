package com.example.villagerecruits.structures.repair;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.VillageRepairSaveData;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.VillageUnderAttack;
import com.example.villagerecruits.structures.RoadGenScheduler;
import com.example.villagerecruits.structures.RoadPlacer;
import com.example.villagerecruits.structures.RoadScheduler;
import com.example.villagerecruits.structures.TowerFootprint;
import com.example.villagerecruits.structures.TowerFoundation;
import com.example.villagerecruits.structures.VillageFireProtection;
import com.example.villagerecruits.structures.cityplan.CityPlan;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;
import com.example.villagerecruits.structures.cityplan.ConnectorAudit;
import com.example.villagerecruits.structures.cityplan.FoundingCross;
import com.example.villagerecruits.structures.cityplan.Plot;
import com.example.villagerecruits.structures.cityplan.RoadAudit;
import com.example.villagerecruits.structures.cityplan.RoadSegment;
import com.example.villagerecruits.structures.workers.VillageWorkerClaim;
import com.example.villagerecruits.structures.workers.WorkerBuildDispatcher;
import com.example.villagerecruits.util.SpawnFailureLog;
import com.example.villagerecruits.util.VRSpawn;
import com.talhanation.workers.entities.BuilderEntity;
import com.talhanation.workers.entities.ai.BuilderWorkGoal;
import com.talhanation.workers.init.ModEntityTypes;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Team;
import net.minecraftforge.event.ForgeEventFactory;

public final class VillageRepairManager {
    private VillageRepairManager() { }

    /** Persistent-data tag marking a Repair Builder. */
    public static final String REPAIRMAN_TAG = "vr_repairman";
    private static final int SPAWN_RADIUS = 6;
    private static final int NO_PLAN_RADIUS = 48;
    /** Hole cells restored per tick while no player is near (bounded cost).
     *  USED BY: processQueue. */
    private static final int INSTANT_FILL_PER_TICK = 32;
    private static final int MAX_QUEUE = 2000;
    private static final double REPAIR_SCAN_BOX = 64.0;
    private static final int CENTER_EXCLUDE_FALLBACK = 6;
    private static final int PLOT_MARGIN = 2;

    /** Village center -> repair-builder record. */
    public static final Map<BlockPos, RepairRecord> REPAIRERS = new HashMap<>();
    private static final Map<BlockPos, ScanState> SCANS = new HashMap<>();
    private static final Map<BlockPos, ArrayDeque<HoleScanner.FillCell>> QUEUES = new HashMap<>();
    /** Per-village gate for the amortized {@link #healRoads} cycle, keyed by
     *  {@link VillageFaction#centerKey}. USED BY: healRoads. */
    private static final Map<Long, Long> ROAD_HEAL_NEXT = new HashMap<>();
    /** One-shot tower-foundation heal per centre. USED BY: healTowerFoundation. */
    private static final Set<Long> FOUNDATION_HEALED = new HashSet<>();

    public static void reset() {
        REPAIRERS.clear();
        SCANS.clear();
        QUEUES.clear();
        ROAD_HEAL_NEXT.clear();
        FOUNDATION_HEALED.clear();
        StructureUncover.reset();
    }

    /** Persisted per-village repair-builder record. */
    public static final class RepairRecord {
        public UUID builderId;
        public long deadSinceTick;
    }

    /** Resumable column-scan cursor, one per village centre. USED BY: SCANS map;
     *  scanBatch. */
    private static final class ScanState {
        int minX, minZ, width, total, cursor;
    }

    /** Amortized per-level tick: keep each eligible village's repair-builder
     *  alive, heal roads and foundations, and scan/refill a few columns per pass.
     *  Only villages that should auto-build are touched. */
    public static void tick(ServerLevel level) {
        // Ensure the save data exists for this level.
        VillageRepairSaveData.get(level);
        boolean repairmen = VRConfig.COMMON.REPAIR_BUILDER_ENABLED.get();
        boolean roads = VRConfig.COMMON.ROAD_HEAL_ENABLED.get();
        boolean uncover = VRConfig.COMMON.STRUCTURE_UNCOVER_ENABLED.get();
        boolean foundations = VRConfig.COMMON.TOWER_FOUNDATION_HEAL_ENABLED.get();
        if (!repairmen && !roads && !uncover && !foundations) return;
        for (VillageFaction faction : VillageFactionManager.getAllFactions()) {
            // Only villages that meant to be auto-built at all.
            if (!VillageFactionManager.autoBuildsCity(faction)) continue;
            if (faction.center != null && repairsHere(level, faction.center)) {
                handleCenter(level, faction, faction.center, repairmen, roads, uncover, foundations);
            }
            // Each extra centre is healed independently.
            if (faction.additionalCenters != null) {
                for (BlockPos sc : faction.additionalCenters) {
                    if (sc != null && repairsHere(level, sc)) {
                        handleCenter(level, faction, sc, repairmen, roads, uncover, foundations);
                    }
                }
            }
        }
    }

    /** Whether healing runs for this centre this pass. With
     *  {@code offlineRepairEnabled} it runs whenever the centre is loaded;
     *  otherwise only while the village counts as online. */
    private static boolean repairsHere(ServerLevel level, BlockPos center) {
        if (VRConfig.COMMON.OFFLINE_REPAIR_ENABLED.get()) {
            return level.m_46749_(center);
        }
        return WorkerBuildDispatcher.isVillageOnline(level, center);
    }

    private static void handleCenter(ServerLevel level, VillageFaction faction, BlockPos center,
            boolean repairmen, boolean roads, boolean uncover, boolean foundations) {
        center = center.m_7949_();
        // Road healing needs no Repair Builder; it runs on its own cadence.
        if (roads) healRoads(level, center);
        // Finish mid-build houses whose built layers went missing.
        UnfinishedBuildHeal.tick(level, faction, center);
        // Self-heal a partial tower footprint.
        if (foundations) healTowerFoundation(level, center);
        // Re-expose buried structures; independent of the Repair Builder toggle.
        if (uncover) StructureUncover.sweep(level, CityPlanManager.getByCenter(center), center,
                VRConfig.COMMON.STRUCTURE_UNCOVER_PER_PASS.get());
        if (!repairmen) return;
        BuilderEntity rep = ensureRepairman(level, faction, center);
        if (rep != null) ensureFillGoal(rep, center);
        scanBatch(level, center);
        processQueue(level, center);
    }

    /** Heal one centre's tower foundation, once per session. Only a centre
     *  without a footprint yet is left re-checkable for the next pass.
     *  USED BY: handleCenter. */
    private static void healTowerFoundation(ServerLevel level, BlockPos center) {
        long key = VillageFaction.centerKey(center);
        if (!FOUNDATION_HEALED.add(key)) return;
        if (TowerFootprint.of(center) == null) {
            FOUNDATION_HEALED.remove(key); // no footprint yet — retry later
            return;
        }
        TowerFoundation.heal(level, center);
    }

    /** Self-heal a village's planned road network (or its founding cross when
     *  there is no plan): bounded audits while the road network is settled, then
     *  bounded re-placement of missing segments. Not gated on the Repair Builder
     *  toggle. USED BY: handleCenter. */
    private static void healRoads(ServerLevel level, BlockPos center) {
        CityPlan plan = CityPlanManager.getByCenter(center);
        // A planless village still gets its founding cross healed.
        boolean crossToHeal = plan == null && !FoundingCross.complete(center);
        boolean auditing = VRConfig.COMMON.ROAD_AUDIT_ENABLED.get();
        // The connector audit only runs on real city plans.
        boolean connAuditing = plan != null && VRConfig.COMMON.CONNECTOR_AUDIT_ENABLED.get();
        // Nothing to do at all — one cheap early-out for every finished village.
        if (!auditing && !connAuditing && !crossToHeal
                && (plan == null || CityPlanManager.ghostRoadCount(plan) == 0)) return;
        long key = VillageFaction.centerKey(center);
        long now = level.m_46467_();
        Long next = ROAD_HEAL_NEXT.get(key);
        if (next != null && now < next) return;
        ROAD_HEAL_NEXT.put(key, now + VRConfig.COMMON.ROAD_HEAL_INTERVAL_TICKS.get());

        if ((auditing || connAuditing)
                && !RoadGenScheduler.isBusyFor(center)
                && !RoadScheduler.hasPendingFor(center)
                && !RoadPlacer.isBusyFor(center)) {
            // Audits only run while no road generation or placement is in
            // flight for this centre. The heal passes below are not gated.
            int perPass = VRConfig.COMMON.ROAD_HEAL_SEGMENTS_PER_PASS.get();
            if (plan != null) {
                if (auditing) RoadAudit.auditPlan(level, plan, perPass);
            } else if (auditing) {
                RoadAudit.auditCross(level, center, perPass);
            }
            if (connAuditing) {
                ConnectorAudit.auditPlan(level, plan, VRConfig.COMMON.CONNECTOR_AUDIT_PLOTS_PER_PASS.get());
            }
        }

        // Heal pass: re-place missing route segments, bounded per pass.
        crossToHeal = plan == null && !FoundingCross.complete(center);
        if (crossToHeal) {
            FoundingCross.heal(level, center, VRConfig.COMMON.ROAD_HEAL_SEGMENTS_PER_PASS.get());
        }
        if (plan != null) CityPlanManager.healGhostRoads(level, plan, VRConfig.COMMON.ROAD_HEAL_SEGMENTS_PER_PASS.get());

        // Incomplete networks tighten the cycle to ~1 s.
        boolean stillIncomplete = plan != null
                ? CityPlanManager.ghostRoadCount(plan) > 0
                : !FoundingCross.complete(center);
        if (stillIncomplete) ROAD_HEAL_NEXT.put(key, now + 20L);
    }

    /** Has hole-fill blocks waiting in this village's restore queue. */
    public static boolean hasWork(BlockPos center) {
        ArrayDeque<HoleScanner.FillCell> q = QUEUES.get(center);
        return q != null && !q.isEmpty();
    }

    /** Pop the next queued fill cell (null when empty). */
    public static HoleScanner.FillCell pollWork(BlockPos center) {
        ArrayDeque<HoleScanner.FillCell> q = QUEUES.get(center);
        return q != null ? q.poll() : null;
    }

    private static void processQueue(ServerLevel level, BlockPos center) {
        ArrayDeque<HoleScanner.FillCell> q = QUEUES.get(center);
        if (q == null || q.isEmpty()) return;
        // If a player is present, the Repair Builder itself does the filling
        // (via VRHoleFillGoal). With them away, the bounded work finishes at once.
        if (WorkerBuildDispatcher.isPlayerNear(level, center)) return;
        for (int i = 0, n = INSTANT_FILL_PER_TICK; i < n && !q.isEmpty(); i++) {
            HoleScanner.FillCell cell = q.poll();
            // Re-check: a player may have built over the cell while it queued.
            if (HoleScanner.stillFillable(level, cell.pos())) {
                level.m_7731_(cell.pos(), cell.state(), 3);
            }
        }
    }

    /** Advance this centre's column scan by one batch and queue new fills. */
    private static void scanBatch(ServerLevel level, BlockPos center) {
        ArrayDeque<HoleScanner.FillCell> queue =
                QUEUES.computeIfAbsent(center, c -> new ArrayDeque<>());
        if (queue.size() >= MAX_QUEUE) return; // still metabolising
        ScanState st = SCANS.get(center);
        if (st == null || st.cursor >= st.total) {
            st = buildScanState(center);
            SCANS.put(center, st);
        }
        CityPlan plan = CityPlanManager.getByCenter(center);
        Predicate<BlockPos> excluded = excludedColumns(level, plan, center);
        int maxDepth = VRConfig.COMMON.REPAIR_MAX_DEPTH.get();
        int batch = VRConfig.COMMON.REPAIR_SCAN_COLUMNS_PER_TICK.get();
        for (int i = 0; i < batch && st.cursor < st.total; i++) {
            int x = st.minX + (st.cursor % st.width);
            int z = st.minZ + (st.cursor / st.width);
            st.cursor++;
            if (!level.m_7232_(x >> 4, z >> 4)) continue; // never force-load chunks
            if (excluded.test(new BlockPos(x, 0, z))) continue;
            if (!HoleScanner.isSeed(level, x, z)) continue;
            List<HoleScanner.FillCell> cells = HoleScanner.planFill(level, x, z, maxDepth, excluded);
            for (HoleScanner.FillCell cell : cells) {
                if (queue.size() >= MAX_QUEUE) break;
                queue.add(cell);
            }
            if (!cells.isEmpty()) return; // one filled column per tick keeps the queue from flooding
        }
    }

    private static ScanState buildScanState(BlockPos center) {
        int margin = VRConfig.COMMON.REPAIR_SCAN_MARGIN.get();
        int minX = center.m_123341_() - NO_PLAN_RADIUS, maxX = center.m_123341_() + NO_PLAN_RADIUS;
        int minZ = center.m_123343_() - NO_PLAN_RADIUS, maxZ = center.m_123343_() + NO_PLAN_RADIUS;
        CityPlan plan = CityPlanManager.getByCenter(center);
        if (plan != null && (!plan.roads.isEmpty() || !plan.plots.isEmpty())) {
            minX = Integer.MAX_VALUE; maxX = Integer.MIN_VALUE;
            minZ = Integer.MAX_VALUE; maxZ = Integer.MIN_VALUE;
            for (RoadSegment r : plan.roads) {
                if (r.a == null || r.b == null) continue;
                minX = Math.min(minX, Math.min(r.a.m_123341_(), r.b.m_123341_()));
                maxX = Math.max(maxX, Math.max(r.a.m_123341_(), r.b.m_123341_()));
                minZ = Math.min(minZ, Math.min(r.a.m_123343_(), r.b.m_123343_()));
                maxZ = Math.max(maxZ, Math.max(r.a.m_123343_(), r.b.m_123343_()));
            }
            for (Plot p : plan.plots) {
                if (p.anchor == null) continue;
                minX = Math.min(minX, p.anchor.m_123341_() - p.width / 2);
                maxX = Math.max(maxX, p.anchor.m_123341_() + p.width / 2);
                minZ = Math.min(minZ, p.anchor.m_123343_() - p.depth / 2);
                maxZ = Math.max(maxZ, p.anchor.m_123343_() + p.depth / 2);
            }
        }
        ScanState st = new ScanState();
        st.minX = minX - margin;
        st.minZ = minZ - margin;
        st.width = maxX + margin - st.minX + 1;
        int depth = maxZ + margin - st.minZ + 1;
        st.total = st.width * depth;
        st.cursor = 0;
        return st;
    }

    /** Columns the fill pass must never touch: the tower footprint (a small
     *  centre square until a tower exists), the works footprint, and every
     *  plot's ground plus a margin. USED BY: scanBatch. */
    private static Predicate<BlockPos> excludedColumns(ServerLevel level, CityPlan plan, BlockPos center) {
        TowerFootprint.Print print = TowerFootprint.of(center);
        int towerMinX = print != null ? print.minX() - PLOT_MARGIN
                : center.m_123341_() - CENTER_EXCLUDE_FALLBACK;
        int towerMaxX = print != null ? print.minX() + print.sizeX() - 1 + PLOT_MARGIN
                : center.m_123341_() + CENTER_EXCLUDE_FALLBACK;
        int towerMinZ = print != null ? print.minZ() - PLOT_MARGIN
                : center.m_123343_() - CENTER_EXCLUDE_FALLBACK;
        int towerMaxZ = print != null ? print.minZ() + print.sizeZ() - 1 + PLOT_MARGIN
                : center.m_123343_() + CENTER_EXCLUDE_FALLBACK;
        return p -> {
            int x = p.m_123341_(), z = p.m_123343_();
            if (x >= towerMinX && x <= towerMaxX && z >= towerMinZ && z <= towerMaxZ) return true;
            // The works footprint is checked on every test rather than baked in.
            if (VillageFireProtection.isInWorksFootprint(level, p)) return true;
            if (plan == null) return false;
            for (Plot plot : plan.plots) {
                if (plot.anchor == null) continue;
                if (Math.abs(x - plot.anchor.m_123341_()) <= plot.width / 2 + PLOT_MARGIN
                        && Math.abs(z - plot.anchor.m_123343_()) <= plot.depth / 2 + PLOT_MARGIN) {
                    return true;
                }
            }
            return false;
        };
    }

    /** Find/maintain the Repair Builder: reuse a tracked one, adopt an untracked
     *  tagged one near the centre, or spawn fresh (respecting the cooldown).
     *  Returns null while one is pending/dead. USED BY: handleCenter. */
    private static BuilderEntity ensureRepairman(ServerLevel level, VillageFaction faction, BlockPos center) {
        // Canonicalise first so stale-keyed duplicates of this village's record
        // collapse into one.
        RepairRecord rec = VillageWorkerClaim.canonicalise(REPAIRERS, center);
        if (rec == null) REPAIRERS.put(center.m_7949_(), rec = new RepairRecord());
        Entity e = rec.builderId != null ? level.m_8791_(rec.builderId) : null;
        boolean alive = e instanceof BuilderEntity && e.m_6084_() && !e.m_213877_();
        // The UUID points at a builder serving ANOTHER centre: drop this
        // village's reference and fall through to the normal find-or-spawn path.
        if (alive && VillageWorkerClaim.claimedByAnother(e, center)) {
            rec.builderId = null; rec.deadSinceTick = 0L;
            markDirty(level);
            alive = false;
            e = null;
        }
        // A tagged Repair Builder near this centre that no record tracks: adopt
        // it instead of spawning a duplicate; if several stack, keep one and
        // discard the rest.
        List<BuilderEntity> nearby = findRepairmen(level, faction, center);
        if (!alive && !nearby.isEmpty()) {
            BuilderEntity adopt = nearby.get(0);
            rec.builderId = adopt.m_20148_();
            rec.deadSinceTick = 0L;
            markDirty(level);
            e = adopt;
            alive = true;
        }
        if (nearby.size() > 1) {
            UUID keep = rec.builderId != null ? rec.builderId : nearby.get(0).m_20148_();
            for (BuilderEntity b : nearby) {
                if (!b.m_20148_().equals(keep)) b.m_146870_(); // discard stray duplicate
            }
        }
        if (alive) {
            // Claim every live repairman for this village.
            VillageWorkerClaim.claim(e, center);
            if (rec.deadSinceTick != 0L) { rec.deadSinceTick = 0L; markDirty(level); }
            return (BuilderEntity) e;
        }
        long now = level.m_46467_();
        // Clock went backwards: a deadSinceTick from the future would delay the
        // respawn indefinitely — clamp so the countdown restarts.
        if (rec.deadSinceTick > now) { rec.deadSinceTick = now; markDirty(level); }
        if (rec.builderId == null && rec.deadSinceTick == 0L) {
            if (underAttack(level, faction, center)) return null;
            BuilderEntity nb = spawnRepairman(level, faction, center);
            if (nb != null) { rec.builderId = nb.m_20148_(); rec.deadSinceTick = 0L; markDirty(level); }
            return nb;
        }
        if (rec.deadSinceTick == 0L) { rec.deadSinceTick = now; markDirty(level); return null; }
        if (now - rec.deadSinceTick >= VRConfig.COMMON.BUILDER_RESPAWN_TICKS.get()) {
            if (underAttack(level, faction, center)) return null;
            BuilderEntity nb = spawnRepairman(level, faction, center);
            if (nb != null) { rec.builderId = nb.m_20148_(); rec.deadSinceTick = 0L; markDirty(level); }
            return nb;
        }
        return null;
    }

    /** True while the village is under attack; spawning waits until the
     *  assault ends. USED BY: ensureRepairman. */
    private static boolean underAttack(ServerLevel level, VillageFaction faction, BlockPos center) {
        return VillageUnderAttack.isUnderAttack(level, faction.id, center);
    }

    /** Whether this entity carries the Repair Builder NBT tag. */
    public static boolean isRepairman(Entity e) {
        return e != null && e.getPersistentData().m_128471_(REPAIRMAN_TAG);
    }

    /** Faction-owned, tagged Repair Builders near the centre (any count). USED BY:
     *  ensureRepairman. */
    private static List<BuilderEntity> findRepairmen(ServerLevel level, VillageFaction faction, BlockPos center) {
        AABB box = new AABB(center).m_82400_(REPAIR_SCAN_BOX);
        List<BuilderEntity> out = new ArrayList<>();
        for (BuilderEntity b : level.m_45976_(BuilderEntity.class, box)) {
            if (b.m_213877_() || !b.m_6084_()) continue;
            if (!isRepairman(b)) continue;
            if (!VillageFactionManager.FAKE_OWNER.equals(b.getOwnerUUID())) continue;
            // Tag and faction alone are not enough: a worker is valid only at
            // the centre that claimed it.
            if (!VillageWorkerClaim.belongsTo(b, center)) continue;
            Team t = b.m_5647_();
            if (t != null && faction.id.equals(t.m_5758_())) out.add(b);
        }
        return out;
    }

    /** Spawn one tagged, persistent Repair Builder near the centre with a
     *  starting item in its storage. Returns null if the spawn failed.
     *  USED BY: ensureRepairman. */
    private static BuilderEntity spawnRepairman(ServerLevel level, VillageFaction faction, BlockPos center) {
        try {
            BuilderEntity b = ModEntityTypes.BUILDER.get().m_20615_(level);
            if (b == null) return null;
            // Deploy spot around the centre at a random angle.
            BlockPos spot = VRSpawn.deploySpotAround(level, center, SPAWN_RADIUS,
                    level.f_46441_.m_188500_() * Math.PI * 2.0);
            b.m_7678_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5, 0.0f, 0.0f);
            // Full spawn initialisation.
            ForgeEventFactory.onFinalizeSpawn(b, level, level.m_6436_(spot),
                    MobSpawnType.MOB_SUMMONED, null, null);
            b.setOwnerUUID(Optional.of(VillageFactionManager.FAKE_OWNER));
            b.setIsOwned(true);
            // Never despawn.
            b.m_21530_();
            b.setFollowState(6);
            b.m_6593_(Component.m_237113_("Village Repairman"));
            b.getPersistentData().m_128379_(REPAIRMAN_TAG, true);
            VillageWorkerClaim.claim(b, center);
            // Join the village's team.
            PlayerTeam team = level.m_6188_().m_83489_(faction.id);
            if (team != null) level.m_6188_().m_6546_(b.m_6302_(), team);
            addToStorage(b, new ItemStack(Items.f_42384_));
            level.m_7967_(b);
            return b;
        } catch (Throwable t) {
            // Never crash the level tick.
            SpawnFailureLog.once("village repairman", center, t);
            return null;
        }
    }

    private static void addToStorage(BuilderEntity b, ItemStack stack) {
        SimpleContainer inv = b.getInventory();
        for (int i = 6; i < inv.m_6643_(); i++) { // first empty slot from index 6 on
            if (inv.m_8020_(i).m_41619_()) { inv.m_6836_(i, stack); return; }
        }
    }

    /** Keep exactly one {@link VRHoleFillGoal} for this village on the repairman
     *  and remove any BuilderWorkGoal. USED BY: handleCenter. */
    private static void ensureFillGoal(BuilderEntity b, BlockPos center) {
        VRHoleFillGoal existing = null;
        List<Goal> toRemove = new ArrayList<>();
        for (WrappedGoal wrapped : b.f_21345_.m_148105_()) { // collect first, remove after the loop
            Goal g = wrapped.m_26015_();
            if (g instanceof BuilderWorkGoal) { toRemove.add(g); continue; }
            if (g instanceof VRHoleFillGoal fg) {
                if (fg.center.equals(center) && existing == null) existing = fg;
                else toRemove.add(g); // duplicate, or another village's goal
            }
        }
        for (Goal g : toRemove) b.f_21345_.m_25363_(g);
        if (existing == null) b.f_21345_.m_25352_(0, new VRHoleFillGoal(b, center));
    }

    private static void markDirty(ServerLevel level) {
        VillageRepairSaveData.get(level).m_77762_();
    }
}
