// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.chunk.ChunkGenerator: a level's generator (no world
// generation here), with its biome source.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

public class ChunkGenerator {
    private final BiomeSource biomeSource;

    public ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    public BiomeSource m_62218_() { return biomeSource; }

    /** getBaseHeight: the height map value (one above the top block of that kind) of the terrain this generator lays in the
     *  column, before anything is built on it; here, as a flat world's generator, its ground layers. (The host takes any
     *  LevelHeightAccessor.) */
    public int m_214096_(int x, int z, Heightmap.Types type, Level level, RandomState random) {
        return level.flatGroundHeight(type);
    }
}
