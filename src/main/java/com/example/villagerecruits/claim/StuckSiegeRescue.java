/*
 * Finds siege fighters that have gone too long without fighting the other side and teleports them
 * as a group to a rally point, both for the claim owner's defenders and for hostile attackers. Two
 * entry points feed the same logic. The siege tick event scans one claim with scan, while the
 * server-tick fallback walks every watched contest with scanContest. Both sort nearby entities
 * into a Combatants bundle by scoreboard team, faction relation and persistent flags. Candidates
 * then pass through isRipe, whose counters in STATES are shared by both paths, and ripe fighters
 * go to rescueTogether.
 */
package com.example.villagerecruits.claim;

import com.example.villagerecruits.battles.CombatHighlight;
import com.example.villagerecruits.battles.SiegeWatch;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.food.FoodRetreat;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.example.villagerecruits.npcgroups.VillagePatrolRoads;
import com.example.villagerecruits.npcgroups.VillageRecallManager;
import com.example.villagerecruits.tanks.TankManager;
import com.example.villagerecruits.util.RecruitCombatActivity;
import com.example.villagerecruits.util.VRSpawn;
import com.example.villagerecruits.util.VRTeleport;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.SiegeEvent;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.util.ClaimUtil;
import com.talhanation.recruits.world.RecruitsClaim;
import com.talhanation.recruits.world.RecruitsDiplomacyManager;
import com.talhanation.recruits.world.RecruitsFactionManager;
import com.talhanation.workers.entities.AbstractWorkerEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.Team;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Stuck-siege rescue, both sides. Runs from {@code SiegeEvent.Tick} and from a server-tick fallback over the
 * {@link SiegeWatch} contests.
 *
 * <p>A fighter counts as engaged while its recent recorded combat opponent ({@link RecruitCombatActivity}) is
 * one of the other side. If a candidate is not engaged for longer than its {@code SIEGE_STUCK_*_TIMEOUT} while
 * opponents remain, it is flagged stuck, forgotten, and regrouped at the objective: the claim centre for
 * defenders, the captured attack road/bridge (or a spot next to the nearest defender) for attackers.
 */
