package com.example.villagerecruits.sky;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.convoy.Convoy;
import com.example.villagerecruits.convoy.ConvoyCargo;
import com.example.villagerecruits.convoy.ConvoyData;
import com.example.villagerecruits.convoy.ConvoyManager;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.technology.TechAccess;
import com.example.villagerecruits.technology.Technology;
import com.mojang.logging.LogUtils;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Convoys flown by cargo airship: whether a convoy flies, taking the freighter out of its hangar
 * and back, flying it (or advancing it on paper while nobody watches), its fuel bill, its landing
 * spot, and the clean-up of airframes no flight owns any more.
 */
public final class AirConvoy {
    private AirConvoy() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Persistent tag on a convoy's airframe: the id of the convoy it flies. */
    public static final String TAG_CONVOY = "vr_air_convoy";
    /** Persistent tag on an airframe: coal blocks handed over as its reserve. */
    public static final String TAG_FUEL = "vr_fuel_blocks";
    /** Persistent tag on an airframe: the load it was sent off with. */
    private static final String TAG_HOLD = "vr_hold_units";

    /** The freighter's hold in cargo units: slots x 64. */
    public static int capacityUnits() {
        return VRConfig.COMMON.SKY_AIR_CONVOY_SLOTS.get() * 64;
    }

    /** A sky village at either end cannot be reached on foot. */
    public static boolean mustFly(BlockPos from, BlockPos to) {
        return SkyVillages.isSkyCenter(from) || SkyVillages.isSkyCenter(to);
    }

    /** Air convoys on, the aircraft usable, and a freighter parked at {@code from}. */
    private static boolean canFly(VillageFaction f, BlockPos from) {
        return f != null && VRConfig.COMMON.SKY_AIR_CONVOYS.get() && AircraftBridge.usable()
                && SkyHangar.at(from, AircraftBridge.Craft.FREIGHTER) > 0;
    }

    /** Whether {@code f} can get a convoy from {@code from} to {@code to} at all. */
    public static boolean reachable(VillageFaction f, BlockPos from, BlockPos to) {
        return !mustFly(from, to) || canFly(f, from);
    }

    /**
     * Fly or walk: a sky village always flies when it can; a ground village with Aeronautics
     * never below airConvoyMinJourney, always beyond airConvoyAlwaysBeyond, and between the two
     * at airConvoyGroundChance (airConvoyWartimeChance while it is at war).
     */
    public static boolean decideAir(ServerLevel level, VillageFaction owner, BlockPos from, BlockPos to) {
        if (!canFly(owner, from)) return false;
        if (mustFly(from, to)) return true;
        if (!TechAccess.isActive(owner, Technology.AERONAUTICS)) return false;
        double d = Math.sqrt(from.m_123331_(to));
        if (d < VRConfig.COMMON.SKY_AIR_CONVOY_MIN_JOURNEY.get()) return false;
        int beyond = VRConfig.COMMON.SKY_AIR_CONVOY_ALWAYS_BEYOND.get();
        if (beyond > 0 && d >= beyond) return true;
        double chance = atWar(owner.id) ? VRConfig.COMMON.SKY_AIR_CONVOY_WARTIME_CHANCE.get()
                : VRConfig.COMMON.SKY_AIR_CONVOY_GROUND_CHANCE.get();
        return level.f_46441_.m_188500_() < chance;
    }

