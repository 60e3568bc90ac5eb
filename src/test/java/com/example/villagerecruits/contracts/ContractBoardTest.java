package com.example.villagerecruits.contracts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.client.contracts.ContractBoardScreen;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.network.S2CContractData;
import com.talhanation.recruits.entities.VillagerNobleEntity;
import com.talhanation.recruits.init.ModEntityTypes;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

/** A factionless player's contract board at an AI village's Noble, driven by the launcher's input lines. */
class ContractBoardTest {

    @Test
    void sneakClickOnTheNobleShowsTheBoardWhereAContractIsTakenAndAbandoned() throws Exception {
        TestServer.start();
        ServerLevel level = TestServer.overworld();
        BlockPos center = new BlockPos(2000, -60, 2000);
        VillageFaction village = TestServer.foundVillage(center, 3);
        long key = VillageFaction.centerKey(center);
        // Monsters have pressed on the village: it wants a cull.
        ContractData.addPressure(level, key, 20, 100);
        VillagerNobleEntity noble = ModEntityTypes.VILLAGER_NOBLE.get().m_20615_(level);
        noble.m_6034_(center.m_123341_() + 3.5, center.m_123342_(), center.m_123343_() + 3.5);
        level.m_7967_(noble);

        Main.input("interact " + noble.m_19879_());
        assertTrue(!(Minecraft.m_91087_().f_91080_ instanceof ContractBoardScreen), "a plain click shows no board");
        Main.input("sneak on");
        Main.input("interact " + noble.m_19879_());
        Main.input("sneak off");
        assertInstanceOf(ContractBoardScreen.class, Minecraft.m_91087_().f_91080_);
        S2CContractData board = S2CContractData.latest;
        assertEquals(key, board.centerKey);
        S2CContractData.Row offer = board.board.get(0);
        assertEquals("CULL_MOBS", offer.type());

        Main.input("click " + label(offer));
        Main.input("click Take");
        List<Contract> held = ContractData.ACTIVE.get(TestServer.player().m_20148_());
        assertEquals(offer.id(), held.get(0).id);
        assertEquals(offer.id(), S2CContractData.latest.active.get(0).id(), "the board came back with the contract held");

        Main.input("click Held: " + label(S2CContractData.latest.active.get(0)));
        Main.input("click Abandon");
        assertTrue(ContractData.ACTIVE.get(TestServer.player().m_20148_()).isEmpty());
        assertTrue(S2CContractData.latest.active.isEmpty());
        Main.input("close");
    }

    private static String label(S2CContractData.Row r) {
        long left = Math.max(0L, (r.expiresAt() - Minecraft.m_91087_().f_91073_.m_46467_()) / 20L);
        return r.type() + " for " + r.faction() + ": " + r.progress() + "/" + r.required() + ", "
                + r.rewardEmeralds() + " emeralds" + (r.expiresAt() > 0 ? ", " + left + "s left" : "");
    }
}
