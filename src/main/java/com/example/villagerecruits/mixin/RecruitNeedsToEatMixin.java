/*
 * Replaces the recruit's needsToEat answer for recruits that RecruitFoodData governs, and leaves
 * ungoverned ones to the upstream check.
 */
package com.example.villagerecruits.mixin;

import com.example.villagerecruits.food.FoodRetreat;
import com.example.villagerecruits.food.RecruitFoodData;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.talhanation.recruits.entities.AbstractRecruitEntity")
public class RecruitNeedsToEatMixin {

    /** Governed recruits want to eat only out of combat, or while retreating
     *  with a clear chance to eat. */
    @Inject(method = "needsToEat", at = @At("HEAD"), cancellable = true, remap = false)
    private void vr$needsToEat(CallbackInfoReturnable<Boolean> cir) {
        AbstractRecruitEntity self = (AbstractRecruitEntity) (Object) this;
        // Returning without a value lets the upstream body decide.
        if (!RecruitFoodData.applies(self)) return;
        // Because && binds tighter than ||, this reads as: wantsToEat, and either not in combat,
        // or both retreating and clear to eat. For example, a hungry recruit that is in combat and
        // retreating but not clear to eat gets false.
        cir.setReturnValue(RecruitFoodData.wantsToEat(self)
                && (!FoodRetreat.inCombat(self)
                    || FoodRetreat.isRetreating(self) && FoodRetreat.isClearToEat(self)));
    }
}
