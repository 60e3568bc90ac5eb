/*
 * Cancels updateHunger at HEAD for governed recruits, so that method changes nothing for them.
 */
package com.example.villagerecruits.mixin;

import com.example.villagerecruits.food.RecruitFoodData;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Governed recruits skip the upstream hunger drain. */
@Mixin(targets = "com.talhanation.recruits.entities.AbstractRecruitEntity")
public class RecruitUpdateHungerMixin {

    @Inject(method = "updateHunger", at = @At("HEAD"), cancellable = true, remap = false)
    private void vr$noClockDrain(CallbackInfo ci) {
        // Ungoverned recruits fall through and run the upstream method unchanged.
        if (RecruitFoodData.applies((AbstractRecruitEntity) (Object) this)) {
            ci.cancel();
        }
    }
}
