package com.example.villagerecruits.diplomacy;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.network.VRQueries;
import com.example.villagerecruits.npcgroups.TroopMovementManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Automatic troop balancing between the villages of AI village factions.
 *
 * <p>Every village gets a frontline priority from the foreign villages within range of it. Garrison
 * is then moved from the least urgent village that has men to spare toward the village that is
 * furthest below its share.</p>
 *
 * <p>Only AI village factions are balanced - a player faction moves its own men by hand from the map.</p>
 */
public final class VillageAutoTroopMovement {

    private VillageAutoTroopMovement() {}

    /** Per-faction earliest time (gameTime) of the next balancing pass. */
    private static final Map<String, Long> NEXT_BALANCE_TIME = new HashMap<>();

    private static final boolean DEBUG = false;

    /** One node of the garrison graph: a village, the group standing on it, and its recruit count. */
    private static final class Center {
        final BlockPos center;
        final VillageNPCGroupManager.NPCGroup group;
        final int strength;
        double priority;

        Center(BlockPos center, VillageNPCGroupManager.NPCGroup group, int strength) {
            this.center = center;
            this.group = group;
            this.strength = strength;
        }

        /** Two villages can resolve to the same nearby group. */
        static boolean sameGroup(Center a, Center b) {
            return a.group != null && b.group != null
                    && a.group.groupID != null && a.group.groupID.equals(b.group.groupID);
        }
    }

