package com.example.villagerecruits.combat;

import com.example.villagerecruits.armory.auto.ShieldBreakers;
import com.example.villagerecruits.config.VRConfig;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.workers.entities.AbstractWorkerEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraftforge.common.ToolActions;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * SHIELD-BREAKER FLURRY — when the target is blocking with a shield and the recruit holds a
 * shield-breaking weapon, the recruit strikes repeatedly in reach. Strikes are spaced by the crit-jump
 * interval scaled by the configured charge, and each flurry strike deals a reduced share of its
 * damage ({@code 0.2 + 0.8 × charge²}).
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class ShieldBreakerFlurry {

    /** Tags a swing fired BY the flurry so its damage is discounted (and nothing else's is). */
    private static final String IN_FLURRY = "VR_FlurrySwing";
    /** Server tick of the last flurry strike — the re-arm clock between beats. */
    private static final String LAST_BLOW = "VR_FlurryAt";

    private ShieldBreakerFlurry() {}

    @SubscribeEvent
    public static void onTick(LivingEvent.LivingTickEvent event) {
        if (!VRConfig.COMMON.SHIELD_BREAKER_FLURRY_ENABLED.get()) return;
        if (!(event.getEntity() instanceof AbstractRecruitEntity recruit)) return;
        if (recruit instanceof AbstractWorkerEntity) return; // workers excluded, whatever they wield
        if (!(recruit.m_9236_() instanceof ServerLevel level)) return;
        LivingEntity target = recruit.m_5448_();
        if (target == null || !target.m_6084_()) return;
        if (!isBlockingWithShield(target)) return;
        if (!ShieldBreakers.breaksShields(recruit.m_21205_().m_41720_())) return;
        if (!inReach(recruit, target)) return;

        // Re-arm pacing: the crit-jump interval scaled by the charge, at least one tick.
        int interval = VRConfig.COMMON.RECRUIT_CRIT_JUMP_INTERVAL.get();
        int gap = Math.max(1, (int) Math.round(interval * flurryCharge()));

        CompoundTag data = recruit.getPersistentData();
        long now = level.m_46467_();
        long lastFlurry = data.m_128454_(LAST_BLOW);
        if (now >= lastFlurry && now - lastFlurry < gap) return;
        data.m_128356_(LAST_BLOW, now);

        data.m_128379_(IN_FLURRY, true);
        try {
            recruit.m_6674_(InteractionHand.MAIN_HAND);
            recruit.m_7327_(target);
        } finally {
            data.m_128379_(IN_FLURRY, false);
        }
    }

    /** Scales down the damage of a flurry strike. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHurt(LivingHurtEvent event) {
        if (!(event.getSource().m_7640_() instanceof AbstractRecruitEntity recruit)) return;
        if (!recruit.getPersistentData().m_128471_(IN_FLURRY)) return;
        double c = flurryCharge();
        event.setAmount((float) (event.getAmount() * (0.2 + c * c * 0.8)));
    }

    /**
     * Strikes immediately, without the re-arm gap, if the same preconditions as the tick path hold.
     * Restarts the re-arm clock.
     */
    public static void strikeNow(ServerLevel level, AbstractRecruitEntity recruit, LivingEntity target) {
        if (!VRConfig.COMMON.SHIELD_BREAKER_FLURRY_ENABLED.get()) return;
        if (level == null || recruit == null || target == null || !target.m_6084_()) return;
        if (recruit instanceof AbstractWorkerEntity) return;
        if (!isBlockingWithShield(target)) return;
        if (!ShieldBreakers.breaksShields(recruit.m_21205_().m_41720_())) return;
        if (!inReach(recruit, target)) return;

        CompoundTag data = recruit.getPersistentData();
        data.m_128356_(LAST_BLOW, level.m_46467_());
        data.m_128379_(IN_FLURRY, true);
        try {
            recruit.m_6674_(InteractionHand.MAIN_HAND);
            recruit.m_7327_(target);
        } finally {
            data.m_128379_(IN_FLURRY, false);
        }
    }

    /** Configured flurry charge, clamped to [0.05, 1]. */
    private static double flurryCharge() {
        double c = VRConfig.COMMON.SHIELD_BREAKER_FLURRY_CHARGE.get();
        return Math.max(0.05, Math.min(1.0, c));
    }

    /** True if the entity is blocking with a shield (a {@link ShieldItem} or any item that can shield-block). */
    private static boolean isBlockingWithShield(LivingEntity e) {
        if (!e.m_21254_()) return false;
        ItemStack use = e.m_21211_();
        return !use.m_41619_() && (use.m_41720_() instanceof ShieldItem
                || use.canPerformAction(ToolActions.SHIELD_BLOCK));
    }

    /** Squared melee reach, width-based as vanilla mobs use. */
    private static boolean inReach(AbstractRecruitEntity recruit, LivingEntity target) {
        double reach = recruit.m_20205_() * 2.0F * recruit.m_20205_() * 2.0F + target.m_20205_();
        return recruit.m_20280_(target) <= reach;
    }
}
