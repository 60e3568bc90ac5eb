package com.example.villagerecruits.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;

/**
 * Which structure a tower spawner builds. Other mods and datapack code may add weighted structures
 * for every biome ({@link #GLOBAL_STRUCTURES}) or for one biome ({@link #BIOME_STRUCTURES}, by biome
 * id); a biome's own list wins over the global one, and with nothing registered the default tower
 * is built.
 */
public final class TowerAPI {
    private TowerAPI() {}

    /** The addon's own tower. */
    public static final ResourceLocation DEFAULT_STRUCTURE = new ResourceLocation("village_recruits", "tower");

    /** Structures any biome may get. */
    public static final List<WeightedStructure> GLOBAL_STRUCTURES = new ArrayList<>();

    /** Biome id -> structures only that biome gets. */
    public static final Map<ResourceLocation, List<WeightedStructure>> BIOME_STRUCTURES = new HashMap<>();

    /** A structure id and its relative weight. */
    public static final class WeightedStructure {
        public final ResourceLocation id;
        public final int weight;

        public WeightedStructure(ResourceLocation id, int weight) {
            this.id = id;
            this.weight = Math.max(1, weight);
        }
    }

    /**
     * A structure for a tower in {@code biome}: a weighted pick from the biome's list if it has
     * one, else from the global list, else the default tower.
     */
    public static ResourceLocation getRandomStructure(RandomSource random, ServerLevel level, Biome biome) {
        List<WeightedStructure> pool = null;
        ResourceLocation biomeId = biomeId(level, biome);
        if (biomeId != null) pool = BIOME_STRUCTURES.get(biomeId);
        if (pool == null || pool.isEmpty()) pool = GLOBAL_STRUCTURES;
        if (pool.isEmpty()) return DEFAULT_STRUCTURE;
        int total = 0;
        for (WeightedStructure w : pool) total += w.weight;
        int roll = random.m_188503_(total);
        for (WeightedStructure w : pool) {
            roll -= w.weight;
            if (roll < 0) return w.id;
        }
        return pool.get(pool.size() - 1).id;
    }

    private static ResourceLocation biomeId(ServerLevel level, Biome biome) {
        if (level == null || biome == null) return null;
        try {
            Registry<Biome> biomes = level.m_9598_().m_175515_(Registries.f_256952_);
            return biomes.m_7981_(biome);
        } catch (Throwable t) {
            return null;
        }
    }
}
