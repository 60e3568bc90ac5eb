/*
 * Stops the crossbow recruit's ranged attack goal from starting while MeleeContact.shouldHoldMelee
 * is true for that crossbowman. The injection sets a false return at the head of canUse, so the
 * original check runs only when melee is not held.
 */
package com.example.villagerecruits.mixin;

import com.example.villagerecruits.combat.MeleeContact;
import com.talhanation.recruits.entities.CrossBowmanEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.talhanation.recruits.entities.ai.RecruitRangedCrossbowAttackGoal", remap = false)
public abstract class CrossbowGoalMeleeYieldMixin {

    @Shadow
    private CrossBowmanEntity crossBowman;

    @Inject(
            method = {"m_8036_", "canUse"},
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void vr$yieldToMelee(CallbackInfoReturnable<Boolean> cir) {
        if (MeleeContact.shouldHoldMelee(this.crossBowman)) {
            cir.setReturnValue(false);
        }
    }
}
