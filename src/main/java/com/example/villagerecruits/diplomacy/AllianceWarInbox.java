package com.example.villagerecruits.diplomacy;

import com.example.villagerecruits.data.AllianceWarInboxData;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsDiplomacyManager;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Team;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Delivers the {@link AllianceBloc} call to arms to a faction's members. Members online are told
 * at once; the others get the notice when they next log in while still in that faction.
 *
 * <p>Recipients are the members of the faction's scoreboard team at the time of the call.
 */
public final class AllianceWarInbox {

	/**
	 * Records that {@code factionId} was dragged into a war against {@code againstFactionId}
	 * because of {@code cause}, telling every member online now.
	 */
	public static void record(ServerLevel level, String factionId, String againstFactionId, String cause) {
		if (level == null || factionId == null || againstFactionId == null) return;
		// No team or no members: nobody to tell.
		PlayerTeam team = level.m_6188_().m_83489_(factionId);
		if (team == null || team.m_6809_().isEmpty()) return;

		AllianceWarInboxData data = AllianceWarInboxData.get(level);
		AllianceWarInboxData.Notice notice = new AllianceWarInboxData.Notice(factionId, againstFactionId, cause);
		notice.recipients.addAll(team.m_6809_());

		for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
			if (!notice.recipients.contains(player.m_6302_())) continue;
			send(player, notice, false);
			notice.delivered.add(player.m_6302_());
		}
		if (!notice.complete()) data.notices.add(notice);
		data.m_77762_();
	}

	/**
	 * Delivers pending notices to a member who was away when the call came.
	 */
	@SubscribeEvent
	public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		ServerLevel level = player.m_284548_().m_7654_().m_129783_();
		if (level == null) return;

		AllianceWarInboxData data = AllianceWarInboxData.get(level);
		String name = player.m_6302_();
		boolean changed = false;
		for (AllianceWarInboxData.Notice notice : List.copyOf(data.notices)) {
			if (!notice.recipients.contains(name) || notice.delivered.contains(name)) continue;
			// Only deliver while the player is still in the faction the notice was for.
			Team current = player.m_5647_();
			if (current == null || !notice.factionId.equals(current.m_5758_())) continue;

			send(player, notice, true);
			notice.delivered.add(name);
			changed = true;
			if (notice.complete()) data.notices.remove(notice);
		}
		if (changed) data.m_77762_();
	}

	private static void send(ServerPlayer player, AllianceWarInboxData.Notice notice, boolean whileAway) {
		boolean stillAtWar = FactionEvents.recruitsDiplomacyManager != null
				&& FactionEvents.recruitsDiplomacyManager.getRelation(notice.factionId, notice.againstFactionId)
				== RecruitsDiplomacyManager.DiplomacyStatus.ENEMY;
		// A member who was away and comes back after the war ended is told it is over.
		if (whileAway && !stillAtWar) {
			player.m_213846_(Component.m_237113_("[Alliance] ").m_130940_(ChatFormatting.GOLD)
					.m_7220_(Component.m_237113_("While you were away, your faction was called to war with "
							+ notice.againstFactionId + " by " + notice.cause
							+ ". That war has since ended.").m_130940_(ChatFormatting.YELLOW)));
			return;
		}
		String prefix = whileAway ? "While you were away, your faction was" : "You are now";
		player.m_213846_(Component.m_237113_("[Alliance] ").m_130940_(ChatFormatting.GOLD)
				.m_7220_(Component.m_237113_(prefix + " AT WAR with " + notice.againstFactionId
								+ " - dragged in by " + notice.cause
								+ ". Break that alliance if you want no part of it.")
						.m_130940_(ChatFormatting.RED)));
	}
}
