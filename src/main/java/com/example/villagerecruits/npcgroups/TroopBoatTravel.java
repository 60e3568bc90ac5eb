/*
 * Ferries recruits who are away on duty across water in boats marked with a persistent tag, then
 * lands them on shore. tickRecruit runs per recruit: a recruit already aboard such a boat drives
 * it if it is the boat's first live recruit, and a recruit standing in water with a destination
 * and group key takes a seat in a nearby same-group boat or spawns a new one. Each tick, drive
 * steers toward a passenger's live combat target or destination, and once a crossing is
 * established it looks for land ahead and unloads everyone. Boat state (group key, launch point,
 * crossing ticks) lives in the boat's persistent NBT, so it carries across ticks, and disembark
 * leaves a reboard cooldown on each recruit.
 */
package com.example.villagerecruits.npcgroups;

import com.example.villagerecruits.util.OnCampaign;
import com.example.villagerecruits.util.VRSpawn;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

public final class TroopBoatTravel {
    /**
     * Marks boats spawned here. isOurs tests it, so every other boat is ignored by the boarding,
     * driving and cleanup code.
     */
    public static final String TAG_BOAT = "VR_TroopBoat";

    private static final String TAG_GROUP = "VR_TroopBoatGroup";
    private static final String TAG_LAUNCH_X = "VR_TroopBoatLaunchX";
    private static final String TAG_LAUNCH_Z = "VR_TroopBoatLaunchZ";
    private static final String TAG_CROSSING_TICKS = "VR_TroopBoatCrossingTicks";
    /**
     * Game time before which a landed recruit may not board again; disembark writes it as the
     * current time plus 60 ticks.
     */
    private static final String TAG_REBOARD_AFTER = "VR_TroopBoatReboardAfter";

    /**
     * Blocks added around the recruit's bounding box when searching for a boat to join.
     */
    private static final double BOARD_RANGE = 5.0D;
    /**
     * Horizontal speed, in blocks per tick, that drive gives the boat toward its target.
     */
    private static final double ROW_SPEED = 0.18D;
    /**
     * Shore searches scan rings of radius 2 through EXIT_SEARCH at EXIT_DIRECTIONS angles each, so
     * 8 rings times 16 directions gives 128 sampled columns.
     */
    private static final int EXIT_SEARCH = 9;
    private static final int EXIT_DIRECTIONS = 16;

    private TroopBoatTravel() {
    }

    public static void tickRecruit(ServerLevel level, AbstractRecruitEntity recruit) {
        if (level == null || recruit == null || !recruit.m_6084_() || recruit.m_213877_()) return;
        // m_20160_ is checked before the riding branch, so a recruit for which it is true is
        // neither driven nor boarded.
        if (recruit.m_20160_()) return;

        // Riding branch. Only a tagged boat is handled; any other vehicle returns at once and is
        // left alone.
        if (recruit.m_20159_()) {
            Boat boat = recruit.m_20202_() instanceof Boat candidate && isOurs(candidate) ? candidate : null;
            if (boat == null) return;
            boat.m_20331_(true);
            // Only the first live recruit aboard steers, so a boat carrying two recruits gets one
            // drive call per tick, not two.
            if (firstRecruitPassenger(boat) == recruit) drive(level, boat);
            return;
        }

        if (!OnCampaign.isAwayOnDuty(level, recruit)) return;
        // Boarding waits until the cooldown time that disembark stored has passed, which stops
        // recruits who just landed from stepping straight back into the water and boarding again.
        if (level.m_46467_() < recruit.getPersistentData().m_128454_(TAG_REBOARD_AFTER)) return;

        BlockPos destination = destination(recruit);
        if (destination == null) return;
        // A null group, as for a recruit flagged VR_Battle, means this recruit never boards.
        String group = groupOf(recruit, destination);
        if (group == null) return;

        // Water is detected either through the entity check or through the fluid at the recruit's
        // block position.
        boolean onWater = recruit.m_20069_() || level.m_6425_(recruit.m_20183_()).m_205070_(FluidTags.f_13131_);
        if (!onWater) return;

        // An existing boat of the same group with a free seat is reused first, so a group fills
        // shared boats before spawning new ones.
        Boat boat = availableBoat(level, recruit, group);
        if (boat == null) boat = spawnBoat(level, recruit, group);
        if (boat == null) return;

        recruit.m_21573_().m_26573_();
        // The mount call passes true as its second argument.
        recruit.m_7998_(boat, true);
    }

