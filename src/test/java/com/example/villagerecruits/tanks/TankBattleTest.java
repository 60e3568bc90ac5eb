/*
 * Checks, on a running test server driven by console input, that a village with tank research
 * fields a crewed tank in a forced skirmish that moves and damages the enemy. It also checks that
 * two tank factory sites with overlapping areas count shared storage once. The first test
 * registers the instance on the Forge event bus, so onHurt fills hitByTank while the battle loop
 * polls it. Skirmishes are forced one after another, up to five, until the tank has both moved
 * more than four blocks and hit something. The second test places a barrel and a chest between two
 * factory anchors and expects their counts undoubled.
 */
package com.example.villagerecruits.tanks;

import static org.junit.jupiter.api.Assertions.*;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.battles.Battle;
import com.example.villagerecruits.battles.BattleData;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.diplomacy.VRDiplomacy;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.production.ProductionSubtype;
import com.example.villagerecruits.structures.production.VillageProductionManager;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.world.RecruitsDiplomacyManager.DiplomacyStatus;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.junit.jupiter.api.Test;

/** With Laendli Transportation loaded: a village with Battle Tanks researched fields a tank in a battle. */
class TankBattleTest {
    /**
     * The two village centres lie 400 blocks apart along z.
     */
    static final BlockPos A = new BlockPos(3000, -60, 3000);
    static final BlockPos B = new BlockPos(3000, -60, 3400);
    /**
     * Never cleared, so across all the skirmishes its first entry is the first entity a tank hurt.
     */
    final List<Entity> hitByTank = new ArrayList<>();

    @SubscribeEvent
    public void onHurt(LivingHurtEvent event) {
        // Records the hurt entity whenever the damage source passes TankBridge.isTank.
        if (TankBridge.isTank(event.getSource().m_7639_())) hitByTank.add(event.getEntity());
    }

    @Test
    void aResearchedVillageDeploysATankThatItsCrewmanDrivesAndFiresAtTheEnemy() throws Exception {
        System.setProperty("standin.mods", "all");
        TestServer.start();
        ServerLevel level = TestServer.overworld();
        // Without this registration onHurt never runs and hitByTank stays empty.
        MinecraftForge.EVENT_BUS.register(this);
        // Ammunition free and tanks built at once (tanks.factoryRequired off, tanks.assemblyTicks 0); the AI's random
        // diplomacy off (diplomacy.enabled) so the two villages stay at war.
        VRConfig.COMMON.TANK_FACTORY_REQUIRED.set(false);
        VRConfig.COMMON.TANK_ASSEMBLY_TICKS.set(0);
        VRConfig.COMMON.DIPLOMACY_ENABLED.set(false);
        VillageFaction a = TestServer.foundVillage(A, 20);
        VillageFaction b = TestServer.foundVillage(B, 20);
        // Both directions are set to ENEMY so either village may open the fight.
        VRDiplomacy.setSymmetric(FactionEvents.recruitsDiplomacyManager, a.id, b.id, DiplomacyStatus.ENEMY, level);
        // The player stands ten blocks from A, so the grant below goes to A's village as the
        // nearest.
        Main.input("/tp 3000 -60 2990");
        Main.input("/vrtech grant battle_tanks");
        Main.input("/vrcheat on");
        // 1200 ticks for the village to build and park its tank, which the assertion below
        // requires.
        Main.input("tick 1200");
        assertEquals(1, TankStock.at(A), "a tank parked at the village");

        // A skirmish may be over before the tank has both driven up and fired (the men settle it first); the next may not:
        // what it did in each counts.
        Entity tank = null;
        double driven = 0.0;
        // Stops early once a hit is recorded and the tank has moved more than four blocks; driven
        // carries over between fights.
        for (int fight = 0; fight < 5 && (hitByTank.isEmpty() || driven <= 4.0); fight++) {
            tank = null;
            Main.input("/vrbattles force skirmish");
            // With no active battle the force command found no men to arrange one, so later fights
            // cannot happen either.
            if (BattleData.ACTIVE.isEmpty()) break; // no men left to arrange another
            Battle battle = BattleData.ACTIVE.get(0);
            // Moving the player to the battle site keeps that area loaded and ticking.
            Main.input("/tp " + battle.site.m_123341_() + " -60 " + battle.site.m_123343_());
            // The tank as it is deployed, where it starts from (it may drive up and then hold still to fire).
            for (int i = 0; i < 40 && tank == null; i++) {
                Main.input("tick 1");
                // Polls up to 40 single ticks; if several tanks exist the last one iterated is
                // kept.
                for (Entity e : level.m_8583_()) if (TankBridge.isTank(e)) tank = e;
            }
            assertNotNull(tank, "a tank deployed to the battle");
            // The tank's first passenger must be a recruit, its crewman.
            assertTrue(tank.m_20197_().get(0) instanceof AbstractRecruitEntity, "a crewman aboard");
            Vec3 from = tank.m_20182_();
            // Up to 120 steps of 10 ticks; driven keeps the largest distance from the deploy
            // point, so a tank that drives up and then sits still to fire still counts.
            for (int i = 0; i < 120 && (hitByTank.isEmpty() || driven <= 4.0); i++) {
                Main.input("tick 10");
                driven = Math.max(driven, tank.m_20182_().m_82554_(from));
            }
            // Waits up to 60 × 20 = 1200 ticks for the battle to end before the next skirmish is
            // forced.
            for (int i = 0; i < 60 && !battle.isOver(); i++) Main.input("tick 20");
            Main.input("/tp 3000 -60 2990");
            Main.input("tick 200");
        }
        assertTrue(driven > 4.0, "driven " + driven);
        assertFalse(hitByTank.isEmpty(), "fired at an enemy");
        // The first victim carries B's id under VillageFactionID, so the tank fired at the enemy
        // village, not its own.
        assertEquals(b.id, hitByTank.get(0).getPersistentData().m_128461_("VillageFactionID"));
    }

