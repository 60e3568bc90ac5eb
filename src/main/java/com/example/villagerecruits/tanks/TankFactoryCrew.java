package com.example.villagerecruits.tanks;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.structures.production.VillageProductionManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * The tank factory's crew: a Machinist Foreman (role 0) and three machinists (role 1). The
 * longest-serving machinist past the seniority mark is the Senior Machinist. Efficiency is the
 * senior's share plus each other machinist's share; with no foreman the line runs at the
 * unattended efficiency.
 */
public final class TankFactoryCrew {

    private static final String TAG_ROLE = "VR_FactoryRole";

    private TankFactoryCrew() {}

    /** 0 foreman, 1 machinist, -1 not crew. */
    public static int roleOf(Entity e) {
        if (e == null || !e.getPersistentData().m_128441_(TAG_ROLE)) return -1;
        return e.getPersistentData().m_128451_(TAG_ROLE);
    }

    public static void stamp(Entity e, int role) {
        e.getPersistentData().m_128405_(TAG_ROLE, role);
    }

    public static String nameFor(int role, boolean senior) {
        if (role == 0) return "Machinist Foreman";
        return senior ? "Senior Machinist" : "Machinist";
    }

    /** The clock service and assembly are counted on. */
    public static long serviceClock(ServerLevel level) {
        return level.m_46467_();
    }

    public static long seniorityTicks() {
        return VRConfig.COMMON.TANK_FACTORY_SENIOR_SERVICE_TICKS.get();
    }

    /** Post 0 is the foreman, 1..3 the machinist slots. */
    public static boolean hired(VillageProductionManager.Site site, int post) {
        if (site == null) return false;
        if (post == 0) return site.workerId != null && site.workerDeadSince == 0L;
        int i = post - 1;
        return i < site.crewIds.length && site.crewIds[i] != null && site.crewDeadSince[i] == 0L;
    }

    /** Service of the machinist in slot {@code i}; 0 when the slot is empty or lost. */
    public static long serviceOf(VillageProductionManager.Site site, int i, long day) {
        if (!hired(site, i + 1) || site.crewHiredAt[i] <= 0L) return 0L;
        return Math.max(0L, day - site.crewHiredAt[i]);
    }

    /** The slot of the Senior Machinist, or -1 when nobody has served long enough. */
    public static int seniorIndex(VillageProductionManager.Site site, long day) {
        int best = -1;
        long bestService = -1L;
        for (int i = 0; i < site.crewIds.length; i++) {
            long s = serviceOf(site, i, day);
            if (!hired(site, i + 1) || s < seniorityTicks()) continue;
            if (s > bestService) {
                bestService = s;
                best = i;
            }
        }
        return best;
    }

    /** The line's efficiency, 0..1. */
    public static double efficiency(VillageProductionManager.Site site, long day) {
        if (!VRConfig.COMMON.TANK_FACTORY_CREW_ENABLED.get()) return 1.0D;
        if (!hired(site, 0)) return VRConfig.COMMON.TANK_FACTORY_UNATTENDED_EFFICIENCY.get();
        int senior = seniorIndex(site, day);
        double eff = 0.0D;
        for (int i = 0; i < site.crewIds.length; i++) {
            if (!hired(site, i + 1)) continue;
            eff += i == senior ? VRConfig.COMMON.TANK_FACTORY_SENIOR_SHARE.get()
                    : VRConfig.COMMON.TANK_FACTORY_MACHINIST_SHARE.get();
        }
        return Math.min(1.0D, eff);
    }

    /** The best efficiency among the faction's tank factories; 1 when factories are not required. */
    public static double efficiencyFor(String factionId, long day) {
        return efficiencyAt(factionId, null, day);
    }

    /** As {@link #efficiencyFor}, limited to the factories of one village when {@code center} is set. */
    public static double efficiencyAt(String factionId, BlockPos center, long day) {
        if (!VRConfig.COMMON.TANK_FACTORY_REQUIRED.get()) return 1.0D;
        double best = 0.0D;
        for (VillageProductionManager.Site s : VillageProductionManager.sitesOf(factionId)) {
            if (!FactoryKind.isTankFactory(s)) continue;
            if (center != null && (s.center == null
                    || VillageFaction.centerKey(s.center) != VillageFaction.centerKey(center))) continue;
            best = Math.max(best, efficiency(s, day));
        }
        return best;
    }
}
