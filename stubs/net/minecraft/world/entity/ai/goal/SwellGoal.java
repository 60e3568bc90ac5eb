// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.SwellGoal: a creeper within 3 blocks of its target
// stops and swells while the target stays within 7 blocks in its sight; otherwise (or with no target) it shrinks.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Creeper;

public class SwellGoal extends Goal {
    private final Creeper creeper;

    public SwellGoal(Creeper creeper) {
        this.creeper = creeper;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    public boolean m_8036_() {
        LivingEntity target = creeper.m_5448_();
        return creeper.m_32310_() > 0 || target != null && creeper.m_20280_(target) < 9.0D;
    }

    public void m_8056_() {
        creeper.m_21573_().m_26573_();
    }

    public void m_8037_() {
        LivingEntity target = creeper.m_5448_();
        boolean near = target != null && creeper.m_20280_(target) <= 49.0D && creeper.m_21574_().m_148306_(target);
        creeper.m_32283_(near ? 1 : -1);
    }
}
