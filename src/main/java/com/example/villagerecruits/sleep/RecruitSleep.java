package com.example.villagerecruits.sleep;

import com.example.villagerecruits.entities.ai.VRCombatant;
import com.example.villagerecruits.events.AttackGoalEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

/**
 * The sleep state of one recruit, kept in its persistent data: bedding down (walking to an assigned
 * bed, since {@code VR_BeddingAt}) and asleep (lying in it). The bed is stored as its head block; the
 * bed-walk goal and the attack-centre tags point the recruit at it while he walks.
 */
public final class RecruitSleep {

    private RecruitSleep() {}

    private static final String TAG_ASLEEP = "VR_Asleep";
    private static final String TAG_BED_X = "VR_BedX";
    private static final String TAG_BED_Y = "VR_BedY";
    private static final String TAG_BED_Z = "VR_BedZ";
    private static final String TAG_BEDDING_AT = "VR_BeddingAt";

    public static boolean isAsleep(AbstractRecruitEntity recruit) {
        return recruit != null && recruit.getPersistentData().m_128471_(TAG_ASLEEP);
    }

    public static boolean isBeddingDown(AbstractRecruitEntity recruit) {
        return recruit != null && recruit.getPersistentData().m_128471_(VRCombatant.TAG_BEDDING);
    }

    /** Walking to bed or asleep: either way off duty for the night. */
    public static boolean isTurningIn(Entity e) {
        if (e == null) return false;
        CompoundTag pd = e.getPersistentData();
        return pd.m_128471_(TAG_ASLEEP) || pd.m_128471_(VRCombatant.TAG_BEDDING);
    }

    /** The bed (head block) assigned to the recruit, or null. */
    public static BlockPos bedOf(AbstractRecruitEntity recruit) {
        if (recruit == null) return null;
        CompoundTag pd = recruit.getPersistentData();
        if (!pd.m_128441_(TAG_BED_Y)) return null;
        return new BlockPos(pd.m_128451_(TAG_BED_X), pd.m_128451_(TAG_BED_Y), pd.m_128451_(TAG_BED_Z));
    }

    /** Any bed block at this position. */
    public static boolean isBed(ServerLevel level, BlockPos pos) {
        return level != null && pos != null && level.m_8055_(pos).m_204336_(BlockTags.f_13038_);
    }

    /** A bed stands at this bed's head position. */
    public static boolean isBedAt(ServerLevel level, BlockPos head) {
        return headOf(level, head) != null;
    }

    /** The head of the bed found at {@code raw} (the bed's home point sits on its head), or null if no bed is there. */
    public static BlockPos headOf(ServerLevel level, BlockPos raw) {
        return isBed(level, raw) ? raw : null;
    }

    /** A bed nobody lies in. */
    public static boolean isFreeBed(ServerLevel level, BlockPos bed) {
        if (!isBed(level, bed)) return false;
        for (LivingEntity e : level.m_6443_(LivingEntity.class, new AABB(bed).m_82400_(2.0), LivingEntity::m_5803_)) {
            if (bed.equals(e.m_21257_().orElse(null))) return false;
        }
        return true;
    }

    /** Sends the recruit walking to {@code bed}, from {@code now}. */
    public static void sendToBed(ServerLevel level, AbstractRecruitEntity recruit, BlockPos bed, long now) {
        if (recruit == null || bed == null) return;
        CompoundTag pd = recruit.getPersistentData();
        pd.m_128405_(TAG_BED_X, bed.m_123341_());
        pd.m_128405_(TAG_BED_Y, bed.m_123342_());
        pd.m_128405_(TAG_BED_Z, bed.m_123343_());
        pd.m_128379_(VRCombatant.TAG_BEDDING, true);
        pd.m_128356_(TAG_BEDDING_AT, now);
        pd.m_128473_(TAG_ASLEEP);
        // The walk aims at the bed.
        if (!pd.m_128471_(VRCombatant.TAG_ATTACKER)) {
            pd.m_128405_("VR_AttackCX", bed.m_123341_());
            pd.m_128405_("VR_AttackCY", bed.m_123342_());
            pd.m_128405_("VR_AttackCZ", bed.m_123343_());
        }
        recruit.m_21573_().m_26573_();
        AttackGoalEvents.ensureBedGoals(recruit);
    }

    /** The recruit lies down in {@code bed} and is asleep. */
    public static void lieDown(ServerLevel level, AbstractRecruitEntity recruit, BlockPos bed) {
        if (recruit == null || bed == null) return;
        CompoundTag pd = recruit.getPersistentData();
        pd.m_128473_(VRCombatant.TAG_BEDDING);
        pd.m_128473_(TAG_BEDDING_AT);
        pd.m_128379_(TAG_ASLEEP, true);
        recruit.m_21573_().m_26573_();
        recruit.m_5802_(bed);
        AttackGoalEvents.removeBedGoals(recruit);
        clearAim(recruit);
    }

    /** Gives up the bed walk: the recruit is free again. */
    public static void cancelBed(AbstractRecruitEntity recruit) {
        if (recruit == null) return;
        clear(recruit);
        recruit.m_21573_().m_26573_();
    }

    /** Wakes the entity out of this sleep: asleep or walking to bed, it is back on duty. */
    public static void wake(Entity e) {
        if (e == null || !isTurningIn(e) && !e.getPersistentData().m_128441_(TAG_BED_Y)) return;
        boolean wasAsleep = e.getPersistentData().m_128471_(TAG_ASLEEP);
        if (e instanceof AbstractRecruitEntity recruit) {
            clear(recruit);
        } else {
            CompoundTag pd = e.getPersistentData();
            for (String k : new String[]{TAG_ASLEEP, VRCombatant.TAG_BEDDING, TAG_BEDDING_AT, TAG_BED_X, TAG_BED_Y, TAG_BED_Z}) pd.m_128473_(k);
        }
        if (wasAsleep && e instanceof LivingEntity living && living.m_5803_()) living.m_5796_();
    }

    /** Gets a (villager) sleeper out of its bed. */
    public static void evict(LivingEntity sleeper) {
        if (sleeper != null && sleeper.m_5803_()) sleeper.m_5796_();
    }

    private static void clear(AbstractRecruitEntity recruit) {
        CompoundTag pd = recruit.getPersistentData();
        boolean wasBedding = pd.m_128471_(VRCombatant.TAG_BEDDING);
        for (String k : new String[]{TAG_ASLEEP, VRCombatant.TAG_BEDDING, TAG_BEDDING_AT, TAG_BED_X, TAG_BED_Y, TAG_BED_Z}) pd.m_128473_(k);
        AttackGoalEvents.removeBedGoals(recruit);
        if (wasBedding) clearAim(recruit);
    }

    /** Drops the bed as walking aim; an attacker's real attack centre is left alone. */
    private static void clearAim(AbstractRecruitEntity recruit) {
        CompoundTag pd = recruit.getPersistentData();
        if (pd.m_128471_(VRCombatant.TAG_ATTACKER)) return;
        pd.m_128473_("VR_AttackCX");
        pd.m_128473_("VR_AttackCY");
        pd.m_128473_("VR_AttackCZ");
    }
}
