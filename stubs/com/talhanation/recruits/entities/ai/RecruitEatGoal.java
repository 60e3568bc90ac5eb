// Stand-in for the Recruits mod's com.talhanation.recruits.entities.ai.RecruitEatGoal: a hungry recruit eats food
// from its inventory (fed when it starts, the stack used up when the meal is over); written from its callers and
// the project's mixin on it.
package com.talhanation.recruits.entities.ai;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;

public class RecruitEatGoal extends Goal {
    public static final int EAT_TICKS = 32;

    public AbstractRecruitEntity recruit;
    public ItemStack foodStack;
    private int eatTicks;

    public RecruitEatGoal(AbstractRecruitEntity recruit) {
        this.recruit = recruit;
    }

    public boolean m_8036_() {
        return recruit.needsToEat() && recruit.hasFoodInInv();
    }

    public boolean m_8045_() {
        return foodStack != null && !foodStack.m_41619_() && eatTicks < EAT_TICKS;
    }

    public void m_8056_() {
        foodStack = null;
        eatTicks = 0;
        for (int i = 0; i < recruit.getInventory().m_6643_(); i++) {
            ItemStack stack = recruit.getInventory().m_8020_(i);
            if (recruit.canEatItemStack(stack)) {
                foodStack = stack;
                break;
            }
        }
        if (foodStack == null) return;
        FoodProperties food = foodStack.m_41720_().getFoodProperties(foodStack, recruit);
        if (food == null) return;
        recruit.m_5634_(food.m_38745_());
        if (!recruit.isSaturated()) {
            recruit.setHunger(Math.min(100f, recruit.getHunger() + food.m_38745_() + food.m_38744_() * 5.0F));
        }
    }

    public void m_8037_() {
        eatTicks++;
        if (eatTicks >= EAT_TICKS && foodStack != null && !foodStack.m_41619_()) {
            foodStack.m_41774_(1);
            recruit.getInventory().m_6596_();
        }
    }

    public void m_8041_() {
        eatTicks = 0;
    }
}
