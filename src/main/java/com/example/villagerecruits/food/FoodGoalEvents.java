package com.example.villagerecruits.food;

import com.example.villagerecruits.config.VRConfig;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Wires {@link FoodRetreatGoal} onto the recruits it applies to, at goal
 * priority 1.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class FoodGoalEvents {

    private FoodGoalEvents() {
    }

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) {
            return;
        }
        if (!(event.getEntity() instanceof AbstractRecruitEntity recruit)) {
            return;
        }
        if (!VRConfig.COMMON.FOOD_RETREAT_ENABLED.get()) {
            return;
        }
        if (!RecruitFoodData.applies(recruit)) {
            return;
        }

        ensureRetreatGoal(recruit);
    }

    /**
     * Add {@link FoodRetreatGoal} if it is not already present. Safe to call every
     * time a given recruit is (re)added to a level.
     */
    public static void ensureRetreatGoal(AbstractRecruitEntity recruit) {
        for (var wrapped : recruit.f_21345_.m_148105_()) {
            if (wrapped.m_26015_() instanceof FoodRetreatGoal) {
                return;
            }
        }
        recruit.f_21345_.m_25352_(1, new FoodRetreatGoal(recruit));
    }
}
