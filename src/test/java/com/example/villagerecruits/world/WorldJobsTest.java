/*
 * Runs the mod's world jobs on the test server's flat world with vanilla blocks: plot hazard
 * checks, the ore index, a new village building a production yard, the tower spawner founding a
 * village, storage chests following the village's stock, and two villages at war losing men in a
 * battle. The player is moved with tp, and some tests keep an area loaded with forceload. Long
 * waits are loops of ticks that stop early once the awaited state appears. Villages are founded
 * far apart, so tests do not run into one another.
 */
package com.example.villagerecruits.world;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.battles.Battle;
import com.example.villagerecruits.battles.BattleData;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.diplomacy.VRDiplomacy;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.economy.materials.VillagePhysicalStock;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.PlotHazards;
import com.example.villagerecruits.structures.production.MinableOres;
import com.example.villagerecruits.structures.production.VillageProductionManager;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsDiplomacyManager.DiplomacyStatus;
import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceGateBlock;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The mod's jobs on the stand-in world as it starts: flat ground, the vanilla blocks under their ids. */
class WorldJobsTest {
    static ServerLevel level;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        level = TestServer.overworld();
    }

    /**
     * Joins command output lines so that substring checks and regexes can span them.
     */
    static String text(List<String> lines) { return String.join("\n", lines); }

    @Test
    void plotsKeepOffTheConfiguredHazards() {
        TestServer.forceload(new BlockPos(500, 0, 500)); // the test area is kept loaded, as the player is away
        assertFalse(PlotHazards.footprintHasHazard(level, 500, 500, 3), "plain grass");
        // The magma sits 2 blocks off the center on x and 1 on z, one block down, inside a
        // footprint of size 3 around 500, 500.
        Main.input("/setblock 502 -61 499 minecraft:magma_block");
        assertTrue(PlotHazards.footprintHasHazard(level, 500, 500, 3), "magma in the footprint");
    }

    @Test
    void minableOresIndexesTheVanillaOreDrops() {
        // Builds the index first; the lookups below read it.
        MinableOres.ensureBuilt(level);
        for (var drop : List.of(Items.f_151050_, Items.f_151051_, Items.f_151053_, Items.f_42413_, Items.f_42415_,
                Items.f_42616_, Items.f_42451_)) {
            assertTrue(MinableOres.isMinedDrop(drop), drop.toString());
        }
    }

    @Test
    void aFoundedVillageBuildsAProductionYard() {
        Main.input("/tp -3000 -60 -2990");
        VillageFaction f = TestServer.foundVillage(new BlockPos(-3000, -60, -3000), 4);
        Main.input("/vrcheat on");
        String yard = "none";
        // Up to 30 rounds of 200 ticks (6000 ticks in all), stopping early once a site reports its
        // gate.
        for (int i = 0; i < 30 && !yard.endsWith("1 gate"); i++) {
            TestServer.ticks(200);
            for (VillageProductionManager.Site site : VillageProductionManager.sitesOf(f.id)) {
                int fence = 0, gate = 0;
                // Counts in a 25 by 5 by 25 box around each site's anchor (offsets -12 to 12, -2
                // to 2). A site only counts as a yard once it has more than 8 fence blocks.
                for (BlockPos q : BlockPos.m_121940_(site.anchor.m_7918_(-12, -2, -12), site.anchor.m_7918_(12, 2, 12))) {
                    var b = level.m_8055_(q).m_60734_();
                    if (b == Blocks.f_50132_) fence++;
                    if (b instanceof FenceGateBlock) gate++;
                }
                if (fence > 8) yard = site.subtype + ": " + fence + " fence, " + gate + " gate";
            }
        }
        assertTrue(yard.endsWith(" 1 gate"), yard);
    }

    @Test
    void aTowerSpawnerRaisesTheTowerAndItsVillageIsFounded() {
        BlockPos at = new BlockPos(6000, -60, -6000);
        Main.input("/tp 6000 -60 -6000");
        Main.input("/setblock 6000 -60 -6000 village_recruits:tower_spawner");
        TestServer.ticks(100);
        // The recruit table must be found within 16 blocks of the spawner; the next check finds
        // the tower's floor block one below and 3 back on x and z.
        BlockPos table = VillageFactionManager.findNearestRecruitBlock(level, at, 16);
        assertNotNull(table, "the tower's recruit table stands");
        assertEquals(Blocks.f_50652_, level.m_8055_(table.m_7918_(-3, -1, -3)).m_60734_(), "on the tower's floor");

        // A villager of the place turns recruit at the table by night, and the village is founded.
        Main.input("/summon minecraft:villager 6006 -60 -6000");
        // The wait is long enough for night to fall, when the villager turns recruit at the table
        // and the village gets an id.
        TestServer.ticks(12200);
        assertNotNull(VillageFactionManager.getFactionIdForRecruitBlock(level, table));
    }

    @Test
    void aStorageChestFillsAndEmptiesWithTheStock() {
        BlockPos c = new BlockPos(-6000, -60, 6000);
        VillageFaction f = TestServer.foundVillage(c, 2);
        Main.input("/tp -6000 -60 6004");
        Main.input("/team join " + f.id);
        // at is c + (3, 0, 3) = -5997, -60, 6003, the block where the chest was just placed.
        BlockPos at = c.m_7918_(3, 0, 3);
        Main.input("/setblock -5997 -60 6003 minecraft:chest");
        String out = text(TestServer.command("vrsetstorage add " + at.m_123341_() + " " + at.m_123342_() + " " + at.m_123343_()));
        assertTrue(out.contains("is now storage of " + f.id), out);
        Container chest = (Container) level.m_7702_(at);
        // One tick more than the sync interval, so at least one sync passes in each wait.
        int sync = VRConfig.COMMON.PHYSICAL_SYNC_INTERVAL_TICKS.get() + 1;
        // The capital's own wool trickle, at its cycle, would refill the chest meanwhile.
        VRConfig.COMMON.CAPITAL_BASE_PRODUCTION_ENABLED.set(false);
        TestServer.ticks(sync);
        assertTrue(chest.m_18947_(Items.f_41870_) > 0 && chest.m_18947_(Items.f_42594_) > 0, "the village's stock is put in the chest");
        // Adds a debt equal to all the wool now in the chests, so after the next sync the wool
        // count should be zero.
        VillagePhysicalStock.debtAdd(f, ResourceFamily.WOOL, woolOf(c));
        TestServer.ticks(sync);
        // The switch is turned back on before the assertion, so a failure does not leave it off
        // for later tests.
        VRConfig.COMMON.CAPITAL_BASE_PRODUCTION_ENABLED.set(true);
        assertEquals(0, woolOf(c), "the wool it spends is taken out");
    }

    /**
     * Adds up the wool in every chest VillagePhysicalStock reports for the village at that center.
     */
    static int woolOf(BlockPos center) {
        int n = 0;
        for (Container c : VillagePhysicalStock.chestsOf(level, center).chests) n += c.m_18947_(Items.f_41870_);
        return n;
    }

    @Test
    void twoVillagesAtWarLoseMenInABattleInView() {
        // The villages are 300 blocks apart on z, and the player is placed between them (z 9150)
        // so the battle is fought in view.
        BlockPos a = new BlockPos(9000, -60, 9000), b = new BlockPos(9000, -60, 9300);
        VillageFaction fa = TestServer.foundVillage(a, 16), fb = TestServer.foundVillage(b, 16);
        VRDiplomacy.setSymmetric(FactionEvents.recruitsDiplomacyManager, fa.id, fb.id, DiplomacyStatus.ENEMY, level);
        TestServer.player().m_6034_(9003.5, -60, 9150.5);
        TestServer.ticks(20);
        // Wounded men may run for home and get away: a skirmish can end with none lost; the next may not.
        int lost = 0;
        // At most 5 skirmishes, stopping after the first in which anyone fell.
        for (int fight = 0; fight < 5 && lost == 0; fight++) {
            TestServer.command("vrbattles force skirmish");
            Battle battle = BattleData.ACTIVE.stream().filter(x -> x.attackerFactionId.equals(fa.id) || x.attackerFactionId.equals(fb.id)).findFirst().orElseThrow();
            assertFalse(battle.abstractMode, "fought in view");
            StringBuilder sent = new StringBuilder();
            // Each skirmish gets up to 120 rounds of 40 ticks, and the server messages from those
            // rounds are collected.
            for (int i = 0; i < 120 && !battle.isOver(); i++) sent.append(text(TestServer.ticks(40)));
            var result = java.util.regex.Pattern.compile("\\((\\d+) lost against (\\d+)\\)").matcher(sent);
            assertTrue(result.find(), sent.toString());
            // Adds both sides' losses from the "(N lost against M)" message.
            lost = Integer.parseInt(result.group(1)) + Integer.parseInt(result.group(2));
            // The 400 ticks between fights let the last skirmish settle before the next one is
            // forced.
            TestServer.ticks(400);
        }
        assertTrue(lost > 0, "men fell");
    }
}
