// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.Goal: one piece of a mob's AI.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

public abstract class Goal {
    public enum Flag { MOVE, LOOK, JUMP, TARGET }

    private final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);

    /** canUse */
    public abstract boolean m_8036_();

    /** canContinueToUse */
    public boolean m_8045_() { return m_8036_(); }

    /** requiresUpdateEveryTick */
    public boolean m_183429_() { return false; }

    /** isInterruptable */
    public boolean m_6767_() { return true; }

    /** start */
    public void m_8056_() {}

    /** stop */
    public void m_8041_() {}

    /** tick */
    public void m_8037_() {}

    /** setFlags */
    public void m_7021_(EnumSet<Flag> set) {
        flags.clear();
        flags.addAll(set);
    }

    /** getFlags */
    public EnumSet<Flag> m_7684_() { return flags; }
}
