// Stand-in for Minecraft 1.20.1's net.minecraft.core.QuartPos: conversions between block and quarter (biome) coordinates.
package net.minecraft.core;

public class QuartPos {
    public static int m_175400_(int blockCoord) { return blockCoord >> 2; }
}
