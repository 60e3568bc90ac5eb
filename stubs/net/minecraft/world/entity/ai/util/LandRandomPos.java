// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.util.LandRandomPos: random ground spots towards a
// point.
package net.minecraft.world.entity.ai.util;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class LandRandomPos {
    /** getPosTowards: on the ground, within a quarter turn of the direction to the point. */
    public static Vec3 m_148492_(PathfinderMob mob, int h, int v, Vec3 towards) {
        return RandomPos.spot(mob, h, v, towards.m_82546_(mob.m_20182_()), Math.PI / 2, true);
    }
}
