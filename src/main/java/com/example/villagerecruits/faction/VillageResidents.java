package com.example.villagerecruits.faction;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.scores.Team;

/**
 * The single place that answers which village a person belongs to.
 */
public final class VillageResidents
{
    private VillageResidents() {}

    /** Villagers and recruited troops are the two kinds that count as a person. */
    public static boolean isPerson(LivingEntity e)
    {
        return e instanceof Villager || e instanceof AbstractRecruitEntity;
    }

    /**
     * The village this entity belongs to, or null if it belongs to none.
     * Precedence: a recruit's own faction tag, then its team if that names a
     * village faction, then the claim at the position it stands on.
     */
    public static String factionIdOf(ServerLevel level, LivingEntity e)
    {
        if (level == null || !isPerson(e)) return null;
        if (e instanceof AbstractRecruitEntity) {
            String tagged = e.getPersistentData().m_128461_("VillageFactionID");
            if (tagged != null && !tagged.isEmpty()) return tagged;
        }
        Team team = e.m_5647_();
        if (team != null && VillageFactionManager.getFaction(team.m_5758_()) != null) {
            return team.m_5758_();
        }
        return VillageClaimIntegration.getFactionIdAt(level, e.m_20183_());
    }

    /** The broad question: is this a person AND does it belong to a village. */
    public static boolean belongsToAVillage(ServerLevel level, LivingEntity e)
    {
        return factionIdOf(level, e) != null;
    }
}
