package com.example.villagerecruits.economy.merchant;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.MerchantSaveData;
import com.example.villagerecruits.faction.VillageCenterCluster;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.fog.FogManager;
import com.example.villagerecruits.npcgroups.VillageUnderAttack;
import com.example.villagerecruits.structures.TowerFootprint;
import com.example.villagerecruits.structures.workers.VillageWorkerClaim;
import com.example.villagerecruits.util.SpawnFailureLog;
import com.example.villagerecruits.util.VRSpawn;
import com.mojang.logging.LogUtils;
import com.talhanation.workers.entities.MerchantEntity;
import com.talhanation.workers.entities.ai.MerchantWorkGoal;
import com.talhanation.workers.init.ModEntityTypes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Team;
import net.minecraftforge.event.ForgeEventFactory;

import org.slf4j.Logger;

/**
 * Keeps village-owned trade merchants alive at village centers.
 *
 * <ul>
 * <li>Runs only for centers in entity-ticking (online) chunks.</li>
 * <li>{@link MerchantData.Rec} records which village center owns which merchant UUID,
 * so a merchant that unloads is found again (or adopted) after reload.</li>
 * <li>When a recorded merchant is gone, the manager spawns a replacement after the
 * configured respawn timer.</li>
 * <li>Centers not selected by {@code VillageCenterCluster} as primary have their
 * merchants retired, with their emeralds banked on the primary center.</li>
 * </ul>
 */
public final class VillageMerchantManager {

    private static final Logger LOGGER = LogUtils.getLogger();
    /** Radius around a center searched for adoptable merchants. */
    private static final double SCAN_RADIUS = 48.0;
    /** Centers whose last spawn attempt failed, reported by {@link #diagnose}. */
    private static final Set<Long> SPAWN_FAILURES = new HashSet<>();

    private VillageMerchantManager() {
    }

    /** Removes every merchant of a center (recorded or nearby village merchants) and forgets its records. */
    public static void removeCenter(ServerLevel level, BlockPos center, String factionId) {
        if (level == null || center == null) {
            return;
        }
        long key = VillageFaction.centerKey(center);
        List<MerchantData.Rec> records = MerchantData.recordsIfPresent(key);
        if (records != null) {
            for (MerchantData.Rec record : new ArrayList<>(records)) {
                MerchantEntity merchant = liveByUuid(level, record.uuid);
                if (merchant != null) {
                    merchant.m_146870_();
                }
            }
        }
        AABB area = new AABB(center).m_82377_(64.0, 48.0, 64.0);
        for (MerchantEntity merchant : level.m_6443_(MerchantEntity.class, area, m -> {
            // A convoy's courier is no village merchant.
            if (!isVillageMerchant(m) || m.getPersistentData().m_128471_("VR_Convoy")) {
                return false;
            }
            if (factionId != null && !factionId.isEmpty()) {
                Team team = m.m_5647_();
                return team == null || factionId.equals(team.m_5758_());
            }
            return true;
        })) {
            merchant.m_146870_();
        }
        MerchantData.removeCenter(level, key);
    }

    public static boolean enabled() {
        return VRConfig.COMMON.MERCHANT_ENABLED.get();
    }

    public static void reset() {
        SPAWN_FAILURES.clear();
    }

    // ── main loop ────────────────────────────────────────────────────────────

