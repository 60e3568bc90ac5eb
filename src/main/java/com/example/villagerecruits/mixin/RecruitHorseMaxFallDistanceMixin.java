/*
 * Hooks the maximum fall distance of every Mob, but changes it only for horses that
 * RecruitHorseTraversal says carry a recruit rider. All other mobs fall through to the upstream
 * value.
 */
package com.example.villagerecruits.mixin;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.events.RecruitHorseTraversal;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.horse.AbstractHorse;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets a horse ridden by a recruit path down drops up to the configured
 * maximum drop height.
 */
@Mixin(Mob.class)
public abstract class RecruitHorseMaxFallDistanceMixin {

    @Inject(method = {"m_6056_", "getMaxFallDistance"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void vr$mountedRecruitDropHeight(CallbackInfoReturnable<Integer> cir) {
        // Setting a return value at HEAD cancels the original body, so the configured drop height
        // replaces the upstream figure outright instead of adjusting it. Without a recruit rider
        // nothing is set and the original method runs.
        if ((Object) this instanceof AbstractHorse horse && RecruitHorseTraversal.hasRecruitRider(horse)) {
            cir.setReturnValue(VRConfig.COMMON.RECRUIT_MAX_PATH_DROP.get());
        }
    }
}
