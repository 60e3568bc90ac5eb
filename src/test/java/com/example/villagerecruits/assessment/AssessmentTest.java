/*
 * Tests how faction assessments are built from four villages founded once for the class. Military
 * strength comes from village groups, pending recruits and parked tanks. Enemies and allies are
 * found within a range, and threat and local strength follow from them. Muster ordering is checked
 * as well. The villages and their diplomacy are static state set up in @BeforeAll, and tests that
 * change pending recruits, tank stock or config undo it in finally blocks. Several tests call
 * fresh, which forces a recompute before reading, so they see the current world and not an
 * assessment cached by the timed recompute.
 */
package com.example.villagerecruits.assessment;

import static org.junit.jupiter.api.Assertions.*;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.VillageFoundingData;
import com.example.villagerecruits.diplomacy.VRDiplomacy;
import com.example.villagerecruits.economy.AbstractRecruit;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.example.villagerecruits.tanks.TankStock;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.RecruitEntity;
import com.talhanation.recruits.init.ModBlocks;
import com.talhanation.recruits.init.ModEntityTypes;
import com.talhanation.recruits.world.RecruitsDiplomacyManager.DiplomacyStatus;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Four AI villages founded the way the mod does it (founding block authorised, a wild recruit joining):
 * A; its enemy E exactly 500 blocks away; an enemy F 501 blocks away; its ally L 300 blocks away.
 */
class AssessmentTest {
    /**
     * E lies 500 blocks from A along z, F lies 501 blocks the other way (8000 - 7499), and L lies
     * 300 blocks along x.
     */
    static final BlockPos A_C = new BlockPos(8000, 64, 8000), E_C = new BlockPos(8000, 64, 8500),
            F_C = new BlockPos(8000, 64, 7499), L_C = new BlockPos(8300, 64, 8000);
    static ServerLevel level;
    static VillageFaction a, e, f, l;

    @BeforeAll
    static void foundVillages() throws Exception {
        TestServer.start();
        level = TestServer.overworld();
        a = found(A_C, 3);
        e = found(E_C, 2);
        f = found(F_C, 1);
        l = found(L_C, 1);
        // Set symmetrically so each side of every pair sees the other as enemy or ally.
        VRDiplomacy.setSymmetric(FactionEvents.recruitsDiplomacyManager, a.id, e.id, DiplomacyStatus.ENEMY, level);
        VRDiplomacy.setSymmetric(FactionEvents.recruitsDiplomacyManager, a.id, f.id, DiplomacyStatus.ENEMY, level);
        VRDiplomacy.setSymmetric(FactionEvents.recruitsDiplomacyManager, a.id, l.id, DiplomacyStatus.ALLY, level);
    }

    /**
     * Asserts the founded centre is the given position, since later lookups key by A_C, E_C and
     * the rest.
     */
    static VillageFaction found(BlockPos center, int recruits) {
        VillageFaction v = TestServer.foundVillage(center, recruits);
        assertEquals(center, v.center);
        return v;
    }

    /** What the village groups of a faction are worth: live bodies by the formula, the leader with his bonus. */
    static double groupStrength(String factionId) {
        double s = 0;
        for (VillageNPCGroupManager.NPCGroup g : VillageNPCGroupManager.getAllGroups(level).values()) {
            // Attack groups are skipped, as are groups whose id does not start with the faction id
            // followed by "_center_".
            if (g.isAttackGroup || !g.groupID.startsWith(factionId + "_center_")) continue;
            for (UUID id : g.members) {
                // A member that is not loaded, or is dead, counts at the unloaded value. The
                // group's leader gets his bonus through CombatStrength.of.
                s += level.m_8791_(id) instanceof AbstractRecruitEntity r && !r.m_21224_()
                        ? CombatStrength.of(r, id.equals(g.leader)) : CombatStrength.unloaded();
            }
        }
        return s;
    }

    /**
     * Forces a recompute of every faction, then reads this one. Other factions' entries read right
     * after come from the same pass.
     */
    static FactionAssessment fresh(VillageFaction v) {
        FactionAssessmentManager.forceRecompute(level);
        return FactionAssessmentManager.get(v.id);
    }

