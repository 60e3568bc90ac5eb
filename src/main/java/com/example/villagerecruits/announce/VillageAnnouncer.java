/*
 * Builds server-wide chat announcements for faction and village events: diplomacy changes,
 * attacks, conquests, trades, rebellions, growth boosts and population loss. Most public methods
 * first check config toggles and return silently when a required argument is null, then assemble a
 * coloured message in which faction names appear in white between coloured text. Every message
 * ends in broadcast, which sends it to the server's player list. Faction names come from
 * factionDisplayName, which prefers a scoreboard team's display name and falls back to the raw ID.
 * The three boost methods skip both the config toggles and the config hint.
 */
package com.example.villagerecruits.announce;

import com.example.villagerecruits.config.VRConfig;
import com.talhanation.recruits.world.RecruitsDiplomacyManager;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.scores.PlayerTeam;

/**
 * Stateless holder of static announcement helpers; nothing here keeps data between calls.
 */
public final class VillageAnnouncer {

    /**
     * Private so the class is only used through its static methods.
     */
    private VillageAnnouncer() {
    }

    /**
     * Passes a null previous status, so any status other than ENEMY or ALLY is worded as "have
     * made peace" and never as an alliance ending.
     */
    public static void announceDiplomacy(ServerLevel level,
                                         String factionA,
                                         String factionB,
                                         RecruitsDiplomacyManager.DiplomacyStatus status) {
        announceDiplomacy(level, factionA, factionB, null, status);
    }

    public static void announceDiplomacy(ServerLevel level,
                                         String factionA,
                                         String factionB,
                                         RecruitsDiplomacyManager.DiplomacyStatus previous,
                                         RecruitsDiplomacyManager.DiplomacyStatus status) {
        // Both the global switch and the diplomacy switch must be on; the rebellion announcements
        // reuse the same diplomacy switch.
        if (!VRConfig.COMMON.ANNOUNCE_ENABLED.get() || !VRConfig.COMMON.ANNOUNCE_DIPLOMACY.get()) {
            return;
        }
        // previous is allowed to be null because it is only read in the default branch.
        if (level == null || factionA == null || factionB == null || status == null) {
            return;
        }

        // Names are resolved once up front because every branch below uses both of them.
        Component a = factionDisplayName(level, factionA);
        Component b = factionDisplayName(level, factionB);

        MutableComponent msg;
        // ENEMY and ALLY get their own wording, and every other status falls to the default
        // branch, where the previous status picks the text.
        switch (status) {
            case ENEMY -> msg = Component.m_237113_("⚔ [Diplomacy] ")
                    .m_130940_(ChatFormatting.RED)
                    .m_7220_(a.m_6881_().m_130940_(ChatFormatting.WHITE))
                    .m_7220_(Component.m_237113_(" has declared war on ").m_130940_(ChatFormatting.RED))
                    .m_7220_(b.m_6881_().m_130940_(ChatFormatting.WHITE))
                    .m_7220_(Component.m_237113_("!").m_130940_(ChatFormatting.RED));
            case ALLY -> msg = Component.m_237113_("❤ [Diplomacy] ")
                    .m_130940_(ChatFormatting.GREEN)
                    .m_7220_(a.m_6881_().m_130940_(ChatFormatting.WHITE))
                    .m_7220_(Component.m_237113_(" and ").m_130940_(ChatFormatting.GREEN))
                    .m_7220_(b.m_6881_().m_130940_(ChatFormatting.WHITE))
                    .m_7220_(Component.m_237113_(" have formed an alliance.").m_130940_(ChatFormatting.GREEN));
            default -> {
                // Only a change away from ALLY reads as a broken alliance. For example, ALLY to
                // another status prints "The alliance between A and B has ended.", while ENEMY or
                // null to that status prints "A and B have made peace."
                if (previous == RecruitsDiplomacyManager.DiplomacyStatus.ALLY) {
                    msg = Component.m_237113_("💔 [Diplomacy] ")
                            .m_130940_(ChatFormatting.YELLOW)
                            .m_7220_(Component.m_237113_("The alliance between ").m_130940_(ChatFormatting.YELLOW))
                            .m_7220_(a.m_6881_().m_130940_(ChatFormatting.WHITE))
                            .m_7220_(Component.m_237113_(" and ").m_130940_(ChatFormatting.YELLOW))
                            .m_7220_(b.m_6881_().m_130940_(ChatFormatting.WHITE))
                            .m_7220_(Component.m_237113_(" has ended.").m_130940_(ChatFormatting.YELLOW));
                } else {
                    msg = Component.m_237113_("[Diplomacy] ")
                            .m_130940_(ChatFormatting.YELLOW)
                            .m_7220_(a.m_6881_().m_130940_(ChatFormatting.WHITE))
                            .m_7220_(Component.m_237113_(" and ").m_130940_(ChatFormatting.YELLOW))
                            .m_7220_(b.m_6881_().m_130940_(ChatFormatting.WHITE))
                            .m_7220_(Component.m_237113_(" have made peace.").m_130940_(ChatFormatting.YELLOW));
                }
            }
        }

        // The hint goes on last so it follows the closing punctuation of whichever sentence was
        // built.
        broadcast(level, withHint(msg));
    }

