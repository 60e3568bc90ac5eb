/*
 * Turns fog of war on and sets centers on factions from getOrCreate, letting 40 ticks pass after
 * each batch. A village whose center is set before the first batch of ticks must come out
 * grandfathered. Of those set afterwards, one within the discovery radius of the player must be
 * sighted under the player's UUID with its faction id. One beyond the radius must be neither
 * sighted nor grandfathered.
 */
package com.example.villagerecruits.fog;

import static org.junit.jupiter.api.Assertions.*;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Fog of war upkeep: old villages are grandfathered, new ones are discovered by walking near them. */
class FogManagerTest {

    @Test
    void playerDiscoversOnlyTheVillagesWithinReach() throws Exception {
        TestServer.start();
        VRConfig.COMMON.FOG_ENABLED.set(true);
        BlockPos old = new BlockPos(-7000, 64, 0);
        VillageFactionManager.getOrCreate("village_old").center = old;
        TestServer.ticks(40);
        assertTrue(FogData.isGrandfathered(VillageFaction.centerKey(old)));

        ServerPlayer player = TestServer.player();
        int r = VRConfig.COMMON.FOG_DISCOVERY_RADIUS.get().intValue();
        // near is offset r - 2 along x, just inside the radius; far is offset r + 50 along z, well
        // outside it.
        BlockPos near = player.m_20183_().m_7918_(r - 2, 0, 0);
        BlockPos far = player.m_20183_().m_7918_(0, 0, r + 50);
        VillageFactionManager.getOrCreate("village_near").center = near;
        VillageFactionManager.getOrCreate("village_far").center = far;
        TestServer.ticks(40);
        VillageSighting seen = FogData.sighting(player.m_20148_(), VillageFaction.centerKey(near));
        assertNotNull(seen);
        assertEquals("village_near", seen.factionId);
        assertNull(FogData.sighting(player.m_20148_(), VillageFaction.centerKey(far)));
        assertFalse(FogData.isGrandfathered(VillageFaction.centerKey(far)));
    }
}
