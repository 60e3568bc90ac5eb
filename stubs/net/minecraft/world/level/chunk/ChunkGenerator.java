// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.chunk.ChunkGenerator: a level's generator (no world
// generation here), with its biome source.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.biome.BiomeSource;

public class ChunkGenerator {
    private final BiomeSource biomeSource;

    public ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    public BiomeSource m_62218_() { return biomeSource; }
}
