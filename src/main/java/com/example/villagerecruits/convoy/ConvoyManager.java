package com.example.villagerecruits.convoy;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.contracts.ContractData;
import com.example.villagerecruits.contracts.ContractPay;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.economy.AbstractRecruit;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.economy.materials.VillageMaterialStock;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.network.VRQueries;
import com.example.villagerecruits.npcgroups.TroopBoatTravel;
import com.example.villagerecruits.party.PartyMuster;
import com.example.villagerecruits.sky.AirConvoy;
import com.example.villagerecruits.sky.FlightUrgency;
import com.example.villagerecruits.structures.cityplan.CityPlan;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;
import com.example.villagerecruits.util.RecruitCombatActivity;
import com.example.villagerecruits.util.VRSpawn;
import com.example.villagerecruits.world.PlayerSimulationRange;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * The convoy layer. It decides when a convoy should be sent, fills it with
 * cargo, and advances it toward its destination.
 *
 * <p>Two modes, one state:</p>
 * <ul>
 *   <li><b>Abstract</b> - nobody is simulating the convoy's position; it moves
 *       along a straight line by the clock and the cargo rides along as data.</li>
 *   <li><b>Alive</b> - the position is being simulated; the party is spawned
 *       and the courier is walked there leg by leg, with the escort kept close.</li>
 * </ul>
 */
public final class ConvoyManager {
    private ConvoyManager() {}

    public static final int INTERVAL_TICKS = 20;

    /** A convoy is forgotten this long after it stops travelling. */
    private static final long LINGER_TICKS = 200L;

    /** Beyond this distance from the courier a guard counts as falling behind. */
    private static final double CATCH_UP_DISTANCE = 28.0;

    /** Consecutive passes a guard may fail to close the gap before it is fetched. */
    private static final int STALL_PASSES = 5;
    private static final String TAG_STALL = "VR_ConvoyStall";
    private static final String TAG_LAST_GAP = "VR_ConvoyGap";

    /** Inside this many blocks of the destination a ground convoy has arrived. */
    private static final double ARRIVE_RADIUS = 16.0;

    /** An overdue convoy this close to its destination is delivered rather than lost. */
    private static final double NEAR_ENOUGH = 64.0;

    private static final int GO_ABSTRACT_PASSES = 3;

    /**
     * A courier within this many blocks of the destination that stops making
     * progress for {@code STALL_TICKS} is pointed straight at the destination.
     */
    private static final double STALL_NEAR = 48.0;
    private static final double STALL_SLACK = 3.0;
    private static final long STALL_TICKS = 200L;

    /** Weight given to finished equipment when shipping to another faction. */
    private static final double WAR_MATERIAL_WEIGHT = 4.0;
    /** Weight given to raw materials when shipping to another faction. */
    private static final double MATERIAL_WEIGHT_AT_WAR = 0.5;

    /** A recruit that fought this recently counts as in combat. */
    private static final int COMBAT_MEMORY = 100;

    /** Length of each walking leg toward the destination. */
    private static final int LEG_LENGTH = 12;
    /** Horizontal distance at which a leg counts as reached. */
    private static final int LEG_REACHED = 5;
    /** Largest height difference accepted for a leg's ground spot. */
    private static final int LEG_MAX_CLIMB = 2;
    /** Time without getting closer before a new leg is issued. */
    private static final long STUCK_TICKS = 100L;
    /** Upper bound on the counted failed legs in a row. */
    private static final int MAX_LEG_TRIES = 4;

    /** Largest fraction of a surplus a single dispatch may take. */
    private static final double SHARE_MAX = 0.85;

    private static final double SHARE_PER_STEP = 0.05;

    public static void tick(ServerLevel level) {
        if (!VRConfig.COMMON.CONVOY_ENABLED.get()) return;
        ConvoyData.ensureLoaded(level);
        long now = level.m_46467_();

        healLegacyConvoys(level, now);
        ConvoyRaids.sweepExpired(level, now, VRConfig.COMMON.CONVOY_RAIDER_LIFETIME_TICKS.get());
        advanceAll(level, now);
        maybeDispatch(level, now);
    }

    /**
     * Once per load, settles every travelling convoy that has no usable route
     * or is already past its deadline: its cargo goes back to the sender.
     */
    private static void healLegacyConvoys(ServerLevel level, long now) {
        if (ConvoyData.legacyChecked) return;
        ConvoyData.legacyChecked = true;
        for (Convoy c : new ArrayList<>(ConvoyData.ACTIVE)) {
            if (!c.travelling()) continue;
            boolean noRoute = c.origin == null || c.destination == null || c.carryingNothing()
                    || !longEnough(c.origin, c.destination);
            boolean expired = c.etaTicks <= 0 || now >= c.deadline;
            if (!noRoute && !expired) continue;
            VillageFaction owner = VillageFactionManager.getFaction(c.ownerFactionId);
            if (owner != null) ConvoyCargo.deliver(level, owner, c.cargo);
            c.cargo.clear();
            c.state = Convoy.State.LOST;
            c.forgetAt = now;
            ConvoyParty.scatter(level, c);
            ConvoyRaids.cullFor(level, c);
        }
        ConvoyData.markDirty(level);
    }

