/*
 * Makes the shield goal's canUse answer false for a recruit that FoodRetreat reports as
 * retreating. Other entities, and recruits that are not retreating, get the upstream answer.
 */
package com.example.villagerecruits.mixin;

import com.example.villagerecruits.food.FoodRetreat;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.ai.UseShield;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** A retreating recruit does not use its shield, so it turns and goes
 *  instead of standing its ground. */
@Mixin(value = UseShield.class, remap = false)
public abstract class UseShieldRetreatMixin {

    @Inject(method = {"m_8036_", "canUse"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void vr$noShieldWhileWithdrawing(CallbackInfoReturnable<Boolean> cir) {
        UseShield self = (UseShield) (Object) this;
        // Entities that are not recruits never match, so the goal behaves as upstream for them.
        if (self.entity instanceof AbstractRecruitEntity recruit && FoodRetreat.isRetreating(recruit)) {
            // Setting false at HEAD skips the upstream check, so the goal is not chosen while the
            // retreat lasts.
            cir.setReturnValue(false);
        }
    }
}
