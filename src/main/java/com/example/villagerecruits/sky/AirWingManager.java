package com.example.villagerecruits.sky;

import com.example.villagerecruits.battles.AbstractBattleVehicle;
import com.example.villagerecruits.battles.Battle;
import com.example.villagerecruits.battles.BattleData;
import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.util.VRSpawn;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.RecruitEntity;
import com.talhanation.recruits.init.ModEntityTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;

import org.slf4j.LoggerFactory;

public final class AirWingManager {

    /** Airspace sweep period. */
    public static final int INTERVAL_TICKS = 40;

    private AirWingManager() {}

    /** Live sorties keyed by the battle they were launched into ("battle:&lt;id&gt;"). */
    private static final Map<String, List<Sortie>> ACTIVE = new HashMap<>();
    private static final String TAG_SORTIE = "vr_air_sortie";

    /** One craft in the air plus the crew flying it. */
    private static final class Sortie {
        String factionId;
        BlockPos homeCenter;          // hangar it answers to
        AircraftBridge.Craft craft;
        UUID vehicleId;
        UUID pilotId;
        long missionUntil;            // game time the current attack order lapses
        /** Set when this flight was materialized from an abstract asset, so its
         *  health is written back to the same asset on the way out. Null for
         *  ordinary in-chunk launches. */
        UUID abstractAssetId;
    }

    /** True while {@code entity} is the pilot or craft of a tracked sortie. */
    public static boolean isOnLiveSortie(Entity entity) {
        if (entity == null || !entity.getPersistentData().m_128471_(TAG_SORTIE)) return false;
        UUID id = entity.m_20148_();
        for (List<Sortie> flight : ACTIVE.values()) {
            for (Sortie s : flight) {
                if (id.equals(s.pilotId) || id.equals(s.vehicleId)) return true;
            }
        }
        return false;
    }

    /** Why each faction's last launch attempt failed, so a reason is logged only
     *  when it changes. */
    private static final Map<String, String> LAST_REFUSAL = new HashMap<>();

    private static void refuse(String factionId, String why) {
        if (why.isEmpty()) { LAST_REFUSAL.remove(factionId); return; }
        if (why.equals(LAST_REFUSAL.put(factionId, why))) return;
        LoggerFactory.getLogger("village_recruits")
            .info("[sky] no sortie for {}: {}", factionId, why);
    }

    public static void reset() {
        ACTIVE.clear();
    }

