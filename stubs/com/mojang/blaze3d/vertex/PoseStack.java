// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.PoseStack: a stack of poses (translation and
// scale), pushed, popped, translated and scaled as the callers do; nothing is drawn with it here.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.add(new Pose(0, 0, 0, 1, 1, 1));
    }

    /** pushPose: a copy of the current pose goes on top. */
    public void m_85836_() {
        Pose p = m_85850_();
        poses.addLast(new Pose(p.x, p.y, p.z, p.sx, p.sy, p.sz));
    }

    /** popPose: drops the top pose. */
    public void m_85849_() {
        poses.removeLast();
    }

    /** last: the pose on top. */
    public Pose m_85850_() {
        return poses.getLast();
    }

    /** translate (double). */
    public void m_85837_(double dx, double dy, double dz) {
        Pose p = m_85850_();
        p.x += p.sx * dx;
        p.y += p.sy * dy;
        p.z += p.sz * dz;
    }

    /** translate (float). */
    public void m_252880_(float dx, float dy, float dz) {
        m_85837_(dx, dy, dz);
    }

    /** scale. */
    public void m_85841_(float x, float y, float z) {
        Pose p = m_85850_();
        p.sx *= x;
        p.sy *= y;
        p.sz *= z;
    }

    /** One pose: where the origin sits and how much a unit is scaled on each axis. */
    public static final class Pose {
        double x, y, z;
        double sx, sy, sz;

        Pose(double x, double y, double z, double sx, double sy, double sz) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.sx = sx;
            this.sy = sy;
            this.sz = sz;
        }
    }
}
