package com.example.villagerecruits.npcgroups;

import com.example.villagerecruits.config.VRConfig;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/**
 * Water speed: a recruit actively swimming (in water, with a path to follow) has its horizontal
 * speed multiplied by {@code waterSpeedMultiplier}, capped at its land-walk pace.
 * Disable with {@code waterSpeedEnabled}.
 */
public final class RecruitWaterSpeed {

    private RecruitWaterSpeed() {
    }

    public static void tick(ServerLevel level, AbstractRecruitEntity recruit) {
        if (!VRConfig.COMMON.WATER_SPEED_ENABLED.get()) return;
        if (recruit.m_21224_() || !recruit.m_20069_()) return;
        if (recruit.m_21573_().m_26571_()) return;            // not swimming anywhere

        double mult = VRConfig.COMMON.WATER_SPEED_MULTIPLIER.get();
        if (mult <= 1.0) return;
        Vec3 v = recruit.m_20184_();
        double horiz = Math.sqrt(v.f_82479_ * v.f_82479_ + v.f_82481_ * v.f_82481_);
        if (horiz < 1.0E-4) return;

        double cap = recruit.m_21133_(Attributes.f_22279_);   // land-walk pace
        double boosted = Math.min(horiz * mult, Math.max(cap, horiz));
        double k = boosted / horiz;
        recruit.m_20256_(v.m_82542_(k, 1.0, k));
    }
}