    private static void advanceAll(ServerLevel level, long now) {
        List<Convoy> done = new ArrayList<>();

        for (Convoy c : new ArrayList<>(ConvoyData.ACTIVE)) {
            if (!c.travelling()) {
                if (now >= c.forgetAt) {
                    ConvoyParty.despawn(level, c);
                    done.add(c);
                }
                continue;
            }

            // A route whose ends no longer make sense is settled before it moves.
            if (settleIfBroken(level, c, now)) continue;

            long maxAge = VRConfig.COMMON.CONVOY_MAX_AGE_TICKS.get();
            if (maxAge > 0 && now - c.startedAt >= maxAge) {
                VillageFaction back = VillageFactionManager.getFaction(c.ownerFactionId);
                if (back != null) ConvoyCargo.deliver(level, back, c.cargo);
                c.cargo.clear();
                c.state = Convoy.State.LOST;
                c.forgetAt = now + LINGER_TICKS;
                ConvoyParty.scatter(level, c);
                ConvoyRaids.cullFor(level, c);
                ConvoyContracts.onConvoyLost(level, c);
                ConvoyData.markDirty(level);
                continue;
            }

            // Past the deadline (extended by time spent fighting or being
            // serviced): deliver if the convoy is near its destination,
            // otherwise it is lost.
            if (now >= c.deadline + c.fightingTicks + c.servicingTicks) {
                boolean thereAbouts = c.air
                        ? horizontalDistSq(c.pos, c.destination) <= NEAR_ENOUGH * NEAR_ENOUGH
                        : c.pos.m_123331_(c.destination) <= NEAR_ENOUGH * NEAR_ENOUGH;
                if (thereAbouts) {
                    arrive(level, c);
                    continue;
                }
                lose(level, c, null, "the convoy never arrived");
                continue;
            }

            // Walked for real only while a player simulates the position; a
            // convoy that already has a courier keeps walking briefly after
            // its position stops ticking.
            boolean playerSimulating = PlayerSimulationRange.contains(level, c.pos);
            boolean ticking = playerSimulating && level.m_143340_(c.pos);
            if (ticking) c.notTickingSince = 0L; else if (c.notTickingSince == 0L) c.notTickingSince = now;
            boolean visible = ticking
                    || (c.courierId != null && now - c.notTickingSince < 60L);
            if (visible) {
                walkPhysically(level, c, now);
            } else {
                ConvoyParty.despawn(level, c);
                if (c.air && !c.airframeTaken) AirConvoy.departAbstractly(level, c);
                // Advance along the straight line by the clock.
                BlockPos before = c.pos;
                c.abstractTicks += ConvoyManager.INTERVAL_TICKS;
                c.pos = c.lineAt(c.clockFraction());
                if (c.air && before != null && c.pos != null) {
                    // Fuel for the distance covered this pass.
                    AirConvoy.burnAbstract(c, Math.sqrt(horizontalDistSq(before, c.pos)));
                }
            }

            if (c.air ? airArrived(level, c, now, visible)
                      : c.pos.m_123331_(c.destination) <= ARRIVE_RADIUS * ARRIVE_RADIUS) {
                arrive(level, c);
                continue;
            }

            ConvoyRaids.maybeAmbush(level, c, now, visible);
        }

        if (!done.isEmpty()) {
            ConvoyData.ACTIVE.removeAll(done);
            ConvoyData.markDirty(level);
        }
    }

