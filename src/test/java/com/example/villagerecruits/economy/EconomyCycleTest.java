package com.example.villagerecruits.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.economy.materials.VillageMaterialStock;
import com.example.villagerecruits.faction.VillageFaction;

import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The economy cycle, from the launcher's start: villages founded with villagers beside them, each paid on its cycle. */
class EconomyCycleTest {
    static ServerLevel level;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        level = TestServer.overworld();
    }

    /** A village founded with the player beside it, with {@code villagers} villagers summoned there. */
    static VillageFaction village(int x, int z, int recruits, int villagers) {
        Main.input("/tp " + x + " -60 " + (z - 10));
        VillageFaction f = TestServer.foundVillage(new BlockPos(x, -60, z), recruits);
        for (int i = 0; i < villagers; i++) Main.input("/summon minecraft:villager " + (x - 2 - i) + " -60 " + (z + 4));
        return f;
    }

    /** Pins the faction's cycle (rolled at random) to {@code ticks} ticks from now. */
    static void cycleIn(VillageFaction f, int ticks) {
        f.economyOffset = (int) ((level.m_46467_() + ticks) % VillageEconomyCycle.CYCLE_TICKS);
    }

    @Test
    void aLoadedVillagePaysItsVillagersIncomeIntoTheThreeFundsAndItsCapitalProduces() {
        VillageFaction f = village(-5000, 5000, 2, 4);
        // Its spending waived (the bill only: income and production go on), so what the cycle pays stays to be counted.
        Main.input("/vrcheat on");
        cycleIn(f, 300);
        TestServer.ticks(200); // its leader made a commander and its soldiers rationed
        int treasury = f.economyPoints, expansion = f.expansionPoints, construction = f.constructionPoints;
        int sand = VillageMaterialStock.get(f, ResourceFamily.SAND), grain = VillageEquipmentStock.get(f, "food_grain");
        TestServer.ticks(110);
        // 4 villagers x 35: 35% to expansion, the rest to the treasury, and 30% on top to construction.
        assertEquals(91, f.economyPoints - treasury);
        assertEquals(49, f.expansionPoints - expansion);
        assertEquals(42, f.constructionPoints - construction);
        // The capital's 25 units and 5 loaves a minute, for a cycle of 2.5 minutes.
        assertEquals(63, VillageMaterialStock.get(f, ResourceFamily.SAND) - sand);
        assertEquals(13, VillageEquipmentStock.get(f, "food_grain") - grain);
    }

    @Test
    void aVillageFarFromThePlayerIsPaidFromItsLedgerGrowsItAndPaysItsUpkeep() {
        VillageFaction f = village(5000, -5000, 10, 4);
        BlockPos c = f.center;
        cycleIn(f, 1000); // not while it goes out of range: its ledger grows only on the cycle pinned below
        TestServer.ticks(200);
        assertEquals(4, f.getLedgerPop(c), "the ledger counts its villagers while it is loaded");
        Main.input("/tp 0 -60 0");
        TestServer.release(c); // nor is its ground kept loaded
        TestServer.ticks(120); // its builder's last chunk hold runs out
        assertFalse(VillagePopulationLedger.isOnline(level, c), "out of the simulation distance");
        cycleIn(f, 20);
        int treasury = f.economyPoints, expansion = f.expansionPoints;
        int grain = VillageEquipmentStock.get(f, "food_grain");
        TestServer.ticks(30);
        int ledger = f.getLedgerPop(c);
        assertTrue(ledger == 5 || ledger == 6, "one born on the ledger, and at a capital a second at a coin's toss: " + ledger);
        // Its ledger x 35 at half pay (5: 88, 6: 105), split as a loaded village's income is (its construction
        // share may go at once to a building its offline builder starts).
        int pay = (int) Math.round(ledger * 35 * 0.5D), toExpansion = (int) Math.round(pay * 0.35D);
        assertEquals(pay - toExpansion, f.economyPoints - treasury);
        assertEquals(toExpansion, f.expansionPoints - expansion);
        // The capital's 13 loaves, less the upkeep of its soldiers, one loaf for each ten.
        assertEquals(12, VillageEquipmentStock.get(f, "food_grain") - grain);
    }
}
