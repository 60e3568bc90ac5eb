package com.example.villagerecruits.sleep;

import com.example.villagerecruits.command.Morale;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.PopulationCap;
import com.example.villagerecruits.events.AttackGoalEvents;
import com.example.villagerecruits.events.MobSpawnProtection;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.food.RecruitFoodData;
import com.example.villagerecruits.npcgroups.VillageCommanderManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.example.villagerecruits.npcgroups.VillageUnderAttack;
import com.example.villagerecruits.util.OnCampaign;
import com.example.villagerecruits.util.SpawnFailureLog;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.workers.entities.AbstractWorkerEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.phys.AABB;

/**
 * Sends a configurable fraction of each village's garrison to sleep in the
 * beds the village owns, and heals those asleep.
 *
 * A village whose centre is not loaded is skipped whole.
 */
public final class GarrisonSleepManager {

    private GarrisonSleepManager() {}

    /** How often the garrison is reassessed. */
    public static final int INTERVAL_TICKS = 100;

    /** How near a recruit has to stand to be considered "in the bed". */
    private static final double AT_BED_SQ = 3.0 * 3.0;

    /**
     * Within this distance a recruit whose path has finished also counts as
     * arrived at the bed.
     */
    private static final double NEAR_BED_SQ = 6.0 * 6.0;

    /** Bed blocks searched around the village centre. */
    private static final int BED_SCAN_LIMIT = 256;


    private static final String GREY = "\u00A77";
    private static final String WHITE = "\u00A7f";
    private static final String GOLD = "\u00A76";
    private static final String RED = "\u00A7c";

    // ----------------------------------------------------------------
    //  Tick
    // ----------------------------------------------------------------

