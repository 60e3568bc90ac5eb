package com.example.villagerecruits.tanks;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.structures.cityplan.CityPlan;
import com.example.villagerecruits.structures.cityplan.Plot;
import com.example.villagerecruits.structures.production.ProductionSubtype;
import com.example.villagerecruits.structures.production.VillageProductionManager;
import com.mojang.logging.LogUtils;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Repairs saves whose city plan marks a tank factory built on a plot where nothing stands: after
 * the plot has been seen empty for factoryHealGraceTicks it goes back in the build queue, once
 * per plot per session. A factory that does stand on its plot with no site record gets one.
 */
public final class TankFactoryHeal {

    /** Blocks above the anchor that are looked at for a standing building. */
    private static final int HEIGHT = 6;

    /** Plot anchor key: game time it was first seen empty. */
    private static final Map<Long, Long> EMPTY_SINCE = new ConcurrentHashMap<>();
    private static final Set<Long> HEALED = ConcurrentHashMap.newKeySet();

    private TankFactoryHeal() {}

    private static boolean isFactoryPlot(Plot plot) {
        return plot != null && plot.anchor != null
                && ProductionSubtype.TANK_FACTORY.name().equalsIgnoreCase(plot.productionSubtype);
    }

    private static boolean hasSite(Plot plot) {
        for (VillageProductionManager.Site s : VillageProductionManager.allSites()) {
            if (s.subtype == ProductionSubtype.TANK_FACTORY && s.anchor != null
                    && s.anchor.m_123331_(plot.anchor) <= (double) plot.width * plot.width + plot.depth * plot.depth) {
                return true;
            }
        }
        return false;
    }

    /** Solid blocks in the plot's footprint; -1 when the plot holds water. */
    private static int standing(ServerLevel level, Plot plot) {
        int n = 0;
        int hw = Math.max(1, plot.width / 2), hd = Math.max(1, plot.depth / 2);
        BlockPos a = plot.anchor;
        for (int dx = -hw; dx <= hw; dx++) {
            for (int dz = -hd; dz <= hd; dz++) {
                for (int dy = 0; dy < HEIGHT; dy++) {
                    BlockPos p = a.m_7918_(dx, dy, dz);
                    if (dy == 0 && !level.m_6425_(p.m_7495_()).m_76178_()) return -1;
                    if (!level.m_8055_(p).m_60795_()) n++;
                }
            }
        }
        return n;
    }

    public static void check(ServerLevel level, CityPlan plan) {
        if (plan == null || !VRConfig.COMMON.TANK_FACTORY_HEAL_MISSING.get()) return;
        long now = level.m_46467_();
        for (Plot plot : plan.plots) {
            if (!isFactoryPlot(plot) || !plot.built) continue;
            long key = plot.anchor.m_121878_();
            if (HEALED.contains(key) || !level.m_143340_(plot.anchor)) continue;
            if (hasSite(plot) || plot.pendingUnderConstruction(now) || standing(level, plot) != 0) {
                EMPTY_SINCE.remove(key);
                continue;
            }
            long since = EMPTY_SINCE.computeIfAbsent(key, k -> now);
            if (now - since < VRConfig.COMMON.TANK_FACTORY_HEAL_GRACE_TICKS.get()) continue;
            plot.built = false;
            HEALED.add(key);
            EMPTY_SINCE.remove(key);
            LogUtils.getLogger().info("[VillageRecruits][Tanks] {} claims a tank factory at {} that was never built: back in the queue",
                    plan.factionId, plot.anchor.m_123344_());
        }
    }

    /** Registers a site for a factory standing on its plot without one. */
    public static void adoptStandingWorks(ServerLevel level, CityPlan plan) {
        if (plan == null) return;
        for (Plot plot : plan.plots) {
            if (!isFactoryPlot(plot) || !plot.built || !level.m_143340_(plot.anchor)) continue;
            if (hasSite(plot) || standing(level, plot) <= 0) continue;
            VillageProductionManager.registerSite(level, plan.factionId, plan.center, plot.anchor,
                    ProductionSubtype.TANK_FACTORY);
            LogUtils.getLogger().info("[VillageRecruits][Tanks] {} has a works standing at {}: site registered",
                    plan.factionId, plot.anchor.m_123344_());
        }
    }

    public static void reset() {
        EMPTY_SINCE.clear();
        HEALED.clear();
    }
}
