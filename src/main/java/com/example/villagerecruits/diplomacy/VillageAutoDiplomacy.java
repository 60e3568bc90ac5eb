package com.example.villagerecruits.diplomacy;

import com.example.villagerecruits.announce.VillageAnnouncer;
import com.example.villagerecruits.assessment.FactionAssessment;
import com.example.villagerecruits.assessment.FactionAssessmentManager;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.special.FactionRelations;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsDiplomacyManager;
import com.talhanation.recruits.world.RecruitsDiplomacyManager.DiplomacyStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Recalculates diplomacy between nearby village factions where at least one side is AI.
 */
public class VillageAutoDiplomacy {

    private static final double NEARBY_RADIUS = 500.0;
    private static final long PAIR_COOLDOWN = 3600L;
    private static final Map<String, Long> PAIR_COOLDOWNS = new HashMap<>();

    private static final double BIAS_WAR_WEIGHT = 0.45;
    private static final double BIAS_ALLY_WEIGHT = 0.45;
    private static final double BIAS_PEACE_WEIGHT = 0.2;
    private static final double BIAS_HOLD_WEIGHT = 0.2;

    public static void tick(ServerLevel level) {
        if (!VRConfig.COMMON.DIPLOMACY_ENABLED.get()) return;

        RecruitsDiplomacyManager diplo = FactionEvents.recruitsDiplomacyManager;
        if (diplo == null) return;

        long now = level.m_46467_();
        List<FactionAssessment> all = new ArrayList<>(FactionAssessmentManager.getAll());

        for (FactionAssessment a : all) {
            if (a == null) continue;
            for (String bID : a.nearbyFactions) {
                if (a.factionID.compareTo(bID) >= 0) continue; // evaluate each pair once

                // Skip pairs where neither side is an AI faction.
                boolean aiA = VillageFactionManager.isAiVillageFaction(a.factionID);
                boolean aiB = VillageFactionManager.isAiVillageFaction(bID);
                if (!aiA && !aiB) continue;

                FactionAssessment b = FactionAssessmentManager.get(bID);
                if (b == null) continue;

                String pairKey = a.factionID + "|" + bID;
                if (now < PAIR_COOLDOWNS.getOrDefault(pairKey, 0L)) continue;

                DiplomacyStatus current = diplo.getRelation(a.factionID, bID);
                DiplomacyStatus next = decide(level, a, b, current);

                // Assault peace lock: while locked, the war between the pair can't end.
                if (current == DiplomacyStatus.ENEMY && next != DiplomacyStatus.ENEMY
                        && AssaultManager.isPeaceLocked(level, a.factionID, bID, now)) continue;

                // Changes involving a player faction may be handed to the player for consent;
                // when consumed, only the pair cooldown applies here.
                if (next != null && next != current
                        && PlayerDiplomacyConsent.interceptPair(level, a.factionID, bID, next)) {
                    PAIR_COOLDOWNS.put(pairKey, now + PAIR_COOLDOWN);
                    continue;
                }

                if (next != null && next != current) {
                    setSymmetricRelation(diplo, a.factionID, bID, next, level);
                    PAIR_COOLDOWNS.put(pairKey, now + PAIR_COOLDOWN);
                }
            }
        }
    }

