/*
 * Runs one full cull contract on a founded village. Zombies kill two villagers at the claim's
 * edge, which puts a CULL_MOBS offer on the Noble's board. The player takes it through the board
 * screen and kills the zombies, which meets the contract. Payment arrives only when the player
 * returns to the Noble. It reuses ContractBoardTest's noble and label helpers.
 */
package com.example.villagerecruits.contracts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.network.S2CContractData;
import com.talhanation.recruits.entities.VillagerNobleEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** The cull contract of an AI village's Noble, from the monsters killing its villagers to its pay, by the launcher's input lines. */
class CullContractTest {

    @Test
    void zombiesKillingVillagersPostACullThatMonsterKillsNearTheCentreMeetAndItsNoblePays() throws Exception {
        TestServer.start();
        ServerLevel level = TestServer.overworld();
        ServerPlayer me = TestServer.player();
        BlockPos center = new BlockPos(2800, -60, 2800);
        TestServer.foundVillage(center, 3);
        VillagerNobleEntity noble = ContractBoardTest.noble(level, center);
        // Two villagers at the claim's edge, out of the garrison's reach, and five zombies beside them.
        Main.input("/summon minecraft:villager 2799 -60 2840");
        Main.input("/summon minecraft:villager 2801 -60 2840");
        for (int x = 2798; x <= 2802; x++) Main.input("/summon minecraft:zombie " + x + " -60 2844");
        List<Villager> villagers = new ArrayList<>();
        List<Zombie> zombies = new ArrayList<>();
        // Every villager and zombie in the level is collected. The size check below then requires
        // that exactly the two summoned villagers exist.
        for (Entity e : level.m_8583_()) {
            if (e instanceof Villager v) villagers.add(v);
            if (e instanceof Zombie z) zombies.add(z);
        }
        // Waits in steps of 20 ticks, up to 600 ticks, until no collected villager passes the
        // check.
        for (int i = 0; i < 30 && villagers.stream().anyMatch(LivingEntity::m_6084_); i++) TestServer.ticks(20);
        assertTrue(villagers.size() == 2 && villagers.stream().noneMatch(LivingEntity::m_6084_), "the zombies killed them");

        Main.input("sneak on");
        Main.input("interact " + noble.m_19879_());
        S2CContractData.Row cull = S2CContractData.latest.board.stream().filter(r -> r.type().equals("CULL_MOBS"))
                .findFirst().orElseThrow();
        Main.input("click " + ContractBoardTest.label(cull));
        Main.input("click Take");
        Main.input("close");
        Contract held = ContractData.ACTIVE.get(me.m_20148_()).get(0);
        assertEquals(cull.id(), held.id);

        Main.input("/give @s minecraft:netherite_sword");
        // Up to 10 attack inputs per zombie. The five zombies at x 2798 to 2802 are the kills that
        // meet the cull.
        for (Zombie z : zombies) for (int i = 0; i < 10 && z.m_6084_(); i++) Main.input("attack " + z.m_19879_());
        assertTrue(held.isComplete(), "five zombies killed within mobRadius of the centre");
        assertEquals(0, me.m_150109_().m_18947_(Items.f_42616_), "not paid before it is brought back");

        // Sneak is still on from before, so interacting again hands the met contract in for the
        // 10-item payment.
        Main.input("interact " + noble.m_19879_());
        Main.input("sneak off");
        Main.input("close");
        assertEquals(10, me.m_150109_().m_18947_(Items.f_42616_));
        // The check asks only that this contract has left the held list, not that the list is
        // empty.
        assertFalse(ContractData.ACTIVE.get(me.m_20148_()).contains(held));
    }
}
