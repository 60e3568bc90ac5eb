package com.example.villagerecruits.npcgroups;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.events.VillageSoldierSupport;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.food.FoodRetreat;
import com.example.villagerecruits.tanks.FactoryGuards;
import com.example.villagerecruits.util.OnCampaign;
import com.example.villagerecruits.util.RecruitCombatActivity;
import com.example.villagerecruits.util.VRSpawn;
import com.example.villagerecruits.util.VRTeleport;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "village_recruits")
public final class StuckRecoveryManager {

    private StuckRecoveryManager() {}

    /** The tick cadence — recovery is slow, so we only need to check periodically. */
    private static final int INTERVAL = 10;
    /** How fast accumulated water time decays per check while the recruit is on dry land. */
    private static final int DRY_DECAY = Math.max(1, 5);
    /** Ring points tried when choosing a landing spot around the rally point. */
    private static final int DRY_SPOT_ATTEMPTS = 4;
    /** Nearest-road search radius when relocating a stranded away recruit. */
    private static final double ROAD_SEARCH_RADIUS = 160.0;
    /** When a water relocation can't happen yet, the water clock is rewound to this many ticks short
     *  of the timeout, so it is retried soon instead of waiting out the full timeout again. */
    private static final int ROAD_RETRY_TICKS = 100;
    /** Ring search bounds for nearestDryLand: max radius, ring step and max height difference. */
    private static final int DRY_LAND_MAX_RADIUS = 24;
    private static final int DRY_LAND_RING_STEP = 3;
    private static final int DRY_LAND_MAX_DROP = 12;
    /** Range within which a swimming owner/leader counts as nearby. */
    private static final double SWIM_TOGETHER_RADIUS = 32.0;
    /** Distance within which a recruit counts as having reached its ordered spot. */
    private static final double ORDER_ARRIVED_RADIUS = 12.0;

    /** UUIDs of recruits currently marked below the surface. */
    private static final Set<java.util.UUID> FALLEN = ConcurrentHashMap.newKeySet();

    public static boolean isFallen(java.util.UUID id) {
        return id != null && FALLEN.contains(id);
    }

    private static final class State {
        int belowTicks;
        /** Accumulated time spent in water. */
        int waterTicks;
        boolean movePosSet;
    }
    private static final WeakHashMap<AbstractRecruitEntity, State> ST = new WeakHashMap<>();

