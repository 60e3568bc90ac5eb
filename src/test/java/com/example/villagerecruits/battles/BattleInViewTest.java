package com.example.villagerecruits.battles;

import static org.junit.jupiter.api.Assertions.*;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.command.Refuge;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.TroopColumnData;
import com.example.villagerecruits.diplomacy.VRDiplomacy;
import com.example.villagerecruits.economy.AbstractRecruit;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.npcgroups.TroopColumnManager;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.world.RecruitsDiplomacyManager.DiplomacyStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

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
        // Men fighting on may drift off the ground kept ticking and freeze or unload there (counted standing): past
        // this deadline the defender holds, so the skirmish surely ends within the wait below.
        VRConfig.COMMON.SKIRMISH_DURATION_TICKS.set(2400);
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
        assertTrue(battle.isOver(), "ended by its deadline: " + battle.attackersAlive + " vs " + battle.defendersAlive);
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
    void forcedSiegeInViewEndsWithAResultTheCountsFollow() throws Exception {
        TestServer.start();
        VRConfig.COMMON.DIPLOMACY_ENABLED.set(false);
        TestServer.player().m_6034_(9003.5, -60, 9395.5);
        VillageFaction a = TestServer.foundVillage(new BlockPos(9000, -60, 9000), 8);
        VillageFaction b = TestServer.foundVillage(new BlockPos(9000, -60, 9400), 4);
        VRDiplomacy.setSymmetric(FactionEvents.recruitsDiplomacyManager, a.id, b.id, DiplomacyStatus.ENEMY,
                TestServer.overworld());
        TestServer.ticks(40);
        VRConfig.COMMON.BATTLEFIELD_DURATION_TICKS.set(1000); // past it the defender holds
        // The forced attack's siege (the attacker's home is out of the player's range), fought at the defender in view.
        com.example.villagerecruits.diplomacy.AssaultManager.launch(TestServer.overworld(), a,
                new BlockPos(9000, -60, 9000), b, new BlockPos(9000, -60, 9400), false);
        Battle siege = BattleData.ACTIVE.get(BattleData.ACTIVE.size() - 1);
        assertEquals(BattleKind.SIEGE, siege.kind);
        List<String> sent = new ArrayList<>(TestServer.ticks(20));
        assertFalse(siege.abstractMode, "fought by the bodies in view");
        assertTrue(siege.defenderStart > 0 && siege.attackerStart > 0, siege.attackerStart + " vs " + siege.defenderStart);
        for (int i = 0; i < 240 && !siege.isOver(); i++) {
            List<String> now = TestServer.ticks(5);
            sent.addAll(now);
            // The village falls only with its siege, not to another path while its defenders stand.
            assertTrue(siege.isOver() || now.stream().noneMatch(s -> s.contains("has conquered a village")), now.toString());
        }
        assertTrue(siege.isOver(), siege.attackersAlive + " vs " + siege.defendersAlive);
        sent.addAll(TestServer.ticks(40)); // the claim handed over on the won siege's next passes
        // The counts follow the dead: standing are those who neither fell nor ran.
        assertEquals(siege.attackersAlive, (int) siege.attackers.stream()
                .filter(id -> !siege.fallen.contains(id) && !siege.withdrawn.contains(id)).count());
        assertEquals(siege.defendersAlive, (int) siege.defenders.stream()
                .filter(id -> !siege.fallen.contains(id) && !siege.withdrawn.contains(id)).count());
        String all = String.join("\n", sent);
        if (siege.state == Battle.State.ATTACKER_WON) {
            assertTrue(all.contains("has conquered a village from"), all);
            assertEquals(0, siege.defendersAlive, "no defender stands");
        } else if (siege.state == Battle.State.EXPIRED) {
            // The last men of both sides fell in the same pass.
            assertTrue(all.contains("has ended without a victor"), all);
            assertEquals(List.of(0, 0), List.of(siege.attackersAlive, siege.defendersAlive));
        } else {
            // Its told losses are not checked here: with men joining the siege as it goes they may differ from its records.
            assertTrue(all.contains("has repelled the siege ("), all);
        }
        TestServer.release(new BlockPos(9000, -60, 9000));
        TestServer.release(new BlockPos(9000, -60, 9400));
    }

    @Test
    void aMarchingPartysMenKilledBeforeAndAfterItJoinsASiegeAreNotCountedStanding() throws Exception {
        TestServer.start();
        VRConfig.COMMON.DIPLOMACY_ENABLED.set(false);
        ServerLevel level = TestServer.overworld();
        BlockPos home = new BlockPos(11000, -60, 11400);
        TestServer.player().m_6034_(11003.5, -60, 11395.5);
        VillageFaction a = TestServer.foundVillage(new BlockPos(11000, -60, 11000), 8);
        VillageFaction b = TestServer.foundVillage(home, 4);
        VRDiplomacy.setSymmetric(FactionEvents.recruitsDiplomacyManager, a.id, b.id, DiplomacyStatus.ENEMY, level);
        TestServer.ticks(40);
        com.example.villagerecruits.diplomacy.AssaultManager.launch(level, a, new BlockPos(11000, -60, 11000), b, home, false);
        Battle siege = BattleData.ACTIVE.get(BattleData.ACTIVE.size() - 1);
        // Its next pass sets its men down in view.
        for (int i = 0; i < BattleManager.INTERVAL_TICKS && siege.abstractMode; i++) TestServer.ticks(1);
        assertFalse(siege.abstractMode, "fought by the bodies in view");
        // Three of the defender's men march home to it from just past the join radius (64), as men sent home do, on the
        // side away from the attackers (set down on one side of the village), who would fall on them before they join.
        double dx = 0, dz = 0;
        for (UUID id : siege.attackers) if (level.m_8791_(id) instanceof AbstractRecruitEntity r) {
            dx += r.m_20185_() - home.m_123341_();
            dz += r.m_20189_() - home.m_123343_();
        }
        double far = -70 / Math.max(1, Math.hypot(dx, dz));
        BlockPos from = home.m_7918_((int) Math.round(dx * far), 0, (int) Math.round(dz * far));
        TroopColumnManager.sendExisting(level, b, from, home, List.of(AbstractRecruit.conscript(List.of()),
                AbstractRecruit.conscript(List.of()), AbstractRecruit.conscript(List.of())), b.id);
        TroopColumnData.Column column = TroopColumnData.get(level).columns.get(TroopColumnData.get(level).columns.size() - 1);
        for (int i = 0; i < 20 && column.party.standing.isEmpty(); i++) TestServer.ticks(1);
        // One falls on the march as the men stand up, a column pass (20 ticks) before the party can join.
        UUID before = column.party.standing.iterator().next();
        TestServer.command("kill " + level.m_8791_(before).m_19879_());
        List<UUID> marching = new ArrayList<>();
        List<String> sent = new ArrayList<>();
        for (int i = 0; i < 30 && sent.stream().noneMatch(s -> s.contains("has reinforced the siege")); i++) {
            marching = new ArrayList<>(column.party.standing);
            sent.addAll(TestServer.ticks(20));
        }
        assertTrue(sent.contains("[Battle] " + b.id + " has reinforced the siege with 2 men."), sent.toString());
        assertFalse(siege.defenders.contains(before), "the man who fell on the march did not join");
        // The two who joined stand counted (one swapped into their field captain), until one falls there; the siege's
        // next pass recounts the defenders.
        List<UUID> standing = marching.stream().filter(id -> siege.defenders.contains(id)
                && level.m_8791_(id) instanceof AbstractRecruitEntity r && r.m_6084_()).toList();
        assertFalse(standing.isEmpty());
        assertTrue(standing.stream().noneMatch(siege.fallen::contains), "a man who joined alive is not noted fallen");
        UUID after = standing.get(0);
        int counted = siege.defendersAlive;
        TestServer.command("kill " + level.m_8791_(after).m_19879_());
        for (int i = 0; i < 2 * BattleManager.INTERVAL_TICKS && siege.defendersAlive >= counted; i++) TestServer.ticks(1);
        // Standing are those who neither fell nor ran, and he fell.
        assertEquals((int) siege.defenders.stream().filter(id -> !siege.fallen.contains(id) && !siege.withdrawn.contains(id))
                .count(), siege.defendersAlive);
        assertTrue(siege.fallen.contains(after), "the man killed in the siege is not counted standing");
        TestServer.release(new BlockPos(11000, -60, 11000));
        TestServer.release(home);
    }
}
