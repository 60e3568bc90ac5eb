/*
 * Turns a player's request into a rebellion against his own AI village faction, in two stages
 * linked by the shared OFFERS map. requestRebellion runs a chain of checks: config, membership, no
 * pending offer, no current uprising, the cooldown, a leader nearby, enough of the player's own
 * recruits, and enough discontent. Only when every check passes does it record an Offer and
 * reserve an external rebellion on the parent. tick, run once a second, then watches each offer
 * until the player joins a team that is neither the parent nor an AI village faction. At that
 * point start has the leader and a scaled share of the garrison defect and attack, and sets the
 * parent's cooldown in COOLDOWN. Each reservation is released when its offer leaves OFFERS,
 * whether it started or lapsed.
 */
package com.example.villagerecruits.rebellion;

import com.example.villagerecruits.announce.VillageAnnouncer;
import com.example.villagerecruits.assessment.FactionAssessmentManager;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.diplomacy.VRDiplomacy;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.AttackGroupManager;
import com.example.villagerecruits.npcgroups.DeployEligibility;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager.NPCGroup;
import com.example.villagerecruits.util.VRSpawn;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.world.RecruitsDiplomacyManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.Team;

/**
 * A rebellion a member of a village faction incites at his village's leader. The leader accepts
 * only when the village is discontent enough (the same {@link RebellionScore} as AI rebellions) and
 * the player brings enough recruits of his own. The player then has a while to found his own
 * faction; once he is on a team of his own, the leader and a share of the garrison (scaled by the
 * discontent, up to the configured cap) defect to it and besiege the village. One per parent
 * faction at a time, with a cooldown per parent.
 */
public final class PlayerRebellionManager {

    private PlayerRebellionManager() {}

    /** Blocks around the player in which his own recruits are counted. */
    private static final double OWN_RECRUIT_RADIUS = 64.0;

    /** An accepted rebellion waiting for the player to raise his banner. */
    private static final class Offer {
        final String parentId;
        final BlockPos center;
        /**
         * Total discontent at the moment of acceptance; start uses this stored value, not a fresh
         * one, to size the defection.
         */
        final double score;
        /**
         * Absolute game time in ticks: the request time plus the accept-expiry setting.
         */
        final long expiresAt;

        Offer(String parentId, BlockPos center, double score, long expiresAt) {
            this.parentId = parentId;
            this.center = center;
            this.score = score;
            this.expiresAt = expiresAt;
        }
    }

    /** Player -> his accepted offer. */
    private static final Map<UUID, Offer> OFFERS = new HashMap<>();
    /** Parent faction -> game time before which it cannot be hit again. */
    private static final Map<String, Long> COOLDOWN = new HashMap<>();

    /**
     * The checks run in order and the first one that fails answers in chat and returns. Nothing is
     * stored unless every check passes.
     */
    public static void requestRebellion(ServerPlayer player) {
        if (player == null) return;
        ServerLevel level = player.m_284548_();
        if (!VRConfig.COMMON.LEADER_REBEL_ENABLED.get()) {
            say(player, "Rebellions are not allowed here.");
            return;
        }
        VillageFaction parent = VillageFactionManager.getFactionForPlayer(player);
        if (parent == null || !VillageFactionManager.isAiVillageFaction(parent.id)) {
            say(player, "You are not one of ours.");
            return;
        }
        long now = level.m_46467_();
        if (OFFERS.containsKey(player.m_20148_())) {
            say(player, "We have already agreed. Raise your banner.");
            return;
        }
        if (VillageRebellionManager.hasRebellionFor(parent.id)) {
            say(player, "There is already an uprising against them.");
            return;
        }
        // No entry means this parent has never been hit. Otherwise requests are refused until game
        // time reaches the stored value.
        Long until = COOLDOWN.get(parent.id);
        if (until != null && now < until) {
            say(player, "Too soon. The last uprising is still on everyone's mind.");
            return;
        }
        BlockPos center = VillageFactionManager.getNearestCenterOfFaction(level, parent, player.m_20183_());
        // The garrison is looked up within 64 blocks of the faction centre nearest the player, not
        // around the player himself.
        NPCGroup group = center == null ? null
                : VillageNPCGroupManager.findVillageGroupNear(level, parent.id, center, 64.0);
        if (group == null || group.leader == null) {
            say(player, "There is nobody here to lead an uprising.");
            return;
        }
        int own = ownRecruitsNear(level, player);
        int needed = VRConfig.COMMON.PLAYER_REBEL_MIN_RECRUITS.get();
        if (own < needed) {
            say(player, "Too few soldiers of your own (" + own + " of " + needed + ").");
            return;
        }
        RebellionScore.Result score = RebellionScore.compute(level, parent, center, group,
                FactionAssessmentManager.get(parent.id));
        if (score.total < VRConfig.COMMON.PLAYER_REBEL_THRESHOLD.get()) {
            say(player, "The people are not angry enough to follow you (" + score.reason() + ").");
            return;
        }
        long expiry = VRConfig.COMMON.PLAYER_REBEL_ACCEPT_EXPIRY_TICKS.get();
        OFFERS.put(player.m_20148_(), new Offer(parent.id, center, score.total, now + expiry));
        // Paired with releaseExternalRebellion in tick, which runs once for each removed offer,
        // whether it started or expired.
        VillageRebellionManager.reserveExternalRebellion(parent.id);
        // Ticks are converted at 20 per second with integer division, so an expiry of 1210 ticks
        // is announced as 60 seconds.
        say(player, "So be it. Found your faction and raise your banner within "
                + expiry / 20 + " seconds, and we will follow you.");
    }

