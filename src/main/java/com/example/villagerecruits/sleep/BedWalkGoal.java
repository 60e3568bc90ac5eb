package com.example.villagerecruits.sleep;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Walks a recruit to its bed while it is bedding down.
 *
 * <p>It runs for the whole "bedding down" window and stops the moment the mob has a target.
 */
public final class BedWalkGoal extends Goal {
    /** Ticks between re-paths while walking. */
    private static final int REPATH_TICKS = 20;

    private final AbstractRecruitEntity recruit;
    private final double speed;
    private int repathIn;

    public BedWalkGoal(AbstractRecruitEntity recruit, double speed) {
        this.recruit = recruit;
        this.speed = speed;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        return this.mayWalk();
    }

    @Override
    public boolean m_8045_() {
        // Keep walking while we may; this flips false as soon as bedding down ends or a target appears.
        return this.mayWalk();
    }

    @Override
    public void m_8056_() {
        this.repathIn = 0;
        this.walkToBed();
    }

    @Override
    public void m_8037_() {
        if (--this.repathIn <= 0) walkToBed();
    }

    @Override
    public void m_8041_() {
        this.recruit.m_21573_().m_26573_();
    }

    /** Walk only while bedding down, without a target, and while the bed is still there. */
    private boolean mayWalk() {
        if (!RecruitSleep.isBeddingDown(this.recruit) || this.recruit.m_5448_() != null) return false;
        BlockPos bedHead = RecruitSleep.bedOf(this.recruit);
        return bedHead != null && this.recruit.m_9236_() instanceof ServerLevel sl && RecruitSleep.isBedAt(sl, bedHead);
    }

    private void walkToBed() {
        BlockPos bedHead = RecruitSleep.bedOf(this.recruit);
        if (bedHead == null) return;
        this.repathIn = REPATH_TICKS;
        Vec3 c = Vec3.m_82539_(bedHead);
        this.recruit.m_21573_().m_26519_(c.f_82479_, c.f_82480_, c.f_82481_, this.speed);
    }
}
