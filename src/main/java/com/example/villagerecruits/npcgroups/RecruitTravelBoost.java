package com.example.villagerecruits.npcgroups;

import com.example.villagerecruits.config.VRConfig;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;

/**
 * Travel boost: a village recruit walking toward a distant destination with positive hunger
 * gains a short Speed effect, paid for by burning a little of its hunger each cycle.
 * Disable with {@code travelBoostEnabled}.
 */
public final class RecruitTravelBoost {

    /** Re-evaluate cadence. */
    private static final int INTERVAL = 20;

    /** Effect window; renewed each cycle while they keep walking. */
    private static final int EFFECT_DURATION = 45;

    private RecruitTravelBoost() {
    }

    public static void tick(ServerLevel level, AbstractRecruitEntity recruit) {
        if (!VRConfig.COMMON.TRAVEL_BOOST_ENABLED.get()) return;
        if (level.m_46467_() % INTERVAL != 0) return;
        if (recruit.m_21224_()) return;

        // Retreating, fleeing or panicked recruits get no boost.
        if (com.example.villagerecruits.food.FoodRetreat.isRetreating(recruit)
                || recruit.getFleeing()
                || recruit.getPersistentData().m_128471_("VR_Panicked")) return;

        if (com.example.villagerecruits.climb.RecruitClimbManager.isClimbing(recruit)) return;

        Vec3 dest = com.example.villagerecruits.climb.RecruitClimbManager.currentDestination(recruit);
        if (dest == null) return;

        double dx = dest.f_82479_ - recruit.m_20185_();
        double dz = dest.f_82481_ - recruit.m_20189_();
        double horiz = Math.sqrt(dx * dx + dz * dz);
        int minimumDistance = VRConfig.COMMON.TRAVEL_BOOST_MIN_DISTANCE.get();
        if (horiz < minimumDistance) return;

        float hunger = recruit.getHunger();
        if (hunger <= 0.0f) return; // too hungry to push it

        int amp = VRConfig.COMMON.TRAVEL_BOOST_SPEED_AMPLIFIER.get();
        recruit.m_7292_(new MobEffectInstance(MobEffects.f_19596_, EFFECT_DURATION, amp, false, false));

        // Hunger cost of the boost
        double drain = VRConfig.COMMON.TRAVEL_BOOST_HUNGER_DRAIN.get();
        if (drain > 0.0) {
            recruit.setHunger(Math.max(0.0F, hunger - (float) drain));
        }
    }
}
