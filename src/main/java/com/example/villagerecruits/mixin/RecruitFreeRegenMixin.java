package com.example.villagerecruits.mixin;

import com.example.villagerecruits.food.RecruitFoodData;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/** Raises the 70 hunger threshold in the upstream tick out of reach for
 *  governed recruits, so they get no free regeneration from hunger. */
@Mixin(targets = "com.talhanation.recruits.entities.AbstractRecruitEntity")
public class RecruitFreeRegenMixin {

    @ModifyConstant(method = {"m_8119_", "tick"},
            constant = @Constant(floatValue = 70.0F),
            remap = false)
    private float vr$noFreeHungerTrickle(float original) {
        AbstractRecruitEntity self = (AbstractRecruitEntity) (Object) this;
        return RecruitFoodData.applies(self) ? Float.MAX_VALUE : original;
    }
}
