// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.border.WorldBorder: the square limit of a level.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public class WorldBorder {
    /**
     * Center and size are fixed at the game's default border here and cannot be changed.
     */
    private final double centerX = 0;
    private final double centerZ = 0;
    private final double size = 5.9999968E7D;

    public double minX() { return Math.max(centerX - size / 2.0, -2.9999984E7D); }
    public double minZ() { return Math.max(centerZ - size / 2.0, -2.9999984E7D); }
    public double maxX() { return Math.min(centerX + size / 2.0, 2.9999984E7D); }
    public double maxZ() { return Math.min(centerZ + size / 2.0, 2.9999984E7D); }

    public boolean m_61937_(BlockPos pos) {
        return pos.m_123341_() + 1 > minX() && pos.m_123341_() < maxX()
                && pos.m_123343_() + 1 > minZ() && pos.m_123343_() < maxZ();
    }

    public boolean m_61935_(AABB box) {
        return box.f_82291_ > minX() && box.f_82288_ < maxX() && box.f_82293_ > minZ() && box.f_82290_ < maxZ();
    }

}
