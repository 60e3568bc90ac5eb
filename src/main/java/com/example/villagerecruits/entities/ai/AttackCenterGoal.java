/*
 * Walks a combat-role recruit toward an attack center stored as three ints in its persistent data,
 * until it is within radius of it. The start check, the continue check and the tick all re-read
 * the center, so changing or zeroing those tags redirects or ends the goal. Paths are recomputed
 * every 20 to 39 ticks. Far away, the recruit follows the nearest patrol-road route of a claimed
 * village, one waypoint at a time. Close in, it heads for the block center; otherwise it moves in
 * 8-block steps picked by a random ground search.
 */
package com.example.villagerecruits.entities.ai;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.npcgroups.VillagePatrolRoads;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.phys.Vec3;

public class AttackCenterGoal extends Goal {
    private final AbstractRecruitEntity recruit;
    private double wantedX;
    private double wantedY;
    private double wantedZ;
    private int timeToRecalcPath;
    private BlockPos attackCenter;
    /** Waypoints along the village's patrol roads toward the attack center. */
    private java.util.List<BlockPos> approachPath = java.util.Collections.emptyList();
    private int approachIndex = -1;
    private BlockPos routedCenter;

    private final double speed; // Navigation speed
    private final double radius; // Distance to consider close enough to attack center
    private final double maxDistance;

    public AttackCenterGoal(AbstractRecruitEntity recruit, double speed, double radius, double maxDistance) {
        this.recruit = recruit;
        this.speed = speed;
        this.radius = radius;
        this.maxDistance = maxDistance;
        // Claims only movement control, so other movement goals cannot run alongside it while it
        // walks.
        this.m_7021_(EnumSet.of(Flag.MOVE));
    }

    /**
     * Reads the center tags and caches them. Returns false for non-combat recruits, or when all
     * three coordinates are 0, which means no center is stored.
     */
    private boolean loadAttackCenter() {
        CompoundTag tag = recruit.getPersistentData();
        // Only recruits with a combat role walk to the attack center.
        if (!VRCombatant.acquires(recruit)) return false;
        int x = tag.m_128451_("VR_AttackCX");
        int y = tag.m_128451_("VR_AttackCY");
        int z = tag.m_128451_("VR_AttackCZ");
        if (x == 0 && y == 0 && z == 0) return false;
        BlockPos loaded = new BlockPos(x, y, z);
        this.attackCenter = loaded;
        // A new center invalidates the patrol-road route built for the old one, so
        // followVillageApproach rebuilds it on its next call.
        if (routedCenter != null && !loaded.equals(routedCenter)) {
            approachPath = java.util.Collections.emptyList();
            approachIndex = -1;
            routedCenter = null;
        }
        return true;
    }

    @Override
    public boolean m_8036_() {
        // Only attacking units need to walk to centers; others stay put.
        if (!loadAttackCenter()) return false;
        if (attackCenter == null) return false;
        // Continue only if not yet close to the center
        return recruit.m_20183_().m_123331_(attackCenter) > radius * radius;
    }

    @Override
    public boolean m_8045_() {
        // Uses the same test as the start check, so the goal ends once inside radius or once the
        // tags are cleared. For example, a radius of 4 stops it at a squared distance of 16 or
        // less.
        if (!loadAttackCenter()) return false;
        if (attackCenter == null) return false;
        return recruit.m_20183_().m_123331_(attackCenter) > radius * radius;
    }

    @Override
    public void m_8056_() {
        this.timeToRecalcPath = 0;
    }

    @Override
    public void m_8041_() {
        // Stops navigation and drops the cached center; the tick reloads it if the goal runs
        // again.
        this.recruit.m_21573_().m_26573_();
        attackCenter = null;
    }