    public static void announceAttack(ServerLevel level,
                                      String attacker,
                                      String defender,
                                      BlockPos defenderCenter) {
        // Attacks have their own toggle alongside the global one.
        if (!VRConfig.COMMON.ANNOUNCE_ENABLED.get() || !VRConfig.COMMON.ANNOUNCE_ATTACKS.get()) {
            return;
        }
        // The defender's center is required here, unlike conquest, because its coordinates are
        // always printed.
        if (level == null || attacker == null || defender == null || defenderCenter == null) {
            return;
        }
        // Produces "⚔ [War] Attacker is launching an assault on Defender at [x, z]!", with the
        // bracketed pair built from two of the center's coordinates and shown in yellow.
        MutableComponent msg = Component.m_237113_("⚔ [War] ")
                .m_130940_(ChatFormatting.GOLD)
                .m_7220_(factionDisplayName(level, attacker).m_6881_().m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_(" is launching an assault on ").m_130940_(ChatFormatting.GOLD))
                .m_7220_(factionDisplayName(level, defender).m_6881_().m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_(" at ").m_130940_(ChatFormatting.GOLD))
                .m_7220_(Component.m_237113_("[" + defenderCenter.m_123341_() + ", " + defenderCenter.m_123343_() + "]")
                        .m_130940_(ChatFormatting.YELLOW))
                .m_7220_(Component.m_237113_("!").m_130940_(ChatFormatting.GOLD));
        broadcast(level, withHint(msg));
    }

    public static void announceConquest(ServerLevel level,
                                        String oldOwner,
                                        String newOwner,
                                        BlockPos center) {
        if (!VRConfig.COMMON.ANNOUNCE_ENABLED.get() || !VRConfig.COMMON.ANNOUNCE_CONQUEST.get()) {
            return;
        }
        // center is not checked here because the location clause below is optional.
        if (level == null || oldOwner == null || newOwner == null) {
            return;
        }
        MutableComponent msg = Component.m_237113_("☠ [Conquest] ")
                .m_130940_(ChatFormatting.DARK_RED)
                .m_7220_(factionDisplayName(level, newOwner).m_6881_().m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_(" has conquered a village from ").m_130940_(ChatFormatting.RED))
                .m_7220_(factionDisplayName(level, oldOwner).m_6881_().m_130940_(ChatFormatting.WHITE));
        // The location is added only when a center is known, so a null center gives "New has
        // conquered a village from Old!".
        if (center != null) {
            msg.m_7220_(Component.m_237113_(" at ").m_130940_(ChatFormatting.RED))
                    .m_7220_(Component.m_237113_("[" + center.m_123341_() + ", " + center.m_123343_() + "]")
                            .m_130940_(ChatFormatting.YELLOW));
        }
        // The closing mark is appended after the optional location so that it always ends the
        // sentence.
        msg.m_7220_(Component.m_237113_("!").m_130940_(ChatFormatting.RED));
        broadcast(level, withHint(msg));
    }

