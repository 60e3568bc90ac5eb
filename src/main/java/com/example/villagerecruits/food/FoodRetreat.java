package com.example.villagerecruits.food;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.util.VRTeleport;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Per-recruit state that says "I am going out to eat." Stored in the recruit's
 * persistent NBT so it survives chunk unload/reload before the retreat finishes.
 *
 * Also owns the markers for commands we override (no-retreat, ordered-out) and the
 * cached flag that avoids re-scanning the inventory every tick.
 */
public final class FoodRetreat {

    private static final String RETREATING = "VR_FoodRetreat";
    private static final String STARTED_AT = "VR_FoodRetreatAt";
    private static final String RETRY_AT = "VR_FoodRetreatRetry";
    private static final String NO_RETREAT = "VR_NoRetreat";
    private static final String FOOD_CACHE = "VR_FoodInPack";
    private static final String FOOD_CACHE_AT = "VR_FoodInPackAt";
    private static final int FOOD_SCAN_TICKS = 40;
    /** Ticks between faction checks of the recruit's current target. */
    private static final int ENEMY_RECHECK_INTERVAL = 20;
    private static final String DEFERRED = "VR_FoodDeferredTp";
    private static final String DEFERRED_X = "VR_FoodDeferredX";
    private static final String DEFERRED_Y = "VR_FoodDeferredY";
    private static final String DEFERRED_Z = "VR_FoodDeferredZ";
    private static final String HOME_AT = "VR_FoodHomeAt";
    private static final int HOME_MEMORY_TICKS = 30;
    private static final String COVERED_AT = "VR_FoodCoveredAt";
    private static final int COVER_MEMORY_TICKS = 30;
    private static final String ORDERED_OUT = "VR_OrderedOut";

    private FoodRetreat() {
    }

    public static boolean isRetreating(AbstractRecruitEntity recruit) {
        return recruit != null && recruit.getPersistentData().m_128471_(RETREATING);
    }

    static void begin(AbstractRecruitEntity recruit, long now) {
        CompoundTag data = recruit.getPersistentData();
        data.m_128379_(RETREATING, true);
        data.m_128356_(STARTED_AT, now);
    }

    static void end(AbstractRecruitEntity recruit, long now, boolean succeeded) {
        CompoundTag data = recruit.getPersistentData();
        data.m_128379_(RETREATING, false);
        if (!succeeded) {
            data.m_128356_(RETRY_AT, now + VRConfig.COMMON.FOOD_RETREAT_RETRY_TICKS.get());
        }
    }

    static long startedAt(AbstractRecruitEntity recruit) {
        return recruit.getPersistentData().m_128454_(STARTED_AT);
    }

    /**
     * Whether the recruit has a live target that counts as a real combat target and stands
     * within {@code FOOD_RETREAT_DISTANCE}.
     */
    public static boolean inCombat(AbstractRecruitEntity recruit) {
        if (recruit == null) {
            return false;
        }
        LivingEntity target = recruit.m_5448_();
        if (target == null) {
            return false;
        }
        if (target.m_6084_() && !target.m_213877_()) {
            if (!FactionTargeting.isCombatTarget(recruit, target)) {
                return false;
            }
            double reach = VRConfig.COMMON.FOOD_RETREAT_DISTANCE.get();
            return recruit.m_20280_(target) <= reach * reach;
        }
        return false;
    }

    /**
     * Clears the recruit's target when it is dead or removed, or when it is not a legitimate
     * combat target. The faction check only runs every {@link #ENEMY_RECHECK_INTERVAL} ticks.
     */
    public static void dropImpossibleTarget(AbstractRecruitEntity recruit) {
        LivingEntity target = recruit.m_5448_();
        if (target == null) {
            return;
        }
        if (target.m_6084_() && !target.m_213877_()) {
            if (recruit.f_19797_ % ENEMY_RECHECK_INTERVAL != 0) {
                return;
            }
            if (FactionTargeting.isCombatTarget(recruit, target)) {
                return;
            }
        }
        recruit.m_6710_(null);
    }

    /**
     * Ends a retreat once the recruit is fit again, or when its start stamp is missing, lies in
     * the future, or is older than the maximum retreat time.
     */
    public static void healStaleRetreat(AbstractRecruitEntity recruit, long now) {
        if (!isRetreating(recruit)) {
            return;
        }
        boolean fit = FoodRetreat.isFitToReturn(recruit);
        long started = FoodRetreat.startedAt(recruit);
        boolean expired = started <= 0L
                || started > now
                || now - started > VRConfig.COMMON.FOOD_RETREAT_MAX_TICKS.get();
        if (!fit && !expired) {
            return;
        }
        FoodRetreat.end(recruit, now, fit);
        FoodMovementLock.clear(recruit);
        FoodShelter.end(recruit, null);
    }

