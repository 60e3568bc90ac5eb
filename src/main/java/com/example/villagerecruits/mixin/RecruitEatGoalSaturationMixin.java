package com.example.villagerecruits.mixin;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.food.FoodRetreat;
import com.example.villagerecruits.food.RecruitFoodData;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.talhanation.recruits.entities.ai.RecruitEatGoal", remap = false)
public abstract class RecruitEatGoalSaturationMixin {

    @Shadow public AbstractRecruitEntity recruit;
    @Shadow public ItemStack foodStack;

    @Unique private float vr$hungerBefore;
    @Unique private float vr$healthBefore;
    @Unique private int   vr$countBefore;
    @Unique private boolean vr$pending;
    @Unique private boolean vr$governed;
    @Unique private ItemStack vr$mealStack = ItemStack.f_41583_;

    /** Clears any stale deferred meal and snapshots hunger and health before
     *  the eat attempt starts. */
    @Inject(method = {"m_8056_", "start"}, at = @At("HEAD"), remap = false)
    private void vr$rememberState(CallbackInfo ci) {
        vr$pending = false;
        AbstractRecruitEntity recruit = this.recruit;
        if (recruit == null) return;
        vr$governed = RecruitFoodData.applies(recruit);
        vr$hungerBefore = recruit.getHunger();
        vr$healthBefore = recruit.m_21223_();
    }

    /** Either applies the meal right away, or (when meals must finish) undoes
     *  the upstream hunger and health changes via the snapshot and defers the
     *  meal to m_8041_. */
    @Inject(method = {"m_8056_", "start"}, at = @At("TAIL"), remap = false)
    private void vr$deferOrCorrect(CallbackInfo ci) {
        AbstractRecruitEntity recruit = this.recruit;
        ItemStack stack = this.foodStack;
        if (recruit == null || stack == null || stack.m_41619_()) return;
        if (!VRConfig.COMMON.FOOD_MEAL_MUST_FINISH.get()) {
            vr$applyMeal(recruit, stack);
            return;
        }
        recruit.setHunger(vr$hungerBefore);
        if (recruit.m_21223_() > vr$healthBefore) {
            recruit.m_21153_(vr$healthBefore);
        }
        vr$countBefore = stack.m_41613_();
        vr$mealStack = stack.m_41777_();
        vr$pending = true;
    }

    /** Applies a deferred meal when the goal stops, but only if the stack
     *  count dropped, i.e. the food was actually eaten. */
    @Inject(method = {"m_8041_", "stop"}, at = @At("HEAD"), remap = false)
    private void vr$settleMeal(CallbackInfo ci) {
        if (!vr$pending) return;
        vr$pending = false;
        AbstractRecruitEntity recruit = this.recruit;
        ItemStack stack = this.foodStack;
        if (recruit == null || stack == null) return;
        if (stack.m_41613_() >= vr$countBefore) return; // not consumed
        vr$applyMeal(recruit, vr$mealStack);
    }

    @Unique
    private void vr$applyMeal(AbstractRecruitEntity recruit, ItemStack stack) {
        FoodProperties food = stack.m_41720_().getFoodProperties(stack, recruit);
        if (!vr$governed) {
            // Ungoverned recruits: heal, and restore hunger unless saturated.
            if (food == null) return;
            recruit.m_5634_(food.m_38745_());
            if (!recruit.isSaturated()) {
                float newHunger = vr$hungerBefore + food.m_38745_() + food.m_38744_() * 5.0F;
                recruit.setHunger(Math.min(100f, newHunger));
            }
            return;
        }
        recruit.setHunger(vr$hungerBefore);
        RecruitFoodData.eat(recruit, stack);
        if (food != null) {
            recruit.m_5634_(food.m_38745_());
            if (food.m_38745_() > 0) {
                float perHp = VRConfig.COMMON.FOOD_EXHAUSTION_PER_HEAL.get().floatValue();
                RecruitFoodData.addExhaustion(recruit, food.m_38745_() * perHp);
            }
        }
        // The inventory lost food: cached supply data is stale.
        FoodRetreat.invalidateFoodCache(recruit);
    }
}
