package com.example.villagerecruits.structures.repair;

import com.talhanation.workers.entities.BuilderEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * The Repair Builder's one job while a player is near: take the next cell of his
 * village's hole-fill queue ({@link VillageRepairManager#pollWork}), walk to it
 * and place the block once within reach.
 */
public final class VRHoleFillGoal extends Goal {
    /** Squared distance from which a cell is placed. */
    private static final double REACH_SQ = 4.5 * 4.5;
    /** Ticks spent walking to one cell before it is placed from where he stands. */
    private static final int GIVE_UP_TICKS = 200;
    private static final int REPATH_TICKS = 20;
    private static final double SPEED = 1.0;

    private final BuilderEntity builder;
    public final BlockPos center;
    private HoleScanner.FillCell cell;
    private int walked;

    public VRHoleFillGoal(BuilderEntity builder, BlockPos center) {
        this.builder = builder;
        this.center = center;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        return cell != null || VillageRepairManager.hasWork(center);
    }

    @Override
    public boolean m_8045_() {
        return m_8036_();
    }

    @Override
    public void m_8037_() {
        if (!(builder.m_9236_() instanceof ServerLevel level)) return;
        if (cell == null) {
            cell = VillageRepairManager.pollWork(center);
            walked = 0;
            if (cell == null) return;
        }
        BlockPos p = cell.pos();
        boolean near = builder.m_20275_(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5) <= REACH_SQ;
        if (near || walked >= GIVE_UP_TICKS) {
            // Re-check: a player may have built over the cell while it queued.
            if (HoleScanner.stillFillable(level, p)) level.m_7731_(p, cell.state(), 3);
            cell = null;
            return;
        }
        if (walked++ % REPATH_TICKS == 0) {
            builder.m_21573_().m_26519_(p.m_123341_() + 0.5, p.m_123342_() + 1, p.m_123343_() + 0.5, SPEED);
        }
    }

    @Override
    public void m_8041_() {
        builder.m_21573_().m_26573_();
    }
}