    /** One balancing pass over every AI village faction that is not cooling down. */
    public static void tick(ServerLevel level) {
        if (!VRConfig.COMMON.TROOP_MOVE_ENABLED.get()) return;
        if (!VRConfig.COMMON.AUTO_BALANCE_ENABLED.get()) return;

        // Faction-level diplomacy relations from the base mod.
        com.talhanation.recruits.world.RecruitsDiplomacyManager diplo =
                com.talhanation.recruits.FactionEvents.recruitsDiplomacyManager;
        if (diplo == null) return;

        long now = level.m_46467_();
        long cooldown = VRConfig.COMMON.AUTO_BALANCE_COOLDOWN.get();
        double radius = VRConfig.COMMON.AUTO_BALANCE_RADIUS.get();
        double radiusSq = radius * radius;
        double frontRange = VRConfig.COMMON.AUTO_BALANCE_FRONTLINE_RANGE.get();
        double wEnemy = VRConfig.COMMON.AUTO_BALANCE_WEIGHT_ENEMY.get();
        double wNeutral = VRConfig.COMMON.AUTO_BALANCE_WEIGHT_NEUTRAL.get();
        int minGarrison = VRConfig.COMMON.TROOP_MOVE_MIN_GARRISON.get();
        double fraction = VRConfig.COMMON.AUTO_BALANCE_FRACTION.get();

        // Every claimed village centre in the world with the faction that owns it.
        Map<BlockPos, String> allCenters = VillageClaimIntegration.getAllCentersWithFactions(level);
        if (allCenters.isEmpty()) return;

        // Bucket villages by owning faction.
        Map<String, List<BlockPos>> byFaction = new HashMap<>();
        for (Map.Entry<BlockPos, String> e : allCenters.entrySet()) {
            if (e.getValue() == null) continue;
            byFaction.computeIfAbsent(e.getValue(), k -> new ArrayList<>()).add(e.getKey());
        }

        for (Map.Entry<String, List<BlockPos>> entry : byFaction.entrySet()) {
            String factionID = entry.getKey();

            // Only AI village factions are shuffled around automatically.
            if (factionID == null || !VillageFactionManager.isAiVillageFaction(factionID)) continue;

            List<BlockPos> ownCenters = entry.getValue();
            if (ownCenters.size() < 2) continue; // need a donor AND a recipient

            long next = NEXT_BALANCE_TIME.getOrDefault(factionID, 0L);
            if (now < next) {
                continue;
            }

            // Build the garrison graph: one node per village that actually holds soldiers.
            List<Center> nodes = new ArrayList<>();
            for (BlockPos c : ownCenters) {
                VillageNPCGroupManager.NPCGroup g = VillageNPCGroupManager.findVillageGroupNear(level, factionID, c, 24.0);
                int men = VRQueries.countRecruitsAtCenter(level, factionID, c);
                if (men <= 0) {
                    continue;
                }
                Center node = new Center(c, g, men);
                node.priority = frontlineScore(diplo, factionID, c, allCenters, frontRange, wEnemy, wNeutral);
                nodes.add(node);
            }

            // Capital defence: the node nearest the capital gets extra priority from the hostile
            // share of the strength standing near the capital, with neutrals counted at their own weight.
            if (VRConfig.COMMON.CAPITAL_DEFENSE_ENABLED.get()) {
                com.example.villagerecruits.faction.VillageFaction vf =
                        com.example.villagerecruits.faction.VillageFactionManager.getFaction(factionID);
                BlockPos capital = (vf != null) ? vf.center : null;
                if (capital != null) {
                    Center capNode = nearestNode(nodes, capital);
                    if (capNode != null) {
                        double r = VRConfig.COMMON.CAPITAL_DEFENSE_THREAT_RADIUS.get();
                        double nw = VRConfig.COMMON.CAPITAL_DEFENSE_NEUTRAL_WEIGHT.get();
                        double w = VRConfig.COMMON.CAPITAL_DEFENSE_WEIGHT.get();
                        double threat = capitalThreatFraction(factionID, capital, r, nw);
                        capNode.priority += w * threat;
                    }
                }
            }

            if (nodes.size() < 2) {
                NEXT_BALANCE_TIME.put(factionID, now + cooldown);
                continue;
            }

            double totalPriority = 0;
            int totalStrength = 0;
            for (Center n : nodes) { totalPriority += n.priority; totalStrength += n.strength; }
            if (totalStrength <= 0) {
                NEXT_BALANCE_TIME.put(factionID, now + cooldown);
                continue;
            }

            // Donor = lowest-priority village with men to spare above the minimum garrison.
            Center donor = null, recipient = null;
            double donorScore = Double.POSITIVE_INFINITY;
            double recipientGap = 0;

            for (Center n : nodes) {
                int spare = n.strength - (minGarrison + 1);
                if (spare > 0 && n.priority < donorScore) {
                    donorScore = n.priority;
                    donor = n;
                }
                // Desired share proportional to frontline priority. If nothing is hot (all 0),
                // distribute evenly so the faction still spreads out instead of collapsing.
                double desired = (totalPriority <= 0)
                        ? (double) totalStrength / nodes.size()
                        : (n.priority / totalPriority) * totalStrength;
                double gap = desired - n.strength;
                if (gap > recipientGap) {
                    recipientGap = gap;
                    recipient = n;
                }
            }

            NEXT_BALANCE_TIME.put(factionID, now + cooldown);

            if (donor == null || recipient == null) continue;
            if (Center.sameGroup(donor, recipient)) continue;                 // same garrison, nothing to move
            // Only move toward strictly hotter ground: never pull back to a calmer village.
            if (recipient.priority <= donor.priority) {
                continue;
            }
            // Too far apart to march between.
            if (donor.center.m_123331_(recipient.center) > radiusSq) {
                continue;
            }

            // How many to move: a fraction of the slack, clamped so the donor keeps a floor
            // garrison and the move does not drain them flat.
            int spare = donor.strength - (minGarrison + 1);
            if (spare <= 0) continue;
            int amount = (int) Math.ceil(spare * fraction);
            amount = Math.max(1, Math.min(amount, spare));
            amount = Math.min(amount, Math.max(1, (int) Math.ceil(recipientGap)));

            TroopMovementManager.moveTroops(level, factionID, donor.center, recipient.center, amount, minGarrison);

            // One transfer per faction per pass.
        }
    }