    @Test
    void serverTickRecomputesCountingGroupsAndPendingRecruitsThenWaitsAMinute() {
        // Three recruits pending at A's centre, which the assessment must count even though they
        // have no bodies.
        a.setPendingRecruits(A_C, 3);
        try {
            FactionAssessmentManager.reset(); // as on a world unload: the next tick is due
            TestServer.ticks(1);
            FactionAssessment now = FactionAssessmentManager.get(a.id);
            assertEquals(List.of(A_C), now.centers);
            assertEquals(A_C, now.centroid);
            assertEquals(a.economyPoints, now.economyPoints);
            assertTrue(groupStrength(a.id) > 3 + CombatStrength.LEADER_BONUS, "three bodies and a leader");
            // Each pending recruit counts at the unloaded value: the groups' strength plus 3 times
            // unloaded().
            double expected = groupStrength(a.id) + 3 * CombatStrength.unloaded();
            assertEquals(expected, now.militaryStrength, 1e-9);
            assertEquals(expected, now.strengthByCenter.get(A_C), 1e-9);
            TestServer.ticks(1);
            // The same object comes back, so no recompute ran one tick later.
            assertSame(now, FactionAssessmentManager.get(a.id), "not again before a minute is up");
        } finally {
            a.setPendingRecruits(A_C, 0);
        }
    }

    @Test
    void enemiesWithin500BlocksWeighOnTheThreatAndAlliesAreListed() {
        FactionAssessment as = fresh(a), es = FactionAssessmentManager.get(e.id);
        assertEquals(Set.of(e.id), as.enemies, "F is 501 blocks off");
        assertEquals(Set.of(l.id), as.allies);
        assertFalse(as.nearbyFactions.contains(f.id));
        // Only E is within 500 blocks, so the threat is E's strength minus A's own.
        assertEquals(es.militaryStrength - as.militaryStrength, as.threatLevel, 1e-9);
        assertTrue(es.enemies.contains(a.id));
        assertTrue(FactionAssessmentManager.get(f.id).enemies.isEmpty());
    }

    @Test
    void enemyTanksAddStrengthAndWeighMoreOnAFactionThatCannotAnswerArmour() {
        // Two tanks parked at E add 2 times the tank strength to E, all at its one centre. A has
        // no tank, so E's tanks weigh the multiplier times over: with a tank worth 5 and a
        // multiplier of 2, the threat gains a further 10.
        double tank = VRConfig.COMMON.TANK_STRENGTH.get(), mult = VRConfig.COMMON.TANK_THREAT_HELPLESS_MULTIPLIER.get();
        TankStock.PARKED.put(VillageFaction.centerKey(E_C), 2);
        try {
            FactionAssessment as = fresh(a), es = FactionAssessmentManager.get(e.id);
            assertEquals(2, es.tanks);
            assertEquals(groupStrength(e.id) + 2 * tank, es.militaryStrength, 1e-9);
            assertEquals(es.militaryStrength, es.strengthByCenter.get(E_C), 1e-9);
            assertEquals(es.militaryStrength + 2 * tank * (mult - 1) - as.militaryStrength, as.threatLevel, 1e-9);

            // With a tank of its own, A can answer armour: the multiplier drops away and the
            // threat is the plain difference.
            TankStock.PARKED.put(VillageFaction.centerKey(A_C), 1); // A can answer armour with its own
            as = fresh(a);
            es = FactionAssessmentManager.get(e.id);
            assertEquals(es.militaryStrength - as.militaryStrength, as.threatLevel, 1e-9);

            // With tank threat disabled, tanks are not counted and E's strength is its groups
            // alone.
            VRConfig.COMMON.TANK_THREAT_ENABLED.set(false);
            assertEquals(0, fresh(e).tanks);
            assertEquals(groupStrength(e.id), fresh(e).militaryStrength, 1e-9);
        } finally {
            VRConfig.COMMON.TANK_THREAT_ENABLED.set(true);
            TankStock.PARKED.remove(VillageFaction.centerKey(E_C));
            TankStock.PARKED.remove(VillageFaction.centerKey(A_C));
        }
    }

    @Test
    void localStrengthSumsTheCentresWithinTheRadius() {
        FactionAssessment as = fresh(a);
        double atHome = as.strengthByCenter.get(A_C);
        assertTrue(atHome > 0);
        assertEquals(atHome, as.localStrengthNear(E_C, 500), 1e-9);
        assertEquals(0.0, as.localStrengthNear(E_C, 499), 1e-9);
        assertEquals(0.0, as.localStrengthNear(null, 1000), 1e-9);
    }

