/*
 * Tests, on a live test server, how the mod's village claims meet player claims and Recruits
 * sieges. The setup founds one AI village the mod's way: it places the recruit block, authorizes
 * founding there and lets a recruit join. It also creates a player faction "pf", led by the test
 * player, and sets it at war with the village. One test checks that a player claim too close to
 * the village is cancelled and refunded while a distant one is kept. Another holds a Recruits
 * claim siege while the village's own abstract siege still has defenders. The last moves a player
 * who logs in inside his conquered claim out to open ground.
 */
package com.example.villagerecruits.claim;

import static org.junit.jupiter.api.Assertions.*;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.battles.Battle;
import com.example.villagerecruits.battles.BattleManager;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.VillageFoundingData;
import com.example.villagerecruits.diplomacy.VRDiplomacy;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.recruits.ClaimEvents;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.entities.RecruitEntity;
import com.talhanation.recruits.init.ModBlocks;
import com.talhanation.recruits.init.ModEntityTypes;
import com.talhanation.recruits.world.RecruitsClaim;
import com.talhanation.recruits.world.RecruitsDiplomacyManager.DiplomacyStatus;
import com.talhanation.recruits.world.RecruitsPlayerInfo;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** An AI village founded the mod's way, and a player faction "pf" led by the player, at war with it. */
class ClaimTest {
    static final BlockPos VILLAGE = new BlockPos(5000, 64, 5000);
    static ServerLevel level;
    static ServerPlayer player;
    static VillageFaction village;

    @BeforeAll
    static void villageAndPlayerFaction() throws Exception {
        TestServer.start();
        level = TestServer.overworld();
        player = TestServer.player();
        // Founding follows the mod's path in order: the recruit block is set, founding is
        // authorized at its position, then a recruit is added two blocks east.
        level.m_46597_(VILLAGE, ModBlocks.RECRUIT_BLOCK.get().m_49966_());
        VillageFoundingData.get(level).authorize(VILLAGE);
        RecruitEntity r = ModEntityTypes.RECRUIT.get().m_20615_(level);
        r.m_6034_(VILLAGE.m_123341_() + 2.5, 64, VILLAGE.m_123343_() + 0.5);
        level.m_7967_(r);
        // The village is looked up as the faction owning the centre nearest VILLAGE.
        village = VillageFactionManager.getFactionOwningNearestCenter(level, VILLAGE);

        FactionEvents.recruitsFactionManager.addTeam("pf", "Pf", player.m_20148_(), "Player",
                new CompoundTag(), (byte) 1, ChatFormatting.BLUE);
        // Puts the player on the scoreboard team "pf", so he counts as a member of the player
        // faction.
        level.m_6188_().m_6546_(player.m_6302_(), level.m_6188_().m_83492_("pf"));
        VRDiplomacy.setSymmetric(FactionEvents.recruitsDiplomacyManager, "pf", village.id, DiplomacyStatus.ENEMY, level);
        // One tick lets the server handle the joins and the war before any test runs.
        TestServer.ticks(1);
    }

    /**
     * Builds a one-chunk claim for "pf" centred on the chunk of the given position, with the test
     * player as its claimer. It is stored through Recruits' own claim manager, so anything
     * reacting to new claims sees it on the next tick.
     */
    static RecruitsClaim pfClaim(BlockPos at) {
        RecruitsClaim claim = new RecruitsClaim("Pf", FactionEvents.recruitsFactionManager.getFactionByStringID("pf"));
        claim.setPlayer(new RecruitsPlayerInfo(player.m_20148_(), "Player"));
        claim.setCenter(new ChunkPos(at));
        claim.addChunk(new ChunkPos(at));
        ClaimEvents.recruitsClaimManager.addOrUpdateClaim(level, claim);
        return claim;
    }

    @Test
    void playerClaimTooCloseToAVillageIsCancelledAndRefunded() {
        int dist = VRConfig.COMMON.PLAYER_CLAIM_VILLAGE_MIN_DISTANCE.get();
        // The minimum must exceed 40 so that the near claim, at dist - 30, still lies well east of
        // the village. If dist were 200, the near claim would sit 170 blocks east and the far one
        // 300.
        assertTrue(dist > 40);
        // Counts the item that the creation cost is paid in, so the refund shows up as a larger
        // count.
        int before = player.m_150109_().m_18947_(Items.f_42616_);
        RecruitsClaim near = pfClaim(VILLAGE.m_7918_(dist - 30, 0, 0));
        // The cancellation and its chat message come one tick after the claim is added. ticks
        // returns the lines told during that tick.
        String told = String.join("\n", TestServer.ticks(1));
        assertFalse(ClaimEvents.recruitsClaimManager.getAllClaims().contains(near), "cancelled");
        // The message must name the village's x and z.
        assertTrue(told.contains("too close to a village") && told.contains(VILLAGE.m_123341_() + ", " + VILLAGE.m_123343_()), told);
        assertTrue(player.m_150109_().m_18947_(Items.f_42616_) > before, "creation cost refunded");

        RecruitsClaim far = pfClaim(VILLAGE.m_7918_(dist + 100, 0, 0));
        assertTrue(ClaimEvents.recruitsClaimManager.getAllClaims().contains(far), "far enough is kept");
    }