    /**
     * One pass of a convoy present in the world: spawn its party, steer the
     * courier leg by leg, and keep the escort with it.
     */
    private static void walkPhysically(ServerLevel level, Convoy c, long now) {
        VillageFaction owner = VillageFactionManager.getFaction(c.ownerFactionId);
        if (owner == null) { lose(level, c, null, "the convoy's faction is gone"); return; }

        if (!ConvoyParty.spawn(level, c, owner)) {
            // No party could be put in the world: carry on by the clock.
            c.abstractTicks += ConvoyManager.INTERVAL_TICKS;
            c.pos = c.lineAt(c.clockFraction());
            return;
        }
        Entity courier = ConvoyParty.live(level, c.courierId);
        if (courier == null) { lose(level, c, null, "the courier was killed"); return; }

        BlockPos where = courier.m_20183_();
        // A buried courier is first sent toward the surface.
        if (VRSpawn.isBuried(level, where)) {
            BlockPos up = VRSpawn.deploySpotAround(
                    level, where, 0.0, 0.0);
            if (up != null && !up.equals(where) && courier instanceof AbstractRecruitEntity cr) {
                cr.setMovePos(up);
                cr.setShouldMovePos(true);
                ConvoyDiagnostics.note("repathed buried " + c.id.toString().substring(0, 8)
                        + " toward the surface at " + up.m_123341_() + ","
                        + up.m_123342_() + "," + up.m_123343_());
            }
        }
        // A flying freighter's pos is its airframe's: AirConvoy.tick moves it there and charges the fuel from the last pass's.
        if (!c.air || AirConvoy.vehicleOf(level, c) == null) c.pos = where;
        if (inCombat(level, c, now)) c.fightingTicks += ConvoyManager.INTERVAL_TICKS;
        if (!c.air) rescueIfStalled(level, c, courier, now);

        // Keep the clock-based position coherent with how far the walk has
        // actually come, so a later abstract pass resumes where the party is.
        c.abstractTicks = (int) Math.round(c.progress() * c.etaTicks);

        // While a player escorts the convoy, the courier keeps a short effect on it.
        if (c.escortPlayer != null && courier instanceof LivingEntity lead) {
            lead.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 60, 0, false, false, true));
        }

        if (c.air) {
            AirConvoy.tick(level, c);
            return;
        }

        if (courier instanceof AbstractRecruitEntity cr) {
            // The courier walks leg by leg toward the destination, never the
            // whole journey in one move order. A held position is cleared first.
            if (cr.getShouldHoldPos() || cr.getHoldPos() != null) {
                ConvoyParty.freeCourierMovement(cr);
                ConvoyDiagnostics.note("cleared a hold position on courier of "
                        + c.id.toString().substring(0, 8));
            }
            boolean stalled = false;
            int destDist = (int) Math.sqrt(where.m_123331_(c.destination));
            // Not meaningfully closer to the destination since the last reference point.
            boolean noCloser = c.stuckAt != null
                    && !(destDist < c.stuckDestDist - STALL_SLACK);
            if (noCloser) {
                if (now - c.stuckSince >= STUCK_TICKS) {
                    stalled = true;
                    c.legTries = Math.min(c.legTries + 1, MAX_LEG_TRIES);
                    c.stuckAt = where;
                    c.stuckDestDist = destDist;
                    c.stuckSince = now;
                }
            } else {
                c.stuckAt = where;
                c.stuckDestDist = destDist;
                c.stuckSince = now;
                c.legTries = 0;
            }
            // A new leg is issued when there is none, the current one is
            // reached or abandoned, or the courier has stalled.
            boolean walked = !cr.getShouldMovePos()
                    || horizontalDistSq(where, c.leg == null ? where : c.leg) <= LEG_REACHED * LEG_REACHED;
            if (c.leg == null || walked || stalled) {
                c.leg = legTarget(level, where, c.destination);
                cr.setMovePos(c.leg);
                cr.setShouldMovePos(true);
            }

            ConvoyDiagnostics.sample(level, c, cr);
        }

        // Guards: anyone close enough escorts the courier; anyone far behind,
        // stuck, or past the rescue distance is sent back to the courier,
        // unless water lies between them.
        double catchUpSq = CATCH_UP_DISTANCE * CATCH_UP_DISTANCE;
        double rescue = VRConfig.COMMON.CONVOY_GUARD_RESCUE_DISTANCE.get();
        double rescueSq = rescue * rescue;
        for (UUID id : new ArrayList<>(c.escort.standing)) {
            Entity e = ConvoyParty.live(level, id);
            if (!(e instanceof AbstractRecruitEntity r)) continue;
            double d = Math.sqrt(e.m_20280_(courier));
            boolean stalled = false;
            if (d > CATCH_UP_DISTANCE) {
                // Count consecutive passes in which the gap did not shrink.
                double was = r.getPersistentData().m_128459_(TAG_LAST_GAP);
                int stuck = r.getPersistentData().m_128451_(TAG_STALL);
                stuck = was > 0.0 && d > was - 1.0 ? stuck + 1 : 0;
                r.getPersistentData().m_128405_(TAG_STALL, stuck);
                r.getPersistentData().m_128347_(TAG_LAST_GAP, d);
                stalled = stuck >= STALL_PASSES;
            } else {
                r.getPersistentData().m_128473_(TAG_STALL);
                r.getPersistentData().m_128473_(TAG_LAST_GAP);
            }

            boolean waterCrossing = TroopBoatTravel.isUsingTroopBoat(e) || TroopBoatTravel.isUsingTroopBoat(courier)
                    || e.m_20069_() || courier.m_20069_()
                    || TroopBoatTravel.waterSeparates(level, e.m_20183_(), courier.m_20183_());

            if (!(e.m_20280_(courier) > catchUpSq) && (waterCrossing || !stalled)
                    && (waterCrossing || !(rescueSq > 0.0) || !(e.m_20280_(courier) > rescueSq))) {
                if (!ConvoyParty.isEscorting(e, courier)) ConvoyParty.escort(e, courier);
                continue;
            }
            // Already moving to a spot close to the courier: leave it be.
            if (r.getShouldMovePos() && !(courier.m_20183_().m_123331_(r.getMovePos()) > 64.0)) continue;
            r.setShouldProtect(false);
            r.setMovePos(courier.m_20183_());
            r.setShouldMovePos(true);
        }
    }

    /**
     * Ends a journey whose route no longer makes sense: no route, no cargo, a
     * missing sender or destination, a changed owner at either end, or a
     * ground convoy to or from a sky village. The cargo goes back to the sender.
     *
     * @return true when the convoy has been settled and must not be walked.
     */
    private static boolean settleIfBroken(ServerLevel level, Convoy c, long now) {
        VillageFaction owner = VillageFactionManager.getFaction(c.ownerFactionId);
        String why = null;
        if (c.origin == null || c.destination == null) {
            why = "its route is gone";
        } else if (c.carryingNothing()) {
            why = "it is carrying nothing";
        } else if (owner == null) {
            why = "the faction that sent it no longer exists";
        } else if (factionAtCenter(c.destination) == null) {
            why = "the village it was bound for is gone";
        } else if (!ownsCenter(level, c.ownerFactionId, c.origin)) {
            why = "the village it left has changed hands";
        } else if (!ownsCenter(level, c.destFactionId, c.destination)) {
            why = "the village it was bound for has changed hands";
        } else if (!c.air && AirConvoy.mustFly(c.origin, c.destination)) {
            why = "it is walking to or from a village in the sky";
        }
        if (why == null) return false;
        ConvoyDiagnostics.note("settled " + c.id.toString().substring(0, 8) + ": " + why);

        if (owner != null) ConvoyCargo.deliver(level, owner, c.cargo);
        c.cargo.clear();
        c.state = Convoy.State.LOST;
        c.forgetAt = now;
        ConvoyParty.scatter(level, c);
        AirConvoy.land(level, c, false);
        ConvoyRaids.cullFor(level, c);
        ConvoyContracts.onConvoyLost(level, c);
        ConvoyData.markDirty(level);
        return true;
    }

    /** True when any member of this convoy has fought recently. */
    private static boolean inCombat(ServerLevel level, Convoy c, long now) {
        for (UUID id : c.allMembers()) {
            Entity e = ConvoyParty.live(level, id);
            if (e instanceof AbstractRecruitEntity r
                    && RecruitCombatActivity.recentCombat(r, now, COMBAT_MEMORY)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A leg toward the destination rather than the destination itself.
     *
     * <p>Within one leg length the destination is returned. Otherwise the point
     * one leg length toward it is used, on loaded ground at nearly the same
     * height when such a spot exists, else at the starting height.</p>
     */
    private static BlockPos legTarget(ServerLevel level, BlockPos from, BlockPos to) {
        double dx = to.m_123341_() - from.m_123341_();
        double dz = to.m_123343_() - from.m_123343_();
        double dist = Math.sqrt(dx * dx + dz * dz);
        if (dist <= LEG_LENGTH) return to;
        int x = from.m_123341_() + (int) Math.round(dx / dist * LEG_LENGTH);
        int z = from.m_123343_() + (int) Math.round(dz / dist * LEG_LENGTH);
        if (level.m_7232_(x >> 4, z >> 4)) {
            BlockPos spot = VRSpawn.groundSpotNearHeight(level, x, from.m_123342_(), z);
            if (spot != null && Math.abs(spot.m_123342_() - from.m_123342_()) <= LEG_MAX_CLIMB) return spot;
        }
        return new BlockPos(x, from.m_123342_(), z);
    }

    /** Squared distance with no vertical term. */
    private static double horizontalDistSq(BlockPos a, BlockPos b) {
        double dx = a.m_123341_() - b.m_123341_();
        double dz = a.m_123343_() - b.m_123343_();
        return dx * dx + dz * dz;
    }

    /**
     * A ground courier near its destination that has stopped making progress
     * on dry land is sent straight to a spot beside the destination.
     */
    private static void rescueIfStalled(ServerLevel level, Convoy c, Entity courier, long now) {
        // Only judged close to the destination.
        if (c.pos.m_123331_(c.destination) > STALL_NEAR * STALL_NEAR) {
            c.progressAt = null;
            return;
        }
        if (c.progressAt == null || c.progressAt.m_123331_(c.pos) > STALL_SLACK * STALL_SLACK) {
            c.progressAt = c.pos;
            c.progressSince = now;
            return;
        }
        if (now - c.progressSince < STALL_TICKS) return;
        // Water crossings are left alone.
        if (TroopBoatTravel.isUsingTroopBoat(courier)
                || courier.m_20069_()
                || TroopBoatTravel.waterSeparates(level, courier.m_20183_(), c.destination)) return;
        if (courier instanceof AbstractRecruitEntity cr) {
            BlockPos spot = VRSpawn.deploySpotAround(
                    level, c.destination, 2.0, level.f_46441_.m_188500_() * Math.PI * 2.0);
            c.leg = spot != null ? spot : c.destination;
            cr.setMovePos(c.leg);
            cr.setShouldMovePos(true);
        }
        c.progressAt = null;
    }

    /**
     * Whether an air convoy has come down at its destination.
     *
     * <p>Never while it is being serviced at a pad. Otherwise it must be within
     * the descend radius of the touchdown point and either near its height or
     * no longer descending for the grace period. Without a touchdown point, a
     * flight not flown this pass overhead the destination is delivered after the
     * grace period.</p>
     */
    private static boolean airArrived(ServerLevel level, Convoy c, long now, boolean visible) {
        if (c != null && c.servicePad != null) {
            c.airOverheadSince = 0L;
            c.airDescendY = Integer.MIN_VALUE;
            return false;
        }
        BlockPos touchdown = AirConvoy.landingTarget(level, c);
        // Without a vehicle flown this pass the ledger destination is the touchdown point.
        boolean loadedFlight = visible && c.vehicleId != null && level.m_8791_(c.vehicleId) != null;
        if (!loadedFlight && touchdown != null && c.servicePad == null) touchdown = c.destination;
        if (touchdown == null) {
            double rr = VRConfig.COMMON.SKY_AIR_CONVOY_DESCEND_RADIUS.get();
            if (loadedFlight || horizontalDistSq(c.pos, c.destination) > rr * rr) {
                c.airOverheadSince = 0L;
                c.airDescendY = Integer.MIN_VALUE;
                return false;
            }
            if (c.airOverheadSince == 0L) c.airOverheadSince = now;
            else if (now - c.airOverheadSince
                    >= VRConfig.COMMON.SKY_AIR_CONVOY_DESCEND_GRACE_TICKS.get()) {
                ConvoyDiagnostics.note("air arrival " + c.id.toString().substring(0, 8)
                        + ": every pad at the destination was busy and nobody was watching - delivered anyway");
                return true;
            }
            return false;
        }
        double r = VRConfig.COMMON.SKY_AIR_CONVOY_DESCEND_RADIUS.get();
        if (horizontalDistSq(c.pos, touchdown) > r * r) {
            c.airOverheadSince = 0L;
            c.airDescendY = Integer.MIN_VALUE;
            return false;
        }
        if (Math.abs(c.pos.m_123342_() - touchdown.m_123342_()) <= 16) return true;

        // Overhead but still high: arrived once it has stopped descending for the grace period.
        int y = c.pos.m_123342_();
        if (c.airDescendY != Integer.MIN_VALUE && y >= c.airDescendY) {
            if (c.airOverheadSince == 0L) {
                c.airOverheadSince = now;
                ConvoyData.markDirty(level);
                return false;
            }
            return now - c.airOverheadSince
                    >= VRConfig.COMMON.SKY_AIR_CONVOY_DESCEND_GRACE_TICKS.get();
        }
        c.airDescendY = y;
        c.airOverheadSince = now;
        ConvoyData.markDirty(level);
        return false;
    }

    private static void arrive(ServerLevel level, Convoy c) {
        VillageFaction dest = VillageFactionManager.getFaction(c.destFactionId);
        // An air convoy tries to unload its hold in place; whatever is not
        // placed that way is delivered to the village as stock.
        if (dest != null) {
            boolean placed = c.air && AirConvoy.unloadInto(level, c, dest);
            if (!placed) {
                if (c.air) AirConvoy.discardHold(level, c);
                ConvoyCargo.deliver(level, dest, c.cargo);
            }
        }

        payFreight(level, c);

        c.state = Convoy.State.ARRIVED;
        ConvoyDiagnostics.note("ARRIVED " + c.id.toString().substring(0, 8));
        c.forgetAt = level.m_46467_() + LINGER_TICKS;
        ConvoyParty.disband(level, c);
        AirConvoy.land(level, c, true);
        ConvoyRaids.cullFor(level, c);
        ConvoyContracts.onConvoyArrived(level, c);
        announce(level, c, "\u00a7aA convoy has reached " + shortPos(c.destination)
                + " \u00a77(" + ConvoyCargo.describe(c.cargo) + ")");
        ConvoyData.markDirty(level);
    }

    /**
     * On delivery to another faction, the receiver pays the sender a freight
     * fee per hundred units carried, capped by config. A receiver that cannot
     * pay is announced.
     */
    private static void payFreight(ServerLevel level, Convoy c) {
        if (level == null || c == null) return;
        int per100 = VRConfig.COMMON.CONVOY_FREIGHT_PAY_PER_100.get();
        if (per100 <= 0) return;
        // A convoy between a faction's own villages pays no freight.
        if (c.destFactionId == null || c.destFactionId.equals(c.ownerFactionId)) return;
        int units = ConvoyCargo.totalUnits(c.cargo);
        if (units <= 0) return;

        int fee = Math.min(VRConfig.COMMON.CONVOY_FREIGHT_PAY_CAP.get(),
                Math.max(1, units * per100 / 100));
        if (!ContractPay.take(level, c.destFactionId, fee)) {
            announce(level, c, "\u00a77A delivery arrived but " + c.destFactionId
                    + " could not pay the freight.");
            return;
        }
        VillageFaction sender = VillageFactionManager.getFaction(c.ownerFactionId);
        if (sender != null) {
            sender.addPoints(fee);
            VillageFactionSaveData.get(level).m_77762_();
        }
        ConvoyDiagnostics.note("freight " + c.id.toString().substring(0, 8)
                + ": " + c.destFactionId + " paid " + c.ownerFactionId + " " + fee
                + " for " + units + " units");
        announce(level, c, "\u00a7aA convoy earned \u00a7e" + fee + "\u00a7a emeralds for "
                + c.ownerFactionId + " (" + units + " units delivered).");
    }

    /**
     * Ends a convoy and announces why. With a taker, the cargo goes to the
     * taker; otherwise it is gone.
     */
    public static void lose(ServerLevel level, Convoy c, VillageFaction taker, String reason) {
        if (taker != null) {
            ConvoyCargo.deliver(level, taker, c.cargo);
            announce(level, c, "\u00a7cA convoy was intercepted by \u00a7f" + taker.id
                    + " \u00a77(" + ConvoyCargo.describe(c.cargo) + " seized)");
        } else {
            announce(level, c, "\u00a7cA convoy was lost \u00a77(" + reason + ")");
        }
        c.state = Convoy.State.LOST;
        c.forgetAt = level.m_46467_() + LINGER_TICKS;
        ConvoyParty.scatter(level, c);
        ConvoyRaids.cullFor(level, c);
        ConvoyContracts.onConvoyLost(level, c);
        ConvoyData.markDirty(level);
    }

    // --- Dispatch ---------------------------------------------------------

    private static void maybeDispatch(ServerLevel level, long now) {
        int max = VRConfig.COMMON.CONVOY_MAX_ACTIVE.get();
        int live = 0;
        for (Convoy c : ConvoyData.ACTIVE) if (c.travelling()) live++;
        if (live >= max) return;

        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            if (f == null || f.id == null || !VillageFactionManager.autoBuildsCity(f)) continue;

            List<BlockPos> centers = VillageFactionManager.getAllCentersOfFaction(f);
            if (centers.size() < 2 && !VRConfig.COMMON.CONVOY_ALLY_SUPPORT.get()) continue;

            for (BlockPos from : sendersReady(level, f, centers, now)) {
                BlockPos to = pickReceiver(level, f, centers, from);
                if (to == null) continue;
                if (dispatch(level, f, from, to) != null) return;   // one per cycle
            }
        }
    }

    /** The centres of this faction that have no cooldown running and are still its own. */
    private static List<BlockPos> sendersReady(ServerLevel level, VillageFaction f,
                                               List<BlockPos> centers, long now) {
        List<BlockPos> out = new ArrayList<>();
        // Nothing to send when the faction has no surplus at all.
        if (surplusOf(level, f) <= 0) return out;
        for (BlockPos c : centers) {
            if (c == null) continue;
            Long next = ConvoyData.NEXT_DISPATCH.get(VillageFaction.centerKey(c));
            if (next != null && now < next) continue;
            if (!ownsCenter(level, f.id, c)) continue;
            out.add(c);
        }
        return out;
    }

    private static BlockPos pickReceiver(ServerLevel level, VillageFaction f,
                                         List<BlockPos> centers, BlockPos from) {
        // Weighted choice: villages with something to build count double,
        // nearer ones are likelier, and ones already receiving a convoy less so.
        List<BlockPos> options = new ArrayList<>();
        List<Double> weights = new ArrayList<>();
        double total = 0;
        for (BlockPos c : centers) {
            if (c == null || c.equals(from) || VillageFaction.centerKey(c) == VillageFaction.centerKey(from)) continue;
            double d = c.m_123331_(from);
            if (!longEnough(from, c)) continue;
            if (!AirConvoy.reachable(f, from, c)) continue;
            if (!ownsCenter(level, f.id, c)) continue;
            double w = 1.0;
            CityPlan plan = CityPlanManager.getByCenter(c);
            if (plan != null && plan.nextBuildablePlot() != null) w *= 2.0;
            w /= 1.0 + Math.sqrt(d) / 500.0;   // nearer is likelier
            if (inboundConvoy(c)) w *= 0.25;   // already receiving one
            options.add(c); weights.add(w); total += w;
        }
        if (!options.isEmpty()) {
            // Roulette selection.
            double roll = level.f_46441_.m_188500_() * total;
            for (int i = 0; i < options.size(); i++) {
                roll -= weights.get(i);
                if (roll <= 0) return options.get(i);
            }
            return options.get(options.size() - 1);
        }

        // No own village to send to: fall back to the nearest allied one.
        if (!VRConfig.COMMON.CONVOY_ALLY_SUPPORT.get()) return null;
        return ConvoyAllies.nearestAllyCenter(level, f, from);
    }

    private static boolean inboundConvoy(BlockPos center) {
        long key = VillageFaction.centerKey(center);
        for (Convoy c : ConvoyData.ACTIVE) {
            if (c.travelling() && VillageFaction.centerKey(c.destination) == key) return true;
        }
        return false;
    }

    /** Dispatches a convoy, letting the route decide whether it flies. */
    public static Convoy dispatch(ServerLevel level, VillageFaction owner,
                                  BlockPos from, BlockPos to) {
        return dispatch(level, owner, from, to, null);
    }

    /**
     * @param airOverride {@code true} to fly the convoy, {@code false} to walk
     *        it, or {@code null} to let {@link AirConvoy#decideAir} choose.
     * @return the new convoy, or null when none was sent.
     */
    public static Convoy dispatch(ServerLevel level, VillageFaction owner,
                                  BlockPos from, BlockPos to, Boolean airOverride) {
        if (level == null || owner == null || from == null || to == null) return null;
        if (!longEnough(from, to)) return null;
        ConvoyData.ensureLoaded(level);

        VillageFaction destOwner = factionAtCenter(to);
        String destFaction = destOwner != null ? destOwner.id : owner.id;
        boolean flies = airOverride != null
                ? airOverride
                : AirConvoy.decideAir(level, owner, from, to);

        // A sky village cannot be reached on foot.
        if (!flies && AirConvoy.mustFly(from, to)) {
            ConvoyDiagnostics.note("refused a convoy " + shortPos(from) + " -> " + shortPos(to)
                    + ": a sky village is at one end and " + owner.id + " has no freighter to fly it");
            return null;
        }

        boolean internal = owner.id.equals(destFaction);
        // Internal convoys move troops, which are never flown.
        if (internal && flies) return null;
        if (internal && !worthMovingTroops(level, owner, from, to)) return null;

        // Plan the load without withdrawing anything, then refuse if there is
        // nothing to send.
        List<ConvoyCargo.Line> plan = internal
                ? new ArrayList<>() : planLoad(owner, destOwner, flies);
        if (!internal && plan.isEmpty()) {
            ConvoyDiagnostics.note("refused a convoy " + shortPos(from) + " -> " + shortPos(to)
                    + ": " + owner.id + " has nothing " + destFaction + " needs");
            return null;
        }

        List<AbstractRecruit> men = raiseEscort(level, owner, from, flies, internal);
        if (escortRequired(level, owner, flies) && men.isEmpty()) {
            ConvoyDiagnostics.note("refused a convoy " + shortPos(from) + " -> " + shortPos(to)
                    + ": " + owner.id + " has no soldiers to spare for an escort");
            return null;
        }

        // Only now is anything withdrawn. If nothing could be loaded, the escort
        // is stood down again.
        List<ConvoyCargo.Line> load = internal ? new ArrayList<>() : commitLoad(level, owner, plan);
        if (!internal && load.isEmpty()) {
            PartyMuster.disband(level, owner, from, men);
            return null;
        }
        long now = level.m_46467_();
        int eta = estimateTravelTicks(from, to);
        FlightUrgency urgency = FlightUrgency.decide(level, owner.id, destFaction, from, to);
        if (flies) {
            eta = (int) Math.max(20L, Math.round(eta / Math.max(0.05, urgency.speedFactor())));
        }
        Convoy c = new Convoy(UUID.randomUUID(), owner.id, destFaction,
                owner.id.equals(destFaction)
                        ? Convoy.Purpose.RESUPPLY : Convoy.Purpose.ALLY_SUPPORT,
                        from, to, now, now + eta + VRConfig.COMMON.CONVOY_GRACE_TICKS.get(), eta);
        c.cargo.addAll(load);
        c.air = flies;
        c.urgency = urgency.name();
        c.escort.enlist(men);

        ConvoyData.ACTIVE.add(c);
        ConvoyDiagnostics.note("dispatched " + c.id.toString().substring(0, 8)
                + " from " + c.origin.m_123341_() + "," + c.origin.m_123343_()
                + " to " + c.destination.m_123341_() + "," + c.destination.m_123343_()
                + " (" + (int) Math.sqrt(c.origin.m_123331_(c.destination)) + " blocks, "
                + ConvoyCargo.totalUnits(c.cargo) + " units, " + c.purpose + ")");
        // The sending village waits out a cooldown before its next convoy.
        ConvoyData.NEXT_DISPATCH.put(VillageFaction.centerKey(from),
                now + VRConfig.COMMON.CONVOY_COOLDOWN_TICKS.get());
        ConvoyData.markDirty(level);
        // Stock has changed at the sender: let its contracts be refreshed now.
        try {
            ContractData.ensureLoaded(level);
            ContractData.NEXT_REFRESH.remove(VillageFaction.centerKey(from));
        } catch (Throwable ignored) {}
        announce(level, c, "\u00a7eA convoy has set out from " + shortPos(from)
                + " \u00a77(" + ConvoyCargo.describe(c.cargo) + ")");
        return c;
    }

    /** Musters an escort from the sender's garrison; ground convoys only. */
    private static List<AbstractRecruit> raiseEscort(ServerLevel level, VillageFaction owner,
                                                     BlockPos from, boolean flies, boolean internal) {
        if (flies) return new ArrayList<>();
        if (!VRConfig.COMMON.CONVOY_ESCORT_FROM_GARRISON.get()) return new ArrayList<>();
        try {
            int want = ConvoyParty.guardCount(level, owner);
            if (internal) want += VRConfig.COMMON.CONVOY_INTERNAL_TROOPS.get();
            if (want <= 0) return new ArrayList<>();
            return PartyMuster.raise(level, owner, from, want,
                    VRConfig.COMMON.CONVOY_ESCORT_GARRISON_KEEP.get(), false);
        } catch (Throwable t) {
            return new ArrayList<>();
        }
    }

    /** A ground convoy needs an escort whenever the faction assigns guards to convoys. */
    private static boolean escortRequired(ServerLevel level, VillageFaction owner, boolean flies) {
        if (flies) return false;
        if (!VRConfig.COMMON.CONVOY_ESCORT_FROM_GARRISON.get()) return false;
        return ConvoyParty.guardCount(level, owner) > 0;
    }

    /** Troops move only when the origin has enough more recruits than the destination. */
    private static boolean worthMovingTroops(ServerLevel level, VillageFaction owner,
                                             BlockPos from, BlockPos to) {
        try {
            int here = VRQueries.countRecruitsAtCenter(level, owner.id, from);
            int there = VRQueries.countRecruitsAtCenter(level, owner.id, to);
            return here - there >= VRConfig.COMMON.CONVOY_INTERNAL_TROOPS.get();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * What a convoy should carry, planned without withdrawing anything. Every
     * material family and shippable equipment kind with a surplus competes for
     * one shared budget, in proportion to the receiver's demand.
     */
    private static List<ConvoyCargo.Line> planLoad(VillageFaction owner,
                                                   VillageFaction receiver, boolean flies) {
        List<ConvoyCargo.Line> out = new ArrayList<>();
        int keep = VRConfig.COMMON.CONVOY_KEEP_AT_HOME.get();
        int budget = budgetFor(owner);
        if (flies) {
            // Air freight may carry more, but never more than the hold takes.
            double factor = VRConfig.COMMON.SKY_AIR_CONVOY_LOAD_FACTOR.get();
            if (factor > 1.0) budget = (int) Math.min((long) Integer.MAX_VALUE,
                    Math.round((double) budget * factor));
            budget = Math.min(budget, AirConvoy.capacityUnits());
        }
        int steps = ConvoyParty.wealthSteps(owner);
        boolean toAlly = receiver != null && !receiver.id.equals(owner.id);

        List<ConvoyCargo.Line> lines = new ArrayList<>();
        List<Integer> avail = new ArrayList<>();
        List<Double> want = new ArrayList<>();
        double totalWant = 0;
        for (ResourceFamily fam : ResourceFamily.values()) {
            int can = shippable(VillageMaterialStock.spendable(owner, fam), keep, budget, steps);
            if (can <= 0) continue;
            double w = demand(toAlly, keep,
                    receiver == null ? 0 : VillageMaterialStock.get(receiver, fam))
                    * (toAlly ? MATERIAL_WEIGHT_AT_WAR : 1.0);
            if (w <= 0) continue;
            lines.add(ConvoyCargo.Line.material(fam, 0));
            avail.add(can); want.add(w); totalWant += w;
        }
        for (String key : ConvoyGoods.shippableEquipment()) {
            int can = shippable(VillageEquipmentStock.spendable(owner, key), keep, budget, steps);
            if (can <= 0) continue;
            double w = demand(toAlly, keep,
                    receiver == null ? 0 : VillageEquipmentStock.get(receiver, key))
                    * (toAlly ? WAR_MATERIAL_WEIGHT : 1.0);
            if (w <= 0) continue;
            lines.add(ConvoyCargo.Line.equipment(key, 0));
            avail.add(can); want.add(w); totalWant += w;
        }
        if (lines.isEmpty() || totalWant <= 0) return out;

        int left = budget;
        for (int i = 0; i < lines.size() && left > 0; i++) {
            int share = (int) Math.floor(budget * (want.get(i) / totalWant));
            int take = Math.min(Math.min(share, avail.get(i)), left);
            if (take > 0) { lines.get(i).units = take; left -= take; }
        }
        // Spend any rounding left over on whatever still has stock to spare,
        // in list order.
        for (int i = 0; i < lines.size() && left > 0; i++) {
            int more = Math.min(left, avail.get(i) - lines.get(i).units);
            if (more > 0) { lines.get(i).units += more; left -= more; }
        }
        for (ConvoyCargo.Line line : lines) if (line.units > 0) out.add(line);
        return out;
    }

    /**
     * Takes the planned goods out of the sender's stock. Only lines that
     * actually loaded something are kept.
     */
    private static List<ConvoyCargo.Line> commitLoad(ServerLevel level, VillageFaction owner,
                                                     List<ConvoyCargo.Line> plan) {
        List<ConvoyCargo.Line> out = new ArrayList<>();
        for (ConvoyCargo.Line line : plan) {
            if (line.units <= 0) continue;
            int actual = ConvoyCargo.load(level, owner, line);
            if (actual <= 0) continue;
            out.add(line);
        }
        return out;
    }

    private static double demand(boolean toAlly, int comfortable, int receiverStock) {
        if (!toAlly) return 1.0;
        double missing = comfortable - receiverStock;
        if (missing <= 0) return 0.0;
        return missing / Math.max(1, comfortable);
    }

    private static int budgetFor(VillageFaction owner) {
        int base = VRConfig.COMMON.CONVOY_BASE_UNITS.get();
        int cap = Math.max(base, VRConfig.COMMON.CONVOY_MAX_UNITS.get());
        int per = VRConfig.COMMON.CONVOY_UNITS_PER_WEALTH_STEP.get();
        long grown = (long) base + (long) ConvoyParty.wealthSteps(owner) * per;
        return (int) Math.min((long) cap, Math.max(base, grown));
    }

    /** How much of one good may leave; the share grows with the village's wealth. */
    private static int shippable(int spendable, int keep, int budget, int wealthSteps) {
        int surplus = spendable - keep;
        if (surplus <= 0) return 0;
        double share = Math.min(SHARE_MAX, 0.5 + wealthSteps * SHARE_PER_STEP);
        int send = (int) Math.floor(surplus * share);
        return Math.max(0, Math.min(budget, send));
    }

    /** Total units above the home reserve across every family and equipment kind. */
    private static int surplusOf(ServerLevel level, VillageFaction f) {
        int keep = VRConfig.COMMON.CONVOY_KEEP_AT_HOME.get();
        int n = 0;
        for (ResourceFamily fam : ResourceFamily.values())
            n += Math.max(0, VillageMaterialStock.spendable(f, fam) - keep);
        for (String key : ConvoyGoods.shippableEquipment())
            n += Math.max(0, VillageEquipmentStock.spendable(f, key) - keep);
        return n;
    }

    /** Squared minimum straight-line distance for a convoy route. */
    private static double minJourneySq() {
        double min = VRConfig.COMMON.CONVOY_MIN_DISTANCE.get();
        return min * min;
    }

    public static boolean longEnough(BlockPos from, BlockPos to) {
        if (from == null || to == null) return false;
        if (VillageFaction.centerKey(from) == VillageFaction.centerKey(to)) return false;
        // Being required to fly is itself enough to warrant it.
        if (AirConvoy.mustFly(from, to)) return true;
        return from.m_123331_(to) >= minJourneySq();
    }

    /** Travel time at the configured walking speed, at least one second. */
    private static int estimateTravelTicks(BlockPos from, BlockPos to) {
        double blocks = Math.sqrt(from.m_123331_(to));
        double bps = Math.max(0.1, VRConfig.COMMON.CONVOY_BLOCKS_PER_SECOND.get());
        return (int) Math.max(20, Math.round(blocks / bps * 20.0));
    }

    // --- Reporting --------------------------------------------------------

    private static void announce(ServerLevel level, Convoy c, String text) {
        try {
            double radius = VRConfig.COMMON.CONVOY_ANNOUNCE_RADIUS.get();
            double radiusSq = radius * radius;
            Component msg = Component.m_237113_("[Convoy] ").m_130940_(ChatFormatting.GOLD)
                    .m_7220_(Component.m_237113_(text));
            for (ServerPlayer p : level.m_7654_().m_6846_().m_11314_()) {
                if (p.m_9236_() != level) continue;
                if (p.m_20183_().m_123331_(c.pos) > radiusSq) continue;
                p.m_213846_(msg);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * True when the chunk under {@code center} is not claimed by a DIFFERENT
     * faction. Unclaimed ground passes, and so does any failure to read claims.
     */
    static boolean ownsCenter(ServerLevel level, String factionId, BlockPos center) {
        if (level == null || factionId == null || center == null) return true;
        try {
            Map<Long, String> owners = claimOwners(level);
            long key = ((long) (center.m_123341_() >> 4) << 32) | ((center.m_123343_() >> 4) & 0xffffffffL);
            String owner = owners.get(key);
            return owner == null || owner.equals(factionId);
        } catch (Throwable ignored) {
            return true;
        }
    }

    private static long claimOwnersAt = Long.MIN_VALUE;
    private static Object claimOwnersFor = null;
    private static Map<Long, String> claimOwnersCache = Collections.emptyMap();

    /** Claimed chunk owners, scanned at most once per tick and dimension. */
    private static Map<Long, String> claimOwners(ServerLevel level) {
        long now = level.m_46467_();
        if (now != claimOwnersAt || !level.m_46472_().equals(claimOwnersFor)) {
            claimOwnersFor = level.m_46472_();
            claimOwnersCache = VillageClaimIntegration.claimedChunkOwners(level);
            claimOwnersAt = now;
        }
        return claimOwnersCache;
    }

    /**
     * The faction whose main or additional village centre stands at
     * {@code center}, if any.
     */
    static VillageFaction factionAtCenter(BlockPos center) {
        if (center == null) return null;
        long key = VillageFaction.centerKey(center);
        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            if (f == null) continue;
            if (f.center != null && VillageFaction.centerKey(f.center) == key) return f;
            if (f.additionalCenters != null) {
                for (BlockPos c : f.additionalCenters) {
                    if (c != null && VillageFaction.centerKey(c) == key) return f;
                }
            }
        }
        return null;
    }

    private static String shortPos(BlockPos p) {
        return p.m_123341_() + "," + p.m_123343_();
    }
}
