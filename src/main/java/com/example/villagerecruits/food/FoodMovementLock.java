package com.example.villagerecruits.food;

import com.example.villagerecruits.config.VRConfig;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

/**
 * Slows or roots a recruit in place through a MULTIPLY_TOTAL modifier on
 * {@link Attributes#f_22279_}.
 *
 * <ul>
 *   <li>EATING: a recruit using a food item holds still.</li>
 *   <li>FLEEING: a recruit retreating (or, if enabled, running away for any
 *       reason) longer than {@code FOOD_RETREAT_SLOW_AFTER} is slowed by
 *       {@code FOOD_RETREAT_SLOW_FACTOR}.</li>
 *   <li>ROOTED ({@link #root} / {@link #clear}): held still for as long as
 *       {@link FoodShelter#inShelter} says it is sheltered.</li>
 * </ul>
 *
 * <p>When the recruit is riding a living mount, the mount is slowed instead.
 */
public final class FoodMovementLock {

    private FoodMovementLock() {
    }

    /** Fixed id, so the modifier can be found and removed again. */
    private static final UUID LOCK_ID = UUID.fromString("6b1f2c7e-4a3d-4f18-9c60-2e7d5a8b1f04");
    private static final String LOCK_NAME = "VR food movement lock";

    /** Mount last given the lock for each riding recruit. */
    private static final Map<AbstractRecruitEntity, LivingEntity> LOCKED_MOUNT = new WeakHashMap<>();

    private static final String STATE = "VR_FoodSpeedLock";
    private static final int NONE = 0;
    private static final int EATING = 1;
    private static final int FLEEING = 2;
    private static final int ROOTED = 3;

    /** Game time at which the recruit started running away. */
    private static final String FLIGHT_SINCE = "VR_FlightSince";

    /** Persistent-data flag marking a panicked recruit. */
    private static final String TAG_PANICKED = "VR_Panicked";

    /** Apply or clear the lock to match the recruit's current state. */
    public static void update(AbstractRecruitEntity recruit, long now) {
        int want = wanted(recruit, now);
        CompoundTag data = recruit.getPersistentData();
        int have = data.m_128451_(STATE);
        if (want == have) {
            return;
        }
        data.m_128405_(STATE, want);
        apply(recruit, factorFor(want));
    }

    /** Which lock state the recruit should be in right now. */
    private static int wanted(AbstractRecruitEntity recruit, long now) {
        if (recruit.getPersistentData().m_128451_(STATE) == ROOTED
                && FoodShelter.inShelter(recruit)) {
            return ROOTED;
        }
        if (isEating(recruit)) {
            return EATING;
        }
        long after = VRConfig.COMMON.FOOD_RETREAT_SLOW_AFTER.get();
        if (FoodRetreat.isRetreating(recruit)) {
            return now - FoodRetreat.startedAt(recruit) >= after ? FLEEING : NONE;
        }
        if (VRConfig.COMMON.FOOD_SLOW_ALL_FLIGHT.get()) {
            CompoundTag data = recruit.getPersistentData();
            if (isRunningAway(recruit)) {
                long since = data.m_128454_(FLIGHT_SINCE);
                if (since <= 0L || since > now) {  // 0 = not yet running; later than now = stale value
                    data.m_128356_(FLIGHT_SINCE, now);
                    since = now;
                }
                return now - since >= after ? FLEEING : NONE;
            } else if (data.m_128454_(FLIGHT_SINCE) != 0L) {
                data.m_128356_(FLIGHT_SINCE, 0L);
            }
        }
        return NONE;
    }

    /** Fleeing, or flagged as panicked in its persistent data. */
    private static boolean isRunningAway(AbstractRecruitEntity recruit) {
        if (recruit.getFleeing()) {
            return true;
        }
        return recruit.getPersistentData().m_128471_(TAG_PANICKED);
    }

    /** The modifier amount for a state: -1 is a full stop, 0 is no modifier. */
    private static double factorFor(int state) {
        return switch (state) {
            case EATING, ROOTED -> -1.0;
            case FLEEING -> {
                double keep = VRConfig.COMMON.FOOD_RETREAT_SLOW_FACTOR.get();
                yield -Math.max(0.0D, Math.min(1.0D, 1.0D - keep));
            }
            default -> 0.0D;
        };
    }

    /** Actively consuming a held food item. */
    private static boolean isEating(AbstractRecruitEntity recruit) {
        if (!recruit.m_6117_()) {
            return false;
        }
        ItemStack using = recruit.m_21211_();
        return !using.m_41619_() && using.m_41614_();
    }

    private static void apply(AbstractRecruitEntity recruit, double factor) {
        // While riding, the mount's speed is what moves the recruit.
        LivingEntity body = recruit.m_20202_() instanceof LivingEntity mount
                ? mount : recruit;
        LivingEntity former = body != recruit
                ? LOCKED_MOUNT.put(recruit, body) : LOCKED_MOUNT.remove(recruit);
        if (former != null && former != body) {
            set(former, 0.0D);
        }
        set(body, factor);
        if (body != recruit) {
            set(recruit, 0.0D);
        }
    }

    private static void set(LivingEntity body, double factor) {
        AttributeInstance attr = body.m_21051_(Attributes.f_22279_);
        if (attr == null) {
            return;
        }
        AttributeModifier existing = attr.m_22111_(LOCK_ID);
        if (factor == 0.0D) {
            if (existing != null) {
                attr.m_22120_(LOCK_ID);
            }
            return;
        }
        if (existing != null) {
            if (existing.m_22218_() == factor) {
                return;
            }
            attr.m_22120_(LOCK_ID);
        }
        attr.m_22118_(new AttributeModifier(LOCK_ID, LOCK_NAME, factor,
                AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    /** Root for as long as the recruit is sheltered. */
    public static void root(AbstractRecruitEntity recruit) {
        CompoundTag data = recruit.getPersistentData();
        if (data.m_128451_(STATE) == ROOTED) {
            return;
        }
        data.m_128405_(STATE, ROOTED);
        apply(recruit, -1.0);
    }

    /** Drop any lock. Idempotent. */
    public static void clear(AbstractRecruitEntity recruit) {
        if (recruit.getPersistentData().m_128451_(STATE) == NONE) {
            return;
        }
        recruit.getPersistentData().m_128405_(STATE, NONE);
        apply(recruit, 0.0D);
    }
}
