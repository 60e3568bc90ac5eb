/*
 * Runs village workers on the test server. Each test moves the player with Main.input, founds a
 * village at its own coordinates and advances ticks. The first test reads vrbuilddiag lines to
 * check that the builder never reaches a stall stage and gets at least two plots built. The second
 * registers a wool yard beside a placed chest and waits for its deliveries to raise the village's
 * wool stock. The third completes the active worksite with vrbuildfast and compares its fence and
 * chest blocks with the template's.
 */
package com.example.villagerecruits.structures;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.economy.materials.VillageMaterialStock;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.structures.production.ProductionSiteGeometry;
import com.example.villagerecruits.structures.production.ProductionStructures;
import com.example.villagerecruits.structures.production.ProductionSubtype;
import com.example.villagerecruits.structures.production.VillageProductionManager;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.Main;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A village's builder raises its worksites block by block, and /vrbuildfast places the rest at once; a yard's worker
 *  brings its produce to the yard's chest. */
class WorkersAtWorkTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void theBuilderFinishesAWorksiteWithNoStallFallback() {
        Main.input("/tp 11000 -60 10990");
        TestServer.foundVillage(new BlockPos(11000, -60, 11000), 3);
        TestServer.command("vrcheat on");
        String plots = null;
        for (int i = 0; i < 6; i++) {
            TestServer.ticks(200);
            for (String line : TestServer.command("vrbuilddiag")) {
                // Any diagnostic line with stallStage 1 to 9 fails the test; stage 0 passes.
                assertFalse(line.matches(".*stallStage=[1-9].*"), line);
                // Keeps the built count from the last plots=built/total line seen.
                if (line.contains("plots=")) plots = line.replaceAll(".*plots=(\\d+)/.*", "$1");
            }
        }
        assertTrue(Integer.parseInt(plots) >= 2, "plots built: " + plots);
    }

    @Test
    void aWoolYardsShearingReachesItsChestAndTheVillageStock() {
        // Capital base production is off for this test and switched back on in the finally block.
        VRConfig.COMMON.CAPITAL_BASE_PRODUCTION_ENABLED.set(false);
        try {
            Main.input("/tp 13000 -60 12990");
            VillageFaction village = TestServer.foundVillage(new BlockPos(13000, -60, 13000), 3);
            BlockPos anchor = new BlockPos(13020, -60, 13000);
            BlockPos chest = ProductionSiteGeometry.chestPos(TestServer.overworld(), anchor, ProductionSubtype.WOOL.structureKey, 0);
            // The chest goes where the geometry places the wool yard's chest at rotation 0, and it
            // is set before the site is registered.
            TestServer.command("setblock " + chest.m_123341_() + " " + chest.m_123342_() + " " + chest.m_123343_() + " minecraft:chest");
            VillageProductionManager.registerSite(TestServer.overworld(), village.id, village.center, anchor, ProductionSubtype.WOOL);
            int before = VillageMaterialStock.get(village, ResourceFamily.WOOL);
            // The yard's works are paced by the server's time budget per tick: wait for the first delivery, to a deadline.
            for (int i = 0; i < 15 && VillageMaterialStock.get(village, ResourceFamily.WOOL) < before + 8; i++)
                TestServer.ticks(200);
            assertTrue(VillageMaterialStock.get(village, ResourceFamily.WOOL) >= before + 8);
        } finally {
            VRConfig.COMMON.CAPITAL_BASE_PRODUCTION_ENABLED.set(true);
        }
    }

    @Test
    void buildFastLeavesTheWholeYardStanding() {
        Main.input("/tp 15000 -60 14990");
        VillageFaction village = TestServer.foundVillage(new BlockPos(15000, -60, 15000), 3);
        TestServer.command("vrcheat on");
        TestServer.ticks(200);
        assertTrue(TestServer.command("vrbuildfast").contains("§aActive worksite completed instantly."));
        VillageProductionManager.Site site = VillageProductionManager.sitesOf(village.id).get(0);
        // The box is min x, y, z then max x, y, z, walked inclusively.
        int[] box = ProductionSiteGeometry.areaBox(TestServer.overworld(), site.anchor, site.structureKey,
                site.rotationDeg);
        int built = 0;
        for (int x = box[0]; x <= box[3]; x++) {
            for (int y = box[1]; y <= box[4]; y++) {
                for (int z = box[2]; z <= box[5]; z++) {
                    var block = TestServer.overworld().m_8055_(new BlockPos(x, y, z)).m_60734_();
                    if (fenceOrChest(ForgeRegistries.BLOCKS.getKey(block).toString())) built++;
                }
            }
        }
        // Reads the template's blocks list as compound tags (type 10) and matches each entry's
        // block string with the same fenceOrChest test.
        ListTag template = ProductionStructures.nbt(site.structureKey).m_128437_("blocks", 10);
        int expected = 0;
        for (int i = 0; i < template.size(); i++) {
            if (fenceOrChest(template.m_128728_(i).m_128461_("block"))) expected++;
        }
        assertEquals(expected, built, site.structureKey + " fences, gate and chest");
    }

    /**
     * Any registry id containing fence or chest matches, so gates count along with fences.
     */
    private static boolean fenceOrChest(String id) {
        return id.contains("fence") || id.contains("chest");
    }
}
