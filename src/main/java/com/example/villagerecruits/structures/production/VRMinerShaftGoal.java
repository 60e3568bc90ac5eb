package com.example.villagerecruits.structures.production;

import com.example.villagerecruits.config.VRConfig;
import com.talhanation.workers.entities.MinerEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The village miner's real mine: a 1x2 shaft sunk STRAIGHT DOWN under the mine
 * entrance (mineShaftDepth), then four 2-tall branch tunnels (mineBranchLength)
 * from its bottom. When a level is dug out the shaft is deepened for the next
 * one, down to a few blocks above the bottom of the world; then the site is
 * marked depleted. Each dug block goes into the miner's inventory and counts
 * toward its deposit threshold ({@link #farmedCount}).
 */
public class VRMinerShaftGoal extends Goal {

    /** Ticks between two dug blocks. */
    private static final int DIG_TICKS = 10;
    /** Blocks of rock between two branch levels. */
    private static final int LEVEL_SPACING = 4;
    /** Blocks kept above the bottom of the world. */
    private static final int FLOOR_MARGIN = 5;
    /** Reach within which the miner digs without walking. */
    private static final double REACH_SQR = 16.0;

    private final MinerEntity miner;
    public final BlockPos anchor;
    /** Blocks dug since the last deposit. */
    public int farmedCount;
    /** A forced deposit has been requested and is pending. */
    public boolean depositArmed;

    private int cooldown;
    private BlockPos target;

    public VRMinerShaftGoal(MinerEntity miner, BlockPos anchor) {
        this.miner = miner;
        this.anchor = anchor;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        return !miner.forcedDeposit && miner.m_9236_() instanceof ServerLevel && nextTarget() != null;
    }

    @Override
    public boolean m_8045_() {
        return !miner.forcedDeposit && target != null;
    }

    @Override
    public void m_8056_() {
        cooldown = 0;
    }

    @Override
    public void m_8037_() {
        if (!(miner.m_9236_() instanceof ServerLevel level)) return;
        if (target == null || isClear(level.m_8055_(target))) target = nextTarget();
        if (target == null) return;
        if (miner.m_20275_(target.m_123341_() + 0.5, target.m_123342_(), target.m_123343_() + 0.5) > REACH_SQR) {
            miner.m_21573_().m_26519_(target.m_123341_() + 0.5, target.m_123342_(), target.m_123343_() + 0.5, 1.0);
            return;
        }
        if (--cooldown > 0) return;
        cooldown = DIG_TICKS;
        BlockState st = level.m_8055_(target);
        ItemStack left = miner.getInventory().m_19173_(new ItemStack(st.m_60734_().m_5456_()));
        if (!left.m_41619_()) return;
        level.m_7731_(target, Blocks.f_50016_.m_49966_(), 3);
        farmedCount++;
        target = null;
    }

    @Override
    public void m_8041_() {
        miner.m_21573_().m_26573_();
    }

    /** First solid cell of the dig plan, level by level; null (and the site depleted) once all is dug. */
    private BlockPos nextTarget() {
        if (!(miner.m_9236_() instanceof ServerLevel level)) return null;
        int depth = VRConfig.COMMON.MINE_SHAFT_DEPTH.get();
        int branch = VRConfig.COMMON.MINE_BRANCH_LENGTH.get();
        int floor = level.m_141937_() + FLOOR_MARGIN;
        int x = anchor.m_123341_(), z = anchor.m_123343_();
        int bottom = anchor.m_123342_() - depth;
        int top = anchor.m_123342_() - 1;
        while (bottom > floor) {
            for (int y = top; y >= bottom; y--) {
                BlockPos p = new BlockPos(x, y, z);
                if (diggable(level, p)) return target = p;
            }
            int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
            for (int[] d : dirs) {
                for (int i = 1; i <= branch; i++) {
                    for (int dy = 0; dy <= 1; dy++) {
                        BlockPos p = new BlockPos(x + d[0] * i, bottom + dy, z + d[1] * i);
                        if (diggable(level, p)) return target = p;
                    }
                }
            }
            top = bottom - 1;
            bottom -= LEVEL_SPACING;
        }
        VillageProductionManager.setDepleted(level, anchor, true);
        return target = null;
    }

    private static boolean diggable(ServerLevel level, BlockPos p) {
        if (!level.m_7232_(p.m_123341_() >> 4, p.m_123343_() >> 4)) return false;
        BlockState st = level.m_8055_(p);
        return !isClear(st) && !st.m_155947_();
    }

    private static boolean isClear(BlockState st) {
        return st.m_60795_() || !st.m_60819_().m_76178_();
    }
}
