/*
 * Runs scout missions kept in the shared IntelData.MISSIONS list. On each call, tick drops
 * missions that have ended or whose party was wiped out, and lets advance move every other mission
 * one step. A party first marches to an observation point near the target, surveys it there, then
 * returns to its home settlement. If that home is lost, it heads for the faction's nearest
 * settlement instead, and finishHome disbands it on arrival. Nearby enemy armies, low provisions,
 * a vanished target or the deadline turn a march back early, and a returning party whose home is
 * held by an enemy at war can be drawn into a field army battle.
 */
package com.example.villagerecruits.intel;

import com.example.villagerecruits.battles.Battle;
import com.example.villagerecruits.battles.BattleManager;
import com.example.villagerecruits.claim.PlayerClaimRules;
import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.contracts.Contract;
import com.example.villagerecruits.data.FieldArmyData;
import com.example.villagerecruits.diplomacy.LeaderInteractionManager;
import com.example.villagerecruits.economy.AbstractRecruit;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.events.AttackGoalEvents;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.faction.VillageTravelDestination;
import com.example.villagerecruits.fog.FogAccess;
import com.example.villagerecruits.network.VRQueries;
import com.example.villagerecruits.npcgroups.FieldArmyManager;
import com.example.villagerecruits.party.MarchingProvisions;
import com.example.villagerecruits.party.PartyMuster;
import com.example.villagerecruits.world.PlayerSimulationRange;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.world.RecruitsClaim;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.levelgen.Heightmap;

public final class ScoutMissionManager {

    public static final int INTERVAL_TICKS = 20;
    /** Radius surveyed around the target settlement when the scouts report. */
    private static final double LOCAL_RADIUS = 120.0;
    /** Distance at which a walking party counts as having reached its leg's end. */
    private static final double ARRIVE_RADIUS = 10.0;
    /**
     * Persistent flag set once mark has multiplied the recruit's speed, so the multiplier is
     * applied once only and unmark divides it out only when it was applied.
     */
    private static final String TAG_SPEED_SET = "VR_ScoutSpeedSet";
        /**
         * Persistent flag set once march has cleared a recruit's follow, hold, rest, aggro and
         * navigation state; later calls only refresh the move target, and unmark removes the flag.
         */
        public static final String TAG_MARCH_READY = "VR_ScoutMarchReady";

    private ScoutMissionManager() {}

    /**
     * Missions in ARRIVED or FAILED are removed both before and after their step, so one that ends
     * inside advance never stays in the list until the next call; dirty gathers every change so
     * IntelData is marked once per call.
     */
    public static void tick(ServerLevel level) {
        if (!VRConfig.COMMON.INTEL_ENABLED.get()) return;
        IntelData.ensureLoaded(level);
        if (IntelData.MISSIONS.isEmpty()) return;
        long now = level.m_46467_();
        boolean dirty = false;
        // An explicit iterator is used because missions are removed during the loop; removing
        // through a for-each would throw ConcurrentModificationException.
        for (var it = IntelData.MISSIONS.iterator(); it.hasNext(); ) {
            var m = it.next();
            if (m.state == ScoutMission.State.ARRIVED || m.state == ScoutMission.State.FAILED) {
                it.remove();
                dirty = true;
                continue;
            }
            // A wiped-out party is failed and removed at once, without taking a step.
            if (m.party.wipedOut(level)) {
                fail(level, m, "was wiped out");
                it.remove();
                dirty = true;
                continue;
            }
            dirty |= advance(level, m, now);
            if (m.state == ScoutMission.State.ARRIVED || m.state == ScoutMission.State.FAILED) {
                it.remove();
                dirty = true;
            }
        }
        if (dirty) IntelData.markDirty(level);
    }