    public static void tick(ServerLevel level) {
        if (level == null) return;
        if (!VRConfig.COMMON.GARRISON_SLEEP_ENABLED.get()) return;

        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            if (f == null || f.id == null) continue;

            for (BlockPos center : VillageFactionManager.getAllCentersOfFaction(f)) {
                if (center == null) continue;
                if (!level.m_143340_(center)) continue;

                try {
                    village(level, f, center);
                } catch (Throwable t) {
                    SpawnFailureLog.once("garrison sleep", center, t);
                }
            }
        }
    }

    // ----------------------------------------------------------------
    //  One village
    // ----------------------------------------------------------------

    private static void village(ServerLevel level, VillageFaction f, BlockPos center) {
        VillageNPCGroupManager.NPCGroup group =
                VillageNPCGroupManager.findVillageGroupNear(level, f.id, center, 64.0);
        if (group == null || group.members.isEmpty()) return;

        long now = level.m_46467_();

        // Who is asleep, who is bedding down, who is free to be sent.
        List<AbstractRecruitEntity> asleep  = new ArrayList<>();
        List<AbstractRecruitEntity> bedding = new ArrayList<>();
        List<AbstractRecruitEntity> idle    = new ArrayList<>();

        // Workers are not part of the garrison.
        int garrison = 0;

        for (UUID id : List.copyOf(group.members)) {
            if (!(level.m_8791_(id) instanceof AbstractRecruitEntity r)) continue;
            if (!r.m_6084_() || r.m_213877_() || r instanceof AbstractWorkerEntity) continue;

            garrison++;

            if (RecruitSleep.isAsleep(r)) {
                asleep.add(r);
                continue;
            }
            if (RecruitSleep.isBeddingDown(r)) {
                bedding.add(r);
                continue;
            }
            if (maySleep(level, r)) idle.add(r);
        }

        if (garrison == 0) return;

        // Under attack, everyone asleep or walking to bed is woken.
        if (VillageUnderAttack.isUnderAttack(level, f.id, center)) {
            for (AbstractRecruitEntity r : asleep) RecruitSleep.wake(r);
            for (AbstractRecruitEntity r : bedding) RecruitSleep.wake(r);
            return;
        }

        restAndHeal(asleep);
        finishBeddingDown(level, bedding, now);

        int cap  = (int) Math.floor(garrison
                * VRConfig.COMMON.GARRISON_SLEEP_FRACTION.get());
        int room = cap - asleep.size() - bedding.size();
        if (room <= 0 || idle.isEmpty()) return;

        List<BlockPos> beds = freeBeds(level, f, center, room, bedding, asleep);
        if (beds.isEmpty()) return;

        int n = Math.min(room, Math.min(beds.size(), idle.size()));
        for (int i = 0; i < n; i++) {
            RecruitSleep.sendToBed(level, idle.get(i), beds.get(i), now);
        }
    }

    // ----------------------------------------------------------------
    //  Arrival
    // ----------------------------------------------------------------

    /**
     * A recruit who has reached his bed lies down; one who has still not
     * reached it after the walk timeout is placed on it and lies down anyway.
     */
    private static void finishBeddingDown(ServerLevel level,
                                          List<AbstractRecruitEntity> bedding,
                                          long now) {
        long timeout = VRConfig.COMMON.GARRISON_SLEEP_WALK_TIMEOUT.get();

        for (AbstractRecruitEntity r : bedding) {
            BlockPos bed = RecruitSleep.bedOf(r);
            if (bed == null || !RecruitSleep.isBed(level, bed)) {
                RecruitSleep.cancelBed(r);
                continue;
            }
            if (r.m_5448_() != null || OnCampaign.isAwayOnDuty(level, r)) {
                RecruitSleep.cancelBed(r);
                continue;
            }

            // Make sure the goals that walk him to bed are present.
            AttackGoalEvents.ensureBedGoals(r);

            // A finished path only counts as arrival when it ended near the bed.
            double d2 = r.m_20183_().m_123331_(bed);
            boolean arrived = d2 <= AT_BED_SQ;
            if (!arrived && d2 <= NEAR_BED_SQ && r.m_21573_().m_26571_()) arrived = true;

            if (arrived) {
                // A bed someone else lies in is only used if a villager can
                // be evicted from it.
                if (!RecruitSleep.isFreeBed(level, bed) && !takeBed(level, bed)) {
                    RecruitSleep.cancelBed(r);
                    continue;
                }
                RecruitSleep.lieDown(level, r, bed);
                continue;
            }

            long since = r.getPersistentData().m_128454_("VR_BeddingAt");
            if (since <= 0L || since > now) {
                RecruitSleep.cancelBed(r);
                continue;
            }
            if (now - since <= timeout) continue;

            if (!RecruitSleep.isFreeBed(level, bed) && !takeBed(level, bed)) {
                RecruitSleep.cancelBed(r);
                continue;
            }
            r.m_6021_(bed.m_123341_() + 0.5, bed.m_123342_() + 1.0, bed.m_123343_() + 0.5);
            RecruitSleep.lieDown(level, r, bed);
        }
    }

    // ----------------------------------------------------------------
    //  Healing
    // ----------------------------------------------------------------

    /** Heals sleeping recruits; wakes those who need to eat and have food. */
    private static void restAndHeal(List<AbstractRecruitEntity> asleep) {
        float amount = (float) (double) VRConfig.COMMON.GARRISON_SLEEP_REGEN.get();
        boolean paid = VRConfig.COMMON.GARRISON_SLEEP_REGEN_COSTS_FOOD.get();
        float perHp = (float) (double) VRConfig.COMMON.FOOD_EXHAUSTION_PER_HEAL.get();

        for (AbstractRecruitEntity r : asleep) {
            if (RecruitFoodData.applies(r) && r.needsToEat() && r.hasFoodInInv()) {
                RecruitSleep.wake(r);
                continue;
            }
            if (amount <= 0f || r.m_21223_() >= r.m_21233_()) continue;

            // With food costs on, healing adds exhaustion and a starving
            // recruit does not heal.
            if (paid && RecruitFoodData.applies(r)) {
                if (RecruitFoodData.isStarving(r)) continue;
                r.m_5634_(amount);
                RecruitFoodData.addExhaustion(r, amount * perHp);
            } else {
                r.m_5634_(amount);
            }
        }
    }

    // ----------------------------------------------------------------
    //  Who may sleep
    // ----------------------------------------------------------------

    /**
     * A recruit may be sent to bed when he is not fighting, not away on duty,
     * not riding or ridden, not an officer, not following or protecting
     * outside a commander army, not out of line, and not hungry with food on
     * him.
     */
    private static boolean maySleep(ServerLevel level, AbstractRecruitEntity r) {
        if (r.m_5448_() != null) return false;
        if (OnCampaign.isAwayOnDuty(level, r)) return false;
        if (r.m_20159_() || r.m_20160_()) return false;

        CompoundTag pd = r.getPersistentData();
        if (pd.m_128471_("VR_Commander")) return false;
        if (pd.m_128471_("VR_VillageLeader")) return false;
        if (!VillageCommanderManager.isCommanderArmy(r.m_20148_())) {
            if (r.isFollowing() || r.getShouldFollow() || r.getShouldProtect()) return false;
        }
        if (Morale.isOutOfLine(r)) return false;
        if (RecruitFoodData.applies(r) && r.needsToEat() && r.hasFoodInInv()) return false;
        return true;
    }

    // ----------------------------------------------------------------
    //  Beds
    // ----------------------------------------------------------------

    /**
     * Beds this village owns that can be used right now, head-resolved, and
     * not already the target of a recruit walking to bed or asleep.
     */
    private static List<BlockPos> freeBeds(ServerLevel level,
                                           VillageFaction f, BlockPos center, int want,
                                           List<AbstractRecruitEntity> walking,
                                           List<AbstractRecruitEntity> asleep) {
        int radius = MobSpawnProtection.radiusFor(f, center);
        List<BlockPos> all = PopulationCap.ownedBeds(level, center, radius, BED_SCAN_LIMIT);
        if (all.isEmpty()) return List.of();

        // A bed somebody is already walking to, or asleep in, is not free.
        Set<BlockPos> claimed = new HashSet<>();
        for (AbstractRecruitEntity r : walking) {
            BlockPos bed = RecruitSleep.bedOf(r);
            if (bed != null) claimed.add(bed);
        }
        for (AbstractRecruitEntity r : asleep) {
            BlockPos bed = RecruitSleep.bedOf(r);
            if (bed != null) claimed.add(bed);
        }

        // Preference order:
        //
        //   1. a bed standing empty
        //   2. a bed a villager sleeps in, taken from him (opt-in)
        //
        // Only villagers are evicted, never sleeping recruits.
        List<BlockPos> out = new ArrayList<>();
        List<BlockPos> occupied = null;

        for (BlockPos raw : all) {
            if (out.size() >= want) return out;
            BlockPos bed = RecruitSleep.headOf(level, raw);
            if (bed == null) continue;
            if (claimed.contains(bed)) continue;
            if (RecruitSleep.isFreeBed(level, bed)) {
                out.add(bed);
                continue;
            }
            if (!VRConfig.COMMON.GARRISON_SLEEP_EVICT_VILLAGERS.get()) continue;
            if (!RecruitSleep.isBed(level, bed)) continue;
            if (occupied == null) occupied = new ArrayList<>();
            occupied.add(bed);
        }

        if (occupied == null) return out;

        for (BlockPos bed : occupied) {
            if (out.size() >= want) break;
            if (!(sleeperIn(level, bed) instanceof Villager)) continue;
            out.add(bed);
        }
        return out;
    }

    /**
     * Clears the sleeper out of a bed so a recruit can lie there. Only ever
     * done to a villager, and only when eviction is enabled.
     */
    private static boolean takeBed(ServerLevel level, BlockPos bed) {
        if (!VRConfig.COMMON.GARRISON_SLEEP_EVICT_VILLAGERS.get()) return false;
        LivingEntity in = sleeperIn(level, bed);
        if (!(in instanceof Villager)) return false;
        RecruitSleep.evict(in);
        return true;
    }

    /**
     * A read-only diagnostic report of garrison sleep for the village nearest
     * to the given position: counts, refusal reasons, beds, and details of up
     * to six recruits walking to bed.
     */
    public static List<String> report(ServerLevel level, BlockPos near) {
        List<String> out = new ArrayList<>();

        if (!VRConfig.COMMON.GARRISON_SLEEP_ENABLED.get()) {
            out.add(RED + "[VR] garrisonSleepEnabled is OFF.");
            return out;
        }

        VillageFaction best = null; BlockPos bestCenter = null; double bestD = Double.MAX_VALUE;
        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            if (f == null || f.id == null) continue;
            for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(f)) {
                if (c == null) continue;
                double d = c.m_123331_(near);
                if (d < bestD) { bestD = d; best = f; bestCenter = c; }
            }
        }
        if (best == null) {
            out.add(RED + "[VR] No village found.");
            return out;
        }

        BlockPos center = bestCenter; VillageFaction f = best;
        out.add(GOLD + "[VR sleep] " + WHITE + f.id + GREY + " centre "
                + center.m_123341_() + "/" + center.m_123342_() + "/" + center.m_123343_()
                + " (" + (int) Math.sqrt(bestD) + "m away)");

        // A village whose centre is not loaded has no bodies to put to bed,
        // even though its roster still lists them.
        if (!level.m_143340_(center)) {
            out.add(GREY + "  village is OFFLINE - no bodies loaded, nothing to put to bed.");
            return out;
        }

        VillageNPCGroupManager.NPCGroup group =
                VillageNPCGroupManager.findVillageGroupNear(level, f.id, center, 64.0);
        if (group == null || group.members.isEmpty()) {
            out.add(RED + "  no village NPC group here - the garrison roster is what this reads.");
            return out;
        }

        int garrison = 0, asleep = 0, bedding = 0, idle = 0, workers = 0, unloaded = 0;
        int lying = 0;
        int noTarget = 0, away = 0, mounted = 0, officer = 0, escort = 0, morale = 0, hungry = 0;

        for (UUID id : List.copyOf(group.members)) {
            if (!(level.m_8791_(id) instanceof AbstractRecruitEntity r)) { unloaded++; continue; }
            if (!r.m_6084_() || r.m_213877_()) continue;
            if (r instanceof AbstractWorkerEntity) { workers++; continue; }
            garrison++;

            if (RecruitSleep.isAsleep(r))   { asleep++; if (r.m_5803_()) lying++; continue; }
            if (RecruitSleep.isBeddingDown(r)) { bedding++; continue; }

            // Refusal reasons, in the same order maySleep checks them.
            if (r.m_5448_() != null)            { noTarget++; continue; }
            if (OnCampaign.isAwayOnDuty(level, r)) { away++; continue; }
            if (r.m_20159_() || r.m_20160_())   { mounted++; continue; }
            CompoundTag pd = r.getPersistentData();
            if (pd.m_128471_("VR_Commander") || pd.m_128471_("VR_VillageLeader"))
                                                { officer++; continue; }
            if (!VillageCommanderManager.isCommanderArmy(r.m_20148_())
                    && (r.isFollowing() || r.getShouldFollow() || r.getShouldProtect()))
                                                { escort++; continue; }
            if (Morale.isOutOfLine(r))          { morale++; continue; }
            if (RecruitFoodData.applies(r) && r.needsToEat() && r.hasFoodInInv())
                                                { hungry++; continue; }
            idle++;
        }

        boolean attacked = VillageUnderAttack.isUnderAttack(level, f.id, center);

        int cap = (int) Math.floor(garrison * VRConfig.COMMON.GARRISON_SLEEP_FRACTION.get());
        int radius = MobSpawnProtection.radiusFor(f, center);
        List<BlockPos> ownBeds = PopulationCap.ownedBeds(level, center, radius, BED_SCAN_LIMIT);

        int free = 0;
        for (BlockPos raw : ownBeds) {
            BlockPos head = RecruitSleep.headOf(level, raw);
            if (head != null && RecruitSleep.isFreeBed(level, head)) free++;
        }

        out.add(GREY + "  garrison " + WHITE + garrison + GREY + " soldiers  (workers "
                + workers + ", unloaded " + unloaded + ")");
        out.add(GREY + "  asleep " + WHITE + asleep + GREY + " (" + lying + " lying down, "
                + (asleep - lying) + " pose refused)   walking to bed " + WHITE + bedding
                + GREY + "   ready to be sent " + WHITE + idle);
        out.add(GREY + "  cap " + WHITE + cap + GREY + " ("
                + VRConfig.COMMON.GARRISON_SLEEP_FRACTION.get()
                + ")   beds owned " + WHITE + ownBeds.size()
                + GREY + ", free now " + WHITE + free);

        if (attacked) out.add(RED + "  UNDER ATTACK - nobody sleeps, everybody is stood to.");

        out.add(GREY + "  refused: fighting " + noTarget + ", away " + away
                + ", mounted " + mounted + ", officer " + officer
                + ", escorting " + escort + ", out of line " + morale
                + ", hungry " + hungry);

        // One line for each of the first six recruits walking to bed:
        //
        //   goal    RUNNING   -> the bed-walk goal is running.
        //   goal    idle      -> the goal exists but is not running.
        //   goal    MISSING   -> the recruit has no bed-walk goal.
        //
        // aim says whether the stored target block is the bed. The trailing
        // flags name movePos, holdPos and protect states that are set.
        int shown = 0;
        for (UUID id : List.copyOf(group.members)) {
            if (shown >= 6) break;
            if (!(level.m_8791_(id) instanceof AbstractRecruitEntity r)) continue;
            if (!RecruitSleep.isBeddingDown(r)) continue;
            shown++;

            BlockPos bed = RecruitSleep.bedOf(r);
            CompoundTag pd = r.getPersistentData();
            BlockPos aim = new BlockPos(pd.m_128451_("VR_AttackCX"),
                    pd.m_128451_("VR_AttackCY"), pd.m_128451_("VR_AttackCZ"));

            boolean goal = r.f_21345_.m_148105_().stream()
                    .anyMatch(g -> g.m_26015_() instanceof BedWalkGoal);
            boolean running = r.f_21345_.m_25386_()
                    .anyMatch(g -> g.m_26015_() instanceof BedWalkGoal);

            double d = bed == null ? -1 : Math.sqrt(r.m_20183_().m_123331_(bed));
            long waited = level.m_46467_() - pd.m_128454_("VR_BeddingAt");

            out.add(GREY + "   #" + shown + " bed "
                    + (bed == null ? "none" : bed.m_123341_() + "/" + bed.m_123342_() + "/" + bed.m_123343_())
                    + "  dist " + WHITE + String.format(Locale.ROOT, "%.1f", d)
                    + GREY + "  goal " + (goal ? (running ? "RUNNING" : "idle") : RED + "MISSING" + GREY)
                    + "  path " + (r.m_21573_().m_26571_() ? "done" : "walking")
                    + "  aim " + (bed != null && bed.equals(aim) ? "bed" : RED + "OTHER" + GREY)
                    + "  waited " + waited / 20 + "s"
                    + (r.getShouldMovePos() ? RED + " movePos!" : "")
                    + (r.getShouldHoldPos() ? RED + " holdPos!" : "")
                    + (r.getShouldProtect() ? RED + " protect!" : ""));
        }

        // Name the most likely reason no more recruits are going to bed.
        if (idle > 0 && free == 0 && ownBeds.isEmpty()) {
            out.add(GOLD + "  -> this village owns no beds within " + radius
                    + " blocks.");
        } else if (idle > 0 && free == 0) {
            out.add(GOLD + "  -> every bed it owns is occupied.");
        } else if (asleep >= cap && cap > 0) {
            out.add(GOLD + "  -> at the cap: that IS the maximum for this garrison size.");
        }

        return out;
    }

    /**
     * The sleeping entity, if any, whose sleeping position is this bed,
     * searched within a small box around it.
     */
    private static LivingEntity sleeperIn(ServerLevel level, BlockPos bed) {
        AABB box = new AABB(bed).m_82400_(2.0D);

        for (LivingEntity e : level.m_6443_(LivingEntity.class, box,
                LivingEntity::m_5803_)) {
            BlockPos at = e.m_21257_().orElse(null);
            if (bed.equals(at)) return e;
        }
        return null;
    }

}