    /**
     * Read-only account of what {@link #tick} would do, for the command. Moves nobody and arms no
     * cooldown.
     */
    public static String report(ServerLevel level, String onlyFaction) {
        StringBuilder sb = new StringBuilder();
        sb.append("§6[troopmove]§r ");
        if (!VRConfig.COMMON.TROOP_MOVE_ENABLED.get()) {
            return sb.append("§cOFF§7 - troopmove.enabled is false").toString();
        }
        if (!VRConfig.COMMON.AUTO_BALANCE_ENABLED.get()) {
            return sb.append("§cOFF§7 - troopmove.autoBalanceEnabled is false").toString();
        }
        com.talhanation.recruits.world.RecruitsDiplomacyManager diplo =
                com.talhanation.recruits.FactionEvents.recruitsDiplomacyManager;
        if (diplo == null) return sb.append("§cthe base mod's diplomacy manager is not available").toString();

        long now = level.m_46467_();
        long cooldown = VRConfig.COMMON.AUTO_BALANCE_COOLDOWN.get();
        double radius = VRConfig.COMMON.AUTO_BALANCE_RADIUS.get();
        double frontRange = VRConfig.COMMON.AUTO_BALANCE_FRONTLINE_RANGE.get();
        double wEnemy = VRConfig.COMMON.AUTO_BALANCE_WEIGHT_ENEMY.get();
        double wNeutral = VRConfig.COMMON.AUTO_BALANCE_WEIGHT_NEUTRAL.get();
        int minGarrison = VRConfig.COMMON.TROOP_MOVE_MIN_GARRISON.get();
        sb.append("§aON§7  evaluated every 1200 ticks, per-faction cooldown ").append(cooldown)
          .append(", radius ").append((int) radius)
          .append(", min garrison ").append(minGarrison).append('\n');

        Map<BlockPos, String> allCenters = VillageClaimIntegration.getAllCentersWithFactions(level);
        if (allCenters.isEmpty()) return sb.append("§7no village centres with claims in this world - nothing to balance").toString();

        Map<String, List<BlockPos>> byFaction = new HashMap<>();
        for (Map.Entry<BlockPos, String> e : allCenters.entrySet()) {
            if (e.getValue() == null) continue;
            byFaction.computeIfAbsent(e.getValue(), k -> new ArrayList<>()).add(e.getKey());
        }

        int shown = 0;
        for (Map.Entry<String, List<BlockPos>> entry : byFaction.entrySet()) {
            String id = entry.getKey();
            if (onlyFaction != null && !onlyFaction.equalsIgnoreCase(id)) continue;
            if (id == null) continue;

            if (!VillageFactionManager.isAiVillageFaction(id)) {
                // A player faction is only listed when it was asked for by id.
                if (onlyFaction != null) {
                    sb.append("§e").append(id)
                      .append("§7: a PLAYER faction - it moves troops by hand from the map, never automatically\n");
                    shown++;
                }
                continue;
            }
            shown++;
            sb.append("§b").append(id).append("§7: ");
            List<BlockPos> own = entry.getValue();
            if (own.size() < 2) {
                sb.append("only ").append(own.size()).append(" village - needs a donor AND a recipient\n");
                continue;
            }
            long next = NEXT_BALANCE_TIME.getOrDefault(id, 0L);
            String cd = now < next ? " §8(cooling down, " + (next - now) + " ticks)" : "";

            List<Center> nodes = new ArrayList<>();
            int noGroup = 0;
            for (BlockPos c : own) {
                VillageNPCGroupManager.NPCGroup g = VillageNPCGroupManager.findVillageGroupNear(level, id, c, 24.0);
                int men = VRQueries.countRecruitsAtCenter(level, id, c);
                if (men <= 0) { noGroup++; continue; }
                Center node = new Center(c, g, men);
                node.priority = frontlineScore(diplo, id, c, allCenters, frontRange, wEnemy, wNeutral);
                nodes.add(node);
            }
            // Capital defence, exactly as the real pass applies it.
            if (VRConfig.COMMON.CAPITAL_DEFENSE_ENABLED.get()) {
                com.example.villagerecruits.faction.VillageFaction vf =
                        com.example.villagerecruits.faction.VillageFactionManager.getFaction(id);
                BlockPos capital = (vf != null) ? vf.center : null;
                if (capital != null) {
                    Center capNode = nearestNode(nodes, capital);
                    if (capNode != null) {
                        double r = VRConfig.COMMON.CAPITAL_DEFENSE_THREAT_RADIUS.get();
                        double nw = VRConfig.COMMON.CAPITAL_DEFENSE_NEUTRAL_WEIGHT.get();
                        double w = VRConfig.COMMON.CAPITAL_DEFENSE_WEIGHT.get();
                        double threat = capitalThreatFraction(id, capital, r, nw);
                        capNode.priority += w * threat;
                    }
                }
            }
            if (nodes.size() < 2) {
                sb.append(own.size()).append(" villages but only ").append(nodes.size())
                  .append(" with any soldiers at all (").append(noGroup).append(" have none on the books)\n");
                continue;
            }
            int totalStrength = 0;
            double totalPriority = 0;
            for (Center n : nodes) { totalStrength += n.strength; totalPriority += n.priority; }
            if (totalStrength <= 0) {
                sb.append(nodes.size()).append(" villages, but NOT ONE soldier between them\n");
                continue;
            }

            Center donor = null, recipient = null;
            double donorScore = Double.POSITIVE_INFINITY, gapBest = 0;
            for (Center n : nodes) {
                if (n.strength - (minGarrison + 1) > 0 && n.priority < donorScore) { donorScore = n.priority; donor = n; }
                double desired = totalPriority <= 0 ? (double) totalStrength / nodes.size()
                        : (n.priority / totalPriority) * totalStrength;
                double gap = desired - n.strength;
                if (gap > gapBest) { gapBest = gap; recipient = n; }
            }

            sb.append(nodes.size()).append(" villages, ").append(totalStrength).append(" soldiers").append(cd).append('\n');
            if (donor == null) {
                sb.append("   §7no DONOR: nowhere has more than ").append(minGarrison + 1).append(" soldiers to spare\n");
                continue;
            }
            if (recipient == null) {
                sb.append("   §7no RECIPIENT: every village already has its share\n");
                continue;
            }
            if (Center.sameGroup(donor, recipient)) {
                sb.append("   §7donor and recipient are the same village\n");
                continue;
            }
            sb.append("   §7donor ").append(donor.center.m_123344_()).append(" (").append(donor.strength)
              .append(" men, front ").append(String.format("%.2f", donor.priority))
              .append(")  ->  ").append(recipient.center.m_123344_()).append(" (").append(recipient.strength)
              .append(" men, front ").append(String.format("%.2f", recipient.priority)).append(")\n");
            if (recipient.priority <= donor.priority) {
                sb.append("   §econtinues to HOLD: the recipient is not nearer the front than the donor, so moving men would not shorten anybody's line\n");
                continue;
            }
            // Spatial gate: without this a faction holding two villages on opposite ends of the
            // continent would be allowed to march men between them.
            double d = Math.sqrt(donor.center.m_123331_(recipient.center));
            if (d > radius) {
                sb.append("   §econtinues to HOLD: ").append((int) d).append(" blocks apart, over the ")
                  .append((int) radius).append("-block autoBalanceRadius\n");
                continue;
            }
            sb.append("   §aWILL MOVE§7 on the next pass").append(cd.isEmpty() ? "" : cd).append('\n');
        }
        if (shown == 0) sb.append("§7no AI faction owns two or more villages - there is nothing to balance between");
        return sb.toString().stripTrailing();
    }