    /**
     * One step of a mission: moves the party along its current leg, spends provisions,
     * turns it back on danger, low supplies or timeout, and handles arrival at either end.
     * Returns whether mission data changed.
     */
    private static boolean advance(ServerLevel level, ScoutMission m, long now) {
        // While marching, the leg end is recomputed from the observation point on each call rather
        // than read from the mission; on the way back the mission's stored legTo is used.
        BlockPos legTo = m.state == ScoutMission.State.MARCHING
                ? ScoutPartyFactory.observationPoint(level, m.originCenter, m.targetCenter)
                : m.legTo();
        // A marching party's position is interpolated from origin to observation point by leg
        // progress, while a returning party uses the mission's own at(now); either is then moved
        // onto the surface if loaded.
        BlockPos positionEstimate = ground(level, m.state == ScoutMission.State.MARCHING
                ? interpolate(m.originCenter, legTo, m.progress(now)) : m.at(now));
        if (m.state == ScoutMission.State.MARCHING && !targetStillExists(level, m)) {
            IntelData.forgetTarget(level, m.observerFactionId, m.targetCenterKey);
            report(level, m, ChatFormatting.YELLOW,
                    "The settlement our scouts were approaching no longer exists; they are returning home.");
            // beginReturn switches the state to RETURNING and may change originCenter, so the leg
            // end and position are recomputed from the new leg below.
            if (!beginReturn(level, m, positionEstimate, now)) {
                abandon(level, m, "have no surviving home to return to");
                return true;
            }
            legTo = m.legTo();
            positionEstimate = ground(level, m.at(now));
        } else if (m.state == ScoutMission.State.RETURNING
                && !VillageTravelDestination.isOwnedBy(m.originCenter, m.observerFactionId)) {
            if (!beginReturn(level, m, positionEstimate, now)) {
                abandon(level, m, "have no surviving home to return to");
                return true;
            }
            legTo = m.legTo();
            positionEstimate = ground(level, m.at(now));
        }
        // Captured before presenceTick runs: it decides below whether provisions are spent as
        // abstract distance and whether arrival is judged by timing or by distance.
        boolean materialise = PlayerSimulationRange.contains(level, positionEstimate);
        // The mark callback tags any recruit the party brings into the world, so materialised
        // members carry the scout flags and mission id.
        boolean changed = m.party.presenceTick(level, positionEstimate,
                VRConfig.COMMON.TROOP_COLUMN_REVEAL_RADIUS.get(), rec -> mark(rec, m));
        if (m.party.isMaterialised()) {
            march(level, m, legTo);
        }
        // Provisions are charged for the progress made since the last charge. Example: on a
        // 400-block leg, progress moving from 0.25 to 0.30 gives a delta of 0.05, or 20 blocks of
        // abstract distance when no player is in range. The max with zero keeps a drop in progress
        // from charging anything.
        double progress = m.progress(now);
        double delta = Math.max(0.0, progress - m.provisionProgress);
        if (delta > 0) {
            if (!materialise) {
                double legLength = Math.sqrt(m.legFrom().m_123331_(legTo));
                m.party.consumeAbstractDistance(legLength * delta);
            }
            m.provisionProgress = progress;
            changed = true;
        }
        // Interception is only checked on the way back, and only while home is held by a faction
        // at war with the observer.
        if (m.state == ScoutMission.State.RETURNING && hostileOwnerAtHome(level, m) != null) {
            FieldArmyData.Army intercepting = enemyArmyNear(level, m, positionEstimate);
            if (intercepting != null && meetEnemyArmy(level, m, intercepting, positionEstimate, now)) {
                return true;
            }
        }
        // Marching parties check for nearby enemy armies before checking provisions, so an ambush
        // report takes priority.
        if (m.state == ScoutMission.State.MARCHING) {
            FieldArmyData.Army ambushing = enemyArmyNear(level, m, positionEstimate);
            if (ambushing != null) {
                IntelRecord record = IntelData.get(m.observerFactionId, m.targetCenterKey);
                if (record != null && record.state == IntelState.SCOUTING) {
                    IntelData.setState(level, record, IntelState.SUSPECTED);
                }
                report(level, m, ChatFormatting.RED,
                        "Our scouts spotted " + ambushing.party.size() + " troops of "
                        + nameOf(level, ambushing.factionId) + " near "
                        + positionEstimate.m_123341_() + ", " + positionEstimate.m_123343_()
                        + " and are keeping their distance by returning home.");
                if (!beginReturn(level, m, positionEstimate, now)) {
                    abandon(level, m, "have no surviving home to return to");
                }
                return true;
            }
            // The reserve covers the straight-line distance home plus 10%. Example: 300 blocks
            // from origin asks provisionsFor(330), and the party turns back once its provisions
            // are at or below that.
            double homeDistance = Math.sqrt(positionEstimate.m_123331_(m.originCenter));
            double reserve = m.party.provisionsFor(homeDistance * 1.1);
            if (m.party.provisions <= reserve) {
                IntelRecord record = IntelData.get(m.observerFactionId, m.targetCenterKey);
                if (record != null && record.state == IntelState.SCOUTING) {
                    IntelData.setState(level, record, IntelState.SUSPECTED);
                }
                report(level, m, ChatFormatting.YELLOW,
                        "Our scouts turned back before reaching " + nameOf(level, m.targetFactionId)
                        + " because their provisions were running low.");
                if (!beginReturn(level, m, positionEstimate, now)) {
                    abandon(level, m, "have no surviving home to return to");
                }
                return true;
            }
        }
        // Arrival is evaluated before the deadline, but while marching the deadline still wins: a
        // party that arrives on or after the deadline turns back without delivering a report.
        boolean arrived = reached(level, m, legTo, materialise, now);
        if (m.state == ScoutMission.State.MARCHING && now >= m.deadline) {
            IntelRecord record = IntelData.get(m.observerFactionId, m.targetCenterKey);
            if (record != null && record.state == IntelState.SCOUTING) {
                IntelData.setState(level, record, IntelState.SUSPECTED);
            }
            report(level, m, ChatFormatting.RED, "Our scouts could not find a safe route to "
                    + nameOf(level, m.targetFactionId) + " and are returning.");
            if (!beginReturn(level, m, positionEstimate, now)) {
                abandon(level, m, "have no surviving home to return to");
            }
            return true;
        }
        if (!arrived) return changed;
        if (m.state == ScoutMission.State.MARCHING) {
            deliverReport(level, m);
            // The return leg starts from the observation point itself rather than from the
            // estimated position.
            if (!beginReturn(level, m, legTo, now)) {
                abandon(level, m, "have no surviving home to return to");
            }
            return true;
        }
        // A false result from finishHome means the column was not received; the mission stays
        // RETURNING and is retried on the next call.
        return finishHome(level, m) || changed;
    }

