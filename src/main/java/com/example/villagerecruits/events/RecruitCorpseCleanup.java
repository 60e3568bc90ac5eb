/*
 * Tracks recruit corpses per dimension from the moment they join a server level and removes them
 * on a schedule kept here rather than by the corpse entity's own timers. onJoin stamps a
 * first-seen game time into the entity's persistent data and adds its UUID to TRACKED, and
 * onLevelTick runs cleanup every 20 ticks for levels that have tracked ids. Each pass sorts every
 * live corpse into battle, village or wild, picks the eligible ones, credits village corpses'
 * items to the village stocks and discards up to the per-pass budget. Reflective handles cached in
 * access reach the corpse's UUID, death inventories and age fields. TRACKED, access and the
 * warning flag are reset when the server stops.
 */
package com.example.villagerecruits.events;

import com.example.villagerecruits.armory.cost.ArmoryPricing;
import com.example.villagerecruits.armory.cost.ItemPrice;
import com.example.villagerecruits.battles.Battle;
import com.example.villagerecruits.battles.BattleData;
import com.example.villagerecruits.battles.SiegeWatch;
import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.economy.materials.VillageMaterialStock;
import com.example.villagerecruits.economy.materials.WorkerLootSalvage;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.special.SpecialFactionManager;
import com.example.villagerecruits.structures.production.ProductionYields;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Gives Corpse bodies of killed recruits a finite lifetime.
 *
 * <h3>Lifetime rules</h3>
 * <ul>
 *   <li><b>Battle:</b> corpses stay until the fight ends. Only the oldest corpses beyond the
 *       configured per-fight cap may be removed earlier.</li>
 *   <li><b>Village:</b> inventory is credited to the village stock, then the corpse is removed
 *       after a configured lifetime range (picked deterministically by corpse UUID).</li>
 *   <li><b>Wilds:</b> inventory is not recovered and the corpse is removed after the configured
 *       despawn time.</li>
 * </ul>
 *
 * <p>Corpse classes and registry ids are checked at runtime through reflection; if that fails the
 * corpse is not tracked.</p>
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class RecruitCorpseCleanup {
    private RecruitCorpseCleanup() {}

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Registry id checked against the entity type's key, so only entities of this type reach the
     * reflective marker check.
     */
    private static final ResourceLocation CORPSE_TYPE = ResourceLocation.m_135820_("corpse:corpse");
    private static final long RECRUIT_CORPSE_MAGIC = 5931314717209416517L;
    /**
     * Persistent-data key for the game time from which a corpse's age is measured; stored in
     * entity data so it stays with the corpse across chunk unloads and reloads.
     */
    private static final String FIRST_SEEN = "VR_RecruitCorpseFirstSeen";

    /**
     * Per-dimension UUIDs of corpses to check each pass, kept in insertion order; entries leave
     * when a corpse is discarded, missing or no longer matches.
     */
    private static final Map<ResourceKey<Level>, Set<UUID>> TRACKED = new HashMap<>();
    /**
     * Handles for the most recently seen corpse class only; a different class rebuilds them.
     */
    private static Access access;
    /**
     * Limits warnReflectionOnce to one log line until the server stops.
     */
    private static boolean reflectionWarningLogged;

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Client-side joins are ignored, so tracking and all timers live on the server level.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Entity corpse = event.getEntity();
        if (!isRecruitCorpse(corpse)) return;
        long now = level.m_46467_();
        // Stamped only when absent, so a corpse reloaded from disk keeps its first-seen time. A
        // fresh stamp is backdated by the corpse's own age counter: at game time 1000 with native
        // age 200 it stores 800. The max keeps it at least 1, because cleanup treats values at or
        // below 0 as missing.
        if (!corpse.getPersistentData().m_128441_(FIRST_SEEN)) {
            corpse.getPersistentData().m_128356_(FIRST_SEEN,
                    Math.max(1L, now - nativeAge(corpse)));
        }
        // Must come after nativeAge is read above, since this resets that counter to 0.
        pauseNativeDespawn(corpse);
        // Re-adding an already tracked UUID changes nothing because the set ignores duplicates.
        TRACKED.computeIfAbsent(level.m_46472_(), d -> new LinkedHashSet<>()).add(corpse.m_20148_());
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
        // Runs at most once per 20 game ticks, so lifetimes are checked at that granularity.
        if (level.m_46467_() % 20L != 0L) return;
        Set<UUID> ids = TRACKED.get(level.m_46472_());
        if (ids == null || ids.isEmpty()) return;
        // When disabled, ids stay tracked but the whole pass is skipped, including the reset of
        // the corpse's own timers.
        if (!VRConfig.COMMON.RECRUIT_CORPSE_CLEANUP_ENABLED.get()) return;
        cleanup(level, ids);
    }

    private static void cleanup(ServerLevel level, Set<UUID> ids) {
        long now = level.m_46467_();
        List<Body> bodies = new ArrayList<>(ids.size());
        // Village centers and the radius are read once per pass and shared by every corpse's
        // lookup.
        Map<BlockPos, String> villageCenters = VillageClaimIntegration.getAllCentersWithFactions(level);
        double villageRadius = VRConfig.COMMON.VILLAGE_MUSIC_RADIUS.get();
        double villageRadiusSq = villageRadius * villageRadius;

        for (Iterator<UUID> it = ids.iterator(); it.hasNext();) {
            UUID id = it.next();
            Entity entity = level.m_8791_(id);
            // Unloaded or removed corpses are dropped from tracking; onJoin adds them again if the
            // entity joins a level later.
            if (entity == null || entity.m_213877_()) {
                it.remove();
                continue;
            }
            if (!isRecruitCorpse(entity)) {
                // A UUID belongs to another mod now. Drop our claim without touching the entity.
                it.remove();
                continue;
            }
            long firstSeen = entity.getPersistentData().m_128454_(FIRST_SEEN);
            // A missing, non-positive or future stamp restarts the clock at the current game time
            // and is written back.
            if (firstSeen <= 0L || firstSeen > now) {
                firstSeen = now;
                entity.getPersistentData().m_128356_(FIRST_SEEN, firstSeen);
            }
            // Repeated every pass, so the corpse's own counters are reset again every 20 ticks.
            pauseNativeDespawn(entity);
            VillageFaction village = addonVillageAt(entity.m_20185_(), entity.m_20189_(),
                    villageCenters, villageRadiusSq);
            // A corpse can have both a village and a fight; the fight decides its treatment below.
            BattleScope fight = battleAt(entity.m_20183_());
            bodies.add(new Body(entity, firstSeen, village, fight));
        }
        if (bodies.isEmpty()) return;

        // A negative limit becomes 0, which makes every corpse at a fight count as overflow.
        int battleLimit = Math.max(0,
                VRConfig.COMMON.RECRUIT_CORPSE_BATTLE_LIMIT.get());
        Set<UUID> battleOverflow = oldestBattleOverflow(bodies, battleLimit);
        List<Body> eligible = new ArrayList<>();
        // Village lifetimes have a 20-tick floor and the maximum is never below the minimum; the
        // wild lifetime has the same floor.
        int villageMin = Math.max(20,
                VRConfig.COMMON.RECRUIT_CORPSE_VILLAGE_MIN_TICKS.get());
        int villageMax = Math.max(villageMin,
                VRConfig.COMMON.RECRUIT_CORPSE_VILLAGE_MAX_TICKS.get());
        int wildLifetime = Math.max(20,
                VRConfig.COMMON.RECRUIT_CORPSE_DESPAWN_TICKS.get());

        for (Body body : bodies) {
            // Overflow corpses are eligible at any age, and they are the only battle corpses that
            // can be.
            if (battleOverflow.contains(body.entity.m_20148_())) {
                eligible.add(body);
                continue;
            }
            // Other corpses at an active battle or siege wait until it no longer matches.
            if (body.fight != null) continue;

            long age = now - body.firstSeen;
            // A corpse with no village uses the wild lifetime. Example: village min 1200, max 2400
            // and a corpse first seen at 5000 becomes eligible once the game time reaches 5000
            // plus its UUID-chosen lifetime between 1200 and 2400.
            int lifetime = body.village == null
                    ? wildLifetime
                    : randomizedVillageLifetime(body.entity.m_20148_(), villageMin, villageMax);
            if (age >= lifetime) eligible.add(body);
        }
        // Overflow corpses sort first (false orders before true), and each group is ordered oldest
        // first, so the budget goes to overflow before aged-out corpses.
        eligible.sort(Comparator.comparing((Body b) -> !battleOverflow.contains(b.entity.m_20148_()))
                .thenComparingLong(b -> b.firstSeen));
        // At least one eligible corpse is removed per pass; the rest wait for later passes.
        int budget = Math.max(1,
                VRConfig.COMMON.RECRUIT_CORPSE_CLEANUP_PER_PASS.get());

        for (int i = 0; i < eligible.size() && i < budget; i++) {
            Body body = eligible.get(i);
            // Refund first, discard after.
            if (body.village != null) recoverInventory(level, body.village, body.entity);
            body.entity.m_146870_();
            // Removed corpses leave the tracked set at once instead of being noticed as missing
            // next pass.
            ids.remove(body.entity.m_20148_());
        }
    }

    /**
     * Derives the lifetime from the UUID hash, so a corpse gets the same value every pass and
     * after restarts without storing it. floorMod keeps the offset in 0..span even for negative
     * hashes: with min 1200, max 2400 and hash -7, floorMod(-7, 1201) is 1194, giving 2394.
     */
    private static int randomizedVillageLifetime(UUID id, int min, int max) {
        int span = max - min;
        if (span <= 0) return min;
        return min + Math.floorMod(id.hashCode(), span + 1);
    }

    /**
     * Groups battle corpses by fight key and, for each fight holding more than limit corpses,
     * returns the UUIDs of the oldest ones past the cap. With limit 10 and 13 corpses at one
     * fight, the three with the earliest firstSeen are returned.
     */
    private static Set<UUID> oldestBattleOverflow(List<Body> bodies, int limit) {
        Map<String, List<Body>> byFight = new HashMap<>();
        for (Body body : bodies) {
            if (body.fight != null) {
                byFight.computeIfAbsent(body.fight.key, ignored -> new ArrayList<>()).add(body);
            }
        }
        Set<UUID> out = new HashSet<>();
        for (List<Body> atFight : byFight.values()) {
            int excess = atFight.size() - limit;
            if (excess <= 0) continue;
            atFight.sort(Comparator.comparingLong(b -> b.firstSeen));
            for (int i = 0; i < excess; i++) out.add(atFight.get(i).entity.m_20148_());
        }
        return out;
    }

    /**
     * Returns the faction of the nearest center within the radius, measured horizontally to the
     * block's middle. Because the test is <=, an equal distance goes to the later entry. Centers
     * whose faction id is unknown are skipped, and null means the corpse is in the wilds.
     */
    private static VillageFaction addonVillageAt(double x, double z,
                                                 Map<BlockPos, String> centers,
                                                 double radiusSq) {
        VillageFaction nearest = null;
        double nearestSq = radiusSq;
        for (Map.Entry<BlockPos, String> entry : centers.entrySet()) {
            VillageFaction candidate = VillageFactionManager.getFaction(entry.getValue());
            if (candidate == null) continue;
            BlockPos center = entry.getKey();
            double dx = x - (center.m_123341_() + 0.5D);
            double dz = z - (center.m_123343_() + 0.5D);
            double dSq = dx * dx + dz * dz;
            if (dSq <= nearestSq) {
                nearestSq = dSq;
                nearest = candidate;
            }
        }
        return nearest;
    }

    /**
     * Checks active field battles within max(64, deploy distance times 3) blocks of their site; a
     * deploy distance of 40 gives 120. Only when none is near are sieges checked, within the
     * garrison defense radius of centers whose defender faction exists. Returns null when neither
     * applies; distances are compared squared.
     */
    private static BattleScope battleAt(BlockPos pos) {
        double fieldRadius = Math.max(64.0D,
                VRConfig.COMMON.BATTLE_DEPLOY_DISTANCE.get() * 3.0D);
        double fieldSq = fieldRadius * fieldRadius;
        Battle nearest = null;
        double nearestSq = fieldSq;
        for (Battle battle : BattleData.ACTIVE) {
            if (battle == null || battle.isOver() || battle.site == null) continue;
            double d = battle.site.m_123331_(pos);
            if (d <= nearestSq) {
                nearestSq = d;
                nearest = battle;
            }
        }
        // A field battle wins even when a siege center is nearer.
        if (nearest != null) return new BattleScope("field:" + nearest.id);

        double siegeRadius = VRConfig.COMMON.GARRISON_DEFENSE_RADIUS.get();
        double siegeSq = siegeRadius * siegeRadius;
        SiegeWatch.Contest nearestContest = null;
        double best = siegeSq;
        for (SiegeWatch.Contest contest : SiegeWatch.all()) {
            if (contest == null || contest.center == null) continue;
            VillageFaction defender = VillageFactionManager.getFaction(contest.defenderFactionId);
            if (defender == null) continue;
            double d = contest.center.m_123331_(pos);
            if (d <= best) {
                best = d;
                nearestContest = contest;
            }
        }
        return nearestContest == null ? null : new BattleScope(nearestContest.fightKey());
    }

    /**
     * Calls each inventory getter on the corpse's death record and empties each stack the village
     * stocks accepted, so stacks that could not be credited stay in the returned lists. A
     * reflective failure stops recovery for this corpse and is logged at most once.
     */
    private static void recoverInventory(ServerLevel level, VillageFaction faction, Entity corpse) {
        try {
            Access a = access(corpse);
            Object death = a.getDeath.invoke(corpse);
            for (Method getter : a.inventoryGetters) {
                Object value = getter.invoke(death);
                if (!(value instanceof List<?> raw)) continue;
                @SuppressWarnings("unchecked")
                List<ItemStack> stacks = (List<ItemStack>) raw;
                for (int i = 0; i < stacks.size(); i++) {
                    ItemStack stack = stacks.get(i);
                    if (stack == null || stack.m_41619_()) continue;
                    if (creditStack(level, faction, stack)) stacks.set(i, ItemStack.f_41583_);
                }
            }
        } catch (Throwable t) {
            warnReflectionOnce("could not recover a recruit corpse inventory; its items will be dropped", t);
        }
    }

    /**
     * Returns true only when something was added to the village stocks. Amounts scale with the
     * stack size, floored at 1.
     */
    private static boolean creditStack(ServerLevel level, VillageFaction faction, ItemStack stack) {
        ProductionYields.Value value = ProductionYields.classify(stack);
        int count = Math.max(1, stack.m_41613_());
        switch (value.kind) {
            case FAMILY -> {
                VillageMaterialStock.add(level, faction, value.family,
                        value.unitsPerItem * count);
                return true;
            }
            case ORE -> {
                String key = ProductionYields.itemId(stack);
                if (key == null) return false;
                VillageEquipmentStock.addRefund(level, faction, key, count);
                return true;
            }
            case COUNT -> {
                if (value.counterKey == null) return false;
                VillageEquipmentStock.addRefund(level, faction, value.counterKey,
                        value.unitsPerItem * count);
                return true;
            }
            case OTHER -> {
                // Try worker gear salvage first, then fall back to the item's armory price materials.
                if (WorkerLootSalvage.creditCorpseGear(level, faction, stack)) return true;
                ItemPrice price = ArmoryPricing.priceOf(level, stack.m_41720_());
                if (price.isRefused() || price.materials().isEmpty()) return false;
                double rate = VRConfig.COMMON.WORKER_SALVAGE_RATE.get();
                boolean credited = false;
                for (Map.Entry<String, Integer> entry : price.materials().entrySet()) {
                    // Each material amount is floored after scaling by count and salvage rate: 4
                    // units per item, 3 items and rate 0.5 give floor(6.0) = 6, before the faction
                    // cost scaling.
                    int amount = (int) Math.floor(entry.getValue() * (double) count * rate);
                    amount = SpecialFactionManager.scaleCost(faction, amount);
                    // Materials that come to zero are skipped; the stack counts as credited if any
                    // material was added.
                    if (amount <= 0) continue;
                    // Keys that parse as a resource family go to the material stock, all others to
                    // equipment refunds.
                    ResourceFamily family = ResourceFamily.parse(entry.getKey());
                    if (family != null) {
                        VillageMaterialStock.add(level, faction, family, amount);
                    } else {
                        VillageEquipmentStock.addRefund(level, faction, entry.getKey(), amount);
                    }
                    credited = true;
                }
                return credited;
            }
        }
        return false;
    }

    /**
     * The registry-id check runs first, so reflection only touches entities of the corpse type;
     * any reflective failure counts as not a recruit corpse.
     */
    private static boolean isRecruitCorpse(Entity entity) {
        if (entity == null) return false;
        ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        if (!CORPSE_TYPE.equals(type)) return false;
        try {
            // Recruit corpses carry a fixed marker in the high bits of their corpse UUID.
            Object result = access(entity).getCorpseUuid.invoke(entity);
            if (!(result instanceof Optional<?> optional) || optional.isEmpty()) return false;
            return optional.get() instanceof UUID id
                    && id.getMostSignificantBits() == RECRUIT_CORPSE_MAGIC;
        } catch (Throwable t) {
            warnReflectionOnce("could not identify recruit corpses", t);
            return false;
        }
    }

    private static void pauseNativeDespawn(Entity corpse) {
        // Reset Corpse's own age and empty-age timers so its native despawn does not run before ours.
        try {
            Access a = access(corpse);
            a.age.setInt(corpse, 0);
            a.emptyAge.setInt(corpse, -1);
        } catch (Throwable t) {
            warnReflectionOnce("could not pause Corpse's native despawn timer", t);
        }
    }

    /**
     * Clamped at 0 and 0 on failure, so the first-seen stamp then falls back to the join time.
     */
    private static int nativeAge(Entity corpse) {
        try {
            return Math.max(0, access(corpse).age.getInt(corpse));
        } catch (Throwable t) {
            warnReflectionOnce("could not read Corpse's native age", t);
            return 0;
        }
    }

    /**
     * Caches handles for one corpse class at a time, and a different class replaces them. The
     * getters are looked up as public methods, while age and emptyAge must be declared on the
     * corpse class itself and are made accessible. A missing member throws, and each caller treats
     * that as a failed lookup.
     */
    private static Access access(Entity corpse) throws ReflectiveOperationException {
        Access current = access;
        if (current != null && current.corpseClass == corpse.getClass()) return current;
        Class<?> corpseClass = corpse.getClass();
        Method getCorpseUuid = corpseClass.getMethod("getCorpseUUID");
        Method getDeath = corpseClass.getMethod("getDeath");
        Class<?> deathClass = getDeath.getReturnType();
        Method[] inventoryGetters = new Method[] {
                deathClass.getMethod("getMainInventory"),
                deathClass.getMethod("getArmorInventory"),
                deathClass.getMethod("getOffHandInventory"),
                deathClass.getMethod("getAdditionalItems")
        };
        Field age = corpseClass.getDeclaredField("age");
        Field emptyAge = corpseClass.getDeclaredField("emptyAge");
        age.setAccessible(true);
        emptyAge.setAccessible(true);
        current = new Access(corpseClass, getCorpseUuid, getDeath, inventoryGetters, age, emptyAge);
        access = current;
        return current;
    }

    private static void warnReflectionOnce(String message, Throwable t) {
        if (reflectionWarningLogged) return;
        reflectionWarningLogged = true;
        LOGGER.warn("[Village Recruits/Corpse] {}: {}", message, t.toString());
    }

    /**
     * Resets static state so a later server start in the same process begins empty and can log the
     * warning again.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        TRACKED.clear();
        access = null;
        reflectionWarningLogged = false;
    }

    /**
     * Snapshot of one corpse for a single pass; village and fight are null when the corpse is in
     * neither.
     */
    private record Body(Entity entity, long firstSeen, VillageFaction village, BattleScope fight) {}
    /**
     * Groups corpses of the same fight: field battles use their id after a prefix, sieges use the
     * contest's fightKey.
     */
    private record BattleScope(String key) {}

    private record Access(Class<?> corpseClass, Method getCorpseUuid, Method getDeath,
                          Method[] inventoryGetters, Field age, Field emptyAge) {}
}
