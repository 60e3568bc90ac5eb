package com.example.villagerecruits.fog;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.config.RecruitsServerConfig;
import com.talhanation.recruits.world.RecruitsDiplomacyManager;
import com.talhanation.recruits.world.RecruitsFaction;
import com.talhanation.recruits.world.RecruitsFactionManager;
import com.talhanation.recruits.world.RecruitsPlayerInfo;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * The fog-of-war switches and the questions asked of them. Fog is on only while both this addon's
 * {@code fog.enabled} and the base mod's {@code FogOfWarEnabled} are on; a base switch that cannot
 * be read keeps fog on.
 */
public final class FogAccess {

    private FogAccess() {
    }

    /** A switch that may not be readable. */
    public enum Tri { ON, OFF, UNREADABLE }

    /** The base Recruits mod's fog switch. */
    public static Tri baseSwitch() {
        try {
            return RecruitsServerConfig.FogOfWarEnabled.get() ? Tri.ON : Tri.OFF;
        } catch (Throwable unreadable) {
            return Tri.UNREADABLE;
        }
    }

    /** This addon's own fog switch. */
    public static boolean ourSwitch() {
        try {
            return VRConfig.COMMON.FOG_ENABLED.get();
        } catch (Throwable notLoaded) {
            return false;
        }
    }

    /** The two switches ANDed; an unreadable base switch counts as on. */
    public static boolean enabled() {
        return ourSwitch() && baseSwitch() != Tri.OFF;
    }

    /** A viewer always sees his own faction's villages, and his allies' while allies are visible. */
    public static boolean alwaysVisible(String viewerFactionId, String factionId) {
        if (viewerFactionId == null || factionId == null) return false;
        if (viewerFactionId.equals(factionId)) return true;
        if (!VRConfig.COMMON.FOG_ALLIES_VISIBLE.get()) return false;
        RecruitsDiplomacyManager diplo = FactionEvents.recruitsDiplomacyManager;
        return diplo != null && diplo.getRelation(viewerFactionId, factionId)
                == RecruitsDiplomacyManager.DiplomacyStatus.ALLY;
    }

    /** Whether a sighting still counts as current. */
    public static boolean isFresh(ServerLevel level, VillageSighting seen) {
        if (level == null || seen == null) return false;
        return level.m_46467_() - seen.lastSeen <= VRConfig.COMMON.FOG_FRESH_TICKS.get();
    }

    /**
     * What a faction's scouts found is learnt by its leader and every member: each of them now
     * has a sighting of that village.
     */
    public static void shareWithFaction(ServerLevel level, String factionId, BlockPos center,
                                        String ownerFactionId, int recruitCount, boolean capital) {
        if (level == null || factionId == null || center == null || ownerFactionId == null) return;
        RecruitsFactionManager manager = FactionEvents.recruitsFactionManager;
        if (manager == null) return;
        RecruitsFaction faction = manager.getFactionByStringID(factionId);
        if (faction == null) return;
        Set<UUID> recipients = new HashSet<>();
        if (faction.getTeamLeaderUUID() != null) recipients.add(faction.getTeamLeaderUUID());
        if (faction.getMembers() != null) {
            for (RecruitsPlayerInfo member : faction.getMembers()) {
                if (member != null && member.getUUID() != null) recipients.add(member.getUUID());
            }
        }
        long key = VillageFaction.centerKey(center);
        for (UUID playerId : recipients) {
            FogData.see(level, playerId, key, center, ownerFactionId, recruitCount, capital);
        }
    }
}
