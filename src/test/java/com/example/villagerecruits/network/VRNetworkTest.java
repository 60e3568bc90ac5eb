/*
 * Sends client-to-server packets on VRNetwork.CHANNEL and, after TestServer.ticks(0), reads the
 * answer from VRClientCache, the client's open screen or the chat lines that ticks returns. The
 * one-time setup puts the player on scoreboard team blue and gives faction blue a center at
 * 40,64,40, 7 economy points and 3 expansion points. The overview and leader-panel tests read
 * these values back. Tests share that faction and the client cache, so some clear the cache or
 * close the screen before their request.
 */
package com.example.villagerecruits.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.client.leader.LeaderPanelScreen;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.contracts.Contract;
import com.example.villagerecruits.contracts.ContractData;
import com.example.villagerecruits.contracts.ContractType;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Requests sent from the client through VRNetwork reach their server handler and the answer the client. */
class VRNetworkTest {
    /**
     * The leader-panel test clicks 10 and -5 blocks off this and expects a panel; at 900,64,900 it
     * expects none.
     */
    static final BlockPos CENTER = new BlockPos(40, 64, 40);
    static VillageFaction faction;

    @BeforeAll
    static void playerFaction() throws Exception {
        TestServer.start();
        ServerPlayer sp = TestServer.player();
        Scoreboard board = TestServer.overworld().m_6188_();
        PlayerTeam team = board.m_83492_("blue");
        board.m_6546_(sp.m_6302_(), team);
        // Faction id blue matches the team the player just joined.
        faction = VillageFactionManager.getOrCreate("blue");
        faction.center = CENTER;
        faction.economyPoints = 7;
        faction.expansionPoints = 3;
    }

    @Test
    void overviewRequestAnswersTheViewersCounters() {
        // Cleared so hasOverview can be true only if this request's answer arrived.
        VRClientCache.clear();
        VRNetwork.CHANNEL.sendToServer(new C2SRequestOverview());
        TestServer.ticks(0);
        assertTrue(VRClientCache.hasOverview);
        // One village, with the 7 and 3 set in playerFaction.
        assertEquals(1, VRClientCache.villageCount);
        assertEquals(7, VRClientCache.economyPoints);
        assertEquals(3, VRClientCache.expansionPoints);
    }

    @Test
    void leaderPanelRequestOpensThePanelOfTheOwnVillageNearTheClick() {
        // No screen open before the request, so the assertion sees only what the answer opens.
        Minecraft.m_91087_().m_91152_(null);
        VRNetwork.CHANNEL.sendToServer(C2SRequestLeaderPanel.fromMap(CENTER.m_7918_(10, 0, -5)));
        TestServer.ticks(0);
        assertInstanceOf(LeaderPanelScreen.class, Minecraft.m_91087_().f_91080_);

        // A click far from any own village opens nothing.
        Minecraft.m_91087_().m_91152_(null);
        VRNetwork.CHANNEL.sendToServer(C2SRequestLeaderPanel.fromMap(new BlockPos(900, 64, 900)));
        TestServer.ticks(0);
        assertEquals(null, Minecraft.m_91087_().f_91080_);
    }

