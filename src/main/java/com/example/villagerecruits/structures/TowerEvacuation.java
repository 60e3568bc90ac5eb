package com.example.villagerecruits.structures;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

/**
 * Prima di piazzare una torre, sposta fuori dal suo volume chi ci sta dentro
 * (la struttura li soffocherebbe): ognuno esce dal lato piu' vicino, sul terreno.
 */
public final class TowerEvacuation {

    private TowerEvacuation() {}

    /** Blocchi di distanza dal bordo della torre dove si viene posati. */
    private static final int OUTSIDE = 2;

    public static void clear(ServerLevel level, BlockPos origin, Vec3i size) {
        if (level == null || origin == null || size == null) return;
        int x0 = origin.m_123341_(), z0 = origin.m_123343_();
        int x1 = x0 + size.m_123341_(), z1 = z0 + size.m_123343_();
        AABB box = new AABB(x0, origin.m_123342_() - 1, z0, x1, origin.m_123342_() + size.m_123342_(), z1);
        for (LivingEntity e : level.m_45976_(LivingEntity.class, box)) {
            double x = e.m_20185_(), z = e.m_20189_();
            // lato piu' vicino
            double west = x - x0, east = x1 - x, north = z - z0, south = z1 - z;
            double min = Math.min(Math.min(west, east), Math.min(north, south));
            if (min == west) x = x0 - OUTSIDE;
            else if (min == east) x = x1 + OUTSIDE;
            else if (min == north) z = z0 - OUTSIDE;
            else z = z1 + OUTSIDE;
            int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
            int y = RoadGround.surfaceYNoTrees(level, bx, bz);
            if (y == Integer.MIN_VALUE) y = (int) Math.floor(e.m_20186_());
            e.m_6021_(bx + 0.5, y + 1, bz + 0.5);
        }
    }
}