    @Override
    public void m_8037_() {
        if (--this.timeToRecalcPath <= 0) {
            // The random stagger of up to 19 extra ticks keeps many recruits from repathing on the
            // same tick.
            this.timeToRecalcPath = 20 + this.recruit.m_217043_().m_188503_(20);

            if (attackCenter == null) {
                if (!loadAttackCenter()) return;
            }
            // Between 12 and 16 blocks both branches apply. At 14 blocks the squared distance is
            // 196, so the roads are tried first. If they do not steer, the recruit goes to the
            // exact center, since 196 is at most 256.
            double distSqr = recruit.m_20183_().m_123331_(attackCenter);
            // Far out: follow the village's patrol roads.
            if (distSqr > 12 * 12 && followVillageApproach()) return;
            // Within ~16 blocks, go to the exact center.
            if (distSqr <= 16 * 16) {
                Vec3 c = Vec3.m_82512_(attackCenter);
                this.recruit.m_21573_().m_26519_(c.f_82479_, c.f_82480_, c.f_82481_, this.speed);
                return;
            }
            // Otherwise step towards the center
            Vec3 targetPos = getPositionTowardsCenter();
            // No ground spot was found, so the recruit walks straight at the block center instead.
            if (targetPos == null) {
                Vec3 c = Vec3.m_82512_(attackCenter);
                this.recruit.m_21573_().m_26519_(c.f_82479_, c.f_82480_, c.f_82481_, this.speed);
                return;
            }

            this.wantedX = targetPos.f_82479_;
            this.wantedY = targetPos.f_82480_;
            this.wantedZ = targetPos.f_82481_;

            this.recruit.m_21573_().m_26519_(this.wantedX, this.wantedY, this.wantedZ, this.speed);
        }
    }

    /** Picks the patrol-road route whose tip is nearest the recruit and walks it waypoint by waypoint toward the
     *  attack center. Returns true if it steered this tick. */
    private boolean followVillageApproach() {
        if (!(recruit.m_9236_() instanceof ServerLevel level) || this.attackCenter == null) return false;
        // The route is chosen once per center. routedCenter is set before the checks, so a failed
        // lookup is not retried on every repath.
        if (!this.attackCenter.equals(this.routedCenter)) {
            this.routedCenter = this.attackCenter;
            this.approachPath = java.util.Collections.emptyList();
            this.approachIndex = -1;
            // Only claimed village centers have roads; any other center leaves the path empty and
            // returns false.
            if (!VillageClaimIntegration.getAllCentersWithFactions(level).containsKey(this.attackCenter)) return false;
            double best = Double.MAX_VALUE;
            for (java.util.List<BlockPos> route : VillagePatrolRoads.leafRoutes(level, this.attackCenter)) {
                // A usable route needs a tip plus at least one more waypoint.
                if (route == null || route.size() < 2) continue;
                BlockPos tip = route.get(route.size() - 1);
                int y = VillagePatrolRoads.surfaceY(level, tip.m_123341_(), tip.m_123343_());
                if (y == Integer.MIN_VALUE) continue;
                double dx = tip.m_123341_() + 0.5 - recruit.m_20185_();
                double dy = y - recruit.m_20186_();
                double dz = tip.m_123343_() + 0.5 - recruit.m_20189_();
                double d2 = dx * dx + dy * dy + dz * dz;
                // Distance uses the surface height at the tip, not the stored y; tips with no
                // surface are skipped entirely.
                if (d2 < best) { best = d2; this.approachPath = route; }
            }
            if (!this.approachPath.isEmpty()) this.approachIndex = this.approachPath.size() - 1; // start at the nearest road tip
        }
        while (this.approachIndex >= 0) {
            BlockPos w = this.approachPath.get(this.approachIndex);
            int y = VillagePatrolRoads.surfaceY(level, w.m_123341_(), w.m_123343_());
            // A waypoint with no surface column is skipped rather than ending the walk.
            if (y == Integer.MIN_VALUE) { this.approachIndex--; continue; }
            double dx = w.m_123341_() + 0.5 - recruit.m_20185_();
            double dy = y - recruit.m_20186_();
            double dz = w.m_123343_() + 0.5 - recruit.m_20189_();
            // Reached means within 3 blocks, since 9.0 is 3 squared.
            if (dx * dx + dy * dy + dz * dz <= 9.0) { this.approachIndex--; continue; } // reached -> next waypoint
            recruit.m_21573_().m_26519_(w.m_123341_() + 0.5, y, w.m_123343_() + 0.5, this.speed);
            return true;
        }
        // All waypoints are used up. approachIndex stays -1 until the center changes, so later
        // repaths take the direct branches.
        return false;
    }

    private Vec3 getPositionTowardsCenter() {
        if (this.attackCenter == null) return null;
        // Vector from recruit to center
        Vec3 centerVec = Vec3.m_82512_(this.attackCenter);
        Vec3 dir = centerVec.m_82546_(this.recruit.m_20182_()).m_82541_();
        // Ideal position is a short step towards the center.
        Vec3 base = this.recruit.m_20182_().m_82549_(dir.m_82490_(8.0));
        // Try to find a ground pos near the base within maxDistance
        Vec3 land = DefaultRandomPos.m_148412_(this.recruit, (int)this.maxDistance, 8, base, Math.PI / 2);
        if (land != null) return land;
        return LandRandomPos.m_148492_(this.recruit, (int)this.maxDistance, 8, base);
    }
}
