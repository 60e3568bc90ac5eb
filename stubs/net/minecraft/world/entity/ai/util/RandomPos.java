// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.util.RandomPos: picks random standable spots around a
// mob, drawn with the mob's own random source.
package net.minecraft.world.entity.ai.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class RandomPos {
    private static final int TRIES = 10;

    /**
     * A random spot within h blocks across and v up or down of the mob, whose direction from the mob lies within the
     * angle of the given direction (any direction when it is null), with air at the feet and something solid below.
     */
    static Vec3 spot(PathfinderMob mob, int h, int v, Vec3 direction, double maxAngle, boolean onLand) {
        Level level = mob.m_9236_();
        if (level == null || h <= 0) return null;
        double baseAngle = direction == null ? 0 : Math.atan2(direction.f_82481_, direction.f_82479_);
        for (int i = 0; i < TRIES; i++) {
            double angle = direction == null ? mob.m_217043_().m_188500_() * Math.PI * 2
                    : baseAngle + (mob.m_217043_().m_188500_() * 2 - 1) * maxAngle;
            double dist = Math.sqrt(mob.m_217043_().m_188500_()) * h;
            int x = (int) Math.floor(mob.m_20185_() + Math.cos(angle) * dist);
            int z = (int) Math.floor(mob.m_20189_() + Math.sin(angle) * dist);
            int y = (int) Math.floor(mob.m_20186_()) + (v > 0 ? mob.m_217043_().m_188503_(2 * v + 1) - v : 0);
            BlockPos pos = onLand ? ground(level, x, y, z, v) : new BlockPos(x, y, z);
            if (pos != null && standable(level, pos)) return Vec3.m_82539_(pos);
        }
        return null;
    }

    private static BlockPos ground(Level level, int x, int y, int z, int v) {
        for (int dy = 0; dy <= Math.max(v, 1) * 2; dy++) {
            BlockPos down = new BlockPos(x, y - dy, z);
            if (standable(level, down)) return down;
            BlockPos up = new BlockPos(x, y + dy, z);
            if (standable(level, up)) return up;
        }
        return null;
    }

    private static boolean standable(Level level, BlockPos pos) {
        return level.m_8055_(pos).m_60795_() && level.m_8055_(pos.m_7494_()).m_60795_() && !level.m_8055_(pos.m_7495_()).m_60795_();
    }
}
