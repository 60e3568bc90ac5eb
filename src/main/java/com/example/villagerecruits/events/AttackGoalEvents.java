/*
 * Adds and removes combat and bed goals on recruits through their f_21345_ goal set, driven by
 * persistent-data flags. Each ensure method first scans m_148105_ for a goal of the same class and
 * adds one only if none is found. Repeated calls therefore never stack duplicates, but they also
 * never replace a goal that another ensure method built with different arguments. The one event
 * handler reapplies the attacker setup whenever a recruit flagged VR_Attacker joins a level. The
 * raider and attacker normalizers each reset follow, mount, rest and aggro state once, guarded by
 * a persistent ready flag; removeAttackerGoals clears that flag for attackers.
 */
package com.example.villagerecruits.events;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.entities.ai.AttackCenterGoal;
import com.example.villagerecruits.entities.ai.AttackTargetAcquireGoal;
import com.example.villagerecruits.entities.ai.HuntDefendersGoal;
import com.example.villagerecruits.sleep.BedWalkGoal;
import com.example.villagerecruits.sleep.RecruitSleep;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "village_recruits")
public class AttackGoalEvents {

    /**
     * Enables scouts to acquire and attack targets on their own.
     * Idempotent: the goal is only added if it is missing.
     */
    public static void ensureScoutGoals(AbstractRecruitEntity recruit) {
        if (recruit == null) return;
        // Any AttackTargetAcquireGoal counts, whatever its range. A scout that already has one
        // from the raider, guard or hunter setup keeps that range instead of getting 24.
        boolean hasAcquire = recruit.f_21345_.m_148105_().stream()
                .anyMatch(g -> g.m_26015_() instanceof AttackTargetAcquireGoal);
        if (!hasAcquire) {
            recruit.f_21345_.m_25352_(3, new AttackTargetAcquireGoal(recruit, 24.0));
        }
    }

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        Entity entity = event.getEntity();
        if (entity instanceof AbstractRecruitEntity recruit) {
            // Recruits without VR_Attacker are left untouched here. Goals added by the other
            // ensure methods are not restored on joining.
            if (!recruit.getPersistentData().m_128471_("VR_Attacker"))
                return;

            // Re-inject attacker goals whenever the recruit joins a level.
            ensureAttackerGoals(recruit);
            return;
        }
    }

    // Raider goals. Idempotent.
    public static void ensureRaiderGoals(AbstractRecruitEntity recruit) {
        if (recruit == null) return;

        // Ensure a raider starts from a neutral state exactly once.
        normalizeRaiderStateOnce(recruit);

        double ring = VRConfig.COMMON.CONVOY_RAID_SPAWN_DISTANCE.get();
        // Example: a spawn distance of 40 gives sight max(24, 60) = 60 and a center argument of
        // 80. A distance of 10 gives sight 24 and a center argument of 20.
        double sight = Math.max(24.0, ring * 1.5);

        boolean hasAcquire = recruit.f_21345_.m_148105_().stream()
            .anyMatch(g -> g.m_26015_() instanceof AttackTargetAcquireGoal);
        if (!hasAcquire) {
            recruit.f_21345_.m_25352_(3, new AttackTargetAcquireGoal(recruit, sight));
        }

        boolean hasCenter = recruit.f_21345_.m_148105_().stream()
            .anyMatch(g -> g.m_26015_() instanceof AttackCenterGoal);
        if (!hasCenter) {
            recruit.f_21345_.m_25352_(4, new AttackCenterGoal(recruit, 1.0, 3.0, ring * 2.0));
        }
    }

    public static void normalizeRaiderStateOnce(AbstractRecruitEntity recruit) {
        if (recruit == null) return;
        // Only convoy raiders are reset. VR_RaidCombatReady is written at the end, which makes
        // every later call return here.
        if (!recruit.getPersistentData().m_128471_("VR_ConvoyRaider")) return;
        if (recruit.getPersistentData().m_128471_("VR_RaidCombatReady")) return;
        
        // Unlike the attacker reset, a raider also loses its protect UUID and hold position, stops
        // fleeing, and ends with listening off.
        recruit.setIsFollowing(false);
        recruit.setFollowState(0);
        recruit.setProtectUUID(Optional.empty());
        recruit.clearHoldPos();
        recruit.clearMovePos();
        recruit.setShouldMount(false);
        recruit.setShouldRest(false);
        recruit.setFleeing(false);
        recruit.setAggroState(0);
        recruit.setListen(false);
        recruit.m_21573_().m_26573_();
        // The ready flag is written only after every setter and m_21573_().m_26573_() have run.
        recruit.getPersistentData().m_128379_("VR_RaidCombatReady", true);
    }

    // Guard goals: only target acquisition, no movement to a center. Idempotent.
    public static void ensureGuardGoals(AbstractRecruitEntity recruit) {
        if (recruit == null) return;
        double ring = VRConfig.COMMON.CONVOY_RAID_SPAWN_DISTANCE.get();
        // Guards get a sight of at least 20. For example, a distance of 15 gives 20 and a distance
        // of 32 gives 32.
        double sight = Math.max(20.0, ring);

        boolean hasAcquire = recruit.f_21345_.m_148105_().stream()
            .anyMatch(g -> g.m_26015_() instanceof AttackTargetAcquireGoal);
        if (!hasAcquire) {
            recruit.f_21345_.m_25352_(3, new AttackTargetAcquireGoal(recruit, sight));
        }
    }

    // Add bed-walking goals to a recruit (idempotent).
    public static void ensureBedGoals(AbstractRecruitEntity recruit) {
        if (recruit == null) return;
        boolean hasBedWalk = recruit.f_21345_.m_148105_().stream()
            .anyMatch(g -> g.m_26015_() instanceof BedWalkGoal);
        if (!hasBedWalk) {
            // This goal is added with 0, the lowest value passed to m_25352_ anywhere in this
            // class.
            recruit.f_21345_.m_25352_(0, new BedWalkGoal(recruit, 1.0));
        }
    } // ensureBedGoals

    // Remove bed-walking and center goals from a recruit.
    public static void removeBedGoals(AbstractRecruitEntity recruit) {
        if (recruit == null) return;
        // Active attackers keep their goals.
        if (recruit.getPersistentData().m_128471_("VR_Attacker")) return;
        
        // Matches are collected first and removed after the loop, so the goal collection is not
        // changed while it is being walked. Any AttackCenterGoal goes too, whichever ensure method
        // added it.
        List<Goal> toRemove = new ArrayList<>();
        for (WrappedGoal wg : recruit.f_21345_.m_148105_()) {
            if (wg.m_26015_() instanceof BedWalkGoal) {
                toRemove.add(wg.m_26015_());
            } else if (wg.m_26015_() instanceof AttackCenterGoal) {
                toRemove.add(wg.m_26015_());
            }
        } // for
        for (Goal g : toRemove) recruit.f_21345_.m_25363_(g);
    } // removeBedGoals

    // Ensure column mode goals (clustered movement to center).
    public static void ensureColumnGoals(AbstractRecruitEntity recruit) {
        if (recruit == null) return;
        boolean hasCenter = recruit.f_21345_.m_148105_().stream()
            .anyMatch(g -> g.m_26015_() instanceof AttackCenterGoal);
        if (!hasCenter) {
            // The fourth argument is fixed at 24 here rather than taken from config.
            recruit.f_21345_.m_25352_(4, new AttackCenterGoal(recruit, 1.0, 3.0, 24.0));
        }
    } // ensureColumnGoals

    public static void ensureHunterGoals(AbstractRecruitEntity recruit) {
        if (recruit == null) return;
        double ring = VRConfig.COMMON.BOUNTY_PARTY_DISTANCE.get();
        // Example: a bounty distance of 30 gives sight max(32, 45) = 45, and the center goal gets
        // 2.0 and 90. A distance of 10 gives sight 32 and 64.
        double sight = Math.max(32.0, ring * 1.5);

        boolean hasAcquire = recruit.f_21345_.m_148105_().stream()
            .anyMatch(g -> g.m_26015_() instanceof AttackTargetAcquireGoal);
        if (!hasAcquire) {
            recruit.f_21345_.m_25352_(3, new AttackTargetAcquireGoal(recruit, sight));
        }
        boolean hasCenter = recruit.f_21345_.m_148105_().stream()
            .anyMatch(g -> g.m_26015_() instanceof AttackCenterGoal);
        if (!hasCenter) {
            recruit.f_21345_.m_25352_(4, new AttackCenterGoal(recruit, 1.0, 2.0, sight * 2.0));
        }
    }

    /**
     * Wakes the recruit, applies the attacker combat state once and adds the
     * center, target-acquire and hunt goals if they are missing.
     */
    public static void ensureAttackerGoals(AbstractRecruitEntity recruit) {
        // Waking comes first, then the one-time state reset. That reset only acts on VR_Attacker
        // recruits that lack VR_AttackCombatReady.
        RecruitSleep.wake(recruit);
        normalizeAttackerStateOnce(recruit);

        boolean hasCenter = recruit.f_21345_.m_148105_().stream()
                .anyMatch(g -> g.m_26015_() instanceof AttackCenterGoal);
        boolean hasAcquire = recruit.f_21345_.m_148105_().stream()
                .anyMatch(g -> g.m_26015_() instanceof AttackTargetAcquireGoal);
        boolean hasHunt = recruit.f_21345_.m_148105_().stream()
                .anyMatch(g -> g.m_26015_() instanceof HuntDefendersGoal);

        // The attacker center goal uses 0.9 and 4.0, where raiders and columns use 1.0 and 3.0.
        if (!hasCenter) {
            recruit.f_21345_.m_25352_(4, new AttackCenterGoal(
                    recruit,
                    0.9,
                    4.0,
                    24.0));
        }
        if (!hasAcquire) {
            recruit.f_21345_.m_25352_(3, new AttackTargetAcquireGoal(recruit, 24.0));
        }
        if (!hasHunt) {
            recruit.f_21345_.m_25352_(3, new HuntDefendersGoal(recruit, 28.0, 1.0));
        }
    }

    private static void normalizeAttackerStateOnce(AbstractRecruitEntity recruit) {
        if (recruit == null) {
            return;
        }
        if (!recruit.getPersistentData().m_128471_("VR_Attacker")) {
            return;
        }
        if (recruit.getPersistentData().m_128471_("VR_AttackCombatReady")) {
            return;
        }

        recruit.setIsFollowing(false);
        recruit.setFollowState(0);
        recruit.setShouldMount(false);
        recruit.setShouldRest(false);
        recruit.setShouldMovePos(false);
        recruit.clearMovePos();
        recruit.setAggroState(0);
        // Attackers end with listening on, whereas raiders end with it off. Attackers also get
        // setShouldMovePos(false), which the raider reset does not call.
        recruit.setListen(true);
        recruit.m_21573_().m_26573_();
        recruit.getPersistentData().m_128379_("VR_AttackCombatReady", true);
    }

    public static void removeAttackerGoals(AbstractRecruitEntity recruit) {
        if (recruit == null) return;
        // Calling m_128473_ on VR_AttackCombatReady lets the next ensureAttackerGoals repeat the
        // state reset. VR_Attacker itself is left as it is, so onEntityJoinLevel still reapplies
        // the goals.
        recruit.getPersistentData().m_128473_("VR_AttackCombatReady");
        
        List<Goal> toRemove = new ArrayList<>();
        for (WrappedGoal wg : recruit.f_21345_.m_148105_()) {
            Goal g = wg.m_26015_();
            // Every instance of the three classes is removed, including center and acquire goals
            // added by the raider, guard, hunter or column setups.
            if (g instanceof AttackCenterGoal || g instanceof AttackTargetAcquireGoal || g instanceof HuntDefendersGoal) {
                toRemove.add(g);
            }
        } // for
        for (Goal g : toRemove) recruit.f_21345_.m_25363_(g);
    } // removeAttackerGoals
} // AttackGoalEvents class
