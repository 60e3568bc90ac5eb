package com.example.villagerecruits.faction;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.npcgroups.TroopColumnManager;
import com.example.villagerecruits.npcgroups.TroopMovementManager;
import com.example.villagerecruits.technology.TechCategory;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsDiplomacyManager;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.Team;

/**
 * A village that just won a fight becomes emboldened; a village that just lost
 * goes on the defensive, pulls in reinforcements and asks its allies for help.
 * Only the most recent outcome per village is kept, and the posture returns to
 * NORMAL once the configured window has passed. Nothing here acts while the
 * war reaction is disabled in the config.
 */
public final class WarReaction
{
    private WarReaction() {}

    /** The three war postures a village can be in while a fight is still fresh. */
    public enum Posture { NORMAL, DEFENSIVE, EMBOLDENED }

    /**
     * Records a village's war outcome, announces it to the faction's players
     * and, on a loss, reinforces the threatened center and calls allies in.
     */
    public static void note(ServerLevel level, String factionId, boolean won, BlockPos where, String targetName)
    {
        if (level == null || factionId == null || factionId.isEmpty()) return;
        if (!VRConfig.COMMON.WAR_REACTION_ENABLED.get()) return;
        VillageFaction faction = VillageFactionManager.getFaction(factionId);
        if (faction == null) return;

        long now = level.m_46467_();
        faction.warOutcomeAt = now;
        faction.warOutcomeWin = won;
        faction.warOutcomeCenter = where;
        VillageFactionSaveData.get(level).m_77762_();

        tellTheFaction(level, faction, won, where, targetName);
        if (!won) {
            reinforce(level, faction, where);
            callAlliesToGarrison(level, faction, where);
        }
    }

    /**
     * After a loss, asks each allied AI village within range to send a column
     * of men to garrison the loser's center nearest the front. Each ally keeps
     * at least ATTACK_MIN_GARRISON men at home.
     */
    private static void callAlliesToGarrison(ServerLevel level, VillageFaction victim,
                                             BlockPos front)
    {
        if (!VRConfig.COMMON.ALLY_GARRISON_LOANS.get()) return;
        if (front == null) return;

        final int men = VRConfig.COMMON.ALLY_GARRISON_LOAN_MEN.get();
        if (men <= 0) return;

        RecruitsDiplomacyManager diplo = FactionEvents.recruitsDiplomacyManager;
        if (diplo == null) return;

        // Garrison the loser's center nearest to the front.
        BlockPos destination = VillageFactionManager.getNearestCenterOfFaction(level, victim, front);
        if (destination == null) return;

        double radius = VRConfig.COMMON.WAR_REACTION_REINFORCE_RADIUS.get();
        double radiusSq = radius * radius;
        final int keep = VRConfig.COMMON.ATTACK_MIN_GARRISON.get(); // men each ally keeps at home

        final long now = level.m_46467_();
        for (VillageFaction ally : VillageFactionManager.getAllFactions()) {
            if (ally == null || ally.id == null || ally.id.equals(victim.id)) continue;
            // Only AI villages are sent.
            if (!VillageFactionManager.isAiVillageFaction(ally.id)) continue;
            if (diplo.getRelation(ally.id, victim.id)
                    != RecruitsDiplomacyManager.DiplomacyStatus.ALLY) continue;
            // An ally still inside the window of its own recent loss does not answer.
            if (ally.warOutcomeAt > 0L && !ally.warOutcomeWin
                    && now - ally.warOutcomeAt < VRConfig.COMMON.WAR_REACTION_TICKS.get()) continue;

            // Muster at the ally's center nearest the destination.
            BlockPos source = VillageFactionManager.getNearestCenterOfFaction(level, ally, destination);
            if (source == null) continue;
            if (source.m_123331_(destination) > radiusSq) continue; // too far to answer

            TroopColumnManager
                    .send(level, ally, source, destination, men, keep, victim.id);
        }
    }

    /** The posture a faction is currently in (NORMAL after the recent window). */
    public static Posture postureOf(VillageFaction f, long now)
    {
        if (f == null) return Posture.NORMAL;
        if (!VRConfig.COMMON.WAR_REACTION_ENABLED.get()) return Posture.NORMAL;
        if (f.warOutcomeAt <= 0L) return Posture.NORMAL;
        // An outcome stamped in the future (e.g. against another world's clock)
        // is treated as stale instead of pinning the posture forever.
        if (f.warOutcomeAt > now) return Posture.NORMAL;
        if (now - f.warOutcomeAt > VRConfig.COMMON.WAR_REACTION_TICKS.get()) return Posture.NORMAL;
        return f.warOutcomeWin ? Posture.EMBOLDENED : Posture.DEFENSIVE;
    }

    public static boolean isDefensive(VillageFaction f, long now)  { return postureOf(f, now) == Posture.DEFENSIVE; }
    public static boolean isEmboldened(VillageFaction f, long now) { return postureOf(f, now) == Posture.EMBOLDENED; }