    public static boolean isNoRetreat(AbstractRecruitEntity recruit) {
        return recruit != null && recruit.getPersistentData().m_128471_(NO_RETREAT);
    }

    public static void setNoRetreat(AbstractRecruitEntity recruit, boolean value) {
        if (recruit == null) {
            return;
        }
        recruit.getPersistentData().m_128379_(NO_RETREAT, value);
    }

    /**
     * Whether the recruit is carrying anything worth eating. The answer is cached for
     * {@link #FOOD_SCAN_TICKS} ticks; {@link #invalidateFoodCache} forces a fresh scan.
     */
    public static boolean hasFood(AbstractRecruitEntity recruit, long now) {
        CompoundTag data = recruit.getPersistentData();
        long last = data.m_128454_(FOOD_CACHE_AT);
        if (last != 0L && now - last < FOOD_SCAN_TICKS && now >= last) {
            return data.m_128471_(FOOD_CACHE);
        }
        boolean found = scanForFood(recruit) != null;
        data.m_128356_(FOOD_CACHE_AT, now);
        data.m_128379_(FOOD_CACHE, found);
        return found;
    }

    /** Forces the next {@link #hasFood} to re-scan. Call when the inventory has just changed. */
    public static void invalidateFoodCache(AbstractRecruitEntity recruit) {
        if (recruit != null) {
            recruit.getPersistentData().m_128356_(FOOD_CACHE_AT, 0L);
        }
    }

