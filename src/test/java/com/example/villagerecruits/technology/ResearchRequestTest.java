/*
 * Checks, through simulated screen input, that a research request from a plain member is carried
 * out later by the village steward. The player creates faction "blue", the faction is stocked with
 * materials and ingots, and a random absent player is made leader so the local player is only a
 * member. The player picks a technology the steward would not choose by itself and presses start.
 * The test checks that nothing starts at once, then that the steward starts that technology within
 * 2400 ticks and announces it.
 */
package com.example.villagerecruits.technology;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.economy.materials.VillageMaterialStock;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.network.C2SRequestLeaderPanel;
import com.example.villagerecruits.network.S2CTechData;
import com.example.villagerecruits.network.VRClientCache;
import com.example.villagerecruits.network.VRNetwork;
import com.talhanation.recruits.FactionEvents;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

/** A member who may not start research asks for it on the research screen; the village steward starts it. */
class ResearchRequestTest {

    @Test
    void aMembersRequestIsStartedByTheSteward() throws Exception {
        TestServer.start();
        ServerLevel level = TestServer.overworld();
        Main.input("key faction_screen");
        Main.input("click Name");
        Main.input("type Blue");
        Main.input("click Create");
        VillageFaction faction = VillageFactionManager.getOrCreate("blue");
        faction.center = new BlockPos(40, -60, 40);
        // 400 of each resource family and 64 iron ingots make the early rows affordable.
        for (ResourceFamily f : ResourceFamily.values()) VillageMaterialStock.add(level, faction, f, 400);
        VillageEquipmentStock.add(level, faction, "iron_ingot", 64);
        // Blue is led by another player, who is not online: this one is a member.
        FactionEvents.recruitsFactionManager.getFactionByStringID("blue").setTeamLeaderUUID(UUID.randomUUID());
        // A 20-tick AI cooldown lets the steward act well within the 2400-tick wait.
        VRConfig.COMMON.TECH_AI_COOLDOWN_TICKS.set(20);

        VRNetwork.CHANNEL.sendToServer(C2SRequestLeaderPanel.fromMap(faction.center));
        // Zero ticks is enough for the sent packet to be handled and the panel data to reach the
        // client cache.
        TestServer.ticks(0);
        Main.input("click Research...");
        // Not what the steward would pick by itself.
        Technology own = VillageAutoResearch.choose(level, faction);
        // Among the first six rows, picks one that can be afforded and started but differs from
        // the steward's own choice, so its start can only come from the request.
        S2CTechData.Row row = VRClientCache.techRows.stream().limit(6)
                .filter(r -> r.affordable() && r.prerequisitesMet() && !r.key().equals(own.key)).findFirst().orElseThrow();
        Technology tech = Technology.byKey(row.key());
        // Each entry in the research list is labelled with its display name and " - level 0".
        Main.input("click " + tech.display + " - level 0");
        Main.input("click Start research");
        Main.input("close");
        assertNull(TechState.researching(faction, 0), "a member starts nothing himself");

        List<String> sent = TestServer.ticks(2400);
        assertEquals(tech, TechState.researching(faction, 0));
        assertTrue(sent.contains("[Research] The village leader started researching " + tech.display + "."), sent.toString());
    }
}
