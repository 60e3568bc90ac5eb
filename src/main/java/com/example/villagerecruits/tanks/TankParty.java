package com.example.villagerecruits.tanks;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.util.VRSpawn;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.RecruitEntity;
import com.talhanation.recruits.init.ModEntityTypes;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.event.ForgeEventFactory;

/**
 * A deployed tank party: the vehicle and its single crewman.
 */
public final class TankParty {

    private TankParty() {}

    /**
     * Why the last {@link #deploy} returned null, in plain words.
     */
    private static String lastFailure = "none yet";

    public static String lastFailure() { return lastFailure; }

    private static Deployment fail(String why) {
        lastFailure = why;
        return null;
    }

    /** Marks the vehicle and the crew of a tank party. */
    public static final String TAG_TANK = "VR_Tank";
    /** The party's job id. */
    public static final String TAG_TANK_JOB = "VR_TankJob";
    /** Marks the crewman. */
    public static final String TAG_CREW = "VR_TankCrew";
    /** Centre key of the faction home this party was deployed from. */
    public static final String TAG_TANK_HOME = "VR_TankHome";

    /** The live party. */
    public static final class Deployment {
        public final UUID jobId;
        public final String factionId;
        /** Faction home centre the party rolls out from; may be null. */
        public final BlockPos homeCenter;
        /** Where the fight was ordered. */
        public final BlockPos objective;

        public UUID vehicleId;
        public UUID crewId;

        /** Game time of the last shot. */
        public long lastFire;
        /** Faction ledger asset id for the vehicle, if any. */
        public UUID abstractAssetId;
        /** Shells left in this load; -1 when ammo is not enforced. */
        public int shellsRemaining = -1;

        /** 0 = not retreating; else when the disengage began (game time). */
        public long retreatingSince;

        /** 0 = awake; else when the vehicle was first seen parked and abandoned. */
        public long asleepSince;

        /** The current target. */
        public LivingEntity target;
        /** Cached path towards the objective; null until computed. */
        public Path path;
        public int pathNode;
        public long pathAt;
        /** The objective the cached path was computed for. */
        public BlockPos pathGoal;
        /** Entity id of the current engagement target, or -1. */
        public int engagedTargetId = -1;
        /** Time engagement against that target started. */
        public long engagedAt;

        /** Where the current advance started; null until set. */
        public Vec3 advanceFrom;
        /** Distance from {@link #advanceFrom} to the objective when the advance began. */
        public double advanceDist;

        public Deployment(UUID jobId, String factionId, BlockPos homeCenter,
                          BlockPos objective) {
            this.jobId = jobId;
            this.factionId = factionId;
            this.homeCenter = homeCenter == null ? null : homeCenter.m_7949_();
            this.objective = objective == null ? null : objective.m_7949_();
        }
    }

    /** Deploys a party, drawing the load from the faction magazine when ammo is required. */
    public static Deployment deploy(ServerLevel level, VillageFaction faction,
                                    BlockPos homeCenter, BlockPos at, BlockPos objective) {
        return deploy(level, faction, homeCenter, at, objective, null);
    }

    /**
     * Deploys a party loaded with exactly {@code issuedShells}, already withdrawn
     * by the caller.
     */
    public static Deployment deployIssued(ServerLevel level, VillageFaction faction,
                                          BlockPos homeCenter, BlockPos at, BlockPos objective,
                                          int issuedShells) {
        return deploy(level, faction, homeCenter, at, objective, Integer.valueOf(issuedShells));
    }

