// Stand-in for Minecraft 1.20.1's net.minecraft.core.SectionPos: 16-block section coordinates.
package net.minecraft.core;

public class SectionPos extends Vec3i {
    private SectionPos(int x, int y, int z) {
        super(x, y, z);
    }

    /** The section coordinate of a block coordinate. */
    public static int m_123171_(int blockCoord) { return blockCoord >> 4; }
}
