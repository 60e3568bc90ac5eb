package com.example.villagerecruits.food;

import com.example.villagerecruits.combat.ShieldFacing;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ToolActions;

/**
 * The shield-guard shelter. A recruit carrying a shield can stand by a wounded ally, shield raised
 * towards the shooters.
 *
 * A shelter is stored on the guard as {@code VR_ShelterFor -> wounded UUID} (plus the start time), and on the
 * wounded as the mirror {@code VR_ShelteredBy -> guard UUID}. {@link #end} clears both sides.
 */
public final class FoodShelter
{
    private static final String PROTEGE = "VR_ShelterFor";
    private static final String SINCE   = "VR_ShelterSince";
    private static final String GUARD   = "VR_ShelteredBy";

    /** Distance of the shelter spot from the guard, on the side away from the shooters. */
    private static final double BEHIND = 1.4D;

    private FoodShelter() {}

    // ------------------------------------------------------------ finding a guard

    /**
     * Nearest recruit able to take the shelter for {@code wounded}: alive, carrying a shield, not retreating,
     * health above its withdraw threshold, not an enemy, and not already guarding someone else. null when
     * nobody qualifies, or when the nearest one cannot see the shooters.
     */
    public static AbstractRecruitEntity findGuard(ServerLevel level, AbstractRecruitEntity wounded,
                                                  List<LivingEntity> shooters)
    {
        if (!VRConfig.COMMON.FOOD_SHELTER_ENABLED.get()) return null;
        double r = VRConfig.COMMON.FOOD_SHELTER_RANGE.get();
        AABB box = wounded.m_20191_().m_82400_(r);
        AbstractRecruitEntity best = null;
        double bestSq = Double.MAX_VALUE;
        for (AbstractRecruitEntity other : level.m_6443_(AbstractRecruitEntity.class, box,
                o -> o != wounded && o.m_6084_()))
        {
            if (!canGuard(wounded, other)) continue;
            double d = wounded.m_20280_(other);
            if (d < bestSq) { bestSq = d; best = other; }
        }
        // A guard out of sight of the shooters cannot put the shield between them and the wounded.
        if (best != null && !shooters.isEmpty() && FoodCover.outOfSight(level, best.m_20182_(), shooters)) return null;
        return best;
    }

    /** May {@code guard} step in for {@code wounded}. */
    private static boolean canGuard(AbstractRecruitEntity wounded, AbstractRecruitEntity guard)
    {
        if (!holdsShield(guard)) return false;
        if (FoodRetreat.isRetreating(guard)) return false;
        if (guard.m_21223_() <= FoodRetreat.withdrawThreshold(guard)) return false;
        if (FactionTargeting.isEnemy(wounded, guard)) return false;
        CompoundTag tag = guard.getPersistentData();
        // One guard shelters one wounded at a time.
        if (!tag.m_128403_(PROTEGE)) return true;
        return tag.m_128342_(PROTEGE).equals(wounded.m_20148_());
    }

    private static boolean holdsShield(LivingEntity e)
    {
        ItemStack off = e.m_21206_();
        return !off.m_41619_() && off.m_41720_().canPerformAction(off, ToolActions.SHIELD_BLOCK);
    }

    // ------------------------------------------------------------ link + teardown

    public static void begin(AbstractRecruitEntity wounded, AbstractRecruitEntity guard, long now)
    {
        guard.getPersistentData().m_128362_(PROTEGE, wounded.m_20148_());
        guard.getPersistentData().m_128356_(SINCE, now);
        wounded.getPersistentData().m_128362_(GUARD, guard.m_20148_());
    }

    /** Tear the shelter down from either side; a null side is skipped. */
    public static void end(AbstractRecruitEntity wounded, AbstractRecruitEntity guard)
    {
        if (wounded != null) wounded.getPersistentData().m_128473_(GUARD);
        if (guard != null)
        {
            guard.getPersistentData().m_128473_(PROTEGE);
            guard.getPersistentData().m_128473_(SINCE);
            FoodMovementLock.clear(guard);
        }
    }

    public static boolean isGuarding(AbstractRecruitEntity recruit) {
        return recruit != null && recruit.getPersistentData().m_128403_(PROTEGE);
    }

    public static boolean isSheltered(AbstractRecruitEntity recruit) {
        return recruit != null && recruit.getPersistentData().m_128403_(GUARD);
    }

    /** Either side of a shelter. */
    public static boolean inShelter(AbstractRecruitEntity recruit)
    {
        if (recruit == null) return false;
        var tag = recruit.getPersistentData();
        return tag.m_128403_(PROTEGE) || tag.m_128403_(GUARD);
    }

