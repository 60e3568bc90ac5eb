/*
 * Plays through a player's own faction from launcher input: creating it, claiming a chunk from the
 * map screen, founding a village with a founding block and three summoned recruits, and setting
 * the merchant's price through its screen. Each step depends on the one before: the claim needs
 * the faction, the village takes the faction's id, and the merchant exists only once the village
 * does.
 */
package com.example.villagerecruits.faction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.client.merchant.MerchantScreen;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.economy.merchant.MerchantData;
import com.talhanation.recruits.ClaimEvents;
import com.talhanation.workers.entities.MerchantEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.Test;

/** A player's own faction founded, claimed and settled from the launcher's input, as a player does it in Recruits. */
class PlayerFactionTest {

    @Test
    void aPlayerFoundsHisFactionClaimsAChunkSettlesItAndSetsHisMerchantsPrice() throws Exception {
        TestServer.start();
        ServerLevel level = TestServer.overworld();
        ServerPlayer player = TestServer.player();
        Main.input("/tp 205 -60 -98");
        Main.input("key faction_screen");
        Main.input("click Name");
        Main.input("type Blue Lions");
        Main.input("click Create");
        Main.input("/give @s minecraft:emerald 10");
        // The map is centred on the client's player: its middle is chunk 12 -7, where the player stands.
        Main.input("key map_screen");
        Main.input("click 213 120");
        Main.input("click Claim this chunk");
        Main.input("close");
        assertEquals("blue_lions", ClaimEvents.recruitsClaimManager.getClaim(new ChunkPos(12, -7)).getOwnerFactionStringID());
        // 10 emeralds were given, and 0 are left after the first claim.
        assertEquals(0, player.m_150109_().m_18947_(Items.f_42616_), "the first claim costs 10 emeralds");

        Main.input("/give @s village_recruits:village_founding_block");
        Main.input("use 205 -61 -105");
        // Three recruits beside the block at x 207 to 209; 40 ticks give the founding time to take
        // them in.
        for (int i = 0; i < 3; i++) Main.input("/summon recruits:recruit " + (207 + i) + " -60 -105");
        Main.input("tick 40");
        VillageFaction village = VillageFactionManager.getFactionForPlayer(player);
        assertEquals("blue_lions", village.id);
        assertEquals(new BlockPos(205, -60, -105), village.center);
        assertTrue(VillageEquipmentStock.get(village, "food_grain") > 0, "his village gets its starting food");

        MerchantEntity merchant = null;
        // Keeps the last merchant found among the level's entities.
        for (Entity e : level.m_8583_()) if (e instanceof MerchantEntity m) merchant = m;
        assertNotNull(merchant, "the village has its merchant");
        Main.input("interact " + merchant.m_19879_());
        assertInstanceOf(MerchantScreen.class, Minecraft.m_91087_().f_91080_);
        Main.input("click Offers");
        Main.input("click Amount");
        // The backspace edits the field's existing text so that typing 4 leaves the amount the
        // price check expects.
        Main.input("key backspace");
        Main.input("type 4");
        Main.input("click Set price");
        assertEquals(4, MerchantData.sellPriceFor(level, "blue_lions", "WOOD"), "the leader's Offers tab sets the price");
    }
}