    /**
     * Progress is clamped to 0..1 and each axis is rounded separately. Example: x from 0 to 100 at
     * progress 0.255 gives 25.5, which rounds to 26.
     */
    private static BlockPos interpolate(BlockPos from, BlockPos to, double progress) {
        double clamped = Math.max(0.0, Math.min(1.0, progress));
        return new BlockPos(
                (int) Math.round(from.m_123341_() + (to.m_123341_() - from.m_123341_()) * clamped),
                (int) Math.round(from.m_123342_() + (to.m_123342_() - from.m_123342_()) * clamped),
                (int) Math.round(from.m_123343_() + (to.m_123343_() - from.m_123343_()) * clamped));
    }

    /**
     * When the party is simulated abstractly, or is not in the world, arrival is purely by timing
     * against legArrivesAt. Otherwise the standing commander must be within ARRIVE_RADIUS of the
     * leg end, compared as squared distances (100), and a missing commander means not yet arrived.
     */
    private static boolean reached(ServerLevel level, ScoutMission m, BlockPos legTo,
                                   boolean materialise, long now) {
        if (!materialise || !m.party.isMaterialised()) return now >= m.legArrivesAt;
        var leader = m.party.standingCommander(level);
        return leader != null
                && leader.m_20183_().m_123331_(legTo.m_175288_(leader.m_146904_())) <= ARRIVE_RADIUS * ARRIVE_RADIUS;
    }

