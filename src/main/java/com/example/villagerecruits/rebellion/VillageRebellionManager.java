package com.example.villagerecruits.rebellion;

import com.example.villagerecruits.announce.VillageAnnouncer;
import com.example.villagerecruits.assessment.FactionAssessment;
import com.example.villagerecruits.assessment.FactionAssessmentManager;
import com.example.villagerecruits.battles.Battle;
import com.example.villagerecruits.battles.BattleManager;
import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.RebellionData;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.diplomacy.AssaultManager;
import com.example.villagerecruits.diplomacy.VRDiplomacy;
import com.example.villagerecruits.economy.AbstractRecruit;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.AttackGroupManager;
import com.example.villagerecruits.npcgroups.DeployEligibility;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager.NPCGroup;
import com.example.villagerecruits.party.PartyMuster;
import com.example.villagerecruits.util.VRSpawn;
import com.example.villagerecruits.world.PlayerSimulationRange;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.world.RecruitsDiplomacyManager;
import com.talhanation.recruits.world.RecruitsFaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.scores.PlayerTeam;

/**
 * The rebellion roll. {@link #tick} scans every AI village faction's second-and-later centers; any
 * satellite scoring at or above {@code rebellion.threshold} raises a new hostile {@link VillageFaction}
 * made of its leader plus {@code computeExtra(score, garrison)} defectors, which then attacks the
 * parent's best-scoring satellite.
 *
 * <p>If every qualifying satellite has a leader and is watched by a player, the rebels are the live
 * entities driven by {@link AttackGroupManager}; otherwise the rebellion runs as an abstract siege
 * of mustered {@link AbstractRecruit} parties.
 */
public final class VillageRebellionManager {
    private static final String REBEL_PREFIX = "village_rebel_";

    private VillageRebellionManager() {}

    /** Village factions with a rebellion in flight — at most one active rebellion per parent. */
    private static final Set<String> factionsWithActiveRebellion = new HashSet<>();

    /** Rebellions queued to fire at a later tick, at most one per parent. */
    private static final Map<String, PendingRebellion> pendingRebellions = new HashMap<>();

    private static final class PendingRebellion {
        final VillageFaction parent;
        final List<Candidate> qualifying;
        final long fireAtTick;
        PendingRebellion(VillageFaction parent, List<Candidate> qualifying, long fireAtTick) {
            this.parent = parent; this.qualifying = qualifying; this.fireAtTick = fireAtTick;
        }
    }
    /**
     * Ticks a rebel faction gets before it is disbanded EVEN IF rebels survive, unless it has claimed
     * a village by then; this frees the parent so the next rebellion can fire.
     */
    private static final long BATTLE_WINDOW = 6000L;
    
    /**
     * Rebel faction IDs that claimed a real village and were promoted to hold it; they are no longer
     * tracked as rebellions.
     */
    private static final Set<String> promotedRebels = new HashSet<>();

