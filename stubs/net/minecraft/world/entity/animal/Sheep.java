// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.animal.Sheep: a sheep, which can be sheared and grows
// its wool back when it eats (now and then, on the server).
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Sheep extends Animal {
    private boolean sheared;

    public Sheep(EntityType<? extends Sheep> type, Level level) {
        super(type, level);
    }

    /** isSheared / setSheared */
    public boolean m_29875_() { return sheared; }
    public void m_29878_(boolean sheared) { this.sheared = sheared; }

    /** aiStep: a sheared sheep eats, one tick in a thousand, and its wool grows back. */
    @Override
    public void m_8107_() {
        super.m_8107_();
        if (sheared && m_9236_() != null && !m_9236_().m_5776_() && m_217043_().m_188503_(1000) == 0) sheared = false;
    }
}
