package com.example.villagerecruits.diplomacy;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.party.GarrisonLoans;
import com.talhanation.recruits.world.RecruitsDiplomacyManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;

/**
 * <b>Alliance blocs.</b>
 * When a relation between two factions turns into {@code ENEMY}, the war is extended across the
 * alliance blocs of both sides: every live member of one bloc becomes an enemy of every live
 * member of the other. When a war ends, enemies across the two blocs are set back to
 * {@code NEUTRAL}. Player factions dragged into a war are told through {@link AllianceWarInbox}.
 *
 * <p>When an alliance ends, {@link GarrisonLoans#onAllianceEnded} is notified.
 */
public final class AllianceBloc {

	private AllianceBloc() {
	}

	/**
	 * Re-entrancy guard: relation changes made while spreading a war or a peace are not spread
	 * again.
	 */
	private static boolean propagating = false;

	/** Resets the re-entrancy guard. */
	public static void reset() {
		propagating = false;
	}

	/**
	 * Call <b>after</b> a faction-vs-faction relation has changed, with the relation it replaced
	 * and the one now in force.
	 */
	public static void afterRelationChanged(RecruitsDiplomacyManager diplo, String factionA, String factionB,
											RecruitsDiplomacyManager.DiplomacyStatus before,
											RecruitsDiplomacyManager.DiplomacyStatus after, ServerLevel level) {
		if (!VRConfig.COMMON.ALLY_CALL_TO_ARMS_ENABLED.get()) return;
		if (diplo == null || factionA == null || factionB == null || level == null) return;
		if (before == after) return;

		// An alliance between the two factions has ended.
		if (before == RecruitsDiplomacyManager.DiplomacyStatus.ALLY
				&& after != RecruitsDiplomacyManager.DiplomacyStatus.ALLY) {
			try {
				GarrisonLoans.onAllianceEnded(level, factionA, factionB);
			} catch (RuntimeException ignored) {
			}
		}

		if (propagating) return;
		propagating = true;
		try {
			if (after == RecruitsDiplomacyManager.DiplomacyStatus.ENEMY) {
				spreadWar(diplo, factionA, factionB, level);
			} else if (before == RecruitsDiplomacyManager.DiplomacyStatus.ENEMY) {
				spreadPeace(diplo, factionA, factionB, level);
			}
		} catch (RuntimeException ignored) {
			// Best-effort: a failure while spreading must not undo the relation the caller set.
		} finally {
			propagating = false;
		}
	}

	/**
	 * The alliance bloc as a walk over live {@code ALLY} relations starting at {@code start},
	 * inclusive.
	 */
	public static Set<String> blocOf(RecruitsDiplomacyManager diplo, String start) {
		Set<String> seen = new LinkedHashSet<>();
		if (diplo == null || start == null) return seen;

		Deque<String> queue = new ArrayDeque<>();
		queue.add(start);
		seen.add(start);
		while (!queue.isEmpty()) {
			String at = queue.poll();
			Map<String, RecruitsDiplomacyManager.DiplomacyStatus> rels = diplo.diplomacyMap.get(at);
			if (rels == null) continue;
			for (Map.Entry<String, RecruitsDiplomacyManager.DiplomacyStatus> e : rels.entrySet()) {
				if (e.getValue() != RecruitsDiplomacyManager.DiplomacyStatus.ALLY) continue;
				if (!isLiveBlocMember(e.getKey())) continue;
				if (seen.add(e.getKey())) queue.add(e.getKey());
			}
		}
		return seen;
	}

	/**
	 * A faction counts while it exists; an AI village faction only while it still holds at least
	 * one centre.
	 */
	private static boolean isLiveBlocMember(String factionId) {
		VillageFaction faction = VillageFactionManager.getFaction(factionId);
		if (faction == null) return false;
		return !VillageFactionManager.isAiVillageFaction(factionId)
				|| !VillageFactionManager.getAllCentersOfFaction(faction).isEmpty();
	}

	/**
	 * Hostile spread: place the two blocs in the war the two signatories chose.
	 */
	private static void spreadWar(RecruitsDiplomacyManager diplo, String factionA, String factionB, ServerLevel level) {
		List<String> side = new ArrayList<>(blocOf(diplo, factionA));
		List<String> other = new ArrayList<>(blocOf(diplo, factionB));
		for (String x : side) {
			for (String y : other) {
				if (x.equals(y)) continue;
				if (x.equals(factionA) && y.equals(factionB)) continue; // the relation that started it is already set
				if (diplo.getRelation(x, y) == RecruitsDiplomacyManager.DiplomacyStatus.ENEMY) continue;

				VRDiplomacy.setSymmetric(diplo, x, y, RecruitsDiplomacyManager.DiplomacyStatus.ENEMY, level);
				// Tell every member that was dragged in, not the two that chose the war.
				if (!x.equals(factionA)) tellDragged(level, x, y, factionA);
				if (!y.equals(factionB)) tellDragged(level, y, x, factionB);
			}
		}
	}

	/**
	 * The war is over: enemies across the two blocs are set back to neutral.
	 */
	private static void spreadPeace(RecruitsDiplomacyManager diplo, String factionA, String factionB, ServerLevel level) {
		List<String> side = new ArrayList<>(blocOf(diplo, factionA));
		List<String> other = new ArrayList<>(blocOf(diplo, factionB));
		for (String x : side) {
			for (String y : other) {
				if (x.equals(y)) continue;
				if (x.equals(factionA) && y.equals(factionB)) continue;
				if (diplo.getRelation(x, y) != RecruitsDiplomacyManager.DiplomacyStatus.ENEMY) continue;

				VRDiplomacy.setSymmetric(diplo, x, y, RecruitsDiplomacyManager.DiplomacyStatus.NEUTRAL, level);
			}
		}
	}

	/**
	 * Leaves word for a player faction that was dragged into a war by its bloc.
	 */
	private static void tellDragged(ServerLevel level, String who, String against, String sideAnchor) {
		// AI villages are not told.
		if (VillageFactionManager.isAiVillageFaction(who)) return;
		AllianceWarInbox.record(level, who, against, "your alliance bloc with " + sideAnchor);
	}
}