    public static void tick(ServerLevel level) {
        if (!VRConfig.COMMON.REBELLION_ENABLED.get()) return;
        long now = level.m_46467_();
        RebellionData data = RebellionData.get(level);

        for (VillageFaction parent : VillageFactionManager.getAllFactions()) {
            String pid = parent.id;
            if (pid == null || !VillageFactionManager.isAiVillageFaction(pid)) continue;
            if (pid.startsWith(REBEL_PREFIX)) continue;     // rebels don't rebel
            if (factionsWithActiveRebellion.contains(pid))         continue;             // one at a time
            if (pendingRebellions.containsKey(pid))                continue;             // staging already
            if (hasActiveRebelFor(pid))                            continue;             // belt & suspenders
            List<BlockPos> centers = VillageFactionManager.getAllCentersOfFaction(parent);
            if (centers == null || centers.size() <= 1) continue;                  // single center → skip before any scoring
            FactionAssessment assess = FactionAssessmentManager.get(pid);

            // Collect every qualifying satellite; all of them rebel together.
            List<Candidate> qualifying = new ArrayList<>();
            if (parent.additionalCenters != null) {
                for (BlockPos center : parent.additionalCenters) {
                    if (center == null || center.equals(parent.center)) continue;   // only true satellites
                    if (data.isOnCooldown(center, now)) continue;                   // just rebelled — quiet down

                    NPCGroup group = VillageNPCGroupManager.findVillageGroupNear(level, pid, center, 64.0);
                    int physical = group == null ? 0 : VillageNPCGroupManager.pruneAndCountMembers(level, group);
                    int paper = parent.getAbstractRecruits(center).size();
                    if ((group == null || group.leader == null) && paper == 0) continue;

                    int garrison = physical + paper;
                    if (garrison < VRConfig.COMMON.REBELLION_MIN_GARRISON.get()) continue;   // too small a force
                    if (garrison - 1 <= 0) continue;                                // no defector to lead it

                    RebellionScore.Result score = RebellionScore.compute(level, parent, center, group, assess);
                    if (score.total < VRConfig.COMMON.REBELLION_THRESHOLD.get()) continue;

                    double maxFrac = VRConfig.COMMON.REBELLION_MAX_DEFECTOR_FRACTION.get();
                    int extra = computeExtra(score.total * maxFrac, garrison);
                    qualifying.add(new Candidate(center, group, garrison, score.total, extra, score.reason()));
                }
            }

            if (qualifying.isEmpty()) continue;
            
            qualifying.sort((a, b) -> Double.compare(b.score, a.score));
            beginRebellion(level, parent, qualifying, data, now);
        }
    }

    private static void beginRebellion(ServerLevel level, VillageFaction parent, List<Candidate> qualifying, RebellionData data, long now) {
        // Live entities only when every candidate has a leader and is watched by a player.
        boolean allWatched = true;
        for (Candidate c : qualifying) {
            if (c.group == null || c.group.leader == null || !PlayerSimulationRange.contains(level, c.center)) {
                allWatched = false;
                break;
            }
        }
        if (allWatched) {
            executeRebellion(level, parent, qualifying, data, now);
        } else {
            executeAbstractRebellion(level, parent, qualifying, data, now);
        }
    }

    private static void executeAbstractRebellion(ServerLevel level, VillageFaction parent, List<Candidate> qualifying, RebellionData data, long now) {
        Candidate ring = qualifying.get(0); // use the best center for targeting

        BlockPos staging = ring.center.m_7918_(24, 0, 0);
        List<List<AbstractRecruit>> raised = new ArrayList<>();
        int total = 0;
        for (Candidate c : qualifying) {
            int wanted = Math.min(c.garrison, c.extra + 1); // extra soldiers + the leader
            List<AbstractRecruit> men = PartyMuster.raise(level, parent, c.center, wanted, Math.max(0, c.garrison - wanted), false);
            raised.add(men);
            total += men.size();
        }
        if (total == 0) return;

        String rebelId = REBEL_PREFIX + parent.id + "_" + now;
        VillageFaction rebel = mintRebel(level, rebelId, staging, parent.id);
        if (rebel == null) {
            // Mint failed — we don't lose the men, give them back to the parent's satellite purses.
            for (int i = 0; i < qualifying.size(); i++) {
                PartyMuster.disband(level, parent, qualifying.get(i).center, raised.get(i));
            }
            return;
        }

        // Mint the rebel roster out of the muster parties.
        for (List<AbstractRecruit> men : raised) {
            for (AbstractRecruit man : men) {
                rebel.addAbstractRecruit(staging, man.retaggedToFaction(rebelId));
            }
        }

        declareWar(level, rebelId, parent.id);

        // Start the siege in abstract mode (real=false).
        Battle siege = BattleManager.startAbstractSiege(level, rebel, staging, parent, ring.center, false, total);
        if (siege == null) {
            // No siege: give the men back and unwind.
            for (AbstractRecruit man : new ArrayList<>(rebel.getAbstractRecruits(staging))) {
                rebel.removeAbstractRecruit(staging, man);
            }
            for (int i = 0; i < qualifying.size(); i++) {
                PartyMuster.disband(level, parent, qualifying.get(i).center, raised.get(i));
            }
            disband(level, rebel);
            return;
        }

        factionsWithActiveRebellion.add(parent.id);
        rebelDeadline.put(rebelId, now + BATTLE_WINDOW);

        for (Candidate c : qualifying) {
            data.setCooldown(c.center, now + VRConfig.COMMON.REBELLION_COOLDOWN_TICKS.get());
            announce(level, parent.id, c.center, c.score, c.reason);
        }

        AssaultManager.recordAttack(rebelId, parent.id, now);
        VillageAnnouncer.announceAttack(level, rebelId, parent.id, ring.center);
        VillageFactionSaveData.get(level).m_77762_();
    }

