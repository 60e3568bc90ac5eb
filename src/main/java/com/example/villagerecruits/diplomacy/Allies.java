package com.example.villagerecruits.diplomacy;

import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsDiplomacyManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Team;

/**
 * Ally checks between factions, answered from the Recruits diplomacy relations.
 */
public final class Allies {

	private Allies() {
	}

	/**
	 * Whether two different factions are allied. A missing diplomacy manager or a failing lookup
	 * counts as not allied.
	 */
	public static boolean isAllied(String factionA, String factionB) {
		if (factionA == null || factionB == null || factionA.equals(factionB)) return false;
		RecruitsDiplomacyManager diplo = FactionEvents.recruitsDiplomacyManager;
		if (diplo == null) return false;
		try {
			return diplo.getRelation(factionA, factionB) == RecruitsDiplomacyManager.DiplomacyStatus.ALLY;
		} catch (Throwable ignored) {
			return false;
		}
	}

	public static boolean isSelfOrAlly(String factionA, String factionB) {
		if (factionA == null || factionB == null) return false;
		return factionA.equals(factionB) || isAllied(factionA, factionB);
	}

	/** Whether the player's team is the faction itself or one of its allies. */
	public static boolean mayFightFor(ServerPlayer player, String factionId) {
		if (player == null || factionId == null) return false;
		Team team = player.m_5647_();
		if (team == null) return false;
		return isSelfOrAlly(team.m_5758_(), factionId);
	}

	/** Online players whose team is the faction itself or one of its allies. */
	public static List<ServerPlayer> realPlayersFor(ServerLevel level, String factionId) {
		List<ServerPlayer> list = new ArrayList<>();
		if (level == null || factionId == null) return list;
		for (ServerPlayer p : level.m_7654_().m_6846_().m_11314_()) {
			PlayerTeam team = p.m_5647_() instanceof PlayerTeam pt ? pt : null;
			if (team == null || !isSelfOrAlly(team.m_5758_(), factionId)) continue;
			list.add(p);
		}
		return list;
	}

	/** Whether the player has a team and it is not the faction itself. */
	public static boolean isOnlyAlly(ServerPlayer player, String factionId) {
		if (player == null || factionId == null) return false;
		Team team = player.m_5647_();
		return team != null && !team.m_5758_().equals(factionId);
	}
}
