package com.example.villagerecruits.climb;

import com.example.villagerecruits.config.VRConfig;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

/**
 * Fall immunity around a climb: none of the fall counts while the recruit is on the wall, and the
 * immunity lingers {@code climbFallImmunitySeconds} after it gets off, so it can drop off the top.
 * Being hit during the climb revokes the lingering grace for that climb.
 */
public final class RecruitClimbFallImmunity {
    private RecruitClimbFallImmunity() {}

    private static final String TAG_WAS_CLIMBING = "VR_ClimbWas";
    private static final String TAG_HURT_AT_START = "VR_ClimbHurtMark";
    private static final String TAG_REVOKED = "VR_ClimbGraceRevoked";
    private static final String TAG_UNTIL = "VR_ClimbFallImmuneUntil";

    public static void tick(AbstractRecruitEntity recruit) {
        if (recruit == null || !(recruit.m_9236_() instanceof ServerLevel level)) return;
        int seconds;
        try { seconds = VRConfig.COMMON.CLIMB_FALL_IMMUNITY_SECONDS.get(); } catch (Throwable notLoaded) { return; }
        CompoundTag pd = recruit.getPersistentData();
        long now = level.m_46467_();
        boolean climbing = RecruitClimbManager.isClimbing(recruit);
        boolean was = pd.m_128471_(TAG_WAS_CLIMBING);

        if (climbing) {
            if (!was) {
                pd.m_128379_(TAG_WAS_CLIMBING, true);
                pd.m_128405_(TAG_HURT_AT_START, recruit.m_21213_());
                pd.m_128473_(TAG_REVOKED);
            } else if (recruit.m_21213_() != pd.m_128451_(TAG_HURT_AT_START)) {
                pd.m_128379_(TAG_REVOKED, true);
            }
            if (seconds > 0) recruit.f_19789_ = 0.0F;
            return;
        }
        if (was) {
            pd.m_128473_(TAG_WAS_CLIMBING);
            pd.m_128473_(TAG_HURT_AT_START);
            boolean revoked = pd.m_128471_(TAG_REVOKED);
            pd.m_128473_(TAG_REVOKED);
            if (seconds > 0 && !revoked) pd.m_128356_(TAG_UNTIL, now + seconds * 20L);
        }
        if (pd.m_128441_(TAG_UNTIL)) {
            if (now < pd.m_128454_(TAG_UNTIL)) recruit.f_19789_ = 0.0F;
            else pd.m_128473_(TAG_UNTIL);
        }
    }
}
