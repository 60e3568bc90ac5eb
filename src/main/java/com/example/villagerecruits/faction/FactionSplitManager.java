package com.example.villagerecruits.faction;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.economy.AbstractRecruit;
import com.example.villagerecruits.economy.VillageSpecialization;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;
import com.example.villagerecruits.structures.production.VillageProductionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Faction collapse when a capital is lost.
 *
 * The remaining villages are grouped by proximity. With five or more villages in total the
 * first group keeps the original faction id; every other group becomes a new splinter
 * faction. With fewer villages the original faction is emptied and only splinters remain.
 * A single remaining village simply becomes the new capital.
 */
public final class FactionSplitManager {

    /** Upper bound on the number of groups the remaining villages are split into. */
    private static final int MAX_SPLITS = 3;

    /** Squared horizontal distance under which two centers count as the same village. */
    private static final double DEDUP_DIST_SQ = 12.0 * 12.0;

    private FactionSplitManager() {}

    /**
     * Splits the faction's remaining villages after its capital was lost. Rebel factions and
     * non-village factions are left alone.
     */
    public static void onCapitalLost(ServerLevel level, VillageFaction faction) {
        if (level == null || faction == null) return;
        String oldId = faction.id;
        if (oldId == null || !oldId.startsWith("village_") || oldId.startsWith("village_rebel_")) {
            return;
        }
        List<BlockPos> remaining = distinct(faction.additionalCenters);
        if (remaining.isEmpty()) return;

        if (remaining.size() == 1) {
            // Single survivor: promote it to the new capital and leave under the same id.
            faction.center = remaining.get(0);
            faction.additionalCenters.remove(remaining.get(0));
            faction.centerLocked = true;
            VillageFactionSaveData.get(level).m_77762_();
            announceSplit(level, oldId, 1);
            return;
        }

        int totalVillages = remaining.size() + 1;
        boolean keepOriginal = totalVillages >= 5;

        // Random number of groups between 2 and min(remaining, MAX_SPLITS).
        int maxGroups = Math.min(remaining.size(), MAX_SPLITS);
        int groups = 2 + level.f_46441_.m_188503_(maxGroups - 1);
        List<List<BlockPos>> clusters = clusterByProximity(remaining, groups, level);

        long now = level.m_46467_();
        int made = 0;
        for (int i = 0; i < clusters.size(); i++) {
            List<BlockPos> cluster = clusters.get(i);
            if (cluster.isEmpty()) continue;
            if (keepOriginal && made == 0) {
                // The first cluster stays with the original faction; its first member is the new capital.
                BlockPos capital = cluster.get(0);
                faction.center = capital;
                faction.centerLocked = true;
                faction.additionalCenters.remove(capital);
                for (BlockPos c : cluster) {
                    if (!c.equals(capital) && !faction.additionalCenters.contains(c)) {
                        faction.additionalCenters.add(c);
                    }
                }
                VillageFactionSaveData.get(level).m_77762_();
                made++;
            } else {
                BlockPos cap = cluster.get(0);
                String newId = "village_split_" + cap.m_123341_() + "_"
                        + cap.m_123343_() + "_" + now;
                createSplinterFaction(level, faction, oldId, newId, cluster);
                made++;
            }
        }
        if (!keepOriginal) {
            // the original faction keeps nothing
            faction.center = null;
            faction.additionalCenters.clear();
            faction.recruits.clear();
            VillageFactionSaveData.get(level).m_77762_();
        }
        refreshKnownPoliticalMarkers(level, remaining);
        announceSplit(level, oldId, made);
        VillageFactionManager.cleanupEmptyFactions(level);
    }

    /** Updates the known political markers of each center to its current owner. */
    private static void refreshKnownPoliticalMarkers(ServerLevel level, List<BlockPos> centers) {
        for (BlockPos center : centers) {
            VillageFaction owner = null;
            for (VillageFaction candidate : VillageFactionManager.getAllFactions()) {
                if (VillageFactionManager.isKnownCenterOfFaction(candidate, center)) {
                    owner = candidate;
                    break;
                }
            }
            if (owner == null) continue;
            boolean capital = owner.center != null
                    && com.example.villagerecruits.faction.VillageFaction.centerKey(owner.center)
                    == com.example.villagerecruits.faction.VillageFaction.centerKey(center);
            com.example.villagerecruits.fog.FogData.refreshKnownPolitics(level, center, owner.id, capital);
        }
    }

    private static void createSplinterFaction(ServerLevel level, VillageFaction origFaction,
                                              String oldId, String newId,
                                              List<BlockPos> cluster) {
        // The splinter should not get the same team colour as its parent.
        Integer avoidRgb = null;
        if (com.talhanation.recruits.FactionEvents.recruitsFactionManager != null) {
            com.talhanation.recruits.world.RecruitsFaction of = com.talhanation.recruits.FactionEvents.recruitsFactionManager.getFactionByStringID(oldId);
            if (of != null) avoidRgb = of.getTeamColor();
        }
        VillageFaction newF = VillageFactionManager.mintAiFaction(level, newId,
                VillageFactionManager.getVillageOwnerName(newId), avoidRgb);
        if (newF == null) return;

        // The first cluster member becomes the capital.
        BlockPos capital = cluster.get(0);
        newF.center = capital;
        newF.centerLocked = true;
        newF.roadsGenerated = true;

        for (BlockPos c : cluster) {
            // never add the capital to additionalCenters as well
            if (!c.equals(capital) && !newF.additionalCenters.contains(c)) {
                newF.additionalCenters.add(c);
            }
        }

        for (BlockPos c : cluster) {
            // Members of the village's NPC group follow their village to the new faction.
            VillageNPCGroupManager.NPCGroup g = VillageNPCGroupManager.findVillageGroupNear(level, oldId, c, 64.0);
            List<java.util.UUID> members = g != null
                    ? new ArrayList<>(g.members) : new ArrayList<>();

            // Move everything bound to this center over to the new faction.
            VillageClaimIntegration.transferCenterClaimOwner(level, c, newId);
            VillageNPCGroupManager.transferCenterGroup(level, oldId, newId, c);
            transferPaperGarrison(origFaction, newF, c, newId);
            VillageSpecialization.onFounded(level, newF, c);
            com.example.villagerecruits.claim.VillageCivilianTransfer.transfer(level, oldId, newId, c);
            VillageProductionManager.transferSitesNearCenter(level, oldId, newId, c);
            com.example.villagerecruits.structures.VillageSlots.transferSlotsNearCenter(
                    level, oldId, newId, c, 55);
            CityPlanManager.transferPlan(level, oldId, newId, c);
            VillageBannerPainter.paint(level, c, newId);

            for (java.util.UUID u : members) {
                origFaction.recruits.remove(u);
                newF.recruits.add(u);
            }
            origFaction.additionalCenters.remove(c);
        }
        VillageFactionSaveData.get(level).m_77762_();
    }