    /**
     * Discards every tagged boat whose passenger list is empty; untagged boats are never touched.
     * A null iterable is a no-op.
     */
    public static void cleanupEmptyBoats(Iterable<Boat> boats) {
        if (boats == null) return;
        for (Boat boat : boats) {
            if (isOurs(boat) && boat.m_20197_().isEmpty()) boat.m_146870_();
        }
    }

    public static boolean isTroopBoat(Entity entity) {
        return entity instanceof Boat boat && isOurs(boat);
    }

    public static boolean isUsingTroopBoat(Entity entity) {
        return entity != null && entity.m_20159_() && isTroopBoat(entity.m_20202_());
    }

    /**
     * True if either of the two attack flags is set in the entity's persistent data. groupOf uses
     * it to key boats by exact target column.
     */
    public static boolean isAttackTravel(Entity entity) {
        if (entity == null) return false;
        CompoundTag data = entity.getPersistentData();
        return data.m_128471_("VR_Attacker") || data.m_128471_("VR_InAttack");
    }

    /**
     * Samples the straight line between the two columns for surface water. Under 3 blocks apart,
     * only the endpoints are tested. Otherwise the sample count is ceil(distance/4) clamped to
     * 2..24, with both ends included. For example, a distance of 10 gives 3 steps, so columns at t
     * = 0, 1/3, 2/3 and 1 are checked. At 200 blocks the count caps at 24, leaving gaps of about 8
     * blocks.
     */
    public static boolean waterSeparates(ServerLevel level, BlockPos from, BlockPos to) {
        if (level == null || from == null || to == null) return false;
        double dx = to.m_123341_() - from.m_123341_();
        double dz = to.m_123343_() - from.m_123343_();
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance < 3.0D) {
            return VRSpawn.surfaceIsWater(level, from.m_123341_(), from.m_123343_())
                    || VRSpawn.surfaceIsWater(level, to.m_123341_(), to.m_123343_());
        }
        int samples = Mth.m_14045_((int) Math.ceil(distance / 4.0D), 2, 24);
        for (int i = 0; i <= samples; i++) {
            double t = i / (double) samples;
            int x = Mth.m_14107_(from.m_123341_() + dx * t);
            int z = Mth.m_14107_(from.m_123343_() + dz * t);
            // Columns whose chunk check fails are skipped and never count as water.
            if (!level.m_7232_(x >> 4, z >> 4)) continue;
            if (VRSpawn.surfaceIsWater(level, x, z)) return true;
        }
        return false;
    }

    private static boolean isOurs(Boat boat) {
        return boat != null && boat.getPersistentData().m_128471_(TAG_BOAT);
    }

    private static Boat availableBoat(ServerLevel level, AbstractRecruitEntity recruit, String group) {
        // Candidates must carry the tag, share the exact group key and have fewer than two
        // passengers. The nearest one by m_20280_ is then chosen.
        List<Boat> boats = level.m_6443_(Boat.class, recruit.m_20191_().m_82400_(BOARD_RANGE), boat ->
                isOurs(boat)
                        && group.equals(boat.getPersistentData().m_128461_(TAG_GROUP))
                        && boat.m_20197_().size() < 2);
        boats.sort(Comparator.comparingDouble(recruit::m_20280_));
        return boats.isEmpty() ? null : boats.get(0);
    }

    private static Boat spawnBoat(ServerLevel level, AbstractRecruitEntity recruit, String group) {
        BlockPos water = waterTop(level, recruit.m_20183_());
        if (water == null) return null;
        // The boat is centred on the water column and placed one block above the top water block.
        Boat boat = new Boat(level, water.m_123341_() + 0.5D, water.m_123342_() + 1.0D, water.m_123343_() + 0.5D);
        boat.m_28464_(Boat.Type.OAK);
        boat.m_20331_(true);
        boat.m_20242_(true);
        boat.getPersistentData().m_128379_(TAG_BOAT, true);
        boat.getPersistentData().m_128359_(TAG_GROUP, group);
        // The launch point and a zero tick count are recorded so crossingEstablished can measure
        // progress from here.
        boat.getPersistentData().m_128347_(TAG_LAUNCH_X, boat.m_20185_());
        boat.getPersistentData().m_128347_(TAG_LAUNCH_Z, boat.m_20189_());
        boat.getPersistentData().m_128405_(TAG_CROSSING_TICKS, 0);
        // Returns null when the level does not accept the entity, so tickRecruit simply skips
        // boarding this tick.
        return level.m_7967_(boat) ? boat : null;
    }

    /* Topmost water block in the column, either at the surface or climbing up from the given position. */
    private static BlockPos waterTop(ServerLevel level, BlockPos around) {
        int x = around.m_123341_();
        int z = around.m_123343_();
        // First tries the block just below the WORLD_SURFACE height. If that isn't water, it
        // climbs from the given position, which must itself be water or null is returned, while
        // the block above is also water, stopping below the level's upper bound.
        int surface = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
        BlockPos top = new BlockPos(x, surface, z);
        if (level.m_6425_(top).m_205070_(FluidTags.f_13131_)) return top;

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(x, around.m_123342_(), z);
        if (!level.m_6425_(cursor).m_205070_(FluidTags.f_13131_)) return null;
        while (cursor.m_123342_() + 1 < level.m_151558_()
                && level.m_6425_(cursor.m_7494_()).m_205070_(FluidTags.f_13131_)) {
            cursor.m_122184_(0, 1, 0);
        }
        return cursor.m_7949_();
    }

    private static void drive(ServerLevel level, Boat boat) {
        // Iterates over a copy because dismounting changes the boat's passenger list during the
        // loop. Any passenger that is not a live, present recruit is put off.
        for (var passenger : List.copyOf(boat.m_20197_())) {
            if (!(passenger instanceof AbstractRecruitEntity recruit) || !recruit.m_6084_() || recruit.m_213877_()) {
                passenger.m_8127_();
            }
        }
        boat.m_20242_(true);

        CompoundTag boatData = boat.getPersistentData();
        // Tag type 6 is a double. Boats lacking launch data get it recreated here with a fresh
        // tick count. The count is then capped at 1200, so it cannot grow without limit.
        if (!boatData.m_128425_(TAG_LAUNCH_X, 6) || !boatData.m_128425_(TAG_LAUNCH_Z, 6)) {
            boatData.m_128347_(TAG_LAUNCH_X, boat.m_20185_());
            boatData.m_128347_(TAG_LAUNCH_Z, boat.m_20189_());
            boatData.m_128405_(TAG_CROSSING_TICKS, 0);
        }
        boatData.m_128405_(TAG_CROSSING_TICKS, Math.min(1200, boatData.m_128451_(TAG_CROSSING_TICKS) + 1));

        BlockPos water = waterTop(level, boat.m_20183_());
        if (water != null) {
            double waterline = water.m_123342_() + 1.0D;
            // If the boat sits more than 0.2 below the waterline (top water block + 1), it is
            // lifted to the waterline and any downward velocity is zeroed, keeping it from
            // sinking.
            if (boat.m_20186_() < waterline - 0.2D) boat.m_6034_(boat.m_20185_(), waterline, boat.m_20189_());
            if (boat.m_20184_().f_82480_ < 0.0D) boat.m_20334_(boat.m_20184_().f_82479_, 0.0D, boat.m_20184_().f_82481_);
        }

        // A passenger's live combat target takes priority over the travel destination.
        BlockPos target = combatTargetOfPassengers(boat);
        if (target == null) target = destinationOfPassengers(boat);
        // With no target, the boat lands at the nearest shore. If no shore is found, its
        // horizontal velocity is halved each tick so it drifts to a stop.
        if (target == null) {
            BlockPos exit = nearestShore(level, boat);
            if (exit != null) disembark(level, boat, exit);
            else boat.m_20256_(boat.m_20184_().m_82542_(0.5D, 1.0D, 0.5D));
            return;
        }

        // Forward landing is only tried once the crossing is established, so a boat just launched
        // beside the bank does not unload straight back onto it.
        BlockPos exit = crossingEstablished(boat) ? forwardShore(level, boat, target) : null;
        if (exit != null) {
            disembark(level, boat, exit);
            return;
        }

        double dx = target.m_123341_() + 0.5D - boat.m_20185_();
        double dz = target.m_123343_() + 0.5D - boat.m_20189_();
        double flat = Math.sqrt(dx * dx + dz * dz);
        if (flat < 0.001D) {
            boat.m_20256_(boat.m_20184_().m_82542_(0.5D, 1.0D, 0.5D));
            return;
        }
        // Velocity is the unit vector toward the target times ROW_SPEED, keeping the vertical
        // part. For example, dx = 3 and dz = 4 give flat 5 and velocity (0.108, y, 0.144). The yaw
        // is atan2(dz, dx) in degrees minus 90.
        boat.m_20334_(dx / flat * ROW_SPEED, boat.m_20184_().f_82480_, dz / flat * ROW_SPEED);
        boat.m_146922_((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0D));
        boat.f_19864_ = true;
    }

    /* A crossing counts once the boat has been driven for 10 ticks and moved at least 0.8 blocks from launch. */
    private static boolean crossingEstablished(Boat boat) {
        CompoundTag data = boat.getPersistentData();
        if (data.m_128451_(TAG_CROSSING_TICKS) < 10) return false;
        double dx = boat.m_20185_() - data.m_128459_(TAG_LAUNCH_X);
        double dz = boat.m_20189_() - data.m_128459_(TAG_LAUNCH_Z);
        // 0.64 is 0.8 squared, so the squared displacement is compared against the 0.8-block
        // threshold without a square root.
        return dx * dx + dz * dz >= 0.64D;
    }

    /* Only accept land that lies ahead of the boat towards the target and is closer to the target than the boat.
       Spots without a dry buffer around them are heavily penalised. */
    private static BlockPos forwardShore(ServerLevel level, Boat boat, BlockPos target) {
        double tx = target.m_123341_() + 0.5D - boat.m_20185_();
        double tz = target.m_123343_() + 0.5D - boat.m_20189_();
        double targetLen = Math.sqrt(tx * tx + tz * tz);
        if (targetLen < 0.001D) return null;
        tx /= targetLen;
        tz /= targetLen;

        BlockPos best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        int baseY = Mth.m_14107_(boat.m_20186_());

        for (int radius = 2; radius <= EXIT_SEARCH; radius++) {
            for (int i = 0; i < EXIT_DIRECTIONS; i++) {
                double ang = Math.PI * 2.0D * i / EXIT_DIRECTIONS;
                double ox = Math.cos(ang) * radius;
                double oz = Math.sin(ang) * radius;
                // dot is the cosine between this ring direction and the direction to the target. A
                // threshold of 0.7 keeps only directions within about 45 degrees of the heading.
                double dot = (ox * tx + oz * tz) / radius;
                if (dot < 0.7D) continue;

                int x = Mth.m_14107_(boat.m_20185_() + ox);
                int z = Mth.m_14107_(boat.m_20189_() + oz);
                if (!level.m_7232_(x >> 4, z >> 4)) continue;
                BlockPos candidate = VRSpawn.groundSpotNearHeight(level, x, baseY, z, 4);
                if (candidate == null) continue;

                double nowToTarget = boat.m_20238_(net.minecraft.world.phys.Vec3.m_82512_(target));
                double candidateToTarget = candidate.m_123331_(target);
                // The candidate's m_123331_ value plus 1 must be below the boat's m_20238_ value
                // to the target, so the boat only lands where that is a real gain toward the
                // target.
                if (candidateToTarget + 1.0D >= nowToTarget) continue;

                // Lower scores win: nearness to the boat, a small bonus for pointing straight at
                // the target, and a 1000 penalty for spots lacking a 2-block dry buffer, which
                // ranks them behind buffered spots.
                double score = boat.m_20238_(net.minecraft.world.phys.Vec3.m_82512_(candidate))
                        - dot * 2.0D
                        + (hasDryBuffer(level, candidate, 2) ? 0.0D : 1000.0D);
                if (score < bestScore) {
                    bestScore = score;
                    best = candidate;
                }
            }
        }
        return best;
    }

    /**
     * Same ring scan as forwardShore but with no direction or progress filter. It picks the
     * closest spot, still penalising those lacking a dry buffer.
     */
    private static BlockPos nearestShore(ServerLevel level, Boat boat) {
        BlockPos best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        int baseY = Mth.m_14107_(boat.m_20186_());
        for (int radius = 2; radius <= EXIT_SEARCH; radius++) {
            for (int i = 0; i < EXIT_DIRECTIONS; i++) {
                double ang = Math.PI * 2.0D * i / EXIT_DIRECTIONS;
                int x = Mth.m_14107_(boat.m_20185_() + Math.cos(ang) * radius);
                int z = Mth.m_14107_(boat.m_20189_() + Math.sin(ang) * radius);
                if (!level.m_7232_(x >> 4, z >> 4)) continue;
                BlockPos candidate = VRSpawn.groundSpotNearHeight(level, x, baseY, z, 4);
                if (candidate == null) continue;
                double score = boat.m_20238_(net.minecraft.world.phys.Vec3.m_82512_(candidate))
                        + (hasDryBuffer(level, candidate, 2) ? 0.0D : 1000.0D);
                if (score < bestScore) {
                    bestScore = score;
                    best = candidate;
                }
            }
        }
        return best;
    }

    private static void disembark(ServerLevel level, Boat boat, BlockPos shore) {
        // Every passenger is dismounted before any is moved, so no one is teleported while still
        // mounted.
        List<Entity> passengers = new ArrayList<>(boat.m_20197_());
        for (var p : passengers) p.m_8127_();
        for (int i = 0; i < passengers.size(); i++) {
            var p = passengers.get(i);
            // Each passenger gets its own scattered spot by index. A spot without a 1-block dry
            // buffer falls back to the shore block itself.
            BlockPos scattered = VRSpawn.partySpot(level, shore, i, 2.0D);
            BlockPos spot = hasDryBuffer(level, scattered, 1) ? scattered : shore;
            p.m_6021_(spot.m_123341_() + 0.5D, spot.m_123342_(), spot.m_123343_() + 0.5D);
            p.f_19789_ = 0.0F;
            p.getPersistentData().m_128356_(TAG_REBOARD_AFTER, level.m_46467_() + 60L);
        }
        // The boat is discarded after every landing, so each crossing uses a fresh boat.
        boat.m_146870_();
    }

    /**
     * Checks a square of (2r+1)² columns at feet level and one block below. For radius 2 that is
     * 25 columns and 50 blocks. Any water, or a chunk lookup yielding null, fails the check.
     */
    private static boolean hasDryBuffer(ServerLevel level, BlockPos feet, int radius) {
        if (feet == null) return false;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                int x = feet.m_123341_() + dx;
                int z = feet.m_123343_() + dz;
                ChunkAccess chunk = level.m_7726_().m_7131_(x >> 4, z >> 4);
                if (chunk == null) return false;
                for (int dy = -1; dy <= 0; dy++) {
                    if (level.m_6425_(new BlockPos(x, feet.m_123342_() + dy, z)).m_205070_(FluidTags.f_13131_)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Returns the first recruit passenger's non-null destination, in passenger-list order.
     */
    private static BlockPos destinationOfPassengers(Boat boat) {
        for (var passenger : boat.m_20197_()) {
            if (!(passenger instanceof AbstractRecruitEntity recruit)) continue;
            BlockPos dest = destination(recruit);
            if (dest != null) return dest;
        }
        return null;
    }

    /**
     * Returns the block position of the first recruit passenger's m_5448_ result, if that result
     * is non-null and passes m_6084_.
     */
    private static BlockPos combatTargetOfPassengers(Boat boat) {
        for (var passenger : boat.m_20197_()) {
            if (passenger instanceof AbstractRecruitEntity recruit
                    && recruit.m_5448_() != null
                    && recruit.m_5448_().m_6084_()) {
                return recruit.m_5448_().m_20183_();
            }
        }
        return null;
    }

    private static AbstractRecruitEntity firstRecruitPassenger(Boat boat) {
        for (var passenger : boat.m_20197_()) {
            if (passenger instanceof AbstractRecruitEntity recruit && recruit.m_6084_() && !recruit.m_213877_()) {
                return recruit;
            }
        }
        return null;
    }

    /**
     * Priority order: the recruit's own move position, then its VR_AttackC coordinates (tag type
     * 3, int; all three must be present), then the same two sources on the protected mob if that
     * mob is a recruit.
     */
    private static BlockPos destination(AbstractRecruitEntity recruit) {
        if (recruit.getShouldMovePos() && recruit.getMovePos() != null) return recruit.getMovePos();

        CompoundTag data = recruit.getPersistentData();
        if (data.m_128425_("VR_AttackCX", 3)
                && data.m_128425_("VR_AttackCY", 3)
                && data.m_128425_("VR_AttackCZ", 3)) {
            return new BlockPos(
                    data.m_128451_("VR_AttackCX"),
                    data.m_128451_("VR_AttackCY"),
                    data.m_128451_("VR_AttackCZ"));
        }

        var protectedEntity = recruit.getProtectingMob();
        if (protectedEntity instanceof AbstractRecruitEntity protectedRecruit) {
            if (protectedRecruit.getShouldMovePos() && protectedRecruit.getMovePos() != null) {
                return protectedRecruit.getMovePos();
            }
            CompoundTag pd = protectedRecruit.getPersistentData();
            if (pd.m_128425_("VR_AttackCX", 3)
                    && pd.m_128425_("VR_AttackCY", 3)
                    && pd.m_128425_("VR_AttackCZ", 3)) {
                return new BlockPos(
                        pd.m_128451_("VR_AttackCX"),
                        pd.m_128451_("VR_AttackCY"),
                        pd.m_128451_("VR_AttackCZ"));
            }
        }
        return null;
    }

    private static String groupOf(AbstractRecruitEntity recruit, BlockPos target) {
        CompoundTag data = recruit.getPersistentData();
        // A mission id, checked in the order convoy, column, scout, field army, gives a group key
        // independent of the target, so all members share boats.
        String id = data.m_128461_("VR_ConvoyId");
        if (!id.isEmpty()) return "convoy:" + id;
        id = data.m_128461_("VR_ColumnId");
        if (!id.isEmpty()) return "column:" + id;
        id = data.m_128461_("VR_ScoutMission");
        if (!id.isEmpty()) return "scout:" + id;
        id = data.m_128461_("VR_FieldArmyId");
        if (!id.isEmpty()) return "army:" + id;

        // Faction falls back from the stored id to the m_5647_ name, then to "unknown".
        String faction = data.m_128461_("VillageFactionID");
        if (faction.isEmpty() && recruit.m_5647_() != null) faction = recruit.m_5647_().m_5758_();
        if (faction.isEmpty()) faction = "unknown";
        if (isAttackTravel(recruit)) return "attack:" + faction + ":" + target.m_123341_() + ":" + target.m_123343_();
        if (data.m_128471_("VR_Hunter") || data.m_128471_("VR_HunterScout")) {
            // Hunt and move keys bucket the target by integer division by 16, which truncates
            // toward zero. For example, x = 130 gives bucket 8 and x = -20 gives -1, but both -15
            // and 15 give 0, so the bucket at zero spans 31 blocks. Attack keys use the exact x
            // and z instead.
            return "hunt:" + faction + ":" + target.m_123341_() / 16 + ":" + target.m_123343_() / 16;
        }
        if (data.m_128471_("VR_Battle")) return null;
        return "move:" + faction + ":" + target.m_123341_() / 16 + ":" + target.m_123343_() / 16;
    }
}
