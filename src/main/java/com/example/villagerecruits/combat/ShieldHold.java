/*
 * Keeps a recruit's off-hand shield raised for a configured tail after it last blocked on its own,
 * so blocking does not drop the moment it stops. The server tick handler stamps the time while the
 * recruit blocks by itself. Once that stops, it restarts off-hand use and flags the hold as
 * forced. A forced hold is released when the tail runs out or the recruit wants to eat. A one-time
 * sweep per recruit clears stored hold state before any of this runs.
 */
package com.example.villagerecruits.combat;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.food.FoodRetreat;
import com.example.villagerecruits.food.RecruitFoodData;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.ToolActions;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "village_recruits")
public final class ShieldHold {

    private static final String HELD = "VR_ShieldHeldAt";
    /**
     * Set only while this class started the current off-hand use, so only such holds are timed out
     * and released here.
     */
    private static final String FORCED = "VR_ShieldHeldByUs";

    /**
     * Stamping only every fourth tick can leave the stamp up to three ticks before the true last
     * block, so a hold can end that much sooner.
     */
    private static final int STAMP_INTERVAL = 4;

    private static final int SWEEP = 2;
    /**
     * Recruits whose stored marker is below SWEEP get the reset once.
     */
    private static final String SWEPT = "VR_ShieldHoldSwept";

    private ShieldHold() {}

    @SubscribeEvent
    public static void onTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof AbstractRecruitEntity recruit)) return;
        if (recruit.m_9236_().m_5776_()) return;

        int tail = VRConfig.COMMON.SHIELD_HOLD_TICKS.get();
        if (tail <= 0) return;

        long now = recruit.m_9236_().m_46467_();
        CompoundTag data = recruit.getPersistentData();

        // one-time reset of stored hold state for this recruit
        if (data.m_128451_(SWEPT) < SWEEP) {
            data.m_128405_(SWEPT, SWEEP);
            data.m_128473_(HELD);
            data.m_128473_(FORCED);
            if (recruit.m_21254_()) recruit.m_5810_();
            // Returning here means holds are handled only from the next tick, after state is
            // clean.
            return;
        }

        // The second branch keeps a forced off-hand shield use on this path even on ticks where
        // the blocking check is false.
        if (recruit.m_21254_() || (recruit.m_6117_() && data.m_128471_(FORCED)
                && recruit.m_7655_() == InteractionHand.OFF_HAND && holdsShield(recruit))) {
            if (!data.m_128471_(FORCED)) {
                if (recruit.f_19797_ % STAMP_INTERVAL == 0) data.m_128356_(HELD, now);
                return;
            }

            // With a tail of 20 and a stamp of 1000, a forced hold is released at tick 1021.
            if (needsToEat(recruit) || now - data.m_128454_(HELD) > tail) {
                release(recruit, data);
            }
            return;
        }

        // Nothing forced is in use any more, so the flag is dropped before deciding on a new hold.
        data.m_128473_(FORCED);

        long held = data.m_128454_(HELD);
        // Starts a hold only within the tail after the last natural block. A missing stamp reads
        // as 0 and is skipped.
        if (held <= 0 || now - held > tail) return;

        // Each refusal clears the stamp, so no hold is retried later in the same window.
        if (recruit.m_6117_() || !holdsShield(recruit)) { data.m_128473_(HELD); return; }
        if (FoodRetreat.isRetreating(recruit)) { data.m_128473_(HELD); return; }
        if (needsToEat(recruit)) { data.m_128473_(HELD); return; }

        data.m_128379_(FORCED, true);
        recruit.m_6672_(InteractionHand.OFF_HAND);
    }

    private static void release(AbstractRecruitEntity recruit, CompoundTag data) {
        data.m_128473_(FORCED);
        data.m_128473_(HELD);
        recruit.m_5810_();
    }

    private static boolean needsToEat(AbstractRecruitEntity recruit) {
        return RecruitFoodData.applies(recruit) && RecruitFoodData.wantsToEat(recruit);
    }

    /**
     * Any off-hand item that reports the shield-block action counts, not only vanilla shields.
     */
    private static boolean holdsShield(LivingEntity entity) {
        ItemStack off = entity.m_21206_();
        return !off.m_41619_() && off.m_41720_()
                .canPerformAction(off, ToolActions.SHIELD_BLOCK);
    }
}
