/*
 * Holds pending relation offers in a static map. interceptPair decides whether an automatic change
 * between an AI faction and a player faction becomes an offer. offer stores it and messages the
 * target leader with clickable buttons, answer applies or drops it, and tick removes lapsed ones.
 * Offers are keyed by an increasing int id that the chat commands pass back into answer.
 */
package com.example.villagerecruits.diplomacy;

import com.example.villagerecruits.announce.VillageAnnouncer;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.workers.PlayerBuildConsent;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsDiplomacyManager;
import com.talhanation.recruits.world.RecruitsDiplomacyManager.DiplomacyStatus;
import com.talhanation.recruits.world.RecruitsFaction;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * A PLAYER faction never changes its relations on its own: an alliance, a peace or a call into an
 * ally's war that the AI (or another player faction) wants is turned into an OFFER to the faction
 * LEADER, with clickable [ACCEPT] / [REFUSE] ({@code /vr_diplomacy}). An offer lapses after
 * {@code playerDiplomacyOfferTicks}. War declared BY the AI is never gated.
 */
public final class PlayerDiplomacyConsent {

    /**
     * One pending request from fromFaction asking toFaction to take status; expires is an absolute
     * game time.
     */
    private static final class Offer {
        final int id;
        final String fromFaction;
        final String toFaction;
        final DiplomacyStatus status;
        final long expires;

        Offer(int id, String fromFaction, String toFaction, DiplomacyStatus status, long expires) {
            this.id = id;
            this.fromFaction = fromFaction;
            this.toFaction = toFaction;
            this.status = status;
            this.expires = expires;
        }
    }

    /**
     * Insertion order is kept, so both the duplicate check and lapsing walk the offers oldest
     * first.
     */
    private static final Map<Integer, Offer> OFFERS = new LinkedHashMap<>();
    private static int nextId = 1;

    private PlayerDiplomacyConsent() {}

    /**
     * The automatic diplomacy wants {@code a} and {@code b} to become {@code next}. If that touches
     * a player faction and needs its consent, an offer goes to its leader and this returns true
     * (the change is not made now).
     */
    public static boolean interceptPair(ServerLevel level, String a, String b, DiplomacyStatus next) {
        // When consent is disabled, the status is null or the move is to ENEMY, the change passes
        // through untouched, so war never waits for a leader.
        if (!VRConfig.COMMON.PLAYER_DIPLOMACY_CONSENT.get() || next == null || next == DiplomacyStatus.ENEMY) {
            return false;
        }
        boolean playerA = PlayerBuildConsent.isPlayerFaction(a);
        boolean playerB = PlayerBuildConsent.isPlayerFaction(b);
        // Only a mixed pair is gated: two player factions or two AI factions both return false.
        // With a as AI and b as player, the offer goes from a to b.
        if (playerA == playerB) return false;
        if (playerA) offer(level, b, a, next);
        else offer(level, a, b, next);
        return true;
    }

    /** Offers {@code toFaction}'s leader the relation {@code status} with {@code fromFaction}. */
    public static void offer(ServerLevel level, String fromFaction, String toFaction, DiplomacyStatus status) {
        // A pair that already has an open offer is not asked again, even for a different status,
        // and interceptPair still returns true.
        for (Offer o : OFFERS.values()) {
            if (o.fromFaction.equals(fromFaction) && o.toFaction.equals(toFaction)) return; // already asked
        }
        // The offer is stored before the leader lookup, so it stays answerable and can lapse even
        // when the leader is offline and gets no message. For example, an offer made at tick 1000
        // with 6000 offer ticks expires at 7000.
        Offer o = new Offer(nextId++, fromFaction, toFaction, status,
                level.m_46467_() + VRConfig.COMMON.PLAYER_DIPLOMACY_OFFER_TICKS.get());
        OFFERS.put(o.id, o);
        ServerPlayer leader = leaderOf(level, toFaction);
        if (leader == null) return;
        String what = switch (status) {
            case ALLY -> "offers you an ALLIANCE";
            case NEUTRAL -> "offers you PEACE";
            default -> "asks you to change relations";
        };
        leader.m_213846_(Component.m_237113_("[Diplomacy] ").m_130940_(ChatFormatting.GOLD)
                .m_7220_(Component.m_237113_(VillageFactionManager.generatedNameFor(fromFaction) + " " + what + ". ")
                        .m_130940_(ChatFormatting.YELLOW))
                .m_7220_(button("[ACCEPT]", ChatFormatting.GREEN, "/vr_diplomacy accept " + o.id))
                .m_7220_(Component.m_237113_(" "))
                .m_7220_(button("[REFUSE]", ChatFormatting.RED, "/vr_diplomacy refuse " + o.id)));
    }

