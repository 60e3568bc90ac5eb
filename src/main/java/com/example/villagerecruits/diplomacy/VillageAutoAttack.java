package com.example.villagerecruits.diplomacy;

import com.example.villagerecruits.assessment.FactionAssessment;
import com.example.villagerecruits.assessment.FactionAssessmentManager;
import com.example.villagerecruits.battles.BattleData;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.PlayerAutoOrders;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.faction.WarReaction;
import com.example.villagerecruits.intel.IntelAccess;
import com.example.villagerecruits.npcgroups.DeployEligibility;
import com.example.villagerecruits.npcgroups.FieldArmyManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.example.villagerecruits.sky.SkyWarGate;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsDiplomacyManager;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Auto-attack for village factions.
 *
 * For every faction with enemies, we evaluate enemy village centers in range using
 * {@link FactionAssessment}, pick the best feasible target, and order a field army march
 * through {@link FieldArmyManager}. Each faction has its own retry/attack cooldown.
 */
public class VillageAutoAttack {
    private static final boolean DEBUG = false;

    // Radius around a village center used for local strength and group lookups.
    private static final double LOCAL_RADIUS = 120.0;
    // Retry backoff for failed attacks.
    private static final long RETRY_COOLDOWN = 600L;

    // Target scoring weights (higher score = better target).
    private static final double W_RATIO = 0.5;   // our local strength share
    private static final double W_PROX = 0.3;    // closer targets preferred
    private static final double W_VALUE = 0.2;   // richer, larger enemies worth more

    private static int minAttackers() {
        // Never fewer than 15 attackers.
        return Math.max(15, VRConfig.COMMON.ATTACK_MIN_ATTACKERS.get());
    }

    /** Units the attacker keeps back as garrison: a fraction of deployable troops, at least 2
     *  and at most the flat minimum garrison. A fraction of 1.0 or more uses the flat count. */
    private static int garrisonReserve(int deployable, int flat) {
        double fraction = VRConfig.COMMON.ATTACK_MIN_GARRISON_FRACTION.get();
        if (fraction >= 1.0) return flat; // flat count only
        int scaled = (int) Math.floor(deployable * fraction);
        return Math.max(0, Math.min(flat, Math.max(2, scaled)));
    }
    /** Per-attacker retry safety valve (not a global stop). */
    private static final Map<String, Long> NEXT_ATTACK_TIME = new HashMap<>();

    /** A feasible attack target: which village to strike from, and which enemy village. */
    private static final class Target {
        final BlockPos attCenter;
        final VillageFaction defFaction;
        final BlockPos defCenter;
        final double ratio;       // believed local strength ratio (attacker share)
        final int defenders;      // believed local garrison defending the target
        final int attGarrison;    // deployable units at the launch village (incl. leader)

        Target(BlockPos attCenter, VillageFaction defFaction, BlockPos defCenter, double ratio, int defenders, int attGarrison) {
            this.attCenter = attCenter;
            this.defFaction = defFaction;
            this.defCenter = defCenter;
            this.ratio = ratio;
            this.defenders = defenders;
            this.attGarrison = attGarrison;
        }
    }

