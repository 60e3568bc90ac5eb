// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.RandomState: a level's generation noises; only
// the climate sampler is asked for.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

public class RandomState {
    private final Climate.Sampler sampler = new Climate.Sampler();

    public Climate.Sampler m_224579_() { return sampler; }
}
