package com.example.villagerecruits.climb;

import static org.junit.jupiter.api.Assertions.*;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.config.VRConfig;
import com.talhanation.recruits.entities.RecruitEntity;
import com.talhanation.recruits.init.ModEntityTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/**
 * The climb step the recruit mixin runs at the end of every aiStep (nothing weaves here, so the
 * test makes the same two calls the mixin makes): a recruit held against a wall on the way to a
 * higher destination starts climbing after climbStuckTicks, rises, and once off the wall its fall
 * is forgiven for climbFallImmunitySeconds.
 */
class ClimbTest {

    private static void step(RecruitEntity r) {
        RecruitClimbManager.serverTick(r);
        RecruitClimbFallImmunity.tick(r);
    }

    @Test
    void recruitFacingAWallClimbsAndItsFallIsForgivenAfterwards() throws Exception {
        TestServer.start();
        ServerLevel level = TestServer.overworld();
        BlockPos at = new BlockPos(3000, 64, 3000);
        BlockPos wall = at.m_7918_(1, 0, 0);
        level.m_46597_(wall, Blocks.f_50069_.m_49966_());
        level.m_46597_(wall.m_7494_(), Blocks.f_50069_.m_49966_());

        RecruitEntity r = ModEntityTypes.RECRUIT.get().m_20615_(level);
        r.m_6034_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
        level.m_7967_(r);
        r.setHoldPos(new Vec3(at.m_123341_() + 3.5, at.m_123342_() + 4, at.m_123343_() + 0.5));
        r.setShouldHoldPos(true);

        int stuck = VRConfig.COMMON.CLIMB_STUCK_TICKS.get();
        for (int i = 0; i < stuck - 1; i++) step(r);
        assertFalse(RecruitClimbManager.isClimbing(r), "not before climbStuckTicks");
        step(r);
        assertTrue(RecruitClimbManager.isClimbing(r));

        r.f_19789_ = 5.0F;
        step(r);
        assertEquals(VRConfig.COMMON.CLIMB_UP_SPEED.get(), r.m_20184_().f_82480_, 1e-9, "rises");
        assertEquals(0.0F, r.f_19789_, "no fall counts on the wall");

        // The wall ends: the climb stops and the drop off the top is forgiven.
        level.m_46597_(wall, Blocks.f_50016_.m_49966_());
        level.m_46597_(wall.m_7494_(), Blocks.f_50016_.m_49966_());
        step(r);
        assertFalse(RecruitClimbManager.isClimbing(r));
        r.f_19789_ = 8.0F;
        step(r);
        assertEquals(0.0F, r.f_19789_, "fall after the climb cancelled");

        // Past the grace the fall counts again.
        r.getPersistentData().m_128356_("VR_ClimbFallImmuneUntil", level.m_46467_());
        r.f_19789_ = 8.0F;
        step(r);
        assertEquals(8.0F, r.f_19789_);
    }
}
