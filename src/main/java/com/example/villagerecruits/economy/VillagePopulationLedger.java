/*
 * Keeps each village center's villager head count in step between live villager entities and a
 * per-center ledger stored on the faction. The tick walks every faction's claimed centers. A
 * loaded center is reconciled: filed or pending recruits are first turned into entities, then owed
 * villagers are spawned a few per pass, and the live count plus unpaid debt is written back to the
 * ledger and militia-eligible count. An unloaded center changes only through the ledger:
 * growOffline adds births paid for in food, and draftOffline and draftSettlers turn population
 * into kitted abstract recruits. The debt and stuck-pass maps are keyed by centerKey and held only
 * in memory.
 */
package com.example.villagerecruits.economy;

import com.example.villagerecruits.announce.VillagePerishAnnouncements;
import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.events.VillageRecruitEvolution;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.network.VRQueries;
import com.example.villagerecruits.util.VRSpawn;
import com.example.villagerecruits.util.VillagerPoiRelease;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.ForgeEventFactory;

public final class VillagePopulationLedger {

    /**
     * Amount the search box around a center is grown by on every side when counting villagers.
     */
    private static final int RADIUS = 112;

    private VillagePopulationLedger() {}

    // Villagers still owed to a loaded center, spawned a few per pass.
    private static final Map<Long, Integer> ONLINE_DEBT = new ConcurrentHashMap<>();

    /**
     * After this, the next reconcile for each center works its debt out again from the stored
     * ledger through initialDebt.
     */
    public static void reset() { ONLINE_DEBT.clear(); }

    public static boolean isOnline(ServerLevel level, BlockPos center) {
        return center != null && level.m_143340_(center);
    }

    /**
     * Runs reconcile and then the perish announcer for each loaded center; the announcer gets the
     * ledger value reconcile has just written, clamped to zero.
     */
    public static void tick(ServerLevel level) {
        for (VillageFaction faction : VillageFactionManager.getAllFactions()) {
            if (faction == null || faction.id == null) continue;
            List<BlockPos> centers = VillageClaimIntegration.getCentersForFaction(level, faction.id);
            if (centers == null || centers.isEmpty()) continue;
            for (BlockPos center : centers) {
                if (center == null) continue;
                if (!isOnline(level, center)) {
                    // Debt for an unloaded center is dropped, so when the center loads again it is
                    // worked out from the ledger rather than carried over.
                    ONLINE_DEBT.remove(VillageFaction.centerKey(center));
                    continue;
                }
                reconcile(level, faction, center);
                VillagePerishAnnouncements.observe(level, faction, center,
                        Math.max(0, faction.getLedgerPop(center)));
            }
        }
    }

    /**
     * A loaded center reports its live count; an unloaded one falls back to the ledger, with a
     * negative ledger reported as 0.
     */
    public static int population(ServerLevel level, VillageFaction faction, BlockPos center) {
        if (faction == null || center == null) return 0;
        if (isOnline(level, center)) return countReal(level, center);
        return Math.max(0, faction.getLedgerPop(center));
    }

    public static int countReal(ServerLevel level, BlockPos center) {
        return level.m_6443_(Villager.class, boxAround(level, center),
                v -> v != null && v.m_6084_()).size();
    }

    /**
     * Uses the same villager filter as takeMilitiaEligibleReal, so the count matches what that
     * method could remove.
     */
    public static int countMilitiaEligibleReal(ServerLevel level, BlockPos center) {
        return level.m_6443_(Villager.class, boxAround(level, center),
                v -> v != null && v.m_6084_() && !v.m_6162_()
                        && v.m_7141_().m_35571_() == VillagerProfession.f_35585_).size();
    }

