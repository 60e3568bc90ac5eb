/*
 * Runs world-rule checks on a test server started once for the class: per-cell culling of wild
 * animals, timed chunk holds with their tickets, the offline action throttle, the village biome
 * blacklist, and a save and load round trip of a terrain snapshot. Tests share the overworld and
 * the static VRConfig values. The animal, throttle and blacklist tests set their options first and
 * switch them off or clear them at the end, so later ticks elsewhere are not changed by them.
 * VillageChunkLoader's hold count is global, so the hold test measures against a baseline instead
 * of zero.
 */
package com.example.villagerecruits.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.config.VRConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WorldRulesTest {

    @BeforeAll
    static void start() throws Exception {
        // One server for all tests; each test fetches its overworld from it.
        TestServer.start();
    }

    @Test
    void animalPopulationCapCullsExcessButSparesNamedAnimals() {
        ServerLevel level = TestServer.overworld();
        // Options are set before spawning so the pass that runs during the wait uses them; the 40
        // ticks waited span two 20-tick intervals.
        VRConfig.COMMON.WILD_ANIMAL_OPTIMIZE.set(true);
        VRConfig.COMMON.WILD_ANIMAL_INTERVAL_TICKS.set(20);
        VRConfig.COMMON.WILD_ANIMAL_CELL.set(64);
        VRConfig.COMMON.WILD_ANIMAL_MAX_PER_SPECIES.set(2);
        VRConfig.COMMON.WILD_ANIMAL_CULL_PER_PASS.set(100);
        VRConfig.COMMON.WILD_ANIMAL_GLOBAL_CAP.set(0);
        List<Cow> cows = new ArrayList<>();
        TestServer.command("forceload add 1000 1000"); // their chunk stays loaded: far from the player it would unload
        // Six cows one block apart, x 1000 to 1005, all inside the 64-wide span 960 to 1023.
        for (int i = 0; i < 6; i++) {
            Cow cow = EntityType.f_20557_.m_20615_(level);
            cow.m_7678_(1000 + i, 64, 1000, 0, 0);
            // Only the first cow gets a name, before it is added to the level.
            if (i == 0) cow.m_6593_(Component.m_237113_("Bessie"));
            level.m_7967_(cow);
            cows.add(cow);
        }
        TestServer.ticks(40);
        // Switched off so culling does not go on in later tests.
        VRConfig.COMMON.WILD_ANIMAL_OPTIMIZE.set(false);

        assertFalse(cows.get(0).m_213877_(), "a named animal is never culled");
        // skip(1) leaves out the named cow; five unnamed cut to 2 means three were removed and the
        // named one did not take one of the two slots.
        long left = cows.stream().skip(1).filter(c -> !c.m_213877_()).count();
        assertEquals(2, left, "unnamed cows of the cell cut to the per-species cap");
    }

    @Test
    void chunkHoldsLastTheirTimeExtendAndReleaseTheirTicket() {
        ServerLevel level = TestServer.overworld();
        BlockPos pos = new BlockPos(5000, 64, 5000);
        // Baselines, since holds and tickets left by other tests stay counted.
        int before = VillageChunkLoader.heldCount();
        int tickets = level.m_7726_().tickets().size();
        VillageChunkLoader.hold(level, pos, 40, "battle");
        // x 5000 and 5003 both lie in chunk 312 (blocks 4992 to 5007), so the second hold merges:
        // one more hold and one more ticket, not two.
        VillageChunkLoader.hold(level, pos.m_7918_(3, 0, 3), 100, "build"); // same chunk: extends
        assertEquals(before + 1, VillageChunkLoader.heldCount());
        assertEquals(tickets + 1, level.m_7726_().tickets().size());
        // x 5048 is chunk 315, three chunks from 312, and is expected to be covered; x 5064 is
        // chunk 316 and is expected not to be.
        List<String> covering = VillageChunkLoader.describeHoldsCovering(level, pos.m_7918_(48, 0, 0));
        assertEquals(1, covering.size());
        // The merged hold is expected to be described by the later reason, "build".
        assertTrue(covering.get(0).startsWith("build"), covering.toString());
        assertTrue(VillageChunkLoader.describeHoldsCovering(level, pos.m_7918_(64, 0, 0)).isEmpty());

        // At 60 ticks the first 40-tick time has passed but the 100-tick extension has not; at 110
        // it has, so the hold and its ticket must be gone.
        TestServer.ticks(60);
        assertEquals(before + 1, VillageChunkLoader.heldCount(), "extended hold still live after 60 ticks");
        TestServer.ticks(50);
        assertEquals(before, VillageChunkLoader.heldCount());
        assertEquals(tickets, level.m_7726_().tickets().size(), "ticket released");
    }

    @Test
    void offlineThrottleHonoursSpacingAndCap() {
        ServerLevel level = TestServer.overworld();
        VRConfig.COMMON.OFFLINE_THROTTLE_ENABLED.set(true);
        // No startup delay, one WORLD action at a time, no spacing, so only the concurrency cap is
        // tested first.
        VRConfig.COMMON.OFFLINE_THROTTLE_STARTUP_TICKS.set(0);
        VRConfig.COMMON.OFFLINE_MAX_CONCURRENT_ACTIONS.set(1);
        VRConfig.COMMON.OFFLINE_ACTION_SPACING_TICKS.set(0);
        BlockPos village = new BlockPos(-8000, 64, -8000);
        assertTrue(OfflineActionThrottle.canStart(level, OfflineActionThrottle.Kind.WORLD, null));
        // The hold lasts 30 ticks; the test expects the WORLD slot to free once this village's
        // hold lapses.
        VillageChunkLoader.hold(level, village, 30, "offline battle");
        OfflineActionThrottle.noteStarted(level, OfflineActionThrottle.Kind.WORLD, village);
        assertFalse(OfflineActionThrottle.canStart(level, OfflineActionThrottle.Kind.WORLD, null), "cap full");
        // BUILD is expected to have a budget of its own, so a full WORLD cap does not block it.
        assertTrue(OfflineActionThrottle.canStart(level, OfflineActionThrottle.Kind.BUILD, null), "other budget free");
        TestServer.ticks(40);
        assertTrue(OfflineActionThrottle.canStart(level, OfflineActionThrottle.Kind.WORLD, null), "hold gone, slot free");

        VRConfig.COMMON.OFFLINE_ACTION_SPACING_TICKS.set(100);
        // This call takes no village; with spacing now 100, a new WORLD start is expected to be
        // refused at once.
        OfflineActionThrottle.noteStarted(level, OfflineActionThrottle.Kind.WORLD);
        assertFalse(OfflineActionThrottle.canStart(level, OfflineActionThrottle.Kind.WORLD, null), "within spacing");
        VRConfig.COMMON.OFFLINE_THROTTLE_ENABLED.set(false);
    }

    @Test
    void biomeVetoMatchesExactIdWildcardAndWord() {
        ServerLevel level = TestServer.overworld(); // every column here is minecraft:plains
        BlockPos pos = new BlockPos(0, 64, 0);
        // Matches expected: the exact id, its namespace with *, and the bare word "plain", which
        // is part of "plains".
        for (String entry : List.of("minecraft:plains", "minecraft:*", "plain")) {
            VRConfig.COMMON.VILLAGE_BIOME_BLACKLIST.set(List.of(entry));
            assertTrue(VillageBiomeVeto.isVetoed(level, pos), entry);
        }
        // Non-matches expected: a longer id, another namespace, an unrelated word, and a blank
        // entry.
        for (String entry : List.of("minecraft:plains_x", "other:*", "desert", " ")) {
            VRConfig.COMMON.VILLAGE_BIOME_BLACKLIST.set(List.of(entry));
            assertFalse(VillageBiomeVeto.isVetoed(level, pos), entry);
        }
        // Cleared so later tests see no blacklist.
        VRConfig.COMMON.VILLAGE_BIOME_BLACKLIST.set(List.of());
    }

    @Test
    void terrainSnapshotKeepsColumnsThroughSaveAndLoad() {
        // Captures x -4 to -2 and z 10 to 11, as the calls below show: (-4,10) and (-2,11) are
        // inside, (9,9) is not.
        TerrainSnapshot snap = new TerrainSnapshot(-4, 10, 3, 2);
        // Integer.MIN_VALUE as a water level must survive the round trip; it is also what an unset
        // column reads as.
        snap.set(-4, 10, -12, Integer.MIN_VALUE);
        snap.set(-2, 11, 70, 62);
        snap.set(9, 9, 1, 1); // outside: ignored
        snap.takenTick = 1234L;
        TerrainSnapshot back = TerrainSnapshot.load(snap.save());
        assertNotNull(back);
        assertEquals(-12, back.groundY(-4, 10));
        assertEquals(Integer.MIN_VALUE, back.waterY(-4, 10));
        assertEquals(70, back.groundY(-2, 11));
        assertEquals(62, back.waterY(-2, 11));
        // (-3,10) is inside the area but never set.
        assertEquals(Integer.MIN_VALUE, back.groundY(-3, 10), "uncaptured column");
        assertEquals(1234L, back.takenTick);
    }
}