    /**
     * How much does this village resemble the front line?
     *
     * <p>The nearest enemy village and the nearest neutral village inside {@code range} blocks each
     * add to the score by their weight, more the closer they are. A village with nothing foreign
     * near it scores 0 - rear ground.</p>
     */
    private static double frontlineScore(com.talhanation.recruits.world.RecruitsDiplomacyManager diplo,
                                         String factionID, BlockPos center, Map<BlockPos, String> allCenters,
                                         double range, double wEnemy, double wNeutral) {
        double bestEnemySq = Double.POSITIVE_INFINITY;
        double bestNeutralSq = Double.POSITIVE_INFINITY;
        double rangeSq = range * range;

        for (Map.Entry<BlockPos, String> e : allCenters.entrySet()) {
            String otherFaction = e.getValue();
            if (otherFaction == null || otherFaction.equals(factionID)) continue;

            double dx = e.getKey().m_123341_() - center.m_123341_();
            double dz = e.getKey().m_123343_() - center.m_123343_();
            double dSq = dx * dx + dz * dz;
            if (dSq > rangeSq) continue;

            com.talhanation.recruits.world.RecruitsDiplomacyManager.DiplomacyStatus rel =
                    diplo.getRelation(factionID, otherFaction);
            if (rel == com.talhanation.recruits.world.RecruitsDiplomacyManager.DiplomacyStatus.ENEMY) {
                if (dSq < bestEnemySq) bestEnemySq = dSq;
            } else if (rel != com.talhanation.recruits.world.RecruitsDiplomacyManager.DiplomacyStatus.ALLY) {
                if (dSq < bestNeutralSq) bestNeutralSq = dSq;
            }
        }

        double score = 0;
        if (bestEnemySq != Double.POSITIVE_INFINITY) {
            score += wEnemy * (1.0 - Math.sqrt(bestEnemySq) / range);
        }
        if (bestNeutralSq != Double.POSITIVE_INFINITY) {
            score += wNeutral * (1.0 - Math.sqrt(bestNeutralSq) / range);
        }
        return score;
    }

