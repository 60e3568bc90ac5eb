/*
 * Each tick, keeps one tagged boat per fishery dock, spawning it on surveyed water when none is
 * found, and steers a fisherman riding it toward his fishing area. boatOf runs first on every
 * tick: it prunes untagged empty boats and duplicate tagged boats within range of the dock, then
 * returns the survivor or a new one. tick then either boards the fisherman, dismounts him when he
 * has no area or drifts too far, or sets the boat's velocity and heading toward the area's
 * position. The two public checks let other code recognise these boats by their tag or their
 * passenger.
 */
package com.example.villagerecruits.structures.production;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.mojang.logging.LogUtils;
import com.talhanation.workers.entities.FishermanEntity;
import com.talhanation.workers.entities.workarea.FishingArea;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Keeps each fisherman in the boat of his own fishery dock and rows it toward his fishing area. */
public final class FishermanBoats {
    private FishermanBoats() {}

    /**
     * Horizontal distance from the target at which rowing stops and the boat only coasts.
     */
    private static final double ARRIVE_DIST = 6.0;
    private static final double ROW_SPEED   = 0.12;
    /**
     * Compared squared, so 96 becomes 9216, against the boat's distance from the dock centre.
     */
    private static final double ADRIFT_DIST = 96.0;

    /**
     * Persistent-data keys: a boolean that marks fishery boats and a long holding the owning
     * dock's key.
     */
    private static final String TAG_BOAT = "VR_FisheryBoat";
    private static final String TAG_DOCK = "VR_FisheryDock";

    /** Number of untagged empty boats tolerated near a dock before the extras are removed. */
    private static final int FLOTILLA = 3;

    public static void tick(ServerLevel level, FishermanEntity fisherman, BlockPos dock, FishingArea area) {
        if (!VRConfig.COMMON.FISHERY_BOATS_ENABLED.get()) return;
        // Fishermen that fail either entity check are left alone, and no boat is searched for or
        // spawned.
        if (level == null || fisherman == null || dock == null || !fisherman.m_6084_() || fisherman.m_213877_()) return;

        Boat boat = boatOf(fisherman, level, dock);

        // Without a usable area, a fisherman who is riding is dismounted, and the boat stays where
        // it is.
        if (area == null || area.m_213877_()) {
            if (boat != null && fisherman.m_20159_()) fisherman.m_8127_();
            return;
        }

        Vec3 target = area.m_20182_();

        if (!fisherman.m_20159_()) {
            if (boat == null) return;
            // Boarding needs the boat within 4 blocks, and the target more than 6 blocks away (36
            // is 6 squared).
            if (boat.m_20270_(fisherman) > 4.0) return;
            if (fisherman.m_20238_(target) < 36.0) return;
            fisherman.m_7998_(boat, true);
            return;
        }

        if (!(fisherman.m_20202_() instanceof Boat riding)) return;
        // A boat more than 96 blocks from the dock centre drops its fisherman.
        if (riding.m_20238_(Vec3.m_82512_(dock)) > ADRIFT_DIST * ADRIFT_DIST) {
            fisherman.m_8127_();
            return;
        }
        double dx = target.f_82479_ - riding.m_20185_();
        double dz = target.f_82481_ - riding.m_20189_();
        double flat = Math.sqrt(dx * dx + dz * dz);
        if (flat <= ARRIVE_DIST) {
            // Within ARRIVE_DIST, horizontal velocity is halved each tick and vertical velocity is
            // kept, so the boat slows near the spot.
            riding.m_20256_(riding.m_20184_().m_82542_(0.5, 1.0, 0.5));
            return;
        }
        // The direction is normalised and scaled by ROW_SPEED: dx=3, dz=4 gives flat=5 and
        // velocity (0.072, keep y, 0.096).
        riding.m_20334_(dx / flat * ROW_SPEED, riding.m_20184_().f_82480_, dz / flat * ROW_SPEED);
        // Heading comes from atan2 minus 90 degrees; dx=0, dz=10 gives atan2=90, so yaw 0.
        riding.m_146922_((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0));
        riding.f_19864_ = true;
    }

    private static int boatRange() {
        // The search radius is the configured water radius plus 16, at least 24: radius 4 gives
        // 24, radius 16 gives 32.
        return Math.max(24, VRConfig.COMMON.FISHERY_WATER_RADIUS.get() + 16);
    }

    private static void clearOldFlotilla(ServerLevel level, BlockPos dock, AABB near) {
        List<Boat> empties = new ArrayList<>();
        for (Boat b : level.m_45976_(Boat.class, near)) {
            // Only boats with no passengers and no fishery tag count as strays.
            if (b.m_213877_() || !b.m_20197_().isEmpty()) continue;
            if (b.getPersistentData().m_128471_(TAG_BOAT)) continue;
            empties.add(b);
        }
        if (empties.size() <= FLOTILLA) return;
        // Once more than FLOTILLA strays exist, all but the first are removed, not just the
        // excess: 5 strays leave 1 and remove 4.
        for (int i = 1; i < empties.size(); i++) empties.get(i).m_146870_();
        LogUtils.getLogger()
                .info("[VillageRecruits][Fishery] removed {} stray boats at {},{} (left 1)",
                        empties.size() - 1, dock.m_123341_(), dock.m_123343_());
    }

    private static Boat boatOf(FishermanEntity fisherman, ServerLevel level, BlockPos dock) {
        long dockKey = VillageFaction.centerKey(dock);
        AABB near = new AABB(dock).m_82400_(boatRange());
        clearOldFlotilla(level, dock, near);
        Boat ours = null;
        for (Boat b : level.m_45976_(Boat.class, near)) {
            if (b.m_213877_()) continue;
            // A boat belongs to this dock only if it has the fishery tag and its stored dock key
            // equals this dock's key.
            boolean mine = b.getPersistentData().m_128471_(TAG_BOAT)
                    && b.getPersistentData().m_128454_(TAG_DOCK) == dockKey;
            if (!mine) continue;
            // The first matching boat is kept; later matches are removed only when empty, so a
            // duplicate with a rider survives.
            if (ours == null) ours = b;
            else if (b.m_20197_().isEmpty()) b.m_146870_();
        }
        if (ours != null) return ours;

        // When there is no water survey, no boat is made and the caller gets null.
        FisheryWater.Survey water = FisheryWater.survey(level, dock);
        if (water == null) return null;
        // Spawns centred on the surface block and slightly above it.
        Boat boat = new Boat(level, water.surface().m_123341_() + 0.5, water.surface().m_123342_() + 0.1,
                water.surface().m_123343_() + 0.5);
        boat.m_28464_(Boat.Type.OAK);
        boat.getPersistentData().m_128379_(TAG_BOAT, true);
        boat.getPersistentData().m_128356_(TAG_DOCK, dockKey);
        // The tags are written before adding, so later ticks find this boat instead of spawning
        // another.
        return level.m_7967_(boat) ? boat : null;
    }

    public static boolean carriesFisherman(Entity e) {
        // True when the passenger returned by m_146895_ is a fisherman, whether or not the boat is
        // tagged.
        return e instanceof Boat b && b.m_146895_() instanceof FishermanEntity;
    }

    public static boolean isFisheryBoat(Entity e) {
        // Matches any tagged fishery boat, regardless of which dock it belongs to.
        return e instanceof Boat b && b.getPersistentData().m_128471_(TAG_BOAT);
    }
}
