/*
 * Covers technology research end to end: the grant command, research ticks, per-level prices and
 * refusal reasons, the free starter pick, AI research, and technologies saved or deleted through
 * the editor packets. Villages are minted next to the player, each one block further east, so the
 * vrtech commands act on the nearest. Several tests clear all factions first so that the newest
 * village is the nearest. Config values set in one test are not reset, so later tests may run with
 * them.
 */
package com.example.villagerecruits.technology;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.network.C2SDeleteTech;
import com.example.villagerecruits.network.C2SSaveTech;
import com.example.villagerecruits.network.VRNetwork;
import com.example.villagerecruits.technology.datapack.TechUnlocks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TechnologyTest {
    /**
     * Shifts each new village one block further east, so ids and centres never repeat within a
     * run.
     */
    private static int next;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        VRConfig.COMMON.TECH_ENABLED.set(true);
    }

    /** Offered tier-1 technologies with no prerequisites. */
    private static List<Technology> basics() {
        return TechAccess.offered().stream().filter(t -> t.tier == 1 && t.prerequisites().isEmpty()).toList();
    }

    /** A fresh AI village, minted as the mod mints them, with its centre near the player. */
    private static VillageFaction village() {
        BlockPos spawn = TestServer.player().m_20183_();
        // The centre is 10 + next blocks east of the player, so the first village is at +10, the
        // next at +11.
        BlockPos center = spawn.m_7918_(10 + next++, 0, 0);
        String id = "village_" + center.m_123341_() + "_" + center.m_123342_() + "_" + center.m_123343_();
        VillageFaction f = VillageFactionManager.mintAiFaction(TestServer.overworld(), id, "Elder");
        f.center = center;
        return f;
    }

    @Test
    void grantCommandRaisesTheNearestVillagesLevel() {
        // With every other faction cleared, the new village is the nearest and takes the grant.
        VillageFactionManager.clearAll();
        VillageFaction f = village();
        List<String> lines = TestServer.command("vrtech grant militia");
        assertTrue(lines.stream().anyMatch(l -> l.contains(f.id) && l.contains("militia is now level 1")), lines.toString());
        assertEquals(1, TechState.level(f, Technology.MILITIA));
        lines = TestServer.command("vrtech");
        // The listing shows level over maximum, so militia has three levels.
        assertTrue(lines.stream().anyMatch(l -> l.contains("militia=1/3")), lines.toString());
        lines = TestServer.command("vrtech grant no_such_tech");
        assertTrue(lines.stream().anyMatch(l -> l.contains("Unknown technology")), lines.toString());
    }

    @Test
    void startedResearchCompletesOnTheResearchTick() {
        VillageFaction f = village();
        f.cheatMode = true;
        // Index 1 requires at least two offered basics.
        Technology tech = basics().get(1);
        VRConfig.COMMON.TECH_RESEARCH_INTERVAL_TICKS.set(20);
        // With a 20-tick research interval and base rate 1, one interval gathers some points but
        // not enough for a level.
        VRConfig.COMMON.TECH_RESEARCH_BASE_RATE.set(1.0);
        assertNull(TechManager.whyNot(f, tech));
        assertTrue(TechManager.start(TestServer.overworld(), f, tech));
        assertEquals(tech, TechState.researching(f, 0));
        assertEquals("already being researched", TechManager.whyNot(f, tech));
        TestServer.ticks(20);
        assertTrue(TechState.progress(f, 0) > 0, "points gathered");
        assertEquals(0, TechState.level(f, tech));
        // A rate of 100000 finishes the research on the next research tick, which frees slot 0.
        VRConfig.COMMON.TECH_RESEARCH_BASE_RATE.set(100000.0);
        TestServer.ticks(20);
        assertNull(TechState.researching(f, 0), "slot freed");
        assertEquals(1, TechState.level(f, tech));
    }

    @Test
    void costsGrowPerLevelAndStartIsRefusedForEachMissingCondition() {
        // Growth 2.0 doubles the price per level, so level 3 costs 2 × 2 = 4 times level 1.
        VRConfig.COMMON.TECH_LEVEL_GROWTH.set(2.0);
        VRConfig.COMMON.TECH_COST_MULTIPLIER.set(1.0);
        VRConfig.COMMON.TECH_RESEARCH_MULTIPLIER.set(1.0);
        TechCosts.Price one = TechCosts.priceOf(Technology.MILITIA, 1);
        TechCosts.Price three = TechCosts.priceOf(Technology.MILITIA, 3);
        assertEquals(Technology.MILITIA.baseResearch, one.research());
        assertEquals(4 * one.research(), three.research());
        assertEquals(4 * one.ingots(), three.ingots());
        assertEquals(4 * one.materials().get(com.example.villagerecruits.economy.materials.ResourceFamily.WOOD),
                three.materials().get(com.example.villagerecruits.economy.materials.ResourceFamily.WOOD));

        VillageFaction f = village();
        // With no materials, militia is refused for materials, while an offered technology with
        // prerequisites is refused for those first.
        f.materials.clear();
        Technology advanced = Technology.values().stream().filter(t -> !t.prerequisites().isEmpty()
                && TechAccess.isOffered(t)).findFirst().orElseThrow();
        assertEquals("prerequisites not met", TechManager.whyNot(f, advanced));
        assertEquals("not enough materials", TechManager.whyNot(f, Technology.MILITIA));
        assertFalse(TechManager.start(TestServer.overworld(), f, Technology.MILITIA));
        // At its maximum level the technology is refused before any cost check.
        f.techLevels.put(Technology.MILITIA, Technology.MILITIA.maxLevel);
        assertEquals("already at max level", TechManager.whyNot(f, Technology.MILITIA));
        f.cheatMode = true;
        // Parallel research off leaves one slot, so a second start is refused once the first is
        // running.
        VRConfig.COMMON.TECH_PARALLEL_RESEARCH_ENABLED.set(false);
        assertTrue(TechManager.start(TestServer.overworld(), f, basics().get(1)));
        assertEquals("no free research slot", TechManager.whyNot(f, basics().get(2)));
    }

    @Test
    void starterTechIsOneFreeTierOnePick() {
        VRConfig.COMMON.STARTER_TECH_ENABLED.set(true);
        VillageFaction f = village();
        Technology tier2 = Technology.values().stream().filter(t -> t.tier == 2).findFirst().orElseThrow();
        assertFalse(StarterTech.take(TestServer.overworld(), f, tier2), "not in the pool");
        Technology pick = StarterTech.pool().get(0);
        assertTrue(StarterTech.take(TestServer.overworld(), f, pick));
        assertEquals(1, TechState.level(f, pick));
        assertEquals(pick.key, f.starterTech);
        assertFalse(StarterTech.isAvailable(f));
        // After the one pick the starter is gone, even for another technology from the pool.
        assertFalse(StarterTech.take(TestServer.overworld(), f, StarterTech.pool().get(1)), "only one pick");
    }

    @Test
    void aiVillageTakesItsStarterAndStartsResearchOnItsOwn() {
        VRConfig.COMMON.TECH_AI_RESEARCH_ENABLED.set(true);
        VRConfig.COMMON.STARTER_TECH_ENABLED.set(true);
        VRConfig.COMMON.TECH_PARALLEL_RESEARCH_ENABLED.set(false);
        VillageFactionManager.clearAll();
        VillageFaction f = village();
        f.cheatMode = true;
        ServerLevel level = TestServer.overworld();
        // A single auto-research tick both takes the starter and starts research in slot 0.
        VillageAutoResearch.tick(level);
        assertNotNull(f.starterTech, "starter taken");
        Technology running = TechState.researching(f, 0);
        assertNotNull(running, "research started");
        // Disabling militia removes it from the choice, so the next pick is neither it nor the
        // running technology.
        f.techDisabled.add(Technology.MILITIA);
        Technology wanted = VillageAutoResearch.choose(level, f);
        assertTrue(wanted != running && wanted != Technology.MILITIA, String.valueOf(wanted));
    }

    @Test
    void techSavedInTheEditorJoinsTheTreeOnReloadAndLeavesItWhenDeleted() {
        VillageFactionManager.clearAll();
        VillageFaction f = village();
        // The JSON defines a two-level tier-1 technology whose level 1 unlocks the crossbow.
        VRNetwork.CHANNEL.sendToServer(new C2SSaveTech("siege_crossbows", "{\"name\":\"Siege crossbows\","
                + "\"category\":\"military\",\"tier\":1,\"levels\":2,\"unlocks\":{\"1\":[\"minecraft:crossbow\"]}}"));
        TestServer.ticks(0);
        assertNotNull(Technology.byKey("siege_crossbows"), "the save reloads the tree at once");
        assertTrue(java.nio.file.Files.exists(com.example.villagerecruits.datapack.InGameWorldPack
                .packRoot(TestServer.overworld().m_7654_()).resolve("pack.mcmeta")), "a datapack one can zip");
        // A reload after the save keeps the technology, since it was written to the world's
        // datapack.
        MinecraftForge.EVENT_BUS.post(new AddReloadListenerEvent());
        List<String> lines = TestServer.command("vrtech grant siege_crossbows");
        assertTrue(lines.stream().anyMatch(l -> l.contains("siege_crossbows is now level 1")), lines.toString());
        lines = TestServer.command("vrtech");
        assertTrue(lines.stream().anyMatch(l -> l.contains("siege_crossbows=1/2")), lines.toString());
        // The unlock index maps the crossbow to the new technology alone.
        assertEquals(List.of(Technology.byKey("siege_crossbows")), TechUnlocks.unlocking("minecraft:crossbow"));

        VRNetwork.CHANNEL.sendToServer(new C2SDeleteTech("siege_crossbows"));
        TestServer.ticks(0);
        assertNull(Technology.byKey("siege_crossbows"), "the delete reloads the tree at once");
        // A further reload after the delete does not bring it back.
        MinecraftForge.EVENT_BUS.post(new AddReloadListenerEvent());
        assertNull(Technology.byKey("siege_crossbows"));
        assertEquals(List.of(), TechUnlocks.unlocking("minecraft:crossbow"));
    }
}