    /** The graph node whose village is nearest to {@code pos}. */
    private static Center nearestNode(List<Center> nodes, BlockPos pos) {
        Center best = null; double bestSq = Double.POSITIVE_INFINITY;
        for (Center n : nodes) {
            double dx = n.center.m_123341_() - pos.m_123341_();
            double dz = n.center.m_123343_() - pos.m_123343_();
            double d = dx * dx + dz * dz;
            if (d < bestSq) { bestSq = d; best = n; }
        }
        return best;
    }

    /**
     * Share of the strength standing within {@code radius} of the capital that is hostile
     * (enemies in full, neutrals at {@code neutralWeight}), clamped to [0, 1], or 0 if our
     * assessment is unknown.
     */
    private static double capitalThreatFraction(String factionID, BlockPos capital, double radius, double neutralWeight) {
        com.example.villagerecruits.assessment.FactionAssessment self =
                com.example.villagerecruits.assessment.FactionAssessmentManager.get(factionID);
        if (self == null) return 0.0; // assessment not yet known: assume no local threat

        double ownLocal = self.localStrengthNear(capital, radius);
        double enemyLocal = 0, neutralLocal = 0;
        for (String enemyId : self.enemies) {
            com.example.villagerecruits.assessment.FactionAssessment ea =
                    com.example.villagerecruits.assessment.FactionAssessmentManager.get(enemyId);
            if (ea != null) enemyLocal += ea.localStrengthNear(capital, radius);
        }
        for (String otherId : self.nearbyFactions) {
            if (self.enemies.contains(otherId) || self.allies.contains(otherId)) continue;
            com.example.villagerecruits.assessment.FactionAssessment na =
                    com.example.villagerecruits.assessment.FactionAssessmentManager.get(otherId);
            if (na != null) neutralLocal += na.localStrengthNear(capital, radius);
        }

        double hostile = enemyLocal + neutralWeight * neutralLocal;
        double denom = enemyLocal + neutralLocal + ownLocal + 1.0;
        double frac = hostile / denom;
        return frac < 0 ? 0 : (frac > 1 ? 1 : frac);
    }
}
