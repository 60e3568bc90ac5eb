/*
 * Checks the in-game faction pack from the editor's save packet to the server. A saved draft can
 * be converted to at once, while a draft file written straight into the pack folder is known only
 * after a reload. Invalid building ids are dropped with a message, and a type whose names are used
 * up makes its next village the host's colony. Save replies land in VRClientCache, which each test
 * reads after a zero-tick pass.
 */
package com.example.villagerecruits.special;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.datapack.InGameWorldPack;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.network.C2SSaveFaction;
import com.example.villagerecruits.network.VRClientCache;
import com.example.villagerecruits.network.VRNetwork;
import com.example.villagerecruits.special.datapack.InGameFactionPack;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;

import org.junit.jupiter.api.Test;

class SpecialFactionsTest {

    @Test
    void factionsOfTheWorldPackCanBeConvertedToAfterSavingAndAfterAReload() throws Exception {
        TestServer.start();
        // Clearing every faction leaves the village minted below as the only one from this test.
        VillageFactionManager.clearAll();
        VillageFaction village = VillageFactionManager.mintAiFaction(TestServer.overworld(), "village_sf", "Elder");
        // Its centre is set beside the player, where the commands run.
        village.center = TestServer.player().m_20183_().m_7918_(8, 0, 0);
        Path dir = InGameWorldPack.dataDir(TestServer.start(), InGameFactionPack.DIR);

        // The editor's save, then its "Test now".
        VRNetwork.CHANNEL.sendToServer(new C2SSaveFaction("iron_host", "{\"name_pool\":[\"Iron Host\"]}"));
        TestServer.ticks(0);
        assertTrue(VRClientCache.saveOk, VRClientCache.saveMessages.toString());
        List<String> lines = TestServer.command("vrspecial convert vr_ingame:iron_host");
        assertTrue(lines.stream().anyMatch(l -> l.contains("is now §fIron Host")), lines.toString());
        assertEquals("vr_ingame:iron_host", village.specialType);

        // A draft already in the pack (a restarted world) is known once the packs are (re)loaded.
        Files.writeString(dir.resolve("sea_kings.json"), "{\"name_pool\":[\"Sea Kings\"]}");
        assertTrue(TestServer.command("vrspecial convert vr_ingame:sea_kings").stream()
                .anyMatch(l -> l.contains("Unknown special type")));
        // Posting the reload event is what brings the file into the known types.
        MinecraftForge.EVENT_BUS.post(new AddReloadListenerEvent());
        lines = TestServer.command("vrspecial convert vr_ingame:sea_kings");
        assertTrue(lines.stream().anyMatch(l -> l.contains("is now §fSea Kings")), lines.toString());
        assertEquals("vr_ingame:sea_kings", village.specialType);

        // The drafts are deleted so later runs start without them.
        Files.delete(dir.resolve("iron_host.json"));
        Files.delete(dir.resolve("sea_kings.json"));
    }

    @Test
    void aDraftWithAnInvalidBuildingIdIsSavedWithoutIt() throws Exception {
        TestServer.start();
        VRNetwork.CHANNEL.sendToServer(new C2SSaveFaction("odd_host", "{\"name_pool\":[\"Odd Host\"],\"buildings\":[\"Odd Hall\"]}"));
        TestServer.ticks(0);
        assertTrue(VRClientCache.saveOk, VRClientCache.saveMessages.toString());
        assertTrue(VRClientCache.saveMessages.contains("skipped invalid building id 'Odd Hall'"), VRClientCache.saveMessages.toString());
    }

    @Test
    void aVillageOfATypeWithNoNamesLeftIsClaimedAsItsHostsColony() throws Exception {
        TestServer.start();
        // A zero elite chance keeps the foundings below free of a random elite roll.
        com.example.villagerecruits.config.VRConfig.COMMON.ELITE_SPAWN_CHANCE.set(0.0);
        VRNetwork.CHANNEL.sendToServer(new C2SSaveFaction("lone_host", "{\"name_pool\":[\"Lone Host\"]}"));
        TestServer.ticks(0);
        TestServer.command("vrspecial next vr_ingame:lone_host");
        VillageFaction host = TestServer.foundVillage(new BlockPos(3200, -60, 3200), 1);
        // With lone_host's one name taken by the host, this next founding becomes the host's
        // colony.
        TestServer.command("vrspecial next vr_ingame:lone_host");
        BlockPos colony = new BlockPos(3600, -60, 3200);
        TestServer.foundVillage(colony, 3);

        assertEquals(host.id, VillageClaimIntegration.getFactionIdAt(TestServer.overworld(), colony));
        // vrcenters lists the colony's centre under the host's id.
        assertTrue(TestServer.command("vrcenters").stream().anyMatch(l -> l.contains(host.id + " §7@ 3600, -60, 3200")));
        assertTrue(TestServer.command("vrvillages").stream().noneMatch(l -> l.contains("center=none")));
    }
}
