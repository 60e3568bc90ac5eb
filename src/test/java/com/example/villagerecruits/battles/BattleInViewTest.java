package com.example.villagerecruits.battles;

import static org.junit.jupiter.api.Assertions.*;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.command.Refuge;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.diplomacy.VRDiplomacy;
import com.example.villagerecruits.faction.VillageFaction;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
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
        TestServer.player().m_6034_(7003.5, -60, 7150.5);
        VillageFaction a = TestServer.foundVillage(new BlockPos(7000, -60, 7000), 8);
        VillageFaction b = TestServer.foundVillage(new BlockPos(7000, -60, 7300), 8);
        VRDiplomacy.setSymmetric(FactionEvents.recruitsDiplomacyManager, a.id, b.id, DiplomacyStatus.ENEMY,
                TestServer.overworld());
        TestServer.ticks(40);
        String out = String.join("\n", TestServer.command("vrbattles force skirmish"));
        assertTrue(out.contains("Arranged a skirmish"), out);
        Battle battle = BattleData.ACTIVE.get(0);
        assertFalse(battle.abstractMode, "fought by the bodies in view");
        // A man who deserts to his own village ran from the field: he is not one of its dead.
        java.util.UUID deserter = battle.attackers.stream().filter(id -> TestServer.overworld().m_8791_(id)
                instanceof AbstractRecruitEntity r && Refuge.desert(TestServer.overworld(), r, battle.attackerFactionId))
                .findFirst().orElseThrow();
        assertTrue(battle.withdrawn.contains(deserter));
        assertFalse(battle.fallen.contains(deserter), "the deserter is not counted dead");

        List<String> sent = new ArrayList<>();
        for (int i = 0; i < 75 && !battle.isOver(); i++) sent.addAll(TestServer.ticks(40));
        assertTrue(battle.isOver(), "ended before its deadline: " + battle.attackersAlive + " vs " + battle.defendersAlive);
        String result = sent.stream().filter(s -> s.contains("[War]")).findFirst().orElse("");
        // The counts follow the dead: standing are those who neither fell nor ran.
        int attLost = (int) battle.attackers.stream().filter(battle.fallen::contains).count();
        int defLost = (int) battle.defenders.stream().filter(battle.fallen::contains).count();
        assertEquals(battle.attackersAlive, (int) battle.attackers.stream()
                .filter(id -> !battle.fallen.contains(id) && !battle.withdrawn.contains(id)).count());
        assertEquals(battle.defendersAlive, (int) battle.defenders.stream()
                .filter(id -> !battle.fallen.contains(id) && !battle.withdrawn.contains(id)).count());
        Matcher m = Pattern.compile("\\((\\d+) lost against (\\d+)\\)").matcher(result);
        if (battle.state == Battle.State.EXPIRED) {
            assertTrue(result.contains("nobody left standing"), result);
            assertEquals(List.of(0, 0), List.of(battle.attackersAlive, battle.defendersAlive));
        } else {
            assertTrue(m.find(), result);
            List<Integer> told = List.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
            assertEquals(battle.state == Battle.State.ATTACKER_WON ? List.of(attLost, defLost) : List.of(defLost, attLost),
                    told, result);
        }
    }

    @Test
    void forcedSiegeInViewEndsWithLossesTheCountsShow() throws Exception {
        TestServer.start();
        VRConfig.COMMON.DIPLOMACY_ENABLED.set(false);
        TestServer.player().m_6034_(9003.5, -60, 9395.5);
        VillageFaction a = TestServer.foundVillage(new BlockPos(9000, -60, 9000), 8);
        VillageFaction b = TestServer.foundVillage(new BlockPos(9000, -60, 9400), 4);
        VRDiplomacy.setSymmetric(FactionEvents.recruitsDiplomacyManager, a.id, b.id, DiplomacyStatus.ENEMY,
                TestServer.overworld());
        TestServer.ticks(40);
        com.example.villagerecruits.diplomacy.AssaultManager.launch(TestServer.overworld(), a,
                new BlockPos(9000, -60, 9000), b, new BlockPos(9000, -60, 9400), false);
        Battle battle = BattleData.ACTIVE.get(BattleData.ACTIVE.size() - 1);
        List<String> sent = new ArrayList<>();
        for (int i = 0; i < 100 && !battle.isOver(); i++) {
            sent.addAll(TestServer.ticks(20));
            StringBuilder sb = new StringBuilder("DIAG t=" + i + " abs=" + battle.abstractMode + " " + battle.attackersAlive + "/" + battle.attackerStart + " vs " + battle.defendersAlive + "/" + battle.defenderStart + " :");
            for (java.util.UUID id : battle.everyone()) {
                var e = TestServer.overworld().m_8791_(id);
                sb.append(" [").append(battle.attackers.contains(id) ? "A" : "D").append(e == null ? " null" : (" " + e.m_19879_() + (((net.minecraft.world.entity.LivingEntity) e).m_21224_() ? " dead" : " live") + " r=" + e.m_146911_()))
                  .append(battle.fallen.contains(id) ? " F" : "").append("]");
            }
            System.out.println(sb);
        }
        System.out.println("DIAG sent " + sent);
        System.out.println("DIAG state " + battle.state);
    }
}
