package com.example.villagerecruits.tanks;

import com.example.villagerecruits.battles.Battle;
import com.example.villagerecruits.battles.BattleData;
import com.example.villagerecruits.battles.BattleKind;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.TankSaveData;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.VillageUnderAttack;
import com.example.villagerecruits.technology.ArmourAlarm;
import com.example.villagerecruits.technology.TechAccess;
import com.example.villagerecruits.technology.Technology;
import com.mojang.logging.LogUtils;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Team;

/**
 * Deploys real tanks to active war zones and keeps them fighting. The
 * bookkeeping pass in {@link #tick} decides where tanks should exist; the
 * per-tick part steers the tracked tanks and fires at their targets.
 */
public final class TankManager {

    /** Width of the tick window in which the bookkeeping pass fires. */
    public static final int INTERVAL_TICKS = 1;

    private TankManager() {}

    /** Live deployments, keyed by the fight they belong to. */
    private static final Map<String, List<TankParty.Deployment>> ACTIVE = new HashMap<>();

    /** How often factions build tanks. */
    private static final int BUILD_INTERVAL_TICKS = 1200;

    /** How often the bookkeeping pass runs. */
    private static final int BOOKKEEPING_INTERVAL_TICKS = 20;
    /** How often a deployed tank re-arms. */
    private static final int RESUPPLY_INTERVAL_TICKS = 10;

    /** Key prefix for a siege at a village centre. */
    private static final String SIEGE_KEY = "siege:";

    /** Diagnostic - how many sieges were seen and how many centres were loaded
     *  the last time the siege pass ran. */
    private static int lastSiegesSeen;
    private static int lastCentresAwake;

    /** Debug-spawned tanks keep themselves under this key and never join a battle. */
    private static final String DEBUG_KEY = "debug:";

    /** How far from a player to look for strays. */
    private static final double SWEEP_RADIUS = 256.0;

    /** How often to sweep around players for orphaned tanks. */
    private static final int ORPHAN_SWEEP_INTERVAL_TICKS = 1200;

    /** A tighter net for that periodic sweep than for clearAll's. */
    private static final double ORPHAN_SWEEP_RADIUS = 128.0;

