// Stand-in for the Recruits mod's com.talhanation.recruits.entities.ai.compat.RecruitRangedMusketAttackGoal: a
// crossbowman holding a musket-mod firearm keeps its live target in sight and closes to firing range; written from
// its callers and the project's mixin on it (the firing engine is not rebuilt).
package com.talhanation.recruits.entities.ai.compat;

import com.talhanation.recruits.compat.musketmod.IWeapon;
import com.talhanation.recruits.entities.CrossBowmanEntity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

public class RecruitRangedMusketAttackGoal extends Goal {
    private CrossBowmanEntity crossBowman;
    private final IWeapon weapon;
    private int loadTicks;

    public RecruitRangedMusketAttackGoal(CrossBowmanEntity crossBowman, IWeapon weapon) {
        this.crossBowman = crossBowman;
        this.weapon = weapon;
    }

    public boolean m_8036_() {
        LivingEntity target = crossBowman.m_5448_();
        return target != null && target.m_6084_() && crossBowman.getShouldRanged()
                && crossBowman.m_21205_().m_41778_().startsWith("item.musketmod.");
    }

    public void m_8037_() {
        LivingEntity target = crossBowman.m_5448_();
        if (target == null) return;
        crossBowman.m_21563_().m_24960_(target, 30.0F, 30.0F);
        if (weapon.isLoaded(crossBowman.m_21205_()) && crossBowman.m_21574_().m_148306_(target)) {
            weapon.performRangedAttackIWeapon(crossBowman, target.m_20185_(), target.m_20186_(), target.m_20189_(), weapon.getProjectileSpeed());
            weapon.setLoaded(crossBowman.m_21205_(), false);
        } else if (!weapon.isLoaded(crossBowman.m_21205_()) && ++loadTicks >= weapon.getWeaponLoadTime()) {
            weapon.setLoaded(crossBowman.m_21205_(), true);
            loadTicks = 0;
        }
        double range = 24.0D;
        if (crossBowman.m_20280_(target) > range * range) crossBowman.m_21573_().m_26519_(target.m_20185_(), target.m_20186_(), target.m_20189_(), 1.0D);
        else crossBowman.m_21573_().m_26573_();
    }

    public void m_8041_() {
        crossBowman.m_21573_().m_26573_();
    }
}
