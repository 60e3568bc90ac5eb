/*
 * Drives a test server and client through TestServer and Main.input lines such as sneak, interact,
 * click and close, then checks server state in ContractData.ACTIVE and the last board packet the
 * client received. Each test founds its villages at its own far-apart coordinates so that boards
 * and claims do not overlap. noble places a Noble beside a village centre, and label rebuilds a
 * row's button text so that click lines can pick it. Config values set here are not restored
 * afterwards.
 */
package com.example.villagerecruits.contracts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.client.contracts.ContractBoardScreen;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.network.S2CContractData;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.VillagerNobleEntity;
import com.talhanation.recruits.init.ModEntityTypes;
import com.talhanation.recruits.world.RecruitsDiplomacyManager.DiplomacyStatus;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** A factionless player's contract board at an AI village's Noble, driven by the launcher's input lines: its penalty, pay and hunts. */
class ContractBoardTest {

    @Test
    void sneakClickOnTheNobleShowsTheBoardWhereAContractIsTakenAndAbandoned() throws Exception {
        TestServer.start();
        ServerLevel level = TestServer.overworld();
        BlockPos center = new BlockPos(2000, -60, 2000);
        VillageFaction village = TestServer.foundVillage(center, 3);
        // This key identifies the village both in ContractData and in the board packet's
        // centerKey.
        long key = VillageFaction.centerKey(center);
        // Monsters have pressed on the village: it wants a cull.
        ContractData.addPressure(level, key, 20, 100);
        VillagerNobleEntity noble = noble(level, center);

        // A plain interaction comes first, so the sneak-only rule is checked against the same
        // Noble.
        Main.input("interact " + noble.m_19879_());
        assertTrue(!(Minecraft.m_91087_().f_91080_ instanceof ContractBoardScreen), "a plain click shows no board");
        Main.input("sneak on");
        Main.input("interact " + noble.m_19879_());
        Main.input("sneak off");
        assertInstanceOf(ContractBoardScreen.class, Minecraft.m_91087_().f_91080_);
        // latest is replaced by each board packet, so later reads see the board the server sent
        // back after Take or Abandon.
        S2CContractData board = S2CContractData.latest;
        assertEquals(key, board.centerKey);
        S2CContractData.Row offer = board.board.get(0);
        assertEquals("CULL_MOBS", offer.type());

        // label has to reproduce the button text exactly, seconds left included, so this click is
        // issued while the board's timing still matches.
        Main.input("click " + label(offer));
        Main.input("click Take");
        List<Contract> held = ContractData.ACTIVE.get(TestServer.player().m_20148_());
        assertEquals(offer.id(), held.get(0).id);
        assertEquals(offer.id(), S2CContractData.latest.active.get(0).id(), "the board came back with the contract held");

        // Held contracts are listed with a "Held: " prefix in front of the same label text.
        Main.input("click Held: " + label(S2CContractData.latest.active.get(0)));
        Main.input("click Abandon");
        assertTrue(ContractData.ACTIVE.get(TestServer.player().m_20148_()).isEmpty());
        assertTrue(S2CContractData.latest.active.isEmpty());
        Main.input("close");
        // The vrcontracts command lists standing per village. The -2 comes only from abandoning
        // the contract, as the message's abandonRepPenalty says.
        List<String> standing = TestServer.command("vrcontracts");
        assertTrue(standing.contains("  §f" + village.id + " §c-2"), "abandonRepPenalty: " + standing);
    }

    @Test
    void aMetBountyIsPaidWhenBroughtBackToItsNobleNotBefore() throws Exception {
        TestServer.start();
        ServerLevel level = TestServer.overworld();
        ServerPlayer me = TestServer.player();
        VRConfig.COMMON.ELITE_ENABLED.set(false);
        BlockPos home = new BlockPos(2400, -60, 2000);
        VillageFaction kings = TestServer.foundVillage(home, 1);
        VillageFaction foes = TestServer.foundVillage(new BlockPos(2400, -60, 2400), 5);
        // The BOUNTY row is looked for only after foes are set as kings' enemy and 100 ticks pass.
        // orElseThrow fails the test if no bounty is offered.
        FactionEvents.recruitsDiplomacyManager.setRelation(kings.id, foes.id, DiplomacyStatus.ENEMY, level);
        VillagerNobleEntity noble = noble(level, home);
        TestServer.ticks(100); // the boards are sampled
        Main.input("sneak on");
        Main.input("interact " + noble.m_19879_());
        S2CContractData.Row bounty = S2CContractData.latest.board.stream().filter(r -> r.type().equals("BOUNTY"))
                .findFirst().orElseThrow();
        Main.input("click " + label(bounty));
        Main.input("click Take");
        Main.input("close");
        Contract held = ContractData.ACTIVE.get(me.m_20148_()).get(0);

        Main.input("/give @s minecraft:netherite_sword");
        // Walks every entity in the level and keeps the recruits whose persistent VillageFactionID
        // tag equals foes.id. Each gets at most 20 attack inputs, and the loop stops early once
        // the contract is met.
        for (Entity e : level.m_8583_()) {
            if (e instanceof AbstractRecruitEntity r && foes.id.equals(r.getPersistentData().m_128461_("VillageFactionID"))) {
                for (int i = 0; i < 20 && r.m_6084_() && !held.isComplete(); i++) Main.input("attack " + r.m_19879_());
            }
        }
        assertTrue(held.isComplete());
        assertEquals(0, me.m_150109_().m_18947_(Items.f_42616_), "not paid before it is brought back");
        assertTrue(ContractData.ACTIVE.get(me.m_20148_()).contains(held), "a met contract is held");

        // Sneak is still on from earlier, so this second interaction with the issuing Noble is
        // what hands the met bounty in. The item count goes from 0 to 10 only after it.
        Main.input("interact " + noble.m_19879_());
        Main.input("sneak off");
        Main.input("close");
        assertEquals(10, me.m_150109_().m_18947_(Items.f_42616_));
        assertTrue(ContractData.ACTIVE.get(me.m_20148_()).isEmpty());
    }

