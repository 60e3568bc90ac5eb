package com.example.villagerecruits.structures.cityplan;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.structures.RoadGround;

import net.minecraft.server.level.ServerLevel;

/**
 * Niente puo' affacciarsi su uno scalino: un edificio, o l'innesto di una
 * strada secondaria, vuole TRE colonne di strada piane di fila. Chi non le ha
 * scivola lungo la sua strada (config stepFrontageSlideMax) finche' le trova;
 * oltre, il lotto viene scartato e il ramo perde i suoi lotti.
 */
public final class RoadFrontage {

    private RoadFrontage() {}

    public enum Result { OK, SLID, DROP }

    /** Facciata del lotto: piana, spostata su un tratto piano, o da scartare. */
    public static Result ensureFlat(ServerLevel level, CityPlan plan, Plot plot) {
        if (plan == null || plot == null || plot.roadConnect == null) return Result.OK;
        RoadSegment seg = plan.roadOf(plot);
        if (seg == null || seg.a == null || seg.b == null) return Result.OK;
        int i = indexOn(seg, plot.roadConnect.m_123341_(), plot.roadConnect.m_123343_());
        if (flatAt(seg, i)) return Result.OK;
        int shift = slideTo(seg, i);
        if (shift == 0) return Result.DROP;
        int sx = Integer.signum(seg.b.m_123341_() - seg.a.m_123341_()) * shift;
        int sz = Integer.signum(seg.b.m_123343_() - seg.a.m_123343_()) * shift;
        plot.slideX += sx;
        plot.slideZ += sz;
        plot.anchor = plot.anchor.m_7918_(sx, 0, sz);
        plot.roadConnect = plot.roadConnect.m_7918_(sx, 0, sz);
        return Result.SLID;
    }

    /** L'innesto del segmento sul genitore e' piano (o spostato su un tratto piano)? */
    public static boolean ensureFlatGraft(ServerLevel level, CityPlan plan, RoadSegment seg) {
        RoadSegment parent = parentOf(plan, seg);
        if (parent == null || parent.a == null || parent.b == null || seg.a == null) return true;
        int i = indexOn(parent, seg.a.m_123341_(), seg.a.m_123343_());
        if (flatAt(parent, i)) return true;
        int shift = slideTo(parent, i);
        if (shift == 0) return false;
        int sx = Integer.signum(parent.b.m_123341_() - parent.a.m_123341_()) * shift;
        int sz = Integer.signum(parent.b.m_123343_() - parent.a.m_123343_()) * shift;
        seg.slideX += sx;
        seg.slideZ += sz;
        seg.a = seg.a.m_7918_(sx, 0, sz);
        if (seg.b != null) seg.b = seg.b.m_7918_(sx, 0, sz);
        int idx = plan.roads.indexOf(seg);
        for (Plot p : plan.plots) {
            if (p.streetIndex != idx || p.built || p.anchor == null) continue;
            p.slideX += sx; p.slideZ += sz;
            p.anchor = p.anchor.m_7918_(sx, 0, sz);
            if (p.roadConnect != null) p.roadConnect = p.roadConnect.m_7918_(sx, 0, sz);
        }
        return true;
    }

    /**
     * Allunga la punta del genitore (al massimo roadRampExtendMax) finche' il
     * terreno oltre offre tre colonne piane. Ritorna il genitore allungato, o null.
     */
    public static RoadSegment extendRampForGraft(ServerLevel level, CityPlan plan, RoadSegment seg) {
        int max = VRConfig.COMMON.ROAD_RAMP_EXTEND_MAX.get();
        RoadSegment parent = parentOf(plan, seg);
        if (max <= 0 || parent == null || parent.a == null || parent.b == null) return null;
        int sx = Integer.signum(parent.b.m_123341_() - parent.a.m_123341_());
        int sz = Integer.signum(parent.b.m_123343_() - parent.a.m_123343_());
        int prev = Integer.MIN_VALUE, run = 0;
        for (int e = 1; e <= max; e++) {
            int x = parent.b.m_123341_() + sx * e, z = parent.b.m_123343_() + sz * e;
            if (!level.m_7232_(x >> 4, z >> 4)) return null;
            int g = RoadGround.surfaceYNoTrees(level, x, z);
            run = g == prev ? run + 1 : 1;
            prev = g;
            if (run >= 3) {
                parent.tipExtend += e;
                parent.b = parent.b.m_7918_(sx * e, 0, sz * e);
                parent.laidComplete = false;
                return parent;
            }
        }
        return null;
    }

    /** Toglie dal piano i lotti non costruiti del segmento. */
    public static void dropPlotsOf(CityPlan plan, RoadSegment seg) {
        if (plan == null || seg == null) return;
        int idx = plan.roads.indexOf(seg);
        plan.plots.removeIf(p -> p.streetIndex == idx && !p.built);
    }

    private static RoadSegment parentOf(CityPlan plan, RoadSegment seg) {
        if (plan == null || seg == null || seg.parentIndex < 0 || seg.parentIndex >= plan.roads.size()) return null;
        return plan.roads.get(seg.parentIndex);
    }

    private static int indexOn(RoadSegment seg, int x, int z) {
        return Math.max(Math.abs(x - seg.a.m_123341_()), Math.abs(z - seg.a.m_123343_()));
    }

    /** Tre colonne piane attorno a {@code i}; un tratto non ancora posato conta come piano. */
    private static boolean flatAt(RoadSegment seg, int i) {
        int y = seg.declaredY(i);
        if (y == Integer.MIN_VALUE) return true;
        int lo = seg.declaredY(i - 1), hi = seg.declaredY(i + 1);
        return (lo == Integer.MIN_VALUE || lo == y) && (hi == Integer.MIN_VALUE || hi == y);
    }

    /** Spostamento piu' corto (entro stepFrontageSlideMax) verso un tratto piano; 0 se nessuno. */
    private static int slideTo(RoadSegment seg, int i) {
        int max = VRConfig.COMMON.ROAD_STEP_FRONTAGE_SLIDE.get();
        for (int d = 1; d <= max; d++) {
            if (seg.declaredY(i + d) != Integer.MIN_VALUE && flatAt(seg, i + d)) return d;
            if (i - d >= 1 && seg.declaredY(i - d) != Integer.MIN_VALUE && flatAt(seg, i - d)) return -d;
        }
        return 0;
    }
}
