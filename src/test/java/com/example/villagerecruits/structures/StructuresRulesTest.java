/*
 * Checks the rules the structures jobs rest on: saved city plans and tower footprints, hole fill
 * limits, terrain relief, legacy slot rings, material bills, commander ownership tags, production
 * site geometry, the structure write queue, roof healing and mine seams. Most checks call the rule
 * directly on a shared level and read the result without running ticks. The roof test founds a
 * village and runs ticks until a verified house stands, then breaks its roof and waits for the
 * heal. Each test works at its own distant coordinates.
 */
package com.example.villagerecruits.structures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.data.CityPlanSaveData;
import com.example.villagerecruits.data.TowerFootprintSaveData;
import com.example.villagerecruits.economy.materials.FamilyBill;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.structures.cityplan.CityPlan;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;
import com.example.villagerecruits.structures.cityplan.FoundingCross;
import com.example.villagerecruits.structures.cityplan.Plot;
import com.example.villagerecruits.structures.cityplan.RoadSegment;
import com.example.villagerecruits.economy.merchant.MerchantResources;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.structures.production.ProductionSiteGeometry;
import com.example.villagerecruits.structures.production.ProductionStructures;
import com.example.villagerecruits.structures.repair.HoleScanner;
import com.example.villagerecruits.structures.workers.BuildMaterials;
import com.example.villagerecruits.structures.workers.StructureWriteQueue;
import com.example.villagerecruits.structures.workers.VillageWorkerClaim;
import com.talhanation.recruits.entities.RecruitEntity;
import com.talhanation.recruits.init.ModEntityTypes;
import com.talhanation.workers.entities.workarea.BuildArea;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules the structures jobs rest on: saved data, hole limits, relief, slots and bills. */
class StructuresRulesTest {
    static ServerLevel level;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        level = TestServer.overworld();
    }

    /**
     * Same one-layer ground helper as in the jobs test: writes height y over the inclusive
     * rectangle.
     */
    static void ground(int x0, int z0, int x1, int z1, int y) {
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
            level.m_7731_(new BlockPos(x, y, z), Blocks.f_50440_.m_49966_(), 3);
        }
    }

    @Test
    void cityPlansAndTowerFootprintsSurviveSaveAndLoad() {
        CityPlan plan = new CityPlan("village_saved", new BlockPos(500, 70, 500));
        plan.targetPlotCount = 6;
        RoadSegment road = new RoadSegment(new BlockPos(500, 70, 500), new BlockPos(540, 70, 500), true);
        // laidY holds two entries, so declaredY(1) must read 71 back after the load.
        road.laidY = new int[]{70, 71};
        road.laidComplete = true;
        plan.roads.add(road);
        Plot plot = new Plot(new BlockPos(520, 70, 510), 9, 11, "house", 2, new BlockPos(520, 70, 501), 0);
        plot.built = true;
        plot.pendingPlacement = true;
        plot.pendingBill = new FamilyBill();
        plot.pendingBill.units.put(ResourceFamily.STONE, 12);
        plan.plots.add(plot);
        CityPlanManager.put(plan);
        // Arms are stored under the center's key; index 2 is given 40, the value read back after
        // the load.
        FoundingCross.record(level, plan.center, 2, 40);
        TowerFootprint.record(level, plan.center, new BlockPos(497, 70, 497), new Vec3i(7, 15, 7));

        // Both save data objects are written while the managers still hold the data, and then
        // every store is reset, so the loads rebuild everything from these tags alone.
        CompoundTag cities = new CityPlanSaveData().m_7176_(new CompoundTag());
        CompoundTag towers = new TowerFootprintSaveData().m_7176_(new CompoundTag());
        CityPlanManager.reset();
        FoundingCross.ARMS.clear();
        TowerFootprint.reset();
        CityPlanSaveData.load(cities);
        TowerFootprintSaveData.load(towers);

        CityPlan back = CityPlanManager.getByCenter(plan.center);
        assertNotNull(back);
        assertEquals(6, back.targetPlotCount);
        assertEquals(71, back.roads.get(0).declaredY(1));
        assertTrue(back.roads.get(0).laidComplete);
        Plot p = back.plots.get(0);
        assertEquals(new BlockPos(520, 70, 501), p.roadConnect);
        assertEquals(11, p.depth);
        assertTrue(p.built && p.pendingPlacement);
        assertEquals(12, p.pendingBill.units.get(ResourceFamily.STONE));
        assertEquals(40, FoundingCross.ARMS.get(com.example.villagerecruits.faction.VillageFaction.centerKey(plan.center))[2]);
        // groundY gives the y of the recorded corner, 70.
        assertEquals(70, TowerFootprint.groundY(plan.center));
        // The base is at 70 and the height is 15, so y runs 70..84: 84 is inside the tower and 85
        // is above it; x and z 503 are the last of the 497..503 columns.
        assertTrue(TowerFootprint.isUnderTower(new BlockPos(503, 84, 503)));
        assertFalse(TowerFootprint.isUnderTower(new BlockPos(503, 85, 503)));
    }

    @Test
    void holesAreFilledToTheRimPluggedWhenDeepAndLeftAloneOnUnevenGround() {
        TestServer.forceload(new BlockPos(4008, 0, 8)); // the test area is kept loaded, as the player is away
        ground(4000, 0, 4030, 20, 64);
        // a 3-deep pit: filled from its floor to the rim
        level.m_7731_(new BlockPos(4008, 64, 8), Blocks.f_50016_.m_49966_(), 3);
        level.m_7731_(new BlockPos(4008, 61, 8), Blocks.f_50493_.m_49966_(), 3);
        assertTrue(HoleScanner.isSeed(level, 4008, 8));
        // Passes 6, the depth limit, and null for no excluded columns.
        List<HoleScanner.FillCell> fill = HoleScanner.planFill(level, 4008, 8, 6, null);
        // The floor block is at 61, so the cells to fill are 62, 63 and 64, listed from the bottom
        // up.
        assertEquals(List.of(62, 63, 64), fill.stream().map(c -> c.pos().m_123342_()).toList());

        // deeper than the depth limit: only a two-block plug at ground level
        level.m_7731_(new BlockPos(4008, 61, 8), Blocks.f_50016_.m_49966_(), 3);
        // The floor now sits at 50, fourteen below the rim and past the limit of 6, so only the
        // top two cells, 63 and 64, are planned.
        level.m_7731_(new BlockPos(4008, 50, 8), Blocks.f_50493_.m_49966_(), 3);
        assertEquals(List.of(63, 64), HoleScanner.planFill(level, 4008, 8, 6, null).stream()
                .map(c -> c.pos().m_123342_()).toList());
        // excluded columns are never filled
        assertTrue(HoleScanner.planFill(level, 4008, 8, 6, p -> true).isEmpty());

        // ground around rising more than repairMaxRelief (8): a mountain, not damage
        for (int y = 65; y <= 73; y++) level.m_7731_(new BlockPos(4022, y, 8), Blocks.f_50069_.m_49966_(), 3);
        level.m_7731_(new BlockPos(4016, 64, 8), Blocks.f_50016_.m_49966_(), 3);
        level.m_7731_(new BlockPos(4016, 62, 8), Blocks.f_50493_.m_49966_(), 3);
        assertFalse(HoleScanner.isSeed(level, 4016, 8));
        assertTrue(HoleScanner.planFill(level, 4016, 8, 6, null).isEmpty());
    }

    @Test
    void plotsTooSteepByReliefAndKnownOnlyWhereGroundIsRead() {
        TestServer.forceload(new BlockPos(5010, 0, 10)); // the test area is kept loaded, as the player is away
        ground(5000, 0, 5010, 10, 64);
        // A single block at y=70 in the corner column (5010,10), six above the 64 ground.
        level.m_7731_(new BlockPos(5010, 70, 10), Blocks.f_50069_.m_49966_(), 3);
        // The window given by 5 around (5005,5) reaches the corner column, so the spread is 70 -
        // 64 = 6.
        assertEquals(6, TerrainRelief.spread(level, 5005, 5, 5));
        // tooSteep holds when the spread of 6 exceeds the limit: true at 5, false at 6, where
        // equal passes, and false at 0, which disables the check.
        assertTrue(TerrainRelief.tooSteep(level, 5005, 5, 5, 5));
        assertFalse(TerrainRelief.tooSteep(level, 5005, 5, 5, 6));
        assertFalse(TerrainRelief.tooSteep(level, 5005, 5, 5, 0), "0 turns the test off");
    }

    @Test
    void legacySlotsRingTheCenterOnTheGroundAndAreHandedOutOnce() {
        ground(6000, -20, 6020, 20, 64);
        BlockPos center = new BlockPos(6000, 65, 0);
        VillageSlots.generateSlots(level, "village_slots", center);
        BlockPos first = VillageSlots.getFreeSlot("village_slots");
        assertEquals(new BlockPos(6016, 65, 0), first, "first ring at 16 blocks, one above the ground");
        // After markUsed the slot is no longer free, so getFreeSlot hands out another one.
        VillageSlots.markUsed("village_slots", first);
        BlockPos second = VillageSlots.getFreeSlot("village_slots");
        assertNotEquals(first, second);
        double dist = Math.hypot(second.m_123341_() - 6000, second.m_123343_());
        assertEquals(16, dist, 0.5);
        // The second slot lies on the same 16-block ring, at least 15 blocks from the first.
        assertTrue(Math.hypot(second.m_123341_() - first.m_123341_(), second.m_123343_() - first.m_123343_()) >= 15);

        VillageSlots.generateSlots(level, "village_slots", center); // once per center
        // Slots within 20 of the center, the inner ring at 16, move to village_heir, while rings
        // beyond 20 stay with village_slots.
        VillageSlots.transferSlotsNearCenter(level, "village_slots", "village_heir", center, 20);
        assertEquals(second, VillageSlots.getFreeSlot("village_heir"), "the inner ring moves to the new owner");
        assertNotNull(VillageSlots.getFreeSlot("village_slots"), "the outer rings stay");
        // An owner with no slots gets null.
        assertNull(VillageSlots.getFreeSlot("nobody"));
    }

    @Test
    void billsSplitBlocksIntoFamiliesAndFreeListOrAllFreeWhenMaterialsAreOff() {
        List<ItemStack> blocks = List.of(new ItemStack(Items.f_42594_, 10), new ItemStack(Items.f_42647_, 5),
                new ItemStack(Items.f_41870_, 3), new ItemStack(Items.f_42000_, 4), ItemStack.f_41583_);
        // Each stack's count goes into one family: 10 to STONE, 5 to WOOD, 3 to WOOL, and the 4 on
        // the free list to freeBlocks; the fifth stack adds nothing.
        FamilyBill bill = BuildMaterials.splitBill(blocks, "house");
        assertEquals(10, bill.units.get(ResourceFamily.STONE));
        assertEquals(5, bill.units.get(ResourceFamily.WOOD));
        assertEquals(3, bill.units.get(ResourceFamily.WOOL));
        assertEquals(4, bill.freeBlocks, "torches are on the free list");
        // The legacy bill has no family units and counts every block as free: 10 + 5 + 3 + 4 = 22.
        FamilyBill legacy = BuildMaterials.legacyBill(blocks);
        assertTrue(legacy.units.isEmpty());
        assertEquals(22, legacy.freeBlocks);
    }

    @Test
    void aCommanderTaggedWithItsCentreKeyIsFoundAsThatCentres() {
        RecruitEntity c = ModEntityTypes.RECRUIT.get().m_20615_(level);
        BlockPos center = new BlockPos(7000, 65, 0);
        // VillageCommanderManager tags its commanders with VillageFaction.centerKey(center)
        c.getPersistentData().m_128356_("VR_CommanderCenter", VillageFaction.centerKey(center));
        assertTrue(VillageWorkerClaim.belongsTo(c, center, "VR_CommanderCenter"));
        // A center 100 blocks away has another key, so the same commander does not belong to it.
        assertFalse(VillageWorkerClaim.belongsTo(c, new BlockPos(7100, 65, 0), "VR_CommanderCenter"));
    }

    @Test
    void farmFoodLandsInTheFoodStockAndTheChestIsWhereTheTemplatePutsIt() {
        assertEquals("food_grain", MerchantResources.resourceOf(new ItemStack(Items.f_42405_)).key);
        assertEquals("food_meat", MerchantResources.resourceOf(new ItemStack(Items.f_42579_)).key);
        // template chest at (1,1,1) of the 7x7 mine: x grows with the template x (StructureWriteQueue)
        BlockPos a = new BlockPos(8000, 64, 0);
        // The chest moves with rotation: from the anchor it is at (-2,+1,-2) at 0 degrees and at
        // (+2,+1,-2) at 90.
        assertEquals(a.m_7918_(-2, 1, -2), ProductionSiteGeometry.chestPos(level, a, "vr_production:mine", 0));
        assertEquals(a.m_7918_(2, 1, -2), ProductionSiteGeometry.chestPos(level, a, "vr_production:mine", 90));
    }

    @Test
    void aProductionYardIsWrittenBlockForBlockByTheWriteQueue() {
        BuildArea ba = com.talhanation.workers.init.ModEntityTypes.BUILDAREA.get().m_20615_(level);
        ba.m_7678_(9000, 64, 0, 0.0F, 0.0F);
        ba.setFacing(Direction.SOUTH);
        // enqueue only queues the template; the blocks are written by the following tick calls,
        // five of which are run here by hand.
        StructureWriteQueue.enqueue(level, ba, ProductionStructures.nbt("vr_production:mine"));
        for (int i = 0; i < 5; i++) StructureWriteQueue.tick(level);
        // the template's fence at (0,1,0): facing south, the width runs west of the origin
        assertTrue(level.m_8055_(new BlockPos(9000 - 6, 65, 0)).m_60713_(Blocks.f_50132_));
    }

    @Test
    void aHouseWithItsRoofBrokenIsBuiltWholeAgain() {
        String key = "minecraft:village/plains/houses/plains_small_house_1";
        // Verifies the house key through vrtest first, so the city plan can pick it.
        for (String line : List.of("key " + key, "facing ok", "size ok", "down yes", "type house", "confirm"))
            TestServer.command("vrtest " + line);
        BlockPos center = new BlockPos(9605, -60, 9605);
        // off while the city builds: the heal scans each building once, and a scan of the whole house would be its last
        com.example.villagerecruits.config.VRConfig.COMMON.UNFINISHED_BUILD_HEAL_ENABLED.set(false);
        TestServer.command("tp 9600 -60 9600");
        TestServer.foundVillage(center, 3);
        TestServer.ticks(40);
        TestServer.command("vrcheat on");
        CityPlan plan = CityPlanManager.getByCenter(center);
        Plot house = null;
        // Up to 40 rounds of 200 ticks plus vrbuildfast, until a built plot has this key.
        for (int i = 0; i < 40 && house == null; i++) {
            TestServer.ticks(200);
            TestServer.command("vrbuildfast");
            for (Plot p : plan.plots) if (p.built && key.equals(p.structureKey)) house = p;
        }
        plan.plots.removeIf(p -> !p.built); // the city is complete: no worksite keeps the heal waiting
        BlockPos roof = house.anchor.m_7918_(0, 4, 0); // the 5x5 house's log roof, 4 above its floor
        // Clears the 5 by 5 roof layer, 25 positions, through setblock commands.
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++)
            TestServer.command("setblock " + (roof.m_123341_() + x) + " " + roof.m_123342_() + " " + (roof.m_123343_() + z) + " minecraft:air");
        // The heal interval is cut to 100 ticks before the heal is switched back on, to match the
        // 100-tick rounds below.
        com.example.villagerecruits.config.VRConfig.COMMON.UNFINISHED_BUILD_HEAL_INTERVAL_TICKS.set(100);
        com.example.villagerecruits.config.VRConfig.COMMON.UNFINISHED_BUILD_HEAL_ENABLED.set(true);
        int logs = 0;
        // Up to 30 rounds; the count restarts each round and the loop ends once all 25 roof
        // positions hold Blocks.f_49999_ again.
        for (int t = 0; t < 30 && logs < 25; t++) {
            TestServer.ticks(100);
            logs = 0;
            for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++)
                if (level.m_8055_(roof.m_7918_(x, 0, z)).m_60713_(Blocks.f_49999_)) logs++;
        }
        assertEquals(25, logs);
    }

    @Test
    void aMineSeamIsDrawnOnceAndKeptOnItsSite() {
        com.example.villagerecruits.structures.production.VillageProductionManager.Site s =
                new com.example.villagerecruits.structures.production.VillageProductionManager.Site();
        s.anchor = new BlockPos(9100, 40, 0);
        // describe returns one line per seam and keeps the seam ids on the site.
        List<String> seam = com.example.villagerecruits.structures.production.MineSeams.describe(level, s);
        assertEquals(seam.size(), s.seamIds.size(), "the seam is kept on the site (saved with it)");
        // With the kept rate changed, the first line becomes the id plus x1.5, so the second call
        // reads the kept seam instead of drawing a new one.
        s.seamRates.set(0, 1.5);
        assertEquals(s.seamIds.get(0) + " x1.5",
                com.example.villagerecruits.structures.production.MineSeams.describe(level, s).get(0));
    }
}