    public static void tick(ServerLevel level) {
        if (!VRConfig.COMMON.ATTACK_ENABLED.get()) return;

        RecruitsDiplomacyManager diplo = FactionEvents.recruitsDiplomacyManager;
        if (diplo == null) return;

        int radius = VRConfig.COMMON.ATTACK_RADIUS.get();
        double radiusSq = (double) radius * radius;
        double minRatio = VRConfig.COMMON.ATTACK_MIN_STRENGTH_RATIO.get();
        int minGarrison = VRConfig.COMMON.ATTACK_MIN_GARRISON.get();
        long baseCooldown = VRConfig.COMMON.ATTACK_BASE_COOLDOWN.get();
        long now = level.m_46467_();
        int maxEco = Math.max(1, VRConfig.COMMON.MAX_ECONOMY_POINTS.get());

        for (FactionAssessment att : FactionAssessmentManager.getAll()) {
            if (att == null || att.enemies.isEmpty() || att.factionID == null) {
                continue;
            }

            boolean playerFaction = !VillageFactionManager.isAiVillageFaction(att.factionID);
            // Per-faction retry backoff.
            long perFactionNext = NEXT_ATTACK_TIME.getOrDefault(att.factionID, 0L);
            if (now < perFactionNext) {
                continue;
            }

            VillageFaction attFaction = VillageFactionManager.getFaction(att.factionID);
            if (attFaction == null) {
                // Couldn't load; just backoff to avoid spamming.
                NEXT_ATTACK_TIME.put(att.factionID, now + RETRY_COOLDOWN);
                continue;
            }

            // Factions in a defensive posture don't launch attacks.
            if (WarReaction.isDefensive(attFaction, now)) {
                NEXT_ATTACK_TIME.put(att.factionID, now + RETRY_COOLDOWN);
                continue;
            }

            // ---- Pick the best feasible target. ----
            Target best = null;
            double bestScore = Double.NEGATIVE_INFINITY;

            for (String enemyID : att.enemies) {
                FactionAssessment def = FactionAssessmentManager.get(enemyID);
                if (def == null || def.centers.isEmpty()) continue;
                // Diplomacy is still checked directly — war must stay current, not stale.
                if (diplo.getRelation(att.factionID, enemyID) != RecruitsDiplomacyManager.DiplomacyStatus.ENEMY) {
                    continue;
                }

                VillageFaction defFaction = VillageFactionManager.getFaction(enemyID);
                if (defFaction == null) {
                    continue;
                }

                for (BlockPos attCenter : att.centers) {
                    // Player factions: attacks only from villages where they are enabled.
                    if (playerFaction && !PlayerAutoOrders.isAttackEnabled(level, attCenter)) {
                        continue;
                    }
                    for (BlockPos defCenter : def.centers) {
                        double distSq = attCenter.m_123331_(defCenter);
                        if (distSq > radiusSq) {
                            continue;
                        }
                        if (!IntelAccess.mayAttack(level, attFaction, enemyID, defCenter)) {
                            continue;
                        }
                        if (!SkyWarGate.mayAttack(attFaction, defCenter)) {
                            continue;
                        }

                        // Contested-village lock: another faction's assault is
                        // already resolving at this defender's village. Don't pile on.
                        if (AttackLockManager.isContestedByOther(level, defCenter,
                                att.factionID, now)) {
                            continue;
                        }
                        if (BattleData.siegeBlocked(att.factionID, defCenter, now)) {
                            continue;
                        }

                        // Local strength at the two ends: own side from assessment,
                        // enemy side through the attacker's belief model.
                        double attLocal = att.localStrengthNear(attCenter, LOCAL_RADIUS);
                        double defLocal = IntelAccess.believedStrength(att.factionID, defCenter, def, LOCAL_RADIUS);
                        double tot = attLocal + defLocal;
                        double ratio = tot <= 0 ? 0.5 : attLocal / tot;
                        if (ratio < minRatio) {
                            continue;
                        }

                        VillageNPCGroupManager.NPCGroup attGroup = VillageNPCGroupManager.findVillageGroupNear(level, att.factionID, attCenter, LOCAL_RADIUS);
                        if (attGroup == null) {
                            continue;
                        }
                        // Readiness check uses the runtime group, not the assessment snapshot.
                        int attDeployableCount = DeployEligibility.filterDeployable(level, attGroup.members, attGroup.leader).size() + 1; // + leader
                        int attReserve = garrisonReserve(attDeployableCount, minGarrison);
                        if (attDeployableCount < attReserve + minAttackers()) {
                            continue; // not enough expendable manpower
                        }

                        double proximity = 1.0 - (Math.sqrt(distSq) / radius);
                        // Target value: economy and village count (capped at 5).
                        double defValue = 0.5 * ((double) defFaction.economyPoints / maxEco)
                                + 0.5 * (Math.min(def.villageCount, 5) / 5.0);

                        double score = W_RATIO * ratio + W_PROX * proximity + W_VALUE * defValue;
                        if (score > bestScore) {
                            bestScore = score;
                            // Defender count as the attacker believes it, based on the live garrison.
                            VillageNPCGroupManager.NPCGroup defGroup = VillageNPCGroupManager.findVillageGroupNear(level, enemyID, defCenter, LOCAL_RADIUS);
                            int liveDefenders = (defGroup != null) ? defGroup.members.size() : 1;
                            int believedDef = IntelAccess.believedGarrison(att.factionID, defCenter, liveDefenders);
                            int defenders = Math.max(1, believedDef);
                            best = new Target(attGroup.patrolCenter, defFaction, defCenter, ratio, defenders, attDeployableCount);
                        }
                    }
                }
            }

            if (best == null) {
                // Nothing feasible right now — low retry backoff so a changed board can recover.
                NEXT_ATTACK_TIME.put(att.factionID, now + RETRY_COOLDOWN);
                continue;
            }

            // Commitment scales off believed defenders; the larger multiples need a faction that
            // can afford losses (several villages or plenty of spare troops).
            int defenders = Math.max(1, best.defenders);
            int attGarrison = Math.max(0, best.attGarrison);
            int attReserve = garrisonReserve(attGarrison, minGarrison);
            int spare = Math.max(0, attGarrison - attReserve - 1); // -1: never order own leader
            boolean canAffordLoss = att.villageCount >= 2 || spare >= defenders * 2;
            double tier;
            if (best.ratio >= 0.66 && canAffordLoss) tier = 2.5;
            else if (best.ratio >= 0.55 && canAffordLoss) tier = 1.5;
            else if (best.ratio >= 0.6) tier = 1.5;
            else tier = 0.8;
            // Floor: never order fewer than the minimum attacker count.
            int skillAttackers = Math.max(minAttackers(), (int) Math.ceil(tier * defenders));

            boolean reinforce = VRConfig.COMMON.ATTACK_REINFORCE_ENABLED.get() && skillAttackers > spare;

            FieldArmyManager.Result march = FieldArmyManager.orderAttack(
                    level, attFaction, best.attCenter, best.defFaction.id, best.defCenter, skillAttackers);
            if (!march.ok()) {
                NEXT_ATTACK_TIME.put(att.factionID, now + RETRY_COOLDOWN);
                continue;
            }

            double aggression = clamp(1.5 - best.ratio, 0.5, 1.5);
            long cooldown = (long) (baseCooldown * aggression)
                    + level.f_46441_.m_188503_(600);
            // War state scales the cooldown.
            cooldown = (long) (cooldown * WarReaction.attackCooldownScale(attFaction, now));
            NEXT_ATTACK_TIME.put(att.factionID, now + Math.max(20, cooldown));
        }
    }

    private static double clamp(double v, double min, double max) {
        return v < min ? min : (v > max ? max : v);
    }
}
