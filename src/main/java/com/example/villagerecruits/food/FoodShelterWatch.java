package com.example.villagerecruits.food;

import com.example.villagerecruits.config.VRConfig;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Periodically ends a guard's shelter when the wounded is gone or the shelter has run past its maximum time.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class FoodShelterWatch
{
    /** Ticks between checks. */
    private static final int INTERVAL = 10;

    private FoodShelterWatch() {}

    @SubscribeEvent
    public static void onTick(LivingEvent.LivingTickEvent event)
    {
        if (!(event.getEntity() instanceof AbstractRecruitEntity guard)) return;
        if (!(guard.m_9236_() instanceof ServerLevel)) return;
        ServerLevel level = (ServerLevel) guard.m_9236_();
        if (guard.f_19797_ % INTERVAL != 0) return;
        if (!FoodShelter.isGuarding(guard)) return;

        AbstractRecruitEntity wounded = FoodShelter.protegeOf(level, guard);
        if (wounded == null) { FoodShelter.end(null, guard); return; }

        long now = level.m_46467_();
        // Time cap on the shelter.
        if (now - FoodShelter.shelterStartedAt(guard) >= VRConfig.COMMON.FOOD_SHELTER_MAX_TICKS.get())
            FoodShelter.end(wounded, guard);
    }
}