    /**
     * Ids that do not resolve to a recruit, or whose m_21224_ check is true, are skipped.
     */
    private static void march(ServerLevel level, ScoutMission m, BlockPos target) {
        for (UUID id : m.party.standing) {
            if (!(level.m_8791_(id) instanceof AbstractRecruitEntity r) || r.m_21224_()) {
                continue;
            }
            CompoundTag tag = r.getPersistentData();
            // The one-time reset stops earlier follow, hold or protect orders from overriding the
            // scout move target.
            if (!tag.m_128471_(TAG_MARCH_READY)) {
                r.setIsFollowing(false);
                r.setFollowState(0);
                r.setProtectUUID(Optional.empty());
                r.clearHoldPos();
                r.clearMovePos();
                r.setShouldMount(false);
                r.setShouldRest(false);
                r.setFleeing(false);
                r.setAggroState(0);
                r.setListen(false);
                r.m_21573_().m_26573_();
                tag.m_128379_(TAG_MARCH_READY, true);
            }
            // The move target is reassigned on every call because the leg end can change, for
            // example when home is redirected.
            r.setMovePos(target);
            r.setShouldMovePos(true);
            AttackGoalEvents.ensureScoutGoals(r);
        }
    }

    /**
     * Writes the scout flag, mission id and observer faction id that isOnLiveMission later
     * matches, and sets FAKE_OWNER as owner. Speed is scaled once, guarded by TAG_SPEED_SET.
     * Example: a value of 0.3 with INTEL_SCOUT_SPEED 1.5 becomes 0.45, and unmark divides it back
     * to 0.3.
     */
    private static void mark(AbstractRecruitEntity r, ScoutMission m) {
        r.getPersistentData().m_128379_("VR_Scout", true);
        r.getPersistentData().m_128359_("VR_ScoutMission", m.id.toString());
        r.getPersistentData().m_128359_("VillageFactionID", m.observerFactionId);
        r.setOwnerUUID(Optional.of(VillageFactionManager.FAKE_OWNER));
        r.setIsOwned(true);
        r.m_21530_();
        AttackGoalEvents.ensureScoutGoals(r);
        if (!r.getPersistentData().m_128471_(TAG_SPEED_SET)) {
            AttributeInstance speed = r.m_21051_(Attributes.f_22279_);
            if (speed != null) {
                speed.m_22100_(speed.m_22115_() * VRConfig.COMMON.INTEL_SCOUT_SPEED.get());
            }
            r.getPersistentData().m_128379_(TAG_SPEED_SET, true);
        }
    }

    /** Turns a mission homeward; false when the faction has no settlement left to return to. */
    private static boolean beginReturn(ServerLevel level, ScoutMission m, BlockPos at, long now) {
        // The original home is kept while the faction still owns it; otherwise the nearest owned
        // settlement from the current position is used.
        BlockPos home = VillageTravelDestination.isOwnedBy(m.originCenter, m.observerFactionId)
                ? m.originCenter
                : VillageTravelDestination.nearest(m.observerFactionId, at);
        if (home == null) return false;
        m.state = ScoutMission.State.RETURNING;
        m.returnFrom = at;
        m.originCenter = home;
        m.legStartedAt = now;
        // Starts a fresh leg, and resets provisionProgress to zero so charging restarts from the
        // new leg's start.
        m.legArrivesAt = now + ScoutPartyFactory.estimateTravelTicks(at, home);
        m.provisionProgress = 0.0;
        return true;
    }

    /**
     * Decides once whether the target is a village or a player claim, then checks that it
     * is still held by the target faction.
     */
    private static boolean targetStillExists(ServerLevel level, ScoutMission m) {
        // The village-or-claim decision is cached through targetKindKnown, so the kind is worked
        // out only once per mission.
        if (!m.targetKindKnown) {
            if (VillageTravelDestination.exists(m.targetCenter)) {
                m.playerClaimTarget = false;
            } else {
                RecruitsClaim claim = VillageClaimIntegration.getClaimAt(level, m.targetCenter);
                m.playerClaimTarget = claim != null
                        && m.targetFactionId.equals(claim.getOwnerFactionStringID())
                        && PlayerClaimRules.isPlayerClaimCenter(level, m.targetCenter);
            }
            m.targetKindKnown = true;
        }
        if (!m.playerClaimTarget) {
            return VillageTravelDestination.isOwnedBy(m.targetCenter, m.targetFactionId);
        }
        // Player-claim targets are rechecked on every call: the claim at the centre must exist,
        // belong to the target faction and still be a claim centre.
        RecruitsClaim claim = VillageClaimIntegration.getClaimAt(level, m.targetCenter);
        return claim != null && m.targetFactionId.equals(claim.getOwnerFactionStringID())
                && PlayerClaimRules.isPlayerClaimCenter(level, m.targetCenter);
    }