    private static boolean atWar(String id) {
        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            if (f != null && FactionTargeting.atWar(id, f.id)) return true;
        }
        return false;
    }

    public static Entity vehicleOf(ServerLevel level, Convoy c) {
        return level == null || c == null || c.vehicleId == null ? null : level.m_8791_(c.vehicleId);
    }

    /** A flight nobody watches still takes its freighter out of the hangar. */
    public static void departAbstractly(ServerLevel level, Convoy c) {
        if (c.airframeTaken) return;
        if (SkyHangar.take(level, c.origin, AircraftBridge.Craft.FREIGHTER)) c.airframeTaken = true;
    }

    /** Charge the fuel for {@code blocks} flown: per 1000 blocks, times fittings and urgency. */
    public static void burnAbstract(Convoy c, double blocks) {
        if (c == null || blocks <= 0 || !VRConfig.COMMON.SKY_AVIATION_FUEL_ENABLED.get()) return;
        c.fuelDebt += blocks / 1000.0 * VRConfig.COMMON.SKY_AIR_CONVOY_FUEL_PER_1K.get()
                * c.upgradeFuel * FlightUrgency.of(c.urgency).fuelFactor();
    }

    /** Hand the freighter its coal reserve (a full stack) as it takes off. */
    public static void primeBoiler(Entity ship) {
        if (ship == null) return;
        ship.getPersistentData().m_128405_(TAG_FUEL, VRConfig.COMMON.SKY_AIR_CONVOY_FUEL_STACK.get());
    }

    /**
     * One pass of a watched flight: put the freighter in the air if it is not, then cruise to the
     * touchdown point and come down over it. Without an airframe it goes on by the clock.
     */
    public static void tick(ServerLevel level, Convoy c) {
        Entity ship = vehicleOf(level, c);
        if (ship == null) ship = launch(level, c);
        if (ship == null) {
            BlockPos before = c.pos;
            c.abstractTicks += ConvoyManager.INTERVAL_TICKS;
            c.pos = c.lineAt(c.clockFraction());
            if (before != null) burnAbstract(c, Math.sqrt(before.m_123331_(c.pos)));
            return;
        }
        BlockPos before = c.pos;
        c.pos = ship.m_20183_();
        if (before != null) burnAbstract(c, Math.sqrt(horizontalSq(before, c.pos)));

        BlockPos target = landingTarget(level, c);
        if (target == null) target = c.destination;
        double dx = target.m_123341_() + 0.5 - ship.m_20185_();
        double dz = target.m_123343_() + 0.5 - ship.m_20189_();
        double flat = Math.sqrt(dx * dx + dz * dz);
        Vec3 v = ship.m_20184_();
        double approach = VRConfig.COMMON.SKY_AIR_CONVOY_APPROACH_RADIUS.get();
        // Inside the descend radius: come down to the hold height; over the touchdown point nudge onto a pad.
        boolean pad = c.padPos != null || c.servicePad != null;
        double hold = pad ? VRConfig.COMMON.SKY_AIR_CONVOY_MIN_HOVER.get()
                : VRConfig.COMMON.SKY_AIR_CONVOY_LANDING_CLEARANCE.get();
        int ground = Math.max(target.m_123342_(),
                level.m_6924_(Heightmap.Types.MOTION_BLOCKING, ship.m_20183_().m_123341_(), ship.m_20183_().m_123343_()));
        double holdY = (pad ? target.m_123342_() : ground) + hold;
        double descent = VRConfig.COMMON.SKY_AIR_CONVOY_DESCENT_SPEED.get();
        double vy = 0.0;
        if (descent > 0) {
            double gap = ship.m_20186_() - holdY;
            vy = gap > 0 ? -Math.min(descent, Math.max(0.05, gap * 0.1)) : Math.min(descent, -gap * 0.1);
        }
        if (flat > approach) {
            double speed = VRConfig.COMMON.SKY_AIR_CONVOY_SPEED.get();
            if (speed > 0) ship.m_20334_(dx / flat * speed,
                    flat > VRConfig.COMMON.SKY_AIR_CONVOY_DESCEND_RADIUS.get() ? v.f_82480_ : vy, dz / flat * speed);
            // Turn the nose toward the bearing (plus the model's yaw offset) at the turn rate,
            // and only once it is off by more than the deadband.
            double yaw = Math.toDegrees(Math.atan2(-dx, dz)) + VRConfig.COMMON.SKY_AIR_CONVOY_MODEL_YAW_OFFSET.get();
            double off = ((yaw - ship.m_146908_()) % 360.0 + 540.0) % 360.0 - 180.0;
            if (Math.abs(off) > VRConfig.COMMON.SKY_AIR_CONVOY_TURN_DEADBAND.get()) {
                double step = VRConfig.COMMON.SKY_AIR_CONVOY_TURN_RATE.get() * ConvoyManager.INTERVAL_TICKS;
                ship.m_146922_((float) (ship.m_146908_() + Math.max(-step, Math.min(step, off))));
            }
            return;
        }
        double hx = 0, hz = 0;
        double homing = VRConfig.COMMON.SKY_AIR_CONVOY_PAD_HOMING.get();
        if (pad && homing > 0 && flat > 0.5) {
            double k = homing * Math.min(1.0, flat / approach);
            hx = dx / flat * k;
            hz = dz / flat * k;
        }
        ship.m_20334_(pad ? hx : v.f_82479_ * 0.8, vy, pad ? hz : v.f_82481_ * 0.8);
    }

    /** Put the freighter in the air over where the flight is, with its courier flying it. */
    private static Entity launch(ServerLevel level, Convoy c) {
        if (!AircraftBridge.usable() || c.pos == null) return null;
        Entity body = c.courierId == null ? null : level.m_8791_(c.courierId);
        if (!(body instanceof AbstractRecruitEntity pilot)) return null;
        boolean tookNow = false;
        if (!c.airframeTaken) {
            if (!SkyHangar.take(level, c.origin, AircraftBridge.Craft.FREIGHTER)) return null;
            c.airframeTaken = tookNow = true;
        }
        BlockPos from = c.pos;
        float yaw = pilot.m_146908_();
        Map.Entry<BlockPos, Float> marker = tookNow ? LaunchPoints.near(c.origin) : null; // the first launch leaves from the marker
        if (marker != null) { from = marker.getKey(); yaw = marker.getValue(); }
        Vec3 at = new Vec3(from.m_123341_() + 0.5,
                from.m_123342_() + VRConfig.COMMON.SKY_AIR_CONVOY_LAUNCH_HEIGHT.get(), from.m_123343_() + 0.5);
        Entity ship = AircraftBridge.spawn(level, AircraftBridge.Craft.FREIGHTER, at, pilot);
        if (ship == null) {
            if (tookNow) {
                SkyHangar.returnHome(level, c.origin, AircraftBridge.Craft.FREIGHTER);
                c.airframeTaken = false;
            }
            return null;
        }
        ship.m_146922_(yaw);
        ship.getPersistentData().m_128362_(TAG_CONVOY, c.id);
        ship.getPersistentData().m_128405_(TAG_HOLD, ConvoyCargo.totalUnits(c.cargo));
        primeBoiler(ship);
        c.vehicleId = ship.m_20148_();
        c.pos = ship.m_20183_(); // its fuel is charged from where it takes off
        ConvoyData.markDirty(level);
        return ship;
    }

    /**
     * Where the flight comes down: its service pad, else the landing pad it holds or is given,
     * else the village itself. Null when the village has pads and every one is busy.
     */
    public static BlockPos landingTarget(ServerLevel level, Convoy c) {
        if (c == null) return null;
        if (c.servicePad != null) return c.servicePad;
        if (c.padPos != null) return c.padPos;
        Entity ship = vehicleOf(level, c);
        boolean large = ship != null && ship.m_20205_() >= VRConfig.COMMON.SKY_LARGE_PAD_MIN_WIDTH.get();
        BlockPos pad = LandingPads.claim(level, c.destination, c.id, large);
        if (pad != null && !pad.equals(c.destination)) c.padPos = pad;
        return pad;
    }

    /** Unload the hold where the freighter is into the village; false when no freighter is here. */
    public static boolean unloadInto(ServerLevel level, Convoy c, VillageFaction dest) {
        Entity ship = vehicleOf(level, c);
        if (ship == null || dest == null) return false;
        ConvoyCargo.deliver(level, dest, c.cargo);
        ship.getPersistentData().m_128473_(TAG_HOLD);
        return true;
    }

    /** Empty the airframe's hold: its load is being delivered another way. */
    public static void discardHold(ServerLevel level, Convoy c) {
        Entity ship = vehicleOf(level, c);
        if (ship != null) ship.getPersistentData().m_128473_(TAG_HOLD);
    }

    /**
     * The flight is over: the airframe leaves the world and goes back into its hangar, the pad
     * is freed, and the fuel it burnt is taken from the faction's aviation reserve.
     */
    public static void land(ServerLevel level, Convoy c, boolean arrived) {
        if (c == null || !c.air) return;
        Entity ship = vehicleOf(level, c);
        if (ship != null) ship.m_146870_();
        if (c.airframeTaken) {
            SkyHangar.returnHome(level, c.origin, AircraftBridge.Craft.FREIGHTER);
            c.airframeTaken = false;
        }
        c.vehicleId = null;
        LandingPads.release(c.id);
        c.padPos = null;
        VillageFaction owner = VillageFactionManager.getFaction(c.ownerFactionId);
        int burnt = (int) Math.floor(c.fuelDebt);
        if (owner != null && burnt > 0) {
            int shortBy = burnt - owner.aviationFuel;
            if (shortBy > 0 && VRConfig.COMMON.SKY_AVIATION_FUEL_FROM_STORES.get()) {
                // The reserve cannot cover it: reach through into the faction's own coal.
                int per = VRConfig.COMMON.SKY_COAL_PER_FUEL_BLOCK.get();
                int blocks = Math.min(shortBy, VillageEquipmentStock.spendable(owner, "coal") / per);
                if (blocks > 0 && VillageEquipmentStock.spend(level, owner, "coal", blocks * per)) owner.aviationFuel += blocks;
            }
            owner.aviationFuel = Math.max(0, owner.aviationFuel - burnt);
            c.fuelDebt -= burnt;
        }
        LOGGER.debug("[sky] air convoy {} {}", c.id, arrived ? "landed" : "grounded");
    }

    /** Keep every watched freighter under the ceilings and, away from its landing, above the terrain. */
    public static void enforceAltitude(ServerLevel level) {
        if (level == null || ConvoyData.ACTIVE.isEmpty()) return;
        int maxY = VRConfig.COMMON.SKY_AIRCRAFT_MAX_Y.get();
        int maxAlt = VRConfig.COMMON.SKY_AIR_CONVOY_MAX_ALTITUDE.get();
        int clearance = VRConfig.COMMON.SKY_AIR_CONVOY_TERRAIN_CLEARANCE.get();
        double descend = VRConfig.COMMON.SKY_AIR_CONVOY_DESCEND_RADIUS.get();
        for (Convoy c : ConvoyData.ACTIVE) {
            if (!c.air || !c.travelling()) continue;
            Entity ship = vehicleOf(level, c);
            if (ship == null) continue;
            int x = ship.m_20183_().m_123341_(), z = ship.m_20183_().m_123343_();
            if (!level.m_7232_(x >> 4, z >> 4)) continue;
            int ground = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
            Vec3 v = ship.m_20184_();
            if ((ship.m_20186_() > maxY || ship.m_20186_() > ground + maxAlt) && v.f_82480_ > 0) {
                ship.m_20334_(v.f_82479_, 0.0, v.f_82481_);
            }
            if (clearance <= 0 || horizontalSq(ship.m_20183_(), c.destination) <= descend * descend) continue;
            if (ship.m_20186_() < ground + clearance) {
                v = ship.m_20184_();
                ship.m_20334_(v.f_82479_, Math.max(v.f_82480_, 0.25), v.f_82481_);
            }
        }
    }

    /**
     * Whether an aircraft is a convoy airframe no flight owns: its convoy is gone or no longer
     * flying, or flies another airframe. An aircraft without the tag is somebody's own.
     */
    public static boolean isOrphanAirframe(ServerLevel level, Entity e, boolean loadedFromDisk) {
        if (e == null || !e.getPersistentData().m_128441_(TAG_CONVOY)) return false;
        UUID id = e.getPersistentData().m_128342_(TAG_CONVOY);
        for (Convoy c : ConvoyData.ACTIVE) {
            if (!c.id.equals(id)) continue;
            if (!c.air || !c.travelling()) return true;
            if (c.vehicleId == null) {
                // A saved airframe of a flight that went on by the clock: it flies it again.
                if (loadedFromDisk) c.vehicleId = e.m_20148_();
                return !loadedFromDisk;
            }
            return !c.vehicleId.equals(e.m_20148_());
        }
        return true;
    }

    /** Remove every convoy airframe in the level that no flight owns. */
    public static void sweepOrphans(ServerLevel level) {
        if (level == null || !AircraftBridge.aircraftModPresent()) return;
        List<Entity> gone = new ArrayList<>();
        for (Entity e : level.m_8583_()) {
            if (AircraftBridge.isAircraft(e) && isOrphanAirframe(level, e, true)) gone.add(e);
        }
        for (Entity e : gone) e.m_146870_();
    }

    private static double horizontalSq(BlockPos a, BlockPos b) {
        double dx = a.m_123341_() - b.m_123341_(), dz = a.m_123343_() - b.m_123343_();
        return dx * dx + dz * dz;
    }
}
