package com.example.villagerecruits.combat;

import com.example.villagerecruits.config.VRConfig;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Ranged discipline: a recruit drawing a bow or crossbow is stopped in place, and after each shot it
 * moves at a reduced speed for a configured recovery window. When mounted, the mount is slowed
 * instead of the rider. Runs server-side only.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class RangedDiscipline {
    private RangedDiscipline() {}

    private static final UUID SLOW_ID = UUID.fromString("6f3a1d24-5c8b-4e17-9a20-2b7c6d8e4f51");
    private static final String SLOW_NAME = "vr_ranged_discipline";
    /** Whether we were drawing last tick — to notice the release edge. */
    private static final String WAS_USING = "VR_RangedDrawing";
    /** Server tick of the last release, for the post-shot recovery window. */
    private static final String SHOT_AT = "VR_RangedShotAt";

    @SubscribeEvent
    public static void onTick(LivingEvent.LivingTickEvent event) {
        if (!VRConfig.COMMON.RANGED_DISCIPLINE_ENABLED.get()) return;
        if (!(event.getEntity() instanceof AbstractRecruitEntity recruit)) {
            // A former mount no longer carrying a recruit drops any slow it still holds.
            LivingEntity other = event.getEntity();
            if (!other.m_9236_().m_5776_()
                    && other.m_20197_().stream().noneMatch(p -> p instanceof AbstractRecruitEntity)) {
                applySlow(other, 0.0);
            }
            return;
        }
        if (recruit.m_9236_().m_5776_()) return;

        boolean working = recruit.m_6117_() && isRanged(recruit.m_21211_());
        CompoundTag data = recruit.getPersistentData();
        boolean wasWorking = data.m_128471_(WAS_USING);
        long now = recruit.m_9236_().m_46467_();
        if (working != wasWorking) {
            data.m_128379_(WAS_USING, working);
            if (!working) data.m_128356_(SHOT_AT, now); // fall edge: a shot just left — recovery window opens
        }

        int recover = VRConfig.COMMON.RANGED_RECOVER_TICKS.get();
        long shotAt = data.m_128454_(SHOT_AT);
        boolean recovering = !working && recover > 0 && shotAt > 0 && now >= shotAt
                && (now - shotAt) < recover && isRanged(recruit.m_21205_()) && !recruit.m_20159_();

        // Stop while drawing, slow through the recovery window after a shot. Precedence: working > recovering.
        double factor = working ? -1f
                : recovering ? -recoverFactor() : 0f;
        // Mounted, the mount carries the slow instead of the rider.
        LivingEntity body = recruit.m_20202_() instanceof LivingEntity mount ? mount : recruit;
        applySlow(body, factor);
        if (body != recruit) applySlow(recruit, 0.0); // riding → any modifier lingering on the rider goes

        // No sprinting while drawing.
        if (working && recruit.m_20142_()) recruit.m_6858_(false);
    }

    /**
     * Scales the recruit's horizontal momentum while it is in water: dropped entirely while drawing,
     * reduced to the recovery speed during the post-shot recovery window.
     */
    public static void afterMove(AbstractRecruitEntity recruit) {
        if (!VRConfig.COMMON.RANGED_DISCIPLINE_ENABLED.get()) return;
        if (recruit.m_9236_().m_5776_()) return;
        if (!recruit.m_20069_()) return; // only applies while in water
        boolean working = recruit.m_6117_() && isRanged(recruit.m_21211_());
        double keep; // fraction of horizontal momentum to keep
        if (working) {
            keep = 0.0;
        } else {
            int recover = VRConfig.COMMON.RANGED_RECOVER_TICKS.get();
            long now = recruit.m_9236_().m_46467_();
            long shotAt = recruit.getPersistentData().m_128454_(SHOT_AT);
            boolean recovering = recover > 0 && shotAt > 0 && now >= shotAt
                    && (now - shotAt) < recover && isRanged(recruit.m_21205_()) && !recruit.m_20159_();
            if (!recovering) return;
            keep = 1.0 - recoverFactor();
        }
        Vec3 v = recruit.m_20184_();
        if (v.f_82479_ == 0.0 && v.f_82481_ == 0.0) return;
        recruit.m_20334_(v.f_82479_ * keep, v.f_82480_, v.f_82481_ * keep);
    }

    /** Share of speed removed during recovery: one minus the configured recovery speed, clamped to [0, 1]. */
    private static double recoverFactor() {
        double keep = VRConfig.COMMON.RANGED_RECOVER_SPEED.get();
        return Math.max(0.0, Math.min(1.0, 1.0 - keep));
    }

    /** Sets a {@code MULTIPLY_TOTAL} movement-speed modifier with the given factor; {@code 0} removes it. No-op if unchanged. */
    private static void applySlow(LivingEntity body, double factor) {
        AttributeInstance attr = body.m_21051_(Attributes.f_22279_);
        if (attr == null) return;
        AttributeModifier existing = attr.m_22111_(SLOW_ID);
        if (factor == 0.0) {
            if (existing != null) attr.m_22120_(SLOW_ID);
            return;
        }
        if (existing != null) {
            if (existing.m_22218_() == factor) return;
            attr.m_22120_(SLOW_ID);
        }
        attr.m_22118_(new AttributeModifier(SLOW_ID, SLOW_NAME, factor,
                AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    private static boolean isRanged(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        Item item = stack.m_41720_();
        return item instanceof BowItem || item instanceof CrossbowItem || item instanceof ProjectileWeaponItem;
    }
}
