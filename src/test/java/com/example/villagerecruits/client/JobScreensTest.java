/*
 * Founds a faction on the Recruits faction screen using launcher input lines, which makes the test
 * player its leader. It then centres the matching village faction and stocks it with 400 of every
 * material family and 64 iron ingots. The tests drive the leader's job screens with input lines
 * and check server state and the client cache: the merchant's offer, reserve and buy tabs,
 * starting research and a refused start, the command screen's rally, the structure editor's save,
 * and the tank factory foreman's live page. All tests share one faction and its stocks, so a stock
 * that a test changes is read just before the change rather than assumed.
 */
package com.example.villagerecruits.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.client.leader.LeaderPanelScreen;
import com.example.villagerecruits.client.merchant.MerchantScreen;
import com.example.villagerecruits.client.structure.StructureEditorScreen;
import com.example.villagerecruits.client.tanks.FactoryScreen;
import com.example.villagerecruits.client.tech.ResearchScreen;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.economy.materials.VillageMaterialStock;
import com.example.villagerecruits.economy.merchant.MerchantData;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.network.C2SRequestLeaderPanel;
import com.example.villagerecruits.network.S2CFactoryData;
import com.example.villagerecruits.network.S2CTechData;
import com.example.villagerecruits.network.VRClientCache;
import com.example.villagerecruits.network.VRNetwork;
import com.example.villagerecruits.structures.production.ProductionSubtype;
import com.example.villagerecruits.structures.production.VillageProductionManager;
import com.example.villagerecruits.tanks.TankFactoryCrew;
import com.example.villagerecruits.technology.TechState;
import com.example.villagerecruits.technology.Technology;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.entities.RecruitEntity;
import com.talhanation.workers.entities.MerchantEntity;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The screens of a faction leader's jobs, driven by the launcher's input lines. */
class JobScreensTest {
    /**
     * The faction's village centre, and also the position that the leader panel is requested for.
     */
    static final BlockPos CENTER = new BlockPos(40, 64, 40);
    /**
     * Set once in setup and shared by all tests, which read and change its stocks and research.
     */
    static VillageFaction faction;

    @BeforeAll
    static void leader() throws Exception {
        TestServer.start();
        // The player founds his faction on Recruits' faction screen and leads it.
        Main.input("key faction_screen");
        Main.input("click Name");
        Main.input("type Blue");
        Main.input("click Create");
        // The name is typed as Blue, yet the faction is found under blue, and the player's team
        // name is checked as blue as well.
        assertEquals(TestServer.player().m_20148_(),
                FactionEvents.recruitsFactionManager.getFactionByStringID("blue").getTeamLeaderUUID());
        assertEquals("blue", TestServer.player().m_5647_().m_5758_());
        faction = VillageFactionManager.getOrCreate("blue");
        faction.center = CENTER;
        // Every family gets 400 units, so that purchases and research costs have stock to draw on;
        // add takes the level as well as the faction.
        for (ResourceFamily f : ResourceFamily.values()) VillageMaterialStock.add(TestServer.overworld(), faction, f, 400);
        VillageEquipmentStock.add(TestServer.overworld(), faction, "iron_ingot", 64);
    }

    private static Screen screen() {
        return Minecraft.m_91087_().f_91080_;
    }

    /** Types a number into the screen's box with this label, over what it held. */
    private static void enter(String box, String value) {
        Main.input("click " + box);
        // Nine backspaces clear the box only if it held nine characters or fewer; a longer value
        // would keep its leading characters in front of the new one.
        for (int i = 0; i < 9; i++) Main.input("key backspace");
        Main.input("type " + value);
    }

    @Test
    void merchantSellsAndTheLeaderSetsOfferPriceAndReserve() {
        // Forty ticks run before the search, and the assertion below requires the village's
        // merchant to exist by then.
        TestServer.ticks(40);
        MerchantEntity merchant = null;
        for (Entity e : TestServer.overworld().m_8583_()) if (e instanceof MerchantEntity m) merchant = m;
        assertNotNull(merchant, "the village has its merchant");
        // Ten emeralds to pay with: 8 units at 4 per emerald cost 2, so the count checked after
        // buying is 10 - 2 = 8.
        Main.input("/give minecraft:emerald 10");

        Main.input("interact " + merchant.m_19879_());
        assertInstanceOf(MerchantScreen.class, screen());
        // Offers tab: the first line (wood) is offered for sale at 4 units an emerald.
        Main.input("click Offers");
        enter("Amount", "4");
        Main.input("click Set price");
        Main.input("click Offer for sale");
        // The price and the shop flag are read back from the merchant data, keyed by faction id
        // and the material's upper-case name.
        assertEquals(4, MerchantData.sellPriceFor(TestServer.overworld(), "blue", "WOOD"));
        assertTrue(MerchantData.shopEnabled("blue", "WOOD"));
        // Stock tab: keep 50 back; the shop the server sends back says so.
        Main.input("click Stock");
        enter("Amount", "50");
        Main.input("click Set reserve");
        assertEquals(50, MerchantData.reserveFor("blue", "WOOD"));
        assertInstanceOf(MerchantScreen.class, screen());
        // Buy tab: 8 units of wood for 2 emeralds.
        Main.input("click Buy");
        enter("Amount", "8");
        // Wood is read right before buying, so the check holds whatever the stock was at that
        // moment.
        int wood = VillageMaterialStock.get(faction, ResourceFamily.WOOD);
        Main.input("click Buy selected");
        assertEquals(8, TestServer.player().m_150109_().m_18947_(Items.f_42616_));
        assertEquals(wood - 8, VillageMaterialStock.get(faction, ResourceFamily.WOOD));
        Main.input("close");
    }