    private static MutableComponent button(String text, ChatFormatting color, String command) {
        // Bold, coloured text that runs the command when clicked and shows that command on hover.
        return Component.m_237113_(text).m_130948_(Style.f_131099_.m_131140_(color).m_131136_(true)
                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_(command))));
    }

    /** The faction's leader if online. */
    static ServerPlayer leaderOf(ServerLevel level, String factionId) {
        // Returns null when the faction manager is not ready, the faction is unknown, it has no
        // leader, or the leader is not online.
        if (FactionEvents.recruitsFactionManager == null) return null;
        RecruitsFaction rf = FactionEvents.recruitsFactionManager.getFactionByStringID(factionId);
        UUID leader = rf == null ? null : rf.getTeamLeaderUUID();
        return leader == null ? null : level.m_7654_().m_6846_().m_11259_(leader);
    }

    /** The leader answers offer {@code id}. */
    public static void answer(ServerPlayer player, int id, boolean accept) {
        Offer o = OFFERS.get(id);
        if (o == null) {
            player.m_213846_(Component.m_237113_("That offer is no longer open.").m_130940_(ChatFormatting.RED));
            return;
        }
        if (!LeaderInteractionManager.isFactionLeader(player, o.toFaction)) {
            player.m_213846_(Component.m_237113_("Only the faction leader can answer.").m_130940_(ChatFormatting.RED));
            return;
        }
        ServerLevel level = player.m_284548_();
        RecruitsDiplomacyManager diplo = FactionEvents.recruitsDiplomacyManager;
        // Accepting peace with a current enemy is blocked while AssaultManager reports a peace
        // lock. The method returns before the offer is removed, so the leader can accept again
        // later, until the offer lapses.
        if (accept && diplo != null && diplo.getRelation(o.toFaction, o.fromFaction) == DiplomacyStatus.ENEMY
                && AssaultManager.isPeaceLocked(level, o.toFaction, o.fromFaction, level.m_46467_())) {
            player.m_213846_(Component.m_237113_("[Diplomacy] No peace while the fighting goes on: "
                    + "the armies are still in the field.").m_130940_(ChatFormatting.RED));
            return;
        }
        OFFERS.remove(id);
        String other = VillageFactionManager.generatedNameFor(o.fromFaction);
        // A refusal, or an acceptance made while the diplomacy manager is missing, removes the
        // offer and tells both leaders it was refused.
        if (!accept || diplo == null) {
            player.m_213846_(Component.m_237113_("You refused " + other + ".").m_130940_(ChatFormatting.YELLOW));
            ServerPlayer asker = leaderOf(level, o.fromFaction);
            if (asker != null) asker.m_213846_(Component.m_237113_(
                    VillageFactionManager.generatedNameFor(o.toFaction) + " refused.").m_130940_(ChatFormatting.YELLOW));
            return;
        }
        // The old relation is read before setSymmetric so the announcement can report the change
        // from the previous status to the new one.
        DiplomacyStatus previous = diplo.getRelation(o.toFaction, o.fromFaction);
        VRDiplomacy.setSymmetric(diplo, o.toFaction, o.fromFaction, o.status, level);
        VillageAnnouncer.announceDiplomacy(level, o.fromFaction, o.toFaction, previous, o.status);
    }

    /** Lapses expired offers, telling the leader. */
    public static void tick(ServerLevel level) {
        long now = level.m_46467_();
        // The iterator's own remove is used so entries can be dropped while the map is being
        // walked.
        Iterator<Offer> it = OFFERS.values().iterator();
        while (it.hasNext()) {
            Offer o = it.next();
            // An offer lapses on the first tick at or after its expiry time, so one expiring at
            // 7000 is removed by the tick at 7000.
            if (now < o.expires) continue;
            it.remove();
            ServerPlayer leader = leaderOf(level, o.toFaction);
            if (leader != null) leader.m_213846_(Component.m_237113_("[Diplomacy] The offer from "
                    + VillageFactionManager.generatedNameFor(o.fromFaction) + " has lapsed.").m_130940_(ChatFormatting.GRAY));
        }
    }

    public static void clearAll() {
        OFFERS.clear();
        nextId = 1;
    }
}
