/*
 * Builds one village with a tank factory in a shared static fixture, then runs ordered tests
 * against that same state. After 60 ticks the production manager's own ticks have hired the
 * foreman and three machinists, whose 0.75 efficiency the build test relies on for its timing. The
 * trespass tests move the one shared player into the factory and back out. Each test that changes
 * a config value or shared map restores it before returning.
 */
package com.example.villagerecruits.tanks;

import static org.junit.jupiter.api.Assertions.*;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.VillageFoundingData;
import com.example.villagerecruits.diplomacy.VRDiplomacy;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.sky.SkyVillages;
import com.example.villagerecruits.structures.production.ProductionSubtype;
import com.example.villagerecruits.structures.production.VillageProductionManager;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.init.ModBlocks;
import com.talhanation.recruits.world.RecruitsDiplomacyManager;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * A village with a tank factory registered as the builder registers it; the production manager's
 * own ticks hire its foreman and machinists.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TanksTest {
    /**
     * The factory anchor is 30 blocks east of the village centre.
     */
    static final BlockPos CENTER = new BlockPos(600, -60, 600);
    static final BlockPos ANCHOR = new BlockPos(630, -60, 600);
    static ServerLevel level;
    static ServerPlayer player;
    static VillageFaction village;
    static VillageProductionManager.Site site;

    @BeforeAll
    static void villageWithFactory() throws Exception {
        TestServer.start();
        level = TestServer.overworld();
        player = TestServer.player();
        TestServer.forceload(CENTER); // the village ticks with the player away
        level.m_46597_(CENTER, ModBlocks.RECRUIT_BLOCK.get().m_49966_());
        // The recruit block and founding authorization at CENTER are in place before the faction
        // for that centre is created.
        VillageFoundingData.get(level).authorize(CENTER);
        VillageFactionManager.ensureFactionExists(level, "village_600_-60_600", CENTER);
        village = VillageFactionManager.getFaction("village_600_-60_600");
        VillageProductionManager.registerSite(level, village.id, village.center, ANCHOR, ProductionSubtype.TANK_FACTORY);
        // Sites are keyed by their anchor position.
        site = VillageProductionManager.SITES.get(ANCHOR);
        // Gives the production manager's ticks time to hire the crew the tests below expect.
        TestServer.ticks(60);
    }

    @Test
    @Order(1)
    void crewEfficiencyCountsMachinistsAndTheSenior() {
        assertNotNull(site.workerId, "foreman hired");
        // Machinist slots are numbered from 1, so slots 1 to 3 are checked.
        for (int i = 0; i < 3; i++) assertTrue(TankFactoryCrew.hired(site, i + 1), "machinist " + i);
        long now = TankFactoryCrew.serviceClock(level);
        // Three machinists and no senior give 0.75.
        assertEquals(0.75, TankFactoryCrew.efficiencyAt(village.id, village.center, now), 1e-9);
        VRConfig.COMMON.TANK_FACTORY_SENIOR_SERVICE_TICKS.set(1);
        // With the senior threshold at one tick, the foreman counts as senior five ticks later and
        // efficiency reaches 1.0.
        assertEquals(1.0, TankFactoryCrew.efficiencyAt(village.id, village.center, now + 5), 1e-9);
        VRConfig.COMMON.TANK_FACTORY_SENIOR_SERVICE_TICKS.set(VRConfig.COMMON.TANK_FACTORY_SENIOR_SERVICE_TICKS.getDefault());
    }

    @Test
    @Order(2)
    void buildPaysIronAndGoldAndCompletesAfterItsTicks() {
        int iron = VRConfig.COMMON.TANK_COST_IRON.get(), gold = VRConfig.COMMON.TANK_COST_GOLD.get();
        assertFalse(TankStock.build(level, village, village.center), "no ingots, no tank");
        // Each ingot is stocked above its cost (iron by 5, gold by 2), so the leftover after one
        // build is exactly that margin.
        VillageEquipmentStock.add(level, village, "iron_ingot", iron + 5);
        VillageEquipmentStock.add(level, village, "gold_ingot", gold + 2);
        VRConfig.COMMON.TANK_ASSEMBLY_TICKS.set(75);
        long start = TankFactoryCrew.serviceClock(level);
        assertTrue(TankStock.build(level, village, village.center));
        assertEquals(5, VillageEquipmentStock.plain(village, "iron_ingot"));
        assertEquals(2, VillageEquipmentStock.plain(village, "gold_ingot"));
        // Assembly time is stretched by efficiency: 75 ticks / 0.75 = 100 ticks after the start.
        assertEquals(start + 100, TankStock.assemblyDoneAt(village.center)); // 75 ticks at 0.75
        assertFalse(TankStock.build(level, village, village.center), "one hull on the line at a time");

        // 50 ticks is short of the 100 needed, so no tank yet; after 60 more (110 in all) the hull
        // is finished and parked.
        TestServer.ticks(50);
        TankStock.completeAssemblies(level);
        assertEquals(0, TankStock.at(village.center));
        TestServer.ticks(60);
        TankStock.completeAssemblies(level);
        assertEquals(1, TankStock.at(village.center));
        // Completing an assembly removes its pending entry for that centre.
        assertNull(TankStock.assemblyDoneAt(village.center));
        VRConfig.COMMON.TANK_ASSEMBLY_TICKS.set(VRConfig.COMMON.TANK_ASSEMBLY_TICKS.getDefault());
    }

    @Test
    @Order(3)
    void trespasserIsWarnedAndTheCrewEvacuatedUntilHeLeaves() {
        // A point 8 blocks east of the anchor lies inside the keep-out area and one 40 blocks east
        // lies outside it.
        assertTrue(FactoryKeepOut.blocks(village.id, village.center, ANCHOR.m_123341_() + 8, ANCHOR.m_123343_(), 2, 0));
        assertFalse(FactoryKeepOut.blocks(village.id, village.center, ANCHOR.m_123341_() + 40, ANCHOR.m_123343_(), 2, 0));

        // Puts the player 2.5 blocks inside the factory.
        player.m_6034_(ANCHOR.m_123341_() + 2.5, -60, ANCHOR.m_123343_() + 0.5);
        List<String> lines = TestServer.ticks(20);
        assertTrue(String.join("\n", lines).contains("You are trespassing in " + village.id + "'s tank factory"), lines.toString());
        assertTrue(FactoryEvacuation.isEvacuating(level, site.workerId), "foreman flees");
        // The grace period has not run out after 20 ticks, so the site has no hostiles yet.
        assertTrue(FactoryWatch.hostilesAt(site).isEmpty(), "still within his grace");

        // 200 blocks west of the centre is well outside the factory, which ends the evacuation.
        player.m_6034_(CENTER.m_123341_() - 200.5, -60, CENTER.m_123343_());
        TestServer.ticks(20);
        assertFalse(FactoryEvacuation.isEvacuating(level, site.workerId), "back to work");
    }

    @Test
    @Order(4)
    void aNeutralFactionsManWhoStaysPastHisGraceBringsWarOnHisFaction() {
        var board = level.m_6188_();
        // Puts the player under the "pf_trespass" entry on the level's board; the war checks below
        // use that name as his faction.
        board.m_6546_(player.m_6302_(), board.m_83492_("pf_trespass"));
        // A 20-tick grace means 20 ticks in the factory gives only a warning, while 60 ticks in
        // all brings war.
        VRConfig.COMMON.FACTORY_TRESPASS_GRACE_TICKS.set(20);
        try {
            player.m_6034_(ANCHOR.m_123341_() + 2.5, -60, ANCHOR.m_123343_() + 0.5);
            TestServer.ticks(20);
            assertFalse(FactionTargeting.atWar(village.id, "pf_trespass"), "warned first");
            TestServer.ticks(40);
            assertTrue(FactionTargeting.atWar(village.id, "pf_trespass"));
        } finally {
            player.m_6034_(CENTER.m_123341_() - 200.5, -60, CENTER.m_123343_());
            VRConfig.COMMON.FACTORY_TRESPASS_GRACE_TICKS.set(VRConfig.COMMON.FACTORY_TRESPASS_GRACE_TICKS.getDefault());
            // Peace and board membership are restored so later tests see the player as before.
            VRDiplomacy.setSymmetric(FactionEvents.recruitsDiplomacyManager, village.id, "pf_trespass",
                    RecruitsDiplomacyManager.DiplomacyStatus.NEUTRAL, level);
            board.m_83495_(player.m_6302_());
        }
    }
    @Test
    @Order(4)
    void aSkyVillageShedIsFullAtTheSkyCap() {
        long key = VillageFaction.centerKey(village.center);
        VRConfig.COMMON.SKY_TANK_MAX.set(1);
        // One tank parked and the sky cap at one fills the shed for a sky village.
        TankStock.PARKED.put(key, 1);
        village.cheatMode = true;
        SkyVillages.markSky(level, village.center);
        try {
            assertFalse(TankStock.build(level, village, village.center), "sky.tankMax reached");
            // Without the sky mark the village falls under the higher ground cap, so the same
            // build succeeds.
            SkyVillages.SKY_CENTERS.remove(key);
            assertTrue(TankStock.build(level, village, village.center), "the ground cap is higher");
        } finally {
            SkyVillages.SKY_CENTERS.remove(key);
            VRConfig.COMMON.SKY_TANK_MAX.set(VRConfig.COMMON.SKY_TANK_MAX.getDefault());
            village.cheatMode = false;
            // The successful build left a hull assembling at this centre; removing it clears the
            // line for other tests.
            TankStock.ASSEMBLING.remove(key);
        }
    }
}
