/*
 * Promotes ordinary soldiers to elite over time. Each call collects every living recruit that is
 * neither elite nor a non-soldier, then handles only those with an effective Elite Training level
 * above zero. For each one it keeps the game time of its next roll in the recruit's persistent
 * data.
 */
package com.example.villagerecruits.technology;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.npcgroups.EliteRecruitManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * Elite Training: every soldier of a faction with the technology rolls, once per
 * eliteTrainingIntervalTicks, a chance of level x eliteTrainingChancePerLevel to rise to ELITE.
 */
public final class EliteTraining {

    /** Game time of the soldier's next roll. */
    private static final String TAG_NEXT_ROLL = "VR_EliteTrainingNext";
    private static final Random RANDOM = new Random();

    private EliteTraining() {}

    public static void tick(ServerLevel level) {
        if (!TechAccess.treeEnabled()) return;
        long now = level.m_46467_();
        List<AbstractRecruitEntity> soldiers = new ArrayList<>();
        for (Entity e : level.m_142646_().m_142273_()) {
            if (e instanceof AbstractRecruitEntity r && r.m_6084_() && !EliteRecruitManager.isElite(r)
                    && !VillageNPCGroupManager.isNonSoldierRecruit(r)) soldiers.add(r);
        }
        for (AbstractRecruitEntity r : soldiers) {
            int lvl = TechAccess.effectiveLevel(r, Technology.ELITE_TRAINING);
            if (lvl <= 0) continue;
            CompoundTag tag = r.getPersistentData();
            long interval = VRConfig.COMMON.TECH_ELITE_TRAINING_INTERVAL_TICKS.get();
            // A soldier with no stored time only gets its first roll scheduled one interval ahead,
            // so it never rolls on the call that first sees it.
            if (!tag.m_128441_(TAG_NEXT_ROLL)) {
                tag.m_128356_(TAG_NEXT_ROLL, now + interval);
                continue;
            }
            if (now < tag.m_128454_(TAG_NEXT_ROLL)) continue;
            // The next roll is rescheduled before rolling, so a failed roll also waits a full
            // interval.
            tag.m_128356_(TAG_NEXT_ROLL, now + interval);
            // For example, a chance of 0.05 at level 3 gives a 0.15 chance per roll; any product
            // of 1 or more promotes on every roll.
            if (RANDOM.nextDouble() < VRConfig.COMMON.TECH_ELITE_TRAINING_CHANCE.get() * lvl) {
                EliteRecruitManager.makeElite(level, r);
            }
        }
    }
}
