/*
 * Tests village-faction rules on the shared test server: how nearby centres group into one
 * village, per-centre member permissions and their saved form, what happens to a player faction
 * that loses its last village, when a member of an AI village may break blocks, and the collision
 * rule kept on faction teams. level and player are filled once before all tests and are read both
 * by the tests and by breakAt. Each config change is undone in a finally block.
 */
package com.example.villagerecruits.faction;

import static org.junit.jupiter.api.Assertions.*;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.contracts.FactionReputation;
import com.example.villagerecruits.contracts.RepReason;
import com.example.villagerecruits.data.VillageFoundingData;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.entities.RecruitEntity;
import com.talhanation.recruits.init.ModBlocks;
import com.talhanation.recruits.init.ModEntityTypes;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Team;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.level.BlockEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Village centre clusters, member permissions (granted, or earned by standing in an AI village), exile of a player faction, team collision. */
class FactionTest {
    /**
     * Set in start before any test runs; breakAt relies on both fields.
     */
    static ServerLevel level;
    static ServerPlayer player;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        level = TestServer.overworld();
        player = TestServer.player();
    }

    @Test
    void nearbyCentresOfOneFactionAreOneVillageSpokenForByTheMainCentre() {
        VillageFaction f = VillageFactionManager.getOrCreate("village_cl");
        int r = VillageCenterCluster.sameVillageRadius();
        BlockPos main = new BlockPos(0, 64, 4000);
        // With radius r, near is r-1 from main and chained is 2r-2 from main: too far from main by
        // itself, but within r of near. far is 3r away and joins no one.
        BlockPos near = main.m_7918_(r - 1, 0, 0);
        BlockPos chained = near.m_7918_(r - 1, 0, 0);
        BlockPos far = main.m_7918_(0, 0, 3 * r);
        f.center = main;
        f.additionalCenters.addAll(List.of(far, chained, near));
        // The village of chained is main, near and chained (3 centres), found by following links
        // from centre to centre; far is left out.
        assertEquals(3, VillageCenterCluster.centersOfVillage(f, chained).size(), "chained through the near centre");
        assertEquals(main, VillageCenterCluster.primaryFor(f, chained));
        assertFalse(VillageCenterCluster.isPrimary(f, near));
        assertTrue(VillageCenterCluster.isPrimary(f, far), "a lone centre is its own village");
        // With a radius of 0 no centre joins another, so near becomes its own primary. The radius
        // is restored in finally.
        VRConfig.COMMON.SAME_VILLAGE_RADIUS.set(0);
        try {
            assertTrue(VillageCenterCluster.isPrimary(f, near));
        } finally {
            VRConfig.COMMON.SAME_VILLAGE_RADIUS.set(r);
        }
    }

    @Test
    void permissionsAreGrantedPerCentreAndSurviveSaveAndLoad() {
        UUID member = UUID.randomUUID();
        BlockPos c = new BlockPos(320, 64, 320);
        long key = VillageFaction.centerKey(c);
        assertFalse(PlayerVillagePermissions.isBreakGranted(level, "pf_perm", key, member), "nothing until granted");
        PlayerVillagePermissions.setBreakGranted(level, "pf_perm", c, member, true);
        PlayerVillagePermissions.setChestGranted(level, "pf_perm", c, member, true);
        // Granting and then revoking the chest right leaves no chest grant at all, which is why
        // the saved Chest list below is empty.
        PlayerVillagePermissions.setChestGranted(level, "pf_perm", c, member, false);
        assertTrue(PlayerVillagePermissions.isBreakGranted(level, "pf_perm", key, member));
        // Grants are keyed by centre, so the same member has no break right at another centre.
        assertFalse(PlayerVillagePermissions.isBreakGranted(level, "pf_perm", VillageFaction.centerKey(new BlockPos(0, 64, 0)), member));
        assertFalse(PlayerVillagePermissions.isChestGranted(level, "pf_perm", key, member));

        PlayerVillagePermissions data = level.m_8895_().m_164861_(PlayerVillagePermissions::load, PlayerVillagePermissions::new,
                "villagerecruits_village_permissions");
        // The stored data is saved to a tag, loaded into a copy and saved again, so the checks
        // below read what load reconstructed. List type 10 is the NBT compound tag.
        PlayerVillagePermissions copy = PlayerVillagePermissions.load(data.m_7176_(new CompoundTag()));
        CompoundTag saved = copy.m_7176_(new CompoundTag());
        assertEquals(1, saved.m_128437_("Break", 10).size());
        assertEquals(0, saved.m_128437_("Chest", 10).size());
        assertEquals(member, saved.m_128437_("Break", 10).m_128728_(0).m_128342_("Player"));
    }

    @Test
    void playerFactionLosingItsLastVillageGoesIntoExileOrIsDissolved() {
        var board = level.m_6188_();
        // The player joins the pf_ex scoreboard team, and the Recruits faction is registered with
        // him as leader.
        board.m_6546_(player.m_6302_(), board.m_83492_("pf_ex"));
        FactionEvents.recruitsFactionManager.addTeam("pf_ex", "Exiles", player.m_20148_(), player.m_6302_(), null, (byte) 0, null);
        VillageFaction f = VillageFactionManager.getOrCreate("pf_ex");
        f.center = new BlockPos(9000, 64, 9000);
        PlayerFactionExile.onVillageLost(level, f, "village_win");
        // While the faction still has a centre, losing a village neither exiles it nor removes it.
        assertNotNull(FactionEvents.recruitsFactionManager.getFactionByStringID("pf_ex"), "still holds a village");

        f.center = null;
        // Drains earlier output so only this call's lines are searched for EXILE.
        TestServer.ticks(0);
        PlayerFactionExile.onVillageLost(level, f, "village_win");
        assertTrue(TestServer.ticks(0).stream().anyMatch(l -> l.contains("EXILE")));
        assertNotNull(FactionEvents.recruitsFactionManager.getFactionByStringID("pf_ex"));

        // With survival turned off, the same loss dissolves the faction, removes it from the
        // Recruits manager and leaves the player without a team. The flag is set back to true in
        // finally.
        VRConfig.COMMON.PLAYER_FACTION_SURVIVES_LAST_VILLAGE.set(false);
        try {
            PlayerFactionExile.onVillageLost(level, f, "village_win");
            assertTrue(TestServer.ticks(0).stream().anyMatch(l -> l.contains("dissolved")));
            assertNull(FactionEvents.recruitsFactionManager.getFactionByStringID("pf_ex"));
            assertNull(player.m_5647_(), "the member is factionless");
        } finally {
            VRConfig.COMMON.PLAYER_FACTION_SURVIVES_LAST_VILLAGE.set(true);
        }
    }

    @Test
    void aMemberOfAnAiVillageBuildsOnceHisStandingIsHighEnough() {
        BlockPos center = new BlockPos(-6000, 64, 6000), wall = center.m_7918_(5, 0, 3);
        // The wall is offset 5 and 3 blocks from the centre of this AI village, and the player is
        // put on its team.
        VillageFaction f = TestServer.foundVillage(center, 1);
        level.m_46597_(wall, Blocks.f_50069_.m_49966_());
        level.m_6188_().m_6546_(player.m_6302_(), level.m_6188_().m_83489_(f.id));
        try {
            assertTrue(breakAt(wall).isCanceled(), "a new member may not build");
            // Adds exactly the configured minimum reputation, after which the same break is no
            // longer cancelled.
            FactionReputation.add(level, player.m_20148_(), f.id, VRConfig.COMMON.AI_MEMBER_TRUST_MIN_REPUTATION.get(),
                    RepReason.CONTRACT_DONE);
            assertFalse(breakAt(wall).isCanceled(), "standing opens building");
            VRConfig.COMMON.AI_MEMBER_TRUST_ENABLED.set(false);
            assertTrue(breakAt(wall).isCanceled(), "trust off: nobody to grant it");
        } finally {
            // Undoes the trust flag, the team membership and the standing (by taking away 1000) so
            // later tests see a stranger again.
            VRConfig.COMMON.AI_MEMBER_TRUST_ENABLED.set(true);
            level.m_6188_().m_83495_(player.m_6302_());
            FactionReputation.add(level, player.m_20148_(), f.id, -1000, RepReason.CONTRACT_ABANDONED);
        }
    }

    /**
     * Builds a break event for the player with the block's current state and posts it. The event
     * is returned so the caller can read whether a subscriber cancelled it, which means the break
     * was refused.
     */
    static BlockEvent.BreakEvent breakAt(BlockPos pos) {
        BlockEvent.BreakEvent e = new BlockEvent.BreakEvent(level, pos, level.m_8055_(pos), player);
        MinecraftForge.EVENT_BUS.post(e);
        return e;
    }

    @Test
    void factionTeamsPushOnlyOtherTeamsAgain() {
        VillageFactionManager.getOrCreate("village_push");
        PlayerTeam team = level.m_6188_().m_83492_("village_push");
        // The team is set to ALWAYS, and within 100 ticks the mod must have put it back to
        // PUSH_OTHER_TEAMS.
        team.m_83344_(Team.CollisionRule.ALWAYS);
        TestServer.ticks(100);
        assertEquals(Team.CollisionRule.PUSH_OTHER_TEAMS, team.m_7156_());
    }
}
