/*
 * Tests the village defend goal and the assault hunt goal on live recruits. Both goals are built
 * by hand, polled, started and ticked directly. The hire test instead goes through commands and
 * server ticks. The shared setup starts the server once and makes village_d and village_h enemies
 * in both directions, which the defend and hunt tests rely on.
 */
package com.example.villagerecruits.entities;

import static org.junit.jupiter.api.Assertions.*;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.diplomacy.VRDiplomacy;
import com.example.villagerecruits.entities.ai.HuntDefendersGoal;
import com.example.villagerecruits.entities.ai.VillageDefendGoal;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.RecruitEntity;
import com.talhanation.recruits.init.ModEntityTypes;
import com.talhanation.recruits.world.RecruitsDiplomacyManager.DiplomacyStatus;

import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The village defence goal (take an enemy in reach, else walk home when strayed), the assault hunt goal, and a hired
 *  man's follow order. */
class VillageGoalsTest {
    /**
     * Set once in start() and used by every test.
     */
    static ServerLevel level;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        level = TestServer.overworld();
        VRDiplomacy.setSymmetric(FactionEvents.recruitsDiplomacyManager, "village_d", "village_h", DiplomacyStatus.ENEMY, level);
    }

    static RecruitEntity recruit(String team, double x, double z) {
        RecruitEntity r = ModEntityTypes.RECRUIT.get().m_20615_(level);
        r.m_6034_(x, -60, z);
        level.m_7967_(r);
        var board = level.m_6188_();
        // Joins the named team if it exists; otherwise the team is created first.
        board.m_6546_(r.m_6302_(), board.m_83489_(team) != null ? board.m_83489_(team) : board.m_83492_(team));
        return r;
    }

    private static boolean canUse(net.minecraft.world.entity.ai.goal.Goal g) {
        // Returns on the first true out of up to 20 calls.
        for (int i = 0; i < 20; i++) if (g.m_8036_()) return true; // past the scan cooldown
        return false;
    }

    @Test
    void defenderTakesAnEnemyInReachElseGoesHome() {
        BlockPos home = new BlockPos(6000, -60, 6000);
        VillageFactionManager.getOrCreate("village_d").center = home;
        // He stands 24 * 4 + 20 = 116 blocks east of home, far beyond the reach of 24 given to the
        // goal.
        RecruitEntity strayed = recruit("village_d", 6000 + 24 * 4 + 20, 6000);
        VillageDefendGoal goal = new VillageDefendGoal(strayed, "village_d", 24.0);
        assertTrue(canUse(goal));
        goal.m_8056_();
        double before = strayed.m_20183_().m_123331_(home);
        // After twenty navigation ticks he must be closer to home than when the goal started.
        for (int i = 0; i < 20; i++) strayed.m_21573_().m_7638_();
        assertTrue(strayed.m_20183_().m_123331_(home) < before, "walks back to his village");

        RecruitEntity guard = recruit("village_d", 6000, 6000);
        RecruitEntity friend = recruit("village_d", 6005, 6000);
        VillageDefendGoal defend = new VillageDefendGoal(guard, "village_d", 24.0);
        // At home, with only a teammate 5 blocks away, the guard has nothing to do.
        assertFalse(canUse(defend), "a friend is no enemy, and he is at home");
        // A recruit of the enemy village 10 blocks off is inside the reach of 24, so the goal can
        // start and takes him as the target.
        RecruitEntity raider = recruit("village_h", 6010, 6000);
        assertTrue(canUse(defend));
        defend.m_8056_();
        assertSame(raider, guard.m_5448_());
    }

    @Test
    void assaultTroopHuntsTheNearestDefender() {
        RecruitEntity hunter = recruit("village_h", -6000, 6000);
        RecruitEntity defender = recruit("village_d", -6030, 6000);
        HuntDefendersGoal hunt = new HuntDefendersGoal(hunter, 48.0, 1.0);
        // The same recruit is refused until it carries the VR_Attacker flag in its persistent
        // data.
        assertFalse(canUse(hunt), "only assault troops hunt");
        hunter.getPersistentData().m_128379_("VR_Attacker", true);
        assertTrue(canUse(hunt));
        hunt.m_8056_();
        double before = hunter.m_20280_(defender);
        // The defender starts 30 blocks away. The goal and navigation are ticked up to 40 times,
        // stopping once a target has been set.
        for (int i = 0; i < 40 && hunter.m_5448_() == null; i++) {
            hunt.m_8037_();
            hunter.m_21573_().m_7638_();
        }
        assertTrue(hunter.m_20280_(defender) < before);
        assertSame(defender, hunter.m_5448_(), "engages once close");
    }

    @Test
    void aManHiredFromTheLeaderWalksAfterHisPlayer() {
        Main.input("/tp 9000 -60 8990");
        String id = TestServer.foundVillage(new BlockPos(9000, -60, 9000), 3).id;
        // After 40 ticks for the new village, the player joins its team, gets emeralds to pay with
        // and hires a recruit from the leader.
        TestServer.ticks(40);
        TestServer.command("team join " + id);
        TestServer.command("give @s minecraft:emerald 64");
        TestServer.command("village_leader hire recruit none");
        // The player moves 30 blocks east, and 200 ticks give the hired man time to follow.
        Main.input("/tp 9030 -60 8990");
        TestServer.ticks(200);
        var player = TestServer.player();
        // Counts recruits within 64 blocks owned by the player.
        var hired = level.m_6443_(AbstractRecruitEntity.class, player.m_20191_().m_82400_(64),
                r -> player.m_20148_().equals(r.getOwnerUUID()));
        assertEquals(1, hired.size());
        assertTrue(hired.get(0).m_20280_(player) < 16, "he stands by his player");
    }
}
