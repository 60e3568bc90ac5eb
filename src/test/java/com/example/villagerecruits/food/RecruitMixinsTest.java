/*
 * Checks on a running server what the mod's mixins change in Recruits entities. It covers hunger
 * and eating, health, bow and crossbow men who fight hand to hand, a shieldman retreating to eat,
 * rehiring into a disbanded group, and a ridden horse's pathing. Recruits come from the recruit
 * helper, owned by the player, set to follow state 2 and forceloaded. The shared counter x gives
 * each recruit and horse a spot of its own. cowBeside gives the combat tests a target next to a
 * recruit.
 */
package com.example.villagerecruits.food;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Optional;

import com.example.villagerecruits.TestServer;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.BowmanEntity;
import com.talhanation.recruits.entities.CrossBowmanEntity;
import com.talhanation.recruits.entities.RecruitEntity;
import com.talhanation.recruits.entities.RecruitShieldmanEntity;
import com.talhanation.recruits.init.ModEntityTypes;
import com.talhanation.recruits.world.RecruitsGroup;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The mod's mixins on the Recruits entities and their goals, as the host ticks them from the launcher's start. */
class RecruitMixinsTest {
    /**
     * Shared by all tests and set once in start.
     */
    static ServerLevel level;
    static int x = 3000;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        level = TestServer.overworld();
    }

    /** A recruit of the player's holding his position, each test at a spot of its own. */
    static <T extends AbstractRecruitEntity> T recruit(EntityType<T> type) {
        T r = type.m_20615_(level);
        // x is raised before it is read, so from 3000 the first recruit stands at 3100.5 and each
        // later spawn 100 further along x.
        r.m_6034_((x += 100) + 0.5, -60, 0.5); // on the ground, which is kept loaded
        TestServer.forceload(r.m_20183_());
        // Owner, owned flag and follow state are all set before the recruit is added to the level.
        r.setOwnerUUID(Optional.of(TestServer.player().m_20148_()));
        r.setIsOwned(true);
        r.setFollowState(2);
        level.m_7967_(r);
        return r;
    }

    /**
     * The cow is placed one block along x from the recruit and passed to the recruit's m_6710_, so
     * each combat test has a target in reach.
     */
    static Cow cowBeside(AbstractRecruitEntity r) {
        Cow cow = new Cow(EntityType.f_20557_, level);
        cow.m_6034_(r.m_20185_() + 1, r.m_20186_(), r.m_20189_());
        level.m_7967_(cow);
        r.m_6710_(cow);
        return cow;
    }

    @Test
    void aGovernedRecruitsHungerDoesNotRunDownOnTheClock() {
        RecruitEntity r = recruit(ModEntityTypes.RECRUIT.get());
        r.setHunger(80F);
        // One tick past HUNGER_INTERVAL, so a full interval has gone by; hunger must still be
        // exactly 80.
        TestServer.ticks(AbstractRecruitEntity.HUNGER_INTERVAL + 1);
        assertEquals(80F, r.getHunger());
    }

    @Test
    void aGovernedRecruitBelowTheRegenGateEatsTheBreadHeCarries() {
        RecruitEntity r = recruit(ModEntityTypes.RECRUIT.get());
        r.setHunger(60F);
        // Three bread in slot 5 at hunger 60; after 60 ticks exactly one must be gone, leaving 2.
        r.getInventory().m_6836_(5, new ItemStack(Items.f_42406_, 3));
        TestServer.ticks(60);
        assertEquals(2, r.getInventory().m_8020_(5).m_41613_());
    }

    @Test
    void aMealCountsOnlyOnceItIsEatenThrough() {
        RecruitEntity r = recruit(ModEntityTypes.RECRUIT.get());
        r.setHunger(40F);
        r.getInventory().m_6836_(5, new ItemStack(Items.f_42406_, 3));
        // Two ticks in, hunger must still be 40 while the bread is being eaten; only after 60
        // more, with one bread used, must it have risen.
        TestServer.ticks(2);
        assertEquals(40F, r.getHunger());
        TestServer.ticks(60);
        assertEquals(2, r.getInventory().m_8020_(5).m_41613_());
        assertTrue(r.getHunger() > 40F);
        RecruitEntity last = recruit(ModEntityTypes.RECRUIT.get()); // his last bread feeds him too
        last.setHunger(40F);
        // With a single bread, slot 5 must end empty by m_41619_ and hunger must still rise past
        // 40.
        last.getInventory().m_6836_(5, new ItemStack(Items.f_42406_, 1));
        TestServer.ticks(62);
        assertTrue(last.getInventory().m_8020_(5).m_41619_() && last.getHunger() > 40F);
    }

    @Test
    void aWellFedGovernedRecruitGetsNoFreeTrickleOfHealth() {
        RecruitEntity r = recruit(ModEntityTypes.RECRUIT.get());
        r.setHunger(80F);
        // Health set to 60 percent of m_21233_ and read back; after 201 ticks at hunger 80 it must
        // not have changed at all.
        r.m_21153_(r.m_21233_() * 0.6F);
        float hurt = r.m_21223_();
        TestServer.ticks(201);
        assertEquals(hurt, r.m_21223_());
    }

    @Test
    void bowAndCrossbowMenWithABladeAtHandFightTheEnemyInReachHandToHand() {
        BowmanEntity bowman = recruit(ModEntityTypes.BOWMAN.get());
        bowman.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42411_));
        CrossBowmanEntity crossbowman = recruit(ModEntityTypes.CROSSBOWMAN.get());
        crossbowman.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42717_));
        for (AbstractRecruitEntity r : new AbstractRecruitEntity[] {bowman, crossbowman}) {
            // Ranged mode is on and an item sits in slot 6, yet after 3 ticks the cow must be at
            // full health, for the bowman and the crossbowman alike.
            r.setShouldRanged(true);
            r.getInventory().m_6836_(6, new ItemStack(Items.f_42383_));
            Cow cow = cowBeside(r);
            TestServer.ticks(3);
            assertEquals(cow.m_21233_(), cow.m_21223_(), "no arrow is loosed at " + r.m_6302_());
        }
    }

    @Test
    void aShieldmanWithdrawingToEatLowersNoShield() {
        RecruitShieldmanEntity r = recruit(ModEntityTypes.RECRUIT_SHIELDMAN.get());
        r.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42740_));
        r.m_21153_(r.m_21233_() * 0.2F);
        cowBeside(r);
        // The retreat is started directly with the level's game time at 20 percent health, and two
        // ticks later m_6117_ must be false.
        FoodRetreat.begin(r, level.m_46467_());
        TestServer.ticks(2);
        assertFalse(r.m_6117_());
    }

    @Test
    void hiringIntoADisbandedGroupRevivesIt() {
        RecruitEntity r = recruit(ModEntityTypes.RECRUIT.get());
        RecruitsGroup group = new RecruitsGroup("Old guard", TestServer.player().m_20148_(), "Player");
        // Giving the group a DisbandContext marks it disbanded; hire must succeed and leave the
        // context null.
        group.setDisbandContext(new RecruitsGroup.DisbandContext(true, false, false));
        assertTrue(r.hire(TestServer.player(), group, false));
        assertNull(group.disbandContext);
    }

    @Test
    void aHorseCarryingARecruitPathsDownDropsARecruitMayTake() {
        // An anonymous AbstractHorse with a null entity type, at y 70 on its own x; once the
        // recruit is mounted, a path 3 along x and down to y 65 must be accepted.
        AbstractHorse horse = new AbstractHorse(null, level) {};
        horse.m_6034_((x += 100) + 0.5, 70, 0.5);
        level.m_7967_(horse);
        RecruitEntity rider = recruit(ModEntityTypes.RECRUIT.get());
        rider.m_7998_(horse, true);
        assertTrue(horse.m_21573_().m_26519_(horse.m_20185_() + 3, 65, 0.5, 1.0));
    }
}