    @Test
    void claimSiegeIsHeldWhileTheVillagesOwnSiegeHasDefendersStanding() {
        // A village at war lays the mod's siege on this one, whose men it raises out of its group; the siege stages on.
        BlockPos home = VILLAGE.m_7918_(-3000, 0, 0);
        // The attacking village is founded 3000 blocks west, with two recruits.
        VillageFaction attacker = TestServer.foundVillage(home, 2);
        VRDiplomacy.setSymmetric(FactionEvents.recruitsDiplomacyManager, attacker.id, village.id, DiplomacyStatus.ENEMY, level);
        // The grace is far longer than the 400 ticks run below, so the siege stays in its staging
        // while the test runs. The value is not restored.
        VRConfig.COMMON.ABSTRACT_BATTLE_JOIN_GRACE_TICKS.set(100000);
        // Keeps the village loaded without a player nearby. It is released at the end of the test.
        TestServer.forceload(VILLAGE);
        TestServer.joinRecruit(VILLAGE.m_7918_(3, 0, 0));
        TestServer.joinRecruit(VILLAGE.m_7918_(4, 0, 0));
        TestServer.ticks(1);
        // Starts the abstract siege from the attacker's home on the village centre. Without
        // defenders standing, the next assertion fails.
        Battle siege = BattleManager.startAbstractSiege(level, attacker, home, village, VILLAGE, false, 0);
        assertTrue(siege != null && siege.defendersAlive > 0);
        // The player's soldier of "pf", at war with the village, stands in its claim: the Recruits siege of it runs.
        RecruitEntity enemy = ModEntityTypes.RECRUIT.get().m_20615_(level);
        enemy.m_6034_(VILLAGE.m_123341_() + 0.5, -60, VILLAGE.m_123343_() + 0.5);
        enemy.m_20331_(true);
        enemy.setOwnerUUID(java.util.Optional.of(player.m_20148_()));
        enemy.setIsOwned(true);
        level.m_7967_(enemy);
        // Adds the soldier to team "pf", so Recruits treats him as that faction's enemy standing
        // in the village claim.
        level.m_6188_().m_6546_(enemy.m_6302_(), level.m_6188_().m_83489_("pf"));
        RecruitsClaim claim = VillageClaimIntegration.getClaimAt(level, VILLAGE);
        TestServer.ticks(400);
        // After 400 ticks the claim siege must be active while the village's own siege is still
        // not over.
        assertTrue(ClaimEvents.recruitsClaimManager.getActiveSieges().contains(claim) && !siege.isOver());
        // Full claim health shows the claim siege did no damage while the village siege ran.
        assertEquals(claim.getMaxHealth(), claim.getHealth(), "the claim siege waits on the village's own");
        // Removes the soldier and releases the forceload, so later tests don't meet this siege.
        enemy.m_146870_();
        TestServer.release(VILLAGE);
    }

    @Test
    void playerLoggingInWhereHisClaimWasConqueredIsMovedOut() {
        // The player's claim is placed 3000 blocks south of the village, away from it.
        BlockPos home = VILLAGE.m_7918_(0, 0, 3000);
        RecruitsClaim claim = pfClaim(home);
        player.m_6034_(home.m_123341_() + 0.5, 64, home.m_123343_() + 0.5);
        // The order matters: the logout is posted before the claim changes hands, and the login
        // after, as if the claim was conquered while he was away.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        claim.setOwnerFaction(FactionEvents.recruitsFactionManager.getFactionByStringID(village.id));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));

        String told = String.join("\n", TestServer.ticks(1));
        assertTrue(told.contains("was conquered by") && told.contains("moved to open ground"), told);
        assertNotEquals(claim, VillageClaimIntegration.getClaimAt(level, player.m_20183_()), "out of the lost claim");
        // Compares the squared distance against 250 squared, which is 62500, so the player ends at
        // least 250 blocks from the claim centre.
        assertTrue(player.m_20183_().m_123331_(home) >= 250.0 * 250.0);
    }
}