    /** Whether an entity is the crew or the vehicle of a live deployment. */
    public static boolean isOnLiveDeployment(Entity entity) {
        if (entity == null || !entity.getPersistentData().m_128441_("VR_TankJob")) {
            return false;
        }
        String job = entity.getPersistentData().m_128461_("VR_TankJob");
        if (job.isEmpty()) {
            return false;
        }

        for (List<TankParty.Deployment> list : ACTIVE.values()) {
            for (TankParty.Deployment deployment : list) {
                if (deployment.jobId.toString().equals(job)
                        && (entity.m_20148_().equals(deployment.crewId) || entity.m_20148_().equals(deployment.vehicleId))) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void reset() {
        ACTIVE.clear();
    }

    /** Every deployment that was sent out from the given centre. */
    public static List<TankParty.Deployment> deployedFromCenter(BlockPos homeCenter) {
        List<TankParty.Deployment> out = new ArrayList<>();
        if (homeCenter == null || ACTIVE.isEmpty()) return out;
        long want = VillageFaction.centerKey(homeCenter);
        for (List<TankParty.Deployment> list : ACTIVE.values()) {
            for (TankParty.Deployment d : list) {
                if (d.homeCenter != null && VillageFaction.centerKey(d.homeCenter) == want) {
                    out.add(d);
                }
            }
        }
        return out;
    }

    /** How many tanks a faction has deployed across all fights. */
    public static int deployedFor(String factionId) {
        if (factionId == null || ACTIVE.isEmpty()) return 0;
        int n = 0;
        for (List<TankParty.Deployment> list : ACTIVE.values()) {
            for (TankParty.Deployment d : list) {
                if (factionId.equals(d.factionId)) n++;
            }
        }
        return n;
    }

    public static void tick(ServerLevel level) {
        if (!VRConfig.COMMON.TANKS_ENABLED.get() || !TankBridge.available()) {
            return;
        }
        TankSaveData.get(level); // ensure the tank store is loaded before anything reads it

        // Everything that sweeps the world runs on the bookkeeping cycle. The
        // per-tick part of this method only drives tanks that are running.
        boolean bookkeeping = level.m_46467_() % BOOKKEEPING_INTERVAL_TICKS < INTERVAL_TICKS;
        if (bookkeeping) {
            sweepOrphansPeriodically(level);
            buildPass(level);
            // Each side of every live, non-abstract battle gets tanks up to its cap.
            for (Battle b : BattleData.ACTIVE) {
                if (b == null || b.site == null || b.abstractMode) continue;
                String key = "battle:" + b.id;
                int cap = b.kind == BattleKind.SKIRMISH
                        ? VRConfig.COMMON.TANK_PER_SKIRMISH.get()
                        : VRConfig.COMMON.TANK_PER_BATTLE.get();
                ensure(level, key, b.attackerFactionId, b.attackerCenter, b.site, cap);
                ensure(level, key, b.defenderFactionId, b.defenderCenter, b.site, cap);
            }

            // Villages under attack field their own tanks, and so do their besiegers.
            siegePass(level);

        }

        Iterator<Map.Entry<String, List<TankParty.Deployment>>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, List<TankParty.Deployment>> e = it.next();
            if (bookkeeping && !stillFighting(level, e.getKey(), e.getValue())) {
                for (TankParty.Deployment d : e.getValue()) recall(level, d);
                it.remove();
                continue;
            }

            // ── Withdrawal ────────────────────────────────────────────────────
            // A tank out of ammunition starts withdrawing toward home and is
            // recalled into its village's stock 200 ticks later.
            if (bookkeeping && VRConfig.COMMON.TANK_WITHDRAW_WHEN_DRY.get()) {
                Iterator<TankParty.Deployment> dit = e.getValue().iterator();
                while (dit.hasNext()) {
                    TankParty.Deployment d = dit.next();
                    if (d.retreatingSince == 0L && outOfAmmo(level, d)) {
                        d.retreatingSince = level.m_46467_();
                        LogUtils.getLogger().info("[VillageRecruits][Tanks] {} begins withdrawing a tank from {}: out of ammunition",
                                d.factionId, e.getKey());
                    }
                    if (d.retreatingSince > 0L
                            && level.m_46467_() - d.retreatingSince >= 200L) {
                        recall(level, d);
                        dit.remove();
                    }
                }
                if (e.getValue().isEmpty()) {
                    it.remove();
                    continue;
                }
            }
            for (TankParty.Deployment d : e.getValue()) {
                drive(level, d, bookkeeping);
            }
        }
    }

    /**
     * Finishes pending assemblies, then builds at most ONE tank per faction per
     * cycle, at the first of its centres where a build succeeds.
     */
    private static void buildPass(ServerLevel level) {
        if (level.m_46467_() % BUILD_INTERVAL_TICKS != 0) return;
        TankStock.completeAssemblies(level);
        for (VillageFaction faction : VillageFactionManager.getAllFactions()) {
            if (faction == null || faction.id == null) continue;
            if (!TechAccess.isActive(faction, Technology.BATTLE_TANKS)) continue;
            for (BlockPos center : VillageFactionManager.getAllCentersOfFaction(faction)) {
                if (center == null) continue;
                // A factory without a working crew builds nothing.
                double eff = TankFactoryCrew.efficiencyFor(faction.id,
                        TankFactoryCrew.serviceClock(level));
                if (eff <= 0.0) continue;
                if (TankStock.build(level, faction, center)) break;
            }
        }
    }

    /**
     * For every loaded village centre under attack, fields a tank of the
     * defending faction and one of the besieging faction from its nearest centre.
     */
    private static void siegePass(ServerLevel level) {
        int seen = 0;
        int awake = 0;
        for (VillageFaction faction : VillageFactionManager.getAllFactions()) {
            if (faction == null || faction.id == null) continue;

            for (BlockPos center : VillageFactionManager.getAllCentersOfFaction(faction)) {
                if (center == null || !level.m_143340_(center)) continue;
                awake++;
                if (!VillageUnderAttack.isUnderAttack(level, faction.id, center)) continue;
                seen++;
                lastSiegesSeen = seen;            // visible immediately, not just at the end
                lastCentresAwake = awake;
                String key = SIEGE_KEY + VillageFaction.centerKey(center);

                // The village fields a tank of its own to defend itself.
                ensure(level, key, faction.id, center, center);

                String besieger = besiegerOf(level, faction.id, center);
                if (besieger == null) continue;

                VillageFaction att = VillageFactionManager.getFaction(besieger);
                if (att == null) continue;
                BlockPos home = nearestCenterOf(att, center);
                if (home == null) continue;
                ensure(level, key, besieger, home, center);
            }
        }

        // Remember what was actually seen, for diagnose().
        lastSiegesSeen = seen;
        lastCentresAwake = awake;
    }

    /** The faction of the first living attacker within the garrison radius of
     *  the centre that is not the defender, or null. */
    private static String besiegerOf(ServerLevel level, String defenderId, BlockPos center) {
        double range = VRConfig.COMMON.GARRISON_DEFENSE_RADIUS.get();
        AABB box = new AABB(center).m_82400_(range);
        for (AbstractRecruitEntity r : level.m_6443_(AbstractRecruitEntity.class, box,
                e -> e.m_6084_() && e.getPersistentData().m_128471_("VR_Attacker"))) {
            String fid = r.getPersistentData().m_128461_("VillageFactionID");
            if (fid != null && !fid.isEmpty() && !fid.equals(defenderId)) return fid;
        }
        return null;
    }

    private static BlockPos nearestCenterOf(VillageFaction faction, BlockPos to) {
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(faction)) {
            if (c == null) continue;
            double d = c.m_123331_(to);
            if (d < bestD) { bestD = d; best = c; }
        }
        return best;
    }

    /**
     * A siege stays on while living attackers remain near any loaded objective.
     * When no objective is loaded, it is kept for a configured time before
     * being given up.
     */
    private static boolean siegeStillOn(ServerLevel level, List<TankParty.Deployment> list, long now) {
        boolean anyAwake = false;
        double range = VRConfig.COMMON.GARRISON_DEFENSE_RADIUS.get();
        for (TankParty.Deployment d : list) {
            if (d.objective == null || !level.m_143340_(d.objective)) continue;
            anyAwake = true;
            AABB box = new AABB(d.objective).m_82400_(range);
            if (!level.m_6443_(AbstractRecruitEntity.class, box,
                    e -> e.m_6084_() && e.getPersistentData().m_128471_("VR_Attacker")).isEmpty()) {
                // An enemy is still at the gate, so the siege is very much on.
                // Reset any "asleep" clock.
                for (TankParty.Deployment x : list) x.asleepSince = 0L;
                return true;
            }
        }
        if (anyAwake) return false; // loaded, and no attackers left

        // Nothing loaded near any objective: keep the siege for the configured
        // time, then give it up.
        long giveup = VRConfig.COMMON.TANK_SIEGE_UNLOADED_GIVEUP_TICKS.get();
        if (giveup <= 0) return true;
        for (TankParty.Deployment d : list) {
            if (d.asleepSince == 0L) d.asleepSince = now;
        }
        for (TankParty.Deployment d : list) {
            if (now - d.asleepSince < giveup) return true; // not long enough yet
        }
        return false;
    }

    /**
     * Drops one tank at a point for testing, outside any battle. It stays
     * deployed until cleared.
     */
    public static boolean debugDeploy(ServerLevel level, VillageFaction faction, BlockPos at) {
        if (level == null || faction == null || at == null) return false;
        if (!TankBridge.available()) return false;
        // A debug tank is not taken from stock, and the spawn point is also its objective.
        TankParty.Deployment d = TankParty.deploy(level, faction, null, at, at);
        if (d == null) return false;
        ACTIVE.computeIfAbsent(DEBUG_KEY + d.jobId, k -> new ArrayList<>()).add(d);
        return true;
    }

    /** Removes every deployed tank, then sweeps orphaned tank bodies near players. */
    public static int clearAll(ServerLevel level) {
        int n = 0;
        for (List<TankParty.Deployment> list : ACTIVE.values()) {
            for (TankParty.Deployment d : list) {
                boolean alive = d.vehicleId != null && level.m_8791_(d.vehicleId) != null;
                TankParty.tearDown(level, d);
                // Surviving tanks go back into their village's stock.
                if (alive && d.homeCenter != null) TankStock.returnHome(level, d.homeCenter);
                n++;
            }
        }
        ACTIVE.clear();
        return n + sweepStrays(level);
    }

    /** Makes a faction's live tanks within {@code radius} of a point glow for
     *  {@code ticks} ticks. */
    public static void highlightVehicles(ServerLevel level, String factionId,
            BlockPos near, double radius, int ticks) {
        if (level == null || factionId == null || ticks <= 0 || near == null) return;
        if (ACTIVE.isEmpty()) return;
        double radiusSq = radius * radius;
        for (List<TankParty.Deployment> list : ACTIVE.values()) {
            for (TankParty.Deployment d : list) {
                if (!factionId.equals(d.factionId) || d.vehicleId == null) continue;
                Entity vehicle = level.m_8791_(d.vehicleId);
                if (!(vehicle instanceof net.minecraft.world.entity.LivingEntity hull)) continue;
                if (!hull.m_6084_()) continue;
                if (hull.m_20275_(near.m_123341_() + 0.5, near.m_123342_() + 0.5, near.m_123343_() + 0.5) > radiusSq) continue;
                hull.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.f_19619_,
                        ticks, 0, false, false, true));
            }
        }
    }

    /** Whether any deployed tank has its objective within {@code radius} of a point. */
    public static boolean armourNear(BlockPos near, double radius) {
        if (near == null || ACTIVE.isEmpty()) return false;
        double radiusSq = radius * radius;
        for (List<TankParty.Deployment> list : ACTIVE.values()) {
            for (TankParty.Deployment d : list) {
                if (d.vehicleId == null || d.objective == null) continue;
                if (d.objective.m_123331_(near) <= radiusSq) return true;
            }
        }
        return false;
    }

    /** The radius the full stray sweep uses. */
    public static double sweepRadius() {
        return SWEEP_RADIUS;
    }

    private static void sweepOrphansPeriodically(ServerLevel level) {
        // Only on the first bookkeeping pass of each sweep interval, and only
        // when there are players to sweep around.
        if (level.m_46467_() % ORPHAN_SWEEP_INTERVAL_TICKS >= BOOKKEEPING_INTERVAL_TICKS) return;
        if (level.m_6907_().isEmpty()) return;
        sweepStrays(level, ORPHAN_SWEEP_RADIUS);
    }

    private static int sweepStrays(ServerLevel level) {
        return sweepStrays(level, SWEEP_RADIUS);
    }

    private static int sweepStrays(ServerLevel level, double radius) {
        int n = 0;
        Set<Entity> seen = new HashSet<>();
        for (ServerPlayer p : level.m_6907_()) {
            AABB box = p.m_20191_().m_82400_(radius);
            for (Entity e : (List<Entity>) (List) level.m_6249_(null, box, TankParty::isTankBody)) {
                if (!seen.add(e)) continue;
                if (!isOrphan(e)) continue;
                healOrphan(level, e);
                n++;
            }
        }
        return n;
    }

    /** Whether the fight behind a deployment key is still going on. */
    private static boolean stillFighting(ServerLevel level, String key, List<TankParty.Deployment> list) {
        if (key.startsWith(DEBUG_KEY)) return true;
        if (key.startsWith(SIEGE_KEY)) return siegeStillOn(level, list, level.m_46467_());
        if (key.startsWith("battle:")) {
            String id = key.substring("battle:".length());
            for (Battle b : BattleData.ACTIVE) {
                if (b != null && b.id.toString().equals(id)) return true;
            }
            return false;
        }
        return false;
    }

    /** The last reason {@link #ensure} declined to deploy, or what it last deployed. */
    private static String lastRefusal = "none yet";

    public static String lastRefusal() {
        return lastRefusal;
    }

    /** Why we are currently refusing, per faction - logged once when the
     *  reason changes rather than every interval. */
    private static final Map<String, String> LOGGED_REFUSALS = new java.util.HashMap<>();

    /** A target closer than this never triggers a stalled push. */
    private static final double PUSH_MIN_DISTANCE = 16.0;

    /** Records why a faction got no tank, logging only when its reason changes. */
    private static boolean refuse(String factionId, String why) {
        String msg = factionId + ": " + why;
        if (!why.equals(LOGGED_REFUSALS.put(factionId, why))) {
            LogUtils.getLogger().info("[VillageRecruits][Tanks] no deploy - {}", msg);
        }
        lastRefusal = msg;
        return false;
    }

    /** Each rung is a fraction of the configured standoff: full, wider, wider
     *  again, far wider, nearer, nearer still, much further, then almost on top
     *  of the point. */
    private static final double[] STANDOFF_RETRIES = {1.0, 1.35, 1.75, 2.5, 0.75, 0.5, 3.25, 0.25};

    /** How long a computed path is used before it is recomputed. */
    private static final int PATH_REFRESH_TICKS = 40;
    /** Horizontal distance at which a path node counts as reached. */
    private static final double NODE_REACHED = 2.5;

    private static void ensure(ServerLevel level, String key, String factionId,
            BlockPos homeCenter, BlockPos site) {
        ensure(level, key, factionId, homeCenter, site, -1);
    }

    private static void ensure(ServerLevel level, String key, String factionId,
            BlockPos homeCenter, BlockPos site, int capOverride) {
        if (factionId == null || site == null) return;
        if (homeCenter == null) { refuse(factionId, "no home village recorded for this fight"); return; }
        List<TankParty.Deployment> list = ACTIVE.computeIfAbsent(key, k -> new ArrayList<>());
        int mine = 0;
        for (TankParty.Deployment d : list) if (factionId.equals(d.factionId)) mine++;
        int cap = capOverride >= 0 ? capOverride
                : (key.startsWith(SIEGE_KEY)
                ? VRConfig.COMMON.TANK_PER_SIEGE.get()
                : VRConfig.COMMON.TANK_PER_BATTLE.get());
        if (mine >= cap) return; // this faction already has its share here
        VillageFaction faction = VillageFactionManager.getFaction(factionId);
        if (faction == null) { refuse(factionId, "no such faction record"); return; }
        if (!TechAccess.isActive(faction, Technology.BATTLE_TANKS)) { refuse(factionId, "Battle Tanks not researched"); return; }

        double base = VRConfig.COMMON.TANK_DEPLOY_DISTANCE.get();
        BlockPos arrival = arrivalPoint(site, homeCenter, base);
        BlockPos from = TankStock.takeFrom(level, faction, homeCenter);
        if (from == null) {
            refuse(factionId, "no tank parked at any of its villages (nearest to the fight is "
                    + homeCenter.m_123341_() + "," + homeCenter.m_123343_() + ")");
            return;
        }
        TankParty.Deployment d = null;
        BlockPos at = arrival;
        int tried = 0;
        int asleep = 0;
        double used = base;
        // Try each standoff rung in turn; points that are not entity-ticking are skipped.
        for (int i = 0; i < STANDOFF_RETRIES.length; i++) {
            double mult = STANDOFF_RETRIES[i];
            at = arrivalPoint(site, homeCenter, base * mult, i);
            if (!level.m_143340_(at)) {
                asleep++;
            } else {
                tried++;
                d = TankParty.deploy(level, faction, from, at, site);
                if (d != null) {
                    used = base * mult;
                    break;
                }
            }
        }
        if (d == null) {
            // Nothing could be placed: the tank goes back into stock.
            TankStock.returnHome(level, from);
            refuse(factionId,
                    tried == 0
                    ? "no standoff between " + (int) (base * 0.25) + " and " + (int) (base * 3.25)
                      + " blocks behind the site is entity-ticking (" + asleep
                      + " tried) - nobody is near enough to that fight"
                    : "all " + tried + " awake standoff(s) between " + (int) (base * 0.25) + " and "
                      + (int) (base * 3.25) + " blocks behind the site refused it"
                      + (asleep > 0 ? " (" + asleep + " more were not loaded)" : "") + " - last tried "
                      + at.m_123341_() + "," + at.m_123343_() + " - " + TankParty.lastFailure());
            return;
        }
        lastRefusal = "none - " + factionId + " deployed at " + at.m_123341_() + "," + at.m_123343_()
                + " (" + (int) used + " blocks behind the site"
                + (Math.abs(used - base) < 0.5 ? "" : ", configured " + (int) base) + ")";
        list.add(d);
    }

    /** The point {@code back} blocks from the site toward home. When home sits
     *  on the site, successive indices fan out around it by the golden angle. */
    private static BlockPos arrivalPoint(BlockPos site, BlockPos homeCenter, double back) {
        return arrivalPoint(site, homeCenter, back, 0);
    }
    private static BlockPos arrivalPoint(BlockPos site, BlockPos homeCenter, double back,
                                         int fanIndex) {
        if (homeCenter == null || back <= 0) return site;
        double dx = homeCenter.m_123341_() - site.m_123341_();
        double dz = homeCenter.m_123343_() - site.m_123343_();
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 1.0) {
            // home sits on the site, so there is no bearing: fan out on the
            // compass by the golden angle so each retry lands somewhere new
            final double golden = 2.39996323;
            double angle = fanIndex * golden;
            return new BlockPos(
                    (int) Math.round(site.m_123341_() + Math.cos(angle) * back),
                    site.m_123342_(),
                    (int) Math.round(site.m_123343_() + Math.sin(angle) * back));
        }
        return new BlockPos(
                (int) Math.round(site.m_123341_() + dx / len * back),
                site.m_123342_(),
                (int) Math.round(site.m_123343_() + dz / len * back));
    }

    /** Whether ammunition is required and neither the vehicle nor its crew
     *  has any shells left. */
    private static boolean outOfAmmo(ServerLevel level, TankParty.Deployment d) {
        if (!TankMagazine.required()) return false;
        if (d == null || d.vehicleId == null) return false;
        Entity vehicle = level.m_8791_(d.vehicleId);
        if (vehicle == null) return false; // gone entirely is not 'empty' - that is a loss
        int left = TankBridge.shellsLeft(vehicle);
        if (left < 0) return false; // cannot be read - fail open, the tank may still shoot
        if (left > 0) return false;
        if (d.crewId != null) {
            if (level.m_8791_(d.crewId) instanceof LivingEntity lv
                    && TankBridge.crewHasShells(lv, vehicle)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tears a deployment down and, if its vehicle could still be found, returns
     * the tank to its village's stock. A vehicle that cannot be resolved is
     * logged, since it may simply be in an unloaded chunk.
     */
    private static void recall(ServerLevel level, TankParty.Deployment d) {
        boolean alive = d.vehicleId != null && level.m_8791_(d.vehicleId) != null;
        if (!alive && d.vehicleId != null) {
            BlockPos o = d.objective;
            boolean awake = o != null && level.m_143340_(o);
            LogUtils.getLogger().info(
                    "[VillageRecruits][Tanks] recall could not resolve the vehicle of {} (objective {} {}): "
                  + "it was either destroyed or is in a sleeping chunk. "
                  + "If it survived, TankEvents puts it back when that chunk next loads.",
                    d.factionId, o == null ? "?" : o.m_123341_() + "," + o.m_123343_(),
                    awake ? "AWAKE - so it was destroyed" : "ASLEEP - so it may still be standing");
        }
        TankParty.tearDown(level, d);
        if (alive) TankStock.returnHome(level, d.homeCenter);
    }

    /**
     * Turns a battle's abstract tank assets into real deployed tanks, carrying
     * over ammunition, health and withdrawal. If any cannot be placed, those
     * already made are torn down and false is returned.
     */
    public static boolean materializeAbstract(ServerLevel level, com.example.villagerecruits.battles.Battle battle) {
        if (level == null || battle == null) {
            return false;
        }

        String key = "battle:" + battle.id;
        List<TankParty.Deployment> list = ACTIVE.computeIfAbsent(key, k -> new ArrayList<>());
        List<TankParty.Deployment> made = new ArrayList<>();

        for (boolean attacker : new boolean[] { true, false }) {
            List<com.example.villagerecruits.battles.AbstractBattleVehicle> assets =
                    attacker ? battle.abstractAttackerVehicles : battle.abstractDefenderVehicles;

            for (com.example.villagerecruits.battles.AbstractBattleVehicle asset : assets) {
                if (asset.kind != com.example.villagerecruits.battles.AbstractBattleVehicle.Kind.TANK || !asset.targetable()) {
                    continue;
                }

                VillageFaction faction = VillageFactionManager.getFaction(asset.factionId);
                if (faction == null) {
                    rollbackMaterialized(level, list, made);
                    return false;
                }

                BlockPos at = arrivalPoint(battle.site, asset.home, VRConfig.COMMON.TANK_DEPLOY_DISTANCE.get(), made.size());
                TankParty.Deployment d = TankParty.deployIssued(level, faction, asset.home, at, battle.site, asset.ammunition);
                if (d == null) {
                    rollbackMaterialized(level, list, made);
                    return false;
                }

                d.abstractAssetId = asset.id;
                d.shellsRemaining = asset.ammunition;
                if (asset.state == com.example.villagerecruits.battles.AbstractBattleVehicle.State.WITHDRAWING) {
                    d.retreatingSince = Math.max(1L, asset.stateSince);
                }

                if (level.m_8791_(d.vehicleId) instanceof LivingEntity living) {
                    living.m_21153_(Math.max(0.1f, living.m_21233_() * asset.health / Math.max(1f, asset.maxHealth)));
                }

                list.add(d);
                made.add(d);
            }
        }

        return true;
    }

    private static void rollbackMaterialized(ServerLevel level, List<TankParty.Deployment> list,
            List<TankParty.Deployment> made) {
        for (TankParty.Deployment d : made) {
            TankParty.tearDown(level, d);
            list.remove(d);
        }
    }

    /**
     * Folds a battle's real tanks back into its abstract vehicle lists,
     * recording health, ammunition and withdrawal, and tears the real ones down.
     */
    public static void abstractize(ServerLevel level, com.example.villagerecruits.battles.Battle battle) {
        if (level == null || battle == null) {
            return;
        }

        List<TankParty.Deployment> list = ACTIVE.remove("battle:" + battle.id);
        if (list == null) {
            return;
        }

        for (TankParty.Deployment d : list) {
            List<com.example.villagerecruits.battles.AbstractBattleVehicle> side =
                    battle.attackerFactionId.equals(d.factionId)
                    ? battle.abstractAttackerVehicles
                    : battle.abstractDefenderVehicles;

            com.example.villagerecruits.battles.AbstractBattleVehicle asset = null;
            if (d.abstractAssetId != null) {
                for (com.example.villagerecruits.battles.AbstractBattleVehicle candidate : side) {
                    if (d.abstractAssetId.equals(candidate.id)) {
                        asset = candidate;
                        break;
                    }
                }
            }

            Entity body = d.vehicleId == null ? null : level.m_8791_(d.vehicleId);
            if (asset == null) {
                // A tank with no matching abstract asset gets a new one on its side.
                asset = new com.example.villagerecruits.battles.AbstractBattleVehicle(java.util.UUID.randomUUID(),
                        com.example.villagerecruits.battles.AbstractBattleVehicle.Kind.TANK, d.factionId, d.homeCenter,
                        80f, 80f, d.shellsRemaining, level.m_46467_() + 100L);
                side.add(asset);
            }

            if (body instanceof LivingEntity living && living.m_6084_()) {
                asset.health = asset.maxHealth * living.m_21223_() / Math.max(1f, living.m_21233_());
                asset.ammunition = d.shellsRemaining;
                if (d.retreatingSince > 0L) {
                    asset.state = com.example.villagerecruits.battles.AbstractBattleVehicle.State.WITHDRAWING;
                    asset.stateSince = d.retreatingSince;
                }
            } else {
                asset.health = 0f;
                asset.state = com.example.villagerecruits.battles.AbstractBattleVehicle.State.DESTROYED;
            }

            TankParty.tearDown(level, d);
        }

        com.example.villagerecruits.battles.BattleData.markDirty();
    }

    /** Keeps the crewman mounted, steers the tank and fires at its target.
     *  {@code slow} is true on bookkeeping ticks, when the target is re-picked. */
    private static void drive(ServerLevel level, TankParty.Deployment d, boolean slow) {
        Entity vehicle = d.vehicleId == null ? null : level.m_8791_(d.vehicleId);
        Entity crewEntity = d.crewId == null ? null : level.m_8791_(d.crewId);

        if (vehicle != null) TankRamGuard.note(vehicle, level.m_46467_());
        if (vehicle != null) TankClimb.pinStepHeight(vehicle);

        if (vehicle == null || !(crewEntity instanceof AbstractRecruitEntity crew)) {
            return;
        }
        if (!crew.m_20159_()) {
            crew.m_7998_(vehicle, true);
        }

        // A withdrawing tank drives home and does nothing else.
        if (d.retreatingSince > 0L) {
            BlockPos away = d.homeCenter != null ? d.homeCenter : vehicle.m_20183_();
            TankBridge.steer(vehicle, crew, 1.0f, yawTo(vehicle, away.m_123341_() + 0.5, away.m_123343_() + 0.5));
            return;
        }

        if (level.m_46467_() % RESUPPLY_INTERVAL_TICKS == 0L) {
            TankBridge.resupply(vehicle, TankMagazine.required() ? -2 : -1);
        }

        if (slow) {
            d.target = nearestEnemy(level, vehicle, crew);
            if (d.target != null) {
                ArmourAlarm.note(level, FactionTargeting.factionOf(d.target));
            }
        }

        LivingEntity target = d.target != null && d.target.m_6084_() ? d.target : null;
        double range = VRConfig.COMMON.TANK_ENGAGE_RANGE.get();
        if (target != null) {
            double dist = Math.sqrt(vehicle.m_20280_(target));
            boolean pushing = stalledPush(level, d, target, dist);
            // Far targets are approached along the path; near ones are faced directly.
            float yaw = dist > range * 0.6 ? headingTo(level, d, vehicle, target.m_20183_())
                    : yawTo(vehicle, target.m_20185_(), target.m_20189_());
            boolean shot = hasShot(level, vehicle, target);
            // Hold still when close with a clear shot, unless a stalled push is under way.
            float forward = !pushing && shot && !(dist > range * 0.6) ? 0.0f : 0.6f;
            TankBridge.steer(vehicle, crew, forward, yaw);
            long now = level.m_46467_();
            if (shot && now - d.lastFire >= VRConfig.COMMON.TANK_FIRE_COOLDOWN.get()
                    && !friendlyInBlast(level, vehicle, crew, target)
                    && (!TankMagazine.required() || TankBridge.takeShell(vehicle))
                    && TankBridge.fire(level, vehicle, target)) {
                d.lastFire = now;
                if (d.shellsRemaining > 0) d.shellsRemaining--;
            }
            return;
        }

        // No target: drive to the objective and stop within 8 blocks of it.
        d.engagedTargetId = -1;
        d.advanceFrom = null;
        if (d.objective != null && vehicle.m_20275_(d.objective.m_123341_() + 0.5, vehicle.m_20186_(),
                d.objective.m_123343_() + 0.5) > 64.0) {
            TankBridge.steer(vehicle, crew, 1.0f, headingTo(level, d, vehicle, d.objective));
        } else {
            d.path = null;
            TankBridge.steer(vehicle, crew, 0.0f, vehicle.m_146908_());
        }
    }

    /**
     * Whether the tank is pushing toward its target. After staying engaged with
     * the same target for the configured stall time without closing to
     * {@link #PUSH_MIN_DISTANCE}, it advances a random distance between the
     * configured minimum and maximum.
     */
    private static boolean stalledPush(ServerLevel level, TankParty.Deployment d, LivingEntity target, double dist) {
        int stall = VRConfig.COMMON.TANK_STALL_TICKS.get();
        if (stall <= 0) {
            d.advanceFrom = null;
            return false;
        }
        long now = level.m_46467_();
        if (target.m_19879_() != d.engagedTargetId) {
            d.engagedTargetId = target.m_19879_();
            d.engagedAt = now;
            d.advanceFrom = null;
        }
        if (d.advanceFrom == null) {
            if (!(dist < PUSH_MIN_DISTANCE) && now - d.engagedAt >= stall) {
                double min = VRConfig.COMMON.TANK_STALL_ADVANCE_MIN.get();
                double max = Math.max(min, VRConfig.COMMON.TANK_STALL_ADVANCE_MAX.get().doubleValue());
                d.advanceFrom = level.m_8791_(d.vehicleId) == null ? null : level.m_8791_(d.vehicleId).m_20182_();
                d.advanceDist = min + level.f_46441_.m_188500_() * (max - min);
                d.engagedAt = now;
                return d.advanceFrom != null;
            }
            return false;
        }
        Entity vehicle = level.m_8791_(d.vehicleId);
        if (vehicle != null && vehicle.m_20182_().m_82554_(d.advanceFrom) < d.advanceDist) {
            return true;
        }
        d.advanceFrom = null;
        return false;
    }

    /** Whether anyone who is not an enemy of the crew - creative and spectator
     *  players aside - stands within the blast safety radius of the target. */
    private static boolean friendlyInBlast(ServerLevel level, Entity vehicle, AbstractRecruitEntity crew,
            LivingEntity target) {
        double r = VRConfig.COMMON.TANK_BLAST_SAFE_RADIUS.get();
        if (r <= 0.0) return false;
        AABB box = new AABB(target.m_20183_()).m_82400_(r);
        for (LivingEntity e : level.m_45976_(LivingEntity.class, box)) {
            if (e != target && e != vehicle && e != crew && e.m_6084_() && !TankParty.isTankBody(e)
                    && (!(e instanceof ServerPlayer p) || !p.m_7500_() && !p.m_5833_())
                    && !FactionTargeting.isEnemy(crew, e)) {
                return true;
            }
        }
        return false;
    }

    /** The yaw toward the next unreached node of a path to the goal, or straight
     *  at the goal when pathfinding is off or no path is found. */
    private static float headingTo(ServerLevel level, TankParty.Deployment d, Entity vehicle, BlockPos goal) {
        float direct = yawTo(vehicle, goal.m_123341_() + 0.5, goal.m_123343_() + 0.5);
        if (!VRConfig.COMMON.TANK_PATHFIND.get()) return direct;
        if (!(vehicle instanceof Mob mob)) return direct;
        long now = level.m_46467_();
        boolean stale = d.path == null || now - d.pathAt > PATH_REFRESH_TICKS
                || d.pathGoal == null || !d.pathGoal.equals(goal);
        if (stale) {
            try {
                d.path = mob.m_21573_().m_7864_(goal, 0);
            } catch (Throwable t) {
                d.path = null;
            }
            d.pathNode = 0;
            d.pathAt = now;
            d.pathGoal = goal.m_7949_();
        }
        if (d.path == null) return direct;
        while (d.pathNode < d.path.m_77398_()) {
            BlockPos n = d.path.m_77396_(d.pathNode);
            double dx = n.m_123341_() + 0.5 - vehicle.m_20185_();
            double dz = n.m_123343_() + 0.5 - vehicle.m_20189_();
            if (dx * dx + dz * dz > NODE_REACHED * NODE_REACHED) {
                return yawTo(vehicle, n.m_123341_() + 0.5, n.m_123343_() + 0.5);
            }
            d.pathNode++;
        }
        d.path = null;
        return direct;
    }

    private static float yawTo(Entity from, double x, double z) {
        double dx = x - from.m_20185_();
        double dz = z - from.m_20189_();
        return (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
    }

    /** The nearest enemy in range with a clear shot; failing that, if pursuing
     *  unseen targets is allowed, another candidate in range. */
    private static LivingEntity nearestEnemy(ServerLevel level, Entity vehicle, AbstractRecruitEntity crew) {
        double range = VRConfig.COMMON.TANK_ENGAGE_RANGE.get();
        AABB box = vehicle.m_20191_().m_82377_(range, 24.0, range);
        List<LivingEntity> candidates = new ArrayList<>();
        for (LivingEntity e : level.m_45976_(LivingEntity.class, box)) {
            if (e != vehicle && e.m_6084_() && !TankParty.isTankBody(e) && FactionTargeting.isEnemy(crew, e)) {
                candidates.add(e);
            }
        }
        candidates.sort(Comparator.comparingDouble(vehicle::m_20280_));
        for (LivingEntity e : candidates) {
            if (hasShot(level, vehicle, e)) return e;
        }
        if (!VRConfig.COMMON.TANK_PURSUE_UNSEEN.get()) return null;
        for (LivingEntity e : candidates) {
            if (e.m_142038_()) return e;
        }
        return candidates.isEmpty() ? null : candidates.get(0);
    }

    /** Whether no block stands between the vehicle's eyes and the target's,
     *  when line of sight is required. */
    private static boolean hasShot(ServerLevel level, Entity vehicle, LivingEntity target) {
        if (!VRConfig.COMMON.TANK_REQUIRE_LINE_OF_SIGHT.get()) return true;
        Vec3 from = new Vec3(vehicle.m_20185_(), vehicle.m_20188_(), vehicle.m_20189_());
        Vec3 to = new Vec3(target.m_20185_(), target.m_20188_(), target.m_20189_());
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, vehicle))
                .m_6662_() == HitResult.Type.MISS;
    }

    /** Whether a tank body carries a job id that no live deployment has. */
    public static boolean isOrphan(Entity e) {
        if (!TankParty.isTankBody(e)) return false;
        if (e.m_213877_()) return false;
        String job = e.getPersistentData().m_128461_("VR_TankJob");
        if (job == null || job.isEmpty()) return false;
        for (List<TankParty.Deployment> list : ACTIVE.values()) {
            for (TankParty.Deployment d : list) {
                if (d.jobId.toString().equals(job)) return false;
            }
        }
        return true;
    }

    /** Returns an orphaned tank to its home village's stock - or, with no home
     *  recorded, to its team faction's nearest village - and removes the body. */
    public static void healOrphan(ServerLevel level, Entity e) {
        if (level == null || e == null) return;
        if (TankBridge.isTank(e)) {
            if (e.getPersistentData().m_128441_("VR_TankHome")) {
                TankStock.returnHomeKey(level, e.getPersistentData().m_128454_("VR_TankHome"));
                LogUtils.getLogger().info(
                        "[VillageRecruits][Tanks] orphaned tank returned to its village - its fight ended with the session that started it");
            } else {
                BlockPos fallback = homeFromTeam(level, e);
                if (fallback != null) {
                    TankStock.returnHome(level, fallback);
                    LogUtils.getLogger().info(
                            "[VillageRecruits][Tanks] orphaned tank with no home stamp returned to its faction's nearest village at {},{}",
                            fallback.m_123341_(), fallback.m_123343_());
                }
            }
        }
        TankParty.discardBody(level, e);
    }

    private static BlockPos homeFromTeam(ServerLevel level, Entity tank) {
        try {
            Team team = tank.m_5647_();
            if (team == null) return null;
            VillageFaction faction = VillageFactionManager.getFaction(team.m_5758_());
            if (faction == null) return null;
            return VillageFactionManager.getNearestCenterOfFaction(level, faction, tank.m_20183_());
        } catch (Throwable t) {
            return null;
        }
    }

    public static String diagnose() {
        int deployments = 0;
        for (List<TankParty.Deployment> l : ACTIVE.values()) {
            deployments += l.size();
        }
        return "tanks: " + TankBridge.describe() + " | deployed=" + deployments + " | parked villages="
                + TankStock.PARKED.size() + " | battles=" + BattleData.ACTIVE.size() + " sieges=" + lastSiegesSeen + "/"
                + lastCentresAwake + " awake centres";
    }

}
