package com.example.villagerecruits.food;

import com.example.villagerecruits.config.VRConfig;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.workers.entities.AbstractWorkerEntity;

import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;

/**
 * Per-recruit survival state. Hunger is the recruit's own hunger value; saturation, exhaustion and the
 * regen timer live in the entity's persistent data.
 *
 * Hunger runs 0..100; one vanilla food point is worth {@link #POINTS}.
 */
public final class RecruitFoodData
{
    /** Hunger points per vanilla food point. */
    public static final float POINTS = 5.0F;
    /** Exhaustion that rolls over into one spent food point. */
    public static final float EXHAUSTION_PER_POINT = 4.0F;
    public static final float MAX = 100.0F;

    private static final String SATURATION = "VR_FoodSat";
    private static final String EXHAUSTION = "VR_FoodExh";
    private static final String TIMER      = "VR_FoodTimer";

    private RecruitFoodData() {}

    // ------------------------------------------------------------ who the model applies to

    /** The model covers every recruit except workers and nobles, and only while it is enabled. */
    public static boolean applies(AbstractRecruitEntity recruit)
    {
        if (recruit == null) return false;
        if (!VRConfig.COMMON.FOOD_MODEL_ENABLED.get()) return false;
        if (recruit instanceof AbstractWorkerEntity) return false;
        return !isNoble(recruit);
    }

    private static boolean isNoble(AbstractRecruitEntity recruit)
    {
        // Matched by class name, so no noble class is referenced here.
        return recruit.getClass().getSimpleName().contains("Noble");
    }

    /** Nobles are kept fed to full by {@link RecruitFoodTick} while the model is enabled. */
    public static boolean isFedFree(AbstractRecruitEntity recruit)
    {
        if (recruit == null) return false;
        if (!VRConfig.COMMON.FOOD_MODEL_ENABLED.get()) return false;
        return isNoble(recruit);
    }

    // ------------------------------------------------------------ raw fields (no gating)

    public static float hunger(AbstractRecruitEntity recruit) {
        return recruit.getHunger();
    }

    public static void setHunger(AbstractRecruitEntity recruit, float value) {
        recruit.setHunger(clamp(value));
    }

    public static float saturation(AbstractRecruitEntity recruit) {
        return Math.min(recruit.getPersistentData().m_128457_(SATURATION), hunger(recruit));
    }

    public static void setSaturation(AbstractRecruitEntity recruit, float value) {
        recruit.getPersistentData().m_128350_(SATURATION, Math.max(0.0F, Math.min(value, MAX)));
    }

    public static float exhaustion(AbstractRecruitEntity recruit) {
        return recruit.getPersistentData().m_128457_(EXHAUSTION);
    }

    static void setExhaustion(AbstractRecruitEntity recruit, float value) {
        recruit.getPersistentData().m_128350_(EXHAUSTION, Math.max(0.0F, value));
    }

    static int timer(AbstractRecruitEntity recruit) {
        return recruit.getPersistentData().m_128451_(TIMER);
    }

    static void setTimer(AbstractRecruitEntity recruit, int value) {
        recruit.getPersistentData().m_128405_(TIMER, value);
    }

    // ------------------------------------------------------------ mutation

    /**
     * Add exhaustion: each time it crosses {@link #EXHAUSTION_PER_POINT} a point is spent, saturation first,
     * then hunger. Does nothing for recruits outside {@link #applies}.
     */
    public static void addExhaustion(AbstractRecruitEntity recruit, float amount)
    {
        if (amount <= 0.0F || !applies(recruit)) return;
        float exhaustion = exhaustion(recruit) + amount;
        float sat = saturation(recruit);
        float hunger = hunger(recruit);
        while (exhaustion >= EXHAUSTION_PER_POINT)
        {
            exhaustion -= EXHAUSTION_PER_POINT;
            if (sat > 0.0F) sat = Math.max(0.0F, sat - POINTS);
            else hunger = Math.max(0.0F, hunger - POINTS);
        }
        setExhaustion(recruit, exhaustion);
        setSaturation(recruit, sat);
        setHunger(recruit, hunger);
    }

    /**
     * Eat {@code stack}: add its food points, and saturation {@code min(current + gained, newHunger)}.
     * A non-food stack is a no-op.
     */
    public static void eat(AbstractRecruitEntity recruit, ItemStack stack)
    {
        if (stack == null || stack.m_41619_()) return;
        FoodProperties food = stack.m_41720_().getFoodProperties(stack, recruit);
        if (food == null) return;
        float newHunger = Math.min(MAX, hunger(recruit) + food.m_38744_() * POINTS);
        float gained = food.m_38744_() * food.m_38745_() * 2.0F * POINTS;
        setHunger(recruit, newHunger);
        setSaturation(recruit, Math.min(saturation(recruit) + gained, newHunger));
    }

    /** Food points {@code stack} would add, 0 for a non-food item. */
    public static float nutritionOf(AbstractRecruitEntity recruit, ItemStack stack)
    {
        if (stack == null || stack.m_41619_()) return 0.0F;
        FoodProperties food = stack.m_41720_().getFoodProperties(stack, recruit);
        return food == null ? 0.0F : food.m_38744_() * POINTS;
    }

    /** Fast regen needs a full bar and some saturation. */
    public static boolean canRegenFast(AbstractRecruitEntity recruit) {
        return hunger(recruit) >= MAX && saturation(recruit) > 0.0F;
    }

    /** Slow regen unlocks at the configured hunger gate. */
    public static boolean canRegenSlow(AbstractRecruitEntity recruit) {
        return hunger(recruit) >= VRConfig.COMMON.FOOD_REGEN_HUNGER_GATE.get();
    }

    /** Below the regen gate the recruit wants to eat. False outside {@link #applies}. */
    public static boolean wantsToEat(AbstractRecruitEntity recruit)
    {
        if (!applies(recruit)) return false;
        return hunger(recruit) < VRConfig.COMMON.FOOD_REGEN_HUNGER_GATE.get();
    }

    public static boolean isStarving(AbstractRecruitEntity recruit) {
        return hunger(recruit) <= 0.0F;
    }

    private static float clamp(float value) {
        return Math.max(0.0F, Math.min(MAX, value));
    }
}