    /**
     * Reconciles running rebellions, then fires every pending rebellion whose tick has come.
     */
    public static void tickPending(ServerLevel level) {
        if (!VRConfig.COMMON.REBELLION_ENABLED.get()) return;
        reconcile(level);
        if (pendingRebellions.isEmpty()) return;
        long now = level.m_46467_();
        RebellionData data = RebellionData.get(level);
        Iterator<Map.Entry<String, PendingRebellion>> it = pendingRebellions.entrySet().iterator();
        while (it.hasNext()) {
            PendingRebellion pr = it.next().getValue();
            if (now < pr.fireAtTick) continue;
            it.remove();
            factionsWithActiveRebellion.remove(pr.parent.id);
            executeRebellion(level, pr.parent, pr.qualifying, data, now);
        }
    }

    private static void executeRebellion(ServerLevel level, VillageFaction parent, List<Candidate> qualifying, RebellionData data, long now) {
        Candidate ring = qualifying.get(0);
        if (ring.group == null || ring.group.leader == null) return;

        double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
        BlockPos staging = VRSpawn.deploySpotAround(level, ring.center, 45.0, angle);
        if (staging == null) staging = ring.center.m_7918_(24, 0, 0);

        String rebelId = REBEL_PREFIX + parent.id + "_" + now;
        VillageFaction rebel = mintRebel(level, rebelId, staging, parent.id);
        if (rebel == null) return;

        declareWar(level, rebelId, parent.id);
        factionsWithActiveRebellion.add(parent.id);
        rebelDeadline.put(rebelId, now + BATTLE_WINDOW);

        List<UUID> allDefectors = new ArrayList<>();
        for (Candidate c : qualifying) {
            UUID leaderId = c.group.leader;
            List<UUID> extras = pickDefectors(level, c.group, leaderId, c.extra);
            VillageNPCGroupManager.defectMembers(level, parent.id, rebelId, c.group, leaderId, extras, staging);
            if (leaderId != null) allDefectors.add(leaderId);
            allDefectors.addAll(extras);
            data.setCooldown(c.center, now + VRConfig.COMMON.REBELLION_COOLDOWN_TICKS.get());
            announce(level, parent.id, c.center, c.score, c.reason);
        }

        AttackGroupManager.deployAsAttackers(level, rebelId, allDefectors, ring.center);
        AssaultManager.recordAttack(rebelId, parent.id, now);
        VillageAnnouncer.announceAttack(level, rebelId, parent.id, ring.center);
    }

    // ===================================================================== Rebellion core
    /** A satellite that cleared the config bars, collected up-front so the best-scoring one can be
     *  targeted and all qualifying satellites rebel together in one war. */
    private static final class Candidate {
        final BlockPos center;
        final NPCGroup group;
        final int garrison;
        final double score;
        final int extra;
        final String reason;
        Candidate(BlockPos center, NPCGroup group, int garrison, double score, int extra, String reason) {
            this.center = center; this.group = group; this.garrison = garrison;
            this.score = score; this.extra = extra; this.reason = reason;
        }
    }

    /** The extra soldiers that follow the leader: {@code fraction} of the non-leader garrison,
     *  rounded and clamped to {@code [0, garrison-1]}. */
    private static int computeExtra(double fraction, int garrison) {
        int extra = (int) Math.round(fraction * (garrison - 1));
        if (extra < 0) extra = 0;
        if (extra > garrison - 1) extra = garrison - 1;
        return extra;
    }

