package com.example.villagerecruits.command;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.food.FoodRetreat;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

/**
 * Morale of village soldiers: when a hurt soldier rotates out of the line,
 * panics, stands off or retreats as a commander, and when he breaks because
 * the fight is lost. The thresholds come from {@link VRConfig}.
 */
public final class Morale {

    /** Set on a soldier who was ordered out of the line (rotation). */
    public static final String TAG_ROTATED = "VR_Rotated";
    /** Set on a soldier who broke and left the line on his own. */
    public static final String TAG_PANICKED = "VR_Panicked";
    /** Game time at which the soldier left the line. */
    private static final String TAG_OUT_SINCE = "VR_OutSince";
    /** Earliest game time at which a refused rotation is tried again. */
    private static final String TAG_ROTATE_RETRY = "VR_RotateRetry";

    /** How long after leaving the line a soldier still counts as on his way out. */
    private static final long PICKUP_GRACE_TICKS = 60L;

    private Morale() {}

    /** A village soldier: not one of the non-soldier recruits, owned by nobody
     *  or by the village's fake owner, and not in a group. */
    public static boolean isVillageSoldier(AbstractRecruitEntity r) {
        if (r == null) return false;
        if (com.example.villagerecruits.npcgroups.VillageNPCGroupManager.isNonSoldierRecruit(r)) return false;
        try {
            UUID owner = r.getOwnerUUID();
            if (owner != null && !com.example.villagerecruits.faction.VillageFactionManager.FAKE_OWNER.equals(owner)) return false;
        } catch (Throwable ignored) { return false; }
        try { return !r.getGroupUUID().isPresent(); } catch (Throwable t) { return true; }
    }

    /** Current health as 0..1 of maximum; 1 when there is no soldier or no
     *  maximum to compare against. */
    public static double health(AbstractRecruitEntity r) {
        if (r == null) return 1.0;
        float max = r.m_21233_();
        if (max <= 0f) return 1.0;
        return Math.max(0.0, Math.min(1.0, r.m_21223_() / max));
    }

    /** Is his health at or below the rotation threshold? Whether he may actually
     *  go is {@link #canRotate}. */
    public static boolean wantsRotation(AbstractRecruitEntity r) {
        return health(r) <= VRConfig.COMMON.COMMAND_ROTATE_HEALTH.get();
    }

    /** May he actually rotate out? Not if he may not retreat, does not want to,
     *  was refused too recently, or has no food (see {@link FoodRetreat#hasFood}). */
    public static boolean canRotate(AbstractRecruitEntity r, long now) {
        if (r == null || FoodRetreat.isNoRetreat(r)) return false;
        if (!wantsRotation(r)) return false;
        if (now < r.getPersistentData().m_128454_(TAG_ROTATE_RETRY)) return false;
        return FoodRetreat.hasFood(r, now);
    }

    /** Is this soldier still on his way out of the line: retreating, or
     *  withdrawn no more than {@link #PICKUP_GRACE_TICKS} ago? */
    public static boolean stillOut(AbstractRecruitEntity r, long now) {
        if (r == null) return false;
        if (FoodRetreat.isRetreating(r)) return true;     // he is going, nothing to measure
        long since = r.getPersistentData().m_128454_(TAG_OUT_SINCE);
        return since > 0L && now >= since                 // unset == never withdrawn
                && now - since <= PICKUP_GRACE_TICKS;     // still within the grace window
    }

    /** His rotation was refused: do not ask again for a while. */
    public static void noteRotationRefused(AbstractRecruitEntity r, long now) {
        if (r == null) return;
        r.getPersistentData().m_128356_(TAG_ROTATE_RETRY,
                now + VRConfig.COMMON.COMMAND_ROTATE_RETRY_TICKS.get());
    }

    // ============================ panic =====================================

    /** Has THIS soldier broken — health at or below {@code COMMAND_PANIC_HEALTH}?
     *  Never for a soldier who may not retreat. */
    public static boolean panics(AbstractRecruitEntity r) {
        if (r == null || FoodRetreat.isNoRetreat(r)) return false;
        return health(r) <= VRConfig.COMMON.COMMAND_PANIC_HEALTH.get();
    }

