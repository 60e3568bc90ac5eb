package com.example.villagerecruits.economy;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageCenterCluster;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiRecord;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;

/**
 * A settlement's population cap, kept per claimed center
 * ({@link VillageFaction} centers can cap independently) and derived from the
 * number of beds the center owns.
 */
public final class PopulationCap {

    private PopulationCap() {}

    /**
     * Effective cap of the SETTLEMENT the given center belongs to: the sum of
     * its centers' caps (each clamped to max), with the top clamped to max
     * again at the settlement level.
     */
    public static int villageCap(VillageFaction f, BlockPos center) {
        if (f == null || center == null) return f == null ? effectiveCap(f) : effectiveCap(f, center);
        List<BlockPos> set = VillageCenterCluster.centersOfVillage(f, center);
        if (set.size() <= 1) return effectiveCap(f, center);
        long sum = 0;
        for (BlockPos c : set) sum += effectiveCap(f, c);
        long cap = Math.min(VRConfig.COMMON.POPULATION_CAP_MAX.get(), sum);
        return (int) cap;
    }

    /**
     * Current population cap of the given center, clamped to
     * [1, POPULATION_CAP_MAX]. Returns max when the cap is disabled. A center
     * without a stored cap is initialised on first read.
     */
    public static int effectiveCap(VillageFaction f, BlockPos center) {
        final int max = VRConfig.COMMON.POPULATION_CAP_MAX.get();
        if (!VRConfig.COMMON.POPULATION_CAP_ENABLED.get()) return max;
        int start = VRConfig.COMMON.POPULATION_CAP_START.get();
        int cap = f.getCenterCap(center);
        if (cap <= 0) {
            // A center touched for the first time: the capital inherits the
            // faction's current cap, any other center starts at the floor.
            cap = isCapital(f, center) && f.currentPopulationCap > 0
                    ? f.currentPopulationCap : start;
            f.setCenterCap(center, Math.min(max, Math.max(1, cap)));
        }
        if (cap > max) cap = max;
        if (cap < 1) cap = 1;
        return cap;
    }

    /**
     * The CAPITAL's effective population cap, or POPULATION_CAP_MAX when there
     * is no faction.
     */
    public static int effectiveCap(VillageFaction f) {
        if (f == null) return VRConfig.COMMON.POPULATION_CAP_MAX.get();
        return effectiveCap(f, f.center);
    }

    /**
     * Re-derive the center's bed count from the POI storage, record it in the
     * bed ledger and apply the matching cap. The cap may only shrink while the
     * center is entity-ticking; otherwise it can only grow. Returns false when
     * the center's chunk is not loaded. Returns true if the cap increased.
     */
    public static boolean recomputeFromBeds(ServerLevel level, VillageFaction f, BlockPos center) {
        if (!VRConfig.COMMON.POPULATION_CAP_ENABLED.get()) return false;
        if (f == null || center == null) return false;
        if (!level.m_7232_(center.m_123341_() >> 4, center.m_123343_() >> 4)) return false;
        int radius = com.example.villagerecruits.events.MobSpawnProtection.radiusFor(f, center);
        int beds;
        try {
            beds = countOwnedBeds(level, center, radius);
        } catch (Throwable ignored) {
            // Corrupted / half-initialised PoI storage: keep the current cap
            // rather than crashing the caller.
            return false;
        }
        f.setBedLedger(center, beds);
        markDirty(level);
        return applyCapFromBeds(f, center, beds, level.m_143340_(center));
    }

    /** Beds within {@code radius} blocks of {@code center} that this center owns. */
    private static int countOwnedBeds(ServerLevel level, BlockPos center, int radius) {
        long mine = VillageFaction.centerKey(center);
        List<BlockPos> rivals = otherCenters(level, mine);
        if (rivals.isEmpty()) {
            return (int) level.m_8904_().m_27121_(
                    h -> h.m_203565_(PoiTypes.f_218060_),
                    center, radius, PoiManager.Occupancy.ANY);
        }
        return (int) level.m_8904_().m_27181_(
                h -> h.m_203565_(PoiTypes.f_218060_),
                center, radius, PoiManager.Occupancy.ANY)
                .filter(p -> ownsBed(center, mine, rivals, p.m_27257_()))
                .count();
    }

