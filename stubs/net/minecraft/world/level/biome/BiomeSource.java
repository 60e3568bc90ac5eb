// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.biome.BiomeSource: what picks the biome at a position;
// here one biome everywhere.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

public class BiomeSource {
    private final Holder<Biome> biome;

    public BiomeSource(Holder<Biome> biome) {
        this.biome = biome;
    }

    public Holder<Biome> m_203407_(int quartX, int quartY, int quartZ, Climate.Sampler sampler) { return biome; }
}