    private static DiplomacyStatus decide(ServerLevel level, FactionAssessment a, FactionAssessment b, DiplomacyStatus current) {
        double ratio = FactionAssessmentManager.relativeStrength(a, b); // above 0.5: a is stronger
        double proximity = proximity(a, b);
        boolean sharedEnemy = sharesEnemy(a, b);
        double r = level.f_46441_.m_188500_();

        // Tunables from config.
        double warBias = VRConfig.COMMON.DIPLOMACY_WAR_BIAS.get();
        double allyBias = VRConfig.COMMON.DIPLOMACY_ALLY_BIAS.get();
        double sharedBonus = VRConfig.COMMON.DIPLOMACY_SHARED_ENEMY_ALLY_BONUS.get();
        double multiWarPen = VRConfig.COMMON.DIPLOMACY_MULTI_WAR_PENALTY.get();
        double peaceBias = VRConfig.COMMON.DIPLOMACY_PEACE_BIAS.get();
        double allyBreakBias = VRConfig.COMMON.DIPLOMACY_ALLY_BREAK_BIAS.get();
        double ambition = VRConfig.COMMON.DIPLOMACY_AMBITION.get();
        double survivalBonus = VRConfig.COMMON.DIPLOMACY_SURVIVAL_ALLY_BONUS.get();
        boolean survivalPressure = sharesExpandingThreat(a, b);
        
        // Signed pair bias: positive values favour friendly relations.
        double bias = com.example.villagerecruits.special.FactionRelations.bias(a.factionID, b.factionID);
        // The multi-front penalty only applies to factions that aren't clearly dominant,
        // so strong factions can keep expanding.
        boolean dominant = ratio > 0.6;

        if (current == DiplomacyStatus.NEUTRAL) {
            // war chance, amplified by asymmetry & ambition
            double enemyChance = warBias;
            if (ratio > 0.5) enemyChance += (ratio - 0.5) * 1.2 * ambition; // dominant faction hunts
            if (ratio < 0.35) enemyChance -= (0.35 - ratio) * 1.0;          // weak side avoids wars
            if (!dominant) enemyChance -= a.enemyCount() * multiWarPen;     // multi-front shyness (not for winners)
            enemyChance *= (0.6 + 0.4 * proximity);         // distance lowers war odds
            enemyChance -= bias * BIAS_WAR_WEIGHT;          // pair personality
            enemyChance = clamp(enemyChance, 0.0, 0.95);

            // alliance chance, amplified by shared enemies and weakness
            double allyChance = allyBias;
            if (ratio < 0.4) allyChance += (0.4 - ratio) * 1.2;             // weak alliance hunger
            if (sharedEnemy) allyChance += sharedBonus;                     // shared-threat coalitions
            // Alliance survival: a larger shared neighbour pushes both sides toward allying
            // and away from opening new fronts.
            if (survivalPressure) {
                allyChance += survivalBonus;
                enemyChance *= 0.4; // don't open new fronts under pressure
            }
            if (dominant) allyChance *= 0.3;                                // big predators rarely ally
            allyChance += bias * BIAS_ALLY_WEIGHT;
            allyChance = clamp(allyChance, 0.0, 0.9);

            if (r < enemyChance) return DiplomacyStatus.ENEMY;
            if (r < enemyChance + allyChance) return DiplomacyStatus.ALLY;
            return DiplomacyStatus.NEUTRAL;
        }

        if (current == DiplomacyStatus.ALLY) {
            // alliances break when one side grows dominant, or no common cause remains
            double breakChance = allyBreakBias;
            if (ratio < 0.35) breakChance += 0.1;                           // big partner
            if (ratio > 0.65) breakChance += (ratio - 0.65) * 1.0 * ambition; // stronger ally turns
            if (!sharedEnemy) breakChance += 0.05;                          // no shared enemy
            breakChance -= bias * BIAS_HOLD_WEIGHT;
            // Survival pressure keeps alliances together.
            if (survivalPressure) breakChance *= 0.3;
            breakChance = clamp(breakChance, 0.0, 0.8);
            if (r < breakChance) {
                // An ally turning on you can jump straight to ENEMY if dominant
                return (dominant && ratio > 0.65) ? DiplomacyStatus.ENEMY : DiplomacyStatus.NEUTRAL;
            }
            return DiplomacyStatus.ALLY;
        }

        if (current == DiplomacyStatus.ENEMY) {
            // peace chance: base, amplified when worn down or weaker; distant wars fizzle
            double peaceChance = peaceBias;
            if (!dominant) peaceChance += a.enemyCount() * 0.03;            // worn down by many wars (unless dominant)
            if (ratio < 0.35) peaceChance += 0.1;                           // we're losing -> seek peace
            peaceChance += (1.0 - proximity) * 0.04;
            if (dominant) peaceChance *= 0.4;                               // winners don't quit
            peaceChance += bias * BIAS_PEACE_WEIGHT;
            peaceChance = clamp(peaceChance, 0.0, 0.6);
            if (r < peaceChance) return DiplomacyStatus.NEUTRAL;
            return DiplomacyStatus.ENEMY; // no flip-to-ally straight from war
        }

        return null;
    }

