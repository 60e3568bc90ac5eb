/*
 * Cancels knockback for shield blockers and replaces it for recruits. Any entity blocking with a
 * shield takes no knockback unless it is a climbing recruit. Otherwise, when the config switch is
 * on, a non-climbing recruit has the event cancelled and gets its own velocity, scaled by a config
 * multiplier, reduced by the attribute read into kbResist, and lifted by a configured amount when
 * grounded.
 */
package com.example.villagerecruits.events;

import com.example.villagerecruits.climb.RecruitClimbManager;
import com.example.villagerecruits.config.VRConfig;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ToolActions;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "village_recruits")
public final class RecruitKnockbackReduction {
    private RecruitKnockbackReduction(){}

    @SubscribeEvent
    public static void onKnockback(LivingKnockBackEvent e) {
        LivingEntity entity = e.getEntity();
        if (entity != null && isBlockingWithShield(entity)) {
            boolean climbing = entity instanceof AbstractRecruitEntity r && RecruitClimbManager.isClimbing(r);
            // A climbing recruit falls through here and, because of the check below, keeps the
            // event's default knockback.
            if (!climbing) { e.setCanceled(true); return; }
        }

        if (!VRConfig.COMMON.RECRUIT_KNOCKBACK_REDUCTION_ENABLED.get()) return;
        if (!(e.getEntity() instanceof AbstractRecruitEntity)) return; // affect only recruit victims

        AbstractRecruitEntity r = (AbstractRecruitEntity) e.getEntity();
        if (RecruitClimbManager.isClimbing(r)) return;
        double mult = VRConfig.COMMON.RECRUIT_KNOCKBACK_MULT.get();
        double vert = VRConfig.COMMON.RECRUIT_KNOCKBACK_VERTICAL.get();
        double strength = e.getStrength() * mult;
        double kbResist = r.m_21133_(Attributes.f_22278_);
        // Example: strength 0.4, mult 0.5 and kbResist 0.2 give 0.4 × 0.5 × 0.8 = 0.16; a kbResist
        // of 1 gives no push.
        strength *= (1.0D - kbResist);

    e.setCanceled(true);

        Vec3 motion = r.m_20184_();
        Vec3 impulse = new Vec3(e.getRatioX(), 0, e.getRatioZ()).m_82541_().m_82490_(strength);
        // Only a grounded recruit gets lift: vertical motion is halved and vert added, while an
        // airborne one keeps its vertical speed.
        double y = r.m_20096_() ? (motion.f_82480_ / 2.0D + vert) : motion.f_82480_;

        r.f_19812_ = true;
        r.m_20334_(motion.f_82479_ / 2.0D - impulse.f_82479_, y, motion.f_82481_ / 2.0D - impulse.f_82481_);
    }

    private static boolean isBlockingWithShield(LivingEntity e) {
        if (!e.m_21254_()) return false;
        ItemStack off = e.m_21211_();
        if (off.m_41619_()) return false;
        // Either a ShieldItem or any item reporting the shield-block action counts.
        return (off.m_41720_() instanceof ShieldItem)
        || off.canPerformAction(ToolActions.SHIELD_BLOCK);
    }
}
