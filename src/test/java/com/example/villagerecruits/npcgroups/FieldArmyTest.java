/*
 * Drives field armies end to end on one shared test server. Each test founds two warring villages
 * 300 blocks apart on z, at its own x, then gives orders through FieldArmyManager (prepare,
 * orderAttack) and advances ticks. It then checks either the army's state or the battles listed in
 * BattleData.ACTIVE. The level is set once for the class and every helper reads it. Army records
 * are looked up again after each run of ticks and not held across them, except the winner in the
 * last test.
 */
package com.example.villagerecruits.npcgroups;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.battles.Battle;
import com.example.villagerecruits.battles.BattleData;
import com.example.villagerecruits.battles.BattleKind;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.FieldArmyData;
import com.example.villagerecruits.diplomacy.VRDiplomacy;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageFaction;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsDiplomacyManager.DiplomacyStatus;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Field armies of two villages founded with the founding block, 300 blocks apart, at war: marching, meeting, besieging. */
class FieldArmyTest {
    /**
     * Overworld of the test server, set once in start and read by every helper and test.
     */
    static ServerLevel level;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        level = TestServer.overworld();
        VRConfig.COMMON.DIPLOMACY_ENABLED.set(false); // the AI's own wars and peaces stay out
    }

    /** Two fed villages of 28 recruits each, founded at x, 0 and x, 300, and the two at war. */
    static VillageFaction[] villagesAtWar(int x) {
        // The player is moved beside each site before it is founded there, and the two villages
        // get 28 recruits each.
        TestServer.command("tp " + x + " -60 -10");
        VillageFaction a = TestServer.foundVillage(new BlockPos(x, -60, 0), 28);
        TestServer.command("tp " + x + " -60 290");
        VillageFaction b = TestServer.foundVillage(new BlockPos(x, -60, 300), 28);
        TestServer.command("tp " + x + " -60 -150"); // the first village in sight, the march and the second out of it
        // Each village's stock gets 5000 food_grain before the war is set.
        for (VillageFaction f : new VillageFaction[] {a, b}) VillageEquipmentStock.add(level, f, "food_grain", 5000);
        // ENEMY is set both ways; with diplomacy switched off in start, nothing but the tests
        // changes this status afterwards.
        VRDiplomacy.setSymmetric(FactionEvents.recruitsDiplomacyManager, a.id, b.id, DiplomacyStatus.ENEMY, level);
        return new VillageFaction[] {a, b};
    }

    /**
     * The army is found by village id and main centre; the battle test treats a null result as an
     * army that is already gone.
     */
    static FieldArmyData.Army army(VillageFaction f) {
        return FieldArmyManager.armyForVillage(level, f.id, f.center);
    }

    /** Whether, within 3000 ticks, a battle of that kind is fought against the defender. */
    static boolean fought(VillageFaction defender, BattleKind kind) {
        // 150 checks, 20 ticks apart, span 3000 ticks; the check comes before each step, so a
        // battle already running returns true without ticking.
        for (int t = 0; t < 3000; t += 20) {
            // Only kind and defender id are matched; any attacker counts.
            if (BattleData.ACTIVE.stream().anyMatch(b -> b.kind == kind && b.defenderFactionId.equals(defender.id))) return true;
            TestServer.ticks(20);
        }
        return false;
    }

    @Test
    void anArmyBesiegesAVillageFoundedWithTheFoundingBlock() {
        // Each test uses its own x (20000 up to 32000), so its villages lie thousands of blocks
        // from the others'.
        VillageFaction[] v = villagesAtWar(20000);
        // With no army of v[1] in the field, 16 men sent at v[1] end in a SIEGE of its village.
        assertTrue(FieldArmyManager.orderAttack(level, v[0], v[0].center, v[1].id, v[1].center, 16).ok());
        assertTrue(fought(v[1], BattleKind.SIEGE), "besieged");
    }

    @Test
    void anAdvancingArmyMeetsAPreparedArmyMadeBeforeIt() {
        VillageFaction[] v = villagesAtWar(22000);
        // v[1] prepares first, facing v[0]; 1100 ticks let it reach PREPARED before the attack, so
        // the two armies meet as a BATTLEFIELD and not a siege.
        assertTrue(FieldArmyManager.prepare(level, v[1], v[1].center, v[0].center, v[0].id, 16).ok());
        TestServer.ticks(1100);
        assertEquals(FieldArmyData.State.PREPARED, army(v[1]).state);
        assertTrue(FieldArmyManager.orderAttack(level, v[0], v[0].center, v[1].id, v[1].center, 16).ok());
        assertTrue(fought(v[1], BattleKind.BATTLEFIELD), "met in the field");
    }

    @Test
    void anAttackAskingMoreMenThanThePreparedArmyHoldsSendsTheSpareOnes() {
        VillageFaction[] v = villagesAtWar(32000);
        assertTrue(FieldArmyManager.prepare(level, v[0], v[0].center, v[1].center, v[1].id, 16).ok());
        TestServer.ticks(1100);
        // The prepared army holds 16 and 18 are asked, so the 2 spare men go as a single
        // reinforcement entry.
        assertTrue(FieldArmyManager.orderAttack(level, v[0], v[0].center, v[1].id, v[1].center, 18).ok());
        assertEquals(1, army(v[0]).reinforcements.size(), "the two spare men march after the army");
    }

    @Test
    void anArmyArrivingAfterPeaceStandsDown() {
        VillageFaction[] v = villagesAtWar(24000);
        assertTrue(FieldArmyManager.orderAttack(level, v[0], v[0].center, v[1].id, v[1].center, 16).ok());
        // Peace comes right after the order, while the army is still on the march; 1200 ticks
        // later it must be RETURNING.
        VRDiplomacy.setSymmetric(FactionEvents.recruitsDiplomacyManager, v[0].id, v[1].id, DiplomacyStatus.NEUTRAL, level);
        TestServer.ticks(1200);
        assertEquals(FieldArmyData.State.RETURNING, army(v[0]).state);
        assertFalse(FactionTargeting.atWar(v[0].id, v[1].id), "no war declared again");
    }

    @Test
    void anArmyMarchingInSightWalksItsRoad() {
        VillageFaction[] v = villagesAtWar(26000);
        // z 60 lies between the first village at z 0 and the second at z 300.
        TestServer.command("tp 26000 -60 60"); // the march in sight
        assertTrue(FieldArmyManager.prepare(level, v[0], v[0].center, v[1].center, v[1].id, 16).ok());
        TestServer.ticks(300);
        // At least one standing member must resolve to a body in the level whose value read here
        // exceeds 20; a null lookup counts as absent.
        assertTrue(army(v[0]).party.standing.stream().map(level::m_8791_)
                .anyMatch(body -> body != null && body.m_20189_() > 20), "the men go down the road with their army");
    }

    @Test
    void aFieldBattleInViewLeavesEachArmyItsMenStillStanding() {
        VillageFaction[] v = villagesAtWar(28000);
        assertTrue(FieldArmyManager.prepare(level, v[1], v[1].center, v[0].center, v[0].id, 16).ok());
        TestServer.ticks(1100);
        assertTrue(FieldArmyManager.orderAttack(level, v[0], v[0].center, v[1].id, v[1].center, 16).ok());
        assertTrue(fought(v[1], BattleKind.BATTLEFIELD), "met in the field");
        // orElseThrow fails the test if no battle against v[1] is active, although fought has just
        // found one.
        Battle b = BattleData.ACTIVE.stream().filter(x -> x.defenderFactionId.equals(v[1].id)).findFirst().orElseThrow();
        TestServer.command("tp " + b.site.m_123341_() + " -60 " + (b.site.m_123343_() - 10)); // the field in sight
        // Up to 40 steps of 5 ticks for the battle to leave abstract mode once in view; the loop
        // also stops if it ends first.
        for (int i = 0; i < 40 && b.abstractMode && !b.isOver(); i++) TestServer.ticks(5);
        assertFalse(b.abstractMode, "fought by the bodies in view");
        // Then up to 400 steps of 5 ticks, 2000 in all, for it to finish.
        for (int i = 0; i < 400 && !b.isOver(); i++) TestServer.ticks(5);
        assertTrue(b.isOver(), b.attackersAlive + " vs " + b.defendersAlive);
        // An army left with nobody may be gone already.
        List<Integer> sizes = java.util.Arrays.stream(v).map(f -> army(f) == null ? 0 : army(f).party.size()).toList();
        // Each army's size must match the battle's survivor count, attacker v[0] first, defender
        // v[1] second.
        assertEquals(List.of(b.attackersAlive, b.defendersAlive), sizes);
    }

    @Test
    void aFieldArmyThatWinsStandsAtTheBattleAndMarchesOnFromIt() {
        VillageFaction[] v = villagesAtWar(30000);
        assertTrue(FieldArmyManager.prepare(level, v[1], v[1].center, v[0].center, v[0].id, 16).ok());
        TestServer.ticks(1100);
        assertTrue(FieldArmyManager.orderAttack(level, v[0], v[0].center, v[1].id, v[1].center, 16).ok());
        assertTrue(fought(v[1], BattleKind.BATTLEFIELD), "met in the field");
        Battle b = BattleData.ACTIVE.stream().filter(x -> x.defenderFactionId.equals(v[1].id)).findFirst().orElseThrow();
        // Every 20 ticks, up to 7000, both armies must give the battle site as their position at
        // the current game time.
        for (int t = 0; t < 7000 && !b.isOver(); t += 20) {
            for (VillageFaction f : v) assertEquals(b.site, army(f).at(level.m_46467_()), "stands at the battle");
            TestServer.ticks(20);
        }
        assertTrue(b.state == Battle.State.ATTACKER_WON || b.state == Battle.State.DEFENDER_WON, b.state.name());
        // The winner is v[0] when the attacker won, else v[1].
        FieldArmyData.Army winner = army(v[b.state == Battle.State.ATTACKER_WON ? 0 : 1]);
        // Up to 200 ticks, in steps of 5, for the winner to start advancing.
        for (int t = 0; t < 200 && winner.state != FieldArmyData.State.ADVANCING; t += 5) TestServer.ticks(5);
        assertEquals(FieldArmyData.State.ADVANCING, winner.state);
        // The winner's next leg starts at the battle site, not at its village.
        assertEquals(b.site, winner.legFrom, "marches on from the battle");
    }
}
