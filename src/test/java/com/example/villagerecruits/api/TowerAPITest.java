/*
 * Checks that tower structure selection returns the default structure while nothing has been
 * added, and that once weighted entries sit in the shared static list the draws follow their
 * weights. The list is global state, so the test empties it in a finally block and later tests
 * start from the default again.
 */
package com.example.villagerecruits.api;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

import org.junit.jupiter.api.Test;

/** Which structure a tower spawner builds: the default tower, or a weighted pick of what was added. */
class TowerAPITest {

    @Test
    void picksByWeightFromTheAddedStructuresElseTheDefaultTower() {
        RandomSource random = RandomSource.m_216327_();
        assertEquals(TowerAPI.DEFAULT_STRUCTURE, TowerAPI.getRandomStructure(random, null, null));

        ResourceLocation heavy = new ResourceLocation("addon", "keep"), light = new ResourceLocation("addon", "hut");
        TowerAPI.GLOBAL_STRUCTURES.add(new TowerAPI.WeightedStructure(heavy, 9));
        TowerAPI.GLOBAL_STRUCTURES.add(new TowerAPI.WeightedStructure(light, 1));
        try {
            Map<ResourceLocation, Integer> count = new HashMap<>();
            // Weights 9 and 1 put about 1800 and 200 of the 2000 draws on the two entries. The
            // bounds of 1600 and 100 leave wide room for chance, and the total of 2000 shows the
            // default is no longer drawn.
            for (int i = 0; i < 2000; i++) count.merge(TowerAPI.getRandomStructure(random, null, null), 1, Integer::sum);
            assertEquals(2000, count.get(heavy) + count.get(light));
            assertTrue(count.get(heavy) > 1600 && count.get(light) > 100, count.toString());
        } finally {
            TowerAPI.GLOBAL_STRUCTURES.clear();
        }
    }
}
