package com.example.villagerecruits.food;

import com.example.villagerecruits.config.VRConfig;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The per-recruit food driver. On the server it accrues exhaustion from walking, jumping, taking and dealing
 * damage, heals a wounded recruit from its food, and starves it when hunger is empty.
 *
 * Recruits outside {@link RecruitFoodData#applies} are skipped; nobles are topped up to full hunger.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class RecruitFoodTick
{
    /** Ticks between fast-regen heals. */
    private static final int FAST_TICKS = 10;
    /** Ticks between slow-regen heals and between starvation hits. */
    private static final int SLOW_TICKS = 80;
    /** Saturation points spent per healed HP in fast regen. */
    private static final float FAST_POINTS_PER_HP = 6.0F;
    /** Position of each modeled recruit at its previous food tick. */
    private static final Map<AbstractRecruitEntity, Vec3> LAST_POS = new WeakHashMap<>();

    private RecruitFoodTick() {}

    @SubscribeEvent
    public static void onTick(LivingEvent.LivingTickEvent event)
    {
        if (!(event.getEntity() instanceof AbstractRecruitEntity recruit)) return;
        if (recruit.m_9236_().m_5776_()) return;

        if (!RecruitFoodData.applies(recruit))
        {
            // Nobles are kept fed to full.
            if (RecruitFoodData.isFedFree(recruit) && RecruitFoodData.hunger(recruit) < RecruitFoodData.MAX) RecruitFoodData.setHunger(recruit, RecruitFoodData.MAX);
            // A recruit outside the model keeps no movement lock.
            FoodMovementLock.clear(recruit);
            return;
        }

        long vrNow = recruit.m_9236_().m_46467_();
        FoodRetreat.healStaleRetreat(recruit, vrNow);
        FoodRetreat.dropImpossibleTarget(recruit);
        FoodMovementLock.update(recruit, vrNow);

        walkExhaustion(recruit);

        boolean hurt = recruit.m_21223_() < recruit.m_21233_();
        boolean starving = RecruitFoodData.isStarving(recruit);
        if (!hurt && !starving)
        {
            RecruitFoodData.setTimer(recruit, 0);
            return;
        }

        int timer = RecruitFoodData.timer(recruit) + 1;
        if (starving)
        {
            // No regen while starving.
            if (timer >= SLOW_TICKS)
            {
                timer = 0;
                starve(recruit);
            }
        }
        else if (RecruitFoodData.canRegenFast(recruit))
        {
            if (timer >= FAST_TICKS)
            {
                timer = 0;
                regenFast(recruit);
            }
        }
        else if (RecruitFoodData.canRegenSlow(recruit))
        {
            if (timer >= SLOW_TICKS)
            {
                timer = 0;
                regenSlow(recruit);
            }
        }
        else
        {
            timer = 0;
        }
        RecruitFoodData.setTimer(recruit, timer);
    }

    /** Fast regen: heals up to 1 HP from saturation, paid in exhaustion. */
    private static void regenFast(AbstractRecruitEntity recruit)
    {
        float points = Math.min(RecruitFoodData.saturation(recruit) / RecruitFoodData.POINTS, FAST_POINTS_PER_HP);
        if (points <= 0.0F) return;
        recruit.m_5634_(points / FAST_POINTS_PER_HP);
        RecruitFoodData.addExhaustion(recruit, points * healScale());
    }

    /** Slow regen: 1 HP, paid in exhaustion. */
    private static void regenSlow(AbstractRecruitEntity recruit)
    {
        recruit.m_5634_(1.0F);
        RecruitFoodData.addExhaustion(recruit, FAST_POINTS_PER_HP * healScale());
    }

    /** Exhaustion multiplier per point, scaled by the configured exhaustion per heal. */
    private static float healScale()
    {
        return (float) (VRConfig.COMMON.FOOD_EXHAUSTION_PER_HEAL.get() / FAST_POINTS_PER_HP);
    }

    /** Starvation: one HP per {@link #SLOW_TICKS}, floored at 1 HP. */
    private static void starve(AbstractRecruitEntity recruit)
    {
        if (!VRConfig.COMMON.FOOD_STARVATION_ENABLED.get()) return;
        if (recruit.m_21223_() <= 1.0F) return;
        recruit.m_6469_(recruit.m_269291_().m_269064_(), 1.0F);
    }

    /** Walking exhaustion from horizontal displacement since last tick, on the ground and not riding. */
    private static void walkExhaustion(AbstractRecruitEntity recruit)
    {
        Vec3 pos = recruit.m_20182_();
        Vec3 last = LAST_POS.put(recruit, pos);
        double perBlock = VRConfig.COMMON.FOOD_EXHAUSTION_WALK.get();
        if (perBlock <= 0.0D || last == null) return;
        if (recruit.m_20159_() || !recruit.m_20096_()) return;
        double dx = pos.f_82479_ - last.f_82479_;
        double dz = pos.f_82481_ - last.f_82481_;
        double moved = Math.sqrt(dx * dx + dz * dz);
        if (moved > 0.01D) RecruitFoodData.addExhaustion(recruit, (float) (moved * perBlock));
    }

    /** Exhaustion for a recruit taking damage and for a recruit dealing it. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHurt(LivingHurtEvent event)
    {
        if (event.isCanceled() || event.getAmount() <= 0.0F) return;
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().m_5776_()) return;
        if (victim instanceof AbstractRecruitEntity hurtRecruit) RecruitFoodData.addExhaustion(hurtRecruit, (float) (double) VRConfig.COMMON.FOOD_EXHAUSTION_DAMAGE.get());
        DamageSource source = event.getSource();
        if (source.m_7639_() instanceof AbstractRecruitEntity attacker) RecruitFoodData.addExhaustion(attacker, (float) (double) VRConfig.COMMON.FOOD_EXHAUSTION_ATTACK.get());
    }

    /** Modeled recruits regenerate through food, so regeneration effects are denied unless m_19572_ holds. */
    @SubscribeEvent
    public static void onEffectApplicable(MobEffectEvent.Applicable event)
    {
        if (!(event.getEntity() instanceof AbstractRecruitEntity recruit)) return;
        if (!RecruitFoodData.applies(recruit)) return;
        MobEffectInstance instance = event.getEffectInstance();
        if (instance.m_19544_() != MobEffects.f_19605_) return;
        if (instance.m_19572_()) return;
        event.setResult(Event.Result.DENY);
    }

    /** Jumping costs exhaustion. */
    @SubscribeEvent
    public static void onJump(LivingEvent.LivingJumpEvent event)
    {
        if (!(event.getEntity() instanceof AbstractRecruitEntity recruit)) return;
        if (recruit.m_9236_().m_5776_()) return;
        RecruitFoodData.addExhaustion(recruit, (float) (double) VRConfig.COMMON.FOOD_EXHAUSTION_JUMP.get());
    }
}
