/*
 * Keeps a static registry of village production sites, keyed by anchor position, and drives every
 * loaded, non-abstract site from tick. For each such site, tick resolves the owning faction and
 * keeps the site's work area, storage area and single worker in place. It also crews tank
 * factories with up to three machinists, restocks and recaptures pen animals, and converts items
 * left in containers around the anchor into faction stock on a configurable interval.
 * Registration, removal, rekeying and ownership changes edit SITES directly and flag the save data
 * through markDirty; most of them also call ProductionAreaKeepOut.markStale. Per-site timestamps
 * and sampled positions let respawn delays, rest hysteresis and stuck checks span many ticks.
 */
package com.example.villagerecruits.structures.production;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.convoy.ConvoyParty;
import com.example.villagerecruits.data.VillageProductionSaveData;
import com.example.villagerecruits.economy.VillageSpecialization;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.economy.materials.VillageMaterialStock;
import com.example.villagerecruits.economy.materials.VillagePhysicalStock;
import com.example.villagerecruits.economy.materials.VillageWorkerRest;
import com.example.villagerecruits.events.WorkerCombatEvacuation;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.VillageUnderAttack;
import com.example.villagerecruits.structures.repair.VillageRepairManager;
import com.example.villagerecruits.structures.workers.VillageBuilderManager;
import com.example.villagerecruits.structures.workers.VillageWorkerClaim;
import com.example.villagerecruits.tanks.FactoryEvacuation;
import com.example.villagerecruits.tanks.FactoryGuards;
import com.example.villagerecruits.tanks.FactoryOrders;
import com.example.villagerecruits.tanks.FactoryReport;
import com.example.villagerecruits.tanks.FactorySign;
import com.example.villagerecruits.tanks.FactoryWatch;
import com.example.villagerecruits.tanks.TankFactoryCrew;
import com.example.villagerecruits.tanks.TankMagazine;
import com.example.villagerecruits.util.SpawnFailureLog;
import com.example.villagerecruits.util.StorageBlocks;
import com.example.villagerecruits.util.VRSpawn;
import com.example.villagerecruits.util.VRTeleport;
import com.example.villagerecruits.util.VillageWorkAreas;
import com.mojang.logging.LogUtils;
import com.talhanation.recruits.entities.ai.RecruitWanderGoal;
import com.talhanation.workers.entities.AbstractWorkerEntity;
import com.talhanation.workers.entities.AnimalFarmerEntity;
import com.talhanation.workers.entities.BuilderEntity;
import com.talhanation.workers.entities.CookEntity;
import com.talhanation.workers.entities.FarmerEntity;
import com.talhanation.workers.entities.FishermanEntity;
import com.talhanation.workers.entities.LumberjackEntity;
import com.talhanation.workers.entities.MinerEntity;
import com.talhanation.workers.entities.ai.BuilderWorkGoal;
import com.talhanation.workers.entities.ai.CourierWorkGoal;
import com.talhanation.workers.entities.ai.DepositItemsToStorage;
import com.talhanation.workers.entities.ai.GetNeededItemsFromStorage;
import com.talhanation.workers.entities.ai.MinerWorkGoal;
import com.talhanation.workers.entities.ai.WorkerGoHomeGoal;
import com.talhanation.workers.entities.workarea.AbstractWorkAreaEntity;
import com.talhanation.workers.entities.workarea.AnimalPenArea;
import com.talhanation.workers.entities.workarea.CropArea;
import com.talhanation.workers.entities.workarea.FishingArea;
import com.talhanation.workers.entities.workarea.KitchenArea;
import com.talhanation.workers.entities.workarea.LumberArea;
import com.talhanation.workers.entities.workarea.MiningArea;
import com.talhanation.workers.entities.workarea.StorageArea;
import com.talhanation.workers.init.ModEntityTypes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Team;
import net.minecraftforge.event.ForgeEventFactory;

import org.slf4j.Logger;

public final class VillageProductionManager {
    /**
     * Persistent-data key under which stampWorker stores the anchor's m_121878_ long.
     * makeAbstractFromArea reads it back to find workers tied to a site even after the site's
     * workerId no longer points at them.
     */
    private static final String TAG_PRODUCTION_SITE = "VR_ProductionSite";
    private static final Logger LOGGER = LogUtils.getLogger();

    private VillageProductionManager() {}

    /**
     * Keyed by the m_7949_ form of each site's anchor, as registerSite stores it. It is a plain
     * HashMap, so tick walks a copy of the values, which lets callees add or remove sites
     * mid-pass.
     */
    public static final Map<BlockPos, Site> SITES = new HashMap<>();

    /**
     * One production site's record. The UUID fields link it to entities that live in the world,
     * and the long timestamps are game times or service-clock days. The transient fields hold
     * runtime state that tick rebuilds or resets: the rest flag, the cached shaft goal, the
     * conversion clock and the watchdog's last sampled position.
     */
    public static final class Site {
        public String factionId;
        public BlockPos center;        
        public BlockPos anchor;        
        public ProductionSubtype subtype;
        public UUID workerId;
        /**
         * 0 means no loss is recorded. Otherwise it holds the game time when the tracked worker
         * was first found missing, and ensureWorker respawns once BUILDER_RESPAWN_TICKS have
         * passed since then.
         */
        public long workerDeadSince;
        /**
         * Three index-aligned machinist slots. In crewDeadSince and crewHiredAt, 0 means unset.
         * crewHiredAt holds TankFactoryCrew.serviceClock values, not game ticks.
         */
        public UUID[] crewIds = new UUID[3];
        public long[] crewDeadSince = new long[3];
        public long[] crewHiredAt = new long[3];
        public UUID areaId;
        public UUID storageId;
        /**
         * Set by makeAbstractFromArea. tick skips such sites completely, so nothing is spawned,
         * adopted or converted for them.
         */
        public boolean abstractOnly;
        /**
         * -1 means not yet known; tick fills it once through detectRotation with 0, 90, 180 or
         * 270.
         */
        public int rotationDeg = -1;
        public final List<BlockPos> guardPosts = new ArrayList<>();
        /**
         * chestRel is the deposit chest's offset from the anchor. null means not yet resolved, and
         * the empty NO_CHEST array means resolved with no chest found, so siteChestPos yields null
         * without another lookup. Because it is an offset, it follows the anchor through
         * rekeySite.
         */
        public String structureKey; public int[] chestRel; public long lastLoadedTick;
        public boolean depleted;
        public List<String> seamIds = new ArrayList<>();
        public List<Double> seamRates = new ArrayList<>();
        /**
         * Rest state from updateCapRest; overrideRestForSlaughter may clear it. It gates
         * forceDepositIfNeeded, the stuck check in watchdog, and the worker's entry in
         * VillageWorkerRest.
         */
        public transient boolean restingAtCap;
        public transient VRMinerShaftGoal shaftGoal;
        public transient long lastConversionTick;
        public transient double lastWorkerX;
        public transient double lastWorkerZ;
        public transient long lastMoveTick;
        public transient boolean watchInit;
    }

    /**
     * Returns early when the flag already has the requested value, so the console line prints once
     * per transition into the depleted state. A failure while flagging the save data is swallowed
     * so the flag change still stands.
     */
    public static void setDepleted(ServerLevel level, BlockPos anchor, boolean depleted) {
        if (level == null || anchor == null) return;
        Site s = SITES.get(anchor);
        if (s == null || s.depleted == depleted) return;
        s.depleted = depleted;
        try { markDirty(level); } catch (Throwable ignored) {}
        if (depleted) {
            System.out.println("[VR MINE] The mine at " + anchor.m_123344_()
                + " (" + (s.factionId == null ? "?" : s.factionId)
                + ") is dug out to bedrock: it now yields its residual output instead.");
        }
    }

    public static void reset() { SITES.clear(); }

    /**
     * Comparing x >> 4 and z >> 4 groups positions by 16-block column. Because the shift floors, x
     * = -1 lands in column -1 rather than 0. Matches are collected first and removed afterwards,
     * so the map is not changed while it is being iterated.
     */
    public static void removeSitesInChunk(ServerLevel level, BlockPos center) {
        if (center == null) return;
        int ccx = center.m_123341_() >> 4;
        int ccz = center.m_123343_() >> 4;
        List<Site> removed = new ArrayList<>();
        for (Site s : SITES.values()) {
            if (s == null || s.center == null) continue;
            if ((s.center.m_123341_() >> 4) == ccx && (s.center.m_123343_() >> 4) == ccz) {
                removed.add(s);
            }
        }
        // Entities are discarded while the Site records still hold their UUIDs; after the
        // removeAll on the next line those IDs are gone.
        for (Site s : removed) discardSiteEntities(level, s);
        boolean changed = SITES.values().removeAll(removed);
        if (changed) ProductionAreaKeepOut.markStale();
        if (changed) markDirty(level);
    }

    /**
     * Uses the same m_7949_ key form as registerSite. markStale runs even when no site was stored
     * at that anchor.
     */
    public static boolean removeSiteAt(ServerLevel level, BlockPos anchor) {
        if (anchor == null) return false;
        Site s = SITES.remove(anchor.m_7949_());
        ProductionAreaKeepOut.markStale();
        if (s == null) return false;
        discardSiteEntities(level, s);
        markDirty(level);
        return true;
    }

    /**
     * -1 for rotation means keep whatever was stored or will be detected later.
     */
    public static void registerSite(ServerLevel level, String factionId, BlockPos center,
                                     BlockPos anchor, ProductionSubtype subtype) {
        registerSite(level, factionId, center, anchor, subtype, -1);
    }

    public static void registerSite(ServerLevel level, String factionId, BlockPos center,
                                     BlockPos anchor, ProductionSubtype subtype, int rotationDeg) {
        registerSite(level, factionId, center, anchor, subtype, rotationDeg, null);
    }

    /**
     * Re-registering the same subtype at an existing anchor updates owner, center, rotation and
     * structure key in place, and keeps the entity IDs, crew slots and timers. A new structure key
     * clears chestRel so resolveChestRel looks the chest up again. A different subtype discards
     * the old site's worker, area and storage and replaces the record with a fresh Site.
     */
    public static void registerSite(ServerLevel level, String factionId, BlockPos center,
                                     BlockPos anchor, ProductionSubtype subtype, int rotationDeg, String structureKey) {
        if (factionId == null || center == null || anchor == null || subtype == null) return;
        BlockPos key = anchor.m_7949_();
        Site existing = SITES.get(key);
        if (existing != null) {
            if (existing.subtype == subtype) {
                existing.factionId = factionId;
                existing.center = center.m_7949_();
                // A negative rotation leaves the stored value alone, so the three-argument
                // overload never overwrites a detected rotation.
                if (rotationDeg >= 0) existing.rotationDeg = rotationDeg;
                if (structureKey != null && !structureKey.equals(existing.structureKey)) {
                    existing.structureKey = structureKey; existing.chestRel = null;
                }
                markDirty(level);
                return;
            }
            discardSiteEntities(level, existing);
        }
        Site s = new Site();
        s.factionId = factionId;
        s.center = center.m_7949_();
        s.anchor = key;
        s.subtype = subtype;
        s.structureKey = structureKey;
        if (rotationDeg >= 0) s.rotationDeg = rotationDeg;
        SITES.put(key, s);
        ProductionAreaKeepOut.markStale();
        markDirty(level);
    }

    /**
     * Handles only the tracked worker, the work area and the storage area. Crew slots are left as
     * they are; makeAbstractFromArea clears those itself.
     */
    private static void discardSiteEntities(ServerLevel level, Site s) {
        var w = s.workerId != null ? level.m_8791_(s.workerId) : null;
        if (w != null) w.m_146870_();
        var area = s.areaId != null ? level.m_8791_(s.areaId) : null;
        if (area != null) area.m_146870_();
        var st = s.storageId != null ? level.m_8791_(s.storageId) : null;
        if (st != null) st.m_146870_();
    }

