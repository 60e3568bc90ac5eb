package com.example.villagerecruits.sky;

import static org.junit.jupiter.api.Assertions.*;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.convoy.Convoy;
import com.example.villagerecruits.convoy.ConvoyData;
import com.example.villagerecruits.diplomacy.VRDiplomacy;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsDiplomacyManager.DiplomacyStatus;

import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** With Immersive Aircraft loaded: a sky spawner raises a sky village, whose convoy to an ally flies. */
class SkyVillageTest {
    @Test
    void aSkySpawnerFoundsASkyVillageWhoseConvoyFlies() throws Exception {
        System.setProperty("standin.mods", "all");
        TestServer.start();
        ServerLevel level = TestServer.overworld();
        // The AI's own diplomacy stays out: the alliance below is the one the convoy flies to.
        VRConfig.COMMON.DIPLOMACY_ENABLED.set(false);
        // sky.toml / economy: a freighter in 20 ticks, the island's forge pays 400 iron a second, allies
        // are supplied in peace too.
        VRConfig.COMMON.SKY_AIRCRAFT_BUILD_TICKS.set(20);
        VRConfig.COMMON.SKY_IRON_PER_CYCLE.set(400);
        VRConfig.COMMON.SKY_IRON_INTERVAL_TICKS.set(20);
        VRConfig.COMMON.CONVOY_ALLY_ONLY_AT_WAR.set(false);
        BlockPos spawner = new BlockPos(5000, 200, 5000);
        VillageFaction ground = TestServer.foundVillage(new BlockPos(5000, -60, 5400), 3);
        Main.input("/tp 5000 200 5000");
        Main.input("/setblock 5000 200 5000 village_recruits:sky_spawner");
        Main.input("tick 20");
        assertTrue(SkyVillages.isSkyCenter(spawner), "a sky village raised");
        // An old road ramp an earlier build left outside the island: the carriageway filled down to the ground.
        BlockPos ramp = new BlockPos(5045, 170, 5045);
        for (int y = ramp.m_123342_(); y >= -60; y--)
            level.m_46597_(new BlockPos(ramp.m_123341_(), y, ramp.m_123343_()), Blocks.f_50493_.m_49966_());
        // At nightfall the hall's villager takes up its recruit table: the sky village is founded.
        Main.input("tick 12300");
        VillageFaction sky = VillageFactionManager.getFaction(VillageFactionManager.getFactionIdForRecruitBlock(level, spawner));
        assertNotNull(sky, "the sky village founded");
        // The island's one-time retrofit took the ramp down to just above the ground, and left the ground.
        assertTrue(level.m_8055_(ramp).m_60795_() && level.m_8055_(new BlockPos(5045, -57, 5045)).m_60795_(), "the old ramp is gone");
        assertTrue(level.m_8055_(new BlockPos(5045, -61, 5045)).m_60713_(Blocks.f_50440_), "the ground under it stays");
        VRDiplomacy.setSymmetric(FactionEvents.recruitsDiplomacyManager, sky.id, ground.id, DiplomacyStatus.ALLY, level);
        Main.input("/vrtech grant aeronautics");
        Main.input("/vrcheat on");
        // A launch marker laid on the island's edge: the freighter's first take-off is from it.
        Main.input("/setblock 4960 200 4960 minecraft:stone");
        Main.input("/give @s village_recruits:launch_marker");
        Main.input("use 4960 200 4960");
        for (int i = 0; i < 30 && ConvoyData.ACTIVE.isEmpty(); i++) Main.input("tick 20");
        Convoy c = ConvoyData.ACTIVE.get(0);
        assertTrue(c.air, "the convoy flies");
        assertEquals(ground.id, c.destFactionId);

        for (int i = 0; i < 40 && c.vehicleId == null; i++) Main.input("tick 1");
        Entity ship = level.m_8791_(c.vehicleId);
        assertNotNull(ship, "its freighter is in the air");
        assertTrue(Math.abs(ship.m_20185_() - 4960.5) < 2 && Math.abs(ship.m_20189_() - 4960.5) < 2,
                "it took off from the launch marker: " + ship.m_20182_());
        assertEquals("cargo_airship", AircraftBridge.craftOf(ship).entityPath);
        assertEquals(c.courierId, ship.m_20197_().get(0).m_20148_(), "the courier flies it");
        double before = ship.m_20182_().m_82554_(Vec3.m_82512_(c.destination));
        // Taking off and turning to its heading come first: it closes on its ally within a minute.
        for (int i = 0; i < 12 && ship.m_20182_().m_82554_(Vec3.m_82512_(c.destination)) >= before - 20; i++) Main.input("tick 100");
        assertTrue(ship.m_20182_().m_82554_(Vec3.m_82512_(c.destination)) < before - 20, "flying to its ally");
    }
}
