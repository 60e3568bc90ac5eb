/*
 * Decides whether an entity is away from home, either turning in to sleep or busy with a duty,
 * judging from flags in its persistent data. Some flags count on their own. Others are checked
 * against their manager, so a flag left behind after a mission has ended does not keep the entity
 * marked away.
 */
package com.example.villagerecruits.util;

import com.example.villagerecruits.contracts.PlayerHunt;
import com.example.villagerecruits.intel.ScoutMissionManager;
import com.example.villagerecruits.npcgroups.FieldArmyManager;
import com.example.villagerecruits.npcgroups.TroopColumnManager;
import com.example.villagerecruits.sky.AirWingManager;
import com.example.villagerecruits.sleep.RecruitSleep;
import com.example.villagerecruits.tanks.TankManager;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public final class OnCampaign {
    private OnCampaign() {}

    public static boolean isAway(ServerLevel level, Entity e) {
        if (e == null) return false;
        if (RecruitSleep.isTurningIn(e)) return true;
        return isAwayOnDuty(level, e);
    }

    public static boolean isAwayOnDuty(ServerLevel level, Entity e) {
        if (e == null) return false;
        CompoundTag pd = e.getPersistentData();
        // The first set flag in this order decides the result; a set VR_Scout returns the scout
        // manager's answer even if later flags are also set.
        if (pd.m_128471_("VR_Attacker") || pd.m_128471_("VR_InAttack")) return true;
        if (pd.m_128471_("VR_Battle")) return true;
        if (pd.m_128471_("VR_FieldCmd")) return true;
        if (pd.m_128471_("VR_Convoy")) return true;
        if (pd.m_128471_("VR_ConvoyRaider")) return true;
        if (pd.m_128471_("VR_Scout"))
            return ScoutMissionManager.isOnLiveMission(level, e);
        if (pd.m_128471_("VR_FieldArmy"))
            return FieldArmyManager.isOnLiveArmy(level, e);
        if (pd.m_128471_("VR_Hunter"))
            return PlayerHunt.isOnLiveHunt(level, e);
        if (pd.m_128471_("VR_HunterScout")) return true;
        if (pd.m_128471_("VR_Settler")) return true;
        if (pd.m_128471_("VR_TankCrew"))
            return TankManager.isOnLiveDeployment(e);
        // VR_TankJob counts when the key is merely present, not when it holds true.
        if (pd.m_128441_("VR_TankJob"))
            return TankManager.isOnLiveDeployment(e);
        if (pd.m_128471_("vr_air_sortie"))
            return AirWingManager.isOnLiveSortie(e);
        // With no flag set, a marching troop column still counts as away.
        return TroopColumnManager.isMarching(level, e);
    }
}
