// Stand-in for the Recruits mod's com.talhanation.recruits.FactionEvents: holds the faction and diplomacy managers
// and puts recruits on a faction's team; written from its callers in this project.
package com.talhanation.recruits;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.world.RecruitsDiplomacyManager;
import com.talhanation.recruits.world.RecruitsFaction;
import com.talhanation.recruits.world.RecruitsFactionManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.scores.PlayerTeam;

public class FactionEvents {
    public static RecruitsFactionManager recruitsFactionManager = new RecruitsFactionManager();
    public static RecruitsDiplomacyManager recruitsDiplomacyManager = new RecruitsDiplomacyManager();

    /** Moves the recruit onto the team and counts it to that team's faction (and off its old one). */
    public static void addRecruitToTeam(AbstractRecruitEntity recruit, PlayerTeam team, ServerLevel level) {
        if (recruit == null || team == null || level == null) return;
        String old = recruit.m_5647_() == null ? null : recruit.m_5647_().m_5758_();
        if (old != null && old.equals(team.m_5758_())) return;
        level.m_6188_().m_6546_(recruit.m_6302_(), team);
        if (old != null) addNPCToData(level, old, -1);
        addNPCToData(level, team.m_5758_(), +1);
        RecruitsFaction oldFaction = recruitsFactionManager.getFactionByStringID(old);
        if (oldFaction != null) oldFaction.recruits.remove(recruit.m_20148_());
        RecruitsFaction newFaction = recruitsFactionManager.getFactionByStringID(team.m_5758_());
        if (newFaction != null && !newFaction.recruits.contains(recruit.m_20148_())) newFaction.recruits.add(recruit.m_20148_());
    }

    /** Changes the count of NPCs kept for the faction by the given amount. */
    public static void addNPCToData(ServerLevel level, String factionID, int amount) {
        RecruitsFaction f = recruitsFactionManager.getFactionByStringID(factionID);
        if (f == null) return;
        f.addNPCs(amount);
        if (level != null) recruitsFactionManager.save(level);
    }
}
