package com.example.villagerecruits.technology;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsFaction;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.Team;

/**
 * The village leader starts research for a player faction whose leader is not doing so:
 * free slots only, a member's request first. While the leader is online every slot must sit
 * idle for the grace period; offline it acts at the ordinary AI cooldown.
 */
public final class VillageResearchSteward {

    /** Game time since which each faction has had a free slot. */
    private static final Map<String, Long> IDLE_SINCE = new HashMap<>();

    private VillageResearchSteward() {}

    public static void tick(ServerLevel level, VillageFaction faction) {
        if (!VRConfig.COMMON.TECH_PLAYER_AUTO_RESEARCH.get()) return;
        if (TechManager.freeSlot(faction) < 0) {
            IDLE_SINCE.remove(faction.id);
            return;
        }
        long now = level.m_46467_();
        long since = IDLE_SINCE.computeIfAbsent(faction.id, k -> now);
        long wait = leaderOnline(level, faction)
                ? VRConfig.COMMON.TECH_PLAYER_AUTO_RESEARCH_GRACE_TICKS.get()
                : VRConfig.COMMON.TECH_AI_COOLDOWN_TICKS.get();
        if (now - since < wait) return;

        Technology pick = ResearchRequests.requested(faction.id);
        if (pick == null || TechManager.whyNot(faction, pick) != null) {
            pick = VillageAutoResearch.choose(level, faction);
        }
        if (pick == null || !TechManager.start(level, faction, pick)) return;
        ResearchRequests.clear(faction.id);
        IDLE_SINCE.remove(faction.id);
        Component msg = Component.m_237113_("[Research] ").m_130940_(ChatFormatting.AQUA)
                .m_7220_(Component.m_237113_("The village leader started researching " + pick.display + ".")
                        .m_130940_(ChatFormatting.GRAY));
        for (ServerPlayer p : level.m_7654_().m_6846_().m_11314_()) {
            Team team = p.m_5647_();
            if (team != null && faction.id.equals(team.m_5758_())) p.m_213846_(msg);
        }
    }

    private static boolean leaderOnline(ServerLevel level, VillageFaction faction) {
        try {
            RecruitsFaction rf = FactionEvents.recruitsFactionManager.getFactionByStringID(faction.id);
            UUID leader = rf == null ? null : rf.getTeamLeaderUUID();
            return leader != null && level.m_7654_().m_6846_().m_11259_(leader) != null;
        } catch (Throwable t) {
            return false;
        }
    }

    public static void reset() {
        IDLE_SINCE.clear();
    }
}