    public static void tick(ServerLevel level) {
        if (level == null) return;
        if (!AircraftBridge.usable()) return;
        if (!VRConfig.COMMON.SKY_ARMED_AIRCRAFT.get()) return;
        if (VRConfig.COMMON.SKY_AIRWING_PER_BATTLE.get() <= 0) return;

        // Top up each side's air cover over every live, non-abstract battle.
        for (Battle b : BattleData.ACTIVE) {
            if (b == null || b.site == null || b.abstractMode) continue;
            String key = "battle:" + b.id;
            ensure(level, key, b.attackerFactionId, b.attackerCenter, b.site);
            ensure(level, key, b.defenderFactionId, b.defenderCenter, b.site);
        }

        // Close or re-task what is flying. Battles end without telling us, so a
        // vanished battle means those craft are recalled to their hangars.
        Iterator<Map.Entry<String, List<Sortie>>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            if (!battleStillOn(e.getKey())) {
                for (Sortie s : e.getValue()) recall(level, s);
                it.remove();
                continue;
            }
            for (Sortie s : e.getValue()) keepOnTask(level, s);
        }
    }

    /**
     * Keep every sortie's craft below sky.aircraftMaxY and, when a clearance is
     * configured, at least that far above the terrain beneath it.
     */
    public static void holdAltitude(ServerLevel level) {
        if (level == null || ACTIVE.isEmpty()) return;
        int clearance = VRConfig.COMMON.SKY_AIRWING_TERRAIN_CLEARANCE.get();
        int maxY = VRConfig.COMMON.SKY_AIRCRAFT_MAX_Y.get();
        for (List<Sortie> flight : ACTIVE.values()) {
            for (Sortie s : flight) {
                if (s.vehicleId == null) continue;
                Entity ship = level.m_8791_(s.vehicleId);
                if (ship == null) continue;
                int x = ship.m_20183_().m_123341_();
                int z = ship.m_20183_().m_123343_();
                if (!level.m_7232_(x >> 4, z >> 4)) continue;     // unloaded chunk: no ground profile to read
                // Altitude cap is terrain-independent; only upward velocity is
                // removed, no teleport.
                if (ship.m_20186_() > maxY) {
                    Vec3 up = ship.m_20184_();
                    if (up.f_82480_ > 0.0) ship.m_20334_(up.f_82479_, 0.0, up.f_82481_);
                }
                if (clearance <= 0) continue;                      // altitude floor disabled
                double ground = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
                double floor = ground + clearance;
                if (ship.m_20186_() >= floor) continue;            // already high enough
                // Climb gently (at least 0.25 blocks a tick) and only snap upward
                // when the craft is almost on the ground.
                Vec3 v = ship.m_20184_();
                ship.m_20334_(v.f_82479_, Math.max(v.f_82480_, 0.25), v.f_82481_);
                if (ship.m_20186_() < ground + 2.0) {
                    ship.m_6034_(ship.m_20185_(), ground + 3.0, ship.m_20189_());
                }
                ship.f_19789_ = 0.0F;                              // don't bank a climb as a fall
            }
        }
    }

    /** Faction id of the nearest sortie craft within {@code radius} of
     *  {@code at}, or null. */
    public static String sortieFactionNear(ServerLevel level, Vec3 at, double radius) {
        if (level == null || at == null || ACTIVE.isEmpty()) return null;
        String best = null;
        double bestD = radius * radius;
        for (List<Sortie> flight : ACTIVE.values()) {
            for (Sortie s : flight) {
                if (s.vehicleId == null || s.factionId == null) continue;
                Entity ship = level.m_8791_(s.vehicleId);
                if (ship == null) continue;
                double d = ship.m_20182_().m_82557_(at);
                if (d <= bestD) { bestD = d; best = s.factionId; }
            }
        }
        return best;
    }

    private static boolean battleStillOn(String key) {
        if (!key.startsWith("battle:")) return false;
        String id = key.substring("battle:".length());
        for (Battle b : BattleData.ACTIVE) if (b != null && String.valueOf(b.id).equals(id)) return true;
        return false;
    }

    /** True while both the craft and the pilot of {@code s} are alive. */
    private static boolean airborne(ServerLevel level, Sortie s) {
        Entity ship = s.vehicleId == null ? null : level.m_8791_(s.vehicleId);
        Entity pilot = s.pilotId == null ? null : level.m_8791_(s.pilotId);
        return ship != null && ship.m_6084_() && pilot != null && pilot.m_6084_();
    }

    private static void ensure(ServerLevel level, String key, String factionId,
                               BlockPos homeCenter, BlockPos site) {
        if (factionId == null || homeCenter == null) return;
        VillageFaction faction = VillageFactionManager.getFaction(factionId);
        if (faction == null) return;
        if (!SkyVillages.mayFlyArmed(faction, homeCenter)) {
            refuse(factionId, "Aeronautics is not at level 2 (armed flight)");
            return;
        }

        List<Sortie> flight = ACTIVE.computeIfAbsent(key, k -> new ArrayList<>());
        int mine = 0;
        for (Sortie s : flight) if (factionId.equals(s.factionId) && airborne(level, s)) mine++;

        int cap = VRConfig.COMMON.SKY_AIRWING_PER_BATTLE.get();
        Boolean bombingAllowed = null;                        // claim-proximity: one query per side
        while (mine < cap) {
            AircraftBridge.Craft craft = null;
            // Prefer a bomber where bombing is allowed; otherwise fall back to an
            // interceptor, and with neither this side has no air cover.
            boolean haveBomber = SkyHangar.at(homeCenter, AircraftBridge.Craft.BOMBER) > 0;
            if (haveBomber) {
                if (bombingAllowed == null) bombingAllowed = mayBomb(level, factionId, site);
                if (bombingAllowed) craft = AircraftBridge.Craft.BOMBER;
            }
            if (craft == null && SkyHangar.at(homeCenter, AircraftBridge.Craft.INTERCEPTOR) > 0) {
                craft = AircraftBridge.Craft.INTERCEPTOR;
            }
            if (craft == null) {
                // Tell a bomber held back by friendly claims apart from an empty hangar.
                refuse(factionId, haveBomber
                    ? "the fight at " + site.m_123344_() + " is over friendly ground ("
                        + factionId + "'s own or an ally's claim), so only an interceptor may fly"
                        + " - and there is none in the hangar at " + homeCenter.m_123344_()
                        + " (sky.bomberSpareOwnClaim / sky.bomberSpareAllyClaims)"
                    : "no bomber or interceptor in the hangar at " + homeCenter.m_123344_());
                return;
            }
            Sortie s = launch(level, faction, homeCenter, site, craft);
            if (s == null) { refuse(factionId, "a " + craft + " could not be put in the air (spawn failed)"); return; }
            refuse(factionId, "");
            LoggerFactory.getLogger("village_recruits")
                .info("[sky] {} launched a {} over {}", factionId, craft, site.m_123344_());
            flight.add(s);
            mine++;
        }
    }

    /**
     * Whether {@code factionId} may send a bomber over the battle at
     * {@code site}: false when a spared claim (its own or an ally's, per config)
     * lies within the air wing radius plus the bomber claim clearance.
     */
    private static boolean mayBomb(ServerLevel level, String factionId, BlockPos site) {
        boolean spareOwn = VRConfig.COMMON.SKY_BOMBER_SPARE_OWN_CLAIM.get();
        boolean spareAlly = VRConfig.COMMON.SKY_BOMBER_SPARE_ALLY_CLAIMS.get();
        if (!spareOwn && !spareAlly) return true;
        double radius = VRConfig.COMMON.SKY_AIRWING_RADIUS.get()
            + VRConfig.COMMON.SKY_BOMBER_CLAIM_CLEARANCE.get();
        return !VillageClaimIntegration.claimWithin(level, site, radius, owner -> {
            boolean own = owner.equals(factionId);
            if (own) return spareOwn;
            return spareAlly && FactionTargeting.allied(factionId, owner);
        });
    }

    private static Sortie launch(ServerLevel level, VillageFaction faction,
                                 BlockPos homeCenter, BlockPos site, AircraftBridge.Craft craft) {
        return launch(level, faction, homeCenter, site, craft, true);
    }

    /**
     * Put a craft and its crew in the air over {@code site}.
     *
     * @param debitHangar false for a flight materialized out of an abstract asset,
     *   which never passed through this hangar and so must not be debited or
     *   returned to it.
     */
    private static Sortie launch(ServerLevel level, VillageFaction faction,
                                 BlockPos homeCenter, BlockPos site, AircraftBridge.Craft craft,
                                 boolean debitHangar) {
        if (debitHangar && !SkyHangar.take(level, homeCenter, craft)) return null;

        // Deploy on open ground near the target at a random angle; the target
        // itself is the fallback.
        BlockPos ground = VRSpawn.deploySpotAround(level, site, 6.0,
            level.f_46441_.m_188500_() * Math.PI * 2.0);
        if (ground == null) ground = site;
        Vec3 at = new Vec3(ground.m_123341_() + 0.5,
            ground.m_123342_() + VRConfig.COMMON.SKY_AIRWING_ALTITUDE.get(),
            ground.m_123343_() + 0.5);

        // Crew first: an airframe nobody can fly is dead weight up there.
        AbstractRecruitEntity pilot = spawnPilot(level, faction, ground);
        if (pilot == null) {
            if (debitHangar) SkyHangar.returnHome(level, homeCenter, craft);
            return null;
        }

        Entity ship = AircraftBridge.spawn(level, craft, at, pilot);
        if (ship == null) {
            leaveTeam(level, pilot);
            pilot.m_146870_();
            if (debitHangar) SkyHangar.returnHome(level, homeCenter, craft);
            return null;
        }
        ship.getPersistentData().m_128379_(TAG_SORTIE, true);
        AirConvoy.primeBoiler(ship);

        double dx = site.m_123341_() + 0.5 - at.f_82479_;
        double dz = site.m_123343_() + 0.5 - at.f_82481_;
        double flat = Math.sqrt(dx * dx + dz * dz);
        float yaw = (float) Math.toDegrees(Math.atan2(dx, dz));
        ship.m_146922_(yaw);
        ship.m_5616_(yaw);
        pilot.m_146922_(yaw);
        pilot.m_5616_(yaw);
        pilot.f_20883_ = yaw;
        double v = VRConfig.COMMON.SKY_AIRWING_TAKEOFF_SPEED.get();
        if (flat > 0.001) ship.m_20334_(dx / flat * v, 0.0, dz / flat * v);
        else              ship.m_20334_(v, 0.0, 0.0);
        ship.f_19812_ = true;

        Sortie s = new Sortie();
        s.factionId = faction.id;
        s.homeCenter = homeCenter;
        s.craft = craft;
        s.vehicleId = ship.m_20148_();
        s.pilotId = pilot.m_20148_();
        assignMission(level, s, site);
        return s;
    }

    // -------------------------------------------------------------------------
    // Abstract <-> in-world air flights. On abstract -> real the armed craft are
    // launched as real flights over the site; on hand-back each flight is written
    // back to its abstract asset (health kept).
    // -------------------------------------------------------------------------

    /** Launch every targetable armed craft on both abstract sides of {@code battle}
     *  as a real flight over the site. Each keeps its health (scaled to the new
     *  airframe) and is linked back to its asset. Returns false, after removing
     *  whatever was already fielded, if any asset can't become a live craft.
     *  Tanks are skipped here. */
    public static boolean materializeAbstract(ServerLevel level, Battle battle) {
        if (level == null || battle == null) return false;
        String key = "battle:" + battle.id;
        List<Sortie> flight = ACTIVE.computeIfAbsent(key, k -> new ArrayList<>());
        List<Sortie> made = new ArrayList<>();
        for (boolean attacker : new boolean[] {true, false}) {
            List<AbstractBattleVehicle> assets = attacker ? battle.abstractAttackerVehicles : battle.abstractDefenderVehicles;
            for (AbstractBattleVehicle asset : assets) {
                if (asset.kind == AbstractBattleVehicle.Kind.TANK || !asset.targetable()) continue;
                VillageFaction faction = VillageFactionManager.getFaction(asset.factionId);
                if (faction == null) { rollbackMaterialized(level, flight, made); return false; }
                AircraftBridge.Craft craft = (asset.kind == AbstractBattleVehicle.Kind.BOMBER)
                        ? AircraftBridge.Craft.BOMBER : AircraftBridge.Craft.INTERCEPTOR;
                Sortie s = launch(level, faction, asset.home, battle.site, craft, /*debitHangar=*/false);
                if (s == null) { rollbackMaterialized(level, flight, made); return false; }
                s.abstractAssetId = asset.id;
                Entity ship = level.m_8791_(s.vehicleId);
                if (ship instanceof LivingEntity le) {
                    le.m_21153_(Math.max(0.1F, le.m_21233_() * asset.health / Math.max(1.0F, asset.maxHealth)));
                }
                flight.add(s);
                made.add(s);
            }
        }
        return true;
    }

    /** Dismantle a partially-fielded abstract->airborne handover. The asset entries
     *  are still untouched here, so discarding the new entities restores the
     *  abstract state. */
    private static void rollbackMaterialized(ServerLevel level, List<Sortie> flight, List<Sortie> made) {
        for (Sortie sortie : made) {
            discardWithoutReturn(level, sortie);
            flight.remove(sortie);
        }
    }

    /** On hand-back: write each flight's health into its source asset, or create
     *  an asset for a flight launched over the live battle, then despawn the
     *  flight. Craft that are gone or dead are marked destroyed. */
    public static void abstractize(ServerLevel level, Battle battle) {
        if (level == null || battle == null) return;
        String key = "battle:" + battle.id;
        List<Sortie> flight = ACTIVE.remove(key);
        if (flight == null) return;
        for (Sortie s : flight) {
            List<AbstractBattleVehicle> side = battle.attackerFactionId.equals(s.factionId)
                ? battle.abstractAttackerVehicles : battle.abstractDefenderVehicles;
            AbstractBattleVehicle asset = null;
            if (s.abstractAssetId != null) {
                for (AbstractBattleVehicle v : side) if (s.abstractAssetId.equals(v.id)) { asset = v; break; }
            }
            Entity ship = s.vehicleId == null ? null : level.m_8791_(s.vehicleId);
            if (asset == null) {
                // A flight launched fresh over the live battle — promote it to an asset.
                AbstractBattleVehicle.Kind kind = (s.craft == AircraftBridge.Craft.BOMBER)
                        ? AbstractBattleVehicle.Kind.BOMBER : AbstractBattleVehicle.Kind.INTERCEPTOR;
                float hp = (kind == AbstractBattleVehicle.Kind.BOMBER) ? 32.0F : 24.0F;
                asset = new AbstractBattleVehicle(UUID.randomUUID(), kind, s.factionId, s.homeCenter,
                        hp, hp, -1, level.m_46467_() + 40L);
                side.add(asset);
            }
            if (ship instanceof LivingEntity le && le.m_6084_()) {
                asset.health = asset.maxHealth * le.m_21223_() / Math.max(1.0F, le.m_21233_());
            } else {
                // Gone or dead in flight: the craft is lost.
                asset.health = 0.0F;
                asset.state = AbstractBattleVehicle.State.DESTROYED;
            }
            discardWithoutReturn(level, s);
        }
        BattleData.markDirty();
    }

    /** Despawn a flight's craft and crew without returning the craft to any
     *  hangar. Only {@link #recall} puts a craft back. */
    private static void discardWithoutReturn(ServerLevel level, Sortie s) {
        Entity ship = s.vehicleId == null ? null : level.m_8791_(s.vehicleId);
        if (ship != null) ship.m_146870_();
        Entity pilot = s.pilotId == null ? null : level.m_8791_(s.pilotId);
        if (pilot != null) {
            leaveTeam(level, pilot);
            pilot.m_146870_();
        }
    }

    /** Reissue the attack order once it has lapsed, as long as there is a live
     *  battle to throw the squadron at. */
    private static void keepOnTask(ServerLevel level, Sortie s) {
        if (level.m_46467_() < s.missionUntil) return;
        // Only the battle this sortie is tracked under qualifies.
        for (Battle b : BattleData.ACTIVE) {
            if (b == null || b.site == null) continue;
            if (!ACTIVE.getOrDefault("battle:" + b.id, List.of()).contains(s)) continue;
            assignMission(level, s, b.site);
            return;
        }
    }

    private static void assignMission(ServerLevel level, Sortie s, BlockPos site) {
        Entity e = level.m_8791_(s.pilotId);
        if (!(e instanceof AbstractRecruitEntity pilot)) return;
        long ticks = VRConfig.COMMON.SKY_AIRWING_MISSION_TICKS.get();
        double radius = VRConfig.COMMON.SKY_AIRWING_RADIUS.get();
        Vec3 about = new Vec3(site.m_123341_() + 0.5, site.m_123342_(), site.m_123343_() + 0.5);
        if (AircraftBridge.assignAttack(List.of(pilot), about, radius, ticks)) {
            s.missionUntil = level.m_46467_() + ticks;
        }
    }

    /** The battle closed while this flight was up: bring the craft home, retire
     *  the crew. The craft is only re-stocked if it still exists. */
    private static void recall(ServerLevel level, Sortie s) {
        Entity ship = s.vehicleId == null ? null : level.m_8791_(s.vehicleId);
        if (ship != null) {
            SkyHangar.returnHome(level, s.homeCenter, s.craft);
            ship.m_146870_();
        }
        Entity pilot = s.pilotId == null ? null : level.m_8791_(s.pilotId);
        if (pilot != null) {
            leaveTeam(level, pilot);
            pilot.m_146870_();
        }
    }

    // -------------------------------------------------------------------------
    // Crew
    // -------------------------------------------------------------------------

    /**
     * A faction-owned recruit to fly the craft, tagged as sortie crew and joined
     * to the faction's team. Returns null if it cannot be spawned.
     */
    private static AbstractRecruitEntity spawnPilot(ServerLevel level, VillageFaction faction, BlockPos at) {
        try {
            RecruitEntity pilot = ModEntityTypes.RECRUIT.get().m_20615_(level);
            if (pilot == null) return null;
            pilot.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0.0F, 0.0F);
            // Finalize like any other spawn, then claim it for the faction.
            ForgeEventFactory.onFinalizeSpawn(
                pilot, level, level.m_6436_(at), MobSpawnType.EVENT, null, null);
            pilot.getPersistentData().m_128379_(TAG_SORTIE, true);
            pilot.getPersistentData().m_128359_("VillageFactionID", faction.id);
            pilot.setOwnerUUID(Optional.of(VillageFactionManager.FAKE_OWNER));
            pilot.setIsOwned(true);
            pilot.m_21530_();
            pilot.m_6593_(Component.m_237113_("Pilot"));
            if (!level.m_7967_(pilot)) return null;
            joinTeam(level, pilot, faction);
            return pilot;
        } catch (Throwable t) {
            return null;
        }
    }

    private static void joinTeam(ServerLevel level, Entity body, VillageFaction faction) {
        try {
            var team = level.m_6188_().m_83489_(faction.id);
            if (team != null) level.m_6188_().m_6546_(body.m_6302_(), team);
        } catch (Throwable ignored) {}
    }

    private static void leaveTeam(ServerLevel level, Entity body) {
        try { level.m_6188_().m_83495_(body.m_6302_()); } catch (Throwable ignored) {}
    }
}
