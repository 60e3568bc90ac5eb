package com.example.villagerecruits.events;

import com.example.villagerecruits.config.VRConfig;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Recruits path off drops up to recruitMaxPathDropHeight, so a fall no taller
 * than that costs them nothing; taller falls hurt as usual.
 */
public class RecruitFallDamageFix {

    @SubscribeEvent
    public void onFall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof AbstractRecruitEntity)) return;
        if (event.getDistance() <= VRConfig.COMMON.RECRUIT_MAX_PATH_DROP.get()) {
            event.setCanceled(true);
        }
    }
}