    /**
     * A multiplier for the attack cooldown. An emboldened village uses the
     * configured win scale (at least 0.05); every other posture gets 1.0.
     */
    public static double attackCooldownScale(VillageFaction f, long now)
    {
        return switch (postureOf(f, now)) {
            case EMBOLDENED -> Math.max(0.05, VRConfig.COMMON.WAR_REACTION_WIN_COOLDOWN_SCALE.get());
            default -> 1.0;
        };
    }

    /**
     * The research bonus for a MILITARY-branch pick: the configured bonus while
     * the village is DEFENSIVE, otherwise 0.
     */
    public static double researchMilitaryBonus(VillageFaction f, TechCategory branch, long now)
    {
        if (branch != TechCategory.MILITARY) return 0.0;
        return isDefensive(f, now) ? VRConfig.COMMON.WAR_REACTION_RESEARCH_BONUS.get() : 0.0;
    }

    /** Announce the outcome to the players on the faction's team. */
    private static void tellTheFaction(ServerLevel level, VillageFaction faction, boolean won,
                                       BlockPos where, String targetName)
    {
        if (!VRConfig.COMMON.WAR_REACTION_ANNOUNCE.get()) return;
        MinecraftServer server = level.m_7654_();
        if (server == null) return;

        MutableComponent msg = Component.m_237113_(won ? "[War] " : "[War] ")
                .m_130940_(won ? ChatFormatting.GREEN : ChatFormatting.RED)
                .m_7220_(Component.m_237113_(won
                                ? "We have won the " + targetName
                                : "We have lost the " + targetName)
                        .m_130940_(won ? ChatFormatting.GREEN : ChatFormatting.RED));
        if (where != null) {
            msg.m_7220_(Component.m_237113_(" at ").m_130940_(ChatFormatting.GRAY))
               .m_7220_(Component.m_237113_("[" + where.m_123341_() + ", " + where.m_123343_() + "]")
                       .m_130940_(ChatFormatting.YELLOW));
        }
        msg.m_7220_(Component.m_237113_(".").m_130940_(ChatFormatting.GRAY));
        MutableComponent tail = Component.m_237113_(won
                        ? "  The faction presses its advantage."
                        : "  The faction goes on the defensive and reinforces.")
                .m_130940_(ChatFormatting.DARK_GRAY);

        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            Team t = player.m_5647_();
            if (t != null && t.m_5758_().equals(faction.id)) {
                player.m_213846_(msg.m_6881_().m_7220_(tail));
            }
        }
    }

    /**
     * Moves troops from this faction's other centers within the configured
     * radius toward its center nearest the threatened position, up to a
     * per-village and a total cap, keeping the minimum garrison at each source.
     */
    private static void reinforce(ServerLevel level, VillageFaction faction, BlockPos threatened)
    {
        if (!VRConfig.COMMON.WAR_REACTION_REINFORCE.get()) return;
        if (threatened == null) return;
        int perVillage = VRConfig.COMMON.WAR_REACTION_REINFORCE_PER_VILLAGE.get();
        if (perVillage <= 0) return;
        int minGarrison = VRConfig.COMMON.ATTACK_MIN_GARRISON.get();
        double radius = VRConfig.COMMON.WAR_REACTION_REINFORCE_RADIUS.get();
        double radiusSq = radius * radius;
        BlockPos destination = VillageFactionManager.getNearestCenterOfFaction(level, faction, threatened);
        if (destination == null) return;
        int moved = 0;
        int budget = VRConfig.COMMON.WAR_REACTION_REINFORCE_MAX.get();
        for (BlockPos source : VillageFactionManager.getAllCentersOfFaction(faction)) {
            if (source == null || source.equals(destination)) continue;
            if (moved >= budget) break;
            if (source.m_123331_(destination) > radiusSq) continue; // too far to march in
            moved += TroopMovementManager.moveTroops(level, faction.id, source, destination, Math.min(perVillage, budget - moved), minGarrison);
        }
    }

    /** A one-line state for inspection and debugging. */
    public static String describe(VillageFaction f, long now)
    {
        if (!VRConfig.COMMON.WAR_REACTION_ENABLED.get()) return "war reaction: off";
        if (f == null || f.warOutcomeAt <= 0L) return "war reaction: no fight on record";
        long age = Math.max(0L, now - f.warOutcomeAt);
        Posture p = postureOf(f, now);
        String where = f.warOutcomeCenter == null ? "?" :
                f.warOutcomeCenter.m_123341_() + "," + f.warOutcomeCenter.m_123343_();
        return "war reaction: " + p + " (last fight " + (f.warOutcomeWin ? "WON" : "LOST")
                + " at " + where + ", " + (age / 20L) + "s ago)";
    }
}