    /**
     * Turns the site whose work or storage area matches the given area into an abstract record
     * with no world entities. It removes the tracked worker, every worker findSiteWorkers would
     * adopt, every worker within ADOPT_SCAN_RADIUS stamped with this anchor's key, and all crew.
     * It then clears every ID and timer and sets abstractOnly so tick stops rebuilding the site.
     * It returns null when no site owns the area, or when level or area is null.
     */
    public static Site makeAbstractFromArea(ServerLevel level, AbstractWorkAreaEntity area) {
        if (level == null || area == null) return null;
        // Called for its side effect before SITES is read, as tick also does; the returned object
        // is unused.
        VillageProductionSaveData.get(level);
        Site found = null;
        UUID id = area.m_20148_();
        for (Site s : SITES.values()) {
            if (id.equals(s.areaId) || id.equals(s.storageId)) { found = s; break; }
        }
        if (found == null) return null;
        VillageFaction owner = VillageFactionManager.getFaction(found.factionId);
        // The candidates are copied before discardSiteEntities runs so the loop below still has
        // them once the tracked entities are gone. A missing owner faction skips this pass,
        // because findSiteWorkers needs the faction id.
        List<AbstractWorkerEntity> workers =
                owner == null ? List.of() : List.copyOf(findSiteWorkers(level, found, owner));
        discardSiteEntities(level, found);
        for (AbstractWorkerEntity w : workers) w.m_146870_();
        AABB workerBox = new AABB(found.anchor).m_82400_(ADOPT_SCAN_RADIUS);
        long siteKey = found.anchor.m_121878_();
        // A second sweep, by site stamp rather than by faction team, so workers whose team no
        // longer matches are still caught if stampWorker ever tagged them for this anchor.
        for (AbstractWorkerEntity w : level.m_6443_(
                AbstractWorkerEntity.class, workerBox,
                cand -> cand.getPersistentData().m_128441_(TAG_PRODUCTION_SITE)
                        && cand.getPersistentData().m_128454_(TAG_PRODUCTION_SITE) == siteKey)) {
            w.m_146870_();
        }
        for (int i = 0; i < found.crewIds.length; i++) {
            var c = found.crewIds[i] == null ? null : level.m_8791_(found.crewIds[i]);
            if (c != null) c.m_146870_();
            found.crewIds[i] = null;
            found.crewDeadSince[i] = 0L;
            found.crewHiredAt[i] = 0L;
        }
        found.workerId = null;
        found.workerDeadSince = 0L;
        found.areaId = null;
        found.storageId = null;
        found.abstractOnly = true;
        found.lastLoadedTick = 0L;
        ProductionAreaKeepOut.markStale();
        markDirty(level);
        return found;
    }

    /**
     * Moves the same Site object to a new key and updates its anchor, so chestRel, crew and timers
     * carry over. oldAnchor must equal the stored key exactly, and nothing moves when the two
     * anchors are equal.
     */
    public static boolean rekeySite(BlockPos oldAnchor, BlockPos newAnchor) {
        if (oldAnchor == null || newAnchor == null || oldAnchor.equals(newAnchor)) return false;
        Site s = SITES.remove(oldAnchor);
        if (s == null) return false;
        s.anchor = newAnchor.m_7949_();
        SITES.put(newAnchor.m_7949_(), s);
        ProductionAreaKeepOut.markStale();
        return true;
    }

    /**
     * Returns a new list that holds the live Site objects, so changes to its elements change the
     * registry.
     */
    public static List<Site> sitesOf(String factionId) {
        List<Site> out = new ArrayList<>();
        if (factionId == null) return out;
        for (Site s : SITES.values()) if (factionId.equals(s.factionId)) out.add(s);
        return out;
    }

    /**
     * Hands every oldOwner site in the same 16-block column as center to newOwner. It moves the
     * live worker onto the new owner's scoreboard team when that team exists, and rewrites the
     * team string on both area entities either way. Crew entities are not reassigned here; tick's
     * later passes work from the new factionId.
     */
    public static void transferSitesNearCenter(ServerLevel level, String oldOwner, String newOwner, BlockPos center) {
        if (level == null || oldOwner == null || newOwner == null || center == null) return;
        if (oldOwner.equals(newOwner)) return;
        PlayerTeam newTeam = level.m_6188_().m_83489_(newOwner);
        boolean changed = false;
        for (Site s : SITES.values()) {
            if (!oldOwner.equals(s.factionId) || s.center == null) continue;
            if (!sameVillageChunk(s.center, center)) continue;
            s.factionId = newOwner;
            changed = true;
            AbstractWorkerEntity w = liveWorker(level, s);
            if (w != null && newTeam != null) level.m_6188_().m_6546_(w.m_6302_(), newTeam);
            reassignAreaTeam(level, s.areaId, newOwner);
            reassignAreaTeam(level, s.storageId, newOwner);
        }
        if (changed) markDirty(level);
    }

    private static boolean sameVillageChunk(BlockPos a, BlockPos b) {
        if (a == null || b == null) return false;
        return (a.m_123341_() >> 4) == (b.m_123341_() >> 4)
                && (a.m_123343_() >> 4) == (b.m_123343_() >> 4);
    }

    private static void reassignAreaTeam(ServerLevel level, UUID areaId, String newOwner) {
        if (areaId == null) return;
        if (level.m_8791_(areaId) instanceof AbstractWorkAreaEntity a) {
            a.setTeamStringID(newOwner);
        }
    }

    /**
     * Per-tick repair. The worker goes back onto the faction's team only when its current team
     * name differs, and nothing happens if the faction has no scoreboard team.
     */
    private static void reconcileTeams(ServerLevel level, Site site, VillageFaction faction,
                                        AbstractWorkerEntity worker) {
        if (faction == null) return;
        PlayerTeam team = level.m_6188_().m_83489_(faction.id);
        if (team == null) return;
        if (worker != null) {
            Team cur = worker.m_5647_();
            if (cur == null || !faction.id.equals(cur.m_5758_())) {
                level.m_6188_().m_6546_(worker.m_6302_(), team);
            }
        }
        reconcileAreaTeam(level, site.areaId, faction.id);
        reconcileAreaTeam(level, site.storageId, faction.id);
    }

    private static void reconcileAreaTeam(ServerLevel level, UUID areaId, String factionId) {
        if (areaId == null) return;
        if (level.m_8791_(areaId) instanceof AbstractWorkAreaEntity a) {
            if (!factionId.equals(a.getTeamStringID())) a.setTeamStringID(factionId);
        }
    }

    /**
     * A site counts only when liveWorker accepts its worker, so a worker of the wrong class or one
     * that is no longer alive does not count.
     */
    public static boolean hasLiveWorkerOfSubtype(ServerLevel level, String factionId, ProductionSubtype subtype) {
        if (level == null || factionId == null || subtype == null) return false;
        for (Site s : SITES.values()) {
            if (s == null || s.subtype != subtype || !factionId.equals(s.factionId)) continue;
            if (liveWorker(level, s) != null) return true;
        }
        return false;
    }

    public static boolean hasSiteOfSubtype(String factionId, ProductionSubtype subtype) {
        if (factionId == null || subtype == null) return false;
        for (Site s : SITES.values()) {
            if (!factionId.equals(s.factionId)) continue;
            if (s.subtype == subtype) return true;
        }
        return false;
    }

    /**
     * Checks the anchor position, while isVillageCenterLoaded checks the village center. A site
     * can be loaded while its center is not, and the reverse.
     */
    public static boolean isSiteLoaded(ServerLevel level, Site s) {
        return level.m_143340_(s.anchor);
    }

    public static boolean isVillageCenterLoaded(ServerLevel level, Site s) {
        return s.center != null && level.m_143340_(s.center);
    }

    /**
     * Runs every server tick. The order of steps matters. Rotation is detected before the chest is
     * resolved, because chestPos depends on rotation. The chest is resolved before ensureAreas,
     * because area geometry is placed at the chest. adoptForemanOnSite runs before ensureWorker so
     * a worker already standing on site is claimed instead of a new one being spawned.
     * ensureShaftGoal runs before forceDepositIfNeeded, which reads site.shaftGoal.
     */
    public static void tick(ServerLevel level) {
        VillageProductionSaveData.get(level);
        if (SITES.isEmpty()) return;
        long now = level.m_46467_();
        Map<VillageFaction, Integer> workers = new HashMap<>();
        // Iterates a copy so helpers that register or remove sites during this pass cannot disturb
        // the loop.
        for (Site site : new ArrayList<>(SITES.values())) {
            if (site.abstractOnly || !isSiteLoaded(level, site)) continue;
            // lastLoadedTick changes on every pass, so the save data is flagged each tick for
            // every loaded site.
            site.lastLoadedTick = now; markDirty(level);
            if (site.rotationDeg < 0) { site.rotationDeg = detectRotation(level, site); markDirty(level); }
            // The footprintSide result is unused here; later footprint queries go through
            // ProductionSiteGeometry.cachedFootprintSide.
            resolveChestRel(level, site); ProductionSiteGeometry.footprintSide(level, site.anchor, structureKeyOf(site));
            VillageFaction faction = resolveOwner(level, site);
            // A site with no resolvable owner is left untouched and adds nothing to the worker
            // tally.
            if (faction == null) continue;
            ensureAreas(level, site, faction);
            adoptForemanOnSite(level, site);
            ensureWorker(level, site, faction);
            AbstractWorkerEntity worker = liveWorker(level, site);
            workers.merge(faction, worker == null ? 0 : 1, Integer::sum);
            reconcileTeams(level, site, faction, worker);
            healStuckAtCover(level, site, faction, worker);
            configureMachinist(level, site, worker);
            ensureFactoryCrew(level, site, faction);
            FactorySign.tick(level, site);
            FactoryOrders.tick(level, site, faction);
            FactoryGuards.tick(level, site, faction);
            FactoryWatch.tick(level, site, faction);
            FactoryReport.pushLive(level, site, faction);
            if (worker != null) {
                if (site.subtype == ProductionSubtype.FISHERY && worker instanceof FishermanEntity fm) {
                    var fishArea = liveArea(level, site.areaId) instanceof FishingArea fa ? fa : null;
                    FishermanBoats.tick(level, fm, site.anchor, fishArea);
                }
                if (site.subtype == ProductionSubtype.MINE && worker instanceof MinerEntity m) ensureShaftGoal(m, site);
                updateCapRest(level, site, faction, worker);
                topUpWorker(worker, site);
                pinDepositTarget(level, site, worker);
                // A worker resting at the stock cap is not pushed to deposit.
                if (!site.restingAtCap) forceDepositIfNeeded(worker, site);
                FarmerBreadDelivery.serve(level, site, worker, now);
                watchdog(level, site, worker, now);
            }
            // Sheep pens are restocked up to SHEEP_PER_PEN, and resting is overridden once live
            // sheep exceed SHEEP_MAX_BEFORE_SLAUGHTER. Cow pens are restocked to half of
            // COWS_PER_PEN, at least 1, and overridden above the full COWS_PER_PEN. For example,
            // with COWS_PER_PEN = 6, restocking stops at 3 and the rancher works past the cap once
            // there are more than 6 cows.
            if (site.subtype == ProductionSubtype.WOOL) {
                int live = ensureAnimals(level, site, Sheep.class, EntityType.f_20520_,
                        VRConfig.COMMON.SHEEP_PER_PEN.get());
                overrideRestForSlaughter(worker, site, live, VRConfig.COMMON.SHEEP_MAX_BEFORE_SLAUGHTER.get());
            } else if (site.subtype == ProductionSubtype.COW) {
                int live = ensureAnimals(level, site, Cow.class, EntityType.f_20557_,
                        Math.max(1, VRConfig.COMMON.COWS_PER_PEN.get() / 2));
                overrideRestForSlaughter(worker, site, live, VRConfig.COMMON.COWS_PER_PEN.get());
            }
            // lastConversionTick is transient and starts at 0, so the first loaded pass converts
            // at once when the game time is at least the interval. After that, conversion runs
            // every interval ticks, for example every 200.
            int interval = VRConfig.COMMON.CONVERSION_INTERVAL_TICKS.get();
            if (now - site.lastConversionTick >= interval) {
                site.lastConversionTick = now;
                convertChests(level, site, faction);
            }
        }
        workers.forEach(VillageFaction::setWorkers);
    }

    /**
     * Keeps the recorded faction while it still owns the site's center. Otherwise the first
     * faction in getAllFactions order that owns the center takes the site, and that is persisted.
     * If none does, the recorded faction is returned anyway, even though it no longer owns the
     * center; it may be null, in which case tick skips the site.
     */
    private static VillageFaction resolveOwner(ServerLevel level, Site site) {
        VillageFaction f = VillageFactionManager.getFaction(site.factionId);
        if (f != null && ownsCenter(f, site.center)) return f;
        for (VillageFaction cand : VillageFactionManager.getAllFactions()) {
            if (ownsCenter(cand, site.center)) {
                site.factionId = cand.id;
                markDirty(level);
                return cand;
            }
        }
        return f;
    }