    @SubscribeEvent
    public static void onSoldierTick(LivingEvent.LivingTickEvent event) {
        if (!VRConfig.COMMON.STUCK_RECOVERY_ENABLED.get()) return;
        LivingEntity le = event.getEntity();
        if (le.m_9236_().m_5776_()) return;
        if (!(le instanceof AbstractRecruitEntity r)) return;
        // Stagger per entity so a large garrison doesn't run its checks all on the same tick.
        if ((r.f_19797_ + (r.m_19879_() & 7)) % INTERVAL != 0) return;
        if (!(r.m_9236_() instanceof ServerLevel level)) return;

        // OWNERSHIP FIRST. Player-owned recruits only get the opt-in companion water rescue
        // (STUCK_WATER_RESCUE_PLAYER_RECRUITS); village soldiers get the full recovery below.
        final boolean playerOwned = isPlayerOwned(r);
        final boolean companion = playerOwned && companionRescueWanted(r);
        final boolean village = !playerOwned && VillageSoldierSupport.isVillageSoldier(r);
        if (!village && !companion) return;

        r.getPersistentData();
        final boolean away = OnCampaign.isAway(level, r);

        // Riding, being ridden or in lava → not stuck.
        if (r.m_20159_() || r.m_20160_() || r.m_20077_()) { clear(r); return; }
        if (FoodRetreat.isRetreating(r)) { clear(r); return; }  // leaving the field for food — not stuck

        State s = ST.computeIfAbsent(r, k -> new State());

        // WATER RESCUE for player-owned recruits: its own water clock and landing rules.
        if (companion) {
            tickCompanionWater(level, r, s);
            return;
        }

        // WATER: a village soldier in water past the timeout is moved out — home recruits are
        // teleported back to their rally point, away attack travellers to the nearest road or dry land.
        if (r.m_20069_()) {
            clearCave(r, s);
            int waterTimeout = VRConfig.COMMON.STUCK_WATER_TIMEOUT_TICKS.get();
            if (waterTimeout <= 0) { s.waterTicks = 0; return; }   // disabled
            int grace = VRConfig.COMMON.STUCK_WATER_COMBAT_GRACE_TICKS.get();
            if (grace > 0 && RecruitCombatActivity.recentCombat(r, level.m_46467_(), grace)) {
                s.waterTicks = 0;
                return;
            }
            s.waterTicks += INTERVAL;
            if (s.waterTicks >= waterTimeout) {
                if (!away) {
                    teleportOut(level, r);
                    clear(r);
                } else if (TroopBoatTravel.isAttackTravel(r) && teleportToRoad(level, r)) {
                    clear(r);
                } else {
                    s.waterTicks = Math.max(0, waterTimeout - ROAD_RETRY_TICKS);   // retry soon
                }
            }
            return;
        }
        s.waterTicks = Math.max(0, s.waterTicks - DRY_DECAY);

        // Away troops and factory guards never get the below-surface recovery.
        if (away) { clearCave(r, s); return; }
        if (FactoryGuards.isGuard(r)) { clearCave(r, s); return; }

        boolean fighting = r.m_5448_() != null && r.m_5448_().m_6084_();
        if (fighting) {
            int grace = VRConfig.COMMON.STUCK_WATER_COMBAT_GRACE_TICKS.get();
            if (grace <= 0 || RecruitCombatActivity.recentCombat(r, level.m_46467_(), grace)) {
                clearCave(r, s); return;  // busy fighting
            }
        }

        // Hysteresis: only grow the buried timer when the recruit is more than STUCK_BELOW_SURFACE
        // blocks under the surface column at its feet.
        int bx = (int) Math.floor(r.m_20185_());
        int bz = (int) Math.floor(r.m_20189_());
        int surfaceY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
        int below = surfaceY - (int) Math.floor(r.m_20186_());
        int threshold = VRConfig.COMMON.STUCK_BELOW_SURFACE.get();
        if (below <= threshold) { clearCave(r, s); return; }

        s.belowTicks += INTERVAL;
        FALLEN.add(r.m_20148_());
        int timeout = VRConfig.COMMON.STUCK_TIMEOUT_TICKS.get();
        int climbGrace = Math.max(20, timeout / 2);

        if (s.belowTicks >= timeout) {
            teleportOut(level, r);
            clear(r);
            return;
        }
        // Approaching the clean-up threshold: start driving the recruit back toward the surface so it
        // walks rather than teleports.
        if (s.belowTicks >= climbGrace && !s.movePosSet) {
            try { r.setMovePos(new BlockPos(bx, surfaceY, bz)); r.setShouldMovePos(true); s.movePosSet = true; } catch (Throwable ignored) {}
        }
    }

    /** True when the recruit has an owner other than the village factions' placeholder owner. */
    private static boolean isPlayerOwned(AbstractRecruitEntity r) {
        UUID owner;
        try {
            owner = r.getOwnerUUID();
        } catch (Throwable t) {
            return false;
        }
        return owner != null && !owner.equals(VillageFactionManager.FAKE_OWNER);
    }

    /** The companion water rescue is opt-in and only covers soldier recruits. */
    private static boolean companionRescueWanted(AbstractRecruitEntity r) {
        return VRConfig.COMMON.STUCK_WATER_RESCUE_PLAYER_RECRUITS.get()
                && !VillageNPCGroupManager.isNonSoldierRecruit(r);
    }

    /**
     * STUCK COMPANION water-rescue for a player-owned recruit. Counts time in water and, once past the
     * timeout, lands the recruit ashore — unless it fought recently or its owner / protected mob is
     * swimming nearby as well.
     */
    private static void tickCompanionWater(ServerLevel level, AbstractRecruitEntity r, State s) {
        if (!r.m_20069_()) { s.waterTicks = Math.max(0, s.waterTicks - DRY_DECAY); return; }
        int waterTimeout = VRConfig.COMMON.STUCK_WATER_TIMEOUT_TICKS.get();
        if (waterTimeout <= 0) { s.waterTicks = 0; return; }   // disabled
        int grace = VRConfig.COMMON.STUCK_WATER_COMBAT_GRACE_TICKS.get();
        if (grace > 0 && RecruitCombatActivity.recentCombat(r, level.m_46467_(), grace)) {
            // recently fought: don't yank it out mid-fight.
            s.waterTicks = 0;
            return;
        }
        // A leader swimming nearby is not a strand — the recruit is just keeping up with them.
        if (leaderInWaterNear(r)) { s.waterTicks = 0; return; }
        s.waterTicks += INTERVAL;
        if (s.waterTicks < waterTimeout) return;
        if (rescueCompanion(level, r)) clear(r);
        else s.waterTicks = Math.max(0, waterTimeout - ROAD_RETRY_TICKS);   // nowhere ashore yet — keep trying
    }

