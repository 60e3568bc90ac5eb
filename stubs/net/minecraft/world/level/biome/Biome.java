// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.biome.Biome: a biome (no climate or generation here).
package net.minecraft.world.level.biome;

public class Biome {
}
