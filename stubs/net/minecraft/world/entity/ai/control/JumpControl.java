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

    /** tick: a jump asked for lifts the mob if it stands on the ground. */
    public void m_8124_() {
        if (f_24897_ && mob.m_20096_()) mob.m_20334_(mob.m_20184_().f_82479_, 0.42, mob.m_20184_().f_82481_);
        f_24897_ = false;
    }
}
