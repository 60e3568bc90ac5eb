package com.example.villagerecruits.climb;

import com.example.villagerecruits.config.VRConfig;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * Lets a recruit climb straight up a wall when its destination is above it and a wall blocks the
 * way. The recruit must press against the wall for {@code climbStuckTicks} before the climb starts;
 * it then rises at {@code climbUpSpeed} until the wall ends, {@code climbMaxHeight} is reached, or
 * (when following its leader) it is {@code climbMaxBlocksAboveLeader} above the leader.
 * The state lives in the recruit's persistent data.
 */
public final class RecruitClimbManager {
    private RecruitClimbManager() {}

    static final String TAG_CLIMBING = "VR_Climbing";
    private static final String TAG_STUCK = "VR_ClimbStuck";
    private static final String TAG_START_Y = "VR_ClimbStartY";

    /** How far a path may end from its target for the rest to be climbed. */
    private static final double PATH_END_REACH = 3.0;

    /** Per-tick climb step, run at the end of the recruit's aiStep. */
    public static void serverTick(AbstractRecruitEntity recruit) {
        if (recruit == null || !(recruit.m_9236_() instanceof ServerLevel level) || recruit.m_21224_()) return;
        CompoundTag pd = recruit.getPersistentData();
        boolean enabled;
        try { enabled = VRConfig.COMMON.CLIMB_ENABLED.get(); } catch (Throwable notLoaded) { enabled = false; }
        if (!enabled) {
            if (pd.m_128471_(TAG_CLIMBING)) stop(recruit);
            pd.m_128473_(TAG_STUCK);
            return;
        }
        Vec3 dest = currentDestination(recruit);
        if (pd.m_128471_(TAG_CLIMBING)) {
            climb(level, recruit, dest);
            return;
        }
        if (dest == null || dest.f_82480_ <= recruit.m_20186_() + 1.0 || wallAhead(level, recruit, dest) == null) {
            pd.m_128473_(TAG_STUCK);
            return;
        }
        int stuck = pd.m_128451_(TAG_STUCK) + 1;
        if (stuck < VRConfig.COMMON.CLIMB_STUCK_TICKS.get()) {
            pd.m_128405_(TAG_STUCK, stuck);
            return;
        }
        pd.m_128473_(TAG_STUCK);
        pd.m_128379_(TAG_CLIMBING, true);
        pd.m_128347_(TAG_START_Y, recruit.m_20186_());
    }

    private static void climb(ServerLevel level, AbstractRecruitEntity recruit, Vec3 dest) {
        CompoundTag pd = recruit.getPersistentData();
        double climbed = recruit.m_20186_() - pd.m_128459_(TAG_START_Y);
        if (dest == null || climbed >= VRConfig.COMMON.CLIMB_MAX_HEIGHT.get()
                || wallAhead(level, recruit, dest) == null
                || tooFarAboveLeader(recruit)) {
            stop(recruit);
            return;
        }
        Vec3 v = recruit.m_20184_();
        recruit.m_20334_(v.f_82479_ * 0.5, VRConfig.COMMON.CLIMB_UP_SPEED.get(), v.f_82481_ * 0.5);
        recruit.f_19789_ = 0.0F;
    }

    private static void stop(AbstractRecruitEntity recruit) {
        CompoundTag pd = recruit.getPersistentData();
        pd.m_128473_(TAG_CLIMBING);
        pd.m_128473_(TAG_START_Y);
    }

    /** Following its leader, a recruit never climbs more than the configured margin above him. */
    private static boolean tooFarAboveLeader(AbstractRecruitEntity recruit) {
        if (!recruit.getShouldFollow() || recruit.m_5448_() != null) return false;
        Player leader = recruit.getOwner();
        if (leader == null) return false;
        return recruit.m_20186_() > leader.m_20186_() + VRConfig.COMMON.CLIMB_MAX_ABOVE_LEADER.get();
    }

    /** The solid block in front of the recruit on the way to {@code dest}, at feet or head height; null if none. */
    private static BlockPos wallAhead(ServerLevel level, AbstractRecruitEntity recruit, Vec3 dest) {
        double dx = dest.f_82479_ - recruit.m_20185_();
        double dz = dest.f_82481_ - recruit.m_20189_();
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 0.5) return null;
        BlockPos feet = BlockPos.m_274561_(recruit.m_20185_() + dx / len * 0.8, recruit.m_20186_(),
                recruit.m_20189_() + dz / len * 0.8);
        if (feet.equals(recruit.m_20183_())) return null;
        Direction face = Math.abs(dx) > Math.abs(dz)
                ? (dx > 0 ? Direction.WEST : Direction.EAST)
                : (dz > 0 ? Direction.NORTH : Direction.SOUTH);
        for (BlockPos p : new BlockPos[]{feet, feet.m_7494_()}) {
            BlockState s = level.m_8055_(p);
            if (!s.m_60795_() && s.m_60783_(level, p, face)) return p;
        }
        return null;
    }

    /** Whether the recruit is on a wall right now. */
    public static boolean isClimbing(AbstractRecruitEntity recruit) {
        return recruit != null && recruit.getPersistentData().m_128471_(TAG_CLIMBING);
    }

    /**
     * Where the recruit is heading: its combat target, else its move order, else its hold
     * position, else the owner it follows, else its navigation target; null when none.
     */
    public static Vec3 currentDestination(AbstractRecruitEntity recruit) {
        if (recruit == null) return null;
        LivingEntity target = recruit.m_5448_();
        if (target != null && target.m_6084_()) return target.m_20182_();
        if (recruit.getShouldMovePos() && recruit.getMovePos() != null) return Vec3.m_82539_(recruit.getMovePos());
        if (recruit.getShouldHoldPos() && recruit.getHoldPos() != null) return recruit.getHoldPos();
        if (recruit.getShouldFollow() && recruit.getOwner() != null) return recruit.getOwner().m_20182_();
        BlockPos nav = recruit.m_21573_().m_26567_();
        return nav == null ? null : Vec3.m_82539_(nav);
    }

    /**
     * Whether a recruit whose path stops short of {@code target} can climb the rest: the path ends
     * within reach of the target, and the height left is within the climb (or descent) limits.
     */
    public static boolean canClimbFromPathEnd(AbstractRecruitEntity recruit, Path path, LivingEntity target) {
        if (recruit == null || path == null || target == null || path.m_77398_() == 0) return false;
        if (!VRConfig.COMMON.CLIMB_ENABLED.get()) return false;
        BlockPos end = path.m_77396_(path.m_77398_() - 1);
        BlockPos goal = target.m_20183_();
        double dx = goal.m_123341_() - end.m_123341_();
        double dz = goal.m_123343_() - end.m_123343_();
        if (dx * dx + dz * dz > PATH_END_REACH * PATH_END_REACH) return false;
        int dy = goal.m_123342_() - end.m_123342_();
        if (dy >= 0) return dy <= VRConfig.COMMON.CLIMB_MAX_HEIGHT.get();
        return VRConfig.COMMON.CLIMB_DESCEND_ENABLED.get() && -dy <= VRConfig.COMMON.CLIMB_MAX_HEIGHT.get();
    }
}
