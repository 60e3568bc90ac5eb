// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.biome.Climate: climate sampling (none here: one biome).
package net.minecraft.world.level.biome;

public class Climate {
    /** Samples the climate at a position; the stand-in world has one biome, so nothing is sampled. */
    public static final class Sampler {
    }
}