    @Test
    void researchScreenShowsTheTreeAndStartsOne() {
        // The world map's village menu asks for the leader panel.
        VRNetwork.CHANNEL.sendToServer(C2SRequestLeaderPanel.fromMap(CENTER));
        TestServer.ticks(0);
        assertInstanceOf(LeaderPanelScreen.class, screen());
        Main.input("click Research...");
        assertInstanceOf(ResearchScreen.class, screen());
        assertTrue(VRClientCache.hasTech && !VRClientCache.techRows.isEmpty());
        // Picks the first row that the faction can both afford and start, so the start is not
        // refused.
        S2CTechData.Row row = VRClientCache.techRows.stream().filter(r -> r.affordable() && r.prerequisitesMet())
                .findFirst().orElseThrow();
        Technology tech = Technology.byKey(row.key());
        // Tree buttons are labelled with the display name and level; this click targets level 0.
        Main.input("click " + tech.display + " - level 0");
        Main.input("click Start research");
        // Slot 0 of the faction's research now holds the picked technology, and the client's job
        // list came back with the same key at index 0.
        assertEquals(tech, TechState.researching(faction, 0));
        assertEquals(row.key(), VRClientCache.techJobs.get(0).key(), "the screen got the running research back");
        Main.input("click Close");
        assertInstanceOf(LeaderPanelScreen.class, screen());
        Main.input("close");
    }

    @Test
    void aRefusedStartOfResearchSaysWhy() {
        VRNetwork.CHANNEL.sendToServer(C2SRequestLeaderPanel.fromMap(CENTER));
        TestServer.ticks(0);
        Main.input("click Research...");
        // Looks for a locked row among the first six rows only; orElseThrow fails the test if none
        // of them is locked.
        S2CTechData.Row locked = VRClientCache.techRows.stream().limit(6).filter(r -> !r.prerequisitesMet()).findFirst().orElseThrow();
        Technology tech = Technology.byKey(locked.key());
        // Locked rows carry a " (locked)" suffix on their label.
        Main.input("click " + tech.display + " - level 0 (locked)");
        Main.input("click Start research");
        // The refusal comes as a single chat line led by §c, the red formatting code.
        assertEquals(List.of("§c" + tech.display + " cannot start: prerequisites not met."), TestServer.ticks(0));
        Main.input("close");
    }

    @Test
    void rallyButtonOfTheCommandScreenReachesTheRally() {
        // A wild recruit hired with a right click goes into the player's default group.
        RecruitEntity man = TestServer.joinRecruit(TestServer.player().m_20183_().m_7918_(12, 0, 9));
        // Interacting with the wild recruit hires it, and the assertion then requires the player
        // to be its owner.
        Main.input("interact " + man.m_19879_());
        assertEquals(TestServer.player().m_20148_(), man.getOwnerUUID());
        TestServer.ticks(0);
        Main.input("key command_screen");
        // The first Default group click is followed by a refusal and the second by the rally, so
        // each click toggles the group's selection, and the group starts out selected.
        Main.input("click Default group");
        Main.input("click Rally to me");
        assertEquals(List.of("[Village Recruits] Select at least one group first."), TestServer.ticks(0));
        Main.input("click Default group");
        Main.input("click Rally to me");
        assertEquals(List.of("[Village Recruits] Rallying 1 recruit(s) to your position."), TestServer.ticks(0));
        TestServer.ticks(60);
        assertTrue(man.m_20280_(TestServer.player()) < 16.0, "the man came: " + man.m_20183_());
        Main.input("close");
    }

    @Test
    void structureEditorSavesTheMarkedBox() {
        Main.input("/vrtech editor");
        Main.input("click Structures...");
        assertInstanceOf(StructureEditorScreen.class, screen());
        // Both corners are set by buttons on the screen; only corner B's arrival in the client
        // cache is checked.
        Main.input("click Corner A here");
        Main.input("click Corner B here");
        assertNotNull(VRClientCache.structureCornerB);
        // The id goes in through enter, which clears the box before typing.
        enter("Id", "hut");
        Main.input("click Save structure");
        assertTrue(VRClientCache.saveOk, String.valueOf(VRClientCache.saveMessages));
        // The new draft is expected first in the cache's list of structure drafts.
        assertEquals("hut", VRClientCache.structureDrafts.get(0).id());
        Main.input("close");
    }

    @Test
    void foremanOpensTheTankFactoryPageWhichRefreshesLive() {
        BlockPos anchor = TestServer.player().m_20183_().m_7918_(8, 0, 0);
        // Registers a tank factory 8 blocks along +x from the player for the blue faction at its
        // centre; 200 ticks then run so its crew can be hired before the search.
        VillageProductionManager.registerSite(TestServer.overworld(), "blue", CENTER, anchor, ProductionSubtype.TANK_FACTORY);
        TestServer.ticks(200);
        Entity foreman = null;
        // An entity whose crew role is 0 is taken as the foreman, and the last such entity found
        // is kept.
        for (Entity e : TestServer.overworld().m_8583_()) if (TankFactoryCrew.roleOf(e) == 0) foreman = e;
        assertNotNull(foreman, "the factory hired its foreman");
        Main.input("interact " + foreman.m_19879_());
        assertInstanceOf(FactoryScreen.class, screen());
        // latest holds the most recent factory packet, and the one sent when the page is opened is
        // marked open.
        S2CFactoryData opened = S2CFactoryData.latest;
        assertTrue(opened.open);
        Main.input("tick 400");
        // After 400 ticks a newer packet must have replaced it while the factory screen stayed
        // open.
        assertTrue(S2CFactoryData.latest != opened && !S2CFactoryData.latest.open, "a live page replaced it");
        assertInstanceOf(FactoryScreen.class, screen());
        Main.input("close");
    }
}
