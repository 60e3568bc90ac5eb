package com.example.villagerecruits.npcgroups;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.server.level.ServerLevel;

/**
 * Consegna i goal da villaggio a un recruit appena iscritto a una fazione-villaggio: il set del
 * suo ruolo nel gruppo, come lo stabilisce {@link VillageNPCGroupManager#ensureGoals}.
 */
public final class VillageGoalInjector {

    private VillageGoalInjector() {}

    public static void applyVillageGoals(AbstractRecruitEntity recruit, String factionID) {
        if (recruit == null || factionID == null) return;
        if (!(recruit.m_9236_() instanceof ServerLevel level)) return;
        VillageNPCGroupManager.ensureGoals(level, recruit, factionID);
    }
}
