// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.control.JumpControl: asks the mob to jump on its next
// step.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class JumpControl {
    private final Mob mob;
    protected boolean f_24897_;

    public JumpControl(Mob mob) {
        this.mob = mob;
    }

    /** jump */
    public void m_24901_() { this.f_24897_ = true; }

    /** tick: hands the jump asked for to the mob, which leaves the ground if it stands on it. */
    public void m_8124_() {
        mob.m_6862_(f_24897_);
        f_24897_ = false;
    }
}
