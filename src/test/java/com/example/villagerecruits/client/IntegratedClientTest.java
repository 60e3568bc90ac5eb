/*
 * Checks the integrated client against the shared test server. Launcher lines give an item,
 * teleport, press a hotbar key and run ticks, and then the client's player and world time are
 * compared with the server's. Opening a named entity's panel and clicking its storage entry must
 * end on the server's container screen, not on the panel. Open screens are closed after each test.
 */
package com.example.villagerecruits.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.client.thaiflush.ThaiFlushScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.Main;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The integrated client as the launcher plays it: its player follows the server's, and a packet is handled on the
 *  receiving side's next pass, after the sender's own work. */
class IntegratedClientTest {
    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @AfterEach
    void closeScreens() {
        while (Minecraft.m_91087_().f_91080_ != null) Main.input("close");
    }

    @Test
    void theClientsPlayerFollowsTheServersInventorySlotPositionAndTime() {
        // /tp 3 -60 4 puts the player on block centres, which is why 3.5 and 4.5 are checked
        // below; key 2 selects the second hotbar slot, whose index is 1.
        for (String line : new String[] {"/give @s minecraft:diamond_sword", "/tp 3 -60 4", "key 2", "tick 5"}) Main.input(line);
        LocalPlayer me = Minecraft.m_91087_().f_91074_;
        assertEquals(1, me.m_150109_().m_18947_(Items.f_42388_), "the client's inventory has the given sword");
        assertEquals(1, me.m_150109_().f_35977_);
        assertEquals(1, TestServer.player().m_150109_().f_35977_, "key 2 selects the second hotbar slot, on the server too");
        assertEquals(3.5, me.m_20185_());
        assertEquals(4.5, me.m_20189_());
        // World time must match after the five ticks, which shows that the client has taken the
        // server's time.
        assertEquals(TestServer.overworld().m_46467_(), Minecraft.m_91087_().f_91073_.m_46467_());
    }

    @Test
    void aPacketIsHandledAfterTheSendersWorkSoThaisStorageStaysOpen() {
        // Unlocking all entries and running 20 ticks is what brings the Thai_Flush entity into the
        // world for the search below.
        Main.input("/vrnamedex unlockall");
        Main.input("tick 20");
        Entity thai = null;
        // Scans every entity in the overworld and keeps the last one whose name matches.
        for (Entity e : TestServer.overworld().m_8583_()) if (e.m_7755_().getString().equals("Thai_Flush")) thai = e;
        assertNotNull(thai, "Thai_Flush arrived");
        Main.input("interact " + thai.m_19879_());
        assertInstanceOf(ThaiFlushScreen.class, Minecraft.m_91087_().f_91080_);
        // The panel sends its request and closes itself; the server's chest screen comes after.
        Main.input("click Storage 1 (54)");
        assertInstanceOf(ContainerScreen.class, Minecraft.m_91087_().f_91080_);
    }
}
