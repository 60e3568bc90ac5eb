/*
 * Runs ground convoys between two villages founded 280 apart and ticks the server until they
 * arrive or move. In the first test the player is teleported to the convoy's position after every
 * 40 ticks, keeping its surroundings loaded so the courier walks; the loop stops once travelling()
 * turns false or after 30 rounds. The second records a courier UUID that no entity has and checks
 * that, after 400 ticks, the convoy's position has still advanced.
 */
package com.example.villagerecruits.convoy;

import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.faction.VillageFaction;

import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

/** A ground convoy beside the player walks: its courier is sent leg by leg and reaches the other village. */
class ConvoyWalkTest {

    @Test
    void aGroundConvoyBesideThePlayerWalksItsRouteAndArrives() throws Exception {
        TestServer.start();
        ServerLevel level = TestServer.overworld();
        // The player is moved beside each site before founding it, so that ground is loaded when
        // the village is made.
        Main.input("/tp 7000 -60 7276");
        VillageFaction to = TestServer.foundVillage(new BlockPos(7000, -60, 7280), 3);
        Main.input("/tp 7000 -60 6996");
        VillageFaction from = TestServer.foundVillage(new BlockPos(7000, -60, 7000), 3);
        Main.input("/tp 7003 -60 7005");
        // Forty ticks let both villages settle before the convoy is created at the current game
        // time.
        TestServer.ticks(40);
        long now = level.m_46467_();
        Convoy c = new Convoy(UUID.randomUUID(), from.id, to.id, Convoy.Purpose.ALLY_SUPPORT,
                from.center, to.center, now, now + 6000, 3000);
        c.cargo.add(ConvoyCargo.Line.material(ResourceFamily.WOOD, 10));
        ConvoyData.ensureLoaded(level);
        ConvoyData.ACTIVE.add(c);
        for (int i = 0; i < 30 && c.travelling(); i++) {
            TestServer.ticks(40);
            // Following c.pos keeps the player beside the convoy as it moves; the null check skips
            // rounds in which it has no position.
            if (c.pos != null) Main.input("/tp " + c.pos.m_123341_() + " -60 " + c.pos.m_123343_());
        }
        assertEquals(Convoy.State.ARRIVED, c.state, "at " + c.pos);
    }

    @Test
    void aConvoyBesideThePlayerWhoseCourierIsNotFoundGoesOnByTheClock() throws Exception {
        TestServer.start();
        ServerLevel level = TestServer.overworld();
        VRConfig.COMMON.CONVOY_ADOPT_GIVEUP_TICKS.set(2000);
        Main.input("/tp 7400 -60 7276");
        VillageFaction to = TestServer.foundVillage(new BlockPos(7400, -60, 7280), 1);
        Main.input("/tp 7400 -60 6996");
        // Both villages are founded with the argument 1 instead of 3, and the player is not moved
        // beside the convoy afterwards.
        VillageFaction from = TestServer.foundVillage(new BlockPos(7400, -60, 7000), 1);
        long now = level.m_46467_();
        Convoy c = new Convoy(UUID.randomUUID(), from.id, to.id, Convoy.Purpose.ALLY_SUPPORT,
                from.center, to.center, now, now + 6000, 3000);
        c.cargo.add(ConvoyCargo.Line.material(ResourceFamily.WOOD, 10));
        c.courierId = UUID.randomUUID(); // its courier is recorded but not loaded
        ConvoyData.ensureLoaded(level);
        ConvoyData.ACTIVE.add(c);
        TestServer.ticks(400);
        // 7020 lies 20 past the sender centre's 7000 toward the receiver's 7280, so the check
        // demands progress made with no courier entity present.
        assertTrue(c.pos.m_123343_() >= 7020, "at " + c.pos);
    }
}
