/*
 * Exercises the recruit climb logic in two ways: by driving RecruitClimbManager.serverTick by
 * hand, and in the first test RecruitClimbFallImmunity.tick as well, on recruits placed next to
 * stone laid for each test, and by ticking the whole server in one test. The tests then read
 * isClimbing, the recruit's motion and navigation target, the blocks the climb places, and the
 * settings in VRConfig.COMMON that set the thresholds and speeds. Any setting switched inside a
 * test is set back in a finally block, because the config is shared by every test in the run.
 */
package com.example.villagerecruits.climb;

import static org.junit.jupiter.api.Assertions.*;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.config.VRConfig;
import com.talhanation.recruits.entities.RecruitEntity;
import com.talhanation.recruits.init.ModEntityTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/**
 * The climb step the recruit mixin runs at the end of every aiStep (nothing weaves here, so the
 * test makes the same two calls the mixin makes): a recruit held against a wall on the way to a
 * higher destination starts climbing after climbStuckTicks, rises, and once off the wall its fall
 * is forgiven for climbFallImmunitySeconds.
 */
class ClimbTest {

    /**
     * One call of this helper counts as one tick of being stuck, so the step counts below line up
     * with climbStuckTicks.
     */
    private static void step(RecruitEntity r) {
        RecruitClimbManager.serverTick(r);
        RecruitClimbFallImmunity.tick(r);
    }

    @Test
    void recruitFacingAWallClimbsAndItsFallIsForgivenAfterwards() throws Exception {
        TestServer.start();
        ServerLevel level = TestServer.overworld();
        BlockPos at = new BlockPos(3000, 64, 3000);
        // The wall is two stone blocks, one block along +x from the recruit, and the destination
        // three blocks past it and four up is higher than the wall top, so climbing is the case
        // chosen.
        BlockPos wall = at.m_7918_(1, 0, 0);
        level.m_46597_(wall, Blocks.f_50069_.m_49966_());
        level.m_46597_(wall.m_7494_(), Blocks.f_50069_.m_49966_());

        RecruitEntity r = ModEntityTypes.RECRUIT.get().m_20615_(level);
        r.m_6034_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
        level.m_7967_(r);
        r.setHoldPos(new Vec3(at.m_123341_() + 3.5, at.m_123342_() + 4, at.m_123343_() + 0.5));
        r.setShouldHoldPos(true);

        int stuck = VRConfig.COMMON.CLIMB_STUCK_TICKS.get();
        // For example, with climbStuckTicks at 10, nine steps leave the recruit on the ground and
        // the tenth starts the climb, so climbing begins on exactly the climbStuckTicks-th step.
        for (int i = 0; i < stuck - 1; i++) step(r);
        assertFalse(RecruitClimbManager.isClimbing(r), "not before climbStuckTicks");
        step(r);
        assertTrue(RecruitClimbManager.isClimbing(r));

        // A fall of 5 preset before the step is wiped while on the wall, and the same step lifts
        // the recruit at exactly climbUpSpeed.
        r.f_19789_ = 5.0F;
        step(r);
        assertEquals(VRConfig.COMMON.CLIMB_UP_SPEED.get(), r.m_20184_().f_82480_, 1e-9, "rises");
        assertEquals(0.0F, r.f_19789_, "no fall counts on the wall");

        // The wall ends: the climb stops and the drop off the top is forgiven.
        level.m_46597_(wall, Blocks.f_50016_.m_49966_());
        level.m_46597_(wall.m_7494_(), Blocks.f_50016_.m_49966_());
        // With both wall blocks gone there is nothing left to climb, so this step ends the climb
        // and opens the fall grace.
        step(r);
        assertFalse(RecruitClimbManager.isClimbing(r));
        // A fall of 8 set after the climb is zeroed by the immunity tick while the
        // climbFallImmunitySeconds window is still open.
        r.f_19789_ = 8.0F;
        step(r);
        assertEquals(0.0F, r.f_19789_, "fall after the climb cancelled");

        // Past the grace the fall counts again.
        r.getPersistentData().m_128356_("VR_ClimbFallImmuneUntil", level.m_46467_());
        // The deadline key was just set to the current game time, so the window is over and the
        // same fall of 8 stays untouched.
        r.f_19789_ = 8.0F;
        step(r);
        assertEquals(8.0F, r.f_19789_);
    }

    /** In the world, as the player sees it: the woven recruit mixin climbs, the navigation walks him over the top. */
    @Test
    void aRecruitSentOntoAPillarClimbsItAndEndsOnTop() throws Exception {
        TestServer.start();
        ServerLevel level = TestServer.overworld();
        // Three stone blocks from y -60 up; the destination at y -57 is the first free block on
        // top, and the recruit starts three blocks west of the column.
        BlockPos pillar = new BlockPos(30, -60, 30);
        column(level, pillar, 3, Blocks.f_50069_);
        RecruitEntity r = ModEntityTypes.RECRUIT.get().m_20615_(level);
        r.m_6034_(27.5, -60, 30.5);
        level.m_7967_(r);
        r.setHoldPos(new Vec3(30.5, -57, 30.5));
        r.setShouldHoldPos(true);
        boolean climbed = false;
        // climbed remembers whether climbing was seen on any of the fifty ticks, because by the
        // end the recruit should already stand on top and no longer be climbing.
        for (int i = 0; i < 50; i++) {
            TestServer.ticks(1);
            climbed |= RecruitClimbManager.isClimbing(r);
        }
        assertTrue(climbed, "stopped by the pillar, it climbs");
        assertEquals(pillar.m_6630_(3), r.m_20183_(), "over the top it walks onto the pillar");
        assertTrue(r.m_20096_());
    }

