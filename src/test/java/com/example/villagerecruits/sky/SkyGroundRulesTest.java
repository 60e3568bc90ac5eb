/*
 * Exercises the ground-side sky rules on a live test server. It covers landing-pad and
 * launch-marker records and their clear commands, and the Forge place and break events that keep
 * those records in step with the world. It also covers raising sky islands and their clearance,
 * plot and road limits around an island, the war gate, hangar build queues, service-marker loans,
 * and air-convoy landing, turning and fuel. Every test shares the one overworld fetched in start,
 * and most work at their own distant coordinates so their blocks and records do not meet. Tests
 * that change a VRConfig value set it back in a finally block.
 */
package com.example.villagerecruits.sky;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.villagerecruits.ModBlocks;
import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.convoy.Convoy;
import com.example.villagerecruits.convoy.ConvoyManager;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.cityplan.CityPlan;
import com.example.villagerecruits.structures.cityplan.Plot;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.level.BlockEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The ground side of the sky (flights need Immersive Aircraft, which is not stood in here):
 * pad and launch records, the island, plot and road bounds, the war gate and the hangar.
 */
class SkyGroundRulesTest {

    static ServerLevel level;

    @BeforeAll
    static void start() throws Exception {
        // The server must be running before any level or player access, so it starts once before
        // all tests.
        TestServer.start();
        level = TestServer.overworld();
    }

    @Test
    void padClearCommandRemovesTheNearestPadAndItsRecord() {
        // The pad sits beside the player, so `vrsky pad clear`, run as that player, finds it as
        // the nearest pad.
        BlockPos pad = TestServer.player().m_20183_().m_7918_(2, 0, 0);
        level.m_46597_(pad, ModBlocks.LANDING_PAD.get().m_49966_());
        // Setting the block alone is not enough: the command works from the record that register
        // adds, and false marks an ordinary pad rather than a large one.
        LandingPads.register(pad, false);

        List<String> out = TestServer.command("vrsky pad clear");
        assertTrue(out.stream().anyMatch(l -> l.contains("Landing pad at " + pad.m_123344_() + " removed")), out.toString());
        assertTrue(level.m_8055_(pad).m_60795_());
        // A second run finds nothing, showing that the record is gone and not only the block.
        out = TestServer.command("vrsky pad clear");
        assertTrue(out.stream().anyMatch(l -> l.contains("No landing pad within")), out.toString());
    }

    @Test
    void launchClearCommandRetiresTheHeadingAndItsBlock() {
        BlockPos marker = TestServer.player().m_20183_().m_7918_(0, 0, 2);
        level.m_46597_(marker, ModBlocks.LAUNCH_MARKER.get().m_49966_());
        // 90f is the heading stored with the marker's record.
        LaunchPoints.register(marker, 90f);

        List<String> out = TestServer.command("vrsky launch clear");
        assertTrue(out.stream().anyMatch(l -> l.contains("Launch heading at " + marker.m_123344_() + " retired")), out.toString());
        assertTrue(level.m_8055_(marker).m_60795_());
        assertTrue(TestServer.command("vrsky launch clear").stream().anyMatch(l -> l.contains("No launch marker heading")));
    }