    @Test
    void theHuntedPlayersBoardOffersNoHuntForHimself() throws Exception {
        TestServer.start();
        ServerLevel level = TestServer.overworld();
        BlockPos center = new BlockPos(2000, -60, 2800);
        VillageFaction village = TestServer.foundVillage(center, 3);
        VillagerNobleEntity noble = noble(level, center);
        // He fell low enough with the village for it to post a bounty on him.
        FactionReputation.add(level, TestServer.player().m_20148_(), village.id, -60, RepReason.SOLDIER_KILLED);
        assertTrue(ContractData.hasBountyOn(VillageFaction.centerKey(center), TestServer.player().m_20148_()));

        Main.input("sneak on");
        Main.input("interact " + noble.m_19879_());
        Main.input("sneak off");
        assertInstanceOf(ContractBoardScreen.class, Minecraft.m_91087_().f_91080_);
        // A HUNT row here would send the player after himself, so none may appear on his own
        // board.
        assertTrue(S2CContractData.latest.board.stream().noneMatch(r -> r.type().equals("HUNT")),
                S2CContractData.latest.board.toString());
        Main.input("close");
    }

    @Test
    void aVillageWithoutANobleGetsOneAfterTheDelaySpentLoadedOnly() throws Exception {
        TestServer.start();
        ServerLevel level = TestServer.overworld();
        // Worked timeline: 300 loaded ticks, then 1500 unloaded, then 150 loaded. At the first
        // check, loaded time is at most 450, which is below 1500, so there is no Noble yet;
        // counting the unloaded ticks would give 1950. After 1400 more ticks, 150 + 1400 = 1550
        // reaches the delay, and exactly one Noble exists.
        VRConfig.COMMON.NOBLE_FALLBACK_DELAY_TICKS.set(1500);
        BlockPos center = new BlockPos(2800, -60, 2000);
        TestServer.foundVillage(center, 1);
        TestServer.ticks(300);
        TestServer.release(center);
        TestServer.ticks(1500); // unloaded: the clock holds
        TestServer.forceload(center);
        TestServer.ticks(150);
        AABB village = new AABB(center).m_82400_(64);
        assertTrue(level.m_45976_(VillagerNobleEntity.class, village).isEmpty(), "the unloaded time counted");
        TestServer.ticks(1400);
        assertEquals(1, level.m_45976_(VillagerNobleEntity.class, village).size(), "the loaded time before was lost");
    }

    /**
     * Builds a Noble from its registered entity type, places it 3.5 off the centre's coordinates
     * and adds it to the level. CullContractTest uses it too.
     */
    static VillagerNobleEntity noble(ServerLevel level, BlockPos center) {
        VillagerNobleEntity noble = ModEntityTypes.VILLAGER_NOBLE.get().m_20615_(level);
        noble.m_6034_(center.m_123341_() + 3.5, center.m_123342_(), center.m_123343_() + 3.5);
        level.m_7967_(noble);
        return noble;
    }

    /**
     * Seconds left are (expiresAt − current tick) / 20, floored at 0. For example, expiresAt 2400
     * at tick 400 gives "CULL_MOBS for v: 0/5, 10 emeralds, 100s left". An expiresAt of 0 or less
     * drops the time suffix.
     */
    static String label(S2CContractData.Row r) {
        long left = Math.max(0L, (r.expiresAt() - Minecraft.m_91087_().f_91073_.m_46467_()) / 20L);
        return r.type() + " for " + r.faction() + ": " + r.progress() + "/" + r.required() + ", "
                + r.rewardEmeralds() + " emeralds" + (r.expiresAt() > 0 ? ", " + left + "s left" : "");
    }
}
