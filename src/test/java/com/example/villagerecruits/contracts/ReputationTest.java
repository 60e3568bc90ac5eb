/*
 * Checks per-village reputation and monster pressure. Standing is clamped between the configured
 * bounds and bars a player only below the hostile mark while hostility is on, and vrcontracts
 * standing prints each entry. Monster pressure is reduced only when a board is sampled, not on
 * every ContractManager pass.
 */
package com.example.villagerecruits.contracts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

class ReputationTest {

    @Test
    void standingIsClampedBarsAtTheHostileMarkAndIsShownByTheCommand() throws Exception {
        TestServer.start();
        ServerLevel level = TestServer.overworld();
        UUID me = TestServer.player().m_20148_();
        // Bounds of −50 to 40 with a bar below −30 let one large change test each clamp and the
        // bar.
        VRConfig.COMMON.REPUTATION_MIN.set(-50);
        VRConfig.COMMON.REPUTATION_MAX.set(40);
        VRConfig.COMMON.REPUTATION_HOSTILE_BELOW.set(-30);
        VRConfig.COMMON.REPUTATION_HOSTILITY_ENABLED.set(true);

        // Starting from an unmet village, +100 would reach 100 but is clamped to 40.
        FactionReputation.add(level, me, "village_a", 100, RepReason.CONTRACT_DONE);
        assertEquals(40, FactionReputation.get(me, "village_a"), "clamped at the ceiling");
        // −29 is above the −30 mark, so the player is not barred yet.
        FactionReputation.add(level, me, "village_b", -29, RepReason.CONVOY_ROBBED);
        assertFalse(FactionReputation.isBarred(me, "village_b"));
        // −29 − 500 = −529, clamped to −50, which is below −30 and so barred.
        FactionReputation.add(level, me, "village_b", -500, RepReason.SOLDIER_KILLED);
        assertEquals(-50, FactionReputation.get(me, "village_b"), "clamped at the floor");
        assertTrue(FactionReputation.isBarred(me, "village_b"));
        // A village with no recorded standing never counts as barred.
        assertFalse(FactionReputation.isBarred(me, "village_never_met"));

        List<String> lines = TestServer.command("vrcontracts standing");
        assertTrue(lines.stream().anyMatch(l -> l.contains("village_a") && l.contains("40") && !l.contains("BARRED")), lines.toString());
        assertTrue(lines.stream().anyMatch(l -> l.contains("village_b") && l.contains("-50") && l.contains("BARRED")), lines.toString());

        // With hostility off, even −50 bars no one.
        VRConfig.COMMON.REPUTATION_HOSTILITY_ENABLED.set(false);
        assertFalse(FactionReputation.isBarred(me, "village_b"), "hostility off bars nobody");
    }

    @Test
    void monsterPressureIsShedOncePerBoardSampleNotOnEveryPass() throws Exception {
        TestServer.start();
        ServerLevel level = TestServer.overworld();
        // The faction is made by hand with a far-off centre, so no founded village shares its key.
        VillageFaction f = VillageFactionManager.getOrCreate("village_contract_pressure");
        f.center = new BlockPos(7000, 64, 7000);
        long key = VillageFaction.centerKey(f.center);
        // The next tick samples the board: a pressure of 10 posts a cull and drops to 8.
        ContractData.addPressure(level, key, 10, 60);
        ContractManager.tick(level); // the board is sampled: a cull is posted, 2 shed
        assertTrue(ContractData.board(key).stream().anyMatch(c -> c.type == ContractType.CULL_MOBS));
        assertEquals(8, ContractData.PRESSURE.get(key));
        // An immediate second tick finds the board not yet due, so the pressure stays at 8.
        ContractManager.tick(level); // next pass, board not due
        assertEquals(8, ContractData.PRESSURE.get(key), "no decay between samples");
    }
}