    public static ItemStack scanForFood(AbstractRecruitEntity recruit) {
        SimpleContainer inventory = recruit.getInventory();
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (!stack.m_41619_() && recruit.canEatItemStack(stack)) {
                return stack;
            }
        }
        return null;
    }

    /** Total edible items across the pack. */
    public static int countFood(AbstractRecruitEntity recruit) {
        SimpleContainer inventory = recruit.getInventory();
        int total = 0;
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (!stack.m_41619_() && recruit.canEatItemStack(stack)) {
                total += stack.m_41613_();
            }
        }
        return total;
    }

    /**
     * Remembers a teleport destination to be carried out once the food retreat ends. A later
     * call replaces it.
     */
    public static void deferTeleport(AbstractRecruitEntity recruit, double x, double y, double z) {
        if (recruit == null) {
            return;
        }
        CompoundTag data = recruit.getPersistentData();
        data.m_128379_(DEFERRED, true);
        data.m_128347_(DEFERRED_X, x);
        data.m_128347_(DEFERRED_Y, y);
        data.m_128347_(DEFERRED_Z, z);
    }

    public static boolean hasDeferred(AbstractRecruitEntity recruit) {
        return recruit != null && recruit.getPersistentData().m_128471_(DEFERRED);
    }

    /** Carries the deferred teleport out now; no-op when nothing is waiting. */
    public static void runDeferred(AbstractRecruitEntity recruit) {
        if (recruit == null) {
            return;
        }
        CompoundTag data = recruit.getPersistentData();
        if (!data.m_128471_(DEFERRED)) {
            return;
        }
        double x = data.m_128459_(DEFERRED_X);
        double y = data.m_128459_(DEFERRED_Y);
        double z = data.m_128459_(DEFERRED_Z);
        clearDeferred(recruit);
        if (recruit.m_9236_() instanceof ServerLevel level) {
            VRTeleport.hardTeleport(level, recruit, x, y, z);
        }
    }

    public static void clearDeferred(AbstractRecruitEntity recruit) {
        if (recruit == null) {
            return;
        }
        CompoundTag data = recruit.getPersistentData();
        data.m_128379_(DEFERRED, false);
        data.m_128473_(DEFERRED_X);
        data.m_128473_(DEFERRED_Y);
        data.m_128473_(DEFERRED_Z);
    }

    /**
     * Best guess at what the recruit is fleeing: his live target, or else whoever hurt him
     * within the last 200 ticks.
     */
    public static LivingEntity threatOf(AbstractRecruitEntity recruit) {
        LivingEntity target = recruit.m_5448_();
        if (target != null && target.m_6084_()) {
            return target;
        }
        // No live target: fall back to a recent attacker that is still alive.
        LivingEntity last = recruit.m_21188_();
        if (last != null && last.m_6084_()
                && recruit.m_21213_() > 0
                && recruit.f_19797_ - recruit.m_21213_() < 200) {
            return last;
        }
        return null;
    }

    /**
     * Whether this is a safe place to take a bite: no threat within retreat distance and a
     * fresh cover mark.
     */
    public static boolean isClearToEat(AbstractRecruitEntity recruit) {
        LivingEntity threat = threatOf(recruit);
        if (threat != null && recruit.m_20270_(threat) < VRConfig.COMMON.FOOD_RETREAT_DISTANCE.get()) {
            return false;
        }
        return isCovered(recruit, recruit.m_9236_().m_46467_());
    }

    /** Remembers that the recruit was just sent toward his home village. */
    public static void markHeadingHome(AbstractRecruitEntity recruit, long now) {
        recruit.getPersistentData().m_128356_(HOME_AT, now);
    }

    /** Whether the heading-home mark was set within the last {@link #HOME_MEMORY_TICKS} ticks. */
    public static boolean isHeadingHome(AbstractRecruitEntity recruit, long now) {
        long at = recruit.getPersistentData().m_128454_(HOME_AT);
        return at > 0L && now >= at && now - at <= HOME_MEMORY_TICKS;
    }

    /** Remembers that the recruit has just found cover. */
    public static void markCovered(AbstractRecruitEntity recruit, long now) {
        recruit.getPersistentData().m_128356_(COVERED_AT, now);
    }

    /** Whether the cover mark was set within the last {@link #COVER_MEMORY_TICKS} ticks. */
    public static boolean isCovered(AbstractRecruitEntity recruit, long now) {
        long at = recruit.getPersistentData().m_128454_(COVERED_AT);
        return at > 0L && now >= at && now - at <= COVER_MEMORY_TICKS;
    }

    /**
     * The health below which the recruit withdraws: a fraction of his maximum health, capped by
     * {@code FOOD_RETREAT_HEALTH_CAP} (or {@code FOOD_RETREAT_HEALTH_CAP_TOUGH} when his maximum
     * health exceeds {@code FOOD_RETREAT_TOUGH_MAX_HEALTH}).
     */
    public static float withdrawThreshold(AbstractRecruitEntity recruit) {
        float max = recruit.m_21233_();
        if (max <= 0.0F) {
            return 0.0F;
        }
        float byFraction = (float) (max * VRConfig.COMMON.FOOD_RETREAT_HEALTH.get());
        double cap = max > VRConfig.COMMON.FOOD_RETREAT_TOUGH_MAX_HEALTH.get()
                ? VRConfig.COMMON.FOOD_RETREAT_HEALTH_CAP_TOUGH.get()
                : VRConfig.COMMON.FOOD_RETREAT_HEALTH_CAP.get();
        return (float) Math.min(byFraction, cap);
    }

    /**
     * Whether this recruit should withdraw to eat right now. Never for a no-retreat recruit.
     * With commands enabled, a recruit at or below the panic line always goes, and an
     * ordered-out recruit at or below the rotate line goes once his retry delay has passed and
     * he has food. Otherwise he goes at or below {@link #withdrawThreshold}, after the retry
     * delay, when he has food.
     */
    public static boolean shouldWithdraw(AbstractRecruitEntity recruit, long now) {
        if (!VRConfig.COMMON.FOOD_RETREAT_ENABLED.get()) {
            return false;
        }
        if (!RecruitFoodData.applies(recruit)) {
            return false;
        }
        if (isNoRetreat(recruit)) {
            return false;
        }
        if (VRConfig.COMMON.COMMAND_ENABLED.get()) {
            float max = recruit.m_21233_();
            double frac = max <= 0.0F ? 1.0D : recruit.m_21223_() / max;
            if (frac <= VRConfig.COMMON.COMMAND_PANIC_HEALTH.get()) {
                return true;
            }
            if (recruit.getPersistentData().m_128471_(ORDERED_OUT)
                    && frac <= VRConfig.COMMON.COMMAND_ROTATE_HEALTH.get()) {
                long orderRetry = recruit.getPersistentData().m_128454_(RETRY_AT);
                return now >= orderRetry && hasFood(recruit, now);
            }
        }
        if (recruit.m_21223_() > withdrawThreshold(recruit)) {
            return false;
        }
        long retryAt = recruit.getPersistentData().m_128454_(RETRY_AT);
        if (now < retryAt) {
            return false;
        }
        return hasFood(recruit, now);
    }

    /** Tags the recruit as ordered out to eat. */
    public static void orderOut(AbstractRecruitEntity recruit) {
        if (recruit != null) {
            recruit.getPersistentData().m_128379_(ORDERED_OUT, true);
        }
    }

    public static void clearOrderOut(AbstractRecruitEntity recruit) {
        if (recruit != null) {
            recruit.getPersistentData().m_128473_(ORDERED_OUT);
        }
    }

    public static boolean isOrderedOut(AbstractRecruitEntity recruit) {
        return recruit != null && recruit.getPersistentData().m_128471_(ORDERED_OUT);
    }

    /** True once health is back to the configured return fraction of maximum health. */
    public static boolean isFitToReturn(AbstractRecruitEntity recruit) {
        float max = recruit.m_21233_();
        if (max <= 0.0F) {
            return true;
        }
        return recruit.m_21223_() >= max * VRConfig.COMMON.FOOD_RETREAT_RETURN_HEALTH.get();
    }
}
