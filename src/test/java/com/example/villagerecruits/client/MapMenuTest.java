/*
 * Sets up a player-owned village through the Recruits API: a maplanders faction led by the test
 * player, a one-chunk claim centred on CENTER, a recruit block there, and a recruit joining beside
 * it, which founds the village. The test opens the world map, clicks the claim and uses each of
 * the three village entries in its context menu. They teleport the player to the village, open the
 * leader panel and from it the faction armory and back, and enter the map's village command mode.
 */
package com.example.villagerecruits.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.client.leader.LeaderPanelScreen;
import com.example.villagerecruits.data.VillageFoundingData;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.recruits.ClaimEvents;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.client.gui.worldmap.WorldMapScreen;
import com.talhanation.recruits.init.ModBlocks;
import com.talhanation.recruits.world.RecruitsClaim;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The world map's context menu on the player's own claim offers the mod's three entries, and each acts; the
 * leader reaches the faction armory from the leader panel.
 */
class MapMenuTest {
    /**
     * The village centre, at x 184 and z 8, lies in chunk 11, 0, the single chunk that is claimed.
     */
    static final BlockPos CENTER = new BlockPos(184, 64, 8);
    static ServerPlayer player;

    @BeforeAll
    static void playerVillage() throws Exception {
        TestServer.start();
        ServerLevel level = TestServer.overworld();
        player = TestServer.player();
        // The player's own faction and its claim, made through Recruits; a recruit joining founds the village.
        FactionEvents.recruitsFactionManager.addTeam("maplanders", "Maplanders", player.m_20148_(), "Player",
                new CompoundTag(), (byte) 1, ChatFormatting.BLUE);
        // Puts the player on the scoreboard team named maplanders, the same id the Recruits
        // faction was added under.
        level.m_6188_().m_6546_(player.m_6302_(), level.m_6188_().m_83492_("maplanders"));
        RecruitsClaim claim = new RecruitsClaim("Maplanders", FactionEvents.recruitsFactionManager.getFactionByStringID("maplanders"));
        claim.setCenter(new ChunkPos(CENTER));
        claim.addChunk(new ChunkPos(CENTER));
        ClaimEvents.recruitsClaimManager.addOrUpdateClaim(level, claim);
        // The recruit block's default state is placed at the centre, and that position is
        // authorised in the founding data, before a recruit joins two blocks along +x.
        level.m_46597_(CENTER, ModBlocks.RECRUIT_BLOCK.get().m_49966_());
        VillageFoundingData.get(level).authorize(CENTER);
        TestServer.joinRecruit(CENTER.m_7918_(2, 0, 0));
        assertNotNull(VillageFactionManager.getFaction("maplanders").center, "player village founded");
        TestServer.ticks(20);
    }

    /** Clicks the claim's centre on the open map, which is centred on the player at one pixel a block. */
    private static void clickTheClaim() {
        var map = Minecraft.m_91087_().f_91080_;
        var me = Minecraft.m_91087_().f_91074_;
        // With the player at x 300.5, z 8.5 on a 480 by 270 screen, the click lands at 240 + 184 +
        // 0.5 - 300.5 = 124 across and 135 + 8 + 0.5 - 8.5 = 135 down.
        Main.input("click " + (int) (map.f_96543_ / 2.0 + CENTER.m_123341_() + 0.5 - me.m_20185_())
                + " " + (int) (map.f_96544_ / 2.0 + CENTER.m_123343_() + 0.5 - me.m_20189_()));
    }

    private static List<String> labels() {
        // Only widgets whose f_93623_ flag is set are listed.
        return Minecraft.m_91087_().f_91080_.m_6702_().stream().filter(c -> c instanceof AbstractWidget w && w.f_93623_)
                .map(c -> ((AbstractWidget) c).m_6035_().getString()).toList();
    }

    @Test
    void theMapMenuTeleportsOpensTheLeaderAndTheArmoryAndStartsVillageCommands() {
        // Places the player 116 blocks along +x from the centre, so the claim is clicked away from
        // the map's middle and the teleport has a distance to cover.
        player.m_6034_(300.5, 64, 8.5);
        Main.input("key map_screen");
        clickTheClaim();
        assertTrue(labels().containsAll(List.of("Teleport to village", "Village leader", "Village commands")), labels().toString());

        Main.input("click Teleport to village");
        BlockPos at = player.m_20183_();
        // Being within 16 blocks on each axis counts as arrived, so the teleport does not have to
        // land on the centre itself.
        assertTrue(Math.abs(at.m_123341_() - CENTER.m_123341_()) < 16 && Math.abs(at.m_123343_() - CENTER.m_123343_()) < 16,
                "teleported to the village: " + at);

        Main.input("click Village leader");
        assertInstanceOf(LeaderPanelScreen.class, Minecraft.m_91087_().f_91080_);
        // One scroll step on the panel comes before the armory button is clicked.
        Main.input("scroll -1");
        Main.input("click Faction armory...");
        assertInstanceOf(FactionArmoryScreen.class, Minecraft.m_91087_().f_91080_);
        Main.input("click Back");
        assertInstanceOf(LeaderPanelScreen.class, Minecraft.m_91087_().f_91080_);

        Main.input("close");
        // The map is opened afresh and the claim clicked again to bring back the context menu for
        // the last entry.
        Main.input("key map_screen");
        clickTheClaim();
        Main.input("click Village commands");
        assertInstanceOf(WorldMapScreen.class, Minecraft.m_91087_().f_91080_);
        assertTrue(VRMapInteraction.interactiveMode, "the village command menu is open on the map");
    }
}