    /**
     * Spawns and loads the vehicle, joins it to the faction team, spawns the
     * crewman and puts him on board.
     *
     * @param issuedShells null to withdraw the load here; otherwise the amount
     * already reserved.
     */
    private static Deployment deploy(ServerLevel level, VillageFaction faction,
                                     BlockPos homeCenter, BlockPos at, BlockPos objective,
                                     Integer issuedShells) {
        if (level == null || faction == null || at == null) return fail("bad arguments");
        if (!TankBridge.available()) return fail("the Laendli bridge did not resolve");
        BlockPos spot = VRSpawn.deploySpotAround(level, at, 3.0, level.f_46441_.m_188500_() * Math.PI * 2.0);
        if (spot == null) return fail("no standable ground within reach of the arrival point");

        UUID jobId = UUID.randomUUID();

        String vehicle = pickVehicle(level);
        if (vehicle == null) return fail("no Laendli tank entity type is registered");
        Entity tank = TankBridge.spawn(level, vehicle, spot);
        if (tank == null) {
            return fail("the vehicle entity could not be spawned (" + vehicle + ") - "
                    + TankBridge.spawnFailure());
        }
        tank.getPersistentData().m_128379_(TAG_TANK, true);
        tank.getPersistentData().m_128359_(TAG_TANK_JOB, jobId.toString());
        tank.getPersistentData().m_128359_("VillageFactionID", faction.id);
        if (homeCenter != null) tank.getPersistentData().m_128356_(TAG_TANK_HOME,
                VillageFaction.centerKey(homeCenter));
        joinTeam(level, tank, faction);

        // Without issued shells, a required load is withdrawn from the faction magazine.
        int shells = issuedShells == null ? -1 : issuedShells.intValue();
        if (issuedShells == null && TankMagazine.required()) {
            int want = VRConfig.COMMON.TANK_AMMO_PER_LOAD.get();
            shells = TankMagazine.withdraw(level, faction, want);
        }
        TankBridge.resupply(tank, shells);

        AbstractRecruitEntity crew = spawnCrew(level, faction, spot, jobId);
        if (crew == null) {
            discardBody(level, tank);
            return fail("the crewmember could not be spawned");
        }
        // Boarding counts only if startRiding succeeds and the crewman is actually riding.
        if (!crew.m_7998_(tank, true) || !crew.m_20159_()) {
            discardBody(level, crew);
            discardBody(level, tank);
            return fail("the crewmember could not board the vehicle");
        }
        TankBridge.stockCrew(crew, vehicle, shells);

        Deployment d = new Deployment(jobId, faction.id, homeCenter, objective);
        d.vehicleId = tank.m_20148_();
        d.crewId = crew.m_20148_();
        d.shellsRemaining = shells;
        return d;
    }

    /** First tank type from the bridge's list that is registered. */
    private static String pickVehicle(ServerLevel level) {
        for (String tank : TankBridge.vehiclePaths()) {
            if (EntityType.m_20632_(
                    "laendli_transport:" + tank).isPresent()) return tank;
        }
        return null;
    }

    /**
     * Spawns the single crewman, tagged for the party and owned by the faction.
     */
    static AbstractRecruitEntity spawnCrew(ServerLevel level, VillageFaction faction,
                                           BlockPos at, UUID jobId) {
        try {
            RecruitEntity crew =
                    ModEntityTypes.RECRUIT.get().m_20615_(level);
            if (crew == null) return null;
            crew.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0F, 0F);
            ForgeEventFactory.onFinalizeSpawn(
                    crew, level, level.m_6436_(at), MobSpawnType.EVENT, null, null);

            crew.getPersistentData().m_128379_(TAG_TANK, true);
            crew.getPersistentData().m_128379_(TAG_CREW, true);
            crew.getPersistentData().m_128359_(TAG_TANK_JOB, jobId.toString());
            crew.getPersistentData().m_128359_("VillageFactionID", faction.id);
            crew.setOwnerUUID(Optional.of(VillageFactionManager.FAKE_OWNER));
            crew.setIsOwned(true);
            // Keep the crewman from despawning.
            crew.m_21530_();

            crew.m_6593_(Component.m_237113_("Crewmember"));

            if (!level.m_7967_(crew)) return null;
            joinTeam(level, crew, faction);
            return crew;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Puts the body on the faction's team; best-effort.
     */
    static void joinTeam(ServerLevel level, Entity body, VillageFaction faction) {
        try {
            PlayerTeam team = level.m_6188_().m_83489_(faction.id);
            if (team == null) return;
            level.m_6188_().m_6546_(body.m_6302_(), team);
        } catch (Throwable ignored) {
        }
    }

    private static void leaveTeam(ServerLevel level, Entity body) {
        try {
            PlayerTeam team = level.m_6188_().m_83500_(body.m_6302_());
            if (team == null) return;
            level.m_6188_().m_6519_(body.m_6302_(), team);
        } catch (Throwable ignored) {
        }
    }

    public static boolean isTankBody(Entity e) {
        return e != null && e.getPersistentData().m_128471_(TAG_TANK);
    }

    /** Clears a party: crewman then vehicle. */
    public static void tearDown(ServerLevel level, Deployment d) {
        if (level == null || d == null) return;
        discard(level, d.crewId);
        discard(level, d.vehicleId);
    }

    private static void discard(ServerLevel level, UUID id) {
        if (id == null) return;
        Entity e = level.m_8791_(id);
        if (e == null) return;
        discardBody(level, e);
    }

    /**
     * Takes the body off its team and discards it.
     */
    public static void discardBody(ServerLevel level, Entity e) {
        if (level == null || e == null) return;
        leaveTeam(level, e);
        e.m_146870_();
    }
}