    @Test
    void strengthFormulaWeighsWeaponRankAndEliteness() {
        double scale = VRConfig.COMMON.STRENGTH_MELEE_SCALE.get();
        assertEquals(2.0 * scale, CombatStrength.weaponBonus(new ItemStack(Items.f_42383_)), 1e-9);
        assertEquals(1.5 * scale, CombatStrength.weaponBonus(new ItemStack(Items.f_42411_)), 1e-9);
        assertEquals(0.0, CombatStrength.weaponBonus(new ItemStack(Items.f_42469_)), 1e-9);
        double plain = CombatStrength.assemble(6, 20, false, false, ItemStack.f_41583_);
        assertEquals(1.0 + 0.9 + 0.4, plain, 1e-9);
        assertEquals(plain + CombatStrength.LEADER_BONUS + CombatStrength.eliteBonus(),
                CombatStrength.assemble(6, 20, true, true, ItemStack.f_41583_), 1e-9);
    }

    @Test
    void musterSendsTheWeakestFirstAndKeepsLeaderGuardsAndCommandersHome() {
        // A body with a weapon, a chest item and a multiply-base modifier of 0.5 is captured. Its
        // strength, read back from the capture, must equal the strength of the body itself.
        RecruitEntity body = ModEntityTypes.RECRUIT.get().m_20615_(level);
        body.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
        body.m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42469_));
        body.m_21051_(Attributes.f_22276_).m_22125_(new AttributeModifier(UUID.randomUUID(), "t", 0.5,
                AttributeModifier.Operation.MULTIPLY_BASE));
        AbstractRecruit soldier = AbstractRecruit.capture(body);
        assertEquals(CombatStrength.of(body, false), MusterRoll.strengthOf(soldier), 1e-9, "read back from the saved body");

        AbstractRecruit levy = new AbstractRecruit(AbstractRecruit.BASIC_RECRUIT, null, List.of(new ItemStack(Items.f_42411_)), false);
        AbstractRecruit eliteLevy = new AbstractRecruit(AbstractRecruit.BASIC_RECRUIT, null, List.of(), true);
        // An elite levy with no body has his extra health credited at 0.02 per point: with a
        // multiplier of 1.5 that is 20 × 0.5 × 0.02 = 0.2.
        double eliteHealth = 20 * (VRConfig.COMMON.ELITE_HEALTH_MULT.get() - 1) * 0.02;
        assertEquals(CombatStrength.assemble(0, 20, false, true, ItemStack.f_41583_) + eliteHealth,
                MusterRoll.strengthOf(eliteLevy), 1e-9, "an unembodied elite gets his health credited");

        AbstractRecruit leader = flagged("VR_VillageLeader"), guard = flagged("VR_FactoryGuard"), commander = flagged("VR_Commander");
        List<AbstractRecruit> roster = List.of(soldier, leader, levy, guard, commander);
        // Leader, guard and commander are left out. The levy sorts before the soldier as the
        // weaker, and the strongest-first order reverses the two.
        List<AbstractRecruit> queue = MusterRoll.sendableWeakestFirst(roster);
        assertEquals(List.of(levy, soldier), queue);
        assertEquals(List.of(soldier, levy), MusterRoll.sendableStrongestFirst(roster));
        // With commanders no longer excluded, the commander joins the queue and sorts first as the
        // weakest.
        VRConfig.COMMON.DEPLOY_EXCLUDE_COMMANDERS.set(false);
        try {
            assertEquals(List.of(commander, levy, soldier), MusterRoll.sendableWeakestFirst(roster));
        } finally {
            VRConfig.COMMON.DEPLOY_EXCLUDE_COMMANDERS.set(true);
        }
    }

    /**
     * Builds a recruit body carrying the given persistent-data flag and captures it. The body is
     * only captured and never added to the level.
     */
    static AbstractRecruit flagged(String flag) {
        RecruitEntity r = ModEntityTypes.RECRUIT.get().m_20615_(level);
        r.getPersistentData().m_128379_(flag, true);
        return AbstractRecruit.capture(r);
    }
}