    /**
     * Amounts and item names are joined into the text as they are, so amountA 3 of "wheat" for
     * amountB 1 of "iron" reads "A traded 3 wheat for 1 iron with B.", and a null item name shows
     * as the word null.
     */
    public static void announceTrade(ServerLevel level,
                                     String factionA,
                                     String factionB,
                                     String givenByA,
                                     int amountA,
                                     String givenByB,
                                     int amountB) {
        if (!VRConfig.COMMON.ANNOUNCE_ENABLED.get() || !VRConfig.COMMON.ANNOUNCE_TRADE.get()) {
            return;
        }
        if (level == null || factionA == null || factionB == null) {
            return;
        }
        MutableComponent msg = Component.m_237113_("⚖ [Trade] ")
                .m_130940_(ChatFormatting.AQUA)
                .m_7220_(factionDisplayName(level, factionA).m_6881_().m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_(" traded " + amountA + " " + givenByA + " for ").m_130940_(ChatFormatting.AQUA))
                .m_7220_(Component.m_237113_(amountB + " " + givenByB).m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_(" with ").m_130940_(ChatFormatting.AQUA))
                .m_7220_(factionDisplayName(level, factionB).m_6881_().m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_(".").m_130940_(ChatFormatting.AQUA));
        broadcast(level, withHint(msg));
    }

    /**
     * Delegates with a null reason, which leaves out the "over ..." clause.
     */
    public static void announceRebellion(ServerLevel level,
                                         String parentID,
                                         BlockPos center,
                                         double score) {
        announceRebellion(level, parentID, center, score, null);
    }

    public static void announceRebellion(ServerLevel level,
                                         String parentID,
                                         BlockPos center,
                                         double score,
                                         String reason) {
        // Rebellions share the diplomacy toggle instead of having a switch of their own.
        if (!VRConfig.COMMON.ANNOUNCE_ENABLED.get() || !VRConfig.COMMON.ANNOUNCE_DIPLOMACY.get()) {
            return;
        }
        // center and reason may be null; each only adds an optional clause.
        if (level == null || parentID == null) {
            return;
        }
        MutableComponent msg = Component.m_237113_("\uD83D\uDD25 [Rebellion] ")
                .m_130940_(ChatFormatting.GOLD)
                .m_7220_(Component.m_237113_("A village of ").m_130940_(ChatFormatting.RED))
                .m_7220_(factionDisplayName(level, parentID).m_6881_().m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_(" has risen in revolt").m_130940_(ChatFormatting.RED));
        if (center != null) {
            msg.m_7220_(Component.m_237113_(" at ").m_130940_(ChatFormatting.RED))
                    .m_7220_(Component.m_237113_("[" + center.m_123341_() + ", " + center.m_123343_() + "]")
                            .m_130940_(ChatFormatting.YELLOW));
        }
        // A null or empty reason is treated the same way, and no "over" clause is added.
        if (reason != null && !reason.isEmpty()) {
            msg.m_7220_(Component.m_237113_(" over ").m_130940_(ChatFormatting.RED))
                    .m_7220_(Component.m_237113_(reason).m_130940_(ChatFormatting.GOLD));
        }
        // The final "!" comes after both optional clauses, giving for example "A village of X has
        // risen in revolt at [10, -5] over taxes!".
        msg.m_7220_(Component.m_237113_("!").m_130940_(ChatFormatting.RED));
        broadcast(level, withHint(msg));
    }

    /**
     * Boost announcements check no config toggle and get no hint, so they are sent whenever level
     * and faction are present.
     */
    public static void announceBoostStart(ServerLevel level,
                                          String factionID,
                                          BlockPos center,
                                          int durationSeconds) {
        if (level == null || factionID == null) {
            return;
        }
        MutableComponent msg = Component.m_237113_("\u26A1 [Village Boost] ")
                .m_130940_(ChatFormatting.YELLOW)
                .m_7220_(factionDisplayName(level, factionID).m_6881_().m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_(" is booming! Growth accelerated for the next " + durationSeconds + "s")
                        .m_130940_(ChatFormatting.YELLOW));
        if (center != null) {
            // The village location is a gray parenthetical after the duration, for example "
            // (village at [10, -5])".
            msg.m_7220_(Component.m_237113_(" (village at [" + center.m_123341_() + ", " + center.m_123343_() + "])")
                    .m_130940_(ChatFormatting.GRAY));
        }
        broadcast(level, msg);
    }