    /** Releases the standing members, drops the party and fails the mission. */
    private static void abandon(ServerLevel level, ScoutMission m, String reason) {
        for (UUID id : List.copyOf(m.party.standing)) {
            if (level.m_8791_(id) instanceof AbstractRecruitEntity r) unmark(r);
        }
        m.party.standing.clear();
        m.party.paper.clear();
        // Provisions are zeroed with no refund, unlike finishHome.
        m.party.provisions = 0;
        fail(level, m, reason);
    }

    private static FieldArmyData.Army enemyArmyNear(ServerLevel level, ScoutMission m, BlockPos at) {
        // 160 blocks, squared to 25600 to match the squared distance compared below.
        double reach = 160.0 * 160.0;
        long now = level.m_46467_();
        // Skips engaged armies and armies not at war with the observer, then returns the first
        // match in list order, which is not necessarily the nearest.
        for (FieldArmyData.Army army : FieldArmyManager.all(level)) {
            if (army.state == FieldArmyData.State.ENGAGED
                    || !FactionTargeting.atWar(m.observerFactionId, army.factionId)) continue;
            if (army.at(now).m_123331_(at) <= reach) return army;
        }
        return null;
    }

    /**
     * Returns the faction holding the claim at the mission's origin only when it differs from the
     * observer and is at war with it; otherwise null.
     */
    private static String hostileOwnerAtHome(ServerLevel level, ScoutMission m) {
        RecruitsClaim claim = VillageClaimIntegration.getClaimAt(level, m.originCenter);
        String owner = claim == null ? null : claim.getOwnerFactionStringID();
        return owner != null && !owner.equals(m.observerFactionId)
                && FactionTargeting.atWar(m.observerFactionId, owner) ? owner : null;
    }

    /**
     * Returning scouts whose home was captured meet an enemy field army: the party is turned
     * into a small field army headed home and a battle is started. If no battle starts, the
     * party goes back to the mission.
     */
    private static boolean meetEnemyArmy(ServerLevel level, ScoutMission m,
            FieldArmyData.Army enemy, BlockPos site, long now) {
        // An empty party, or a home no longer held by an enemy, leaves the mission to carry on
        // normally.
        if (m.party.isEmpty()) return false;
        String target = hostileOwnerAtHome(level, m);
        if (target == null) return false;
        // Scouts lose their scout tags and speed multiplier before joining the field army.
        for (UUID id : List.copyOf(m.party.standing)) {
            if (level.m_8791_(id) instanceof AbstractRecruitEntity recruit) unmark(recruit);
        }
        FieldArmyData data = FieldArmyData.get(level);
        FieldArmyData.Army scouts = new FieldArmyData.Army(UUID.randomUUID(),
                m.observerFactionId, m.originCenter);
        scouts.party.absorb(m.party);
        scouts.desiredTroops = 1;
        scouts.targetFactionId = target;
        scouts.targetCenter = m.originCenter;
        scouts.legFrom = site;
        scouts.legTo = m.originCenter;
        scouts.departTick = now;
        scouts.arriveTick = now + ScoutPartyFactory.estimateTravelTicks(site, m.originCenter);
        scouts.state = FieldArmyData.State.ADVANCING;
        data.armies.add(scouts);
        Battle fight = BattleManager.startArmyBattle(level, scouts, enemy, site);
        // No battle started: the members return to the mission, are re-marked, and the temporary
        // army is removed again.
        if (fight == null) {
            m.party.absorb(scouts.party);
            for (UUID id : List.copyOf(m.party.standing)) {
                if (level.m_8791_(id) instanceof AbstractRecruitEntity recruit) mark(recruit, m);
            }
            data.armies.remove(scouts);
            data.m_77762_();
            return false;
        }
        // The mission is set to ARRIVED so tick removes it without going through finishHome, so no
        // provisions are refunded.
        scouts.state = FieldArmyData.State.ENGAGED;
        enemy.state = FieldArmyData.State.ENGAGED;
        m.state = ScoutMission.State.ARRIVED;
        data.m_77762_();
        report(level, m, ChatFormatting.RED, "Our returning scouts encountered "
                + nameOf(level, enemy.factionId) + " troops near their captured home and entered battle.");
        return true;
    }

