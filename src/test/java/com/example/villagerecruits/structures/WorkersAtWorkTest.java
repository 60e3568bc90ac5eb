package com.example.villagerecruits.structures;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.economy.materials.VillageMaterialStock;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.structures.production.ProductionSiteGeometry;
import com.example.villagerecruits.structures.production.ProductionSubtype;
import com.example.villagerecruits.structures.production.VillageProductionManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A village's builder raises its worksites block by block; a yard's worker brings its produce to the yard's chest. */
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
                assertFalse(line.matches(".*stallStage=[1-9].*"), line);
                if (line.contains("plots=")) plots = line.replaceAll(".*plots=(\\d+)/.*", "$1");
            }
        }
        assertTrue(Integer.parseInt(plots) >= 2, "plots built: " + plots);
    }

    @Test
    void aWoolYardsShearingReachesItsChestAndTheVillageStock() {
        VRConfig.COMMON.CAPITAL_BASE_PRODUCTION_ENABLED.set(false);
        try {
            Main.input("/tp 13000 -60 12990");
            VillageFaction village = TestServer.foundVillage(new BlockPos(13000, -60, 13000), 3);
            BlockPos anchor = new BlockPos(13020, -60, 13000);
            BlockPos chest = ProductionSiteGeometry.chestPos(TestServer.overworld(), anchor, ProductionSubtype.WOOL.structureKey, 0);
            TestServer.command("setblock " + chest.m_123341_() + " " + chest.m_123342_() + " " + chest.m_123343_() + " minecraft:chest");
            VillageProductionManager.registerSite(TestServer.overworld(), village.id, village.center, anchor, ProductionSubtype.WOOL);
            int before = VillageMaterialStock.get(village, ResourceFamily.WOOL);
            TestServer.ticks(1200);
            assertTrue(VillageMaterialStock.get(village, ResourceFamily.WOOL) >= before + 8);
        } finally {
            VRConfig.COMMON.CAPITAL_BASE_PRODUCTION_ENABLED.set(true);
        }
    }
}