    /** Should a commander this hurt keep out of melee? */
    public static boolean commanderShouldStandOff(AbstractRecruitEntity r) {
        return health(r) <= VRConfig.COMMON.COMMAND_COMMANDER_STANDOFF_HEALTH.get();
    }

    /** Should a commander this hurt retreat? Never for one who may not retreat. */
    public static boolean commanderShouldRetreat(AbstractRecruitEntity r) {
        if (r == null || FoodRetreat.isNoRetreat(r)) return false;
        return health(r) <= VRConfig.COMMON.COMMAND_COMMANDER_RETREAT_HEALTH.get();
    }

    // ============================ break =====================================

    /** Should this soldier break? Only with desertion enabled and for a soldier
     *  who may retreat: when hurt past the break threshold in a lost fight, or
     *  whenever the fight is hopeless. */
    public static boolean breaks(AbstractRecruitEntity r, double ownStrength,
                                 double enemyStrength, double lossFraction) {
        if (r == null || FoodRetreat.isNoRetreat(r)) return false;
        if (!VRConfig.COMMON.COMMAND_DESERTION_ENABLED.get()) return false;
        if (health(r) <= VRConfig.COMMON.COMMAND_BREAK_HEALTH.get()
                && fightIsLost(ownStrength, enemyStrength, lossFraction)) return true;
        // a rout does not wait for the wounded
        return isHopeless(ownStrength, enemyStrength, lossFraction);
    }

    /** Is the fight hopeless for any soldier: losses past the rout fraction, or
     *  losses past the break fraction while own strength is under the rout ratio
     *  of the enemy's? */
    public static boolean isHopeless(double ownStrength, double enemyStrength,
                                     double lossFraction) {
        // enough losses alone are a rout
        if (lossFraction >= VRConfig.COMMON.COMMAND_ROUT_LOSS_FRACTION.get()) return true;
        double ratio = VRConfig.COMMON.COMMAND_ROUT_STRENGTH_RATIO.get();
        if (ratio <= 0.0) return false;                 // rout by ratio disabled
        if (lossFraction < VRConfig.COMMON.COMMAND_BREAK_LOSS_FRACTION.get())
            return false;                               // not enough losses yet
        if (enemyStrength <= 0.0) return false;         // no enemy strength to compare against
        return ownStrength / enemyStrength < ratio;
    }

    /** Is the fight lost: losses past the break fraction, or own strength under
     *  the break ratio of the enemy's? */
    public static boolean fightIsLost(double ownStrength, double enemyStrength,
                                      double lossFraction) {
        if (lossFraction >= VRConfig.COMMON.COMMAND_BREAK_LOSS_FRACTION.get()) return true;
        if (enemyStrength <= 0.0) return false;         // nothing left to break against
        return ownStrength / enemyStrength < VRConfig.COMMON.COMMAND_BREAK_STRENGTH_RATIO.get();
    }

    // ============================ line ======================================

    /** Take him out of the line, ordered out (rotation) or on his own (panic),
     *  and note when he left. */
    public static void withdraw(ServerLevel level, AbstractRecruitEntity r, boolean ordered) {
        if (r == null) return;
        if (ordered) FoodRetreat.orderOut(r);
        r.getPersistentData().m_128379_(ordered ? TAG_ROTATED : TAG_PANICKED, true);
        r.getPersistentData().m_128356_(TAG_OUT_SINCE, level != null
                ? level.m_46467_() : r.m_9236_().m_46467_());
    }

    /** Put him back in the line: clear the withdrawal marks and any order out. */
    public static void rejoin(AbstractRecruitEntity r) {
        if (r == null) return;
        r.getPersistentData().m_128473_(TAG_ROTATED);
        r.getPersistentData().m_128473_(TAG_PANICKED);
        r.getPersistentData().m_128473_(TAG_OUT_SINCE);
        FoodRetreat.clearOrderOut(r);
    }

    /** Is he out of the line: retreating, rotated or panicked? */
    public static boolean isOutOfLine(AbstractRecruitEntity r) {
        if (r == null) return false;
        return FoodRetreat.isRetreating(r) || r.getPersistentData().m_128471_(TAG_ROTATED)
                || r.getPersistentData().m_128471_(TAG_PANICKED);
    }
}