    @Test
    void twoFactoriesWithOverlappingAreasCountEachCrateOnce() throws Exception {
        System.setProperty("standin.mods", "all");
        TestServer.start();
        ServerLevel level = TestServer.overworld();
        // The first anchor is 30 blocks east of the centre and the second 10 blocks further east.
        BlockPos center = new BlockPos(5000, -60, 5000), anchor = center.m_7918_(30, 0, 0), second = anchor.m_7918_(10, 0, 0);
        // Both containers sit 5 blocks east of the first anchor, so each is 5 blocks along x from
        // either anchor.
        BlockPos barrel = anchor.m_7918_(5, 1, 3), chest = anchor.m_7918_(5, 1, -3);
        TestServer.forceload(center);
        VillageFaction f = VillageFactionManager.getOrCreate("tank_overlap");
        f.center = center;
        level.m_46597_(barrel, Blocks.f_50618_.m_49966_());
        level.m_46597_(chest, Blocks.f_50087_.m_49966_());
        ((Container) level.m_7702_(barrel)).m_6836_(0, new ItemStack(TankMagazine.shellItem(), 7));
        ((Container) level.m_7702_(chest)).m_6836_(0, new ItemStack(Items.f_42594_, 9));
        // Both sites cover the same two containers; a count that added per site would give 14
        // shells and 18 cobblestone.
        for (BlockPos at : new BlockPos[] {anchor, second})
            VillageProductionManager.registerSite(level, f.id, center, at, ProductionSubtype.TANK_FACTORY);
        try {
            Main.input("tick 1");
            assertEquals(7, TankMagazine.count(level, f), "shells");
            assertEquals(9, TankMagazine.stocked(level, f, Items.f_42594_), "cobblestone");
        } finally {
            // Removed in finally so the sites do not leak into later tests even when an assertion
            // fails.
            for (BlockPos at : new BlockPos[] {anchor, second}) VillageProductionManager.removeSiteAt(level, at);
            TestServer.release(center);
        }
    }
}
