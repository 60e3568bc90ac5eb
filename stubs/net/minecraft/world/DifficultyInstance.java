// Stand-in for Minecraft 1.20.1's net.minecraft.world.DifficultyInstance: the local difficulty at a position.
package net.minecraft.world;

public class DifficultyInstance {
}
