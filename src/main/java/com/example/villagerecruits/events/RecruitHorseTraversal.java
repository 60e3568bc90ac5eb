package com.example.villagerecruits.events;

import com.example.villagerecruits.config.VRConfig;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Lets a recruit's mount handle rough terrain: it gets a configurable step height and ignores
 * short falls, with longer falls scaled by a configurable damage multiplier.
 *
 * <p>Both behaviors key on a recruit being among the horse's passengers; once no recruit rides
 * it, the horse's original step height is restored.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class RecruitHorseTraversal {

    private RecruitHorseTraversal() {}

    /** Original step height per horse, only for the horses we touched. */
    private static final Map<AbstractHorse, Float> ORIGINAL_STEP = new WeakHashMap<>();

    @SubscribeEvent
    public static void onHorseTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof AbstractHorse horse)) return;
        if (horse.m_9236_().f_46443_) return;

        if (hasRecruitRider(horse)) {
            ORIGINAL_STEP.putIfAbsent(horse, horse.m_274421_());
            float stepHeight = (float) VRConfig.COMMON.RECRUIT_HORSE_STEP_HEIGHT.get().doubleValue();
            if (Math.abs(horse.m_274421_() - stepHeight) > 0.0001F) {
                horse.m_274367_(stepHeight);
            }
        } else {
            Float original = ORIGINAL_STEP.remove(horse);
            if (original != null) horse.m_274367_(original);
        }
    }

    @SubscribeEvent
    public static void onHorseFall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof AbstractHorse horse)) return;
        if (!hasRecruitRider(horse)) return;

        if (event.getDistance() <= VRConfig.COMMON.RECRUIT_MAX_PATH_DROP.get()) {
            event.setCanceled(true);
        } else {
            event.setDamageMultiplier(event.getDamageMultiplier()
                    * (float) VRConfig.COMMON.RECRUIT_HORSE_FALL_DAMAGE_MULTIPLIER.get().doubleValue());
        }
    }

    /** True when any passenger of the horse is an AbstractRecruitEntity. */
    public static boolean hasRecruitRider(AbstractHorse horse) {
        if (horse == null) return false;
        for (Entity passenger : horse.m_20197_()) {
            if (passenger instanceof AbstractRecruitEntity) return true;
        }
        return false;
    }
}