    /** Once a second: start the rebellions whose player now has a faction, and drop the lapsed offers. */
    public static void tick(ServerLevel level) {
        if (level == null || OFFERS.isEmpty()) return;
        long now = level.m_46467_();
        for (Iterator<Map.Entry<UUID, Offer>> it = OFFERS.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<UUID, Offer> e = it.next();
            Offer offer = e.getValue();
            // An offline player yields a null team, so his offer can only expire, and silently.
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(e.getKey());
            Team team = player == null ? null : player.m_5647_();
            String founded = team == null ? null : team.m_5758_();
            // The team name is the new faction id. Staying on the parent, or joining any AI
            // village faction, does not count as founding one.
            if (founded != null && !founded.equals(offer.parentId) && !VillageFactionManager.isAiVillageFaction(founded)) {
                // Removed through the iterator so the map can change mid-loop, and released before
                // start runs. A start that finds no garrison therefore leaves neither an offer nor
                // a cooldown behind.
                it.remove();
                VillageRebellionManager.releaseExternalRebellion(offer.parentId);
                start(level, player, founded, offer, now);
                continue;
            }
            // Strictly after expiresAt, so the offer still holds on the tick it is due.
            if (now > offer.expiresAt) {
                it.remove();
                VillageRebellionManager.releaseExternalRebellion(offer.parentId);
                if (player != null) say(player, "You took too long. The moment has passed.");
            }
        }
    }

    /**
     * Looks up the garrison again at the stored centre, because it may have shrunk or lost its
     * leader since acceptance.
     */
    private static void start(ServerLevel level, ServerPlayer player, String newId, Offer offer, long now) {
        NPCGroup group = VillageNPCGroupManager.findVillageGroupNear(level, offer.parentId, offer.center, 64.0);
        if (group == null || group.leader == null) {
            say(player, "The garrison is gone; there is nobody left to rise.");
            return;
        }
        UUID leaderId = group.leader;
        // The count includes the leader, so garrison - 1 is the number of members who could join
        // him.
        int garrison = VillageNPCGroupManager.pruneAndCountMembers(level, group);
        double fraction = Math.min(1.0, offer.score) * VRConfig.COMMON.PLAYER_REBEL_MAX_DEFECTOR_FRACTION.get();
        // Example: a score of 0.8 and a max fraction of 0.5 give 0.4. A garrison of 11 leaves 10
        // others, and round(4.0) gives 4 extras. Scores above 1 count as 1. A garrison of 0 or 1
        // clamps to 0 extras.
        int extra = Math.max(0, Math.min(garrison - 1, (int) Math.round(fraction * (garrison - 1))));
        List<UUID> extras = new ArrayList<>();
        // Takes the first ids in the order filterDeployable returns them. The result can be fewer
        // than extra when not enough members qualify.
        for (UUID id : DeployEligibility.filterDeployable(level, group.members, leaderId)) {
            if (extras.size() >= extra) break;
            extras.add(id);
        }
        // Picks a staging spot 45 blocks from the village centre at a random angle, and uses the
        // player's position when no spot is found.
        BlockPos staging = VRSpawn.deploySpotAround(level, offer.center, 45.0,
                level.f_46441_.m_188500_() * Math.PI * 2.0);
        if (staging == null) staging = player.m_20183_();

        RecruitsDiplomacyManager diplo = FactionEvents.recruitsDiplomacyManager;
        // Both factions are made enemies before the defection, but only when the Recruits
        // diplomacy manager exists.
        if (diplo != null) {
            VRDiplomacy.setSymmetric(diplo, newId, offer.parentId, RecruitsDiplomacyManager.DiplomacyStatus.ENEMY, level);
        }
        VillageNPCGroupManager.defectMembers(level, offer.parentId, newId, group, leaderId, extras, staging);
        List<UUID> defectors = new ArrayList<>();
        defectors.add(leaderId);
        defectors.addAll(extras);
        AttackGroupManager.deployAsAttackers(level, newId, defectors, offer.center);
        // Set only here, so the cooldown starts from a rebellion that actually happened, not from
        // an accepted or lapsed offer.
        COOLDOWN.put(offer.parentId, now + VRConfig.COMMON.PLAYER_REBEL_COOLDOWN_TICKS.get());
        say(player, "We are with you. " + defectors.size() + " of us march on the village.");
        VillageAnnouncer.announceAttack(level, newId, offer.parentId, offer.center);
    }

    private static int ownRecruitsNear(ServerLevel level, ServerPlayer player) {
        // The box is grown by 64 blocks on every side, so recruits are counted in a cube, not a
        // sphere. Only living recruits owned by this player count.
        AABB box = player.m_20191_().m_82400_(OWN_RECRUIT_RADIUS);
        UUID me = player.m_20148_();
        return level.m_6443_(AbstractRecruitEntity.class, box,
                r -> r.m_6084_() && me.equals(r.getOwnerUUID())).size();
    }

    /**
     * Prefixes the message with a gold "[Leader] " tag and shows the text itself in yellow.
     */
    private static void say(ServerPlayer player, String text) {
        player.m_213846_(Component.m_237113_("[Leader] ").m_130940_(ChatFormatting.GOLD)
                .m_7220_(Component.m_237113_(text).m_130940_(ChatFormatting.YELLOW)));
    }
}
