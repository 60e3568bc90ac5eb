package com.example.villagerecruits.intel;

import static org.junit.jupiter.api.Assertions.*;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.diplomacy.VRDiplomacy;
import com.example.villagerecruits.faction.VillageFaction;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsDiplomacyManager.DiplomacyStatus;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

/**
 * Two villages at war send their scouts to each other along the same road: each party walks past the
 * other to its observation point, its target turns KNOWN and all five men come home.
 */
class ScoutMissionTest {

    @Test
    void scoutsPassEnemiesByTheRoadReportAndComeHome() throws Exception {
        TestServer.start();
        ServerLevel level = TestServer.overworld();
        VRConfig.COMMON.DIPLOMACY_ENABLED.set(false); // the AI's own wars and peaces stay out
        VRConfig.COMMON.ELITE_ENABLED.set(false); // no man rolls elite on joining
        VRConfig.COMMON.INTEL_ENABLED.set(true);
        TestServer.command("tp 30000 -60 -10");
        VillageFaction a = TestServer.foundVillage(new BlockPos(30000, -60, 0), 15); // ten kept home, five to send
        TestServer.command("tp 30000 -60 310");
        VillageFaction b = TestServer.foundVillage(new BlockPos(30000, -60, 300), 15);
        TestServer.command("tp 29990 -60 150"); // both villages and the road between them in sight
        VRDiplomacy.setSymmetric(FactionEvents.recruitsDiplomacyManager, a.id, b.id, DiplomacyStatus.ENEMY, level);
        TestServer.ticks(40);

        // Each village sends its scouts to the other, as the leader's order on the map does: they meet on the road.
        assertNull(ScoutOrder.order(level, a, a.center, b.center));
        assertNull(ScoutOrder.order(level, b, b.center, a.center));
        ScoutMission ab = IntelData.missionFor(a.id, VillageFaction.centerKey(b.center));
        ScoutMission ba = IntelData.missionFor(b.id, VillageFaction.centerKey(a.center));
        int fewest = 5;
        for (int i = 0; i < 150 && (IntelData.MISSIONS.contains(ab) || IntelData.MISSIONS.contains(ba)); i++) {
            TestServer.ticks(20);
            for (ScoutMission m : new ScoutMission[] {ab, ba}) {
                if (IntelData.MISSIONS.contains(m)) fewest = Math.min(fewest, m.party.size());
            }
        }
        for (ScoutMission m : new ScoutMission[] {ab, ba}) {
            assertEquals(ScoutMission.State.ARRIVED, m.state, "the scouts of " + m.observerFactionId + " came home");
            assertEquals(IntelState.KNOWN, IntelData.stateOf(m.observerFactionId, m.targetCenterKey), "reported");
        }
        assertEquals(5, fewest, "no scout fell on the road");
    }
}