    /**
     * Forces a rebellion at the village group nearest {@code origin}, skipping the score, threshold,
     * minimum-garrison and cooldown bars. {@code fraction} is the share of the garrison that rebels,
     * leader included: {@code extra = round(fraction × garrison) - 1}, clamped to
     * {@code [0, garrison-1]}. Runs the same {@link #beginRebellion} as the natural roll.
     *
     * <p>Returns a feedback message either way: an error if disabled or no qualifying village is
     * found, otherwise a confirmation naming the village it was staged against.
     */
    public static String forceRebellion(ServerLevel level, BlockPos origin, double fraction) {
        if (!VRConfig.COMMON.REBELLION_ENABLED.get()) {
            return "Rebellions are disabled in the config (rebellion.enabled).";
        }
        NPCGroup group = null;
        String pid = null;
        BlockPos bestCenter = null;
        double bestSq = Double.MAX_VALUE; // squared 3-D distance
        for (NPCGroup g : VillageNPCGroupManager.getAllGroups(level).values()) {
            if (g == null || g.isAttackGroup || g.patrolCenter == null || g.groupID == null) continue;
            int idx = g.groupID.lastIndexOf("_center_");
            if (idx <= 0) continue;
            String fid = g.groupID.substring(0, idx);
            if (!VillageFactionManager.isAiVillageFaction(fid)) continue;
            if (fid.startsWith(REBEL_PREFIX)) continue;
            double d = g.patrolCenter.m_123331_(origin);
            if (d < bestSq) { bestSq = d; group = g; pid = fid; bestCenter = g.patrolCenter; }
        }
        if (group == null || pid == null || bestCenter == null) {
            return "No valid village found near you.";
        }
        VillageFaction bestFaction = VillageFactionManager.getFaction(pid);
        if (bestFaction == null) {
            return "The village group '" + pid + "' @ " + bestCenter.m_123341_() + "," + bestCenter.m_123343_() + " has no registered faction.";
        }
        // Refuse a second rebellion against an already-rebelling (parent) village — do nothing.
        if (factionsWithActiveRebellion.contains(pid) || pendingRebellions.containsKey(pid) || hasActiveRebelFor(pid)) {
            return "Faction '" + pid + "' already has an ongoing rebellion.";
        }

        if (group.leader == null) VillageNPCGroupManager.ensureLeader(level, group);
        if (group.leader == null) {
            return "The nearest village ('" + pid + "' @ " + bestCenter.m_123341_() + "," + bestCenter.m_123343_() + ") has no loaded members to elect a leader to rebel.";
        }
        int garrison = VillageNPCGroupManager.pruneAndCountMembers(level, group);
        if (garrison <= 1) {
            return "The nearest village has too small a garrison to rebel (" + garrison + ").";
        }

        int target = (int) Math.round(fraction * garrison); // rebels, leader included
        int extra = Math.max(0, Math.min(garrison - 1, target - 1));

        RebellionData rdata = RebellionData.get(level);
        List<Candidate> qualifying = new ArrayList<>();
        qualifying.add(new Candidate(bestCenter, group, garrison, 1.0, extra, "a forced uprising"));
        beginRebellion(level, bestFaction, qualifying, rdata, level.m_46467_());

        return "Rebellion forced for '" + pid + "' @ " + bestCenter.m_123341_() + "," + bestCenter.m_123343_()
                + " — leader + " + extra + " defectors (garrison " + garrison + ").";
    }

    /** Mints the rebel {@link VillageFaction}, keyed by {@code rebelId}, anchored at the staging
     *  spot and avoiding the parent's team colour. Flags it roads-done so no roads are generated for
     *  a rebel camp. {@code null} on mint failure. */
    private static VillageFaction mintRebel(ServerLevel level, String rebelId, BlockPos staging, String parentId) {
        Integer avoidRgb = parentTeamColor(parentId);
        VillageFaction rebel = VillageFactionManager.mintAiFaction(level, rebelId,
                VillageFactionManager.getVillageOwnerName(rebelId), avoidRgb);
        if (rebel == null) return null;
        rebel.center = staging;
        rebel.centerLocked = true;
        rebel.roadsGenerated = true; // a rebel camp never gets roads
        VillageFactionSaveData.get(level).m_77762_();
        return rebel;
    }