    private static void setSymmetricRelation(RecruitsDiplomacyManager diplo, String x, String y, DiplomacyStatus status, ServerLevel level) {
        DiplomacyStatus previous = diplo.getRelation(x, y);
        VRDiplomacy.setSymmetric(diplo, x, y, status, level);

        // For a new war between an AI and a player faction, announce the AI side as the declarer.
        String fx = x;
        String fy = y;
        if (status == DiplomacyStatus.ENEMY && y.equals(warDeclarer(x, y))) {
            fx = y;
            fy = x;
        }
        com.example.villagerecruits.announce.VillageAnnouncer.announceDiplomacy(level, fx, fy, previous, status);
    }

    /** The AI party of a new war between an AI and a player faction; null when both or
     *  neither side is AI. */
    private static String warDeclarer(String x, String y) {
        boolean xAi = VillageFactionManager.isAiVillageFaction(x);
        boolean yAi = VillageFactionManager.isAiVillageFaction(y);
        if (xAi == yAi) return null;
        return xAi ? x : y;
    }

    /**
     * What would an AI faction do with {@code otherFactionId} right now? Runs the same
     * {@link #decide} roll the automatic pass uses. Returns {@code true} if the AI would
     * land on {@code requested}.
     */
    public static boolean aiWouldAccept(ServerLevel level, String aiFactionId, String otherFactionId,
                                        DiplomacyStatus requested) {
        RecruitsDiplomacyManager diplo = FactionEvents.recruitsDiplomacyManager;
        if (diplo == null || aiFactionId == null || otherFactionId == null || requested == null) return false;
        FactionAssessment ai = FactionAssessmentManager.get(aiFactionId);
        FactionAssessment other = FactionAssessmentManager.get(otherFactionId);
        if (ai == null || other == null) {
            // Missing assessments: recompute once and retry.
            FactionAssessmentManager.forceRecompute(level);
            ai = FactionAssessmentManager.get(aiFactionId);
            other = FactionAssessmentManager.get(otherFactionId);
        }
        if (ai == null || other == null) return false;
        DiplomacyStatus current = diplo.getRelation(aiFactionId, otherFactionId);
        return decide(level, ai, other, current) == requested;
    }

    /**
     * Freezes the pair in the automatic pass for PAIR_COOLDOWN ticks from {@code now}.
     */
    public static void freezePair(String a, String b, long now) {
        if (a == null || b == null || a.equals(b)) return;
        String pairKey = a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
        PAIR_COOLDOWNS.put(pairKey, now + PAIR_COOLDOWN);
    }

    /**
     * Lets alliance blocs react to a new war between {@code a} and {@code b}.
     */
    public static void onWarDeclared(ServerLevel level, String a, String b) {
        RecruitsDiplomacyManager diplo = FactionEvents.recruitsDiplomacyManager;
        if (diplo == null || a == null || b == null || a.equals(b)) return;
        AllianceBloc.afterRelationChanged(diplo, a, b,
                DiplomacyStatus.NEUTRAL, DiplomacyStatus.ENEMY, level);
    }

    private static double proximity(FactionAssessment a, FactionAssessment b) {
        double bestSq = Double.MAX_VALUE;
        for (BlockPos pa : a.centers) {
            for (BlockPos pb : b.centers) {
                double d = pa.m_123331_(pb);
                if (d < bestSq) bestSq = d;
            }
        }
        if (bestSq == Double.MAX_VALUE) return 0.0;
        double p = 1.0 - Math.sqrt(bestSq) / NEARBY_RADIUS;
        return clamp(p, 0.0, 1.0);
    }

    private static boolean sharesEnemy(FactionAssessment a, FactionAssessment b) {
        for (String e : a.enemies) {
            if (b.enemies.contains(e)) return true;
        }
        return false;
    }

    /**
     * True if a and b share a nearby third faction with more than one village and more
     * villages than either of them.
     */
    private static boolean sharesExpandingThreat(FactionAssessment a, FactionAssessment b) {
        for (String x : a.nearbyFactions) {
            if (!x.equals(a.factionID) && !x.equals(b.factionID) && b.nearbyFactions.contains(x)) {
                FactionAssessment xa = FactionAssessmentManager.get(x);
                if (xa == null || xa.villageCount <= 1) continue;
                if (xa.villageCount > a.villageCount && xa.villageCount > b.villageCount) return true;
            }
        }
        return false;
    }

    private static double clamp(double v, double min, double max) {
        return v < min ? min : (v > max ? max : v);
    }
}