    /**
     * Ownership is decided by VillageFaction.centerKey equality against the faction's main center
     * or any of its additional centers.
     */
    private static boolean ownsCenter(VillageFaction f, BlockPos center) {
        long key = VillageFaction.centerKey(center);
        if (f.center != null && VillageFaction.centerKey(f.center) == key) return true;
        if (f.additionalCenters != null) {
            for (BlockPos c : f.additionalCenters) {
                if (c != null && VillageFaction.centerKey(c) == key) return true;
            }
        }
        return false;
    }

    /**
     * Horizontal and vertical half-extent used by most worker scans around the anchor: adoption,
     * culling and stamp lookup.
     */
    private static final double ADOPT_SCAN_RADIUS = 48.0;
    /**
     * Radius passed to VRSpawn.deploySpotAround for spawns and teleports near the anchor.
     */
    private static final int WORKER_SPAWN_RADIUS = 3;
    private static final int GENERIC_AREA_HEIGHT = 8;

    /**
     * Three regimes. A tank factory keeps no areas: any tracked or adoptable area of the class
     * workAreaClass maps it to, and any storage area, gets m_146870_ and both IDs are cleared. A
     * mine has no work area, since the miner runs VRMinerShaftGoal, but keeps a storage area.
     * Every other subtype adopts or spawns its work area and has its geometry healed. The storage
     * area is then adopted or spawned and its geometry healed.
     */
    private static void ensureAreas(ServerLevel level, Site site, VillageFaction faction) {
        if (site.subtype == ProductionSubtype.TANK_FACTORY) {
            AbstractWorkAreaEntity tankArea = liveArea(level, site.areaId);
            if (tankArea == null) tankArea = adoptArea(level, site, workAreaClass(site.subtype));
            if (tankArea != null) tankArea.m_146870_();
            AbstractWorkAreaEntity tankStorage = liveArea(level, site.storageId);
            if (tankStorage == null) tankStorage = adoptArea(level, site, StorageArea.class);
            if (tankStorage != null) tankStorage.m_146870_();
            if (site.areaId != null || site.storageId != null) {
                site.areaId = null; site.storageId = null; markDirty(level);
            }
            return;
        }
        if (site.subtype == ProductionSubtype.MINE) {
            AbstractWorkAreaEntity stale = liveArea(level, site.areaId);
            if (stale == null) stale = adoptArea(level, site, MiningArea.class);
            if (stale != null) stale.m_146870_();
            if (site.areaId != null) {
                site.areaId = null;
                markDirty(level);
            }
        } else {
            AbstractWorkAreaEntity area = liveArea(level, site.areaId);
            if (area == null) {
                area = adoptArea(level, site, workAreaClass(site.subtype));
                // Spawning is tried only when no suitable area is adoptable. A null result leaves
                // areaId empty, so the next tick tries again.
                if (area == null) area = spawnWorkArea(level, site, faction);
                if (area != null) {
                    site.areaId = area.m_20148_();
                    markDirty(level);
                }
            }
            if (area != null) healAreaGeometry(level, area, site, workAreaHeight(site.subtype), true);
        }
        AbstractWorkAreaEntity storage = liveArea(level, site.storageId);
        if (storage == null) {
            storage = adoptArea(level, site, StorageArea.class);
            if (storage == null) storage = spawnStorageArea(level, site, faction);
            if (storage != null) {
                site.storageId = storage.m_20148_();
                markDirty(level);
            }
        }
        if (storage != null) {
            healAreaGeometry(level, storage, site, 4, false);
            // setStorageTypes replaces the mask with the single wanted bit rather than adding to
            // it. For example, a type index of 2 gives a mask of 4.
            if (storage instanceof StorageArea sa) {
                StorageArea.StorageType want = storageType(site.subtype);
                if (!sa.getStorageTypes().contains(want)) {
                    sa.setStorageTypes(1 << want.getIndex());
                }
            }
        }
    }

    /**
     * KITCHEN and FORGE share the cook storage type. The default branch covers every other
     * subtype, including COW and WOOL.
     */
    private static StorageArea.StorageType storageType(ProductionSubtype sub) {
        return switch (sub) {
            case LUMBER -> StorageArea.StorageType.LUMBERS;
            case MINE -> StorageArea.StorageType.MINERS;
            case FARM -> StorageArea.StorageType.FARMERS;
            case FISHERY -> StorageArea.StorageType.FISHERMAN;
            case KITCHEN, FORGE -> StorageArea.StorageType.COOK;
            default -> StorageArea.StorageType.ANIMAL_FARMERS;
        };
    }

    /**
     * Only lumber areas get the taller GENERIC_AREA_HEIGHT of 8; every other work area is 4 blocks
     * high.
     */
    private static int workAreaHeight(ProductionSubtype sub) {
        return sub == ProductionSubtype.LUMBER ? GENERIC_AREA_HEIGHT : 4;
    }

    /**
     * Accepts the UUID only when it resolves to a work area entity for which m_213877_ is false.
     */
    private static AbstractWorkAreaEntity liveArea(ServerLevel level, UUID id) {
        if (id == null) return null;
        Entity e = level.m_8791_(id);
        return (e instanceof AbstractWorkAreaEntity a && !a.m_213877_()) ? a : null;
    }

    private static Class<? extends AbstractWorkAreaEntity> workAreaClass(ProductionSubtype sub) {
        return switch (sub) {
            case LUMBER -> LumberArea.class;
            case MINE -> MiningArea.class;
            case FARM -> CropArea.class;
            case FISHERY -> FishingArea.class;
            case KITCHEN, FORGE -> KitchenArea.class;
            default -> AnimalPenArea.class;
        };
    }

    /**
     * Scans 16 blocks horizontally and 40 vertically around the anchor for an area of the
     * requested class. It returns the first one that VillageWorkAreas.isVillageArea accepts and
     * that no other site has claimed. Areas spawned by this manager pass isVillageArea because
     * configureAreaOwnership marks them.
     */
    private static AbstractWorkAreaEntity adoptArea(ServerLevel level, Site site,
                                                    Class<? extends AbstractWorkAreaEntity> cls) {
        AABB box = new AABB(site.anchor).m_82377_(16, 40, 16);
        for (AbstractWorkAreaEntity a : level.m_45976_(cls, box)) {
            if (a.m_213877_() || !VillageWorkAreas.isVillageArea(a)) continue;
            if (isAreaOfAnotherSite(site, a.m_20148_())) continue;
            return a;
        }
        return null;
    }

    private static boolean isAreaOfAnotherSite(Site self, UUID areaId) {
        for (Site s : SITES.values()) {
            if (s == self) continue;
            if (areaId.equals(s.areaId) || areaId.equals(s.storageId)) return true;
        }
        return false;
    }

    /**
     * A footprint cached by ProductionSiteGeometry for the site's structure key wins; otherwise
     * the size is derived from the subtype's default structure.
     */
    private static int footprintSide(Site site) {
        Integer cached = ProductionSiteGeometry.cachedFootprintSide(structureKeyOf(site));
        if (cached != null) return cached;
        return generatedFootprintSide(site.subtype);
    }

    /**
     * Per-subtype memo for generatedFootprintSide. It is filled on first use and never cleared.
     */
    private static final EnumMap<ProductionSubtype, Integer> FOOTPRINT_SIDE = new EnumMap<>(ProductionSubtype.class);

    /**
     * Takes the larger of the structure NBT's width and depth, so width 13 and depth 9 give 13. It
     * falls back to 11 when the structure has no NBT, and the fallback is cached like a real size.
     */
    private static int generatedFootprintSide(ProductionSubtype sub) {
        Integer cached = FOOTPRINT_SIDE.get(sub);
        if (cached != null) return cached;
        CompoundTag nbt = ProductionStructures.nbt(sub.structureKey);
        int side = nbt == null ? 11 : Math.max(nbt.m_128451_("width"), nbt.m_128451_("depth"));
        FOOTPRINT_SIDE.put(sub, side);
        return side;
    }

    /**
     * An explicit structureKey from registration overrides the subtype's default structure.
     */
    private static String structureKeyOf(Site site) {
        return site.structureKey != null ? site.structureKey : site.subtype.structureKey;
    }

    /**
     * Yields null both while chestRel is unresolved and for the zero-length NO_CHEST sentinel.
     */
    private static BlockPos siteChestPos(Site site) {
        return site.chestRel != null && site.chestRel.length == 3
                ? site.anchor.m_7918_(site.chestRel[0], site.chestRel[1], site.chestRel[2]) : null;
    }

    /**
     * Resolves the chest once and stores it as an offset from the anchor. An unknown rotation of
     * -1 is treated as 0. When no chest is found, NO_CHEST is stored so the lookup is not repeated
     * every tick.
     */
    private static void resolveChestRel(ServerLevel level, Site site) {
        if (site.chestRel != null) return;
        BlockPos p = ProductionSiteGeometry.chestPos(level, site.anchor, structureKeyOf(site), Math.max(site.rotationDeg, 0));
        site.chestRel = p == null ? NO_CHEST : new int[]{p.m_123341_() - site.anchor.m_123341_(),
                p.m_123342_() - site.anchor.m_123342_(), p.m_123343_() - site.anchor.m_123343_()};
        markDirty(level);
    }

    private static final int[] NO_CHEST = new int[0];

    private static final int FISHING_AREA_SIDE = 9;

    private static final int FARM_FIELD_SIDE = 9;

    /**
     * Tries 0, 90, 180 and 270 degrees and keeps the first rotation whose expected chest position
     * holds a block that StorageBlocks.isStorage accepts. It falls back to 0, so tick runs this
     * only once per site.
     */
    private static int detectRotation(ServerLevel level, Site site) {
        String key = structureKeyOf(site); for (int deg = 0; deg < 360; deg += 90) {
            BlockPos p = ProductionSiteGeometry.chestPos(level, site.anchor, key, deg);
            if (p != null && StorageBlocks.isStorage(level.m_8055_(p))) return deg;
        }
        return 0;
    }

    /**
     * Starts from EAST and applies m_122427_ once per 90 degrees. For example, 180 applies it
     * twice; an unknown rotation counts as 0.
     */
    private static Direction areaFacing(Site site) {
        Direction f = Direction.EAST;
        for (int i = 0, q = Math.max(site.rotationDeg, 0) / 90; i < q; i++) f = f.m_122427_();
        return f;
    }

    /**
     * Lists resolved deposit chests of every site whose center has the same centerKey as the given
     * center. Sites with an unresolved chest or NO_CHEST are left out.
     */
    public static List<BlockPos> depositChestsOf(BlockPos center) {
        List<BlockPos> out = new ArrayList<>();
        if (center == null) return out;
        long key = VillageFaction.centerKey(center);
        for (Site s : SITES.values()) {
            if (s.center != null && VillageFaction.centerKey(s.center) == key) {
                BlockPos chest = siteChestPos(s);
                if (chest != null) out.add(chest);
            }
        }
        return out;
    }

    /**
     * Places a 9 by 9, one-block-high area centered on the water surface. side / 2 is integer
     * division giving 4, so a surface at x = 100 puts the corner at 96.5.
     */
    private static void applyFishingAreaGeometry(FishingArea fa, BlockPos waterSurface) {
        int side = FISHING_AREA_SIDE; fa.setFacing(Direction.EAST);
        fa.m_6034_(waterSurface.m_123341_() - side / 2 + 0.5, waterSurface.m_123342_(),
                waterSurface.m_123343_() - side / 2 + 0.5);
        fa.setDepthSize(side); fa.setWidthSize(side); fa.setHeightSize(1); fa.area = null;
    }

    /**
     * Three placements. A structure-declared box is used for work areas only; its array reads as
     * min x, y, z then max x, y, z. For example, [10, 64, 20, 18, 66, 24] gives depth 9, width 5
     * and height 3, facing EAST, and ignores the height argument. Next comes the resolved chest,
     * with facing from rotation and a square side from deducedAreaSide. The last resort is a
     * full-footprint square offset from the anchor, facing SOUTH.
     */
    private static void applyAreaGeometry(ServerLevel level, AbstractWorkAreaEntity a, Site site, int height, boolean workArea) {
        int[] box = workArea ? declaredArea(level, site) : null;
        if (box != null) {
            a.setFacing(Direction.EAST);
            a.m_6034_(box[0] + 0.5, areaBaseY(site, box[1], workArea), box[2] + 0.5);
            a.setDepthSize(box[3] - box[0] + 1); a.setWidthSize(box[5] - box[2] + 1);
            a.setHeightSize(Math.max(1, box[4] - box[1] + 1)); a.area = null; return;
        }
        int side = footprintSide(site);
        BlockPos chest = siteChestPos(site);
        if (chest != null) {
            int fenced = deducedAreaSide(site, side, workArea);
            a.setFacing(areaFacing(site));
            a.m_6034_(chest.m_123341_() + 0.5, areaBaseY(site, site.anchor.m_123342_(), workArea), chest.m_123343_() + 0.5);
            a.setWidthSize(fenced); a.setDepthSize(fenced);
        } else {
            // For a side of 11, half is 5, so the area starts 5 blocks east and 5 blocks north of
            // the anchor.
            int half = (side - 1) / 2;
            a.setFacing(Direction.SOUTH);
            a.m_6034_(site.anchor.m_123341_() + half + 0.5, areaBaseY(site, site.anchor.m_123342_(), workArea), site.anchor.m_123343_() - half + 0.5);
            a.setWidthSize(side); a.setDepthSize(side);
        }
        a.setHeightSize(height); a.area = null;
    }