    public static void announceBoostDigest(ServerLevel level,
                                           String factionID,
                                           String summary) {
        // An empty summary counts as missing, so a digest with nothing to report sends nothing.
        if (level == null || factionID == null || summary == null || summary.isEmpty()) {
            return;
        }
        MutableComponent msg = Component.m_237113_("\u26A1 [Village Boost] ")
                .m_130940_(ChatFormatting.YELLOW)
                .m_7220_(factionDisplayName(level, factionID).m_6881_().m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_(": ").m_130940_(ChatFormatting.YELLOW))
                .m_7220_(Component.m_237113_(summary).m_130940_(ChatFormatting.GREEN));
        broadcast(level, msg);
    }

    public static void announceBoostEnd(ServerLevel level, String factionID) {
        if (level == null || factionID == null) {
            return;
        }
        // The possessive suffix is attached straight to the name, so the text reads "Name's growth
        // spurt has ended.".
        MutableComponent msg = Component.m_237113_("\u26A1 [Village Boost] ")
                .m_130940_(ChatFormatting.YELLOW)
                .m_7220_(factionDisplayName(level, factionID).m_6881_().m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_("'s growth spurt has ended.").m_130940_(ChatFormatting.GRAY));
        broadcast(level, msg);
    }

    /**
     * Adds a dark gray note about the config when ANNOUNCE_SHOW_HINT is on; otherwise the message
     * is returned unchanged.
     */
    private static MutableComponent withHint(MutableComponent msg) {
        if (!VRConfig.COMMON.ANNOUNCE_SHOW_HINT.get()) {
            return msg;
        }
        return msg.m_7220_(Component.m_237113_(" (you can disable these messages in the config)")
                .m_130948_(Style.f_131099_.m_131140_(ChatFormatting.DARK_GRAY).m_131155_(true)));
    }

    /**
     * Callers must pass a non-null level and center, since neither is checked before use. When
     * perished is true the survivor count is not shown; otherwise it reads, for example, "has been
     * decimated. 2 residents remain.".
     */
    public static void announcePopulationLoss(ServerLevel level, String factionId, BlockPos center, int survivors, boolean perished) {
        if (!VRConfig.COMMON.ANNOUNCE_ENABLED.get() || !VRConfig.COMMON.ANNOUNCE_VILLAGE_PERISH.get()) {
            return;
        }
        // The coordinate text carries no colour of its own, unlike the yellow coordinates in the
        // other announcements.
        MutableComponent message = Component.m_237113_("[Village] ")
                .m_130940_(ChatFormatting.RED)
                .m_7220_(factionDisplayName(level, factionId).m_6881_().m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_("'s village at [" + center.m_123341_() + ", " + center.m_123343_() + "] "))
                .m_7220_(Component.m_237113_(perished
                        ? "has perished. No residents remain."
                        : "has been decimated. " + survivors + " residents remain."));
        broadcast(level, withHint(message));
    }

    /**
     * All announcements pass through here; if the level has no server the message is dropped
     * without error.
     */
    private static void broadcast(ServerLevel level, Component msg) {
        MinecraftServer server = level.m_7654_();
        if (server == null) return;
        server.m_6846_().m_240416_(msg, false);
    }

    /**
     * Public so other code can show faction names the same way. A faction ID that matches a
     * scoreboard team shows that team's display name; an unknown ID shows as its own plain text.
     */
    public static Component factionDisplayName(ServerLevel level, String factionID) {
        PlayerTeam team = level.m_6188_().m_83489_(factionID);
        if (team != null) {
            return team.m_83364_();
        }
        return Component.m_237113_(factionID);
    }
}