    /** True when the recruit's owner or protect-mob is also currently in water nearby — i.e. the
     *  recruit has a live leader swimming, so a rescue isn't warranted. */
    private static boolean leaderInWaterNear(AbstractRecruitEntity r) {
        try {
            if (wetNear(r, r.getOwner())) return true;
            if (r.getShouldProtect() && wetNear(r, r.getProtectingMob())) return true;
        } catch (Throwable ignored) {}
        return false;
    }

    private static boolean wetNear(AbstractRecruitEntity r, Entity e) {
        if (e == null || !e.m_6084_() || e.m_9236_() != r.m_9236_()) return false;
        if (r.m_20280_(e) > SWIM_TOGETHER_RADIUS * SWIM_TOGETHER_RADIUS) return false;
        return e.m_20069_()
                || (e.m_20159_() && e.m_20202_() != null && e.m_20202_().m_20069_());
    }

    /**
     * Resolve where to land the stuck recruit, in priority order, and hard-teleport it ashore. Returns
     * true when a landing spot was found (so the caller clears the stuck state).
     */
    private static boolean rescueCompanion(ServerLevel level, AbstractRecruitEntity r) {
        // 1) Land near the destination of the current move order, if there is dry ground there.
        try {
            if (r.getShouldMovePos()) {
                BlockPos ordered = r.getMovePos();
                BlockPos spot = dryLandingNear(level, ordered);
                if (spot != null) {
                    // Already at a flooded ordered spot — drop the order so it doesn't walk back in.
                    if (arrivedButWet(level, r, ordered)) r.setShouldMovePos(false);
                    return land(level, r, spot);
                }
            }
        } catch (Throwable ignored) {}
        // 2) Land beside the protected mob if there is dry ground near it.
        try {
            if (r.getShouldProtect()) {
                LivingEntity guarded = r.getProtectingMob();
                if (guarded != null && guarded.m_6084_() && guarded.m_9236_() == level) {
                    BlockPos spot = dryLandingNear(level, guarded.m_20183_());
                    if (spot != null) return land(level, r, spot);
                }
            }
        } catch (Throwable ignored) {}
        // Owner-ashore position cached once for the follow / fallback rescues below.
        BlockPos ownerSpot = null;
        try {
            Player owner = r.getOwner();
            if (owner != null && owner.m_6084_() && owner.m_9236_() == level) {
                ownerSpot = dryLandingNear(level, owner.m_20183_());
            }
        } catch (Throwable ignored) {}
        // 3) Following the owner: land beside him.
        try {
            if (ownerSpot != null && r.getShouldFollow()) {
                return land(level, r, ownerSpot);
            }
        } catch (Throwable ignored) {}
        // 4) Holding a position: land near the hold point; drop the hold if it is flooded and
        //    already reached.
        try {
            if (r.getShouldHoldPos()) {
                Vec3 hold = r.getHoldPos();
                if (hold != null) {
                    BlockPos held = BlockPos.m_274446_(hold);
                    BlockPos spot = dryLandingNear(level, held);
                    if (spot != null) {
                        if (arrivedButWet(level, r, held)) r.setShouldHoldPos(false);
                        return land(level, r, spot);
                    }
                }
            }
        } catch (Throwable ignored) {}
        // 5) Otherwise land near the owner if possible.
        if (ownerSpot != null) return land(level, r, ownerSpot);
        // 6) Last resort: the nearest dry land around the recruit.
        BlockPos dry = nearestDryLand(level, r.m_20183_());
        return dry != null && land(level, r, dry);
    }

    /** A dry landing spot near {@code target}, or null. */
    private static BlockPos dryLandingNear(ServerLevel level, BlockPos target) {
        if (target == null) return null;
        return VRSpawn.landSpotNear(level, target.m_123341_(), target.m_123342_(), target.m_123343_());
    }

    /** True when the recruit is already close to {@code target} but that spot is wet — the order can't
     *  be completed on dry ground, so the caller should relinquish it. */
    private static boolean arrivedButWet(ServerLevel level, AbstractRecruitEntity r, BlockPos target) {
        if (target == null) return false;
        if (r.m_20275_(target.m_123341_() + 0.5, target.m_123342_(), target.m_123343_() + 0.5) > ORDER_ARRIVED_RADIUS * ORDER_ARRIVED_RADIUS) {
            return false;
        }
        return VRSpawn.isWet(level, target) || VRSpawn.surfaceIsWater(level, target.m_123341_(), target.m_123343_());
    }

