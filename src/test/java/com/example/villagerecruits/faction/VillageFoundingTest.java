/*
 * Founds villages as a player does, from launcher input and with a founding block, then checks the
 * placed centre, its faction and recruits and the vrvillages report. It also checks the founding
 * block's limits: no second block inside a village, and no breaking of the centre by someone other
 * than the faction leader. Both tests share one level and player, filled once before them.
 */
package com.example.villagerecruits.faction;

import static org.junit.jupiter.api.Assertions.*;

import com.example.villagerecruits.ModItems;
import com.example.villagerecruits.TestServer;
import com.talhanation.recruits.init.ModBlocks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A village founded from the launcher's input as a player founds one, and the rules its founding block and centre keep. */
class VillageFoundingTest {
    static ServerLevel level;
    static ServerPlayer player;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        level = TestServer.overworld();
        player = TestServer.player();
    }

    @Test
    void theFoundingBlockUsedOnTheGroundFoundsAVillageOfTheRecruitsSummonedBesideIt() {
        BlockPos center = new BlockPos(300, -60, 300);
        Main.input("/tp 300 -60 295"); // the player founds it where he stands
        Main.input("/give @s village_recruits:village_founding_block");
        assertEquals(ModItems.VILLAGE_FOUNDING_BLOCK.get(), player.m_21205_().m_41720_(), "given into the main hand");
        // Used on the ground at y -61, the block is placed one above, at the centre's y -60.
        Main.input("use 300 -61 300");
        assertEquals(ModBlocks.RECRUIT_BLOCK.get(), level.m_8055_(center).m_60734_(), "placed on the grass it was used on");
        assertTrue(player.m_21205_().m_41619_(), "used up");
        for (int i = 0; i < 3; i++) Main.input("/summon recruits:recruit " + (302 + i) + " -60 300");
        Main.input("tick 20");

        VillageFaction village = VillageFactionManager.getFactionOwningNearestCenter(level, center);
        assertNotNull(village);
        assertEquals(center, village.center);
        // All three recruits summoned at x 302 to 304 belong to the new village.
        assertEquals(3, village.recruits.size());
        List<String> report = TestServer.command("vrvillages");
        assertTrue(String.join("\n", report).contains("ONLINE \u00a7f300_-60_300"), String.join("\n", report));
        // Moves the player away so the next test does not start standing in this village.
        Main.input("/tp 0 -60 0");
    }

    @Test
    void aSecondFoundingBlockInsideAVillageIsTakenBackAndAStrangerCannotBreakItsCentre() {
        BlockPos center = new BlockPos(600, -60, 300);
        VillageFaction village = TestServer.foundVillage(center, 2);
        Main.input("/give @s village_recruits:village_founding_block");
        // 604, 304 is 4 blocks from the centre on both x and z, well inside the village.
        Main.input("use 604 -61 304");
        assertTrue(level.m_8055_(new BlockPos(604, -60, 304)).m_60795_(), "no second centre inside the village");
        assertEquals(ModItems.VILLAGE_FOUNDING_BLOCK.get(), player.m_21205_().m_41720_(), "the block is given back");

        Main.input("break 600 -60 300");
        assertEquals(ModBlocks.RECRUIT_BLOCK.get(), level.m_8055_(center).m_60734_(), "the centre stands");
        // The refusal is reported as a chat line, read from the ticks output.
        assertTrue(String.join("\n", TestServer.ticks(0)).contains("only the faction leader can break it"));
        assertEquals(village, VillageFactionManager.getFactionOwningNearestCenter(level, center));
        // Empties the inventory, which still holds the founding block that was given back.
        player.m_150109_().m_6211_();
    }
}
