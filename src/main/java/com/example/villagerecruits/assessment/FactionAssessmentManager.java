package com.example.villagerecruits.assessment;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.example.villagerecruits.tanks.TankManager;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.world.RecruitsDiplomacyManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps {@link FactionAssessment} current for every faction in the world,
 * recomputing once a minute.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public class FactionAssessmentManager {

    /** 60 seconds at 20 ticks per second. */
    private static final int RECOMPUTE_INTERVAL = 1200;

    /** Stand-in strength for one pending recruit: the same as an unloaded member. */
    private static final double PAPER_RECRUIT_STRENGTH = CombatStrength.unloaded();

    private static final double NEARBY_RADIUS = 500.0;
    private static final double NEARBY_RADIUS_SQ = NEARBY_RADIUS * NEARBY_RADIUS;

    /**
     * Snapshot, swapped wholesale so a reader on another thread never sees a
     * half-built table.
     */
    private static volatile Map<String, FactionAssessment> CACHE = Collections.emptyMap();

    private static final long NEVER = Long.MIN_VALUE;
    private static long lastComputeTick = NEVER;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        ServerLevel overworld = event.getServer().m_129783_();
        if (overworld == null) return;

        long now = overworld.m_46467_();
        if (!isDue(now)) return;
        lastComputeTick = now;
        recompute(overworld);
    }

    /** The cached assessment for one faction, or null if it is unknown. */
    public static FactionAssessment get(String factionID) {
        if (factionID == null) return null;
        return CACHE.get(factionID);
    }

    /** Every cached assessment (read-only, live view of the current snapshot). */
    public static Collection<FactionAssessment> getAll() {
        return CACHE.values();
    }

    /**
     * Cadence predicate: the first observation is always due, and a game time
     * that went backwards (e.g. a restarted tick counter) is due as well.
     */
    private static boolean isDue(long now) {
        if (lastComputeTick == NEVER) return true;
        if (now < lastComputeTick) return true;
        return (now - lastComputeTick) >= RECOMPUTE_INTERVAL;
    }

    /** Clears the cache and the cadence clock. */
    public static void reset() {
        CACHE = Collections.emptyMap();
        lastComputeTick = NEVER;
    }

    /** Rebuilds the snapshot from the overworld immediately, ignoring the cadence. */
    public static void forceRecompute(ServerLevel level) {
        ServerLevel overworld = level.m_7654_().m_129783_();
        recompute(overworld);
        lastComputeTick = overworld.m_46467_();
    }

    /**
     * A/(A+B) relative strength from two assessments; 0.5 when both sides are
     * strengthless.
     */
    public static double relativeStrength(FactionAssessment a, FactionAssessment b) {
        double sa = a != null ? a.militaryStrength : 0.0;
        double sb = b != null ? b.militaryStrength : 0.0;
        double tot = sa + sb;
        if (tot <= 0.0) return 0.5;
        return sa / tot;
    }

    /** Convenience overload by faction IDs (missing IDs count as strengthless). */
    public static double relativeStrength(String aID, String bID) {
        return relativeStrength(get(aID), get(bID));
    }

    // ── Recompute ───────────────────────────────────────────────────────

    private static void recompute(ServerLevel level) {
        if (level == null) return;
        Map<String, FactionAssessment> result = new HashMap<>();

        // 1. Numeric shell per faction.
        for (VillageFaction faction : VillageFactionManager.getAllFactions()) {
            if (faction == null || faction.id == null) continue;
            FactionAssessment a = new FactionAssessment(faction.id);
            a.centers = VillageClaimIntegration.getCentersForFaction(level, faction.id);
            a.villageCount = a.centers.size();
            a.centroid = computeCentroid(a.centers);
            a.economyPoints = faction.economyPoints;
            a.incomeRate = faction.workers * VRConfig.COMMON.VILLAGER_INCOME.get();
            result.put(faction.id, a);
        }

        // 2. Sum non-attack groups' strength into the faction encoded in the
        //    group ID prefix (before "_center_").
        String prefixSep = "_center_";
        for (VillageNPCGroupManager.NPCGroup g : VillageNPCGroupManager.getAllGroups(level).values()) {
            if (g.groupID == null || g.isAttackGroup) continue;
            int sep = g.groupID.lastIndexOf(prefixSep);
            if (sep <= 0) continue;
            String factionID = g.groupID.substring(0, sep);
            FactionAssessment a = result.get(factionID);
            if (a == null) continue;

            double groupStrength = 0.0;
            for (UUID id : g.members) {
                groupStrength += memberStrength(level, id, g);
            }
            a.totalMembers += g.members.size();
            a.militaryStrength += groupStrength;
            if (g.patrolCenter != null) {
                a.strengthByCenter.merge(g.patrolCenter, groupStrength, Double::sum);
            }
        }

        // 3. Fold every village's pending recruits in, summed over the
        //    faction's own village centres.
        for (VillageFaction faction : VillageFactionManager.getAllFactions()) {
            if (faction == null || faction.id == null) continue;
            FactionAssessment a = result.get(faction.id);
            if (a == null) continue;
            for (BlockPos center : a.centers) {
                int pending = faction.getPendingRecruitTotal(center);
                if (pending <= 0) continue;
                a.totalMembers += pending;
                double s = pending * PAPER_RECRUIT_STRENGTH;
                a.militaryStrength += s;
                a.strengthByCenter.merge(center, s, Double::sum);
            }
        }

        // 3b. Fold tanks in: parked tanks per village centre, then deployed
        //     tanks per faction, both scored by the same formula.
        if (TankThreat.enabled()) {
            for (VillageFaction faction : VillageFactionManager.getAllFactions()) {
                if (faction == null || faction.id == null) continue;
                FactionAssessment a = result.get(faction.id);
                if (a == null) continue;
                for (BlockPos center : a.centers) {
                    int parked = TankThreat.parkedAt(center);
                    if (parked <= 0) continue;
                    double s = TankThreat.strengthOf(parked);
                    a.tanks += parked;
                    a.tankStrength += s;
                    a.militaryStrength += s;
                    a.strengthByCenter.merge(center, s, Double::sum);
                }
                // Deployed tanks belong to no village centre.
                int deployed = TankManager.deployedFor(faction.id);
                if (deployed > 0) {
                    double s = TankThreat.strengthOf(deployed);
                    a.tanks += deployed;
                    a.tankStrength += s;
                    a.militaryStrength += s;
                }
            }
        }

        // 4. Derive each faction's threat level and diplomacy lists from the
        //    factions with a village centre within NEARBY_RADIUS.
        RecruitsDiplomacyManager diplo = FactionEvents.recruitsDiplomacyManager;
        List<FactionAssessment> all = new ArrayList<>(result.values());
        for (FactionAssessment a : all) {
            for (FactionAssessment b : all) {
                if (a == b || !areClose(a, b)) continue;
                a.nearbyFactions.add(b.factionID);
                RecruitsDiplomacyManager.DiplomacyStatus rel = diplo != null
                        ? diplo.getRelation(a.factionID, b.factionID) : null;
                if (rel == RecruitsDiplomacyManager.DiplomacyStatus.ENEMY) {
                    a.enemies.add(b.factionID);
                    a.threatLevel += b.militaryStrength;
                    a.threatLevel += TankThreat.threatSurcharge(a.factionID, b.tankStrength);
                } else if (rel == RecruitsDiplomacyManager.DiplomacyStatus.ALLY) {
                    a.allies.add(b.factionID);
                }
            }
            a.threatLevel -= a.militaryStrength;
        }

        CACHE = result;
    }

    /**
     * Strength of one roster member: the combat-strength formula for a loaded,
     * living body, the constant unit for anyone else.
     */
    private static double memberStrength(ServerLevel level, UUID id, VillageNPCGroupManager.NPCGroup g) {
        Entity e = level.m_8791_(id);
        if (e instanceof AbstractRecruitEntity r && !r.m_21224_()) {
            return CombatStrength.of(r, id.equals(g.leader));
        }
        return CombatStrength.unloaded();
    }

    /** True when any centre of {@code a} is within {@value #NEARBY_RADIUS} of any centre of {@code b}. */
    private static boolean areClose(FactionAssessment a, FactionAssessment b) {
        for (BlockPos pa : a.centers) {
            for (BlockPos pb : b.centers) {
                if (pa.m_123331_(pb) <= NEARBY_RADIUS_SQ) return true;
            }
        }
        return false;
    }

    /** Integer centroid of a village-centre list (null for an empty list). */
    private static BlockPos computeCentroid(List<BlockPos> centers) {
        if (centers == null || centers.isEmpty()) return null;
        long x = 0, y = 0, z = 0;
        for (BlockPos c : centers) {
            x += c.m_123341_();
            y += c.m_123342_();
            z += c.m_123343_();
        }
        int n = centers.size();
        return new BlockPos((int) (x / n), (int) (y / n), (int) (z / n));
    }
}