    /** The parent recruits-faction's {@code teamColor}, or null — a hint keeping the rebel off-hue. */
    private static Integer parentTeamColor(String parentId) {
        if (FactionEvents.recruitsFactionManager == null) return null;
        RecruitsFaction pf = FactionEvents.recruitsFactionManager.getFactionByStringID(parentId);
        return pf != null ? pf.getTeamColor() : null;
    }

    /** The parent and the rebel are declared ENEMIES of each other via the shared
     *  {@link VRDiplomacy} helper. */
    private static void declareWar(ServerLevel level, String rebelId, String parentId) {
        RecruitsDiplomacyManager diplo = FactionEvents.recruitsDiplomacyManager;
        if (diplo == null) return;
        VRDiplomacy.setSymmetric(diplo, rebelId, parentId, RecruitsDiplomacyManager.DiplomacyStatus.ENEMY, level);
    }

    /**
     * Picks which non-leader members follow the leader: up to {@code extra}, drawing ONLY from the
     * deployable pool of {@link DeployEligibility#filterDeployable}. If fewer than {@code extra} are
     * eligible, only those defect.
     */
    private static List<UUID> pickDefectors(ServerLevel level, NPCGroup group, UUID leaderId, int extra) {
        List<UUID> out = new ArrayList<>();
        if (extra <= 0) return out;
        for (UUID id : DeployEligibility.filterDeployable(level, group.members, leaderId)) {  // deployable pool, in order
            out.add(id);
            if (out.size() >= extra) break;                          // exactly the needed count
        }
        return out;
    }

    /**
     * Per-rebellion deadline: the tick after which a rebel faction is disbanded regardless of how
     * many rebels live. In-memory only.
     */
    private static final Map<String, Long> rebelDeadline = new HashMap<>();