    @Test
    void techDraftsSaveAndDeleteForOperatorsOnly() {
        ServerPlayer sp = TestServer.player();
        // A draft with a name saves and shows up in techDrafts; the same id resent with only a
        // tier is refused with one message.
        VRNetwork.CHANNEL.sendToServer(new C2SSaveTech("forge_work", "{\"name\":\"Forge work\"}"));
        TestServer.ticks(0);
        assertTrue(VRClientCache.saveOk, VRClientCache.saveMessages.toString());
        assertTrue(VRClientCache.techDrafts.containsKey("forge_work"), "the editor's list gets the saved draft");

        VRNetwork.CHANNEL.sendToServer(new C2SSaveTech("forge_work", "{\"tier\":1}"));
        TestServer.ticks(0);
        assertFalse(VRClientCache.saveOk);
        assertEquals(List.of("The draft has no name."), VRClientCache.saveMessages);

        // Deleting reports success and drops the draft from the cache; a second delete of the same
        // id leaves saveOk false.
        VRNetwork.CHANNEL.sendToServer(new C2SDeleteTech("forge_work"));
        TestServer.ticks(0);
        assertEquals(List.of("Deleted forge_work."), VRClientCache.saveMessages);
        assertFalse(VRClientCache.techDrafts.containsKey("forge_work"), "and drops the deleted one");
        VRNetwork.CHANNEL.sendToServer(new C2SDeleteTech("forge_work"));
        TestServer.ticks(0);
        assertFalse(VRClientCache.saveOk);

        // Permission is dropped to 0 and restored in finally, so a failed assertion does not leave
        // the player without operator rights for later tests.
        int level = sp.permissionLevel();
        sp.setPermissionLevel(0);
        try {
            VRNetwork.CHANNEL.sendToServer(new C2SSaveTech("forge_work", "{\"name\":\"Forge work\"}"));
            TestServer.ticks(0);
            assertEquals(List.of("Only an operator can save technologies."), VRClientCache.saveMessages);
            VRNetwork.CHANNEL.sendToServer(new C2SSaveFaction("raiders", "{\"name\":\"Raiders\"}"));
            TestServer.ticks(0);
            assertEquals(List.of("Only an operator can save factions."), VRClientCache.saveMessages);
        } finally {
            sp.setPermissionLevel(level);
        }
    }

    @Test
    void acceptingAContractIsCappedPerPlayerAndStartsItsOwnClock() {
        ServerLevel level = TestServer.overworld();
        ContractData.ensureLoaded(level);
        // Three CULL_MOBS offers on the board of center key 4242, each lapsing 50 ticks from now.
        long key = 4242L, now = level.m_46467_();
        List<Contract> board = ContractData.board(key);
        for (int i = 0; i < 3; i++) {
            Contract c = new Contract();
            c.type = ContractType.CULL_MOBS;
            c.factionId = "village_contracts";
            c.centerKey = key;
            c.expiresAt = now + 50; // the offer's own lapse
            board.add(c);
        }
        // All three accepts are sent before one tick handles them; the test expects the cap to
        // keep 2 active and leave 1 offer on the board.
        for (Contract c : List.copyOf(board)) VRNetwork.CHANNEL.sendToServer(new C2SContractAction("accept", key, c.id));
        TestServer.ticks(0);
        List<Contract> mine = ContractData.ACTIVE.get(TestServer.player().m_20148_());
        assertEquals(VRConfig.COMMON.CONTRACT_MAX_ACTIVE.get(), mine.size(), "maxActivePerPlayer");
        assertEquals(1, board.size(), "the third offer stays on the board");
        // An accepted contract's expiry is now plus CONTRACT_DURATION_TICKS, not the offer's now +
        // 50.
        assertEquals(now + VRConfig.COMMON.CONTRACT_DURATION_TICKS.get(), mine.get(0).expiresAt);
        // Emptied so these contracts do not count against the cap elsewhere.
        mine.clear();
    }

    @Test
    void materialsRequestAnswersTheFactionStock() {
        VRClientCache.clear();
        // 5 written to the faction's oreCounts under iron must come back in the cache's
        // equipmentStock under the same key.
        faction.oreCounts.put("iron", 5);
        VRNetwork.CHANNEL.sendToServer(new C2SRequestMaterials());
        TestServer.ticks(0);
        assertTrue(VRClientCache.hasMaterials);
        assertEquals(5, VRClientCache.equipmentStock.get("iron"));
    }

    @Test
    void ordersFromAPlayerWhoDoesNotLeadTheFactionAreRefused() {
        // An empty tick first, so the ticks(0) below returns only the two refusals, in the order
        // the packets were sent.
        TestServer.ticks(0);
        VRNetwork.CHANNEL.sendToServer(new C2SCommandBuild(new BlockPos(400, 64, 400), 3));
        VRNetwork.CHANNEL.sendToServer(new C2SCommandMoveTroops(CENTER, CENTER, 2));
        assertEquals(List.of("[Village Recruits] Only the faction leader can order a new village.",
                "[Village Recruits] Only the faction leader can move troops."), TestServer.ticks(0));
    }
}