    /**
     * Moves the stored (unspawned) recruits of a center and its pending recruits to another
     * faction, retagging each recruit to the new faction id.
     */
    private static void transferPaperGarrison(VillageFaction from, VillageFaction to,
                                              BlockPos center, String newFactionId) {
        List<AbstractRecruit> paper = new ArrayList<>(from.getAbstractRecruits(center));
        for (AbstractRecruit man : paper) {
            from.removeAbstractRecruit(center, man);
            if (!to.addAbstractRecruit(center, man.retaggedToFaction(newFactionId))) {
                from.addAbstractRecruit(center, man); // put it back if the new faction refuses it
            }
        }
        int pending = from.getPendingRecruits(center);
        if (pending > 0) {
            from.setPendingRecruits(center, 0);
            to.setPendingRecruits(center, to.getPendingRecruits(center) + pending);
        }
    }

    // ------------------------------------------------------------------
    // Geography
    // ------------------------------------------------------------------

    /**
     * Greedy clustering: pick {@code groups} seeds far apart, then assign each village to the
     * nearest seed (seed = index 0 of its cluster).
     */
    private static List<List<BlockPos>> clusterByProximity(List<BlockPos> centers, int groups,
                                                           ServerLevel level) {
        groups = Math.max(1, Math.min(groups, centers.size()));
        List<BlockPos> shuffled = new ArrayList<>(centers);
        Collections.shuffle(shuffled, new Random(level.f_46441_.m_188505_()));

        // First seed: a random center.
        List<BlockPos> seeds = new ArrayList<>();
        seeds.add(shuffled.get(0));
        // Remaining seeds: the center furthest from all seeds chosen so far.
        while (seeds.size() < groups) {
            BlockPos far = null;
            double bestMin = -1;
            for (BlockPos c : shuffled) {
                if (seeds.contains(c)) continue;
                double minToSeed = Double.MAX_VALUE;
                for (BlockPos s : seeds) minToSeed = Math.min(minToSeed, s.m_123331_(c));
                if (minToSeed > bestMin) { bestMin = minToSeed; far = c; }
            }
            if (far == null) break;
            seeds.add(far);
        }

        List<List<BlockPos>> clusters = new ArrayList<>();
        for (int i = 0; i < seeds.size(); i++) {
            List<BlockPos> cl = new ArrayList<>();
            cl.add(seeds.get(i));
            clusters.add(cl);
        }
        for (BlockPos c : shuffled) {
            if (seeds.contains(c)) continue;
            int best = 0;
            double bestD = Double.MAX_VALUE;
            for (int i = 0; i < seeds.size(); i++) {
                double d = seeds.get(i).m_123331_(c);
                if (d < bestD) { bestD = d; best = i; }
            }
            clusters.get(best).add(c);
        }
        return clusters;
    }

    private static List<BlockPos> distinct(List<BlockPos> in) {
        List<BlockPos> out = new ArrayList<>();
        if (in == null) return out;
        for (BlockPos c : in) {
            if (c == null) continue;
            boolean dup = false;
            for (BlockPos p : out) {
                long dx = p.m_123341_() - c.m_123341_();
                long dz = p.m_123343_() - c.m_123343_();
                if (dx * dx + dz * dz < DEDUP_DIST_SQ) { dup = true; break; }
            }
            if (!dup) out.add(c);
        }
        return out;
    }

    private static void announceSplit(ServerLevel level, String oldId, int resultingFactions) {
        if (resultingFactions <= 1) return; // single survivors promote quietly
        try {
            net.minecraft.world.scores.PlayerTeam team = level.m_6188_().m_83489_(oldId);
            net.minecraft.network.chat.Component name = team != null
                    ? team.m_83364_()
                    : net.minecraft.network.chat.Component.m_237113_(oldId);
            net.minecraft.network.chat.MutableComponent msg =
                    net.minecraft.network.chat.Component.m_237113_("💥 [Collapse] ")
                            .m_130940_(net.minecraft.ChatFormatting.GOLD)
                            .m_7220_(name.m_6881_().m_130940_(net.minecraft.ChatFormatting.WHITE))
                            .m_7220_(net.minecraft.network.chat.Component.m_237113_(
                                    " lost its capital and shattered into " + resultingFactions
                                            + " rival factions!")
                                    .m_130940_(net.minecraft.ChatFormatting.RED));
            level.m_7654_().m_6846_().m_240416_(msg, false);
        } catch (Throwable ignored) {
            // cosmetic only
        }
    }
}