    /** A recruit (kept out of the level's entity list, so ticking the world only moves time) at {@code at}, headed for {@code dest}. */
    private static RecruitEntity recruitAt(ServerLevel level, BlockPos at, Vec3 dest) {
        RecruitEntity r = ModEntityTypes.RECRUIT.get().m_20615_(level);
        r.m_6034_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
        r.setHoldPos(dest);
        r.setShouldHoldPos(true);
        return r;
    }

    /**
     * Lays height copies of b's default state upward from base, base included; for example, height
     * 3 at y 64 fills y 64, 65 and 66.
     */
    private static void column(ServerLevel level, BlockPos base, int height, net.minecraft.world.level.block.Block b) {
        for (int i = 0; i < height; i++) level.m_46597_(base.m_6630_(i), b.m_49966_());
    }

    @Test
    void onTheWallItLaysATimedLadderIsSparedSuffocationAndDigsThroughARoof() throws Exception {
        TestServer.start();
        TestServer.forceload(new BlockPos(3100, 0, 3100)); // the test area is kept loaded, as the player is away
        ServerLevel level = TestServer.overworld();
        BlockPos at = new BlockPos(3100, 64, 3100);
        // Three stone blocks east of the recruit; the loop then runs exactly climbStuckTicks
        // manager ticks, which the first test shows is the tick that starts the climb.
        column(level, at.m_7918_(1, 0, 0), 3, Blocks.f_50069_);
        RecruitEntity r = recruitAt(level, at, new Vec3(at.m_123341_() + 3.5, at.m_123342_() + 4, at.m_123343_() + 0.5));
        for (int i = 0; i < VRConfig.COMMON.CLIMB_STUCK_TICKS.get(); i++) RecruitClimbManager.serverTick(r);
        assertTrue(RecruitClimbManager.isClimbing(r));

        // The next tick while climbing puts a ladder into the recruit's own block, facing WEST,
        // that is, away from the wall on its east side.
        RecruitClimbManager.serverTick(r);
        assertEquals(Blocks.f_50155_.m_49966_().m_61124_(LadderBlock.f_54337_, Direction.WEST), level.m_8055_(at), "ladder on the wall");
        // The lifetime setting is in seconds, and the wait is that times 20 ticks plus 21; for
        // example, 10 s gives 221 ticks, so removal is checked just past the deadline.
        TestServer.ticks(VRConfig.COMMON.CLIMB_LADDER_LIFETIME.get() * 20 + 21);
        assertTrue(level.m_8055_(at).m_60795_(), "taken down after its lifetime");

        // In-wall damage is refused outright while the climb is on, and health stays the same.
        DamageSource inWall = new DamageSource(DamageTypes.f_268612_);
        float health = r.m_21223_();
        assertFalse(r.m_6469_(inWall, 2.0F), "no suffocation while climbing");
        assertEquals(health, r.m_21223_());

        // Stone two blocks above the recruit's feet blocks the way up; with climbDigThrough on,
        // the next tick rises at climbDigSpeed and sets the flag the message calls going through
        // the roof.
        level.m_46597_(at.m_6630_(2), Blocks.f_50069_.m_49966_()); // a roof over its head
        RecruitClimbManager.serverTick(r);
        assertEquals(VRConfig.COMMON.CLIMB_DIG_SPEED.get(), r.m_20184_().f_82480_, 1e-9, "digs up at climbDigSpeed");
        assertTrue(r.f_19794_, "through the roof");
        // With digging off, the same roof ends the climb, clears that flag and lets in-wall damage
        // land again; the finally sets the option back to true for later tests.
        VRConfig.COMMON.CLIMB_DIG_THROUGH.set(false);
        try {
            RecruitClimbManager.serverTick(r);
            assertFalse(RecruitClimbManager.isClimbing(r), "a closed roof contains it");
            assertFalse(r.f_19794_);
            assertTrue(r.m_6469_(inWall, 2.0F), "suffocates once off the wall");
        } finally {
            VRConfig.COMMON.CLIMB_DIG_THROUGH.set(true);
        }
    }

