package com.example.villagerecruits.events;

import com.example.villagerecruits.climb.RecruitClimbManager;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.IRangedRecruit;

import java.util.Comparator;
import java.util.List;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Stops a recruit from dropping one hostile and chasing another without good reason. A recent
 * attacker or a group-assigned enemy may still take over, and otherwise a new target only takes
 * the slot if it is markedly closer and engageable.
 *
 * <p>It also caches the acquisition decision for a recruit without a live target, so the search
 * does not run on every target change.
 *
 * <p>For a target-less recruit two things happen: a still-valid group assignment is held when the
 * new target would be null, and a fresh target is picked with our own acquisition otherwise.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public class RecruitTargetStickiness {

    /** A challenger must be nearer than this fraction of the current target's squared distance to take over. */
    private static final double SWITCH_HYSTERESIS = 0.5D;
    /** Cap on candidates checked per recruit per decision. */
    private static final int MAX_ENGAGE_CHECKS = 8;
    /** Within 4 blocks a target counts as engageable without sight or pathfinding checks. */
    private static final double CLOSE_ENGAGE_SQR = 4.0D * 4.0D;

    /** A cached acquisition decision, expiring every few ticks per recruit. */
    private static final long DECISION_TTL = 15L;
    private static final class Decision { LivingEntity chosen; long expiresAt; }
    private static final WeakHashMap<AbstractRecruitEntity, Decision> DECISIONS = new WeakHashMap<>();

    /**
     * Tracks the last entity that attacked each recruit, so retaliation can override the
     * stickiness guard for a while.
     */
    private static final long RETALIATION_TTL = 100L;
    private static final class Retaliation { LivingEntity attacker; long expiresAt; }
    private static final WeakHashMap<AbstractRecruitEntity, Retaliation> RETALIATIONS = new WeakHashMap<>();

    public static void noteRetaliation(AbstractRecruitEntity recruit, LivingEntity attacker) {
        Retaliation r = new Retaliation();
        r.attacker = attacker;
        r.expiresAt = recruit.m_9236_().m_46467_() + RETALIATION_TTL;
        RETALIATIONS.put(recruit, r);
    }

    private static boolean isRecentAttacker(AbstractRecruitEntity recruit, LivingEntity candidate) {
        Retaliation r = RETALIATIONS.get(recruit);
        if (r != null && r.attacker == candidate && recruit.m_9236_().m_46467_() < r.expiresAt) return true;
        LivingEntity last = recruit.m_21188_();
        return last == candidate && (recruit.f_19797_ - recruit.m_21213_()) <= RETALIATION_TTL;
    }

    /**
     * Enemies assigned to a recruit as part of a group order. While one is in force it wins over
     * the stickiness rules.
     */
    private static final class GroupAssign { LivingEntity enemy; long expiresAt; }
    private static final WeakHashMap<AbstractRecruitEntity, GroupAssign> GROUP_ASSIGNS = new WeakHashMap<>();
    private static final long GROUP_ASSIGN_TTL = 40L;

    public static void noteGroupAssignment(AbstractRecruitEntity recruit, LivingEntity enemy) {
        if (recruit == null || enemy == null) return;
        GroupAssign g = GROUP_ASSIGNS.get(recruit);
        if (g == null) { g = new GroupAssign(); GROUP_ASSIGNS.put(recruit, g); }
        g.enemy = enemy;
        g.expiresAt = recruit.m_9236_().m_46467_() + GROUP_ASSIGN_TTL;
    }

    private static boolean isGroupAssigned(AbstractRecruitEntity recruit, LivingEntity candidate) {
        GroupAssign g = GROUP_ASSIGNS.get(recruit);
        return g != null && g.enemy == candidate && recruit.m_9236_().m_46467_() < g.expiresAt;
    }

    @SubscribeEvent
    public static void onTargetChange(LivingChangeTargetEvent ev) {
        if (!(ev.getEntity() instanceof AbstractRecruitEntity recruit)) return;
        if (recruit.m_9236_().m_5776_()) return;
        // Recruits with a real owner are left to their own targeting.
        if (FactionTargeting.realOwnerOf(recruit) != null) return;
        LivingEntity newT = ev.getNewTarget();
        LivingEntity curT = recruit.m_5448_();

        // A target is being cleared: hold the current one if it is a live, group-assigned enemy.
        if (newT == null) {
            if (curT != null && curT.m_6084_() && !curT.m_213877_()
                    && isGroupAssigned(recruit, curT) && FactionTargeting.isEnemy(recruit, curT)) {
                ev.setNewTarget(curT);
            }
            return;
        }

        // No current target: fresh acquisition. Still gate on reachability so we don't
        // flip to a mob across a wall.
        if (curT == null || !curT.m_6084_() || curT.m_213877_()) {
            if (isRecentAttacker(recruit, newT)) return; // pinned: just hurt by it, let it re-engage
            if (isGroupAssigned(recruit, newT)) return; // group order wins
            ev.setNewTarget(cachedAcquisition(recruit, newT));
            return;
        }
        if (newT == curT) return;

        // With a resolved faction, a current target that is not an enemy is never held.
        String myFaction = FactionTargeting.factionOf(recruit);
        if (myFaction != null && !myFaction.isEmpty() && !FactionTargeting.isEnemy(recruit, curT)) return;

        // A recent attacker may take over unless the current target is one as well.
        if (isRecentAttacker(recruit, newT) && !isRecentAttacker(recruit, curT)) return;

        // A group-assigned enemy may always take over.
        if (isGroupAssigned(recruit, newT)) return;

        // Only switch when the challenger is clearly closer.
        double curDist = recruit.m_20280_(curT);
        double newDist = recruit.m_20280_(newT);
        if (newDist < curDist * SWITCH_HYSTERESIS && canEngage(recruit, newT)) {
            return; // challenger clearly closer and reachable — allow switch
        }

        // Otherwise stick with the current valid target.
        ev.setNewTarget(curT);
    }

    /** Acquisition for a recruit without a live target, cached for {@link #DECISION_TTL} ticks. */
    private static LivingEntity cachedAcquisition(AbstractRecruitEntity recruit, LivingEntity baseTarget) {
        long now = recruit.m_9236_().m_46467_();
        Decision d = DECISIONS.get(recruit);
        if (d != null && now < d.expiresAt) {
            LivingEntity chosen = d.chosen;
            if (chosen == null) return null;
            if (chosen.m_6084_() && !chosen.m_213877_() && stillEngageableCheaply(recruit, chosen)) {
                return chosen;
            }
            // The cached pick is no longer valid: recompute.
        }
        LivingEntity chosen = bestAcquisition(recruit, baseTarget);
        d = new Decision();
        d.chosen = chosen; d.expiresAt = now + DECISION_TTL;
        DECISIONS.put(recruit, d);
        return chosen;
    }

    /**
     * Cheap re-validation for a cached choice: team and faction only, no pathfinding.
     */
    private static boolean stillEngageableCheaply(AbstractRecruitEntity recruit, LivingEntity c) {
        try {
            if (recruit.m_5647_() != null && c.m_5647_() != null
                    && recruit.m_5647_() == c.m_5647_()) return false;
        } catch (Throwable ignored) {}
        String myFaction = FactionTargeting.factionOf(recruit);
        if (myFaction != null && !myFaction.isEmpty()) {
            return FactionTargeting.isEnemy(recruit, c);
        }
        return true; // unresolved faction: accept
    }

    /**
     * Picks the nearest engageable candidate within the base target's distance (plus one block),
     * checking at most {@link #MAX_ENGAGE_CHECKS} candidates.
     */
    private static LivingEntity bestAcquisition(AbstractRecruitEntity recruit, LivingEntity baseTarget) {
        double baseDistSqr = recruit.m_20280_(baseTarget);
        double radius = Math.sqrt(baseDistSqr) + 1.0D;
        String myFaction = FactionTargeting.factionOf(recruit);
        boolean factionResolvable = myFaction != null && !myFaction.isEmpty();

        AABB box = recruit.m_20191_().m_82400_(radius);
        List<LivingEntity> candidates = recruit.m_9236_().m_6443_(LivingEntity.class, box,
                e -> isCandidate(recruit, e, baseTarget, factionResolvable));
        candidates.sort(Comparator.comparingDouble(recruit::m_20280_));

        int checks = 0;
        for (LivingEntity c : candidates) {
            if (checks++ >= MAX_ENGAGE_CHECKS) break;
            if (canEngage(recruit, c)) return c;
        }
        return null;
    }

    /** A live entity this recruit could plausibly fight. */
    private static boolean isCandidate(AbstractRecruitEntity recruit, LivingEntity e, LivingEntity baseTarget,
                                       boolean factionResolvable) {
        if (e == recruit || !e.m_6084_() || e.m_213877_()) return false;
        // Same team is never a candidate.
        try {
            if (recruit.m_5647_() != null && e.m_5647_() != null
                    && recruit.m_5647_() == e.m_5647_()) return false;
        } catch (Throwable ignored) {}
        if (factionResolvable) {
            return FactionTargeting.isEnemy(recruit, e);
        }
        // Faction unresolved: only fall back to mobs of the base target's type.
        return e.m_6095_() == baseTarget.m_6095_();
    }

    /**
     * Close targets always count. Otherwise the recruit needs line of sight, and recruits that
     * are not ranged also need a path to the target.
     */
    public static boolean canEngage(AbstractRecruitEntity recruit, LivingEntity target) {
        if (recruit.m_20280_(target) <= CLOSE_ENGAGE_SQR) return true; // already in arm's reach
        if (!recruit.m_21574_().m_148306_(target)) return false; // needs a line of sight
        if (recruit instanceof IRangedRecruit) return true;
        return isReachable(recruit, target);
    }

    /**
     * Reachability answers are kept per recruit for up to four targets, for a configurable number
     * of ticks. Each answer records where both ends were standing, and is recomputed once either
     * end has moved.
     */
    private static final class Reach {
        static final int SLOTS = 4;
        final int[] id = new int[SLOTS];
        final long[] until = new long[SLOTS];
        final boolean[] value = new boolean[SLOTS];
        final long[] self = new long[SLOTS]; // recruit pos the answer was computed for
        final long[] target = new long[SLOTS]; // target pos the answer was computed for
        int next;
    }
    private static final WeakHashMap<AbstractRecruitEntity, Reach> REACH = new WeakHashMap<>();

    private static boolean isReachable(AbstractRecruitEntity recruit, LivingEntity target) {
        long ttl = VRConfig.COMMON.REACH_CACHE_TICKS.get();
        Reach reach = ttl > 0 ? REACH.get(recruit) : null;
        long now = recruit.m_9236_().m_46467_();
        long self = recruit.m_20183_().m_121878_();
        long aim = target.m_20183_().m_121878_();
        int tid = target.m_19879_();
        if (reach != null) {
            for (int i = 0; i < Reach.SLOTS; i++) {
                if (reach.id[i] == tid && reach.until[i] > now) {
                    if (!moved(reach.self[i], self) && !moved(reach.target[i], aim))
                        return reach.value[i];
                    break; // stale-by-movement: recompute and overwrite this slot
                }
            }
        }
        boolean answer = computeReachable(recruit, target);
        if (ttl > 0) {
            if (reach == null) { reach = new Reach(); REACH.put(recruit, reach); }
            int slot = -1;
            for (int i = 0; i < Reach.SLOTS; i++)
                if (reach.id[i] == tid) { slot = i; break; }
            if (slot < 0) { slot = reach.next; reach.next = (reach.next + 1) % Reach.SLOTS; }
            reach.id[slot] = tid;
            reach.until[slot] = now + ttl;
            reach.value[slot] = answer;
            reach.self[slot] = self;
            reach.target[slot] = aim;
        }
        return answer;
    }

    /**
     * A cached answer is void once either end has moved more than 3 blocks from where it was
     * computed.
     */
    private static boolean moved(long was, long now) {
        if (was == now) return false;
        BlockPos a = BlockPos.m_122022_(was);
        BlockPos b = BlockPos.m_122022_(now);
        return a.m_123331_(b) > 3.0 * 3.0;
    }

    private static boolean computeReachable(AbstractRecruitEntity recruit, LivingEntity target) {
        try {
            Path p = recruit.m_21573_().m_6570_(target, 0);
            if (p == null) return false;
            if (p.m_77403_()) return true; // full path to the target's current tile
            // Partial path: reachable only if the recruit can climb on from where it ends.
            return RecruitClimbManager.canClimbFromPathEnd(recruit, p, target);
        } catch (Throwable ignore) {
            return true; // pathfinder problems must not disarm an otherwise-valid fight
        }
    }
}
