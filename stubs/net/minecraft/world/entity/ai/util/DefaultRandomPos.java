// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.util.DefaultRandomPos: random spots towards or away
// from a point.
package net.minecraft.world.entity.ai.util;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class DefaultRandomPos {
    /** getPosTowards: within the angle of the direction to the point. */
    public static Vec3 m_148412_(PathfinderMob mob, int h, int v, Vec3 towards, double maxAngle) {
        return RandomPos.spot(mob, h, v, towards.m_82546_(mob.m_20182_()), maxAngle, false);
    }

    /** getPosAway: within a quarter turn of the direction away from the point. */
    public static Vec3 m_148407_(PathfinderMob mob, int h, int v, Vec3 away) {
        return RandomPos.spot(mob, h, v, mob.m_20182_().m_82546_(away), Math.PI / 2, false);
    }
}
