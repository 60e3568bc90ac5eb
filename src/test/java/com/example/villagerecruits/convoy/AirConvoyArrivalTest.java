package com.example.villagerecruits.convoy;

import static org.junit.jupiter.api.Assertions.*;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.economy.merchant.VillageMerchantManager;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.sky.AirConvoy;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;

/** With Immersive Aircraft loaded: a freighter flown in high over a village's landing pad comes down on it and delivers;
 *  one seen setting out and then left unseen arrives by the clock. Either way its owner's fuel reserve is charged, at the
 *  landing, for the ground it covered. */
class AirConvoyArrivalTest {

    @Test
    void aFreighterComesDownOnItsPadAndDeliversItsGoodsForFreight() throws Exception {
        Convoy c = flightToAPad(12000);
        ServerLevel level = TestServer.overworld();
        VillageFaction from = VillageFactionManager.getFaction(c.ownerFactionId);
        from.aviationFuel = 100;
        List<String> sent = new ArrayList<>();
        Entity ship = null;
        for (int i = 0; i < 200 && c.travelling(); i++) {
            sent.addAll(TestServer.ticks(20));
            if (AirConvoy.vehicleOf(level, c) != null) ship = AirConvoy.vehicleOf(level, c);
            if (c.pos != null) Main.input("/tp " + c.pos.m_123341_() + " -60 " + c.pos.m_123343_());
        }
        assertEquals(Convoy.State.ARRIVED, c.state, "at " + c.pos);
        assertNotNull(ship, "it flew");
        assertTrue(ship.m_20186_() < -60 + 24 && Math.abs(ship.m_20189_() - 12190.5) < 16, "came down on its pad: " + ship.m_20182_());
        String all = String.join("\n", sent);
        assertTrue(all.contains("(100 wood)") && all.contains("earned"), all);
        assertTrue(burnt(c, from) > 0.5 * fuelFor(c, 300), "the flight in view burnt fuel: " + burnt(c, from));
        assertTrue(from.aviationFuel < 100, "the landing charged the reserve");
    }

    @Test
    void aFreighterSeenThenLeftUnseenArrivesByTheClockNotWhenOverdue() throws Exception {
        Convoy c = flightToAPad(16000);
        ServerLevel level = TestServer.overworld();
        TestServer.release(new BlockPos(16000, -60, 12300)); // nobody keeps the receiver loaded: the player stays at the ledge
        VillageFaction from = VillageFactionManager.getFaction(c.ownerFactionId);
        from.aviationFuel = 100;
        boolean claimed = false;
        Entity ship = null;
        int furthest = 12000, lastSeenZ = 0;
        double burntThen = 0, burntInSight = -1;
        for (int i = 0; i < 400 && c.travelling(); i++) {
            TestServer.ticks(20);
            claimed |= c.padPos != null;
            if (AirConvoy.vehicleOf(level, c) != null) ship = AirConvoy.vehicleOf(level, c);
            assertTrue(c.pos.m_123343_() >= furthest - 4, "out of sight it goes on, never back to its airframe: " + c.pos + " after z " + furthest);
            if (burntInSight < 0 && ship != null && c.courierId == null) { lastSeenZ = furthest; burntInSight = burntThen; }
            furthest = Math.max(furthest, c.pos.m_123343_());
            burntThen = burnt(c, from);
            if (burntInSight >= 0) assertTrue(burntThen - burntInSight <= 1.1 * fuelFor(c, Math.max(0, c.pos.m_123343_() - lastSeenZ)) + 0.05,
                    "out of sight it burns fuel only for the ground it covers: " + (burntThen - burntInSight) + " at " + c.pos);
        }
        assertNotNull(ship, "it flew in view");
        assertTrue(claimed, "it claimed the pad");
        assertEquals(Convoy.State.ARRIVED, c.state, "at " + c.pos);
        assertTrue(level.m_46467_() < c.deadline, "arrived by the clock, not overdue at " + level.m_46467_());
    }

    /** Fuel charged so far: what the landing took from the reserve and what is still owed. */
    private static double burnt(Convoy c, VillageFaction from) {
        return 100 - from.aviationFuel + c.fuelDebt;
    }

    /** The fuel the mod's own rate charges this flight for {@code blocks} flown. */
    private static double fuelFor(Convoy c, double blocks) {
        double owed = c.fuelDebt;
        AirConvoy.burnAbstract(c, blocks);
        double rate = c.fuelDebt - owed;
        c.fuelDebt = owed;
        return rate;
    }

    /** A receiver at x -60 12300 with a large pad beside it (paying), a sender, and a freighter's flight set out
     *  to it from a ledge high above x 100 12000, the player standing under the ledge. */
    private static Convoy flightToAPad(int x) throws Exception {
        System.setProperty("standin.mods", "all");
        TestServer.start();
        ServerLevel level = TestServer.overworld();
        VRConfig.COMMON.DIPLOMACY_ENABLED.set(false);
        Main.input("/tp " + x + " -60 12290");
        VillageFaction to = TestServer.foundVillage(new BlockPos(x, -60, 12300), 3);
        VillageFaction from = TestServer.foundVillage(new BlockPos(x + 1000, -60, 13000), 3);
        Main.input("/tp " + x + " -60 12180");
        Main.input("/give @s village_recruits:large_landing_pad");
        Main.input("use " + x + " -61 12190"); // a pad beside the village, out of its claim
        for (int dx = -1; dx <= 1; dx++) for (int z = -1; z <= 1; z++) Main.input("/setblock " + (x + dx) + " 99 " + (12000 + z) + " minecraft:stone");
        TestServer.ticks(40);
        VillageMerchantManager.depositLoadedEmeralds(level, to, 64); // the receiver can pay its freight
        long now = level.m_46467_();
        // A flight from a ledge high above the ground.
        Convoy c = new Convoy(UUID.randomUUID(), from.id, to.id, Convoy.Purpose.ALLY_SUPPORT,
                new BlockPos(x, 100, 12000), to.center, now, now + 8000, 4000);
        c.air = true;
        c.airframeTaken = true;
        c.cargo.add(ConvoyCargo.Line.material(ResourceFamily.WOOD, 100));
        ConvoyData.ensureLoaded(level);
        ConvoyData.ACTIVE.add(c);
        Main.input("/tp " + x + " -60 12000");
        return c;
    }
}
