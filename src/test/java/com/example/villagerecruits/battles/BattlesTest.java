/*
 * Integration tests for battles between two AI villages, run on a live test server. A one-time
 * setup founds two villages of eight recruits each, 500 blocks apart, and sets them at war both
 * ways. Every test then reuses those shared static villages and level. One test forces a skirmish
 * by console command and ticks until it resolves in abstract mode. Another checks that the
 * highlight is applied only after a fight is reported near a recruit, and that it lasts until the
 * next siege report. The last checks that a captured combatant's armour is taken from what the
 * soldier wears.
 */
package com.example.villagerecruits.battles;

import static org.junit.jupiter.api.Assertions.*;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.VillageFoundingData;
import com.example.villagerecruits.diplomacy.VRDiplomacy;
import com.example.villagerecruits.economy.AbstractRecruit;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.entities.RecruitEntity;
import com.talhanation.recruits.init.ModBlocks;
import com.talhanation.recruits.init.ModEntityTypes;
import com.talhanation.recruits.world.RecruitsDiplomacyManager.DiplomacyStatus;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Two AI villages founded the way the mod founds them (founding block, recruits joining), at war. */
class BattlesTest {
    /**
     * The two village centres sit on the same x and 500 blocks apart along z, both at y -60.
     */
    static final BlockPos A = new BlockPos(3000, -60, 3000);
    static final BlockPos B = new BlockPos(3000, -60, 3500);
    static ServerLevel level;
    /**
     * These are set once in the setup and read by every test, so any test that changes them
     * affects the ones that run after it.
     */
    static VillageFaction a, b;

    @BeforeAll
    static void twoVillagesAtWar() throws Exception {
        TestServer.start();
        level = TestServer.overworld();
        a = found(A, 8);
        b = found(B, 8);
        // The relation is set in both directions, so either village may be picked as the attacker.
        VRDiplomacy.setSymmetric(FactionEvents.recruitsDiplomacyManager, a.id, b.id, DiplomacyStatus.ENEMY, level);
        TestServer.player().m_6034_(A.m_123341_() + 3.5, -60, A.m_123343_() - 20.5);
        // Runs 20 server ticks so the founding and the relation change are processed before any
        // test starts.
        TestServer.ticks(20);
    }

    static VillageFaction found(BlockPos center, int recruits) {
        return TestServer.foundVillage(center, recruits);
    }

    @Test
    void forcedSkirmishIsFoughtAbstractlyUntilOneSideFalls() {
        // Sets the join grace to zero ticks. It is not restored, so any later test on the same
        // server also sees zero.
        VRConfig.COMMON.ABSTRACT_BATTLE_JOIN_GRACE_TICKS.set(0);
        String out = String.join("\n", TestServer.command("vrbattles force skirmish"));
        assertTrue(out.contains("Arranged a skirmish"), out);
        // Finds the battle that village a attacks. orElseThrow fails the test if the command
        // arranged none.
        Battle battle = BattleData.ACTIVE.stream().filter(x -> x.attackerFactionId.equals(a.id)).findFirst().orElseThrow();
        assertEquals(b.id, battle.defenderFactionId);
        assertTrue(battle.abstractMode, "the field is out of every player's range");
        // Each side must start with at least 3 of its 8 recruits.
        assertTrue(battle.attackerStart >= 3 && battle.defenderStart >= 3);

        // At most 90 rounds of 40 ticks, which is 3600 ticks, and the loop stops as soon as the
        // battle is over.
        for (int i = 0; i < 90 && !battle.isOver(); i++) TestServer.ticks(40);
        assertTrue(battle.isOver(), "resolved before its deadline");
        assertTrue(battle.attackersAlive == 0 || battle.defendersAlive == 0, "a side fell");
        assertFalse(battle.fallen.isEmpty(), "casualties");
        assertFalse(BattleData.ACTIVE.contains(battle));
    }

    @Test
    void combatHighlightGlowsRecruitsNearAFightOnly() {
        // Takes the first recruit within 16 blocks of centre A. get(0) throws if the founding left
        // none that close.
        RecruitEntity near = level.m_45976_(RecruitEntity.class,
                new net.minecraft.world.phys.AABB(A).m_82400_(16)).get(0);
        // Without any reported fight, a player tick must not apply the effect.
        CombatHighlight.tickPlayers(level);
        assertFalse(near.m_21023_(MobEffects.f_19619_), "no fight reported");
        CombatHighlight.around(level, A);
        CombatHighlight.tickPlayers(level);
        assertTrue(near.m_21023_(MobEffects.f_19619_));
        // A siege reports its site once per base-mod siege tick (100 ticks): still a fight until the next.
        TestServer.ticks(99);
        // The effect is removed first, so the next assertion proves that tickPlayers re-applied it
        // 99 ticks after the report, rather than that it simply lingered.
        near.m_21195_(MobEffects.f_19619_);
        CombatHighlight.tickPlayers(level);
        assertTrue(near.m_21023_(MobEffects.f_19619_), "siege site dropped between two reports");
    }

    @Test
    void soldierCapturedForAnAbstractBattleKeepsTheArmourHeWears() {
        RecruitEntity soldier = ModEntityTypes.RECRUIT.get().m_20615_(level);
        soldier.m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42469_));
        soldier.m_6469_(level.m_269111_().m_269333_(ModEntityTypes.RECRUIT.get().m_20615_(level)), 1f);
        // Captures the soldier for faction a at centre A, with 0 as the last argument.
        AbstractBattleCombatant c = AbstractBattleCombatant.capture(a.id, A, AbstractRecruit.capture(soldier), 0);
        // The captured armour must equal the value read from the living soldier, which includes
        // the chestplate equipped above.
        assertEquals(soldier.m_21230_(), c.armour, "worn armour is no saved attribute modifier, yet it counts");
    }
}