    /** Surveys the target's garrison, records it and shares it with the observing faction. */
    private static void deliverReport(ServerLevel level, ScoutMission m) {
        GarrisonIntel.Report r = GarrisonIntel.survey(level, m.targetFactionId, m.targetCenter, LOCAL_RADIUS);
        IntelRecord rec = IntelData.get(m.observerFactionId, m.targetCenterKey);
        // Without a record, the report is still shared through fog and sent to leaders.
        if (rec != null) {
            IntelData.setState(level, rec, IntelState.KNOWN);
            rec.knownSince = level.m_46467_();
            rec.garrisonEstimate = r.soldiers();
            rec.strengthEstimate = r.strength();
            rec.avgArmor = r.avgArmor();
            rec.firearms = r.firearms();
            rec.playersEstimate = r.players();
        }
        FogAccess.shareWithFaction(level, m.observerFactionId, m.targetCenter, m.targetFactionId,
                r.soldiers(), VRQueries.isCapital(m.targetFactionId, m.targetCenter));
        report(level, m, ChatFormatting.GREEN, "Our scouts found "
                + nameOf(level, m.targetFactionId) + ": " + describe(r) + ". They are returning home.");
        // Once set, a later failure on the way home leaves the intel record as it is.
        m.reportDelivered = true;
    }

    private static boolean finishHome(ServerLevel level, ScoutMission m) {
        // Members are unmarked and taken out of the world first, then every paper member is
        // replaced by its demobilised form before being handed on.
        for (UUID id : List.copyOf(m.party.standing)) {
            Entity entity = level.m_8791_(id);
            if (entity instanceof AbstractRecruitEntity recruit) unmark(recruit);
        }
        m.party.dematerialise(level);
        m.party.paper.replaceAll(AbstractRecruit::demobilised);
        RecruitsClaim claim = VillageClaimIntegration.getClaimAt(level, m.originCenter);
        String occupier = claim == null ? null : claim.getOwnerFactionStringID();
        // A home occupied by an enemy at war receives the party as an arriving column through
        // BattleManager. If the column is refused, the method returns false and the mission stays
        // RETURNING.
        if (occupier != null && !occupier.equals(m.observerFactionId)
                && FactionTargeting.atWar(m.observerFactionId, occupier)) {
            if (BattleManager.receiveArrivingColumn(level, m.observerFactionId,
                    m.originCenter, m.originCenter, List.copyOf(m.party.paper))) {
                m.party.paper.clear();
                m.state = ScoutMission.State.ARRIVED;
                return true;
            }
            return false;
        }
        VillageFaction home = VillageFactionManager.getFaction(m.observerFactionId);
        // Without a home faction, the paper members are cleared with no refund or disbanding.
        if (home != null) {
            MarchingProvisions.refund(level, home, m.party);
            PartyMuster.disband(level, home, m.originCenter, List.copyOf(m.party.paper));
        }
        m.party.paper.clear();
        m.state = ScoutMission.State.ARRIVED;
        return true;
    }

    /** Marks the mission failed; unreported intel being scouted drops back to suspected. */
    private static void fail(ServerLevel level, ScoutMission m, String reason) {
        IntelRecord rec = IntelData.get(m.observerFactionId, m.targetCenterKey);
        // Intel already delivered, or in a state other than SCOUTING, is left unchanged.
        if (!m.reportDelivered && rec != null && rec.state == IntelState.SCOUTING) {
            IntelData.setState(level, rec, IntelState.SUSPECTED);
        }
        report(level, m, ChatFormatting.RED, "Our scouting party sent against "
                + nameOf(level, m.targetFactionId) + " " + reason + ".");
        m.state = ScoutMission.State.FAILED;
    }

