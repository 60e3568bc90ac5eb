package com.example.villagerecruits.climb;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.ClimbLadderData;
import com.mojang.logging.LogUtils;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.slf4j.Logger;

/**
 * Lets a recruit climb straight up a wall when its destination is above it and a wall blocks the
 * way. The recruit must press against the wall for {@code climbStuckTicks} before the climb starts;
 * it then rises at {@code climbUpSpeed} until the wall ends, {@code climbMaxHeight} is reached, or
 * (when following its leader) it is {@code climbMaxBlocksAboveLeader} above the leader.
 * Below a drop of {@code climbDescendMinDrop} it climbs down at {@code climbDownSpeed}; a closed roof
 * is passed by digging through it ({@code climbDigThroughBlocks}); a tall wall or a fence with a
 * walkable way around is walked around instead. The state lives in the recruit's persistent data.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class RecruitClimbManager {
    private RecruitClimbManager() {}

    static final String TAG_CLIMBING = "VR_Climbing";
    private static final String TAG_STUCK = "VR_ClimbStuck";
    private static final String TAG_START_Y = "VR_ClimbStartY";
    private static final String TAG_DOWN = "VR_ClimbDown";
    private static final String TAG_WALK_UNTIL = "VR_ClimbWalkUntil";
    private static final Logger LOGGER = LogUtils.getLogger();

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
        if (dest == null || level.m_46467_() < pd.m_128454_(TAG_WALK_UNTIL)) {
            pd.m_128473_(TAG_STUCK);
            return;
        }
        // A fence/wall has no face to climb: only a way around helps.
        BlockPos ahead = ahead(recruit, dest);
        boolean fence = ahead != null && VRConfig.COMMON.CLIMB_WALK_AROUND_FENCES.get()
                && (level.m_8055_(ahead).m_60734_() instanceof FenceBlock || level.m_8055_(ahead).m_60734_() instanceof WallBlock)
                && (recruit.m_5448_() == null || recruit.m_20280_(recruit.m_5448_()) > 9.0);
        boolean down = !fence && VRConfig.COMMON.CLIMB_DESCEND_ENABLED.get()
                && dest.f_82480_ <= recruit.m_20186_() - VRConfig.COMMON.CLIMB_DESCEND_MIN_DROP.get()
                && dropAhead(level, ahead);
        BlockPos wall = fence || down || dest.f_82480_ <= recruit.m_20186_() + 1.0 ? null : wallAhead(level, recruit, dest);
        if (!fence && !down && wall == null) {
            pd.m_128473_(TAG_STUCK);
            return;
        }
        int stuck = pd.m_128451_(TAG_STUCK) + 1;
        if (stuck < VRConfig.COMMON.CLIMB_STUCK_TICKS.get()) {
            pd.m_128405_(TAG_STUCK, stuck);
            return;
        }
        pd.m_128473_(TAG_STUCK);
        boolean tall = wall != null && VRConfig.COMMON.CLIMB_PREFER_WALK_TALL.get()
                && wallHeight(level, recruit, wall) > VRConfig.COMMON.CLIMB_TALL_WALL_THRESHOLD.get();
        if ((fence || tall) && walkAround(level, recruit, dest) || fence) return;
        pd.m_128379_(TAG_CLIMBING, true);
        pd.m_128347_(TAG_START_Y, recruit.m_20186_());
        if (down) pd.m_128379_(TAG_DOWN, true);
        debug(recruit, down ? "starts climbing down" : "starts climbing", dest);
    }

    /** Sends the recruit along a walkable ground route to {@code dest}, if one exists. */
    private static boolean walkAround(ServerLevel level, AbstractRecruitEntity recruit, Vec3 dest) {
        Path path = recruit.m_21573_().m_7864_(BlockPos.m_274446_(dest), 1);
        if (path == null || !path.m_77403_()) return false;
        recruit.m_21573_().m_26536_(path, 1.0);
        recruit.getPersistentData().m_128356_(TAG_WALK_UNTIL,
                level.m_46467_() + VRConfig.COMMON.CLIMB_WALKAROUND_COOLDOWN.get());
        debug(recruit, "walks around", dest);
        return true;
    }

    private static void debug(AbstractRecruitEntity recruit, String what, Vec3 dest) {
        if (VRConfig.COMMON.CLIMB_DEBUG.get()) {
            LOGGER.info("[climb] {} at {} {} (destination {})", recruit.m_20148_(), recruit.m_20183_(), what, dest);
        }
    }

    private static void climb(ServerLevel level, AbstractRecruitEntity recruit, Vec3 dest) {
        CompoundTag pd = recruit.getPersistentData();
        double climbed = recruit.m_20186_() - pd.m_128459_(TAG_START_Y);
        Vec3 v = recruit.m_20184_();
        if (pd.m_128471_(TAG_DOWN)) {
            // Down until it stands on ground below the ledge, reaches the destination's height or the limit.
            if (dest == null || -climbed >= VRConfig.COMMON.CLIMB_MAX_HEIGHT.get() || recruit.m_20186_() <= dest.f_82480_
                    || climbed <= -1.0 && solid(level, BlockPos.m_274561_(recruit.m_20185_(), recruit.m_20186_() - 0.1, recruit.m_20189_()))) {
                stop(recruit);
                return;
            }
            recruit.m_20334_(v.f_82479_ * 0.5, -VRConfig.COMMON.CLIMB_DOWN_SPEED.get(), v.f_82481_ * 0.5);
            recruit.f_19789_ = 0.0F;
            return;
        }
        if (dest == null || climbed >= VRConfig.COMMON.CLIMB_MAX_HEIGHT.get()
                || wallAhead(level, recruit, dest) == null
                || tooFarAboveLeader(recruit)) {
            stop(recruit);
            return;
        }
        // A roof over (or around) the recruit: dig straight up through it, or stay under it.
        BlockPos at = recruit.m_20183_();
        boolean roof = solid(level, at.m_7494_()) || solid(level, at.m_6630_(2))
                || solid(level, at) && !level.m_8055_(at).m_60713_(Blocks.f_50155_);
        if (roof && !VRConfig.COMMON.CLIMB_DIG_THROUGH.get()) {
            stop(recruit);
            return;
        }
        recruit.f_19794_ = roof;
        recruit.m_20334_(v.f_82479_ * 0.5,
                roof ? VRConfig.COMMON.CLIMB_DIG_SPEED.get() : VRConfig.COMMON.CLIMB_UP_SPEED.get(), v.f_82481_ * 0.5);
        recruit.f_19789_ = 0.0F;
        if (!roof && VRConfig.COMMON.CLIMB_LADDER_TRAIL.get() && level.m_8055_(at).m_247087_()) {
            // A temporary ladder on the wall behind the climb; it drops nothing when taken down.
            level.m_7731_(at, Blocks.f_50155_.m_49966_().m_61124_(LadderBlock.f_54337_, faceToward(recruit, dest)), 3);
            ClimbLadderData.get(level).add(at, level.m_46467_() + VRConfig.COMMON.CLIMB_LADDER_LIFETIME.get() * 20L);
        }
    }

    private static void stop(AbstractRecruitEntity recruit) {
        CompoundTag pd = recruit.getPersistentData();
        pd.m_128473_(TAG_CLIMBING);
        pd.m_128473_(TAG_START_Y);
        pd.m_128473_(TAG_DOWN);
        recruit.f_19794_ = false;
        debug(recruit, "stops climbing", null);
    }

    /** No suffocation for a recruit on the wall (its head may poke into the blocks it climbs through). */
    @SubscribeEvent
    public static void onAttack(LivingAttackEvent event) {
        if (event.getEntity() instanceof AbstractRecruitEntity r && isClimbing(r)
                && event.getSource().m_276093_(DamageTypes.f_268612_) && VRConfig.COMMON.CLIMB_NO_SUFFOCATION.get()) {
            event.setCanceled(true);
        }
    }

    private static boolean solid(ServerLevel level, BlockPos p) {
        BlockState s = level.m_8055_(p);
        return !s.m_60795_() && !s.m_60812_(level, p).m_83281_();
    }

    /** Blocks of wall from the recruit's feet up, counted no further than one above the tall-wall threshold. */
    private static int wallHeight(ServerLevel level, AbstractRecruitEntity recruit, BlockPos wall) {
        int base = wall.m_123342_() - recruit.m_146904_();
        int h = 0;
        while (base + h <= VRConfig.COMMON.CLIMB_TALL_WALL_THRESHOLD.get() && solid(level, wall.m_6630_(h))) h++;
        return base + h;
    }

    /** Whether the ground ahead lies at least climbDescendMinDrop below the feet. */
    private static boolean dropAhead(ServerLevel level, BlockPos ahead) {
        if (ahead == null) return false;
        for (int i = 1; i <= VRConfig.COMMON.CLIMB_DESCEND_MIN_DROP.get(); i++) {
            if (solid(level, ahead.m_6625_(i))) return false;
        }
        return true;
    }

    /** The block at feet height just in front of the recruit on the way to {@code dest}; null if none. */
    private static BlockPos ahead(AbstractRecruitEntity recruit, Vec3 dest) {
        double dx = dest.f_82479_ - recruit.m_20185_();
        double dz = dest.f_82481_ - recruit.m_20189_();
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 0.5) return null;
        BlockPos feet = BlockPos.m_274561_(recruit.m_20185_() + dx / len * 0.8, recruit.m_20186_(),
                recruit.m_20189_() + dz / len * 0.8);
        return feet.equals(recruit.m_20183_()) ? null : feet;
    }

    /** The face of the wall ahead that looks at the recruit. */
    private static Direction faceToward(AbstractRecruitEntity recruit, Vec3 dest) {
        double dx = dest.f_82479_ - recruit.m_20185_();
        double dz = dest.f_82481_ - recruit.m_20189_();
        return Math.abs(dx) > Math.abs(dz)
                ? (dx > 0 ? Direction.WEST : Direction.EAST)
                : (dz > 0 ? Direction.NORTH : Direction.SOUTH);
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
        BlockPos feet = ahead(recruit, dest);
        if (feet == null) return null;
        Direction face = faceToward(recruit, dest);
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
