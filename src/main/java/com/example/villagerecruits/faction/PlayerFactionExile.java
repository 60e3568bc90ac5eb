package com.example.villagerecruits.faction;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.structures.workers.PlayerBuildConsent;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsFaction;
import com.talhanation.recruits.world.RecruitsFactionManager;
import com.talhanation.recruits.world.RecruitsPlayerInfo;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * A PLAYER faction that loses its LAST village. With {@code playerFactionSurvivesLastVillage} it
 * goes into EXILE: name, banner, leader, members, soldiers, treasury and research all stay, only
 * the territory is gone. Otherwise - or when it has no leader left to keep it for - it is
 * dissolved, and any member the removal leaves on its team is made factionless by hand.
 */
public final class PlayerFactionExile {

    private PlayerFactionExile() {}

    public static void onVillageLost(ServerLevel level, VillageFaction def, String newOwner) {
        if (level == null || def == null || def.id == null) return;
        if (!PlayerBuildConsent.isPlayerFaction(def.id)) return;
        if (!VillageFactionManager.getAllCentersOfFaction(def).isEmpty()) return;

        RecruitsFactionManager rfm = FactionEvents.recruitsFactionManager;
        RecruitsFaction rf = rfm == null ? null : rfm.getFactionByStringID(def.id);
        String winner = newOwner == null ? "the enemy" : VillageFactionManager.generatedNameFor(newOwner);

        boolean keptFor = rf != null && rf.getTeamLeaderUUID() != null
                && !rf.getTeamLeaderUUID().equals(VillageFactionManager.FAKE_OWNER);
        if (VRConfig.COMMON.PLAYER_FACTION_SURVIVES_LAST_VILLAGE.get() && keptFor) {
            tell(level, def.id, "Your faction has lost its last village to " + winner
                    + ". It lives on in EXILE: take a village back or found a new one.", ChatFormatting.GOLD);
            return;
        }

        tell(level, def.id, "Your faction has lost its last village to " + winner
                + " and is dissolved.", ChatFormatting.RED);
        List<String> names = new ArrayList<>();
        if (rf != null) {
            for (RecruitsPlayerInfo m : rf.getMembers()) names.add(m.getName());
            rfm.removeTeam(def.id);
            rfm.save(level);
        }
        // The ladder: nobody may stay on the team of a faction that no longer exists.
        for (ServerPlayer p : level.m_7654_().m_6846_().m_11314_()) {
            if (p.m_5647_() != null && def.id.equals(p.m_5647_().m_5758_())) names.add(p.m_6302_());
        }
        for (String name : names) {
            if (name == null) continue;
            var team = level.m_6188_().m_83500_(name);
            if (team != null && def.id.equals(team.m_5758_())) level.m_6188_().m_83495_(name);
        }
    }

    private static void tell(ServerLevel level, String factionId, String text, ChatFormatting color) {
        for (ServerPlayer p : level.m_7654_().m_6846_().m_11314_()) {
            if (p.m_5647_() != null && factionId.equals(p.m_5647_().m_5758_())) {
                p.m_213846_(Component.m_237113_("[Village] " + text).m_130940_(color));
            }
        }
    }
}
