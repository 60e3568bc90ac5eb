/*
 * Adds three of the mod's hooks to the end of the recruit entity's AI step, so they run after the
 * upstream step body on each call.
 */
package com.example.villagerecruits.mixin;

import com.example.villagerecruits.climb.RecruitClimbFallImmunity;
import com.example.villagerecruits.climb.RecruitClimbManager;
import com.example.villagerecruits.combat.RangedDiscipline;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.talhanation.recruits.entities.AbstractRecruitEntity")
public abstract class RecruitClimbMixin {

    // Runs the mod's per-tick climbing, fall immunity and ranged movement logic.
    @Inject(method = {"m_8107_", "aiStep"}, at = @At("TAIL"), remap = false)
    private void vr$climbStep(CallbackInfo ci) {
        // At runtime this mixin instance is the recruit itself. Casting through Object lets the
        // compiler accept a cast between unrelated types.
        AbstractRecruitEntity recruit = (AbstractRecruitEntity) (Object) this;
        // The three hooks run in this fixed order on every step, so reordering them changes which
        // one sees the others' effects first.
        RecruitClimbManager.serverTick(recruit);
        RecruitClimbFallImmunity.tick(recruit);
        RangedDiscipline.afterMove(recruit);
    }
}