    /**
     * Reverses mark. Speed is divided only when TAG_SPEED_SET shows it was multiplied, and the
     * owner is cleared only when it is FAKE_OWNER, so an owner set elsewhere is kept.
     */
    private static void unmark(AbstractRecruitEntity r) {
        r.getPersistentData().m_128473_("VR_Scout");
        r.getPersistentData().m_128473_("VR_ScoutMission");
        if (r.getPersistentData().m_128471_(TAG_SPEED_SET)) {
            AttributeInstance speed = r.m_21051_(Attributes.f_22279_);
            if (speed != null) {
                speed.m_22100_(speed.m_22115_() / VRConfig.COMMON.INTEL_SCOUT_SPEED.get());
            }
        }
        r.getPersistentData().m_128473_(TAG_SPEED_SET);
        r.getPersistentData().m_128473_(TAG_MARCH_READY);
        r.clearMovePos();
        r.setShouldMovePos(false);
        if (VillageFactionManager.FAKE_OWNER.equals(r.getOwnerUUID())) {
            r.setOwnerUUID(Optional.empty());
            r.setIsOwned(false);
        }
    }

    /** Moves a position onto the surface when its chunk is loaded. */
    private static BlockPos ground(ServerLevel level, BlockPos p) {
        if (!level.m_143340_(p)) return p;
        return new BlockPos(p.m_123341_(),
                level.m_6924_(Heightmap.Types.WORLD_SURFACE, p.m_123341_(), p.m_123343_()),
                p.m_123343_());
    }

    /**
     * Example: 1 soldier, average armour 7.6 and 2 firearms give "1 defender, 8 armour, 2 with
     * firearms"; armour below 1.0 and zero firearms are left out.
     */
    private static String describe(GarrisonIntel.Report r) {
        StringBuilder sb = new StringBuilder()
                .append(r.soldiers()).append(r.soldiers() == 1 ? " defender" : " defenders");
        if (r.avgArmor() >= 1.0) sb.append(", ").append(Math.round(r.avgArmor())).append(" armour");
        if (r.firearms() > 0) sb.append(", ").append(r.firearms()).append(" with firearms");
        return sb.toString();
    }

    /**
     * Sends the message only to online players whose team matches the observer faction id and who
     * lead that faction.
     */
    private static void report(ServerLevel level, ScoutMission m, ChatFormatting colour, String text) {
        if (VillageFactionManager.isAiVillageFaction(m.observerFactionId)) return;  // no human audience
        for (var sp : level.m_7654_().m_6846_().m_11314_()) {
            var team = sp.m_5647_();
            if (team == null || !m.observerFactionId.equals(team.m_5758_())) continue;
            if (!LeaderInteractionManager.isFactionLeader(sp, m.observerFactionId)) continue;
            sp.m_213846_(Component.m_237113_("[Scouts] ").m_130940_(ChatFormatting.GOLD)
                    .m_7220_(Component.m_237113_(text).m_130940_(colour)));
        }
    }

    private static String nameOf(ServerLevel level, String factionId) {
        return Contract.factionDisplay(level, factionId);
    }

    public static void cullOrphans(ServerLevel level) {}

    /**
     * Null-safe; true only when the VR_Scout flag is set.
     */
    public static boolean isScoutParty(Entity e) {
        return e != null && e.getPersistentData().m_128471_("VR_Scout");
    }

    /** True if the entity stands in a running mission; stale scout marks are cleared. */
    public static boolean isOnLiveMission(ServerLevel level, Entity entity) {
        if (!isScoutParty(entity)) return false;
        // The stored id is compared as a string with each mission id, and the entity must also be
        // among that mission's standing members.
        String id = entity.getPersistentData().m_128461_("VR_ScoutMission");
        IntelData.ensureLoaded(level);
        for (ScoutMission mission : IntelData.MISSIONS) {
            if (mission.id.toString().equals(id) && mission.party.standing.contains(entity.m_20148_())) {
                return true;
            }
        }
        // With no matching mission, a recruit's stale scout marks are removed; other entities keep
        // their tag.
        if (entity instanceof AbstractRecruitEntity recruit) unmark(recruit);
        return false;
    }

    public static BlockPos targetOf(ScoutMission mission) {
        return mission == null ? null : mission.targetCenter;
    }
}