    @Test
    void onTheGroundTallWallsAndFencesAreWalkedAroundAndADeepDropIsClimbedDown() throws Exception {
        TestServer.start();
        ServerLevel level = TestServer.overworld();
        int stuck = VRConfig.COMMON.CLIMB_STUCK_TICKS.get();
        int threshold = VRConfig.COMMON.CLIMB_TALL_WALL_THRESHOLD.get();

        // A wall taller than climbTallWallThreshold with a way around: walked around, and not re-checked for the cooldown.
        BlockPos at = new BlockPos(3200, 64, 3200);
        // A wall of threshold + 1 blocks, one more than climbTallWallThreshold, with a destination
        // just as high three blocks past it.
        column(level, at.m_7918_(1, 0, 0), threshold + 1, Blocks.f_50069_);
        Vec3 up = new Vec3(at.m_123341_() + 3.5, at.m_123342_() + threshold + 1, at.m_123343_() + 0.5);
        RecruitEntity r = recruitAt(level, at, up);
        // While the tall-wall preference holds, the stuck ticks end with no climb and with the
        // navigation target set to the destination's block.
        for (int i = 0; i < stuck; i++) RecruitClimbManager.serverTick(r);
        assertFalse(RecruitClimbManager.isClimbing(r));
        assertEquals(BlockPos.m_274446_(up), r.m_21573_().m_26567_(), "sent along the ground route");
        VRConfig.COMMON.CLIMB_PREFER_WALK_TALL.set(false);
        try {
            // Turning the preference off does not act at once: the walk-around cooldown begun
            // above still keeps the recruit on the ground path.
            for (int i = 0; i < stuck; i++) RecruitClimbManager.serverTick(r);
            assertFalse(RecruitClimbManager.isClimbing(r), "left to the ground path for climbWalkAroundCooldownTicks");
            // The recruit is not in the level's entity list, so ticking the server only advances
            // game time until the cooldown is over; after that the same stuck ticks start a climb.
            TestServer.ticks(VRConfig.COMMON.CLIMB_WALKAROUND_COOLDOWN.get());
            for (int i = 0; i < stuck; i++) RecruitClimbManager.serverTick(r);
            assertTrue(RecruitClimbManager.isClimbing(r), "with the preference off the tall wall is climbed");
        } finally {
            VRConfig.COMMON.CLIMB_PREFER_WALK_TALL.set(true);
        }

        // Pressed against a fence: sent around it.
        BlockPos pen = new BlockPos(3300, 64, 3200);
        // A single fence block at +x, with the destination four blocks past it at the same height:
        // no climb happens, and navigation is aimed at the destination instead.
        level.m_46597_(pen.m_7918_(1, 0, 0), Blocks.f_50132_.m_49966_());
        Vec3 across = new Vec3(pen.m_123341_() + 4.5, pen.m_123342_(), pen.m_123343_() + 0.5);
        RecruitEntity f = recruitAt(level, pen, across);
        for (int i = 0; i < stuck; i++) RecruitClimbManager.serverTick(f);
        assertFalse(RecruitClimbManager.isClimbing(f));
        assertEquals(BlockPos.m_274446_(across), f.m_21573_().m_26567_());

        // A ledge over a drop of climbDescendMinDrop or more: climbed down at climbDownSpeed.
        BlockPos ledge = new BlockPos(3400, 70, 3200);
        // Only the block under the recruit's feet is solid here, so the destination at y 64 lies
        // six blocks down, past the minimum of 4 that the finally restores.
        level.m_46597_(ledge.m_7495_(), Blocks.f_50069_.m_49966_());
        Vec3 below = new Vec3(ledge.m_123341_() + 3.5, 64, ledge.m_123343_() + 0.5);
        RecruitEntity d = recruitAt(level, ledge, below);
        for (int i = 0; i < stuck; i++) RecruitClimbManager.serverTick(d);
        assertTrue(RecruitClimbManager.isClimbing(d));
        // Once climbing, a further tick moves the recruit down at exactly climbDownSpeed, negated.
        RecruitClimbManager.serverTick(d);
        assertEquals(-VRConfig.COMMON.CLIMB_DOWN_SPEED.get(), d.m_20184_().f_82480_, 1e-9);
        // Raising climbDescendMinDrop to 8 makes the same six-block drop too shallow, so a fresh
        // recruit on the ledge is left to pathing.
        VRConfig.COMMON.CLIMB_DESCEND_MIN_DROP.set(8);
        try {
            RecruitEntity shallow = recruitAt(level, ledge, below);
            for (int i = 0; i < stuck; i++) RecruitClimbManager.serverTick(shallow);
            assertFalse(RecruitClimbManager.isClimbing(shallow), "a drop under climbDescendMinDrop is left to pathing");
        } finally {
            VRConfig.COMMON.CLIMB_DESCEND_MIN_DROP.set(4);
        }
        // Ground one block short of climbDescendMinDrop below the ledge: left to pathing too.
        level.m_46597_(ledge.m_7918_(1, -VRConfig.COMMON.CLIMB_DESCEND_MIN_DROP.get(), 0), Blocks.f_50069_.m_49966_());
        RecruitEntity near = recruitAt(level, ledge, below);
        for (int i = 0; i < stuck; i++) RecruitClimbManager.serverTick(near);
        assertFalse(RecruitClimbManager.isClimbing(near), "a drop one short of climbDescendMinDrop is no ledge");
    }
}
