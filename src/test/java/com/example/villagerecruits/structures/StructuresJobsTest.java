/*
 * Drives the structures jobs on a running test server. Each test lays ground at coordinates far
 * from the other tests, sets up a plan, segment, plot, faction or demolition job directly, and
 * then advances server ticks so the registered tick handlers do the work. The test then checks the
 * blocks left in the world. The static level is shared by every test and is assigned once in
 * start. Tests that change a VRConfig value set it back in a finally block, so later tests run
 * with that value again.
 */
package com.example.villagerecruits.structures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.cityplan.CityPlan;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;
import com.example.villagerecruits.structures.cityplan.CityRoadPlanner;
import com.example.villagerecruits.structures.cityplan.Plot;
import com.example.villagerecruits.structures.cityplan.RoadSegment;
import com.example.villagerecruits.structures.meta.StructureMetaStore;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The structures jobs as the running mod joins them: tick handlers driven by server ticks. */
class StructuresJobsTest {
    /**
     * Shared overworld, assigned in start before any test runs; the helpers ground and at read it,
     * so they work only after start.
     */
    static ServerLevel level;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        level = TestServer.overworld();
    }

    /**
     * Writes one layer at height y over the inclusive rectangle x0..x1, z0..z1, passing flag 3
     * each time; for example (300,-3)..(309,3) covers 10 by 7 = 70 columns.
     */
    static void ground(int x0, int z0, int x1, int z1, int y) {
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
            level.m_7731_(new BlockPos(x, y, z), Blocks.f_50440_.m_49966_(), 3);
        }
    }

    /**
     * Returns the block at a position, so assertions can compare it with a Blocks constant or test
     * it with instanceof FenceBlock.
     */
    static Block at(int x, int y, int z) {
        return level.m_8055_(new BlockPos(x, y, z)).m_60734_();
    }

    @Test
    void streetIsPlannedOnTheGroundAndLaidByTheRoadTicks() {
        TestServer.forceload(new BlockPos(300, 0, 0)); // the test area is kept loaded, as the player is away
        // flat at 64 up to x=309, then a 3-block rise from x=310
        ground(300, -3, 309, 3, 64);
        // The ground top is 64 up to x=309 and 67 from x=310, so the street must climb 3 within
        // its columns.
        ground(310, -3, 320, 3, 67);
        CityPlan plan = new CityPlan("village_road", new BlockPos(300, 65, 0));
        RoadSegment seg = new RoadSegment(new BlockPos(300, 65, 0), new BlockPos(320, 65, 0), true);
        CityRoadPlanner.LayResult res = new CityRoadPlanner.LayResult();
        // Only plans the street: the result records whether every column could be planned, and the
        // blocks are placed later by the road ticks.
        CityRoadPlanner.layStreet(level, plan, seg, Integer.MIN_VALUE, res);

        assertTrue(res.complete());
        // the deck keeps its level, then climbs one block a column and holds within the cut limit
        assertEquals(64, seg.declaredY(9));
        assertEquals(65, seg.declaredY(10));
        assertEquals(66, seg.declaredY(11));
        assertEquals(66, seg.declaredY(20));
        // Planning leaves placePending set; the finish callback must clear it once the ticks have
        // laid the street.
        assertTrue(seg.placePending);

        // Ticks let the road handler place the planned columns; nothing is placed until then.
        TestServer.ticks(200);
        // Deck blocks sit one below the declared deck height: y=64 at x=305, and 66 at x=315,
        // spanning at least z=-1..1.
        assertEquals(Blocks.f_152481_, at(305, 64, 0));
        assertEquals(Blocks.f_152481_, at(305, 64, 1));
        assertEquals(Blocks.f_152481_, at(315, 66, -1));
        // At x=315 the ground reached 67, above the deck at 66, so that block must have been
        // removed.
        assertTrue(level.m_8055_(new BlockPos(315, 67, 0)).m_60795_(), "the rise is cut over the deck");
        assertFalse(seg.placePending, "the finish callback reached the plan");
    }

    @Test
    void builderPlansTheCityOfAVillageWithAMeasuredTower() {
        ServerLevel lvl = level;
        BlockPos center = new BlockPos(0, 65, 1000);
        ground(-40, 960, 40, 1040, 64);
        // The 7x12x7 footprint's corner lies 3 west and 3 north of the center, so the tower spans
        // x -3..3 and z 997..1003 around it.
        TowerFootprint.record(lvl, center, new BlockPos(-3, 65, 997), new Vec3i(7, 12, 7));
        VillageFaction f = VillageFactionManager.getOrCreate("village_builder_test");
        f.center = center;

        // No call builds the plan here; only the builder tick running on these ticks can create it
        // for the faction's center.
        TestServer.ticks(120);
        CityPlan plan = CityPlanManager.getByCenter(center);
        assertNotNull(plan, "the builder tick made the city plan");
        assertFalse(plan.roads.isEmpty());
        assertFalse(plan.plots.isEmpty());
    }

    @Test
    void demolitionTicksClearTheWorksBox() {
        BlockPos center = new BlockPos(2000, 65, 0);
        ground(1995, -5, 2005, 5, 64);
        BlockPos wall = new BlockPos(2001, 66, 1);
        level.m_7731_(wall, Blocks.f_50705_.m_49966_(), 3);
        // The box is given as min x, y, z then max x, y, z: x 1998..2003, y 64..70, z -2..3, which
        // holds the wall at (2001,66,1); the call returns true when it takes the job.
        assertTrue(VillageDemolitionManager.demolishWorks(level, center, "village_demo",
                List.of(new int[]{1998, 64, -2, 2003, 70, 3})));
        // The block removal happens on the following ticks, not inside demolishWorks.
        TestServer.ticks(20);
        assertTrue(level.m_8055_(wall).m_60795_(), "the works block is torn down");
        // The box's lowest level is y=64, the ground layer, yet the ground block there must
        // remain; only the wall above it is expected gone.
        assertEquals(Blocks.f_50440_, at(2001, 64, 1), "the ground under the box stays");
    }

    @Test
    void treeRemovalFellsAWholeTreeButNotALogUnderARoof() {
        TestServer.forceload(new BlockPos(3000, 0, 0)); // the test area is kept loaded, as the player is away
        BlockTags.f_13106_.add(Blocks.f_49999_);
        BlockTags.f_13035_.add(Blocks.f_50050_);
        ground(3000, -3, 3010, 3, 64);
        for (int y = 65; y <= 68; y++) level.m_7731_(new BlockPos(3000, y, 0), Blocks.f_49999_.m_49966_(), 3);
        for (int dx = -1; dx <= 1; dx++) level.m_7731_(new BlockPos(3000 + dx, 69, 0), Blocks.f_50050_.m_49966_(), 3);
        // A four-block trunk at 65..68 plus three crown blocks at 69 makes 7, so fell, which
        // returns a count, must report at least that many.
        assertTrue(TreeRemoval.fell(level, new BlockPos(3000, 65, 0)) >= 7);
        for (int y = 65; y <= 69; y++) assertTrue(level.m_8055_(new BlockPos(3000, y, 0)).m_60795_());
        assertTrue(level.m_8055_(new BlockPos(2999, 69, 0)).m_60795_());

        // a beam under a plank roof is a building, not a tree
        level.m_7731_(new BlockPos(3008, 65, 0), Blocks.f_49999_.m_49966_(), 3);
        // With this block between the beam and the top block, the column counts as a building, so
        // fell must leave the base at 65 in place.
        level.m_7731_(new BlockPos(3008, 66, 0), Blocks.f_50705_.m_49966_(), 3);
        level.m_7731_(new BlockPos(3008, 67, 0), Blocks.f_50050_.m_49966_(), 3);
        TreeRemoval.fell(level, new BlockPos(3008, 65, 0));
        assertEquals(Blocks.f_49999_, at(3008, 65, 0));

        // a crown touching a building's log pillar under its roof: the tree goes from its top leaf down, the pillar stays
        ground(3018, -3, 3024, 3, 64);
        for (int y = 65; y <= 68; y++) level.m_7731_(new BlockPos(3020, y, 0), Blocks.f_49999_.m_49966_(), 3);
        for (int dx = -1; dx <= 1; dx++) level.m_7731_(new BlockPos(3020 + dx, 69, 0), Blocks.f_50050_.m_49966_(), 3);
        // The pillar rises at x=3022 from 65 to 68 with its cap at 69, right beside the crown's
        // edge at x=3021, so the crown touches it.
        for (int y = 65; y <= 68; y++) level.m_7731_(new BlockPos(3022, y, 0), Blocks.f_49999_.m_49966_(), 3);
        level.m_7731_(new BlockPos(3022, 69, 0), Blocks.f_50705_.m_49966_(), 3);
        // STRIPPED_TRUNK_REMOVAL is off only for this call and is switched back on in the finally
        // block.
        VRConfig.COMMON.STRIPPED_TRUNK_REMOVAL.set(false);
        try {
            // Felling starts from the crown's top block at 69, not from the trunk base.
            TreeRemoval.fell(level, new BlockPos(3020, 69, 0));
        } finally {
            VRConfig.COMMON.STRIPPED_TRUNK_REMOVAL.set(true);
        }
        // The whole column at x=3020, from 65 to 69, must be cleared even though the crown touched
        // the pillar.
        for (int y = 65; y <= 69; y++) assertTrue(level.m_8055_(new BlockPos(3020, y, 0)).m_60795_(), "trunk at " + y);
        for (int y = 65; y <= 68; y++) assertEquals(Blocks.f_49999_, at(3022, y, 0), "pillar at " + y);
    }

    @Test
    void viaductSpansADeepDropAndTakesDownAStackedDeck() {
        TestServer.forceload(new BlockPos(4000, 0, 0)); // the test area is kept loaded, as the player is away
        // 64, a 14-block drop to 50 for eleven columns, 64 again
        ground(4000, -3, 4004, 23, 64);
        // Columns 5..15, x=4005..4015, sit 14 lower at 50; the ground runs out to z=23 so the
        // second road at z=20 also has ground.
        ground(4005, -3, 4015, 23, 50);
        ground(4016, -3, 4022, 23, 64);
        RoadSegment seg = new RoadSegment(new BlockPos(4000, 65, 0), new BlockPos(4022, 65, 0), true);
        CityRoadPlanner.layStreet(level, new CityPlan("village_viaduct", seg.a), seg, Integer.MIN_VALUE,
                new CityRoadPlanner.LayResult());
        // With the viaduct on, columns 10 and 16 stay at road height 64 across the drop instead of
        // following the ground down.
        assertEquals(64, seg.declaredY(10), "the deck holds road height over the drop");
        assertEquals(64, seg.declaredY(16));
        // a runaway tower of decks 3 apart above the span
        BlockTags.f_13090_.add(Blocks.f_50705_);
        // Blocks at 67, 70 and 73 above column 10, three apart, make the stack that the road ticks
        // must take down.
        for (int y = 67; y <= 73; y += 3) level.m_7731_(new BlockPos(4010, y, 0), Blocks.f_50705_.m_49966_(), 3);

        TestServer.ticks(400);
        assertEquals(Blocks.f_50705_, at(4010, 64, 0), "a plank deck, not an embankment");
        // y=55 is five above the low ground at 50; it stays empty when nothing is filled under the
        // span.
        assertTrue(level.m_8055_(new BlockPos(4010, 50 + 5, 0)).m_60795_(), "nothing filled under the deck");
        assertTrue(at(4010, 65, 2) instanceof FenceBlock, "railing on the side");
        // The fence at x=4008, column 8, reaching y=55 shows that the pillar goes down toward the
        // low ground.
        assertTrue(at(4008, 55, 1) instanceof FenceBlock, "fence pillar down to the ground at column 8");
        for (int y = 67; y <= 73; y += 3) assertTrue(level.m_8055_(new BlockPos(4010, y, 0)).m_60795_(), "stack at " + y);

        // With ROAD_VIADUCT_ENABLED off, the same profile at z=20 must plan below 64 at column 10;
        // the finally block switches it back on.
        VRConfig.COMMON.ROAD_VIADUCT_ENABLED.set(false);
        try {
            RoadSegment fill = new RoadSegment(new BlockPos(4000, 65, 20), new BlockPos(4022, 65, 20), true);
            CityRoadPlanner.layStreet(level, new CityPlan("village_viaduct", fill.a), fill, Integer.MIN_VALUE,
                    new CityRoadPlanner.LayResult());
            assertTrue(fill.declaredY(10) < 64, "off: the road steps down onto an embankment");
        } finally {
            VRConfig.COMMON.ROAD_VIADUCT_ENABLED.set(true);
        }
    }

    @Test
    void crossingHoldsItsHeightAndTheConnectorReachesTheFace() {
        TestServer.forceload(new BlockPos(4600, 0, 10)); // the test area is kept loaded, as the player is away
        TestServer.forceload(new BlockPos(4500, 0, 0)); // the test area is kept loaded, as the player is away
        // another street already laid across x=4510; the ground rises 3 right there
        ground(4500, -3, 4509, 3, 64);
        ground(4510, -3, 4520, 3, 67);
        CityPlan plan = new CityPlan("village_cross", new BlockPos(4500, 65, 0));
        // The other street runs along x=4510 from z=-10 to 10, and its laidY has one entry for
        // each of its 21 columns.
        RoadSegment other = new RoadSegment(new BlockPos(4510, 65, -10), new BlockPos(4510, 65, 10), true);
        other.laidY = new int[21];
        plan.roads.add(other);
        RoadSegment seg = new RoadSegment(new BlockPos(4500, 65, 0), new BlockPos(4520, 65, 0), true);
        CityRoadPlanner.layStreet(level, plan, seg, Integer.MIN_VALUE, new CityRoadPlanner.LayResult());
        // Column 10 is x=4510, where the other street lies and the ground rises 3; the deck stays
        // at 64 through column 11, so the crossing is level, and the first step to 65 comes at
        // column 12.
        assertEquals(64, seg.declaredY(11), "level across the other carriageway");
        assertEquals(65, seg.declaredY(12), "the step comes on the first column past it");

        // plot 5x5 anchored 10 south of the road: near face at z=8
        ground(4597, -2, 4603, 14, 64);
        Plot plot = new Plot(new BlockPos(4600, 65, 10), 5, 5, "house", 0, new BlockPos(4600, 65, 0), 0);
        // Passes null as the second and fourth arguments; the call must return true and lay the
        // path toward the plot.
        assertTrue(CityRoadPlanner.layConnector(level, null, plot, null, true));
        TestServer.ticks(100);
        // The path stops at z=8, on the face, so z=9 just inside the plot keeps its ground.
        assertEquals(Blocks.f_152481_, at(4600, 64, 8), "the path lands on the face (connectorExtraReach 1)");
        assertEquals(Blocks.f_50440_, at(4600, 64, 9));
    }

    @Test
    void roadAuditTurnsABrokenStreetGhostAndLeavesTheReLayingToTheHealPass() {
        TestServer.forceload(new BlockPos(5000, 0, 0)); // the test area is kept loaded, as the player is away
        ground(5000, -2, 5010, 2, 64);
        // Replacing the ground at x=5005, column 5, with Blocks.f_50016_ makes the hole the audit
        // must find.
        level.m_7731_(new BlockPos(5005, 64, 0), Blocks.f_50016_.m_49966_(), 3);
        CityPlan plan = new CityPlan("village_audit", new BlockPos(5000, 65, 0));
        RoadSegment seg = new RoadSegment(new BlockPos(5000, 65, 0), new BlockPos(5010, 65, 0), true);
        // The segment is marked built and fully laid at 64 over its 11 columns, as if the road
        // ticks had finished it.
        seg.built = seg.laidComplete = true;
        seg.laidY = new int[11];
        java.util.Arrays.fill(seg.laidY, 64);
        plan.roads.add(seg);
        com.example.villagerecruits.structures.cityplan.RoadAudit.auditPlan(level, plan, 2);
        // Column 5 holds the hole, so the audit cuts the street's reach back to column 4.
        assertEquals(4, seg.reach, "laid up to the column before the hole");
        // The audit re-lays nothing itself; the broken street counts as one ghost road, left for
        // the heal pass.
        assertEquals(1, CityPlanManager.ghostRoadCount(plan), "re-laid only by the bounded heal pass");
    }

    @Test
    void vrtestVerifiesTheVillageHousesAndTheBarracksAndThePlanBuildsThem() {
        String house = "minecraft:village/plains/houses/plains_small_house_1";
        String barracks = "village_recruits:barracks";
        // Each key goes through the same commands: select it, accept facing and size, answer down,
        // set its type, then confirm.
        for (String[] k : new String[][] {{house, "house"}, {barracks, "barracks"}}) {
            TestServer.command("vrtest key " + k[0]);
            for (String step : new String[] {"facing ok", "size ok", "down yes", "type " + k[1]}) TestServer.command("vrtest " + step);
            String out = String.join("\n", TestServer.command("vrtest confirm"));
            assertTrue(out.contains("Verified") && out.contains(k[0]), out);
            assertTrue(StructureMetaStore.isVerified(k[0]));
        }
        BlockPos center = new BlockPos(0, 65, 3000);
        ground(-60, 2940, 60, 3060, 64);
        // Same tower layout as the builder test, but around a center 2000 blocks away, so the two
        // plans stay apart.
        TowerFootprint.record(level, center, new BlockPos(-3, 65, 2997), new Vec3i(7, 12, 7));
        VillageFactionManager.getOrCreate("village_verified_test").center = center;
        TestServer.ticks(120);
        CityPlan plan = CityPlanManager.getByCenter(center);
        assertNotNull(plan);
        // Once verified, both keys must be chosen as plot structures when the builder tick plans
        // the city.
        assertTrue(plan.plots.stream().anyMatch(p -> house.equals(p.structureKey)), "houses in the plan");
        assertTrue(plan.plots.stream().anyMatch(p -> barracks.equals(p.structureKey)), "a barracks in the plan");
    }

    @Test
    void doorwayClearanceOpensAGateFrontAndBackAndLeavesTheFenceBesideIt() {
        ground(5990, -12, 6030, 12, 64);
        BlockPos center = new BlockPos(6010, 65, 0);
        CityPlan plan = new CityPlan("village_door", center);
        // A 9x9 yard anchored on the center covers z=-4..4, so the fence line at z=4 is its south
        // edge.
        Plot yard = new Plot(center, 9, 9, "vr_production:lumber", 0, new BlockPos(6010, 65, 10), 0);
        yard.built = true;
        plan.plots.add(yard);
        // Registering the plan lets the tick handlers find the built yard.
        CityPlanManager.put(plan);
        // the yard's front fence with its gate (facing south), a bridge railing pushed up in front of it
        level.m_7731_(new BlockPos(6009, 65, 4), Blocks.f_50132_.m_49966_(), 3);
        level.m_7731_(new BlockPos(6011, 65, 4), Blocks.f_50132_.m_49966_(), 3);
        level.m_7731_(new BlockPos(6010, 65, 4), ForgeRegistries.BLOCKS.getValue(new ResourceLocation("minecraft", "oak_fence_gate"))
                .m_49966_().m_61124_(BlockStateProperties.f_61374_, Direction.SOUTH), 3);
        level.m_7731_(new BlockPos(6010, 65, 5), Blocks.f_50132_.m_49966_(), 3);
        TestServer.player().m_6034_(6010.5, 65, 0.5);
        // 512 columns per pass, against the 32 it is set back to, lets one pass reach the gate
        // within 100 ticks; the finally block also removes the plan so it cannot affect other
        // tests.
        VRConfig.COMMON.DOOR_CLEAR_COLUMNS_PER_PASS.set(512);
        try {
            TestServer.ticks(100);
        } finally {
            VRConfig.COMMON.DOOR_CLEAR_COLUMNS_PER_PASS.set(32);
            CityPlanManager.remove(level, center);
        }
        // Only the block at z=5, in front of the gate, is cleared; the fences at x=6009 and 6011
        // on the gate's line must stay.
        assertTrue(level.m_8055_(new BlockPos(6010, 65, 5)).m_60795_(), "the railing before the gate is cleared");
        assertTrue(at(6009, 65, 4) instanceof FenceBlock, "the fence beside the gate stays");
        assertTrue(at(6011, 65, 4) instanceof FenceBlock, "the fence beside the gate stays");
    }
}
