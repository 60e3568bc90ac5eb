package com.example.villagerecruits.food;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.VillageEconomyCycle;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.faction.VillageFaction;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

/** A village's food stock, from the launcher's start: granted at its founding, paid out as its soldiers' rations. */
class VillageFoodTest {

    @Test
    void aNewVillageStartsWithItsFoodStockAndKeepsItsSoldiersRationedFromIt() throws Exception {
        TestServer.start();
        ServerLevel level = TestServer.overworld();
        Main.input("/tp -4000 -60 3990");
        VillageFaction f = TestServer.foundVillage(new BlockPos(-4000, -60, 4000), 3);
        assertEquals(128, VillageEquipmentStock.get(f, "food_grain"), "startingFoodStock");
        // Its economy cycle (the capital's loaves) kept out of the ticks below.
        f.economyOffset = (int) ((level.m_46467_() + 1500) % VillageEconomyCycle.CYCLE_TICKS);
        int floor = VRConfig.COMMON.FOOD_RATION_FLOOR.get(), owed = 0;
        for (AbstractRecruitEntity s : soldiers(level, f)) owed += floor - FoodRetreat.countFood(s);
        TestServer.ticks((int) (145 - level.m_46467_() % 100) % 100 + 1); // through the rations pass, every 100 ticks
        for (AbstractRecruitEntity s : soldiers(level, f)) assertEquals(floor, FoodRetreat.countFood(s), "topped up to rationFloor");
        assertEquals(128 - owed, VillageEquipmentStock.get(f, "food_grain"), "paid from the stock");
    }

    /** The village's soldiers as they stand now (its leader takes a commander's body a few ticks after the founding). */
    static List<AbstractRecruitEntity> soldiers(ServerLevel level, VillageFaction f) {
        return f.recruits.stream().map(id -> (AbstractRecruitEntity) level.m_8791_(id)).toList();
    }
}