    /**
     * Up to {@code limit} beds within {@code radius} that the source
     * {@code center} owns (no closer rival claims them).
     */
    public static List<BlockPos> ownedBeds(ServerLevel level, BlockPos center, int radius, int limit) {
        if (level == null || center == null || limit <= 0) return List.of();
        long mine = VillageFaction.centerKey(center);
        List<BlockPos> rivals = otherCenters(level, mine);
        try {
            return level.m_8904_().m_27181_(
                    h -> h.m_203565_(PoiTypes.f_218060_),
                    center, radius, PoiManager.Occupancy.ANY)
                    .map(PoiRecord::m_27257_)
                    .filter(bed -> rivals.isEmpty() || ownsBed(center, mine, rivals, bed))
                    .limit(limit)
                    .collect(java.util.stream.Collectors.toList());
        } catch (Throwable t) {
            return List.of();
        }
    }

    /** Ownership: strictly nearer a rival center claims the bed away (deterministic tie-break). */
    private static boolean ownsBed(BlockPos center, long mine, List<BlockPos> rivals, BlockPos bed) {
        double best = flatDistSq(center, bed);
        for (BlockPos rival : rivals) {
            double d = flatDistSq(rival, bed);
            if (d < best) return false;
            if (d == best && VillageFaction.centerKey(rival) < mine) return false;
        }
        return true;
    }

    private static double flatDistSq(BlockPos a, BlockPos b) {
        double dx = a.m_123341_() - b.m_123341_();
        double dz = a.m_123343_() - b.m_123343_();
        return dx * dx + dz * dz;
    }

    /** Every OTHER claimed center (all factions) — the rivals. */
    private static List<BlockPos> otherCenters(ServerLevel level, long exclude) {
        List<BlockPos> out = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        seen.add(exclude);
        for (VillageFaction other : VillageFactionManager.getAllFactions()) {
            if (other == null) continue;
            collectCenters(VillageFactionManager.getAllCentersOfFaction(other), seen, out);
            try {
                collectCenters(VillageClaimIntegration.getCentersForFaction(level, other.id), seen, out);
            } catch (Throwable ignored) {
                // claim data unavailable — rely on the others
            }
        }
        return out;
    }

    private static void collectCenters(List<BlockPos> centers, Set<Long> seen, List<BlockPos> out) {
        if (centers == null) return;
        for (BlockPos c : centers) {
            if (c != null && seen.add(VillageFaction.centerKey(c))) out.add(c);
        }
    }

    private static boolean isCapital(VillageFaction f, BlockPos center) {
        return f != null && f.center != null && center != null
                && VillageFaction.centerKey(f.center) == VillageFaction.centerKey(center);
    }

    /**
     * Adds {@code beds} counted while the center was offline to its bed ledger
     * and raises the cap to match; the cap is never lowered here. Does nothing
     * when the center has no ledger entry yet. Returns true if the cap
     * increased.
     */
    public static boolean addBedsOffline(ServerLevel level, VillageFaction f, BlockPos center, int beds) {
        if (!VRConfig.COMMON.POPULATION_CAP_ENABLED.get()) return false;
        if (f == null || center == null || beds <= 0) return false;
        int known = f.getBedLedger(center);
        if (known < 0) return false;
        int total = known + beds;
        f.setBedLedger(center, total);
        markDirty(level);
        return applyCapFromBeds(f, center, total, false);
    }

    /** Marks the faction save data dirty; failures are ignored. */
    private static void markDirty(ServerLevel level) {
        try {
            com.example.villagerecruits.data.VillageFactionSaveData.get(level).m_77762_();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Map a bed count to this center's cap and write it (+ the capital mirror
     * stat when applicable). Shrinks only when {@code allowDecrease} is set.
     * @return true iff the cap increased.
     */
    private static boolean applyCapFromBeds(VillageFaction f, BlockPos center, int beds, boolean allowDecrease) {
        int start = VRConfig.COMMON.POPULATION_CAP_START.get();
        int max = VRConfig.COMMON.POPULATION_CAP_MAX.get();
        double perBed = VRConfig.COMMON.POPULATION_PER_BED.get();
        int target = (int) Math.round(beds * perBed);
        int newCap = Math.max(start, Math.min(max, target));
        int cur = effectiveCap(f, center);
        // The applied cap never decreases unless allowDecrease is set.
        if (newCap == cur) return false;
        if (newCap < cur && !allowDecrease) return false;
        f.setCenterCap(center, Math.min(max, newCap));
        if (isCapital(f, center)) {
            f.currentPopulationCap = Math.min(max, newCap);
        }
        return newCap > cur;
    }

    /** Target plot count: the capital's cap, at least 1. */
    public static int targetPlotCount(VillageFaction f) {
        return Math.max(1, effectiveCap(f, f.center));
    }
}
