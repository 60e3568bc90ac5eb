package com.example.villagerecruits.combat;

import com.example.villagerecruits.config.VRConfig;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.SwordItem;

/**
 * Shared "melee weapon in reach" test: a recruit should hold for melee when the feature is on, its
 * live target is within melee reach, and it carries a sword or axe (held or in its inventory).
 */
public final class MeleeContact {

    /** Slack on the bare swing reach, so a target counts as meleeable a bit early. */
    private static final double REACH_SLACK = 1.6;

    private MeleeContact() {}

    public static boolean shouldHoldMelee(LivingEntity entity) {
        if (!(entity instanceof AbstractRecruitEntity recruit)) return false;
        if (!VRConfig.COMMON.MELEE_DRAW_ENABLED.get()) return false; // feature off — never hold
        LivingEntity target = recruit.m_5448_();
        return target != null && target.m_6084_()
                && inReach(recruit, target) && hasMeleeWeapon(recruit);
    }

    /** Squared melee reach (width-based, as vanilla mobs use), widened by {@link #REACH_SLACK}. */
    private static boolean inReach(AbstractRecruitEntity recruit, LivingEntity target) {
        double reach = recruit.m_20205_() * 2.0F * recruit.m_20205_() * 2.0F + target.m_20205_();
        return recruit.m_20280_(target) <= reach * REACH_SLACK;
    }

    /** True if the recruit holds or carries a sword or axe. */
    private static boolean hasMeleeWeapon(AbstractRecruitEntity recruit) {
        if (isMelee(recruit.m_21205_())) return true;
        SimpleContainer inv = recruit.getInventory();
        if (inv == null) return false;
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (isMelee(inv.m_8020_(i))) return true;
        }
        return false;
    }

    private static boolean isMelee(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        Item item = stack.m_41720_();
        if (item instanceof ProjectileWeaponItem) return false; // bows/crossbows are ranged
        return item instanceof SwordItem || item instanceof AxeItem;
    }
}
