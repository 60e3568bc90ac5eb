package com.example.villagerecruits.intel;

import static org.junit.jupiter.api.Assertions.*;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

/**
 * What the war planners ask of intelligence: an unscouted village may not be attacked and becomes
 * SUSPECTED (so scouts go there); once KNOWN it may, and the scouts' counts replace the live ones;
 * with intelligence off every village is fair game and beliefs are the live figures.
 */
class IntelAccessTest {

    @Test
    void unscoutedVillageIsSuspectedAndKnownOneMayBeAttacked() throws Exception {
        TestServer.start();
        ServerLevel level = TestServer.overworld();
        VillageFaction attacker = VillageFactionManager.getOrCreate("intel_attacker");
        BlockPos target = new BlockPos(6000, 64, 6000);
        long key = VillageFaction.centerKey(target);

        VRConfig.COMMON.INTEL_ENABLED.set(true);
        assertFalse(IntelAccess.mayAttack(level, attacker, "intel_defender", target));
        assertEquals(IntelState.SUSPECTED, IntelData.stateOf(attacker.id, key));
        assertFalse(IntelAccess.mayAttack(level, attacker, "intel_defender", target), "suspicion is not knowledge");
        assertEquals(3, IntelAccess.believedGarrison(attacker.id, target, 3), "unknown: the live count");

        IntelRecord record = IntelData.get(attacker.id, key);
        record.garrisonEstimate = 7;
        IntelData.setState(level, record, IntelState.SCOUTING);
        assertTrue(IntelAccess.isScouting(attacker.id, key));
        assertFalse(IntelAccess.mayAttack(level, attacker, "intel_defender", target));
        IntelData.setState(level, record, IntelState.KNOWN);
        assertTrue(IntelAccess.mayAttack(level, attacker, "intel_defender", target));
        assertEquals(7, IntelAccess.believedGarrison(attacker.id, target, 3), "what the scouts counted");

        VRConfig.COMMON.INTEL_ENABLED.set(false);
        BlockPos other = new BlockPos(6500, 64, 6500);
        assertTrue(IntelAccess.mayAttack(level, attacker, "intel_defender", other));
        assertNull(IntelData.get(attacker.id, VillageFaction.centerKey(other)), "nothing suspected while off");
        assertEquals(3, IntelAccess.believedGarrison(attacker.id, target, 3));
    }
}