    /**
     * Trims 4 from the footprint side, so 13 gives 9. A farm's work field is also capped at
     * FARM_FIELD_SIDE, so a footprint of 17 gives 13 and then 9.
     */
    private static int deducedAreaSide(Site site, int footprintSide, boolean workArea) {
        int fenced = footprintSide - 4;
        if (workArea && site.subtype == ProductionSubtype.FARM) return Math.min(fenced, FARM_FIELD_SIDE);
        return fenced;
    }

    /**
     * Only a farm's work area is lifted one block above the floor; every other area starts at
     * floor level.
     */
    private static double areaBaseY(Site site, int floorY, boolean workArea) {
        return workArea && site.subtype == ProductionSubtype.FARM ? floorY + 1 : floorY;
    }

    /**
     * Rewrites geometry only when a checked field differs from what applyAreaGeometry would
     * produce, so a correctly placed area is left untouched each tick. Neither branch compares Y
     * or height. When there is neither a declared box nor a resolved chest, nothing is checked.
     */
    private static void healAreaGeometry(ServerLevel level, AbstractWorkAreaEntity a,
                                         Site site, int height, boolean workArea) {
        int[] box = workArea ? declaredArea(level, site) : null;
        if (box != null) {
            BlockPos q = a.m_20183_();
            if (q.m_123341_() != box[0] || q.m_123343_() != box[2] || a.getFacing() != Direction.EAST
                    || a.getDepthSize() != box[3] - box[0] + 1
                    || a.getWidthSize() != box[5] - box[2] + 1)
                applyAreaGeometry(level, a, site, height, workArea);
            return;
        }
        BlockPos chest = siteChestPos(site); if (chest == null) return;
        BlockPos p = a.m_20183_();
        int expected = deducedAreaSide(site, footprintSide(site), workArea);
        if (p.m_123341_() != chest.m_123341_() || p.m_123343_() != chest.m_123343_()
                || a.getFacing() != areaFacing(site)
                || a.getWidthSize() != expected || a.getDepthSize() != expected)
            applyAreaGeometry(level, a, site, height, workArea);
    }

    /**
     * Returns null when the structure declares no work box; callers then fall back to chest-based
     * placement.
     */
    private static int[] declaredArea(ServerLevel level, Site site) {
        return ProductionSiteGeometry.areaBox(level, site.anchor, structureKeyOf(site), Math.max(site.rotationDeg, 0));
    }

