/*
 * Runs a first server in a child JVM on a fresh folder, scripted through its standard input, then
 * starts this JVM's server on the same folder. The tests can then check what survived the restart:
 * the player's position, the game time, and the founded village with its team. The other two tests
 * use the restarted server to check conscription of villagers and the drops of dead recruits. All
 * tests share the one start done in the @BeforeAll method.
 */
package com.example.villagerecruits.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.faction.VillageFaction;
import com.talhanation.recruits.entities.RecruitEntity;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** What the host raises and keeps: the world and its clock across a restart, a conscript joining, a dead recruit's drops. */
class HostEventsTest {

    /** A first run of the launcher, in its own JVM, founds a village in a fresh folder, goes elsewhere and stops; this JVM is the
     *  second start in the same folder. */
    @BeforeAll
    static void firstRunFoundsAVillageThenTheServerStartsAgain() throws Exception {
        Path universe = Files.createTempDirectory("vr-universe");
        // The child uses this JVM's java command and class path, runs in the temp folder and
        // writes its combined output to first-run.log there.
        Process first = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
                "-cp", System.getProperty("java.class.path"), "net.minecraft.server.Main")
                .directory(universe.toFile()).redirectErrorStream(true)
                .redirectOutput(universe.resolve("first-run.log").toFile()).start();
        // Closing the stream ends the input, and the first run stops there. The script founds a
        // village at 200, -60, 200, summons three recruits beside it, runs 100 ticks and moves the
        // player to 1000, -60, 1000.
        try (OutputStream in = first.getOutputStream()) {
            in.write(String.join("\n", "/give Player village_recruits:village_founding_block", "use 200 -61 200",
                    "/summon recruits:recruit 202 -60 200", "/summon recruits:recruit 203 -60 200",
                    "/summon recruits:recruit 204 -60 200", "tick 100", "/tp 1000 -60 1000", "").getBytes(StandardCharsets.UTF_8));
        }
        // Waits at most 240 seconds for the child to exit.
        assertTrue(first.waitFor(240, TimeUnit.SECONDS), "the first run stops at the end of its input");
        assertTrue(new File(universe.toFile(), "world/data/villagerecruits_factions.dat").isFile(), "the first run saved its villages");
        // The standin.universe property points the server started here at the first run's folder.
        System.setProperty("standin.universe", universe.toString());
        TestServer.start();
        // Both values are read right after the start, before any test ticks, so they are the ones
        // loaded from the first run's save.
        startTime = TestServer.overworld().m_46467_();
        startPlace = TestServer.player().m_20183_();
    }

    static long startTime;
    static BlockPos startPlace;

    @Test
    void thePlayerLogsInWhereHeLoggedOut() {
        assertEquals(new BlockPos(1000, -60, 1000), startPlace, "not the world spawn: where the first run left him");
    }

    @Test
    void theClockGoesOnWhereTheLastRunStoppedIt() {
        // 100 matches the "tick 100" step in the first run's script.
        assertEquals(100, startTime, "the game time the first run saved at its stop");
    }

    @Test
    void aVillageFoundedInOneRunIsListedInTheNext() {
        TestServer.ticks(20);
        String listed = String.join("\n", TestServer.command("vrvillages"));
        assertTrue(listed.contains("200_-60_200"));
        // The population of 3 matches the three recruits summoned in the first run.
        assertTrue(listed.contains("Population: §f3 "), "saved before the unload emptied it: " + listed);
        assertTrue(String.join("\n", TestServer.command("team join village_200_-60_200")).contains("Added Player to team"),
                "the village's scoreboard team came back too");
    }

    @Test
    void villagersTheModConscriptsJoinTheGarrison() {
        ServerLevel level = TestServer.overworld();
        BlockPos center = new BlockPos(600, -60, 600);
        VillageFaction faction = TestServer.foundVillage(center, 3);
        // Twelve villagers are summoned in a row four blocks south of the center.
        for (int i = 0; i < 12; i++) Main.input("/summon minecraft:villager " + (596 + i) + " -60 604");
        AABB village = new AABB(center).m_82400_(64);
        List<RecruitEntity> before = level.m_45976_(RecruitEntity.class, village);
        TestServer.ticks(1200);
        // Only recruits of exactly the RecruitEntity class that were not present before count as
        // conscripts. Two drafted leaves 12 - 2 = 10 villagers.
        List<RecruitEntity> conscripts = level.m_6443_(RecruitEntity.class, village,
                r -> r.getClass() == RecruitEntity.class && !before.contains(r));
        assertEquals(2, conscripts.size(), "the conscription pass drafts two of the villagers");
        assertEquals(10, level.m_45976_(Villager.class, village).size());
        for (RecruitEntity r : conscripts) {
            assertEquals(faction.id, r.getPersistentData().m_128461_("VillageFactionID"), "a conscript joins the village as it joins the level");
        }
    }

    @Test
    void aDeadRecruitDropsItsGearUnlessItIsAnElite() {
        ServerLevel level = TestServer.overworld();
        RecruitEntity plain = TestServer.joinRecruit(new BlockPos(-400, -60, -400));
        RecruitEntity elite = TestServer.joinRecruit(new BlockPos(-400, -60, -440));
        plain.getPersistentData().m_128379_("VR_Elite", false); // a wild recruit may roll elite as it joins
        elite.getPersistentData().m_128379_("VR_Elite", true);
        for (RecruitEntity r : List.of(plain, elite)) {
            // Each gets one item in its main hand and is killed by entity id through console
            // input.
            r.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
            Main.input("/kill " + r.m_19879_());
        }
        // Drops are searched for within 2 blocks of where each recruit died: the plain one leaves
        // exactly that item, the elite none.
        List<ItemEntity> plainDrops = level.m_45976_(ItemEntity.class, new AABB(plain.m_20183_()).m_82400_(2));
        assertEquals(1, plainDrops.size());
        assertTrue(plainDrops.get(0).m_32055_().m_150930_(Items.f_42383_));
        assertEquals(List.of(), level.m_45976_(ItemEntity.class, new AABB(elite.m_20183_()).m_82400_(2)),
                "an elite's drops are cancelled");
    }
}