    @Test
    void padAndLaunchMarkerLaidByAPlayerRegisterTheirRecords() {
        // Far from the player, so no pad or marker from the tests near spawn is nearer to this
        // village.
        BlockPos village = new BlockPos(11000, 64, 11000), marker = village.m_7918_(4, 0, 0), pad = village.m_7918_(-4, 0, 0);
        // The player's facing, 135, is what the marker records as its heading when laid, as the
        // next assertion checks.
        TestServer.player().m_146922_(135f);
        placeByPlayer(marker, ModBlocks.LAUNCH_MARKER.get());
        assertEquals(135f, LaunchPoints.near(village).getValue());
        placeByPlayer(pad, ModBlocks.LANDING_PAD.get());
        UUID convoy = UUID.randomUUID();
        // While the pad exists, claim hands it back; the claim is released at once so the break
        // check below starts free.
        assertEquals(pad, LandingPads.claim(level, village, convoy, false));
        LandingPads.release(convoy);

        // The break event is posted without removing the block, so the pad record must drop on the
        // event alone.
        MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pad, level.m_8055_(pad), TestServer.player()));
        // With no pad on record, claim falls back to the village position itself.
        assertEquals(village, LandingPads.claim(level, village, convoy, false), "a broken pad is forgotten");
        MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, marker, level.m_8055_(marker), TestServer.player()));
        assertEquals(marker, LaunchPoints.near(village).getKey(), "a broken marker keeps its heading");
    }

    @Test
    void aPadLaidUnderARoofIsRefused() {
        TestServer.forceload(new BlockPos(11500, 0, 11500)); // the test area is kept loaded, as the player is away
        BlockPos village = new BlockPos(11500, 64, 11500), pad = village.m_7918_(3, 0, 0);
        // One stone five above the pad and one across is the roof that gets the placement refused.
        level.m_46597_(pad.m_7918_(1, 5, 1), Blocks.f_50069_.m_49966_());
        // The refusal is the cancelled place event, and no record is made, as the claim falling
        // back to the village shows.
        assertTrue(placeByPlayer(pad, ModBlocks.LANDING_PAD.get()).isCanceled());
        assertEquals(village, LandingPads.claim(level, village, UUID.randomUUID(), false), "no pad registered");
    }

    /** What Forge fires after the player set {@code block} at {@code at}. */
    private static BlockEvent.EntityPlaceEvent placeByPlayer(BlockPos at, Block block) {
        // The block is set before the event is posted, so listeners find it already in place; the
        // snapshot gives air as the prior state and stone as the block placed against.
        level.m_46597_(at, block.m_49966_());
        BlockEvent.EntityPlaceEvent e = new BlockEvent.EntityPlaceEvent(new BlockSnapshot(level, at, Blocks.f_50016_.m_49966_()),
                Blocks.f_50069_.m_49966_(), level.m_8055_(at), TestServer.player());
        MinecraftForge.EVENT_BUS.post(e);
        return e;
    }

    @Test
    void switchedOffPadsLeaveTheWorldButStayRemembered() {
        TestServer.forceload(new BlockPos(400, 0, 400)); // the test area is kept loaded, as the player is away
        BlockPos pad = new BlockPos(400, 70, 400);
        level.m_46597_(pad, ModBlocks.LARGE_LANDING_PAD.get().m_49966_());
        // true registers this one as a large pad.
        LandingPads.register(pad, true);
        VRConfig.COMMON.LANDING_PADS_ENABLED.set(false);
        try {
            // 101 ticks give the sweep time to run before the block is checked.
            TestServer.ticks(101);
            assertTrue(level.m_8055_(pad).m_60795_(), "the sweep takes the block out");
        } finally {
            VRConfig.COMMON.LANDING_PADS_ENABLED.set(true);
        }
        // clearNear with radius 1 still returns the pad after the block went, so its record
        // outlived the sweep.
        assertEquals(pad, LandingPads.clearNear(level, pad, 1), "the record survives the sweep");
    }

    @Test
    void islandNeedsOpenAirAndFillsItsDisc() {
        BlockPos at = new BlockPos(1000, 200, 1000);
        assertTrue(SkyIsland.hasClearance(level, at));
        // Five below the build height fails the headroom check.
        assertFalse(SkyIsland.hasClearance(level, new BlockPos(1000, level.m_151558_() - 5, 1000)), "no headroom under the build limit");

        SkyIsland.raise(level, at);
        assertTrue(level.m_8055_(at.m_7495_()).m_60713_(Blocks.f_50440_), "grass one below the centre");
        int depth = VRConfig.COMMON.SKY_ISLAND_DEPTH.get();
        // Straight under the centre the island reaches exactly depth blocks down; one further down
        // is air.
        assertFalse(level.m_8055_(at.m_7918_(0, -depth, 0)).m_60795_(), "the keel hangs deepest in the middle");
        assertTrue(level.m_8055_(at.m_7918_(0, -depth - 1, 0)).m_60795_());
        // Ten blocks east now overlaps the new island, so clearance is refused there.
        assertFalse(SkyIsland.hasClearance(level, at.m_7918_(10, 0, 0)), "an island in the way");
        // Ground too close under the footprint.
        BlockPos low = new BlockPos(3000, 100, 3000);
        // One stone exactly depth plus ground clearance below still counts as too close: with
        // depth 6 and clearance 20 it sits at y 74 under y 100.
        level.m_46597_(low.m_7918_(0, -depth - VRConfig.COMMON.SKY_GROUND_CLEARANCE.get(), 0), Blocks.f_50069_.m_49966_());
        assertFalse(SkyIsland.hasClearance(level, low));
    }

    @Test
    void plotsAndRoadsKeepToTheIsland() {
        TestServer.forceload(new BlockPos(5000, 0, 5000)); // the test area is kept loaded, as the player is away
        BlockPos sky = new BlockPos(5000, 180, 5000);
        // Before markSky the position is no sky village, and plots are unbounded.
        assertEquals(Integer.MAX_VALUE, SkyPlotBounds.maxRadius(sky), "unbounded on the ground");
        SkyVillages.markSky(level, sky);
        assertEquals(SkyBridges.reach(), SkyPlotBounds.maxRadius(sky));

        level.m_46597_(sky.m_7918_(5, -1, 0), Blocks.f_50440_.m_49966_());
        for (int dx = 4; dx <= 6; dx++) for (int dz = -1; dz <= 1; dz++)
            level.m_46597_(sky.m_7918_(dx, -1, dz), Blocks.f_50440_.m_49966_());
        CityPlan plan = new CityPlan("sky_plots", sky);
        Plot onGround = new Plot(sky.m_7918_(5, 0, 0), 3, 3, "house", 0, null, 0);
        Plot overAir = new Plot(sky.m_7918_(20, 0, 0), 3, 3, "house", 0, null, 0);
        Plot builtOverAir = new Plot(sky.m_7918_(-20, 0, 0), 3, 3, "house", 0, null, 0);
        // A plot already built is kept even over air.
        builtOverAir.built = true;
        plan.plots.addAll(List.of(onGround, overAir, builtOverAir));
        SkyPlotBounds.prune(level, plan);
        // prune dropped only the unbuilt plot over air and kept the others in order.
        assertEquals(List.of(onGround, builtOverAir), plan.plots);

        SkyRoadBounds.reset();
        // Ten below the deck lies in the band under the island where ground roads are barred.
        int band = sky.m_123342_() - 10;
        // A null origin is a road from the ground.
        assertTrue(SkyRoadBounds.blocked(level, null, new BlockPos(5010, band, 5000)), "no road in the band under an island");
        assertFalse(SkyRoadBounds.blocked(level, null, new BlockPos(5010, sky.m_123342_() + 1, 5000)));
        assertFalse(SkyRoadBounds.blocked(level, null, new BlockPos(5000 + SkyBridges.reach() + 5, band, 5000)), "beyond the island's reach");
        // With the sky centre as origin, a road three below the deck is blocked, while one below,
        // the deck's own layer, is allowed.
        assertTrue(SkyRoadBounds.blocked(level, sky, new BlockPos(5010, sky.m_123342_() - 3, 5000)), "a sky road never leaves its deck");
        assertFalse(SkyRoadBounds.blocked(level, sky, new BlockPos(5010, sky.m_123342_() - 1, 5000)));
    }

    @Test
    void onlyAnAeronauticFactionMayAttackASkyVillage() {
        BlockPos sky = new BlockPos(7000, 180, 7000);
        SkyVillages.markSky(level, sky);
        VillageFaction ground = VillageFactionManager.getOrCreate("sky_gate_attacker");
        assertTrue(SkyWarGate.mayAttack(ground, new BlockPos(7000, 64, 9000)), "ground villages are open to all");
        assertFalse(SkyWarGate.mayAttack(ground, sky));
        // A null faction is refused at a sky village.
        assertFalse(SkyWarGate.mayAttack(null, sky));
        VRConfig.COMMON.SKY_REQUIRE_AERONAUTICS.set(false);
        try {
            assertTrue(SkyWarGate.mayAttack(ground, sky));
        } finally {
            VRConfig.COMMON.SKY_REQUIRE_AERONAUTICS.set(true);
        }
    }

    @Test
    void hangarBuildsTheQueueHeadOncePaidAndParksIt() {
        // Craft costs scale from the config bases: with iron base 10, a transport costs 10, a
        // freighter 15 and a bomber 20; integer division turns a base of 7 into a freighter
        // costing 10.
        int base = VRConfig.COMMON.SKY_AIRCRAFT_IRON_COST.get(), gold = VRConfig.COMMON.SKY_AIRCRAFT_GOLD_COST.get();
        assertEquals(base, SkyHangar.ironCost(AircraftBridge.Craft.TRANSPORT));
        assertEquals(base * 3 / 2, SkyHangar.ironCost(AircraftBridge.Craft.FREIGHTER));
        assertEquals(base * 2, SkyHangar.ironCost(AircraftBridge.Craft.BOMBER));
        assertEquals(gold, SkyHangar.goldCost(AircraftBridge.Craft.FREIGHTER));
        assertEquals(gold * 2, SkyHangar.goldCost(AircraftBridge.Craft.INTERCEPTOR));

        BlockPos centre = new BlockPos(9000, 64, 9000);
        VillageFaction f = VillageFactionManager.getOrCreate("sky_hangar_test");
        f.center = centre;
        // Hangar state is keyed by centerKey of the faction centre, so QUEUE and ASSEMBLING are
        // read and written with this key.
        long key = VillageFaction.centerKey(centre);
        // A mutable list, so tick can remove the head once it is paid for.
        SkyHangar.QUEUE.put(key, new ArrayList<>(List.of(AircraftBridge.Craft.FREIGHTER)));
        int iron = SkyHangar.ironCost(AircraftBridge.Craft.FREIGHTER);
        // Five iron above the freighter's price shows the leftover after payment.
        VillageEquipmentStock.add(level, f, "iron_ingot", iron + 5);

        // Iron alone starts nothing: the whole price must be on hand before anything is taken.
        SkyHangar.tick(level, f, centre);
        assertNull(SkyHangar.ASSEMBLING.get(key), "no gold: nothing starts");
        assertEquals(iron + 5, VillageEquipmentStock.get(f, "iron_ingot"), "and no iron is taken");
        assertEquals(1, SkyHangar.queueOf(centre).size());

        VillageEquipmentStock.add(level, f, "gold_ingot", gold);
        // With gold added, one tick takes the full price, empties the queue and stores the
        // finishing game time in ASSEMBLING.
        SkyHangar.tick(level, f, centre);
        assertEquals(5, VillageEquipmentStock.get(f, "iron_ingot"));
        assertEquals(0, VillageEquipmentStock.get(f, "gold_ingot"));
        assertTrue(SkyHangar.queueOf(centre).isEmpty());
        Long done = SkyHangar.ASSEMBLING.get(key);
        assertNotNull(done);
        // Build time is stretched by the unattended efficiency: 1200 build ticks at 0.5 finish
        // 2400 ticks after now.
        assertEquals(level.m_46467_() + Math.round(VRConfig.COMMON.SKY_AIRCRAFT_BUILD_TICKS.get()
                / VRConfig.COMMON.TANK_FACTORY_UNATTENDED_EFFICIENCY.get()), (long) done, "no hangar crew: the unattended rate");

        // Setting the finish time to now lets the next tick complete the build.
        SkyHangar.ASSEMBLING.put(key, level.m_46467_());
        SkyHangar.tick(level, f, centre);
        assertEquals(1, SkyHangar.at(centre, AircraftBridge.Craft.FREIGHTER));
        // take removes the one parked freighter and reports it; the second take finds none.
        assertTrue(SkyHangar.take(level, centre, AircraftBridge.Craft.FREIGHTER));
        assertFalse(SkyHangar.take(level, centre, AircraftBridge.Craft.FREIGHTER));
    }
    @Test
    void aLentServiceMarkerLeavesTheInventoryWhenItsLoanRunsOut() {
        assertTrue(TestServer.command("vrsky marker").stream().anyMatch(l -> l.contains("Service Marker lent")));
        net.minecraft.world.entity.player.Inventory inv = TestServer.player().m_150109_();
        net.minecraft.world.item.ItemStack marker = net.minecraft.world.item.ItemStack.f_41583_;
        // The loop keeps the last matching stack, whose tag carries the loan's end time.
        for (int i = 0; i < inv.m_6643_(); i++) if (inv.m_8020_(i).m_41720_() == com.example.villagerecruits.ModItems.SERVICE_MARKER.get()) marker = inv.m_8020_(i);
        long now = level.m_46467_();
        // The loan ends minutes times 1200 ticks after now, at 20 ticks a second; 5 minutes gives
        // now plus 6000.
        assertEquals(now + VRConfig.COMMON.SKY_SERVICE_MARKER_MINUTES.get() * 1200L, marker.m_41783_().m_128454_("ExpiresAt"));
        TestServer.ticks(1);
        assertEquals(1, marker.m_41613_(), "still on loan");
        // ExpiresAt is backdated to now on the same stack, which is found emptied one tick later.
        marker.m_41783_().m_128356_("ExpiresAt", now);
        TestServer.ticks(1);
        assertTrue(marker.m_41619_(), "the loan ran out: the marker is gone");
    }

    private static Convoy flight(String owner, BlockPos from, BlockPos to) {
        // Each flight gets a random id, which pad claims made for it are later released by.
        Convoy c = new Convoy(UUID.randomUUID(), owner, "sky_dest", Convoy.Purpose.RESUPPLY, from, to, 0L, 100000L, 1000);
        c.air = true;
        return c;
    }

    private static Boat hull(Convoy c, BlockPos at) {
        // The boat is centred on the block, and its UUID becomes vehicleId, through which
        // AirConvoy reads the craft's width.
        Boat b = new Boat(level, at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
        level.m_7967_(b);
        c.vehicleId = b.m_20148_();
        return b;
    }

    @Test
    void aCivilianFlightTakesAnOrdinaryPadFirstAndAWideCraftOnlyALargeOne() {
        // The large pad lies 6 from the village and the ordinary one 100 away, so distance alone
        // would pick the large one.
        BlockPos village = new BlockPos(12000, 64, 12000), large = village.m_7918_(6, 0, 0), small = village.m_7918_(100, 0, 0);
        LandingPads.register(large, true);
        LandingPads.register(small, false);
        Convoy first = flight("a", village.m_7918_(0, 0, 900), village);
        assertEquals(small, AirConvoy.landingTarget(level, first), "the ordinary pad, though the large one is on the apron");
        UUID second = UUID.randomUUID();
        // With the ordinary pad held by the first flight, a civilian claim returns null instead of
        // falling back to the large pad.
        assertNull(LandingPads.claim(level, village, second, false), "a civilian craft waits rather than take the large deck");
        VRConfig.COMMON.SKY_LARGE_PAD_SERVES_SMALL.set(true);
        try {
            assertEquals(large, LandingPads.claim(level, village, second, false));
        } finally {
            VRConfig.COMMON.SKY_LARGE_PAD_SERVES_SMALL.set(false);
        }
        LandingPads.release(second);
        LandingPads.release(first.id);

        Convoy wide = flight("a", village.m_7918_(0, 0, 900), village);
        hull(wide, village.m_7918_(0, 100, 0));
        // A minimum width of 1.0 makes the boat count as wide.
        VRConfig.COMMON.SKY_LARGE_PAD_MIN_WIDTH.set(1.0);
        try {
            assertEquals(large, AirConvoy.landingTarget(level, wide), "wider than the deck: never the ordinary pad");
        } finally {
            VRConfig.COMMON.SKY_LARGE_PAD_MIN_WIDTH.set(VRConfig.COMMON.SKY_LARGE_PAD_MIN_WIDTH.getDefault());
            LandingPads.release(wide.id);
        }
    }

    @Test
    void aFlightTurnsAtItsRateAndNotInsideTheDeadband() {
        BlockPos from = new BlockPos(13000, 150, 13000);
        Convoy c = flight("a", from, from.m_7918_(0, 0, 1000));   // due +z: yaw 0
        Boat ship = hull(c, from);
        ship.m_146922_(90f);
        AirConvoy.tick(level, c);
        double step = VRConfig.COMMON.SKY_AIR_CONVOY_TURN_RATE.get() * ConvoyManager.INTERVAL_TICKS;
        // The boat faces 90 and the target is 0, so one pass turns it by step: a rate of 2 with a
        // 20-tick interval gives 40, leaving 50.
        assertEquals(90.0 - step, ship.m_146908_(), 1e-3, "one pass turns by the rate");
        ship.m_146922_(10f);
        AirConvoy.tick(level, c);
        // 10 degrees off passes untouched, so the deadband is wider than that.
        assertEquals(10f, ship.m_146908_(), 1e-3, "within the deadband the heading is left alone");
    }

    @Test
    void aFlightTheReserveCannotCoverBurnsTheFactionsCoal() {
        VillageFaction f = VillageFactionManager.getOrCreate("sky_fuel_test");
        f.aviationFuel = 1;
        VillageEquipmentStock.add(level, f, "coal", 30);
        Convoy c = flight(f.id, new BlockPos(14000, 150, 14000), new BlockPos(14000, 150, 15000));
        c.fuelDebt = 4.5;
        // Landing settles the 4.5 debt: the reserve of 1 goes first, then coal, leaving 3 of the
        // 30.
        AirConvoy.land(level, c, true);
        assertEquals(0, f.aviationFuel);
        assertEquals(3, VillageEquipmentStock.plain(f, "coal"), "3 blocks short: 27 coal pulled");
        VRConfig.COMMON.SKY_AVIATION_FUEL_FROM_STORES.set(false);
        try {
            // With stores switched off, a further debt of 2 takes no coal.
            c.fuelDebt = 2.0;
            AirConvoy.land(level, c, true);
            assertEquals(3, VillageEquipmentStock.plain(f, "coal"), "switched off: the reserve is a hard ceiling");
        } finally {
            VRConfig.COMMON.SKY_AVIATION_FUEL_FROM_STORES.set(true);
        }
    }

    @Test
    void theFirstIsletBridgesOnToAnIndustryIsland() {
        BlockPos centre = new BlockPos(15000, 190, 15000);
        SkyBridges.build(level, centre);
        List<SkyBridges.Islet> islets = SkyBridges.isletsOf(centre);
        // The list holds the satellite islets plus one industry island, which comes right after
        // the first islet.
        assertEquals(VRConfig.COMMON.SKY_SATELLITE_ISLETS.get() + 1, islets.size());
        SkyBridges.Islet islet = islets.get(0), ind = islets.get(1);
        assertEquals(VRConfig.COMMON.SKY_INDUSTRY_ISLAND_RADIUS.get(), ind.radius);
        assertFalse(level.m_8055_(ind.pos.m_7495_()).m_60795_(), "ground at the industry island");
        double di = Math.sqrt(islet.pos.m_123331_(centre)), dn = Math.sqrt(ind.pos.m_123331_(centre));
        assertTrue(dn > di + islet.radius + ind.radius, "past the islet");
        assertTrue(dn + ind.radius <= SkyBridges.reach());
        // mid is the fraction of the way to the industry centre that lies halfway between the
        // islet's far edge and the industry island's near edge: di 20, islet radius 5, dn 60 and
        // radius 10 give (25 + 50) / 2 / 60 = 0.625.
        double mid = (di + islet.radius + dn - ind.radius) / 2 / dn;   // half way along the bridge out
        BlockPos deck = new BlockPos(centre.m_123341_() + (int) Math.round((ind.pos.m_123341_() - centre.m_123341_()) * mid),
                centre.m_123342_() - 1, centre.m_123343_() + (int) Math.round((ind.pos.m_123343_() - centre.m_123343_()) * mid));
        assertFalse(level.m_8055_(deck).m_60795_(), "a bridge from the islet to it");
    }
}
