/*
 * Copies active effects, health and a few other values from one recruit onto another, doing
 * nothing if either is null.
 */
package com.example.villagerecruits.npcgroups;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.world.effect.MobEffectInstance;

public final class RecruitConversionState {

    private RecruitConversionState() {
    }

    public static void copyCombatState(AbstractRecruitEntity from, AbstractRecruitEntity to) {
        if (from == null || to == null) return;
        // Failures here are swallowed so the effect copy and later steps still run.
        try {
            to.m_21204_().m_22168_(from.m_21204_().m_22180_());
        } catch (Throwable ignored) {}
        try {
            for (MobEffectInstance effect : from.m_21220_()) {
                to.m_7292_(new MobEffectInstance(effect));
            }
        } catch (Throwable ignored) {}
        to.m_7911_(from.m_6103_());
        // Health is capped at the receiver's maximum: 30 copied onto a maximum of 20 gives 20.
        to.m_21153_(Math.min(to.m_21233_(), from.m_21223_()));
        to.m_20340_(from.m_20151_());
    }
}
