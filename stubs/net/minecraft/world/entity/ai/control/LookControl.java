// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.control.LookControl: turns a mob's head (and body) to
// face what it is told to look at.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class LookControl {
    protected final Mob f_24937_;

    public LookControl(Mob mob) {
        this.f_24937_ = mob;
    }

    /** setLookAt an entity's eyes */
    public void m_148051_(Entity entity) { m_24960_(entity, 10.0F, 40.0F); }

    /** setLookAt an entity's eyes, turning at most so fast (turned at once here) */
    public void m_24960_(Entity entity, float yMaxRot, float xMaxRot) {
        double dx = entity.m_20185_() - f_24937_.m_20185_();
        double dz = entity.m_20189_() - f_24937_.m_20189_();
        double dy = entity.m_20188_() - f_24937_.m_20188_();
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        f_24937_.m_5616_(yaw);
        f_24937_.m_146926_(pitch);
    }
}
