package com.example.villagerecruits.announce;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsClaim;
import com.talhanation.recruits.world.RecruitsDiplomacyManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.Team;

/**
 * Shows a village's name on the action bar when a player crosses into its claim, coloured by his
 * relation with it: green his own, aqua an ally, red at war, yellow neutral. It fires on the change
 * only; staying inside repeats nothing and leaving is silent.
 */
public final class VillageAreaAnnouncer {

    private VillageAreaAnnouncer() {
    }

    /** Player -> the claim he stood in at the last pass (owner and centre), absent when none. */
    private static final Map<UUID, String> LAST_AREA = new HashMap<>();

    public static void tick(ServerLevel level) {
        if (level == null || !VRConfig.COMMON.VILLAGE_AREA_ANNOUNCE.get()) return;
        for (ServerPlayer player : level.m_6907_()) {
            RecruitsClaim claim = VillageClaimIntegration.getClaimAt(level, player.m_20183_());
            String owner = claim == null ? null : claim.getOwnerFactionStringID();
            // Only villages: claims of factions this addon does not run are not announced.
            if (owner != null && VillageFactionManager.getFaction(owner) == null) owner = null;
            String area = owner == null ? null : owner + "@" + claim.getCenter();
            String before = area == null ? LAST_AREA.remove(player.m_20148_()) : LAST_AREA.put(player.m_20148_(), area);
            if (area == null || Objects.equals(before, area)) continue;
            Component name = claim.getName() == null || claim.getName().isEmpty()
                    ? VillageAnnouncer.factionDisplayName(level, owner) : Component.m_237113_(claim.getName());
            player.m_5661_(name.m_6881_().m_130940_(colourFor(player, owner)), true);
        }
    }

    private static ChatFormatting colourFor(ServerPlayer player, String owner) {
        Team team = player.m_5647_();
        String mine = team == null ? null : team.m_5758_();
        if (owner.equals(mine)) return ChatFormatting.GREEN;
        RecruitsDiplomacyManager diplo = FactionEvents.recruitsDiplomacyManager;
        if (mine == null || diplo == null) return ChatFormatting.YELLOW;
        RecruitsDiplomacyManager.DiplomacyStatus rel = diplo.getRelation(mine, owner);
        if (rel == RecruitsDiplomacyManager.DiplomacyStatus.ALLY) return ChatFormatting.AQUA;
        if (rel == RecruitsDiplomacyManager.DiplomacyStatus.ENEMY) return ChatFormatting.RED;
        return ChatFormatting.YELLOW;
    }

    /** Forget where everyone stood. */
    public static void reset() {
        LAST_AREA.clear();
    }
}