    /**
     * Resolves every unpromoted {@code village_rebel_} faction: one that claimed a village is
     * promoted to hold it; one whose parent is gone, that is wiped out or past its deadline is
     * disbanded; otherwise its idle living rebels are sent against the parent's nearest center.
     */
    private static void reconcile(ServerLevel level) {
        boolean cleanupNeeded = false;
        long now = level.m_46467_();
        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            String id = f.id;
            if (id == null || !id.startsWith(REBEL_PREFIX) || promotedRebels.contains(id)) continue;
            String parentId = parentOf(id);
            List<BlockPos> claimed = VillageClaimIntegration.getCentersForFaction(level, id);
            if (claimed != null && !claimed.isEmpty()) {
                promoteRebel(level, f, claimed.get(0));
                promotedRebels.add(id);
                factionsWithActiveRebellion.remove(parentId);
                rebelDeadline.remove(id);
                continue;
            }
            Long deadline = rebelDeadline.get(id);
            if (deadline == null) {
                deadline = now + BATTLE_WINDOW;
                rebelDeadline.put(id, deadline);
            }
            VillageFaction parent = VillageFactionManager.getFaction(parentId);
            boolean wiped = rebelWipedOut(level, f) && !com.example.villagerecruits.battles.BattleData.isEngaged(id);
            if (parent != null && now <= deadline && !wiped) {
                List<UUID> idle = new ArrayList<>();
                BlockPos origin = f.center;
                for (UUID uuid : new ArrayList<>(f.recruits)) {
                    Entity e = level.m_8791_(uuid);
                    if (e instanceof AbstractRecruitEntity r
                            && r.m_6084_() && !r.m_213877_() && !r.getPersistentData().m_128471_("VR_Attacker")) {
                        idle.add(uuid);
                        if (origin == null) origin = r.m_20183_();
                    }
                }
                if (idle.isEmpty()) continue;
                BlockPos target = VillageFactionManager.getNearestCenterOfFaction(level, parent, origin);
                if (target != null) AttackGroupManager.deployAsAttackers(level, id, idle, target);
                continue;
            }
            disband(level, f);
            factionsWithActiveRebellion.remove(parentId);
            rebelDeadline.remove(id);
            cleanupNeeded = true;
        }
        if (cleanupNeeded) VillageFactionManager.cleanupEmptyFactions(level);
    }

    /** True when the rebel has no recruits, or every loaded one is dead or removed; an unloaded
     *  rebel counts as alive. */
    private static boolean rebelWipedOut(ServerLevel level, VillageFaction rebel) {
        if (rebel.recruits.isEmpty()) return true;
        for (UUID uuid : rebel.recruits) {
            Entity e = level.m_8791_(uuid);
            if (e == null) return false;
            if (e instanceof AbstractRecruitEntity r && r.m_6084_() && !r.m_213877_()) return false;
        }
        return true;
    }

    /** Moves the rebel's home center to the village it claimed. */
    private static void promoteRebel(ServerLevel level, VillageFaction rebel, BlockPos realCenter) {
        rebel.center = realCenter;
        rebel.centerLocked = true;
        if (rebel.additionalCenters != null) rebel.additionalCenters.remove(realCenter);
        VillageFactionSaveData.get(level).m_77762_();
    }

    /** Disbands a spent rebel: removes every loaded rebel from the world, drops its scoreboard team
     *  and recruitsFactionManager entry, and clears its centers and roster. */
    private static void disband(ServerLevel level, VillageFaction rebel) {
        String id = rebel.id;
        for (UUID uuid : new ArrayList<>(rebel.recruits)) {
            VillageNPCGroupManager.removeFromAllGroups(level, uuid);   // drop them from the rebel group/squad
            Entity e = level.m_8791_(uuid);
            if (e instanceof AbstractRecruitEntity r) r.m_146870_();   // vanish the rebel unit
        }
        PlayerTeam team = level.m_6188_().m_83489_(id);
        if (team != null) {
            try { level.m_6188_().m_83475_(team); } catch (Throwable ignored) {}
        }
        try {
            FactionEvents.recruitsFactionManager.removeTeam(id);
            FactionEvents.recruitsFactionManager.save(level);
        } catch (Throwable ignored) {}
        rebel.center = null;
        if (rebel.additionalCenters != null) rebel.additionalCenters.clear();
        rebel.recruits.clear();
        VillageFactionSaveData.get(level).m_77762_();
    }

    /**
     * Marks {@code parentId} as having a rebellion in flight so the roll skips it.
     */
    public static void reserveExternalRebellion(String parentId) {
        if (parentId != null) factionsWithActiveRebellion.add(parentId);
    }

    /** Releases a reservation made by {@link #reserveExternalRebellion}. */
    public static void releaseExternalRebellion(String parentId) {
        if (parentId != null) factionsWithActiveRebellion.remove(parentId);
    }

    /** True iff {@code parentId} already has an ongoing or staging rebellion — across every path. */
    public static boolean hasRebellionFor(String parentId) {
        if (parentId == null) return false;
        return factionsWithActiveRebellion.contains(parentId)
            || pendingRebellions.containsKey(parentId)
            || hasActiveRebelFor(parentId);
    }

    /** True iff an unpromoted {@code village_rebel_<parentId>_*} faction is tracked — belt & suspenders
     *  against a second rebellion against the same parent (the gate in {@link #tick}). */
    private static boolean hasActiveRebelFor(String parentId) {
        String needle = REBEL_PREFIX + parentId + "_";
        for (String rebelId : rebelDeadline.keySet()) {
            if (rebelId.startsWith(needle) && !promotedRebels.contains(rebelId)) return true;
        }
        return false;
    }

    /** {@code village_rebel_<parent>_<ts>} → {@code <parent>}: everything after the prefix and before
     *  the final underscore; without such an underscore the whole tail is returned. */
    private static String parentOf(String rebelId) {
        String tail = rebelId.substring(REBEL_PREFIX.length());
        int last = tail.lastIndexOf('_');
        return last > 0 ? tail.substring(0, last) : tail;
    }

    /** Fires the in-world announcement; never lets a throw break the rebellion loop. */
    private static void announce(ServerLevel level, String parentId, BlockPos center, double score, String reason) {
        try {
            VillageAnnouncer.announceRebellion(level, parentId, center, score, reason);
        } catch (Throwable ignored) {}
    }
}
