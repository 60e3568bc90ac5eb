/*
 * Every 20 game ticks, copies every village center and its owning faction id under the faction
 * lock. Then, for each center in a loaded chunk, it looks for a living non-worker recruit within a
 * cube of garrisonDefenseRadius whose team the Recruits diplomacy manager marks as an enemy. At a
 * threatened center, the village's own non-miner workers are sent back toward it, and their ids
 * replace EVACUATING, which isEvacuating exposes. Turning the feature off empties the set.
 */
package com.example.villagerecruits.events;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.world.RecruitsDiplomacyManager;
import com.talhanation.workers.entities.AbstractWorkerEntity;
import com.talhanation.workers.entities.MinerEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.Team;

/**
 * When an enemy recruit is within garrisonDefenseRadius of a village center, that
 * village's workers (miners excepted) drop their job and rush to the center,
 * holding there until no enemy recruit remains; then they return to work.
 */
public final class WorkerCombatEvacuation {
    private WorkerCombatEvacuation() {}

    /**
     * Only ticks whose game time is a multiple of this do work, so at 20 ticks per second the scan
     * runs about once a second.
     */
    private static final int INTERVAL_TICKS = 20;

    /**
     * Ids of workers found near a threatened center on the last scan. The set is rebuilt whole
     * each scan, so a worker drops out on the first scan that finds no enemy near his center.
     */
    private static final Set<UUID> EVACUATING = new HashSet<>();

    public static boolean isEvacuating(UUID worker) {
        return worker != null && EVACUATING.contains(worker);
    }

    public static void tick(ServerLevel level) {
        if (level.m_46467_() % INTERVAL_TICKS != 0) return;
        if (!VRConfig.COMMON.WORKER_EVACUATE_ENABLED.get()) {
            // A disabled feature releases every worker at once instead of keeping ids from an
            // earlier scan.
            EVACUATING.clear();
            return;
        }
        double radius = VRConfig.COMMON.GARRISON_DEFENSE_RADIUS.get();
        double speed = VRConfig.COMMON.WORKER_EVACUATE_SPEED.get();
        Set<UUID> now = new HashSet<>();
        List<BlockPos> centers = new ArrayList<>();
        List<String> owners = new ArrayList<>();
        // Centers and owners are copied into parallel lists, index i in both naming the same
        // center, so the entity searches and pathing below run without holding the lock.
        synchronized (VillageFactionManager.FACTION_LOCK) {
            for (VillageFaction f : VillageFactionManager.getAllFactions()) {
                for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(f)) {
                    if (c == null) continue;
                    centers.add(c);
                    owners.add(f.id);
                }
            }
        }
        for (int i = 0; i < centers.size(); i++) {
            BlockPos center = centers.get(i);
            String factionId = owners.get(i);
            // Shifting block x and z right by 4 gives chunk coordinates; centers in unloaded
            // chunks are skipped.
            if (!level.m_7232_(center.m_123341_() >> 4, center.m_123343_() >> 4)) continue;
            // The center block grown by radius on every side makes a cube, not a sphere: radius 32
            // gives a box 65 blocks wide.
            AABB box = new AABB(center).m_82400_(radius);
            boolean threatened = !level.m_6443_(AbstractRecruitEntity.class, box,
                    r -> r.m_6084_() && !(r instanceof AbstractWorkerEntity) && isEnemy(factionId, r.m_5647_())).isEmpty();
            if (!threatened) continue;
            for (AbstractWorkerEntity w : level.m_6443_(AbstractWorkerEntity.class, box,
                    w -> w.m_6084_() && !(w instanceof MinerEntity) && w.m_5647_() != null
                            && factionId.equals(w.m_5647_().m_5758_()))) {
                now.add(w.m_20148_());
                // Squared distance to the block's middle: 16.0 is 4 blocks squared. A worker
                // already within 4 blocks gets no new path but still counts as evacuating.
                if (w.m_20275_(center.m_123341_() + 0.5, center.m_123342_(), center.m_123343_() + 0.5) > 16.0) {
                    w.m_21573_().m_26519_(center.m_123341_() + 0.5, center.m_123342_(), center.m_123343_() + 0.5, speed);
                }
            }
        }
        // Workers no longer under threat go back to work.
        EVACUATING.clear();
        EVACUATING.addAll(now);
    }

    /**
     * A null team, the village's own team, or a missing diplomacy manager all mean no threat; only
     * an ENEMY relation counts.
     */
    private static boolean isEnemy(String factionId, Team team) {
        if (team == null || factionId.equals(team.m_5758_())) return false;
        RecruitsDiplomacyManager diplo = FactionEvents.recruitsDiplomacyManager;
        return diplo != null && diplo.getRelation(factionId, team.m_5758_())
                == RecruitsDiplomacyManager.DiplomacyStatus.ENEMY;
    }

    public static void reset() {
        EVACUATING.clear();
    }
}
