// Stand-in for the Recruits mod's com.talhanation.recruits.compat.musketmod.IWeapon: a musket-mod firearm as a recruit
// uses it (load time, loaded flag on the stack, load sound, projectile speed, firing); written from its callers.
package com.talhanation.recruits.compat.musketmod;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

public interface IWeapon {
    String LOADED = "loaded";

    int getWeaponLoadTime();

    float getProjectileSpeed();

    /** Damage one shot deals. */
    float getDamage();

    /** How many blocks the shot may miss its aim by and still hit. */
    default double getSpread() { return 1.0D; }

    default SoundEvent getLoadSound() {
        return SoundEvent.m_262824_(new ResourceLocation("musketmod", "musket_load"));
    }

    default boolean isLoaded(ItemStack stack) {
        return stack != null && !stack.m_41619_() && stack.m_41784_().m_128471_(LOADED);
    }

    default void setLoaded(ItemStack stack, boolean loaded) {
        if (stack != null && !stack.m_41619_()) stack.m_41784_().m_128379_(LOADED, loaded);
    }

    /** Fires at the aimed point: the first other living entity within the spread of it takes the shot's damage. */
    default void performRangedAttackIWeapon(AbstractRecruitEntity shooter, double x, double y, double z, float speed) {
        double s = getSpread();
        AABB box = new AABB(x - s, y - s, z - s, x + s, y + 2 + s, z + s);
        for (LivingEntity hit : shooter.m_9236_().m_45976_(LivingEntity.class, box)) {
            if (hit == shooter || !hit.m_6084_()) continue;
            hit.m_6469_(shooter.m_9236_().m_269111_().m_269333_(shooter), getDamage());
            return;
        }
    }
}
