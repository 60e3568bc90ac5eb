package com.example.villagerecruits.convoy;

import static org.junit.jupiter.api.Assertions.*;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.economy.materials.VillageMaterialStock;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import java.util.List;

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
        int loaded = ConvoyCargo.load(level, from, wood);
        assertTrue(loaded <= 30 && loaded > 0, "no more than the stock holds: " + loaded);
        assertEquals(30 - loaded, VillageMaterialStock.get(from, ResourceFamily.WOOD));
        List<ConvoyCargo.Line> cargo = List.of(wood, ConvoyCargo.Line.equipment("iron_sword", 2));
        assertEquals(loaded + 2, ConvoyCargo.totalUnits(cargo));

        List<ConvoyCargo.Line> back = ConvoyCargo.load(ConvoyCargo.save(cargo));
        assertEquals(ConvoyCargo.describe(cargo), ConvoyCargo.describe(back));
        assertEquals("no goods", ConvoyCargo.describe(List.of()));

        ConvoyCargo.deliver(level, to, back);
        assertEquals(toBefore + loaded, VillageMaterialStock.get(to, ResourceFamily.WOOD));
    }
}
