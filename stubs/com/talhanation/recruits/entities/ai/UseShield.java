// Stand-in for the Recruits mod's com.talhanation.recruits.entities.ai.UseShield: a mob raises the shield it holds
// in its off hand while it has a target; written from its callers and the project's mixin on it.
package com.talhanation.recruits.entities.ai;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ShieldItem;

public class UseShield extends Goal {
    public final PathfinderMob entity;

    public UseShield(PathfinderMob entity) {
        this.entity = entity;
    }

    public boolean canRaiseShield() {
        return entity.m_5448_() != null && entity.m_21206_().m_41720_() instanceof ShieldItem;
    }

    public boolean m_8036_() {
        return canRaiseShield();
    }

    public void m_8056_() {
        if (!entity.m_6117_()) entity.m_6672_(net.minecraft.world.InteractionHand.OFF_HAND);
    }

    public void m_8041_() {
        if (entity.m_6117_()) entity.m_5810_();
    }
}
