/*
 * Drives a full play-through from launcher input: a player creates a faction, hires a recruit, is
 * declared an enemy of an AI village and leads the recruit past it. The check is that the recruit
 * joined the player's team and was then struck by that village's garrison.
 */
package com.example.villagerecruits.faction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.diplomacy.VRDiplomacy;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.entities.RecruitEntity;
import com.talhanation.recruits.world.RecruitsDiplomacyManager.DiplomacyStatus;

import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** A wild recruit hired by a player who leads a faction, and the faction's enemies. */
class HiredRecruitTest {

    @Test
    void aManHiredByAFactionLeaderIsOnHisTeamAndAnEnemyGarrisonFightsHim() throws Exception {
        TestServer.start();
        ServerPlayer player = TestServer.player();
        Main.input("/tp 2000 -60 -98");
        Main.input("key faction_screen");
        Main.input("click Name");
        Main.input("type Red Hawks");
        Main.input("click Create");
        assertNotNull(player.m_5647_(), "the leader is on his faction's team");
        RecruitEntity man = TestServer.joinRecruit(new BlockPos(2003, -60, -95));
        Main.input("interact " + man.m_19879_());
        assertEquals(player.m_5647_(), man.m_5647_(), "hired onto his lord's team");

        VillageFaction enemy = TestServer.foundVillage(new BlockPos(2100, -60, -98), 3);
        // The enemy status is set in both directions between the village and the player's team.
        VRDiplomacy.setSymmetric(FactionEvents.recruitsDiplomacyManager, enemy.id, player.m_5647_().m_5758_(),
                DiplomacyStatus.ENEMY, TestServer.overworld());
        // He follows his lord past the enemy's centre.
        Main.input("/tp 2160 -60 -98");
        // Waits at most 60 rounds of 10 ticks, so 600 ticks, for someone to hit the recruit.
        for (int i = 0; i < 60 && man.m_21188_() == null; i++) TestServer.ticks(10);
        assertNotNull(man.m_21188_(), "struck on his way");
        assertTrue(enemy.id.equals(FactionTargeting.factionOf(man.m_21188_())), "by the enemy's garrison");
    }
}
