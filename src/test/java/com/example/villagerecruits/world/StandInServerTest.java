/*
 * Checks the server behaviour the mod relies on: chunks far from the player stop ticking, entities
 * unload and return with their chunk, fall damage, vanilla tags, beds counted as homes, and the
 * respawn offer after death. All tests share the static overworld. The tests that move the player
 * send it back to 0 -60 0 at the end, so the next test starts near the origin.
 */
package com.example.villagerecruits.world;

import static org.junit.jupiter.api.Assertions.*;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.economy.PopulationCap;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.sleep.RecruitSleep;
import com.example.villagerecruits.structures.production.ProductionYields;
import com.talhanation.recruits.entities.RecruitEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The stand-in server's own rules the mod rests on: which chunks tick, bodies that fall, vanilla tags, beds as homes. */
class StandInServerTest {
    /**
     * Set once in start() and read by every test.
     */
    static ServerLevel level;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        level = TestServer.overworld();
    }

    @Test
    void aVillageTheFarPlayerLeftDoesNotTickUntilHeComesBack() {
        // At x and z 3000 the village is 187 chunks from the origin (3000 / 16 = 187.5), far
        // outside simulation distance once the player returns to 0 -60 0.
        BlockPos center = new BlockPos(3000, -60, 3000);
        TestServer.command("tp 3000 -60 2990");
        TestServer.foundVillage(center, 3);
        RecruitEntity r = TestServer.joinRecruit(center.m_7918_(0, 0, 3));
        TestServer.ticks(40);
        TestServer.release(center);
        TestServer.command("tp 0 -60 0");
        // This value is read after the player has left and compared after 20 ticks: if it is
        // unchanged, the recruit was not ticked.
        int ticked = r.f_19797_;
        TestServer.ticks(20);
        assertFalse(level.m_143340_(center), "187 chunks from the player");
        assertEquals(ticked, r.f_19797_, "its entities do not tick");
        String listed = String.join("\n", TestServer.command("vrvillages"));
        assertTrue(listed.contains("OFFLINE: no player within simulation distance"), listed);
        TestServer.command("tp 3000 -60 2990");
        // Two ticks after the player returns, the chunk ticks again and the value has moved on.
        TestServer.ticks(2);
        assertTrue(level.m_143340_(center));
        assertTrue(r.f_19797_ > ticked);
        TestServer.command("tp 0 -60 0");
    }

    /** What the test sees of one entity and its chunk leaving and coming back. */
    public static class Seen {
        /**
         * Records events in the order they fire. Each handler filters on the one entity (by
         * identity) or the one chunk (by equality), so events for other entities and chunks are
         * ignored.
         */
        final java.util.List<String> events = new java.util.ArrayList<>();
        net.minecraft.world.entity.Entity entity;
        net.minecraft.world.level.ChunkPos chunk;

        @SubscribeEvent public void left(EntityLeaveLevelEvent e) { if (e.getEntity() == entity) events.add("left " + entity.m_146911_()); }
        @SubscribeEvent public void joined(EntityJoinLevelEvent e) { if (e.getEntity() == entity) events.add("joined " + e.loadedFromDisk()); }
        @SubscribeEvent public void unloaded(ChunkEvent.Unload e) { if (e.getChunk().m_7697_().equals(chunk)) events.add("chunk unloaded"); }
        @SubscribeEvent public void loaded(ChunkEvent.Load e) { if (e.getChunk().m_7697_().equals(chunk)) events.add("chunk loaded"); }
    }

    @Test
    void anEntityLeavesTheLevelWithItsChunkAndComesBackWithIt() {
        TestServer.command("tp 5000 -60 5000");
        Seen seen = new Seen();
        seen.entity = TestServer.joinRecruit(new BlockPos(5000, -60, 5003));
        seen.chunk = seen.entity.m_146902_();
        TestServer.ticks(1);
        // Registered only after the recruit has joined and ticked once, so its first join is not
        // recorded.
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(seen);
        TestServer.command("tp 0 -60 0");
        TestServer.ticks(1);
        assertNull(level.m_8791_(seen.entity.m_20148_()), "unloaded with its chunk");
        assertEquals(0, level.m_45976_(RecruitEntity.class, seen.entity.m_20191_()).size());
        // The entity leaves before its chunk unloads, and the reason is recorded by its name.
        assertEquals(java.util.List.of("left UNLOADED_TO_CHUNK", "chunk unloaded"), seen.events);
        TestServer.command("tp 5000 -60 5000");
        TestServer.ticks(1);
        assertSame(seen.entity, level.m_8791_(seen.entity.m_20148_()), "back with its chunk");
        // On return, the chunk loads first, then the same entity instance joins with
        // loadedFromDisk true.
        assertEquals(java.util.List.of("left UNLOADED_TO_CHUNK", "chunk unloaded", "chunk loaded", "joined true"), seen.events);
        TestServer.command("tp 0 -60 0");
    }

    @Test
    void aBodySummonedInTheAirFallsAndTakesItsFall() {
        String summoned = String.join("\n", TestServer.command("summon minecraft:cow 6 -50 6"));
        // The summon output carries the entity id as "(id N)", and the regex picks up N to look
        // the cow up.
        java.util.regex.Matcher id = java.util.regex.Pattern.compile("\\(id (\\d+)\\)").matcher(summoned);
        assertTrue(id.find(), summoned);
        net.minecraft.world.entity.LivingEntity cow = (net.minecraft.world.entity.LivingEntity) level.m_6815_(Integer.parseInt(id.group(1)));
        float health = cow.m_21223_();
        TestServer.ticks(30);
        assertEquals(-60.0, cow.m_20186_(), 1e-9, "lands on the grass");
        // Summoned at -50, it lands at -60, ten blocks down; 10 - 3 = 7 points of damage.
        assertEquals(health - 7.0F, cow.m_21223_(), 0.01F, "ten blocks down: the fall beyond three hurts");
    }

    @Test
    void theVanillaTagsHoldTheirBlocksAndItems() {
        assertTrue(String.join("\n", TestServer.command("give @s minecraft:oak_log")).contains("Gave 1"));
        ItemStack planks = new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft", "oak_planks")));
        ItemStack log = new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft", "oak_log")));
        assertEquals(ResourceFamily.WOOD, ProductionYields.classify(planks).family);
        // Both items sort into the wood family; a log counts 4 units per item.
        assertEquals(4, ProductionYields.classify(log).unitsPerItem, "a log counts four wood");
        TestServer.command("setblock 20 -60 20 minecraft:blue_bed");
        assertTrue(RecruitSleep.isBed(level, new BlockPos(20, -60, 20)));
    }

    @Test
    void aBedSetIsAHomeUntilItIsBroken() {
        BlockPos center = new BlockPos(-40, -60, -40);
        TestServer.command("setblock -44 -60 -40 minecraft:red_bed");
        TestServer.command("setblock -36 -60 -40 minecraft:white_bed");
        // Beds at x -44 and -36 lie 4 blocks either side of the center at -40, so both are found.
        assertEquals(2, PopulationCap.ownedBeds(level, center, 16, 10).size());
        TestServer.command("setblock -44 -60 -40 minecraft:air");
        // Once the bed at -44 is replaced by air, only the bed at -36 remains in the list.
        assertEquals(java.util.List.of(new BlockPos(-36, -60, -40)), PopulationCap.ownedBeds(level, center, 16, 10));
    }

    @Test
    void aPlayerWhoDiesIsOfferedToRespawnOnReveAndItsButtonTakesHimThere() {
        TestServer.command("vrnamedex unlockall"); // the Name Dex complete: Reve comes to his side
        // Unlocking everything sets things going that need ticks before the death, so the test
        // waits 40 ticks.
        TestServer.ticks(40);
        TestServer.command("tp 80 -60 80");
        TestServer.ticks(20);
        String death = String.join("\n", TestServer.command("kill @s"));
        // The death output must offer the respawn button, while the default respawn still puts the
        // player away from 80 -60 80.
        assertTrue(death.contains("[Respawn on Reve]"), death);
        assertTrue(TestServer.player().m_20275_(80.5, -60, 80.5) > 50 * 50, "respawned at the world spawn");
        net.minecraft.server.Main.input("click [Respawn on Reve]");
        // Pressing the button moves the player close to the spot where it died.
        assertTrue(TestServer.player().m_20275_(80.5, -60, 80.5) < 4 * 4, "beside Reve");
        TestServer.command("tp 0 -60 0");
    }
}
