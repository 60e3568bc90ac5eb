package com.example.villagerecruits.claim;

import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Team;

/**
 * One-shot transfer on claim transitions. Re-assigns living recruits of {@code oldOwner}'s team within
 * {@link #TRANSFER_RADIUS} of {@code center} to {@code newOwner}: scoreboard team + {@code VillageFactionID}.
 * Conscripts, attackers and members of a village group are left alone; soldiers are additionally normalized
 * into the new owner's garrison group.
 */
public final class VillageCivilianTransfer {
    private static final double TRANSFER_RADIUS = 80.0;

    private VillageCivilianTransfer() { }

    public static int transfer(ServerLevel level, String oldOwner, String newOwner, BlockPos center) {
        if (level == null || oldOwner == null || newOwner == null || center == null || oldOwner.equals(newOwner)) return 0;
        PlayerTeam newTeam = level.m_6188_().m_83489_(newOwner);
        if (newTeam == null) return 0;
        int moved = 0;
        AABB box = new AABB(center).m_82400_(TRANSFER_RADIUS);
        for (AbstractRecruitEntity r : level.m_45976_(AbstractRecruitEntity.class, box)) {
            if (r == null || !r.m_6084_() || r.m_213877_()) continue;
            Team t = r.m_5647_();
            if (t == null || !oldOwner.equals(t.m_5758_())) continue;
            if (FactionTargeting.realOwnerOf(r) != null) continue; // never touch a conscript
            if (r.getPersistentData().m_128471_("VR_Attacker")) continue; // never seize an enemy assault wave
            if (VillageNPCGroupManager.isMemberOfVillageGroup(level, r.m_20148_())) continue; // village-group members are left alone
            FactionEvents.addRecruitToTeam(r, newTeam, level);
            r.getPersistentData().m_128359_("VillageFactionID", newOwner);
            moved++;
            if (!VillageNPCGroupManager.isNonSoldierRecruit(r)) {
                VillageNPCGroupManager.normalizeForPlayerGarrison(level, newOwner, r);
                VillageNPCGroupManager.removeVillageGoals(r);
                VillageNPCGroupManager.addMember(level, newOwner, center, r.m_20148_());
            }
        }
        return moved;
    }
}
