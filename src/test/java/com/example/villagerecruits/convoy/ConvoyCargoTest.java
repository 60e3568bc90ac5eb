/*
 * Tests convoy cargo and courier pace on a running test server. The first test puts 30 wood in a
 * sender's stock, asks a cargo line for 50, and follows the amount actually loaded through the
 * sender's stock, the cargo's unit total, a save-and-load round trip, the description and delivery
 * into a receiver. The second sets the configured convoy pace to 2.0, spawns a convoy party and
 * compares its courier's attribute with a merchant worker made from its entity type. The pace is
 * set back to 1.0 in a finally block, so later tests on the same server see it unchanged.
 */
package com.example.villagerecruits.convoy;

import static org.junit.jupiter.api.Assertions.*;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.economy.materials.VillageMaterialStock;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import java.util.List;
import java.util.UUID;

import com.talhanation.workers.init.ModEntityTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;

import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

/** A convoy's cargo: loaded out of one stock (never more than it holds), delivered into another, saved and read back. */
class ConvoyCargoTest {

    @Test
    void cargoMovesGoodsBetweenStocksAndSurvivesSaveLoad() throws Exception {
        TestServer.start();
        ServerLevel level = TestServer.overworld();
        VillageFaction from = VillageFactionManager.getOrCreate("village_src");
        VillageFaction to = VillageFactionManager.getOrCreate("village_dst");
        from.materials.put(ResourceFamily.WOOD, 30);
        int toBefore = VillageMaterialStock.get(to, ResourceFamily.WOOD);

        ConvoyCargo.Line wood = ConvoyCargo.Line.material(ResourceFamily.WOOD, 50);
        // The load may return less than the 50 asked for; the test only requires between 1 and the
        // 30 in stock, and every later check is written in terms of this returned amount.
        int loaded = ConvoyCargo.load(level, from, wood);
        assertTrue(loaded <= 30 && loaded > 0, "no more than the stock holds: " + loaded);
        assertEquals(30 - loaded, VillageMaterialStock.get(from, ResourceFamily.WOOD));
        List<ConvoyCargo.Line> cargo = List.of(wood, ConvoyCargo.Line.equipment("iron_sword", 2));
        // The wood line's loaded amount plus two equipment units: with 30 loaded, for example, the
        // total is 32.
        assertEquals(loaded + 2, ConvoyCargo.totalUnits(cargo));

        // This overload takes the saved form rather than a level; the two lists are compared
        // through their descriptions, not line by line.
        List<ConvoyCargo.Line> back = ConvoyCargo.load(ConvoyCargo.save(cargo));
        assertEquals(ConvoyCargo.describe(cargo), ConvoyCargo.describe(back));
        assertEquals("no goods", ConvoyCargo.describe(List.of()));

        // Delivery is measured as a gain over toBefore, so wood the receiver already held does not
        // affect the check.
        ConvoyCargo.deliver(level, to, back);
        assertEquals(toBefore + loaded, VillageMaterialStock.get(to, ResourceFamily.WOOD));
    }

    @Test
    void courierWalksAtConvoyPaceTimesAWorker() throws Exception {
        TestServer.start();
        TestServer.forceload(new BlockPos(5003, 0, 3)); // the test area is kept loaded, as the player is away
        ServerLevel level = TestServer.overworld();
        for (int x = 5000; x <= 5006; x++) for (int z = 0; z <= 6; z++)
            level.m_7731_(new BlockPos(x, 64, z), Blocks.f_50440_.m_49966_(), 3);
        VillageFaction owner = VillageFactionManager.getOrCreate("village_pace");
        // The baseline comes from a merchant made for this check, not from the courier, so the
        // comparison isolates the pace factor.
        double worker = ((LivingEntity) ModEntityTypes.MERCHANT.get().m_20615_(level))
                .m_21051_(Attributes.f_22279_).m_22115_();
        VRConfig.COMMON.CONVOY_PACE.set(2.0);
        try {
            long now = level.m_46467_();
            Convoy c = new Convoy(UUID.randomUUID(), owner.id, "village_far", Convoy.Purpose.RESUPPLY,
                    new BlockPos(5003, 65, 3), new BlockPos(5300, 65, 3), now, now + 20000, 2000);
            assertTrue(ConvoyParty.spawn(level, c, owner));
            LivingEntity courier = (LivingEntity) level.m_8791_(c.courierId);
            // Expected speed is the worker's value times the pace of 2.0, within 1e-9.
            assertEquals(worker * 2.0, courier.m_21051_(Attributes.f_22279_).m_22115_(), 1e-9);
        } finally {
            VRConfig.COMMON.CONVOY_PACE.set(1.0);
        }
    }
}
