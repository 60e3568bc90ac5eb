// Stand-in for Minecraft 1.20.1's net.minecraft.util.Mth: math helpers.
package net.minecraft.util;

public class Mth {
    /** The greatest int not above the value. */
    public static int m_14107_(double v) { return (int) Math.floor(v); }

    public static int m_14045_(int v, int min, int max) { return v < min ? min : Math.min(v, max); }
}