    /** The guard standing over {@code wounded}, if any. Clears a link the guard no longer mirrors. */
    public static AbstractRecruitEntity guardOf(ServerLevel level, AbstractRecruitEntity wounded)
    {
        CompoundTag tag = wounded.getPersistentData();
        if (!tag.m_128403_(GUARD)) return null;
        UUID id = tag.m_128342_(GUARD);
        if (level.m_8791_(id) instanceof AbstractRecruitEntity g && g.m_6084_()
                && g.getPersistentData().m_128403_(PROTEGE)
                && g.getPersistentData().m_128342_(PROTEGE).equals(wounded.m_20148_())) return g;
        tag.m_128473_(GUARD);
        return null;
    }

    public static AbstractRecruitEntity protegeOf(ServerLevel level, AbstractRecruitEntity guard)
    {
        CompoundTag tag = guard.getPersistentData();
        if (!tag.m_128403_(PROTEGE)) return null;
        UUID id = tag.m_128342_(PROTEGE);
        if (level.m_8791_(id) instanceof AbstractRecruitEntity w && w.m_6084_()
                && w.getPersistentData().m_128403_(GUARD)
                && w.getPersistentData().m_128342_(GUARD).equals(guard.m_20148_())) return w;
        return null;
    }

    public static long shelterStartedAt(AbstractRecruitEntity guard) {
        return guard.getPersistentData().m_128454_(SINCE);
    }

    /** Is the shelter still standing? */
    public static boolean stillHolds(ServerLevel level, AbstractRecruitEntity wounded, AbstractRecruitEntity guard,
                                     long now, boolean hurtSinceSheltering)
    {
        if (guard == null || !guard.m_6084_() || !wounded.m_6084_()) return false;
        if (hurtSinceSheltering) return false;
        if (!holdsShield(guard)) return false;
        if (guard.m_21254_() && guard.m_21211_().m_41619_()) return false;
        if (guard.m_21223_() <= FoodRetreat.withdrawThreshold(guard)) return false;
        if (now - guard.getPersistentData().m_128454_(SINCE) >= VRConfig.COMMON.FOOD_SHELTER_MAX_TICKS.get()) return false;

        double breakAt = VRConfig.COMMON.FOOD_SHELTER_BREAK_DISTANCE.get();
        if (breakAt > 0.0D && enemyWithin(level, guard, breakAt)) return false;

        double leash = VRConfig.COMMON.FOOD_SHELTER_RANGE.get() + 4.0D;
        return guard.m_20270_(wounded) <= leash;
    }

    private static boolean enemyWithin(ServerLevel level, AbstractRecruitEntity guard, double r)
    {
        AABB box = guard.m_20191_().m_82400_(r);
        for (LivingEntity e : level.m_6443_(LivingEntity.class, box, o -> o != guard && o.m_6084_()))
            if (FactionTargeting.isEnemy(guard, e)) return true;
        return false;
    }

    // ------------------------------------------------------------ geometry + aiming

    /** The post: {@link #BEHIND} blocks from the guard, on the side away from the shooters' centroid.
     *  With no shooters, along the guard's own look direction. */
    public static Vec3 shelterSpot(AbstractRecruitEntity guard, List<LivingEntity> shooters)
    {
        Vec3 fromThreat;
        if (shooters.isEmpty())
        {
            fromThreat = guard.m_20252_(1.0F);
        }
        else
        {
            Vec3 centroid = Vec3.f_82478_;
            for (LivingEntity s : shooters) centroid = centroid.m_82549_(s.m_20182_());
            centroid = centroid.m_82490_(1.0D / shooters.size());
            fromThreat = guard.m_20182_().m_82546_(centroid);
        }
        // Work in the horizontal plane only.
        double flat = Math.sqrt(fromThreat.f_82479_ * fromThreat.f_82479_ + fromThreat.f_82481_ * fromThreat.f_82481_);
        if (flat < 1.0E-4D) return guard.m_20182_();
        return guard.m_20182_().m_82520_((fromThreat.f_82479_ / flat) * BEHIND, 0.0D, (fromThreat.f_82481_ / flat) * BEHIND);
    }

    /** Stand still, hold the shield up, face the first shooter (see {@link ShieldFacing#faceIfUncovered}). */
    public static void holdGuard(AbstractRecruitEntity guard, List<LivingEntity> shooters)
    {
        guard.m_21573_().m_26573_();
        FoodMovementLock.root(guard);
        // Raise the shield only when not already using an item.
        if (!guard.m_6117_() && holdsShield(guard)) {
            guard.m_6672_(InteractionHand.OFF_HAND);
        }
        if (!shooters.isEmpty()) ShieldFacing.faceIfUncovered(guard, shooters.get(0));
    }
}