@Mod.EventBusSubscriber(modid = "village_recruits", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class StuckSiegeRescue {
    /** How often (ticks) a candidate is sampled; each non-engaged sample adds this much toward the timeout. */
    private static final int SAMPLE_INTERVAL = 100;
    /**
     * Per-recruit sampling bookkeeping. An entry lives until the fighter turns ripe, reset clears
     * the map, or the recruit is collected.
     */
    private final static class State {
        /**
         * Ticks credited as not engaged. It grows in steps of SAMPLE_INTERVAL and is zeroed
         * whenever the fighter is seen fighting a foe.
         */
        int unreachableTicks;
        /**
         * Long.MIN_VALUE marks a fighter that has never been sampled, so its first call always
         * passes the interval gate.
         */
        long lastEvaluationTick = Long.MIN_VALUE;
    }
    /** Weak keys: despawned/converted recruits drop out of the rescue bookkeeping on GC. */
    private static final WeakHashMap<AbstractRecruitEntity, State> STATES = new WeakHashMap<>();
    /**
     * Search radius for the owner's village group around the claim's centre block, used by both
     * scans and by recallStragglers.
     */
    private static final double GARRISON_RADIUS = 64.0;
    /**
     * Half-width of the cube searched around the centre for flagged attackers, and in scanContest
     * for every combatant.
     */
    private static final double ATTACKER_APPROACH_RADIUS = 192.0;
    /**
     * 48 blocks squared, i.e. 2304, compared against horizontal distance only in targetsCenter.
     */
    private static final double TARGET_CENTER_TOLERANCE_SQ = 48.0 * 48.0;

    private StuckSiegeRescue() { }

    /**
     * Drops every fighter's counter, so all timeouts start again from zero on the next sample.
     */
    public static void reset() {
        STATES.clear();
    }

    /**
     * Duration in ticks passed both to the defenders' glow effect and to
     * TankManager.highlightVehicles.
     */
    private static final int HIGHLIGHT_TICKS = 60; // refreshed on every siege Tick

    /**
     * Server-tick fallback: enumerates the SiegeWatch snapshot instead of relying on the SiegeEvent.Tick path,
     * with the same per-fighter sampling gate.
     */
    public static void tickApproachFallback(ServerLevel level) {
        boolean rescueAttackers = VRConfig.COMMON.SIEGE_STUCK_ATTACKER_RESCUE.get();
        boolean rescueDefenders = VRConfig.COMMON.SIEGE_STUCK_DEFENDER_RESCUE.get();
        // With both rescue switches off there is nothing to do, so the contest scans are skipped
        // entirely.
        if (level == null || (!rescueAttackers && !rescueDefenders)) return;
        // The same tick value goes to every isRipe call in this pass, so all fighters are gated
        // against one clock.
        long now = level.m_46467_();
        for (SiegeWatch.Contest contest : SiegeWatch.all()) {
            // A contest without a centre or a defending faction cannot be scanned, so it is
            // skipped rather than ending the whole loop.
            if (contest == null || contest.center == null || contest.defenderFactionId == null) continue;
            Combatants c = scanContest(level, contest.center, contest.defenderFactionId);
            // Defenders are judged only while attackers remain; with none, isRipe is not called
            // and their counters stay frozen.
            if (rescueDefenders && !c.defenders.isEmpty() && !c.attackers.isEmpty()) {
                Set<UUID> attackerIds = idsOf(c.attackers);
                int timeout = VRConfig.COMMON.SIEGE_STUCK_DEFENDER_TIMEOUT.get();
                List<AbstractRecruitEntity> ripe = new ArrayList<>();
                for (AbstractRecruitEntity defender : c.defenders) {
                    if (isRipe(level, defender, c.attackers, attackerIds, timeout, now)) ripe.add(defender);
                }
                rescueTogether(level, ripe, contest.center, null, true);
            }
            if (rescueAttackers && !c.stuckableAttackers.isEmpty()) {
                List<LivingEntity> prey = c.defenders.isEmpty() ? c.defendingPlayers : new ArrayList<>(c.defenders);
                // With neither recruit defenders nor defending players, attackers cannot be
                // judged, so this contest is done.
                if (prey.isEmpty()) continue;
                Set<UUID> defenderIds = idsOf(c.defenders);
                // A hit on a player defender also counts as engagement, even when the prey list
                // holds only the recruit defenders.
                defenderIds.addAll(idsOf(c.defendingPlayers));
                int timeout = VRConfig.COMMON.SIEGE_STUCK_ATTACKER_TIMEOUT.get();
                List<AbstractRecruitEntity> ripe = new ArrayList<>();
                for (AbstractRecruitEntity attacker : c.stuckableAttackers) {
                    if (isRipe(level, attacker, prey, defenderIds, timeout, now)) ripe.add(attacker);
                }
                if (ripe.isEmpty()) continue;
                // The focus is the prey closest to the first ripe attacker. It is non-null here
                // because prey is not empty.
                LivingEntity focus = nearest(ripe.get(0), prey);
                rescueTogether(level, ripe, attackerAnchor(level, ripe, focus), focus, false);
            }
        }
    }

    @SubscribeEvent
    public static void onSiegeTick(SiegeEvent.Tick event) {
        RecruitsClaim claim = event.getClaim();
        ServerLevel level = event.getLevel();
        if (claim == null || level == null) return;
        // Highlight the contested claim centre while the siege runs.
        if (claim.getCenter() != null) {
            // Runs before the config and owner checks, so the highlight shows even with both
            // rescues turned off.
            CombatHighlight.around(level, claim.getCenter().m_151394_(level.m_5736_()));
        }
        boolean rescueDefenders = VRConfig.COMMON.SIEGE_STUCK_DEFENDER_RESCUE.get();
        boolean rescueAttackers = VRConfig.COMMON.SIEGE_STUCK_ATTACKER_RESCUE.get();
        if (!rescueDefenders && !rescueAttackers) return;
        String ownerId = claim.getOwnerFactionStringID();
        if (ownerId == null) return;

        Combatants c = scan(level, claim, ownerId);
        // Returning here also skips the glow and straggler recall, so those run only while at
        // least one enemy is inside or approaching.
        if (c.attackers.isEmpty()) return; // no attackers left
        long now = level.m_46467_();

        // If only a handful of defenders remain, make them (and the owner's vehicles) glow.
        BlockPos siegeCenter = claim.getCenter() == null ? null : claim.getCenter().m_151394_(level.m_5736_());
        highlightLastDefenders(c, level, claim, ownerId);
        // Runs on every siege tick; VillageRecallManager receives now and SAMPLE_INTERVAL to pace
        // itself.
        recallStragglers(level, claim, c, now);

        if (rescueDefenders) {
            // Defenders not engaged with an attacker for too long regroup at the claim centre.
            Set<UUID> attackerIds = idsOf(c.attackers);
            int timeout = VRConfig.COMMON.SIEGE_STUCK_DEFENDER_TIMEOUT.get();
            List<AbstractRecruitEntity> ripe = new ArrayList<>();
            for (AbstractRecruitEntity defender : c.defenders) {
                if (isRipe(level, defender, c.attackers, attackerIds, timeout, now)) ripe.add(defender);
            }
            // siegeCenter is null when the claim has no centre, which makes rescueTogether do
            // nothing.
            rescueTogether(level, ripe, siegeCenter, null, /*defenders*/true);
        }

        if (rescueAttackers && !c.stuckableAttackers.isEmpty()) {
            // Recruit defenders first; fall back to defending players when there are no recruit defenders.
            List<LivingEntity> prey = c.defenders.isEmpty() ? c.defendingPlayers : new ArrayList<>(c.defenders);
            // The return ends the handler, and the attacker block is its last step, so nothing
            // else is skipped.
            if (prey.isEmpty()) return; // nobody left to fight
            Set<UUID> defenderIds = idsOf(c.defenders);
            defenderIds.addAll(idsOf(c.defendingPlayers));
            int timeout = VRConfig.COMMON.SIEGE_STUCK_ATTACKER_TIMEOUT.get();
            List<AbstractRecruitEntity> ripe = new ArrayList<>();
            for (AbstractRecruitEntity attacker : c.stuckableAttackers) {
                if (isRipe(level, attacker, prey, defenderIds, timeout, now)) ripe.add(attacker);
            }
            if (ripe.isEmpty()) return;
            LivingEntity focus = nearest(ripe.get(0), prey);
            rescueTogether(level, ripe, attackerAnchor(level, ripe, focus), focus, /*defenders*/false);
        }
    }

    /** Pull a stuck party together at {@code anchor} and point all of them at {@code focus}. A null anchor is a
     *  no-op. */
    private static void rescueTogether(ServerLevel level, List<AbstractRecruitEntity> ripe, BlockPos anchor,
                                       LivingEntity focus, boolean defenders) {
        if (ripe.isEmpty() || anchor == null) return;
        // Index i picks a separate slot around the anchor so fighters land apart; a null slot
        // falls back to the anchor itself.
        for (int i = 0; i < ripe.size(); i++) {
            AbstractRecruitEntity fighter = ripe.get(i);
            BlockPos spot = VRSpawn.partySpot(level, anchor, i, 3.0);
            if (spot == null) spot = anchor; // fall back to the anchor itself
            // Adding 0.5 to x and z puts the fighter in the middle of the block rather than on its
            // corner.
            VRTeleport.hardTeleport(level, fighter, spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5);
            // Defenders get a null focus, which clears their target, while attackers all get the
            // same prey.
            fighter.m_6710_(focus);
        }
        if (VillageFactionManager.DEBUG) {
            System.out.println("[VR STUCK-SIEGE] " + (defenders ? "garrison" : "assault") + " x" + ripe.size()
                    + " unreachable -> regrouped @ " + anchor);
        }
    }

    /** Attack rally point: the road/bridge nearest the captured attack centre; otherwise a spot next to
     *  {@code focus}. */
    private static BlockPos attackerAnchor(ServerLevel level, List<AbstractRecruitEntity> ripe, LivingEntity focus) {
        AbstractRecruitEntity lead = ripe.get(0);
        CompoundTag pd = lead.getPersistentData();
        // Only the X key is checked. The stored centre of the first ripe attacker decides the
        // anchor for the whole party.
        if (pd.m_128441_("VR_AttackCX")) {
            BlockPos center = new BlockPos(pd.m_128451_("VR_AttackCX"),
                    pd.m_128451_("VR_AttackCY"), pd.m_128451_("VR_AttackCZ"));
            BlockPos road = VillagePatrolRoads.nearestRoadOrBridge(level, center, lead.m_20183_(), 160.0, 12.0);
            if (road != null) return road;
        }
        // Without a road and without a focus there is no rally point, and rescueTogether then
        // leaves the attackers where they are.
        if (focus == null) return null;
        // A random angle spreads repeated rescues around the focus instead of stacking them on one
        // side.
        BlockPos spot = VRSpawn.deploySpotAround(level, focus.m_20183_(), 2.0, level.f_46441_.m_188500_() * Math.PI * 2.0);
        return spot != null ? spot : focus.m_20183_();
    }

    /**
     * Samples a fighter at most once per SAMPLE_INTERVAL. A recent opponent among {@code foeIds} resets its
     * count; otherwise, while any foe remains, each sample adds SAMPLE_INTERVAL. True once the count reaches
     * {@code timeout}, at which point the fighter's state is forgotten.
     */
    private static boolean isRipe(ServerLevel level, AbstractRecruitEntity fighter,
                                  List<? extends LivingEntity> foes, Set<UUID> foeIds,
                                  int timeout, long now) {
        State state = STATES.computeIfAbsent(fighter, k -> new State());
        // The gate passes when the fighter was never sampled, when at least SAMPLE_INTERVAL ticks
        // have passed, or when now is earlier than the last sample. Example: after a sample at
        // 1000, a call at 1050 returns false and a call at 1100 samples again.
        if (state.lastEvaluationTick != Long.MIN_VALUE && now >= state.lastEvaluationTick
                && now - state.lastEvaluationTick < SAMPLE_INTERVAL) return false;
        state.lastEvaluationTick = now;
        // Engagement means an opponent recorded within the last SAMPLE_INTERVAL ticks that belongs
        // to the other side; fighting anyone else still counts as idle.
        UUID opponent = RecruitCombatActivity.recentOpponent(fighter, now, SAMPLE_INTERVAL);
        if (opponent != null && foeIds.contains(opponent)) {
            state.unreachableTicks = 0; // genuinely fighting
            return false;
        }
        // An empty foe list neither adds to nor clears the count, so progress is kept until foes
        // reappear.
        if (nearest(fighter, foes) == null) return false; // every enemy gone
        state.unreachableTicks += SAMPLE_INTERVAL;
        // Example with a timeout of 600: samples at ticks 0, 100, …, 500 raise the count from 100
        // up to 600, so the sixth idle sample returns true. A timeout of 0 or less fires on the
        // first idle sample.
        if (state.unreachableTicks < timeout) return false;
        // Removing the entry makes a rescued fighter start a fresh count, so it is not teleported
        // again on its next sample.
        STATES.remove(fighter);
        return true;
    }

    /**
     * Returns the candidate at the smallest squared distance, the first one on ties, and null for
     * an empty list.
     */
    private static LivingEntity nearest(LivingEntity from, List<? extends LivingEntity> candidates) {
        LivingEntity best = null;
        double bestSq = Double.MAX_VALUE;
        for (LivingEntity e : candidates) {
            double d = from.m_20280_(e);
            if (d < bestSq) { bestSq = d; best = e; }
        }
        return best;
    }

    /**
     * Duplicates in the list collapse into one id.
     */
    private static Set<UUID> idsOf(List<? extends LivingEntity> entities) {
        Set<UUID> out = new HashSet<>();
        for (LivingEntity e : entities) out.add(e.m_20148_());
        return out;
    }

    /**
     * Result of one scan. attackers holds every hostile combatant, stuckableAttackers the subset
     * that may be teleported, defenders the owner's soldier recruits and defendingPlayers the
     * owner's players.
     */
    private static final class Combatants {
        final List<LivingEntity> attackers = new ArrayList<>();
        final List<AbstractRecruitEntity> stuckableAttackers = new ArrayList<>();
        final List<AbstractRecruitEntity> defenders = new ArrayList<>();
        final List<LivingEntity> defendingPlayers = new ArrayList<>();
    }

    private static void highlightLastDefenders(Combatants c, ServerLevel level, RecruitsClaim claim, String ownerId) {
        if (!VRConfig.COMMON.SIEGE_HIGHLIGHT_LAST_DEFENDERS.get()) return;
        int below = VRConfig.COMMON.SIEGE_HIGHLIGHT_BELOW.get();
        // Example with a limit of 3: two defenders glow and four do not. None glow once every
        // defender is gone or when the limit is 0 or less.
        if (below <= 0 || c.defenders.isEmpty() || c.defenders.size() > below) return;
        for (AbstractRecruitEntity defender : c.defenders) {
            if (defender == null || !defender.m_6084_()) continue;
            // Amplifier 0, not ambient, no particles, icon shown.
            defender.m_7292_(new MobEffectInstance(MobEffects.f_19619_, HIGHLIGHT_TICKS, 0, false, false, true));
        }
        BlockPos centre = claim.getCenter() == null ? null : claim.getCenter().m_151394_(level.m_5736_());
        if (centre != null) {
            // The owner's vehicles within the garrison defence radius get the same highlight
            // duration.
            TankManager.highlightVehicles(level, ownerId, centre,
                    VRConfig.COMMON.GARRISON_DEFENSE_RADIUS.get(), HIGHLIGHT_TICKS);
        }
    }

    private static void recallStragglers(ServerLevel level, RecruitsClaim claim, Combatants c, long now) {
        if (c.defenders.isEmpty()) return;
        ChunkPos center = claim.getCenter();
        if (center == null) return;
        // Middle block of the centre chunk at height 64; chunk (3, -2) gives (56, 64, -24).
        BlockPos centerPos = new BlockPos(center.f_45578_ * 16 + 8, 64, center.f_45579_ * 16 + 8);
        String ownerId = claim.getOwnerFactionStringID();
        VillageNPCGroupManager.NPCGroup group = ownerId == null ? null : VillageNPCGroupManager.findVillageGroupNear(level, ownerId, centerPos, GARRISON_RADIUS);
        // The owner's village group patrol centre is preferred as the recall point. The chunk
        // middle is used when there is no group or it has no patrol centre.
        BlockPos anchor = group != null && group.patrolCenter != null ? group.patrolCenter : centerPos;
        VillageRecallManager.recallStragglers(level, anchor, c.defenders,
                VRConfig.COMMON.SIEGE_RECALL_STRAGGLERS_BELOW.get(),
                VRConfig.COMMON.SIEGE_RECALL_STRAGGLER_DISTANCE.get(), now, SAMPLE_INTERVAL);
    }

    private static Combatants scan(ServerLevel level, RecruitsClaim claim, String ownerId) {
        Combatants c = new Combatants();
        RecruitsFactionManager factions = FactionEvents.recruitsFactionManager;
        RecruitsDiplomacyManager diplo = FactionEvents.recruitsDiplomacyManager;
        if (factions == null || diplo == null) return c;
        // Ids already listed as defenders, so a garrison member also found inside the claim is not
        // listed twice.
        Set<UUID> seenDefenders = new HashSet<>();
        Set<UUID> seenAttackers = new HashSet<>();
        ChunkPos center = claim.getCenter();
        if (center != null) {
            BlockPos centerPos = new BlockPos(center.f_45578_ * 16 + 8, 64, center.f_45579_ * 16 + 8);
            VillageNPCGroupManager.NPCGroup garrison = VillageNPCGroupManager.findVillageGroupNear(level, ownerId, centerPos, GARRISON_RADIUS);
            if (garrison != null) {
                // Garrison members are looked up by id and count as defenders even when they stand
                // outside the claim; ids that do not resolve to a recruit are skipped.
                for (UUID id : garrison.members) {
                    if (level.m_8791_(id) instanceof AbstractRecruitEntity r
                            && isDefending(r) && seenDefenders.add(id)) c.defenders.add(r);
                }
            }
        }
        for (LivingEntity e : ClaimUtil.getLivingEntitiesInClaim(level, claim, LivingEntity::m_6084_)) {
            // Creative and spectator players are counted on neither side.
            if (!isCombatant(e) || e instanceof Player p && (p.m_7500_() || p.m_5833_())) continue;
            Team team = e.m_5647_();
            if (team == null) continue;
            String teamName = team.m_5758_();
            // The scoreboard team name serves as the faction id, so only entities on a team can be
            // sorted.
            if (teamName.equals(ownerId)) {
                if (e instanceof Player) c.defendingPlayers.add(e);
                else if (e instanceof AbstractRecruitEntity r && isDefending(r)
                        && seenDefenders.add(r.m_20148_())) c.defenders.add(r);
            } else if (factions.getFactionByStringID(teamName) != null
                    && diplo.getRelation(teamName, ownerId) == RecruitsDiplomacyManager.DiplomacyStatus.ENEMY) {
                // Any living enemy inside the claim counts as an attacker, including players and
                // unflagged recruits. Only recruits flagged VR_Attacker may be rescued, and
                // retreating ones are not filtered out in this pass.
                c.attackers.add(e);
                seenAttackers.add(e.m_20148_());
                if (e instanceof AbstractRecruitEntity r && r.getPersistentData().m_128471_("VR_Attacker")) {
                    c.stuckableAttackers.add(r);
                }
            }
        }

        // This third pass reaches recruits still outside the claim that carry an attack order for
        // this centre, so an assault stuck on its way in is noticed.
        if (center != null) {
            BlockPos siegeCenter = center.m_151394_(level.m_5736_());
            AABB approach = new AABB(siegeCenter).m_82400_(ATTACKER_APPROACH_RADIUS);
            for (AbstractRecruitEntity r : level.m_6443_(AbstractRecruitEntity.class, approach,
                    StuckSiegeRescue::targetsActiveSiege)) {
                // seenAttackers skips recruits already taken in the claim pass; the centre check
                // drops those sent against a different target.
                if (!seenAttackers.add(r.m_20148_()) || !targetsCenter(r, siegeCenter)) continue;
                Team team = r.m_5647_();
                if (team == null) continue;
                String teamName = team.m_5758_();
                if (factions.getFactionByStringID(teamName) == null
                        || diplo.getRelation(teamName, ownerId) != RecruitsDiplomacyManager.DiplomacyStatus.ENEMY) continue;
                c.attackers.add(r);
                // A recruit on food retreat still counts as an attacker, which keeps defenders
                // being judged, but it is never teleported.
                if (FoodRetreat.isRetreating(r)) continue;
                c.stuckableAttackers.add(r);
            }
        }
        return c;
    }

    private static Combatants scanContest(ServerLevel level, BlockPos center, String ownerId) {
        Combatants c = new Combatants();
        RecruitsFactionManager factions = FactionEvents.recruitsFactionManager;
        RecruitsDiplomacyManager diplo = FactionEvents.recruitsDiplomacyManager;
        if (factions == null || diplo == null) return c;
        Set<UUID> seenDefenders = new HashSet<>();
        Set<UUID> seenAttackers = new HashSet<>();
        VillageNPCGroupManager.NPCGroup garrison = VillageNPCGroupManager.findVillageGroupNear(level, ownerId, center, GARRISON_RADIUS);
        if (garrison != null) {
            for (UUID id : garrison.members) {
                if (level.m_8791_(id) instanceof AbstractRecruitEntity r
                        && isDefending(r) && seenDefenders.add(id)) c.defenders.add(r);
            }
        }
        // Owner-team entities farther than 120 blocks from the centre (14400 squared) are ignored,
        // even though the box reaches 192.
        double defenderRangeSq = 120.0 * 120.0;
        AABB area = new AABB(center).m_82400_(ATTACKER_APPROACH_RADIUS);
        for (LivingEntity e : level.m_6443_(LivingEntity.class, area,
                entity -> entity.m_6084_() && isCombatant(entity))) {
            if (e instanceof Player p && (p.m_7500_() || p.m_5833_())) continue;
            Team team = e.m_5647_();
            if (team == null) continue;
            String teamName = team.m_5758_();
            if (teamName.equals(ownerId)) {
                if (e.m_20183_().m_123331_(center) > defenderRangeSq) continue;
                if (e instanceof Player) c.defendingPlayers.add(e);
                else if (e instanceof AbstractRecruitEntity r && isDefending(r)
                        && seenDefenders.add(r.m_20148_())) c.defenders.add(r);
            } else if (e instanceof AbstractRecruitEntity r && targetsActiveSiege(r)
                    && targetsCenter(r, center) && seenAttackers.add(r.m_20148_())
                    && factions.getFactionByStringID(teamName) != null
                    && diplo.getRelation(teamName, ownerId) == RecruitsDiplomacyManager.DiplomacyStatus.ENEMY) {
                // Unlike scan, players and unflagged recruits never count as attackers here, so a
                // contest with only enemy players yields no attackers.
                c.attackers.add(r);
                if (!FoodRetreat.isRetreating(r)) c.stuckableAttackers.add(r);
            }
        }
        return c;
    }

    private static boolean targetsActiveSiege(AbstractRecruitEntity r) {
        // Workers are excluded, and the attack centre must have both X and Z keys because
        // targetsCenter reads them.
        return r != null && r.m_6084_() && !r.m_213877_() && !(r instanceof AbstractWorkerEntity)
                && r.getPersistentData().m_128471_("VR_Attacker")
                && r.getPersistentData().m_128441_("VR_AttackCX")
                && r.getPersistentData().m_128441_("VR_AttackCZ");
    }

    private static boolean targetsCenter(AbstractRecruitEntity r, BlockPos center) {
        // Example: a stored centre of (100, 0) against a centre at (130, 30) gives 900 + 900 =
        // 1800, within 2304, so it matches. Y is ignored.
        double dx = r.getPersistentData().m_128451_("VR_AttackCX") - center.m_123341_();
        double dz = r.getPersistentData().m_128451_("VR_AttackCZ") - center.m_123343_();
        return dx * dx + dz * dz <= TARGET_CENTER_TOLERANCE_SQ;
    }

    private static boolean isCombatant(LivingEntity e) {
        // Workers are excluded here, while every other recruit and every player passes.
        return (e instanceof AbstractRecruitEntity && !(e instanceof AbstractWorkerEntity)) || e instanceof Player;
    }
    private static boolean isDefending(AbstractRecruitEntity r) {
        // A recruit flagged as an attacker never defends, even on the owner's team, and
        // non-soldier recruits are left out.
        return r.m_6084_() && !r.m_213877_() && !r.getPersistentData().m_128471_("VR_Attacker") && !VillageNPCGroupManager.isNonSoldierRecruit(r);
    }
}