    private static boolean land(ServerLevel level, AbstractRecruitEntity r, BlockPos spot) {
        VRTeleport.hardTeleport(level, r, spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5);
        r.m_21573_().m_26573_();
        return true;
    }

    private static void teleportOut(ServerLevel level, AbstractRecruitEntity r) {
        String fac = r.getPersistentData().m_128461_("VillageFactionID");
        if ((fac == null || fac.isEmpty()) && r.m_5647_() != null) fac = r.m_5647_().m_5758_();
        // The home camp center of the recruit's group.
        VillageNPCGroupManager.NPCGroup home = (fac != null && !fac.isEmpty())
                ? VillageNPCGroupManager.findGroupByMemberPublic(level, fac, r.m_20148_()) : null;
        BlockPos homeCenter = home != null ? home.patrolCenter : null;
        // Home under attack: go straight to the home center.
        boolean homeUnderAttack = homeCenter != null
                && VillageUnderAttack.isUnderAttack(level, fac, homeCenter);
        // Otherwise target the recruit's squad zone, falling back to the home center.
        BlockPos target = homeUnderAttack ? homeCenter : VillageSquadManager.squadZoneOf(r.m_20148_());
        if (target == null && homeCenter != null) target = homeCenter;
        if (target == null) {
            // No squad or home: the nearest center of the faction.
            VillageFaction f = (fac != null && !fac.isEmpty()) ? VillageFactionManager.getFaction(fac) : null;
            if (f != null) target = VillageFactionManager.getNearestCenterOfFaction(level, f, r.m_20183_());
        }
        if (target == null) return;
        // SAFE LANDING: try a few random ring points around the target and prefer one without fluid.
        BlockPos pick = null;
        for (int i = 0; i < DRY_SPOT_ATTEMPTS; i++) {
            double ang = r.m_217043_().m_188500_() * Math.PI * 2.0;
            BlockPos p = VRSpawn.deploySpotAround(level, target, 3.0, ang);
            if (p == null) continue;
            if (pick == null) pick = p;
            if (!level.m_6425_(p).m_76178_()) continue;
            pick = p;
            break;
        }
        if (pick == null) pick = target;
        VRTeleport.hardTeleport(level, r, pick.m_123341_() + 0.5, pick.m_123342_(), pick.m_123343_() + 0.5);
        r.m_21573_().m_26573_();
    }

    /**
     * Instantly relocate a stranded away recruit to the nearest road or bridge, or, where none is in
     * reach, the nearest dry land. Returns false when neither was found.
     */
    private static boolean teleportToRoad(ServerLevel level, AbstractRecruitEntity r) {
        BlockPos spot = VillagePatrolRoads.nearestRoadOrBridge(level, r.m_20183_(), ROAD_SEARCH_RADIUS);
        if (spot == null) spot = nearestDryLand(level, r.m_20183_());   // no road in reach
        if (spot == null) return false;
        VRTeleport.hardTeleport(level, r, spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5);
        r.m_21573_().m_26573_();
        return true;   // caller clears the stuck state
    }

    /** The nearest surface column found by a ring search (8 bearings on rings 3..24, every 3rd) in loaded
     *  chunks, within ±12 of {@code from}'s height; null if none qualifies. */
    private static BlockPos nearestDryLand(ServerLevel level, BlockPos from) {
        for (int rad = DRY_LAND_RING_STEP; rad <= DRY_LAND_MAX_RADIUS; rad += DRY_LAND_RING_STEP) {
            for (int i = 0; i < 8; i++) {
                double ang = Math.PI / 4.0 * i;
                int x = from.m_123341_() + (int) Math.round(Math.cos(ang) * rad);
                int z = from.m_123343_() + (int) Math.round(Math.sin(ang) * rad);
                if (!level.m_7232_(x >> 4, z >> 4)) continue;
                int y = VillagePatrolRoads.surfaceY(level, x, z);
                if (y != Integer.MIN_VALUE && Math.abs(y - from.m_123342_()) <= DRY_LAND_MAX_DROP) {
                    return new BlockPos(x, y, z);
                }
            }
        }
        return null;
    }

    private static void clearCave(AbstractRecruitEntity r, State s) {
        if (s.movePosSet) {
            try { r.setShouldMovePos(false); } catch (Throwable ignored) {}
        }
        s.belowTicks = 0;
        s.movePosSet = false;
        FALLEN.remove(r.m_20148_());
    }

    private static void clear(AbstractRecruitEntity r) {
        State s = ST.get(r);
        if (s != null) { clearCave(r, s); s.waterTicks = 0; }
        FALLEN.remove(r.m_20148_());
    }
}