    /**
     * Removes up to wanted matching villagers and returns how many. Sorting by the m_20148_ key
     * makes the choice the same for the same set of villagers, and each one goes through
     * VillagerPoiRelease.releaseAll before being discarded. Example: wanted 5 with 3 matches
     * removes all 3 and returns 3.
     */
    public static int takeMilitiaEligibleReal(ServerLevel level, BlockPos center, int wanted) {
        if (level == null || center == null || wanted <= 0) return 0;
        List<Villager> eligible = level.m_6443_(Villager.class, boxAround(level, center),
                v -> v != null && v.m_6084_() && !v.m_6162_()
                        && v.m_7141_().m_35571_() == VillagerProfession.f_35585_);
        eligible.sort(Comparator.comparing(net.minecraft.world.entity.Entity::m_20148_));
        int taken = Math.min(wanted, eligible.size());
        for (int i = 0; i < taken; i++) {
            Villager v = eligible.get(i);
            VillagerPoiRelease.releaseAll(level, v);
            v.m_142687_(net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
        }
        return taken;
    }

    /**
     * Order matters: recruits are materialized first, then the live count is taken, debt is paid,
     * and the ledger is set to live count plus unpaid debt. Returns the live count after this
     * pass's spawns.
     */
    public static int reconcile(ServerLevel level, VillageFaction faction, BlockPos center) {
        if (faction == null || center == null || !isOnline(level, center)) return 0;

        int perPass = VRConfig.COMMON.OFFLINE_VILLAGER_SPAWN_PER_PASS.get();

        // Recruit materialization draws on the same perPass budget that limits villager spawns.
        int owedRecruits = faction.getPendingRecruitTotal(center);
        if (owedRecruits > 0) {
            int done = materializeSome(level, faction, center, perPass);
            if (done > 0) VillageFactionSaveData.get(level).m_77762_();
        }

        int real = countReal(level, center);
        long key = VillageFaction.centerKey(center);
        Integer known = ONLINE_DEBT.get(key);
        // On the first visit since load or reset, debt comes from the ledger. Later passes reuse
        // the stored value, so villagers already spawned are not owed twice.
        int debt = (known != null) ? known : initialDebt(level, faction, center, real);

        if (debt > 0) {
            int spawned = 0;
            // A failed spawn leaves its share of debt for the next pass. Example: debt 7, perPass
            // 3 and 2 successful spawns give debt 5, with real up by 2.
            for (int i = 0; i < Math.min(debt, perPass); i++) {
                if (spawnVillager(level, center)) spawned++;
            }
            debt -= spawned;
            real += spawned;
        }
        ONLINE_DEBT.put(key, debt);

        // Unspawned debt is counted as militia-eligible alongside the matching live villagers.
        int eligible = countMilitiaEligibleReal(level, center) + debt;
        if (faction.getMilitiaEligible(center) != eligible) {
            faction.setMilitiaEligible(center, eligible);
            VillageFactionSaveData.get(level).m_77762_();
        }

        // Example: 10 live and 5 debt stores 15, so a center unloaded mid-repayment keeps the owed
        // villagers in its ledger.
        int target = real + debt;
        if (faction.getLedgerPop(center) != target) {
            faction.setLedgerPop(center, target);
            VillageFactionSaveData.get(level).m_77762_();
        }
        return real;
    }

    /**
     * Debt is owed only when the ledger exceeds the live count, and it is capped by the room left
     * under the effective cap after live villagers and recruits. Example: ledger 20, real 8, cap
     * 25 and 6 recruits give min(12, 11) = 11; a negative headroom gives 0.
     */
    private static int initialDebt(ServerLevel level, VillageFaction faction, BlockPos center, int real) {
        int ledger = faction.getLedgerPop(center);
        if (ledger <= real) return 0;
        int recruits = VRQueries.countRecruitsAtCenter(level, faction.id, center);
        int headroom = PopulationCap.effectiveCap(faction, center) - (real + recruits);
        return Math.max(0, Math.min(ledger - real, headroom));
    }

    /**
     * Same work as the tick's recruit step but with no budget; it still requires the center to be
     * loaded.
     */
    public static int materializePendingRecruits(ServerLevel level, VillageFaction faction, BlockPos center) {
        if (faction == null || center == null || !isOnline(level, center)) return 0;
        int done = materializeSome(level, faction, center, Integer.MAX_VALUE);
        if (done > 0) VillageFactionSaveData.get(level).m_77762_();
        return done;
    }

    /**
     * Counts consecutive passes per center in which filed recruits failed and none materialized.
     */
    private static final Map<Long, Integer> STUCK_PASSES_BY_CENTER = new ConcurrentHashMap<>();

    // Passes without any successful spawn before the first filed recruit is dropped and refunded.
    private static final int STUCK_PASSES = 20;

    /**
     * Spends the budget on filed recruits first, then on anonymous pending ones, and returns the
     * total made. It iterates a copy because removeAbstractRecruit changes the faction's list
     * during the loop.
     */
    private static int materializeSome(ServerLevel level, VillageFaction faction, BlockPos center, int budget) {
        int done = 0;

        List<AbstractRecruit> filed = new java.util.ArrayList<>(faction.getAbstractRecruits(center));
        int failed = 0;
        for (AbstractRecruit man : filed) {
            if (done >= budget) return done;
            AbstractRecruitEntity body = man.materializeAndGet(level, center);
            if (body == null) { failed++; continue; }
            wearTheFlag(level, faction, man, body);
            faction.removeAbstractRecruit(center, man);
            done++;
        }

        // Only a pass with failures and no success adds a strike, and any success clears the
        // count. At STUCK_PASSES strikes the first filed recruit is removed and its kit refunded;
        // refund errors are swallowed so the removal is still saved.
        if (failed > 0 && done == 0) {
            long key = VillageFaction.centerKey(center);
            int strikes = STUCK_PASSES_BY_CENTER.merge(key, 1, Integer::sum);
            if (strikes >= STUCK_PASSES) {
                STUCK_PASSES_BY_CENTER.remove(key);
                AbstractRecruit lost = filed.get(0);
                faction.removeAbstractRecruit(center, lost);
                try { VillageRecruitEvolution.refundAbstractKit(level, faction, lost.kit()); }
                catch (RuntimeException ignored) {}
                VillageFactionSaveData.get(level).m_77762_();
            }
        } else if (done > 0) {
            STUCK_PASSES_BY_CENTER.remove(VillageFaction.centerKey(center));
        }

        int owed = faction.getPendingRecruits(center);
        int anonymous = 0;
        // Each anonymous recruit buys a kit at the faction's best tier. If its body cannot be
        // made, that kit is refunded and the loop stops for this pass. Example: owed 4, budget 3
        // and done 1 allow 2 anonymous.
        if (owed > 0 && done < budget) {
            int capTier = VillageEquipmentTiers.bestTierFor(faction);
            while (anonymous < owed && done + anonymous < budget) {
                List<ItemStack> kit = VillageRecruitEvolution.buyAbstractKit(level, faction, capTier);
                AbstractRecruitEntity body = AbstractRecruit.conscript(kit)
                        .materializeAndGet(level, center);
                if (body != null) wearTheFlag(level, faction, null, body);
                if (body == null) {
                    VillageRecruitEvolution.refundAbstractKit(level, faction, kit);
                    break;
                }
                anonymous++;
            }
        }
        // The pending count is lowered only by those actually made.
        if (anonymous > 0) faction.setPendingRecruits(center, owed - anonymous);
        return done + anonymous;
    }

    /**
     * Recruits whose record reports isLoaned are left off the faction team; anonymous ones, passed
     * as null, are always teamed.
     */
    private static void wearTheFlag(ServerLevel level, VillageFaction faction,
                                    AbstractRecruit man, AbstractRecruitEntity body) {
        if (man != null && man.isLoaned()) return;
        com.example.villagerecruits.faction.VillageFactionManager.ensureTeamed(
                level, faction.id, body);
    }

    /**
     * Returns true only when at least one birth was paid for and recorded. Growth is the
     * configured amount adjusted by VillageSpecialization, limited by the room under the cap with
     * recruits counted, and each birth must pay food. A negative ledger is treated as unset and
     * skipped. Example: growth 3, pop 18, recruits 5 and cap 25 give room 2; if food covers one
     * birth, born is 1.
     */
    public static boolean growOffline(ServerLevel level, VillageFaction faction, BlockPos center) {
        if (!VRConfig.COMMON.OFFLINE_POPULATION_ENABLED.get()) return false;
        if (faction == null || center == null) return false;

        int growth = VRConfig.COMMON.OFFLINE_POPULATION_GROWTH_PER_CYCLE.get();
        growth = VillageSpecialization.populationGrowth(level, faction, center, growth);
        if (growth <= 0) return false;

        int pop = faction.getLedgerPop(center);
        if (pop < 0) return false;

        int recruits = VRQueries.countRecruitsAtCenter(level, faction.id, center);
        int head = pop + recruits;
        int cap = PopulationCap.effectiveCap(faction, center);
        if (head >= cap) return false;

        int room = Math.min(growth, cap - head);
        int born = 0;
        for (int i = 0; i < room; i++) {
            if (!payFood(level, faction)) break;
            born++;
        }
        if (born <= 0) return false;

        faction.setLedgerPop(center, pop + born);
        int eligible = faction.getMilitiaEligible(center);
        // Every birth counts as militia-eligible, and a negative stored value is treated as 0
        // first.
        faction.setMilitiaEligible(center, Math.max(0, eligible) + born);
        VillageFactionSaveData.get(level).m_77762_();
        return true;
    }

    /**
     * Turns up to n ledger villagers into filed abstract recruits, each with a bought kit. It
     * stops at the first recruit the faction refuses and refunds that kit. Only recruits actually
     * filed are taken off the ledger and off a non-negative militia count.
     */
    public static int draftOffline(ServerLevel level, VillageFaction faction, BlockPos center, int n) {
        if (faction == null || center == null || n <= 0) return 0;
        int pop = faction.getLedgerPop(center);
        if (pop <= 0) return 0;
        int drafted = Math.min(n, pop);

        int capTier = VillageEquipmentTiers.bestTierFor(faction);
        int filed = 0;
        for (int i = 0; i < drafted; i++) {
            List<ItemStack> kit = VillageRecruitEvolution.buyAbstractKit(level, faction, capTier);
            if (!faction.addAbstractRecruit(center, AbstractRecruit.conscript(kit))) {
                VillageRecruitEvolution.refundAbstractKit(level, faction, kit);
                break;
            }
            filed++;
        }
        if (filed <= 0) return 0;

        faction.setLedgerPop(center, pop - filed);
        int eligible = faction.getMilitiaEligible(center);
        if (eligible >= 0) faction.setMilitiaEligible(center, Math.max(0, eligible - filed));
        VillageFactionSaveData.get(level).m_77762_();
        return filed;
    }

    /**
     * Tries a live spawn when the center is loaded. Otherwise, or if the spawn fails, the villager
     * is added to the ledger and militia count instead. On a loaded center with known debt the
     * debt also rises by one, so the next reconcile spawns it.
     */
    public static boolean returnMilitiaVillager(ServerLevel level, VillageFaction faction, BlockPos center) {
        if (level == null || faction == null || center == null) return false;
        if (isOnline(level, center)) {
            if (spawnVillager(level, center)) return true;
        }
        int pop = Math.max(0, faction.getLedgerPop(center));
        int eligible = Math.max(0, faction.getMilitiaEligible(center));
        faction.setLedgerPop(center, pop + 1);
        faction.setMilitiaEligible(center, eligible + 1);
        if (isOnline(level, center)) {
            ONLINE_DEBT.computeIfPresent(VillageFaction.centerKey(center), (k, d) -> d + 1);
        }
        VillageFactionSaveData.get(level).m_77762_();
        return true;
    }

    /**
     * Unlike draftOffline, it keeps CONSCRIPTION_KEEP_VILLAGERS at the origin and hands the
     * recruits to the caller instead of filing them. Example: pop 12, keep 8 and n 6 draft 4 and
     * leave 8.
     */
    public static List<AbstractRecruit> draftSettlers(ServerLevel level, VillageFaction faction, BlockPos origin, int n) {
        if (faction == null || origin == null || n <= 0) return List.of();
        int pop = faction.getLedgerPop(origin);
        int keep = com.example.villagerecruits.config.VRConfig.COMMON.CONSCRIPTION_KEEP_VILLAGERS.get();
        int spare = pop - keep;
        if (spare <= 0) return List.of();
        int drafted = Math.min(n, spare);

        int capTier = VillageEquipmentTiers.bestTierFor(faction);
        List<AbstractRecruit> party = new ArrayList<>(drafted);
        for (int i = 0; i < drafted; i++) {
            List<ItemStack> kit = VillageRecruitEvolution.buyAbstractKit(level, faction, capTier);
            party.add(AbstractRecruit.conscript(kit));
        }
        faction.setLedgerPop(origin, pop - party.size());
        int eligible = faction.getMilitiaEligible(origin);
        if (eligible >= 0) faction.setMilitiaEligible(origin, Math.max(0, eligible - party.size()));
        VillageFactionSaveData.get(level).m_77762_();
        return party;
    }

    /**
     * Takes the configured cost from grain first and the rest from meat, spending nothing unless
     * the whole cost is covered; a non-positive cost is free. Example: cost 4 with 1 grain needs 3
     * meat; without 3 meat it returns false and the grain is untouched.
     */
    private static boolean payFood(ServerLevel level, VillageFaction faction) {
        int cost = VRConfig.COMMON.OFFLINE_POPULATION_FOOD_COST.get();
        if (cost <= 0) return true;

        int grain = VillageEquipmentStock.get(faction, "food_grain");
        int fromGrain = Math.min(cost, grain);
        int fromMeat = cost - fromGrain;
        if (fromMeat > 0
                && !VillageEquipmentStock.canAfford(faction, "food_meat", fromMeat)) {
            return false;
        }
        if (fromGrain > 0) VillageEquipmentStock.spend(level, faction, "food_grain", fromGrain);
        if (fromMeat > 0) VillageEquipmentStock.spend(level, faction, "food_meat", fromMeat);
        return true;
    }

    /**
     * Returns false when no spot is found or no entity is created. Otherwise it places the
     * villager at the block center with a random yaw, runs Forge's finalize-spawn hook as an EVENT
     * spawn, and returns the level's add result.
     */
    private static boolean spawnVillager(ServerLevel level, BlockPos center) {
        BlockPos spot = spotNear(level, center);
        if (spot == null) return false;
        Villager v = EntityType.f_20492_.m_20615_(level);
        if (v == null) return false;
        v.m_7678_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5,
                level.f_46441_.m_188501_() * 360.0F, 0.0F);
        ForgeEventFactory.onFinalizeSpawn(v, level, level.m_6436_(spot), MobSpawnType.EVENT, null, null);
        return level.m_7967_(v);
    }

    private static BlockPos spotNear(ServerLevel level, BlockPos center) {
        return VRSpawn.villageBodySpot(level, center);
    }

    /**
     * The box's vertical middle is the world-surface height at the center's x and z, not the
     * center's own Y.
     */
    private static AABB boxAround(ServerLevel level, BlockPos center) {
        int surfaceY = level.m_6924_(
                net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE,
                center.m_123341_(), center.m_123343_());
        net.minecraft.world.phys.Vec3 c = new net.minecraft.world.phys.Vec3(
                center.m_123341_() + 0.5, surfaceY + 0.5, center.m_123343_() + 0.5);
        return AABB.m_82333_(c).m_82400_(RADIUS);
    }
}