    /**
     * Builds and configures the subtype's area entity before adding it to the level. Any throwable
     * yields null, so ensureAreas retries on the next tick. A fishery returns null when neither
     * the structure nor FisheryWater.survey finds water, and places its area with
     * applyFishingAreaGeometry instead of applyAreaGeometry.
     */
    private static AbstractWorkAreaEntity spawnWorkArea(ServerLevel level, Site site, VillageFaction faction) {
        if (site.subtype == ProductionSubtype.MINE) return null;
        try {
            AbstractWorkAreaEntity a;
            switch (site.subtype) {
                case LUMBER -> {
                    LumberArea la = ModEntityTypes.LUMBERAREA.get().m_20615_(level);
                    if (la == null) return null;
                    la.setReplant(true);
                    la.setSaplingStack(new ItemStack(Items.f_42799_));
                    la.setShearLeaves(false); la.setStripLogs(false);
                    a = la;
                }
                case FARM -> {
                    CropArea ca = ModEntityTypes.CROPAREA.get().m_20615_(level);
                    if (ca == null) return null;
                    ca.setSeedStack(new ItemStack(Items.f_42404_));
                    ca.updateType();
                    a = ca;
                }
                case FISHERY -> {
                    var fa = ModEntityTypes.FISHINGAREA.get().m_20615_(level);
                    if (fa == null) return null;
                    BlockPos spot = ProductionSiteGeometry.waterPos(level, site.anchor, structureKeyOf(site), site.rotationDeg);
                    if (spot == null) {
                        FisheryWater.Survey w = FisheryWater.survey(level, site.anchor);
                        if (w == null) return null;
                        spot = w.surface();
                    }
                    applyFishingAreaGeometry(fa, spot);
                    configureAreaOwnership(level, fa, site, faction);
                    level.m_7967_(fa);
                    return fa;
                }
                case KITCHEN, FORGE -> {
                    KitchenArea ka = ModEntityTypes.KITCHEN_AREA.get().m_20615_(level);
                    if (ka == null) return null;
                    ka.setFeedVillagers(false);
                    a = ka;
                }
                case COW -> {
                    AnimalPenArea pa = ModEntityTypes.ANIMAL_PEN_AREA.get().m_20615_(level);
                    if (pa == null) return null;
                    pa.setAnimalType(AnimalPenArea.AnimalTypes.COW);
                    pa.setSpecial(true); pa.setBreed(true); pa.setSlaughter(true);
                    // Pen limits never go below 2, whatever the configured value.
                    pa.setMaxAnimals(Math.max(2, VRConfig.COMMON.COWS_PER_PEN.get()));
                    a = pa;
                }
                default -> {
                    AnimalPenArea pa = ModEntityTypes.ANIMAL_PEN_AREA.get().m_20615_(level);
                    if (pa == null) return null;
                    pa.setAnimalType(AnimalPenArea.AnimalTypes.SHEEP);
                    pa.setSpecial(true); pa.setBreed(true); pa.setSlaughter(true);
                    pa.setMaxAnimals(Math.max(2, VRConfig.COMMON.SHEEP_MAX_BEFORE_SLAUGHTER.get()));
                    a = pa;
                }
            }
            applyAreaGeometry(level, a, site, workAreaHeight(site.subtype), true);
            configureAreaOwnership(level, a, site, faction);
            level.m_7967_(a);
            return a;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Storage areas are 4 blocks high, use chest or footprint placement, and start with only the
     * subtype's storage-type bit set.
     */
    private static AbstractWorkAreaEntity spawnStorageArea(ServerLevel level, Site site, VillageFaction faction) {
        try {
            StorageArea sa = ModEntityTypes.STORAGEAREA.get().m_20615_(level);
            if (sa == null) return null;
            applyAreaGeometry(level, sa, site, 4, false);
            sa.setStorageTypes(1 << storageType(site.subtype).getIndex());
            configureAreaOwnership(level, sa, site, faction);
            level.m_7967_(sa);
            return sa;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Gives the area the shared FAKE_OWNER identity, the faction's team string and team access.
     * VillageWorkAreas.mark is what later lets adoptArea and isVillageArea recognise the area as a
     * village area.
     */
    private static void configureAreaOwnership(ServerLevel level, AbstractWorkAreaEntity a, Site site,
                                               VillageFaction faction) {
        a.setPlayerUUID(VillageFactionManager.FAKE_OWNER);
        a.setPlayerName("Village");
        a.setTeamStringID(faction.id);
        a.setTeamAccess(true);
        VillageWorkAreas.mark(a);
    }

    /**
     * Used both to validate the tracked worker and to filter adoption scans, so a worker of
     * another class never holds a site of this subtype.
     */
    private static Class<? extends AbstractWorkerEntity> workerClass(ProductionSubtype sub) {
        return switch (sub) {
            case LUMBER -> LumberjackEntity.class;
            case MINE -> MinerEntity.class;
            case FARM -> FarmerEntity.class;
            case FISHERY -> FishermanEntity.class;
            case KITCHEN, FORGE -> CookEntity.class;
            case TANK_FACTORY -> BuilderEntity.class;
            default -> AnimalFarmerEntity.class;
        };
    }

    /**
     * A worker whose UUID still resolves but whose class doesn't match the subtype counts as
     * absent. The same applies when m_6084_ is false or m_213877_ is true.
     */
    private static AbstractWorkerEntity liveWorker(ServerLevel level, Site site) {
        if (site.workerId == null) return null;
        Entity e = level.m_8791_(site.workerId);
        return (e instanceof AbstractWorkerEntity w && w.m_6084_() && !w.m_213877_()
                && workerClass(site.subtype).isInstance(w)) ? w : null;
    }

    /**
     * With no live tracked worker, the first adoptable nearby worker is taken. Extra candidates
     * beyond the kept one get m_146870_. A brand-new site, with no workerId and no recorded loss,
     * spawns at once unless the village is under attack. A site that lost its worker first records
     * the loss time and returns, then respawns after BUILDER_RESPAWN_TICKS. For example, with 2400
     * and a loss noticed at 1000, the respawn comes at 3400 or later.
     */
    private static void ensureWorker(ServerLevel level, Site site, VillageFaction faction) {
        AbstractWorkerEntity alive = liveWorker(level, site);
        List<AbstractWorkerEntity> nearby = findSiteWorkers(level, site, faction);
        if (alive == null && !nearby.isEmpty()) {
            AbstractWorkerEntity adopt = nearby.get(0); stampWorker(adopt, site); site.workerId = adopt.m_20148_(); site.workerDeadSince = 0L;
            markDirty(level); alive = adopt;
        }
        if (nearby.size() > 1) {
            // The tracked worker is kept when there is one, otherwise the first candidate. Every
            // other candidate is removed.
            UUID keep = site.workerId != null ? site.workerId : nearby.get(0).m_20148_();
            for (AbstractWorkerEntity w : nearby) if (!w.m_20148_().equals(keep)) w.m_146870_();
        }
        if (alive != null) {
            stampWorker(alive, site);
            if (site.workerDeadSince != 0L) { site.workerDeadSince = 0L; markDirty(level); }
            return;
        }
        long now = level.m_46467_();
        // The stored loss time passes through VillageWorkerClaim.sanitizeDeadSince, and any
        // corrected value is persisted before it is used.
        long fixedDead = VillageWorkerClaim.sanitizeDeadSince(site.workerDeadSince, now);
        if (fixedDead != site.workerDeadSince) { site.workerDeadSince = fixedDead; markDirty(level); }
        if (site.workerId == null && site.workerDeadSince == 0L) {
            if (underAttack(level, site, faction)) return;
            spawnWorkerFor(level, site, faction);
            return;
        }
        if (site.workerDeadSince == 0L) { site.workerDeadSince = now; markDirty(level); return; }
        if (now - site.workerDeadSince >= VRConfig.COMMON.BUILDER_RESPAWN_TICKS.get()) {
            if (underAttack(level, site, faction)) return;
            spawnWorkerFor(level, site, faction);
        }
    }

    /**
     * A candidate must be alive, owned by FAKE_OWNER, on the faction's team, not another site's
     * worker and not a convoy member. Tank factories also reject machinists and crew-slot holders.
     */
    private static List<AbstractWorkerEntity> findSiteWorkers(ServerLevel level, Site site, VillageFaction faction) {
        AABB box = new AABB(site.anchor).m_82400_(ADOPT_SCAN_RADIUS);
        List<AbstractWorkerEntity> out = new ArrayList<>();
        for (AbstractWorkerEntity w : level.m_45976_(workerClass(site.subtype), box)) {
            if (w.m_213877_() || !w.m_6084_()) continue;
            if (!VillageFactionManager.FAKE_OWNER.equals(w.getOwnerUUID())) continue;
            Team t = w.m_5647_();
            if (t == null || !faction.id.equals(t.m_5758_())) continue;
            if (isWorkerOfAnotherSite(site, w.m_20148_())) continue;
            if (ConvoyParty.isConvoyMember(w)) continue;
            if (site.subtype == ProductionSubtype.TANK_FACTORY) {
                // only the foreman (role 0) or unstamped workers (-1) can hold the site post
                int role = TankFactoryCrew.roleOf(w);
                if (role == 0 || role == -1) {
                    if (isCrewOfAnySite(w.m_20148_())) continue;
                } else {
                    continue;
                }
            }
            out.add(w);
        }
        return out;
    }

    /**
     * True for the tracked worker or any crew slot of any site.
     */
    public static boolean holdsSitePost(UUID id) {
        if (id == null) return false;
        for (Site s : SITES.values()) {
            if (s == null) continue;
            if (id.equals(s.workerId)) return true;
            if (s.crewIds != null) {
                for (UUID c : s.crewIds) if (id.equals(c)) return true;
            }
        }
        return false;
    }

    private static boolean isCrewOfAnySite(UUID id) {
        for (Site s : SITES.values()) for (UUID c : s.crewIds) if (id.equals(c)) return true;
        return false;
    }

    private static boolean isWorkerOfAnotherSite(Site self, UUID workerId) {
        for (Site s : SITES.values()) {
            if (s == self) continue;
            if (workerId.equals(s.workerId)) return true;
        }
        return false;
    }

    /**
     * Falls back to the anchor when the site has no recorded center.
     */
    private static boolean underAttack(ServerLevel level, Site site, VillageFaction faction) {
        BlockPos c = site.center != null ? site.center : site.anchor;
        return VillageUnderAttack.isUnderAttack(level, faction.id, c);
    }

    /**
     * Spawns near the anchor at a random angle and gives the worker FAKE_OWNER ownership, follow
     * state 6, a display name, the site stamp, the faction team and a starting kit. A tank factory
     * foreman is stamped role 0 before configureMachinist runs, so it is not re-stamped there.
     * workerId is set only at the end, so any throwable leaves the site unchanged; it is logged
     * once through SpawnFailureLog and retried on a later tick.
     */
    private static void spawnWorkerFor(ServerLevel level, Site site, VillageFaction faction) {
        try {
            EntityType<? extends AbstractWorkerEntity> type; String name;
            switch (site.subtype) {
                case LUMBER -> { type = ModEntityTypes.LUMBERJACK.get(); name = "Village Lumberjack"; }
                case MINE -> { type = ModEntityTypes.MINER.get(); name = "Village Miner"; }
                case FARM -> { type = ModEntityTypes.FARMER.get(); name = "Village Farmer"; }
                case FISHERY -> { type = ModEntityTypes.FISHERMAN.get(); name = "Village Fisherman"; }
                case KITCHEN -> { type = ModEntityTypes.COOK.get(); name = "Village Cook"; }
                // A forge uses the cook entity type with a different display name.
                case FORGE -> { type = ModEntityTypes.COOK.get(); name = "Village Smith"; }
                case COW -> { type = ModEntityTypes.ANIMAL_FARMER.get(); name = "Village Rancher"; }
                case TANK_FACTORY -> { type = ModEntityTypes.BUILDER.get(); name = "Village Machinist"; }
                default -> { type = ModEntityTypes.ANIMAL_FARMER.get(); name = "Village Shepherd"; }
            }
            AbstractWorkerEntity w = type.m_20615_(level);
            if (w == null) return;
            BlockPos spot = VRSpawn.deploySpotAround(level, site.anchor, WORKER_SPAWN_RADIUS, level.f_46441_.m_188500_() * Math.PI * 2.0);
            w.m_7678_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5, 0f, 0f);
            ForgeEventFactory.onFinalizeSpawn(w, level, level.m_6436_(spot), MobSpawnType.MOB_SUMMONED, null, null);
            w.setOwnerUUID(Optional.of(VillageFactionManager.FAKE_OWNER));
            w.setIsOwned(true);
            w.m_21530_();
            w.setFollowState(6);
            w.m_6593_(Component.m_237113_(name));
            stampWorker(w, site);
            PlayerTeam team = level.m_6188_().m_83489_(faction.id);
            if (team != null) level.m_6188_().m_6546_(w.m_6302_(), team);
            giveSupplies(w, site.subtype);
            if (site.subtype == ProductionSubtype.TANK_FACTORY) {
                // role 0: foreman
                TankFactoryCrew.stamp(w, 0);
                logCrew("foreman SPAWNED", site, w.m_20148_());
            }
            level.m_7967_(w);
            configureMachinist(level, site, w);
            site.workerId = w.m_20148_(); site.workerDeadSince = 0L; markDirty(level);
        } catch (Throwable t) {
            SpawnFailureLog.once("village worker (" + site.subtype + ")", site.anchor, t);
        }
    }

    /**
     * With crew disabled, this only culls untracked stamped workers. Otherwise each slot is kept,
     * recorded as lost, or refilled. A refill takes a nearby role-1 machinist when one is free and
     * spawns one only otherwise. The senior slot, chosen once before the loop from hire dates,
     * decides which live machinist gets the senior name. The cull and foreman adoption afterwards
     * run with the slots already updated.
     */
    private static void ensureFactoryCrew(ServerLevel level, Site site, VillageFaction faction) {
        if (site.subtype != ProductionSubtype.TANK_FACTORY) return;
        if (!VRConfig.COMMON.TANK_FACTORY_CREW_ENABLED.get()) {
            cullExtraMachinists(level, site);
            return;
        }
        long now = level.m_46467_();
        long dayNow = TankFactoryCrew.serviceClock(level);
        int senior = TankFactoryCrew.seniorIndex(site, dayNow);
        for (int i = 0; i < site.crewIds.length; i++) {
            AbstractWorkerEntity live = null;
            if (site.crewIds[i] != null) {
                Entity e = level.m_8791_(site.crewIds[i]);
                if (e instanceof AbstractWorkerEntity w && !w.m_213877_() && w.m_6084_()) live = w;
            }
            if (live != null) {
                if (site.crewDeadSince[i] != 0L) { site.crewDeadSince[i] = 0L; markDirty(level); }
                // A hire date that is unset, or later than the current service day because the
                // clock moved back, is re-anchored to today.
                if (site.crewHiredAt[i] <= 0L || site.crewHiredAt[i] > dayNow) {
                    site.crewHiredAt[i] = dayNow;
                    markDirty(level);
                    logCrew("machinist hire-date RE-ANCHORED in slot " + i, site, site.crewIds[i]);
                }
                // role 1: machinist
                String want = TankFactoryCrew.nameFor(1, i == senior);
                if (live.m_7770_() == null || !want.equals(live.m_7770_().getString())) {
                    live.m_6593_(Component.m_237113_(want));
                }
                configureMachinist(level, site, live);
                continue;
            }
            // The loss is recorded once. Later ticks see a non-zero crewDeadSince and skip this
            // block.
            if (site.crewIds[i] != null && site.crewDeadSince[i] == 0L) {
                site.crewDeadSince[i] = now; markDirty(level);
                logCrew("machinist LOST from slot " + i, site, site.crewIds[i]);
            }
            long fixed = VillageWorkerClaim.sanitizeDeadSince(site.crewDeadSince[i], now);
            if (fixed != site.crewDeadSince[i]) { site.crewDeadSince[i] = fixed; markDirty(level); }
            // A slot is refilled if it has never been used, or if BUILDER_RESPAWN_TICKS have
            // passed since the loss. Refills are put off while the village is under attack.
            boolean neverHired = site.crewIds[i] == null && site.crewDeadSince[i] == 0L;
            boolean waited = site.crewDeadSince[i] != 0L
                    && now - site.crewDeadSince[i] >= VRConfig.COMMON.BUILDER_RESPAWN_TICKS.get();
            if (!(neverHired || waited)) continue;
            if (underAttack(level, site, faction)) continue;
            AbstractWorkerEntity hired = adoptMachinist(level, site, faction);
            boolean adopted = hired != null;
            if (hired == null) hired = spawnMachinist(level, site, faction);
            if (hired != null)
                logCrew((adopted ? "machinist ADOPTED into slot " : "machinist HIRED into slot ") + i,
                        site, hired.m_20148_());
            if (hired != null) {
                site.crewIds[i] = hired.m_20148_();
                site.crewDeadSince[i] = 0L;
                site.crewHiredAt[i] = dayNow;
                markDirty(level);
            }
        }
        cullExtraMachinists(level, site);
        adoptForemanOnSite(level, site);
    }

    /**
     * Runs only when the site has no workerId or the ID no longer resolves to an entity. It scans
     * max(8, footprint / 2) blocks around the anchor, so a footprint of 21 scans 10. It rejects
     * convoy, construction, assistant, repair and crew workers, and any worker of another site. A
     * worker without a team is accepted, unlike in findSiteWorkers. The chosen worker is claimed
     * for the village center through VillageWorkerClaim.
     */
    private static void adoptForemanOnSite(ServerLevel level, Site site) {
        if (site.workerId != null && level.m_8791_(site.workerId) != null) return;
        Class<? extends AbstractWorkerEntity> want = workerClass(site.subtype);
        if (want == null) return;
        int reach = Math.max(8, footprintSide(site) / 2);
        AABB box = new AABB(site.anchor).m_82400_(reach);
        for (AbstractWorkerEntity w : level.m_45976_(AbstractWorkerEntity.class, box)) {
            if (w.m_213877_() || !w.m_6084_() || !want.isInstance(w)) continue;
            if (!VillageFactionManager.FAKE_OWNER.equals(w.getOwnerUUID())) continue;
            if (w.getPersistentData().m_128471_("VR_Convoy")) continue;
            if (VillageBuilderManager.isConstructionWorker(w.m_20148_())) continue;
            if (VillageBuilderManager.isAssistant(w)) continue;
            if (VillageRepairManager.isRepairman(w)) continue;
            if (isCrewOfAnySite(w.m_20148_())) continue;
            if (isWorkerOfAnotherSite(site, w.m_20148_())) continue;
            Team t = w.m_5647_();
            if (t != null && !site.factionId.equals(t.m_5758_())) continue;
            site.workerId = w.m_20148_();
            site.workerDeadSince = 0L;
            markDirty(level);
            logCrew("foreman ADOPTED from the floor", site, w.m_20148_());
            if (site.subtype == ProductionSubtype.TANK_FACTORY) {
                TankFactoryCrew.stamp(w, 0);
                w.m_6593_(Component.m_237113_(TankFactoryCrew.nameFor(0, false)));
            }
            VillageWorkerClaim.claim(w, site.center);
            return;
        }
    }

    /**
     * Returns the first FAKE_OWNER role-1 worker within ADOPT_SCAN_RADIUS that holds no crew slot
     * and is on the faction's team; a worker with no team is rejected.
     */
    private static AbstractWorkerEntity adoptMachinist(ServerLevel level, Site site, VillageFaction faction) {
        AABB box = new AABB(site.anchor).m_82400_(ADOPT_SCAN_RADIUS);
        for (AbstractWorkerEntity w : level.m_45976_(AbstractWorkerEntity.class, box)) {
            if (w.m_213877_() || !w.m_6084_()) continue;
            if (!VillageFactionManager.FAKE_OWNER.equals(w.getOwnerUUID())) continue;
            if (TankFactoryCrew.roleOf(w) != 1) continue;
            if (isCrewOfAnySite(w.m_20148_())) continue;
            Team t = w.m_5647_();
            if (t != null && faction.id.equals(t.m_5758_())) return w;
        }
        return null;
    }

    /**
     * Looks at every FAKE_OWNER worker with a crew role within ADOPT_SCAN_RADIUS that is not this
     * site's foreman, not in any crew slot and not another site's worker. A role-0 worker becomes
     * foreman when the site's foreman is missing; any other such worker gets m_146870_.
     */
    private static void cullExtraMachinists(ServerLevel level, Site site) {
        AABB box = new AABB(site.anchor).m_82400_(ADOPT_SCAN_RADIUS);
        for (AbstractWorkerEntity w : level.m_45976_(AbstractWorkerEntity.class, box)) {
            if (w.m_213877_() || !VillageFactionManager.FAKE_OWNER.equals(w.getOwnerUUID())) continue;
            int role = TankFactoryCrew.roleOf(w);
            if (role < 0) continue;
            if (w.m_20148_().equals(site.workerId)) continue;
            if (isCrewOfAnySite(w.m_20148_())) continue;
            if (isWorkerOfAnotherSite(site, w.m_20148_())) continue;
            if (role == 0
                    && (site.workerId == null || level.m_8791_(site.workerId) == null)) {
                site.workerId = w.m_20148_();
                site.workerDeadSince = 0L;
                markDirty(level);
                logCrew("foreman RECLAIMED (was untracked)", site, w.m_20148_());
                continue;
            }
            logCrew("CULLED untracked role-" + role, site, w.m_20148_());
            w.m_146870_();
        }
    }

    /**
     * Builds a role-1 machinist the same way spawnWorkerFor builds workers, but with no starting
     * kit. It returns null on any throwable so the caller leaves the slot empty for another
     * attempt.
     */
    private static AbstractWorkerEntity spawnMachinist(ServerLevel level, Site site, VillageFaction faction) {
        try {
            AbstractWorkerEntity w = ModEntityTypes.BUILDER.get().m_20615_(level);
            if (w == null) return null;
            BlockPos spot = VRSpawn.deploySpotAround(level, site.anchor, WORKER_SPAWN_RADIUS, level.f_46441_.m_188500_() * Math.PI * 2.0);
            w.m_7678_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5, 0f, 0f);
            ForgeEventFactory.onFinalizeSpawn(w, level, level.m_6436_(spot), MobSpawnType.MOB_SUMMONED, null, null);
            w.setOwnerUUID(Optional.of(VillageFactionManager.FAKE_OWNER));
            w.setIsOwned(true);
            w.m_21530_();
            w.setFollowState(6);
            w.m_6593_(Component.m_237113_(TankFactoryCrew.nameFor(1, false)));
            TankFactoryCrew.stamp(w, 1);
            PlayerTeam team = level.m_6188_().m_83489_(faction.id);
            if (team != null) level.m_6188_().m_6546_(w.m_6302_(), team);
            level.m_7967_(w);
            configureMachinist(level, site, w);
            return w;
        } catch (Throwable t) {
            SpawnFailureLog.once("factory machinist", site.anchor, t);
            return null;
        }
    }

    /**
     * Applies to tank factory sites only. An unstamped worker gets role 0 if it is the tracked
     * foreman and role 1 otherwise. The builder, courier, go-home, deposit, fetch and wander goals
     * are removed. Unless a factory evacuation is running, the worker is then held to the anchor
     * with machinistLeash through m_21446_, reapplied only when a value differs, and walked
     * between roofed spots. Errors are swallowed so one bad entity doesn't stop the tick.
     */
    private static void configureMachinist(ServerLevel level, Site site, AbstractWorkerEntity w) {
        if (site == null || w == null || site.subtype != ProductionSubtype.TANK_FACTORY) return;
        try {
            if (TankFactoryCrew.roleOf(w) < 0) {
                TankFactoryCrew.stamp(w, w.m_20148_().equals(site.workerId) ? 0 : 1);
                String want = TankFactoryCrew.nameFor(TankFactoryCrew.roleOf(w), false);
                if (w.m_7770_() == null || !want.equals(w.m_7770_().getString()))
                    w.m_6593_(Component.m_237113_(want));
            }
            List<Goal> drop = new ArrayList<>();
            for (WrappedGoal g : w.f_21345_.m_148105_()) {
                Goal goal = g.m_26015_();
                if (goal instanceof BuilderWorkGoal || goal instanceof CourierWorkGoal
                        || goal instanceof WorkerGoHomeGoal
                        || goal instanceof DepositItemsToStorage
                        || goal instanceof GetNeededItemsFromStorage
                        || goal instanceof RecruitWanderGoal)
                    drop.add(goal);
            }
            for (Goal g : drop) w.f_21345_.m_25363_(g);
            if (FactoryEvacuation.isEvacuating(level, w.m_20148_())) return;
            int radius = machinistLeash(site);
            if (!w.m_21536_() || !w.m_21534_().equals(site.anchor) || (int) w.m_21535_() != radius)
                w.m_21446_(site.anchor, radius);
            roamIndoors(level, site, w, radius);
        } catch (Throwable ignored) {}
    }

    /**
     * Game time at which each roaming machinist, keyed by its UUID, may pick its next indoor spot.
     */
    private static final Map<UUID, Long> ROAM_NEXT = new ConcurrentHashMap<>();
    /**
     * How many blocks above a position hasRoof checks for cover.
     */
    private static final int ROOF_SCAN = 10;
    /**
     * Miners deposit at WORKER_DEPOSIT_THRESHOLD times this; for example, a threshold of 16 gives
     * 128.
     */
    private static final int MINER_DEPOSIT_MULTIPLIER = 8;
    private static final int SHEEP_RECAPTURE_RADIUS = 32;
    /**
     * Caps how many over-limit animals ensureAnimals kills in a single tick.
     */
    private static final int ANIMAL_CULL_PER_TICK = 12;
    public static final String PEN_TAG_PREFIX = "vr_pen_";

    /**
     * A machinist outside cover is sent back to a roofed spot near the anchor. It is teleported
     * when farther than 2 × radius, because 4r² compares against the squared distance; for radius
     * 6 that is 144, so 12 blocks. Otherwise it walks back. Under cover, it waits until navigation
     * has finished and its dwell time has passed, then walks to a new roofed spot at speed 0.8.
     */
    private static void roamIndoors(ServerLevel level, Site site, AbstractWorkerEntity w, int radius) {
        long now = level.m_46467_();
        UUID id = w.m_20148_();
        boolean indoors = hasRoof(level, w.m_20183_());
        boolean arrived = w.m_21573_().m_26571_();
        if (!indoors) {
            BlockPos back = indoorSpot(level, site, radius);
            if (back == null) return;
            double d2 = w.m_20183_().m_123331_(site.anchor);
            if (d2 > 4 * radius * radius)
                VRTeleport.hardTeleport(level, w, back.m_123341_() + 0.5, back.m_123342_(), back.m_123343_() + 0.5);
            else w.m_21573_().m_26519_(back.m_123341_() + 0.5, back.m_123342_(), back.m_123343_() + 0.5, 1.0);
            ROAM_NEXT.put(id, now + dwellTicks(level));
            return;
        }
        if (!arrived) return;
        Long next = ROAM_NEXT.get(id);
        if (next == null) { ROAM_NEXT.put(id, now + dwellTicks(level)); return; }
        if (now < next) return;
        BlockPos to = indoorSpot(level, site, radius);
        if (to != null)
            w.m_21573_().m_26519_(to.m_123341_() + 0.5, to.m_123342_(), to.m_123343_() + 0.5, 0.8);
        ROAM_NEXT.put(id, now + dwellTicks(level));
    }

    /**
     * A random dwell from 100 to 299 ticks.
     */
    private static long dwellTicks(ServerLevel level) {
        return 100L + level.f_46441_.m_188503_(200);
    }

    /**
     * Makes up to 24 random tries within the leash square and 0 to 2 blocks above the anchor. A
     * try is skipped if its chunk is not loaded, the block below is a container, the spot is not
     * standable, or there is no roof. Returns null when every try fails.
     */
    private static BlockPos indoorSpot(ServerLevel level, Site site, int radius) {
        for (int tries = 0; tries < 24; tries++) {
            int dx = level.f_46441_.m_188503_(radius * 2 + 1) - radius;
            int dz = level.f_46441_.m_188503_(radius * 2 + 1) - radius;
            int dy = level.f_46441_.m_188503_(3);
            BlockPos p = site.anchor.m_7918_(dx, dy, dz);
            if (!level.m_7232_(p.m_123341_() >> 4, p.m_123343_() >> 4)) continue;
            if (level.m_7702_(p.m_7495_()) instanceof Container) continue;
            if (!VRSpawn.isStandable(level, p, false)) continue;
            if (!hasRoof(level, p)) continue;
            return p;
        }
        return null;
    }

    /**
     * Cover means a block for which m_60795_ is false within ROOF_SCAN blocks above. An unloaded
     * chunk on the way counts as no roof.
     */
    private static boolean hasRoof(ServerLevel level, BlockPos p) {
        for (int k = 1; k <= ROOF_SCAN; k++) {
            BlockPos up = p.m_6630_(k);
            if (!level.m_7232_(up.m_123341_() >> 4, up.m_123343_() >> 4)) return false;
            if (!level.m_8055_(up).m_60795_()) return true;
        }
        return false;
    }

    /**
     * Half the footprint side, at least 4, so a side of 11 gives 5.
     */
    private static int machinistLeash(Site site) {
        int side = footprintSide(site);
        return Math.max(4, side / 2);
    }

    /**
     * Leaves exactly one VRMinerShaftGoal, the one for this anchor. MinerWorkGoal instances,
     * duplicate shaft goals and shaft goals for other anchors are removed. A missing goal is added
     * at priority 0, and the kept goal is cached on the site for forceDepositIfNeeded.
     */
    private static void ensureShaftGoal(MinerEntity m, Site site) {
        VRMinerShaftGoal existing = null;
        List<Goal> toRemove = new ArrayList<>();
        for (WrappedGoal wrapped : m.f_21345_.m_148105_()) {
            Goal g = wrapped.m_26015_();
            if (g instanceof MinerWorkGoal) {
                toRemove.add(g);
                continue;
            }
            if (g instanceof VRMinerShaftGoal sg) {
                if (sg.anchor.equals(site.anchor) && existing == null) existing = sg;
                else toRemove.add(g);
            }
        }
        for (Goal g : toRemove) m.f_21345_.m_25363_(g);
        if (existing == null) {
            existing = new VRMinerShaftGoal(m, site.anchor);
            m.f_21345_.m_25352_(0, existing);
        }
        site.shaftGoal = existing;
    }

    /**
     * The chest counts as usable only if it has at least one empty slot. When it is not usable, a
     * lastStorage that pointed at this site's storage is released. When it is usable, lastStorage
     * is pinned to it, and the first deposit goal's candidates are narrowed to this storage. That
     * goal is sent back to SELECT_STORAGE if it is heading elsewhere and hasn't reached OPEN_CHEST
     * yet.
     */
    private static void pinDepositTarget(ServerLevel level, Site site, AbstractWorkerEntity w) {
        if (site.storageId == null) return;
        BlockPos chest = siteChestPos(site);
        boolean chestUsable = false;
        if (chest != null && level.m_7702_(chest) instanceof Container c) {
            for (int i = 0; i < c.m_6643_(); i++) {
                if (c.m_8020_(i).m_41619_()) { chestUsable = true; break; }
            }
        }
        if (!chestUsable) {
            if (site.storageId.equals(w.lastStorage)) w.lastStorage = null;
            return;
        }
        w.lastStorage = site.storageId;
        for (WrappedGoal wrapped : w.f_21345_.m_148105_()) {
            if (!(wrapped.m_26015_() instanceof DepositItemsToStorage d)) continue;
            d.storageAreaStack.removeIf(a -> a == null || !site.storageId.equals(a.m_20148_()));

            boolean wrongTarget = d.storageArea != null
                    && !site.storageId.equals(d.storageArea.m_20148_());
            boolean beforeChestOpen = d.state != null
                    && d.state.ordinal() < DepositItemsToStorage.State.OPEN_CHEST.ordinal();
            if (wrongTarget && beforeChestOpen) d.setState(DepositItemsToStorage.State.SELECT_STORAGE);
            break;
        }
    }

    /**
     * Mines count farmed blocks on the shaft goal and also force a deposit when the worker's
     * storage slots are full. depositArmed marks a forced deposit in progress; once forcedDeposit
     * is false again, the counter resets to 0. Other subtypes force a deposit when the worker's
     * farmedItems reaches the threshold.
     */
    private static void forceDepositIfNeeded(AbstractWorkerEntity w, Site site) {
        int threshold = VRConfig.COMMON.WORKER_DEPOSIT_THRESHOLD.get();
        if (site.subtype == ProductionSubtype.MINE) {
            VRMinerShaftGoal g = site.shaftGoal;
            if (g == null) return;
            if (w.forcedDeposit) return;
            if (g.depositArmed) { g.depositArmed = false; g.farmedCount = 0; }
            if (g.farmedCount >= threshold * MINER_DEPOSIT_MULTIPLIER || !hasFreeStorageSlot(w)) {
                w.forcedDeposit = true;
                g.depositArmed = true;
            }
        } else if (!w.forcedDeposit && w.farmedItems >= threshold) {
            w.forcedDeposit = true;
        }
    }

    /**
     * Looks only at slots from index 6 upward, the same range addToStorage fills; the first six
     * slots are not counted.
     */
    private static boolean hasFreeStorageSlot(AbstractWorkerEntity w) {
        SimpleContainer inv = w.getInventory();
        for (int i = 6; i < inv.m_6643_(); i++) {
            if (inv.m_8020_(i).m_41619_()) return true;
        }
        return false;
    }

    /**
     * Starting kit per subtype. topUpWorker refills the same items, except that a mine also gets
     * an extra f_41963_ stack, and a cow site accepts f_42455_ in place of f_42446_.
     */
    private static void giveSupplies(AbstractWorkerEntity w, ProductionSubtype sub) {
        switch (sub) {
            case LUMBER -> {
                addToStorage(w.getInventory(), new ItemStack(Items.f_42386_));
                addToStorage(w.getInventory(), new ItemStack(Items.f_42799_, 8));
            }
            case MINE -> {
                addToStorage(w.getInventory(), new ItemStack(Items.f_42385_));
                addToStorage(w.getInventory(), new ItemStack(Items.f_42000_, 16));
            }
            case FARM -> {
                addToStorage(w.getInventory(), new ItemStack(Items.f_42387_));
                addToStorage(w.getInventory(), new ItemStack(Items.f_42404_, 16));
                addToStorage(w.getInventory(), new ItemStack(Items.f_42447_));
            }
            case FISHERY -> addToStorage(w.getInventory(), new ItemStack(Items.f_42523_));
            case KITCHEN, FORGE -> addToStorage(w.getInventory(), new ItemStack(Items.f_42413_, 16));
            case COW -> {
                addToStorage(w.getInventory(), new ItemStack(Items.f_42386_));
                addToStorage(w.getInventory(), new ItemStack(Items.f_42405_, 16));
                addToStorage(w.getInventory(), new ItemStack(Items.f_42446_));
            }
            default -> {
                addToStorage(w.getInventory(), new ItemStack(Items.f_42574_));
                addToStorage(w.getInventory(), new ItemStack(Items.f_42405_, 16));
                addToStorage(w.getInventory(), new ItemStack(Items.f_42386_));
            }
        }
    }

    /**
     * Hysteresis: a working site starts resting when stock reaches the cap, and a resting site
     * resumes only once stock falls to 90% of the cap or below. For example, with a cap of 1000 it
     * rests at 1000 and resumes at 900. Mines and subtypes without a resource family never rest.
     */
    private static void updateCapRest(ServerLevel level, Site site, VillageFaction faction, AbstractWorkerEntity worker) {
        ResourceFamily fam = site.subtype.family;
        if (fam == null || site.subtype == ProductionSubtype.MINE) {
            site.restingAtCap = false;
            VillageWorkerRest.setResting(worker.m_20148_(), false);
            return;
        }
        int cap = VillageMaterialStock.capFor(level, faction);
        int cur = VillageMaterialStock.get(faction, fam);
        boolean rest = site.restingAtCap ? (cur > (int)((double)cap * 0.9)) : (cur >= cap);
        site.restingAtCap = rest;
        VillageWorkerRest.setResting(worker.m_20148_(), rest);
    }

    /**
     * A resting pen keeper goes back to work while the pen holds more than maxAnimals, so the pen
     * can be thinned. The next tick's updateCapRest recomputes the flag.
     */
    private static void overrideRestForSlaughter(AbstractWorkerEntity worker, Site site, int liveAnimals, int maxAnimals) {
        if (worker == null) return;
        if (!site.restingAtCap) return;
        if (liveAnimals <= maxAnimals) return;
        site.restingAtCap = false;
        VillageWorkerRest.setResting(worker.m_20148_(), false);
    }

    /**
     * Clears the worker's neededItems, sets hunger to 100 when it drops below 80, and adds any
     * missing tool or supply item. The same switch as giveSupplies decides which items apply.
     */
    private static void topUpWorker(AbstractWorkerEntity w, Site site) {
        try {
            w.neededItems.clear();
        } catch (Throwable ignored) {}
        try {
            if (w.getHunger() < 80f) w.setHunger(100f);
        } catch (Throwable ignored) {}
        SimpleContainer inv = w.getInventory();
        switch (site.subtype) {
            case LUMBER -> {
                if (countItem(inv, Items.f_42386_) == 0) addToStorage(inv, new ItemStack(Items.f_42386_));
                if (countItem(inv, Items.f_42799_) == 0) addToStorage(inv, new ItemStack(Items.f_42799_, 8));
            }
            case MINE -> {
                if (countItem(inv, Items.f_42385_) == 0) addToStorage(inv, new ItemStack(Items.f_42385_));
                if (countItem(inv, Items.f_42000_) == 0) addToStorage(inv, new ItemStack(Items.f_42000_, 16));
                if (countItem(inv, Items.f_41963_) == 0) addToStorage(inv, new ItemStack(Items.f_41963_, 16));
            }
            case FARM -> {
                if (countItem(inv, Items.f_42387_) == 0) addToStorage(inv, new ItemStack(Items.f_42387_));
                if (countItem(inv, Items.f_42404_) == 0) addToStorage(inv, new ItemStack(Items.f_42404_, 16));
                if (countItem(inv, Items.f_42447_) == 0) addToStorage(inv, new ItemStack(Items.f_42447_));
            }
            case FISHERY -> {
                if (countItem(inv, Items.f_42523_) == 0) addToStorage(inv, new ItemStack(Items.f_42523_));
            }
            case KITCHEN, FORGE -> {
                if (countItem(inv, Items.f_42413_) == 0) addToStorage(inv, new ItemStack(Items.f_42413_, 16));
            }
            case COW -> {
                if (countItem(inv, Items.f_42386_) == 0) addToStorage(inv, new ItemStack(Items.f_42386_));
                if (countItem(inv, Items.f_42405_) == 0) addToStorage(inv, new ItemStack(Items.f_42405_, 16));
                if (countItem(inv, Items.f_42446_) == 0 && countItem(inv, Items.f_42455_) == 0)
                    addToStorage(inv, new ItemStack(Items.f_42446_));
            }
            default -> {
                if (countItem(inv, Items.f_42574_) == 0) addToStorage(inv, new ItemStack(Items.f_42574_));
                if (countItem(inv, Items.f_42405_) == 0) addToStorage(inv, new ItemStack(Items.f_42405_, 16));
                if (countItem(inv, Items.f_42386_) == 0) addToStorage(inv, new ItemStack(Items.f_42386_));
            }
        }
    }

    /**
     * Sums matching stack sizes over every slot, including the first six that addToStorage skips.
     */
    private static int countItem(SimpleContainer inv, Item item) {
        int n = 0;
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (!s.m_41619_() && s.m_150930_(item)) n += s.m_41613_();
        }
        return n;
    }

    /**
     * Fills slots from index 6 in order. The first empty slot takes a copy of the whole remainder;
     * a stack that m_150942_ matches is topped up to its max first. For example, 16 items meeting
     * a 60/64 stack add 4 there and carry 12 onward. Whatever is left when the slots run out is
     * dropped.
     */
    private static void addToStorage(SimpleContainer inv, ItemStack stack) {
        for (int i = 6; i < inv.m_6643_() && !stack.m_41619_(); i++) {
            ItemStack cur = inv.m_8020_(i);
            if (cur.m_41619_()) { inv.m_6836_(i, stack.m_41777_()); stack.m_41764_(0); }
            else if (ItemStack.m_150942_(cur, stack)) {
                int can = Math.min(cur.m_41741_() - cur.m_41613_(), stack.m_41613_());
                if (can > 0) { cur.m_41769_(can); stack.m_41774_(can); }
            }
        }
    }

    /**
     * Evacuations and bread delivery pause the stuck check and reset the movement sample. Tank
     * factories and underground miners get only a 64-block horizontal leash, since a miner's depth
     * is legitimate. Other workers are teleported back beyond 64 blocks in 3D. A resting worker is
     * not checked. Otherwise, a worker that moves under 0.5 blocks horizontally for
     * WORKER_STUCK_TICKS while more than 8 blocks from the anchor is teleported back.
     */
    private static void watchdog(ServerLevel level, Site site, AbstractWorkerEntity w, long now) {
        if (WorkerCombatEvacuation.isEvacuating(w.m_20148_())) {
            site.watchInit = false;
            return;
        }
        if (FarmerBreadDelivery.isDelivering(w.m_20148_())) {
            site.watchInit = false;
            return;
        }
        if (FactoryEvacuation.isEvacuating(level, w.m_20148_())) {
            site.watchInit = false;
            return;
        }
        if (site.subtype == ProductionSubtype.TANK_FACTORY) {
            double fx = w.m_20185_() - (site.anchor.m_123341_() + 0.5);
            double fz = w.m_20189_() - (site.anchor.m_123343_() + 0.5);
            if (fx * fx + fz * fz > 64.0 * 64.0) {
                teleportToSite(level, site, w);
            }
            site.watchInit = false;
            return;
        }
        // Underground means more than one block below the anchor's Y.
        boolean minerUnderground = site.subtype == ProductionSubtype.MINE
                && w.m_20186_() < site.anchor.m_123342_() - 1;
        if (minerUnderground) {
            double hdx = w.m_20185_() - (site.anchor.m_123341_() + 0.5);
            double hdz = w.m_20189_() - (site.anchor.m_123343_() + 0.5);
            if (hdx * hdx + hdz * hdz > 64.0 * 64.0) {
                teleportToSite(level, site, w);
            }
            site.watchInit = false;
            return;
        }
        double distSqr = w.m_20183_().m_123331_(site.anchor);
        if (distSqr > 64.0 * 64.0) {
            teleportToSite(level, site, w);
            return;
        }
        if (site.restingAtCap) {
            site.watchInit = false;
            return;
        }
        double x = w.m_20185_(), z = w.m_20189_();
        if (!site.watchInit) { site.watchInit = true; site.lastWorkerX = x; site.lastWorkerZ = z; site.lastMoveTick = now; return; }
        double dx = x - site.lastWorkerX, dz = z - site.lastWorkerZ;
        // 0.25 is the squared threshold, so any move of more than 0.5 blocks counts as progress.
        if (dx * dx + dz * dz > 0.25) {
            site.lastWorkerX = x; site.lastWorkerZ = z; site.lastMoveTick = now;
            return;
        }
        if (now - site.lastMoveTick >= VRConfig.COMMON.WORKER_STUCK_TICKS.get() && distSqr > 8.0 * 8.0) {
            teleportToSite(level, site, w);
            site.lastMoveTick = now;
        }
    }

    private static void teleportToSite(ServerLevel level, Site site, AbstractWorkerEntity w) {
        BlockPos spot = VRSpawn.deploySpotAround(level, site.anchor, WORKER_SPAWN_RADIUS, level.f_46441_.m_188500_() * Math.PI * 2.0);
        VRTeleport.hardTeleport(level, w, spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5);
    }

    /**
     * True for an animal carrying any site's pen tag, not only a particular pen's.
     */
    public static boolean isPennedAnimal(Entity e) {
        if (e == null) return false;
        for (String t : e.m_19880_()) if (t.startsWith(PEN_TAG_PREFIX)) return true;
        return false;
    }

    /**
     * Unique per anchor; an anchor at (10, 64, -5) gives vr_pen_10_64_-5.
     */
    private static String penTag(Site site) { return PEN_TAG_PREFIX + site.anchor.m_123341_() + "_" + site.anchor.m_123342_() + "_" + site.anchor.m_123343_(); }

    /**
     * The pen box extends max(1, (side - 1) / 2 - 1) horizontally and 3 vertically, so a side of
     * 11 gives 4. Every live animal inside gets this pen's tag. Above max(want, ANIMAL_HARD_CAP),
     * up to 12 are killed per tick, those for which m_6162_ is false first. Tagged animals that
     * wandered up to 32 blocks outside are moved back inside. The pen is then topped up to want,
     * and the returned count includes the new spawns.
     */
    private static <T extends Animal> int ensureAnimals(ServerLevel level, Site site, Class<T> animalClass,
                                                       EntityType<T> entityType, int want) {
        final int side = footprintSide(site);
        final int half = Math.max(1, (side - 1) / 2 - 1);
        AABB pen = new AABB(site.anchor).m_82377_(half, 3, half);
        String tag = penTag(site);

        List<T> inside = level.m_6443_(animalClass, pen, a1 -> a1.m_6084_() && !a1.m_213877_());
        for (T a : inside) {
            if (!a.m_19880_().contains(tag)) a.m_20049_(tag);
        }
        int hardCap = Math.max(want, VRConfig.COMMON.ANIMAL_HARD_CAP.get());
        if (inside.size() > hardCap) {
            // Boolean.compare puts animals for which m_6162_ is false ahead of the rest, so those
            // are culled first.
            inside.sort((first, second) -> Boolean.compare(first.m_6162_(), second.m_6162_()));
            int toKill = Math.min(inside.size() - hardCap, ANIMAL_CULL_PER_TICK);
            for (T victim : inside) {
                if (toKill <= 0) break;
                if (!victim.m_6084_() || victim.m_213877_()) continue;
                if (victim.m_6162_()) victim.m_146762_(0);
                victim.m_6074_();
                toKill--;
            }
        }

        AABB search = pen.m_82377_(SHEEP_RECAPTURE_RADIUS, 16, SHEEP_RECAPTURE_RADIUS);
        for (T a : level.m_6443_(animalClass, search, e -> e.m_6084_() && !e.m_213877_() && e.m_19880_().contains(tag))) {
            if (pen.m_82390_(a.m_20182_())) continue;
            // The offset spans ±(half - 0.5) around the anchor's block center, so with half 4 an
            // animal lands within 3.5 blocks on each axis.
            double ox = site.anchor.m_123341_() + 0.5 + (level.f_46441_.m_188500_() * 2 - 1) * (half - 0.5);
            double oz = site.anchor.m_123343_() + 0.5 + (level.f_46441_.m_188500_() * 2 - 1) * (half - 0.5);
            a.m_6021_(ox, site.anchor.m_123342_() + 1, oz);
            a.m_21573_().m_26573_();
        }

        int live = level.m_6443_(animalClass, pen, a1 -> a1.m_6084_() && !a1.m_213877_()).size();
        for (int i = live; i < want; i++) {
            try {
                T animal = entityType.m_20615_(level);
                if (animal == null) break;
                double ox = site.anchor.m_123341_() + 0.5 + (level.f_46441_.m_188500_() * 2 - 1) * (half - 0.5);
                double oz = site.anchor.m_123343_() + 0.5 + (level.f_46441_.m_188500_() * 2 - 1) * (half - 0.5);
                animal.m_7678_(ox, site.anchor.m_123342_() + 1, oz, level.f_46441_.m_188501_() * 360f, 0);
                animal.m_6518_(level, level.m_6436_(site.anchor), MobSpawnType.MOB_SUMMONED, null, null);
                if (VRConfig.COMMON.PEN_RESTOCK_BABIES.get()) animal.m_6863_(true);
                animal.m_21530_(); 
                animal.m_20049_(tag);
                level.m_7967_(animal);
                live++;
            } catch (Throwable ignored) {
                break;
            }
        }
        return live;
    }

    /**
     * Logs only the first 8 characters of the UUID, or "-" when there is none.
     */
    private static void logCrew(String what, Site site, UUID who) {
        LOGGER.info("[VR FACTORY] {} {} at {},{} ({})",
                what, who == null ? "-" : who.toString().substring(0, 8),
                site.anchor.m_123341_(), site.anchor.m_123343_(), site.factionId);
    }

    /**
     * Returns the map's live values view, not a copy.
     */
    public static Collection<Site> allSites() { return SITES.values(); }

    /**
     * Tests a box one block wider than half the footprint: a side of 11 gives a reach of 6. It
     * spans from one block below the anchor to six blocks above.
     */
    public static boolean isInsideProductionFootprint(BlockPos pos) {
        for (Site s : SITES.values()) {
            if (s.anchor == null || s.subtype == null) continue;
            int half = (footprintSide(s) - 1) / 2 + 1;
            if (Math.abs(pos.m_123341_() - s.anchor.m_123341_()) <= half
                    && Math.abs(pos.m_123343_() - s.anchor.m_123343_()) <= half
                    && pos.m_123342_() >= s.anchor.m_123342_() - 1
                    && pos.m_123342_() <= s.anchor.m_123342_() + 6) return true;
        }
        return false;
    }

    /**
     * Scans containers on four layers from the anchor floor upward, over x and z offsets -half
     * through half + 1. A side of 11 therefore covers 12 by 12 columns. Tank shells stay put. Ore
     * and counted items are credited to equipment stock, scaled by specialization, and cleared.
     * Family items are handled by the branches below. Anything unclassified is cleared with no
     * credit. Tank factories are skipped entirely.
     */
    private static void convertChests(ServerLevel level, Site site, VillageFaction faction) {
        if (site.subtype == ProductionSubtype.TANK_FACTORY) return;
        boolean physical = VillagePhysicalStock.enabled();
        VillagePhysicalStock.ChestScan targets = null;
        if (physical && site.center != null) targets = VillagePhysicalStock.chestsOf(level, site.center);
        int cap = VillageMaterialStock.capFor(level, faction);
        int side = footprintSide(site);
        int half = (side - 1) / 2;

        int floorY = site.anchor.m_123342_();
        for (int dx = -half; dx <= half + 1; dx++) {
            for (int dz = -half; dz <= half + 1; dz++) {

                for (int dy = 0; dy <= 3; dy++) {
                    BlockPos p = site.anchor.m_7918_(dx, dy, dz).m_175288_(floorY + dy);
                    BlockEntity be = level.m_7702_(p);
                    if (!(be instanceof Container chest)) continue;
                    boolean changed = false;
                    for (int i = 0; i < chest.m_6643_(); i++) {
                        ItemStack s = chest.m_8020_(i);
                        if (s.m_41619_()) continue;

                        if (TankMagazine.isShell(s)) continue;
                        ProductionYields.Value v = ProductionYields.classify(s);
                        if (v.kind == ProductionYields.Kind.ORE) {
                            String id = ProductionYields.itemId(s);
                            if (id != null) VillageEquipmentStock.add(level, faction, id,
                                    VillageSpecialization.productionAmount(level, site.center, site.subtype, s.m_41613_()));
                            chest.m_6836_(i, ItemStack.f_41583_);
                            changed = true;
                        } else if (v.kind == ProductionYields.Kind.COUNT) {
                            VillageEquipmentStock.add(level, faction, v.counterKey,
                                    VillageSpecialization.productionAmount(level, site.center, site.subtype,
                                    s.m_41613_() * v.unitsPerItem));
                            chest.m_6836_(i, ItemStack.f_41583_);
                            changed = true;
                        } else if (v.kind == ProductionYields.Kind.FAMILY) {

                            // With the production fallback active, a specialization multiplier
                            // above 1 pays its bonus once, in place, and marks the stack so later
                            // passes don't pay it again. Without a bonus, the items are moved into
                            // the designated chests without a ledger entry.
                            if (physical && targets != null && targets.productionFallback) {
                                int multiplier = VillageSpecialization.materialAmount(
                                        level, site.center, site.subtype, v.family, 1);
                                if (multiplier > 1) {

                                    if (!s.m_41784_().m_128471_("VRSpecializationPaid")) {
                                        s.m_41784_().m_128379_("VRSpecializationPaid", true);
                                        addMarkedBonus(chest, i, s, s.m_41613_() * (multiplier - 1));
                                        changed = true;
                                    }
                                } else if (!targets.designatedChests.isEmpty()) {
                                    int moved = VillagePhysicalStock.moveIntoNoLedger(
                                            targets.designatedChests, chest, s.m_41720_(), s.m_41613_());
                                    if (moved > 0) {
                                        s.m_41774_(moved);
                                        if (s.m_41619_()) chest.m_6836_(i, ItemStack.f_41583_);
                                        changed = true;
                                    }
                                }
                            } else {
                                // Family items are taken only while the faction is below its cap;
                                // at or over the cap they stay in the chest.
                                int cur = VillageMaterialStock.get(faction, v.family);
                                if (cur < cap) {

                                    if (physical && targets != null && !targets.chests.isEmpty()) {
                                        // Moves at most as many items as the remaining room
                                        // allows. For example, with cap 100, current 80,
                                        // unitsPerItem 2 and a stack of 20: maxItems is 10, the
                                        // move credits 20, and the bonus room left is (100 - 80 -
                                        // 20) / 2 = 0.
                                        int maxItems = Math.min(s.m_41613_(),
                                                Math.max(0, cap - cur) / Math.max(1, v.unitsPerItem));
                                        if (maxItems > 0) {
                                            int moved = VillagePhysicalStock.insertItems(
                                                    level, faction, targets.chests, s.m_41720_(), maxItems);
                                            if (moved > 0) {
                                                VillageMaterialStock.addPhysical(level, faction, v.family,
                                                        moved * v.unitsPerItem);
                                                // A stack already marked VRSpecializationPaid earns
                                                // no further multiplier.
                                                int multiplier = s.m_41782_()
                                                        && s.m_41783_().m_128471_("VRSpecializationPaid") ? 1
                                                        : VillageSpecialization.materialAmount(level, site.center,
                                                        site.subtype, v.family, 1);
                                                if (multiplier > 1) {
                                                    int bonusRoom = Math.max(0, (cap - cur
                                                            - moved * v.unitsPerItem)
                                                            / Math.max(1, v.unitsPerItem));
                                                    int bonus = VillagePhysicalStock.insertItems(level, faction,
                                                            targets.chests, s.m_41720_(),
                                                            Math.min(moved * (multiplier - 1), bonusRoom));
                                                    if (bonus > 0)
                                                        VillageMaterialStock.addPhysical(
                                                                level, faction, v.family, bonus * v.unitsPerItem);
                                                }
                                                s.m_41774_(moved);
                                                if (s.m_41619_()) chest.m_6836_(i, ItemStack.f_41583_);
                                                changed = true;
                                            }
                                        }
                                    } else {
                                        // Without physical stock, the whole stack is credited
                                        // through ProductionYields.unitsOf and the specialization
                                        // multiplier, then cleared; the cap is not applied to the
                                        // amount credited.
                                        VillageMaterialStock.add(level, faction, v.family,
                                                VillageSpecialization.materialAmount(level, site.center,
                                                site.subtype, v.family, ProductionYields.unitsOf(s)));
                                        chest.m_6836_(i, ItemStack.f_41583_);
                                        changed = true;
                                    }
                                }
                            }
                        } else {
                            chest.m_6836_(i, ItemStack.f_41583_);
                            changed = true;
                        }
                    }
                    if (changed) be.m_6596_();
                }
            }
        }
    }

    /**
     * Writes the anchor as a long under TAG_PRODUCTION_SITE in the worker's persistent data,
     * overwriting any earlier stamp.
     */
    private static void stampWorker(AbstractWorkerEntity worker, Site site) {
        if (worker == null || site == null || site.anchor == null) return;
        worker.getPersistentData().m_128356_(
                TAG_PRODUCTION_SITE, site.anchor.m_121878_());
    }

    /**
     * Grows the source stack to its max first, then fills empty slots with new stacks marked
     * VRSpecializationPaid. For example, with a source of 40/64 and 80 wanted, 24 go into the
     * source and 56 into the first empty slot. Any amount left once the chest has no empty slots
     * is dropped.
     */
    private static void addMarkedBonus(Container chest, int sourceSlot, ItemStack source, int wanted) {
        int left = Math.max(0, wanted);
        int max = source.m_41741_();
        int room = Math.max(0, max - source.m_41613_());
        int inSource = Math.min(room, left);
        if (inSource > 0) {
            source.m_41769_(inSource);
            left -= inSource;
        }
        for (int slot = 0; slot < chest.m_6643_() && left > 0; slot++) {
            if (slot == sourceSlot || !chest.m_8020_(slot).m_41619_()) continue;
            int count = Math.min(max, left);
            ItemStack bonus = new ItemStack(source.m_41720_(), count);
            bonus.m_41784_().m_128379_("VRSpecializationPaid", true);
            chest.m_6836_(slot, bonus);
            left -= count;
        }
    }

    /**
     * A worker left in follow state 3 goes back to state 6 at normal speed. This happens only when
     * no attack, factory evacuation or bread delivery justifies staying there.
     */
    private static void healStuckAtCover(ServerLevel level, Site site,
                                         VillageFaction faction, AbstractWorkerEntity w) {
        if (w == null || !w.m_6084_() || w.m_213877_()) return;
        if (w.getFollowState() != 3) return;
        if (underAttack(level, site, faction)) return;
        if (FactoryEvacuation.isEvacuating(level, w.m_20148_())) return;
        if (FarmerBreadDelivery.isDelivering(w.m_20148_())) return;
        w.moveSpeed = 1.0f;
        w.setFollowState(6);
        LogUtils.getLogger().info(
                "[VillageRecruits] {} at {} was stuck under cover with nothing holding it - back to work",
                site.subtype, site.anchor);
    }

    /**
     * Calls m_77762_ on the production save data. Every mutator above routes through here or
     * through markDirtyExternal.
     */
    private static void markDirty(ServerLevel level) { VillageProductionSaveData.get(level).m_77762_(); }

    public static void markDirtyExternal(ServerLevel level) { markDirty(level); }
}
