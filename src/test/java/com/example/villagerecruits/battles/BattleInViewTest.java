package com.example.villagerecruits.battles;

import static org.junit.jupiter.api.Assertions.*;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.diplomacy.VRDiplomacy;
import com.example.villagerecruits.faction.VillageFaction;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsDiplomacyManager.DiplomacyStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

/** Two villages at war close enough that a player between them sees both and the field. */
class BattleInViewTest {
    @Test
    void forcedSkirmishInViewEndsWithLossesTheCountsShow() throws Exception {
        TestServer.start();
        VRConfig.COMMON.DIPLOMACY_ENABLED.set(false);
        TestServer.player().m_6034_(7003.5, 64, 7150.5);
        VillageFaction a = TestServer.foundVillage(new BlockPos(7000, 64, 7000), 8);
        VillageFaction b = TestServer.foundVillage(new BlockPos(7000, 64, 7300), 8);
        VRDiplomacy.setSymmetric(FactionEvents.recruitsDiplomacyManager, a.id, b.id, DiplomacyStatus.ENEMY,
                TestServer.overworld());
        TestServer.ticks(40);
        String out = String.join("\n", TestServer.command("vrbattles force skirmish"));
        assertTrue(out.contains("Arranged a skirmish"), out);
        Battle battle = BattleData.ACTIVE.get(0);
        assertFalse(battle.abstractMode, "fought by the bodies in view");

        List<String> sent = new ArrayList<>();
        for (int i = 0; i < 75 && !battle.isOver(); i++) sent.addAll(TestServer.ticks(40));
        assertTrue(battle.isOver(), "ended before its deadline: " + battle.attackersAlive + " vs " + battle.defendersAlive);
        String result = sent.stream().filter(s -> s.contains("[War]")).findFirst().orElse("");
        Matcher m = Pattern.compile("\\((\\d+) lost against (\\d+)\\)").matcher(result);
        assertTrue(m.find(), result);
        int winnerLost = Integer.parseInt(m.group(1)), loserLost = Integer.parseInt(m.group(2));
        int attLost = battle.attackerStart - battle.attackersAlive, defLost = battle.defenderStart - battle.defendersAlive;
        if (battle.state == Battle.State.ATTACKER_WON) {
            assertEquals(List.of(attLost, defLost), List.of(winnerLost, loserLost), result);
        } else {
            assertEquals(List.of(defLost, attLost), List.of(winnerLost, loserLost), result);
        }
        assertEquals(winnerLost + loserLost, battle.fallen.size(), "each loss is a body that fell");
    }
}
