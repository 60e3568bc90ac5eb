/*
 * Tests diplomacy rules on one shared server whose state carries across tests: a player faction pf
 * led by the test player and an AI village village_ai, both set up once in start. Relations are
 * changed through the base mod's manager or VRDiplomacy, then a tick is run so the mod's reactions
 * apply before the assertions: mutual war, undoing deals with a faction holding no village, and
 * refusing peace after a recorded attack. Offers to the player are answered by number through the
 * vr_diplomacy command, and the lock and reward managers are checked with explicit tick values.
 */
package com.example.villagerecruits.diplomacy;

import static org.junit.jupiter.api.Assertions.*;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsDiplomacyManager;
import com.talhanation.recruits.world.RecruitsDiplomacyManager.DiplomacyStatus;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Player diplomacy (offers, /vr_diplomacy, initiator), the wartime peace lock, attack locks and assault rewards. */
class DiplomacyTest {
    /**
     * Static and set once, so every test works on the same level, player and manager.
     */
    static ServerLevel level;
    static ServerPlayer player;
    static RecruitsDiplomacyManager diplo;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        level = TestServer.overworld();
        player = TestServer.player();
        diplo = FactionEvents.recruitsDiplomacyManager;
        // A player faction "pf" led by the player, and an AI village "village_ai" with a centre.
        FactionEvents.recruitsFactionManager.addTeam("pf", "Player Folk", player.m_20148_(), player.m_6302_(), null, (byte) 0, null);
        level.m_6188_().m_6546_(player.m_6302_(), level.m_6188_().m_83492_("pf"));
        // Giving both factions a centre sets them apart from village_ghost, which the war test
        // uses without one.
        VillageFactionManager.getOrCreate("pf").center = new BlockPos(500, 64, 500);
        VillageFactionManager.getOrCreate("village_ai").center = new BlockPos(-500, 64, -500);
    }

    @Test
    void offerToThePlayerLeaderIsAnsweredThroughVrDiplomacy() {
        // Clears open offers before this test makes its own, numbered 1 and 2 below.
        PlayerDiplomacyConsent.clearAll();
        // Starting neutral both ways makes the alliance offer a real change.
        VRDiplomacy.setSymmetric(diplo, "pf", "village_ai", DiplomacyStatus.NEUTRAL, level);

        // The AI wants an alliance: the player faction is asked, nothing changes yet.
        assertTrue(PlayerDiplomacyConsent.interceptPair(level, "village_ai", "pf", DiplomacyStatus.ALLY));
        assertFalse(PlayerDiplomacyConsent.interceptPair(level, "village_ai", "pf", DiplomacyStatus.ENEMY), "AI war is never gated");
        // One tick is enough for the offer's message to reach the leader.
        List<String> offered = TestServer.ticks(1);
        assertTrue(offered.stream().anyMatch(l -> l.contains("offers you an ALLIANCE") && l.contains("[ACCEPT]")), offered.toString());
        assertEquals(DiplomacyStatus.NEUTRAL, diplo.getRelation("pf", "village_ai"));

        // No offer 99 exists, so the command only reports that it is no longer open.
        assertTrue(TestServer.command("vr_diplomacy accept 99").stream().anyMatch(l -> l.contains("no longer open")));
        TestServer.command("vr_diplomacy accept 1");
        assertEquals(DiplomacyStatus.ALLY, diplo.getRelation("pf", "village_ai"));
        assertEquals(DiplomacyStatus.ALLY, diplo.getRelation("village_ai", "pf"));
        // Once accepted, offer 1 is closed, so refusing it gives the same answer as the unknown
        // number.
        assertTrue(TestServer.command("vr_diplomacy refuse 1").stream().anyMatch(l -> l.contains("no longer open")));

        // An unanswered offer lapses, and the leader is told.
        VRConfig.COMMON.PLAYER_DIPLOMACY_OFFER_TICKS.set(200);
        // The second offer, number 2; with the offer time cut to 200 ticks, 260 ticks are enough
        // for it to lapse.
        PlayerDiplomacyConsent.offer(level, "village_ai", "pf", DiplomacyStatus.NEUTRAL);
        assertTrue(TestServer.ticks(260).stream().anyMatch(l -> l.contains("has lapsed")));
        assertTrue(TestServer.command("vr_diplomacy accept 2").stream().anyMatch(l -> l.contains("no longer open")));
    }

    @Test
    void playerWarIsMutualAndDealingWithAGhostIsUndone() {
        // Reset first, because earlier tests on this shared server may have left the pair allied.
        VRDiplomacy.setSymmetric(diplo, "pf", "village_ai", DiplomacyStatus.NEUTRAL, level);
        // The player declares war from the base mod's screen: one write, made mutual.
        diplo.setRelation("pf", "village_ai", DiplomacyStatus.ENEMY, level);
        // A single write in one direction; after one tick the reverse relation must match.
        TestServer.ticks(1);
        assertEquals(DiplomacyStatus.ENEMY, diplo.getRelation("village_ai", "pf"));

        // A faction with no village is not dealt with.
        diplo.setRelation("pf", "village_ghost", DiplomacyStatus.ALLY, level);
        List<String> lines = TestServer.ticks(1);
        // The alliance write is reverted to neutral on the next tick and a message reports that
        // the faction holds no village.
        assertEquals(DiplomacyStatus.NEUTRAL, diplo.getRelation("pf", "village_ghost"));
        assertTrue(lines.stream().anyMatch(l -> l.contains("holds no village")), lines.toString());
    }

    @Test
    void noPeaceWhileTheAssaultIsFresh() {
        VillageFactionManager.getOrCreate("village_b").center = new BlockPos(800, 64, 800);
        VillageFactionManager.getOrCreate("village_c").center = new BlockPos(-800, 64, 800);
        VRDiplomacy.setSymmetric(diplo, "village_b", "village_c", DiplomacyStatus.ENEMY, level);
        // The attack is recorded at the current tick, so the peace written next falls inside the
        // lock and is undone on the next tick.
        AssaultManager.recordAttack("village_b", "village_c", level.m_46467_());
        diplo.setRelation("village_b", "village_c", DiplomacyStatus.NEUTRAL, level);
        TestServer.ticks(1);
        assertEquals(DiplomacyStatus.ENEMY, diplo.getRelation("village_b", "village_c"));
    }

    @Test
    void attackLockKeepsOthersOutUntilItLapses() {
        BlockPos c = new BlockPos(100, 64, 100);
        // A fixed tick of 1000 rather than the level clock keeps the lock ages exact.
        long now = 1000;
        AttackLockManager.lock(c, "village_x", now);
        // The lock is already held by village_x, so this call leaves it with village_x.
        AttackLockManager.lockIfFree(c, "village_y", now);
        assertTrue(AttackLockManager.isContestedByOther(level, c, "village_y", now));
        assertFalse(AttackLockManager.isContestedByOther(level, c, "village_x", now));
        long ttl = VRConfig.COMMON.ATTACK_TARGET_LOCK_TICKS.get();
        // lockLeft counts down from the configured time: 10 ticks in, ttl - 10 remain; at exactly
        // ttl it is 0 and village_y is no longer kept out.
        assertEquals(ttl - 10, AttackLockManager.lockLeft(c, "village_y", now + 10));
        assertEquals(0, AttackLockManager.lockLeft(c, "village_y", now + ttl));
        assertFalse(AttackLockManager.isContestedByOther(level, c, "village_y", now + ttl));
    }

    @Test
    void assaultRewardPaysOnlyTheWinningSide() {
        BlockPos won = new BlockPos(2000, 64, 0), lost = new BlockPos(3000, 64, 0);
        long now = level.m_46467_();
        // Both positions are registered for pf with 3 defenders, so a win should pay 3 times the
        // per-defender reward.
        AssaultRewardManager.register(won, "pf", Set.of(player.m_20148_()), 3, now);
        AssaultRewardManager.register(lost, "pf", Set.of(player.m_20148_()), 3, now);
        int before = emeralds();
        // Conquest by a different faction pays pf nothing.
        AssaultRewardManager.onConquer(level, "village_other", lost);
        assertEquals(before, emeralds());
        AssaultRewardManager.onConquer(level, "pf", won);
        assertEquals(before + 3 * VRConfig.COMMON.ASSAULT_REWARD_PER_DEFENDER.get(), emeralds());
        AssaultRewardManager.onConquer(level, "pf", won); // paid once
        assertEquals(before + 3 * VRConfig.COMMON.ASSAULT_REWARD_PER_DEFENDER.get(), emeralds());
    }

    /**
     * Sums the counts of every stack of the checked item across the inventory list the method
     * reads.
     */
    private static int emeralds() {
        int n = 0;
        for (ItemStack s : player.m_150109_().f_35974_) if (s.m_150930_(Items.f_42616_)) n += s.m_41613_();
        return n;
    }
}