    public static void tick(ServerLevel level) {
        if (!enabled()) {
            return;
        }
        // Make sure the persisted merchant records are loaded.
        MerchantSaveData.get(level);
        // Every 200 ticks, sweep out village merchants that have no home center.
        if (level.m_46467_() % 200L == 15L) {
            discardOrphanedMerchants(level);
        }
        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            if (f == null || f.id == null) {
                continue;
            }
            for (BlockPos center : VillageFactionManager.getAllCentersOfFaction(f)) {
                if (center == null || !level.m_143340_(center)) {
                    continue; // offline centre: NO spawn, NO respawn timer, NO state
                }
                if (!VillageCenterCluster.isPrimary(f, center)) {
                    retireDuplicateMerchants(level, f, center);
                    continue;
                }
                ensureMerchantsFor(level, f, center);
            }
        }
    }

    /** Discards village merchants with no center of their faction within 64 blocks (horizontally). */
    private static void discardOrphanedMerchants(ServerLevel level) {
        Map<BlockPos, String> centers = FogManager.allCenters(level);
        for (Entity entity : level.m_8583_()) {
            // A convoy's courier is no village merchant: it travels away from its centre.
            if (!(entity instanceof MerchantEntity merchant) || !isVillageMerchant(merchant)
                    || merchant.getPersistentData().m_128471_("VR_Convoy")) {
                continue;
            }
            Team team = merchant.m_5647_();
            String factionId = team == null ? null : team.m_5758_();
            boolean hasHome = false;
            for (Map.Entry<BlockPos, String> centre : centers.entrySet()) {
                if (factionId != null && !factionId.equals(centre.getValue())) {
                    continue;
                }
                double dx = merchant.m_20185_() - centre.getKey().m_123341_();
                double dz = merchant.m_20189_() - centre.getKey().m_123343_();
                if (dx * dx + dz * dz <= 64.0 * 64.0) {
                    hasHome = true;
                    break;
                }
            }
            if (!hasHome) {
                merchant.m_146870_();
            }
        }
    }

    private static void retireDuplicateMerchants(ServerLevel level, VillageFaction faction,
            BlockPos center) {
        long centerKey = VillageFaction.centerKey(center);
        List<MerchantData.Rec> recs = MerchantData.recordsIfPresent(centerKey);
        if (recs == null || recs.isEmpty()) {
            return;
        }
        BlockPos primary = VillageCenterCluster.primaryFor(faction, center);
        long primaryKey = primary == null ? 0L : VillageFaction.centerKey(primary);
        if (primaryKey == 0L || primaryKey == centerKey) {
            return;
        }
        boolean replacementStanding = false;
        List<MerchantData.Rec> primaryRecs = MerchantData.recordsIfPresent(primaryKey);
        if (primaryRecs != null) {
            for (MerchantData.Rec pr : primaryRecs) {
                if (liveByUuid(level, pr.uuid) != null) {
                    replacementStanding = true;
                    break;
                }
            }
        }
        if (!replacementStanding) {
            return; // keep these until the primary center has a live merchant
        }
        int banked = 0;
        for (MerchantData.Rec r : new ArrayList<>(recs)) {
            MerchantEntity e = liveByUuid(level, r.uuid);
            if (e == null) {
                continue;
            }
            banked += MerchantTradeEngine.countEmeralds(e);
            e.m_146870_(); // its emeralds are banked below
        }
        banked += MerchantData.pendingEmeralds(centerKey);
        MerchantData.removeCenter(level, centerKey);
        if (banked > 0 && primaryKey != 0L) {
            MerchantData.addPendingEmeralds(level, primaryKey, banked);
        }
        LOGGER.info("[VR] Retired duplicate merchant(s) at {} (same village as {}), {} emeralds banked",
                center, primary, banked);
    }

    private static void ensureMerchantsFor(ServerLevel level, VillageFaction faction,
            BlockPos center) {
        long centerKey = VillageFaction.centerKey(center);
        int slots = VRConfig.COMMON.MERCHANT_TRADE_SLOTS.get();
        List<MerchantData.Cat> needed = MerchantResources.needsSplit(slots)
            ? List.of(MerchantData.Cat.BUILD, MerchantData.Cat.WEAPON)
            : List.of(MerchantData.Cat.MIXED);

        List<MerchantData.Rec> recs = MerchantData.records(centerKey);

        // Drop records (and their merchants) whose category is no longer needed.
        recs.removeIf(r -> {
            if (r.cat != null && !needed.contains(r.cat)) {
                MerchantEntity e = liveByUuid(level, r.uuid);
                if (e != null) {
                    e.m_146870_();
                }
                MerchantData.markDirty(level);
                return true;
            }
            return false;
        });

        for (int i = 0; i < needed.size(); i++) {
            MerchantData.Cat cat = needed.get(i);
            MerchantData.Rec rec = recForCat(recs, cat);
            if (rec == null) {
                rec = new MerchantData.Rec(null, cat, 0L);
                recs.add(rec);
                MerchantData.markDirty(level);
            }
            ensureOne(level, faction, center, centerKey, rec, i);
        }
        cullDuplicates(level, faction, center);
        maybeWarnLeader(level, faction, center, centerKey);
    }

    /**
     * Removes the adoptable merchants no record claims, dropping their emeralds first.
     */
    private static void cullDuplicates(ServerLevel level, VillageFaction faction, BlockPos center) {
        List<MerchantEntity> spare = findAdoptable(level, center, faction);
        if (spare.isEmpty()) {
            return;
        }
        for (MerchantEntity m : spare) {
            dropEmeralds(level, m); // its wallet becomes world emeralds
            m.m_146870_();
            LOGGER.info(
                "[VillageRecruits] removed a duplicate village merchant at {} ({}): no record claimed it",
                m.m_20183_(), faction.id);
        }
    }

    /** Best effort: pull emeralds out of a merchant's inventory into the world. */
    private static void dropEmeralds(ServerLevel level, MerchantEntity m) {
        try {
            SimpleContainer inv = m.getInventory();
            for (int i = 0; i < inv.m_6643_(); i++) {
                ItemStack st = inv.m_8020_(i);
                if (!st.m_41619_() && st.m_150930_(Items.f_42616_)) {
                    inv.m_6836_(i, ItemStack.f_41583_);
                    ItemEntity drop =
                        new ItemEntity(level,
                            m.m_20185_(), m.m_20186_() + 0.5, m.m_20189_(), st);
                    level.m_7967_(drop);
                }
            }
        } catch (Throwable ignored) {
            // best effort: the merchant is removed regardless
        }
    }

    private static MerchantData.Rec recForCat(List<MerchantData.Rec> recs, MerchantData.Cat cat) {
        for (MerchantData.Rec r : recs) {
            if (r.cat == cat) {
                return r;
            }
        }
        return null;
    }

    /** Adopt or respawn the single merchant owned by one record. */
    private static void ensureOne(ServerLevel level, VillageFaction faction, BlockPos center,
            long centerKey, MerchantData.Rec rec, int index) {
        MerchantEntity alive = liveByUuid(level, rec.uuid);

        if (alive == null) {
            // Lost UUID: adopt an unregistered merchant of this faction near the center.
            List<MerchantEntity> nearby = findAdoptable(level, center, faction);
            if (!nearby.isEmpty()) {
                MerchantEntity adopt = nearby.get(0);
                rec.uuid = adopt.m_20148_();
                rec.deadSince = 0L;
                MerchantData.markDirty(level);
                alive = adopt;
            }
        }

        if (alive != null) {
            configureMerchant(alive, faction, center, index);
            if (rec.deadSince != 0L) {
                rec.deadSince = 0L;
                MerchantData.markDirty(level);
            }
            drainPendingInto(level, centerKey, alive);
            return;
        }

        long now = level.m_46467_();
        long fixed = VillageWorkerClaim.sanitizeDeadSince(rec.deadSince, now);
        if (fixed != rec.deadSince) {
            rec.deadSince = fixed;
            MerchantData.markDirty(level);
        }
        if (rec.uuid == null && rec.deadSince == 0L) {
            if (VillageUnderAttack.isUnderAttack(level, faction.id, center)) {
                return; // suspended: not started, nothing retried
            }
            spawnMerchant(level, faction, center, rec, index);
            return;
        }

        if (rec.deadSince == 0L) {
            rec.deadSince = now; // just observed missing: start its timer
            MerchantData.markDirty(level);
            return;
        }
        if (now - rec.deadSince >= VRConfig.COMMON.BUILDER_RESPAWN_TICKS.get()) {
            // An offline centre never reaches here: tick only handles online centers.
            if (VillageUnderAttack.isUnderAttack(level, faction.id, center)) {
                return; // suspended; the elapsed death time is preserved
            }
            spawnMerchant(level, faction, center, rec, index);
        }
    }

    private static void spawnMerchant(ServerLevel level, VillageFaction faction, BlockPos center,
            MerchantData.Rec rec, int index) {
        try {
            MerchantEntity m = ModEntityTypes.MERCHANT.get().m_20615_(level);
            if (m == null) {
                return;
            }
            BlockPos spot = anchorSpot(level, center, index);
            m.m_7678_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5, 0f, 0f);
            ForgeEventFactory.onFinalizeSpawn(m, level,
                level.m_6436_(spot), MobSpawnType.MOB_SUMMONED, null, null);
            m.setOwnerUUID(Optional.of(VillageFactionManager.FAKE_OWNER));
            m.setIsOwned(true);
            m.m_21530_();
            m.setFollowState(6);
            PlayerTeam team = level.m_6188_().m_83489_(faction.id);
            if (team != null) {
                level.m_6188_().m_6546_(m.m_6302_(), team);
            }
            level.m_7967_(m);
            configureMerchant(m, faction, center, index);
            rec.uuid = m.m_20148_();
            rec.deadSince = 0L;
            MerchantData.markDirty(level);
        } catch (Throwable t) {
            // Never kill the server over one spawn (it is called from a tick),
            // but record the failing centre so diagnose() can report it.
            SPAWN_FAILURES.add(VillageFaction.centerKey(center));
            SpawnFailureLog.once("village merchant of " + faction.id, center, t);
        }
    }

    /** Idempotent: applied to fresh spawns AND to reloaded entities. */
    private static void configureMerchant(MerchantEntity m, VillageFaction faction,
            BlockPos center, int index) {
        if (!VillageFactionManager.FAKE_OWNER.equals(m.getOwnerUUID())) {
            m.setOwnerUUID(Optional.of(VillageFactionManager.FAKE_OWNER));
            m.setIsOwned(true);
            m.stopFleeing();
            m.setMoral(100.0f);
            PlayerTeam team = m.m_9236_() instanceof ServerLevel sl
                ? sl.m_6188_().m_83489_(faction.id) : null;
            if (team != null && m.m_5647_() != team) {
                m.m_9236_().m_6188_().m_6546_(m.m_6302_(), team);
            }
        }
        // Name the merchant after its trade category.
        MerchantData.Cat cat = MerchantTradeEngine.categoryOf(m);
        m.m_6593_(Component.m_237113_(nameFor(cat)));

        BlockPos tower = towerAnchor(center, index);
        if (tower != null) {
            // Fixed trader post with a small restriction radius. If the entity
            // drifted more than 3 blocks off its post, stop it and move it back.
            m.m_21446_(tower, 1);
            double dx = m.m_20185_() - (tower.m_123341_() + 0.5);
            double dz = m.m_20189_() - (tower.m_123343_() + 0.5);
            if (dx * dx + dz * dz > 9.0 || Math.abs(m.m_20186_() - tower.m_123342_()) > 3.0) {
                m.m_21573_().m_26573_();
                m.m_7678_(tower.m_123341_() + 0.5, tower.m_123342_(), tower.m_123343_() + 0.5,
                    m.m_146908_(), 0f);
            }
        } else {
            // No fixed post: restrict the merchant to the configured wander radius
            // around the center.
            m.m_21446_(center, VRConfig.COMMON.MERCHANT_WANDER_RADIUS.get());
        }
        stripWorkGoal(m);
    }

    /**
     * Removes the native Workers work goal; village merchants don't run it.
     */
    public static void stripWorkGoal(MerchantEntity m) {
        List<Goal> toRemove = new ArrayList<>();
        for (WrappedGoal w : m.f_21345_.m_148105_()) {
            if (w.m_26015_() instanceof MerchantWorkGoal) {
                toRemove.add(w.m_26015_());
            }
        }
        for (Goal g : toRemove) {
            m.f_21345_.m_25363_(g);
        }
    }

    private static String nameFor(MerchantData.Cat cat) {
        return cat == MerchantData.Cat.WEAPON
            ? "Village Arms Merchant" : "Village Merchant";
    }

    /**
     * The fixed trading post of merchant {@code index}: a configured post if any,
     * otherwise the footprint's (24,0,9) cell, one block further in x for later merchants.
     *
     * @return {@code null} for an unknown footprint or when that cell is outside it
     */
    private static BlockPos towerAnchor(BlockPos center, int index) {
        BlockPos post = MerchantPosts.postFor(center, index);
        if (post != null) {
            return post;
        }
        TowerFootprint.Print p = TowerFootprint.of(center);
        if (p == null) {
            return null;
        }
        int ax = p.minX() + 24;
        int az = p.minZ() + 9;
        if (!p.occupies(ax, az)) {
            return null; // cell not part of the footprint
        }
        BlockPos base = new BlockPos(ax, p.baseY() + 1, az);
        return index > 0 ? base.m_7918_(1, 0, 0) : base;
    }

    /** Anchor for a fresh spawn: the fixed post, or a spot near the center. */
    private static BlockPos anchorSpot(ServerLevel level, BlockPos center, int index) {
        BlockPos tower = towerAnchor(center, index);
        if (tower != null) {
            return tower;
        }
        // Unknown footprint: let VRSpawn pick a spot at or around the center.
        BlockPos atCentre = VRSpawn.villageArrivalSpot(level, center);
        if (atCentre != null) {
            return atCentre;
        }
        int r = Math.max(1, VRConfig.COMMON.MERCHANT_WANDER_RADIUS.get());
        return VRSpawn.deploySpotAround(level, center, r, level.f_46441_.m_188500_() * Math.PI * 2.0);
    }

    // ── entity lookup / adoption ─────────────────────────────────────────────

    private static MerchantEntity liveByUuid(ServerLevel level, UUID uuid) {
        if (uuid == null) {
            return null;
        }
        Entity e = level.m_8791_(uuid);
        return (e instanceof MerchantEntity m && m.m_6084_() && !m.m_213877_()) ? m : null;
    }

    private static List<MerchantEntity> findAdoptable(ServerLevel level, BlockPos center,
            VillageFaction faction) {
        AABB box = new AABB(center).m_82400_(SCAN_RADIUS);
        List<MerchantEntity> out = new ArrayList<>();
        for (MerchantEntity m : level.m_45976_(MerchantEntity.class, box)) {
            // A convoy's courier is no village merchant.
            if (m.m_213877_() || !m.m_6084_() || m.getPersistentData().m_128471_("VR_Convoy")) {
                continue;
            }
            // Only merchants of OUR village: our fake owner UUID and our
            // faction's PlayerTeam, not yet claimed by any record.
            if (VillageFactionManager.FAKE_OWNER.equals(m.getOwnerUUID())) {
                Team t = m.m_5647_();
                if (t == null || !faction.id.equals(t.m_5758_()) || isRegistered(m.m_20148_())) {
                    continue;
                }
                out.add(m);
            }
        }
        return out;
    }

    private static boolean isRegistered(UUID uuid) {
        return MerchantData.recordByUuid(uuid) != null;
    }

    // ── leader warning ───────────────────────────────────────────────────────

    /**
     * Placeholder for a warning to the village leader; currently does nothing.
     */
    private static void maybeWarnLeader(ServerLevel level, VillageFaction faction, BlockPos center,
            long centerKey) {
        return;
    }

    // ── diagnostics ──────────────────────────────────────────────────────────

    public static List<String> diagnose(ServerLevel level, VillageFaction faction, BlockPos center) {
        List<String> out = new ArrayList<>();
        if (level == null || faction == null || center == null) {
            out.add("no village here");
            return out;
        }
        if (!enabled()) {
            out.add("merchants are DISABLED (economy.toml -> [merchant] merchantEnabled)");
            return out;
        }

        MerchantSaveData.get(level);
        long centerKey = VillageFaction.centerKey(center);
        boolean online = level.m_143340_(center);
        out.add("center " + center.m_123341_() + "," + center.m_123343_()
            + "  online(entity-ticking)=" + online);
        if (!online) {
            out.add("  -> the manager only runs on ONLINE centers; nothing will spawn until it ticks");
        }
        String attacker = VillageUnderAttack.explain(level, faction.id, center);
        out.add("  underAttack=" + (attacker == null ? "false"
            : "TRUE (" + attacker + ")  -> spawn SUSPENDED until it ends"));
        if (SPAWN_FAILURES.contains(centerKey)) {
            out.add("  !! a spawn here has FAILED with an exception - see the server log");
        }

        int slots = VRConfig.COMMON.MERCHANT_TRADE_SLOTS.get();
        out.add("  tradeSlots=" + slots + "  split=" + MerchantResources.needsSplit(slots));

        List<MerchantData.Rec> recs = MerchantData.records(centerKey);
        if (recs.isEmpty()) {
            out.add("  no merchant record yet (one is created on the next pass)");
        }
        long now = level.m_46467_();
        long respawn = VRConfig.COMMON.BUILDER_RESPAWN_TICKS.get();
        for (MerchantData.Rec r : recs) {
            MerchantEntity live = liveByUuid(level, r.uuid);
            String state;
            if (live != null) {
                state = "ALIVE";
            } else if (r.uuid == null && r.deadSince == 0L) {
                state = "never spawned";
            } else if (r.deadSince == 0L) {
                state = "gone, timer starts next pass";
            } else {
                long left = respawn - (now - r.deadSince);
                state = left > 0 ? "respawns in " + (left / 20) + "s" : "respawn due now";
            }
            out.add("  [" + r.cat + "] " + state
                + (r.uuid != null ? "  uuid=" + r.uuid.toString().substring(0, 8) : ""));
        }
        BlockPos anchor = towerAnchor(center, 0);
        out.add("  anchor=" + (anchor == null ? "wanders near center (tower has no (24,0,9) block)"
            : anchor.m_123341_() + "," + anchor.m_123342_() + "," + anchor.m_123343_()));
        return out;
    }

    /** True for merchants operated by this mod (registered record or fake owner). */
    public static boolean isVillageMerchant(MerchantEntity m) {
        if (m == null) {
            return false;
        }
        return VillageFactionManager.FAKE_OWNER.equals(m.getOwnerUUID())
            || isRegistered(m.m_20148_());
    }

    // ── tax and treasury ─────────────────────────────────────────────────────

    /**
     * Credits tax to the center's live merchants; whatever they can't take is
     * kept as the center's pending emeralds.
     */
    public static void creditTax(ServerLevel level, long centerKey, int amount) {
        if (level == null || centerKey == 0L || amount <= 0) {
            return;
        }
        int left = amount;
        for (MerchantData.Rec rec : MerchantData.records(centerKey)) {
            if (left <= 0) {
                break;
            }
            MerchantEntity m = liveByUuid(level, rec.uuid);
            if (m == null) {
                continue;
            }
            left -= MerchantTradeEngine.depositEmeralds(m, left);
        }
        if (left > 0) {
            MerchantData.addPendingEmeralds(level, centerKey, left); // reload loses nothing
        }
    }

    /**
     * Emeralds spendable right now from the faction's loaded merchants.
     */
    public static int loadedSpendableEmeralds(ServerLevel level, VillageFaction faction) {
        if (faction == null) {
            return 0;
        }
        int sum = 0;
        for (BlockPos center : VillageFactionManager.getAllCentersOfFaction(faction)) {
            if (center == null) {
                continue;
            }
            for (MerchantData.Rec rec : MerchantData.records(VillageFaction.centerKey(center))) {
                MerchantEntity m = liveByUuid(level, rec.uuid);
                if (m != null) {
                    sum += MerchantTradeEngine.tradeBudget(m, true);
                }
            }
        }
        return sum;
    }

    /** Spends up to {@code amount} emeralds from loaded merchants; returns the draw. */
    public static int withdrawLoadedEmeralds(ServerLevel level, VillageFaction faction, int amount) {
        if (faction == null || amount <= 0) {
            return 0;
        }
        int left = amount;
        for (BlockPos center : VillageFactionManager.getAllCentersOfFaction(faction)) {
            if (left <= 0) {
                break;
            }
            if (center == null) {
                continue;
            }
            for (MerchantData.Rec rec : MerchantData.records(VillageFaction.centerKey(center))) {
                if (left <= 0) {
                    break;
                }
                MerchantEntity m = liveByUuid(level, rec.uuid);
                if (m == null) {
                    continue;
                }
                int spend = Math.min(left, MerchantTradeEngine.tradeBudget(m, true));
                if (spend <= 0) {
                    continue;
                }
                left -= MerchantTradeEngine.withdrawEmeralds(m, spend);
            }
        }
        return amount - left;
    }

    /** Deposits into loaded merchants; the remainder goes pending at the faction's capital. */
    public static void depositLoadedEmeralds(ServerLevel level, VillageFaction faction, int amount) {
        if (faction == null || amount <= 0) {
            return;
        }
        int left = amount;
        for (BlockPos center : VillageFactionManager.getAllCentersOfFaction(faction)) {
            if (left <= 0) {
                break;
            }
            if (center == null) {
                continue;
            }
            for (MerchantData.Rec rec : MerchantData.records(VillageFaction.centerKey(center))) {
                if (left <= 0) {
                    break;
                }
                MerchantEntity m = liveByUuid(level, rec.uuid);
                if (m == null) {
                    continue;
                }
                left -= MerchantTradeEngine.depositEmeralds(m, left);
            }
        }
        if (left > 0 && faction.center != null) {
            MerchantData.addPendingEmeralds(level, VillageFaction.centerKey(faction.center), left);
        }
    }

    // ── auto-sale income ─────────────────────────────────────────────────────

    /** Credits emeralds to the faction's capital center, like tax. */
    public static void creditToCapital(ServerLevel level, VillageFaction faction, int amount) {
        if (level == null || faction == null || faction.center == null || amount <= 0) {
            return;
        }
        creditTax(level, VillageFaction.centerKey(faction.center), amount);
    }

    /** Room left under the auto-sale float across the faction's loaded merchants. */
    public static int autoSellEmeraldRoom(ServerLevel level, VillageFaction faction) {
        if (level == null || faction == null) {
            return Integer.MAX_VALUE;
        }
        int cap = VRConfig.COMMON.AUTO_SELL_EMERALD_CAP.get();
        if (cap <= 0) {
            return Integer.MAX_VALUE; // float disabled
        }
        int room = 0;
        for (BlockPos center : VillageFactionManager.getAllCentersOfFaction(faction)) {
            if (center == null) {
                continue;
            }
            for (MerchantData.Rec rec : MerchantData.records(VillageFaction.centerKey(center))) {
                MerchantEntity m = liveByUuid(level, rec.uuid);
                if (m == null) {
                    continue;
                }
                room += Math.max(0, cap - MerchantTradeEngine.countEmeralds(m));
            }
        }
        return room;
    }

    /** Credits auto-sold emeralds to loaded merchants up to each one's emerald floor. */
    public static void creditAutoSale(ServerLevel level, VillageFaction faction, int amount) {
        if (level == null || faction == null || amount <= 0) {
            return;
        }
        int left = amount;
        for (BlockPos center : VillageFactionManager.getAllCentersOfFaction(faction)) {
            if (left <= 0) {
                break;
            }
            if (center == null) {
                continue;
            }
            for (MerchantData.Rec rec : MerchantData.records(VillageFaction.centerKey(center))) {
                if (left <= 0) {
                    break;
                }
                MerchantEntity m = liveByUuid(level, rec.uuid);
                if (m == null) {
                    continue;
                }
                int floor = MerchantData.emeraldFloorFor(rec.uuid);
                if (floor <= 0) {
                    continue; // this merchant does not auto-sell
                }
                int want = Math.max(
                    0,
                    floor - MerchantTradeEngine.countEmeralds(m));
                if (want <= 0) {
                    continue;
                }
                left -= MerchantTradeEngine.depositEmeralds(m, Math.min(left, want));
            }
        }
        // Overflow beyond every floor goes to the faction's loaded merchants.
        if (left > 0) {
            depositLoadedEmeralds(level, faction, left);
        }
    }

    /** Gives buffered pending emeralds to a live merchant of the center. */
    private static void drainPendingInto(ServerLevel level, long centerKey,
            MerchantEntity m) {
        int pending = MerchantData.pendingEmeralds(centerKey);
        if (pending <= 0) {
            return;
        }
        int deposited = MerchantTradeEngine.depositEmeralds(m, pending);
        if (deposited > 0) {
            MerchantData.takePendingEmeralds(level, centerKey, deposited);
        }
    }

    /**
     * A registered merchant died: frees its record so
     * the respawn timer starts at the next manager pass.
     */
    public static void onMerchantDeath(ServerLevel level, UUID uuid) {
        long centerKey = MerchantData.centerOf(uuid);
        if (centerKey == 0L) {
            return;
        }
        MerchantData.Rec r = null;
        for (MerchantData.Rec rec : MerchantData.records(centerKey)) {
            if (uuid.equals(rec.uuid)) {
                r = rec;
                break;
            }
        }
        if (r != null) {
            r.uuid = null;
            r.deadSince = level.m_46467_();
            MerchantData.markDirty(level);
        }
    }
}
