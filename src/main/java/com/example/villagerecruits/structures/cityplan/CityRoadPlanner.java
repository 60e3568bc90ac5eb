package com.example.villagerecruits.structures.cityplan;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.structures.RoadGround;
import com.example.villagerecruits.structures.RoadPlan;
import com.example.villagerecruits.structures.RoadScheduler;
import com.example.villagerecruits.structures.TowerFootprint;
import com.example.villagerecruits.structures.workers.WorkerStructureProvider;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Posa le strade del piano citta' seguendo il terreno: la carreggiata (larga 3)
 * resta piana sulle piccole gobbe e sale o scende di un blocco per colonna sui
 * pendii, con i tagli/riporti limitati dalla config; sull'acqua diventa un
 * ponte di assi al livello di arrivo. Ogni posa produce un {@link RoadPlan}
 * messo in coda su {@link RoadScheduler}.
 */
public final class CityRoadPlanner {

    private CityRoadPlanner() {}

    /** Lunghezza dei bracci della croce di fondazione (un braccio e' completo a 62). */
    private static final int CROSS_ARM = 62;
    /** Semilarghezza della carreggiata. */
    private static final int HALF_WIDTH = 1;

    /** Esito di una posa: fin dove e' arrivata e il piano accodato. */
    public static class LayResult {
        /** Colonne posate da {@code a}, -1 se nessuna. */
        public int reachFromA = -1;
        /** Lunghezza totale del segmento posato. */
        int length;
        /** Il piano accodato, null se niente e' stato posato. */
        public RoadPlan plan;

        public boolean laidAny() { return reachFromA >= 0; }

        public boolean complete() { return reachFromA >= length; }
    }

    /** Quota stradale del centro: al pavimento della torre, o un blocco sotto (config centerRoadAtTowerFloor). */
    public static int centerRoadY(BlockPos center) {
        int floor = TowerFootprint.groundY(center);
        return VRConfig.COMMON.CENTER_ROAD_AT_TOWER_FLOOR.get() ? floor : floor - 1;
    }

    /** Punte dei quattro bracci della croce: +X, -X, +Z, -Z. */
    public static BlockPos[] standaloneCrossTips(BlockPos center) {
        return new BlockPos[]{
                center.m_7918_(CROSS_ARM, 0, 0), center.m_7918_(-CROSS_ARM, 0, 0),
                center.m_7918_(0, 0, CROSS_ARM), center.m_7918_(0, 0, -CROSS_ARM)};
    }

    /** Posa la croce di fondazione di un centro senza piano; ogni braccio registra la sua portata a posa finita. */
    public static void layStandaloneCross(ServerLevel level, BlockPos center, String factionId) {
        if (level == null || center == null) return;
        CityPlan scratch = new CityPlan(factionId, center);
        BlockPos[] tips = standaloneCrossTips(center);
        int y = centerRoadY(center);
        for (int arm = 0; arm < tips.length; arm++) {
            LayResult res = new LayResult();
            layStreet(level, scratch, new RoadSegment(center, tips[arm], true), y, res);
            if (!res.laidAny()) continue;
            int armF = arm, reachF = res.reachFromA;
            res.plan.whenPlaced(() -> FoundingCross.record(level, center, armF, reachF));
        }
    }

    /**
     * Posa il segmento da {@code a} verso {@code b} partendo a quota {@code startY}
     * (o dal terreno in {@code a} se {@code Integer.MIN_VALUE}). Si ferma al primo
     * chunk non caricato. Ritorna la quota della punta posata.
     */
    public static int layStreet(ServerLevel level, CityPlan plan, RoadSegment seg, int startY, LayResult res) {
        if (level == null || seg == null || seg.a == null || seg.b == null) return startY;
        int sx = Integer.signum(seg.b.m_123341_() - seg.a.m_123341_());
        int sz = Integer.signum(seg.b.m_123343_() - seg.a.m_123343_());
        int len = Math.max(Math.abs(seg.b.m_123341_() - seg.a.m_123341_()), Math.abs(seg.b.m_123343_() - seg.a.m_123343_()));
        res.length = len;
        int ax = seg.a.m_123341_(), az = seg.a.m_123343_();
        int y = startY;
        if (y == Integer.MIN_VALUE) {
            if (!level.m_7232_(ax >> 4, az >> 4)) return startY;
            y = RoadGround.surfaceYNoTrees(level, ax, az);
        }
        int cut = VRConfig.COMMON.ROAD_MAX_CUT_DEPTH.get();
        int fill = VRConfig.COMMON.ROAD_MAX_FILL_HEIGHT.get();
        int[] laid = seg.laidY != null && seg.laidY.length == len + 1 ? seg.laidY.clone() : new int[len + 1];
        if (seg.laidY == null || seg.laidY.length != len + 1) Arrays.fill(laid, Integer.MIN_VALUE);

        boolean viaduct = VRConfig.COMMON.ROAD_VIADUCT_ENABLED.get();
        int viaductMin = VRConfig.COMMON.ROAD_VIADUCT_MIN_HEIGHT.get();
        boolean flatCross = VRConfig.COMMON.ROAD_FLAT_CROSSROADS.get();
        boolean stackCleanup = VRConfig.COMMON.BRIDGE_STACK_CLEANUP.get();
        boolean inAir = false; // campata di viadotto in corso (esce quando il salto scende a viaductMin - 3)

        RoadPlan rp = new RoadPlan(level, plan == null ? seg.a : plan.center);
        int px = -sz, pz = sx; // perpendicolare
        int reach = -1;
        for (int i = 0; i <= len; i++) {
            int x = ax + sx * i, z = az + sz * i;
            if (!level.m_7232_(x >> 4, z >> 4)) break;
            int ground = RoadGround.surfaceYNoTrees(level, x, z);
            int water = RoadGround.waterSurfaceY(level, x, z);
            boolean bridge = water != Integer.MIN_VALUE && water >= ground;
            if (viaduct && ground != Integer.MIN_VALUE) {
                inAir = bridge || (inAir ? y - ground > viaductMin - 3 : y - ground >= viaductMin);
            }
            boolean span = inAir && !bridge; // viadotto all'asciutto: quota tenuta
            // sulla carreggiata di un'altra strada la quota resta, lo scalino va alla colonna dopo
            boolean crossing = flatCross && plan != null && onOtherCarriageway(plan, seg, x, z);
            if (i > 0 && !bridge && !span && !crossing && ground != Integer.MIN_VALUE) {
                // piano sulle gobbe entro taglio/riporto, +-1 a colonna sui pendii
                if (ground > y + cut) y++;
                else if (ground < y - fill) y--;
            }
            if (bridge && y <= water) y = water + 1;
            for (int k = -HALF_WIDTH; k <= HALF_WIDTH; k++) {
                BlockPos pos = new BlockPos(x + px * k, y, z + pz * k);
                if (bridge || span) {
                    rp.plankBlocks.add(pos);
                    rp.bridgeClearBlocks.add(pos);
                    if (stackCleanup) rp.strayDeckClearBlocks.add(pos);
                    if (plan != null && k == 0) plan.recordBridgeDeck(x, z, y);
                    // piloni di staccionata fino a terra ogni 8 blocchi
                    if (span && k != 0 && i % 8 == 0) rp.fenceDownBlocks.add(pos);
                } else {
                    rp.fillBlocks.add(pos);
                    rp.treeClearBlocks.add(pos.m_7494_());
                    rp.clearBlocks.add(pos);
                    rp.roadBlocks.add(pos);
                }
            }
            if (span) {
                // parapetto sui due lati: un'asse oltre la carreggiata e la staccionata sopra
                for (int side = -1; side <= 1; side += 2) {
                    BlockPos edge = new BlockPos(x + px * side * (HALF_WIDTH + 1), y, z + pz * side * (HALF_WIDTH + 1));
                    rp.plankBlocks.add(edge);
                    rp.fenceBlocks.add(edge.m_7494_());
                }
            } else if (!bridge) {
                rp.sideClearBlocks.add(new BlockPos(x + px * (HALF_WIDTH + 1), y, z + pz * (HALF_WIDTH + 1)));
                rp.sideClearBlocks.add(new BlockPos(x - px * (HALF_WIDTH + 1), y, z - pz * (HALF_WIDTH + 1)));
            }
            if (plan != null) plan.addWalkColumn(x, z);
            laid[i] = y;
            reach = i;
        }
        if (reach < 0) return startY;
        res.reachFromA = reach;
        res.plan = rp;
        seg.laidY = laid;
        seg.placePending = true;
        rp.whenPlaced(() -> CityPlanManager.roadPlacementFinished(level, plan, seg));
        RoadScheduler.enqueue(rp);
        return y;
    }

    /**
     * Posa il raccordo del lotto: dalla colonna di strada {@code roadConnect}
     * fino al bordo dell'edificio (misurato su {@code chosen}, o sull'impronta del lotto).
     */
    public static boolean layConnector(ServerLevel level, CityPlan plan, Plot plot,
                                       WorkerStructureProvider.Chosen chosen, boolean force) {
        if (level == null || plot == null || plot.anchor == null || plot.roadConnect == null) return false;
        if (plot.roadBuilt && !force) return true;
        int[] path = connectorPath(plot, chosen);
        if (path == null) return true; // l'edificio tocca gia' la strada
        int y = plan != null ? plan.declaredRoadY(plot) : Integer.MIN_VALUE;
        if (y == Integer.MIN_VALUE) {
            int rx = plot.roadConnect.m_123341_(), rz = plot.roadConnect.m_123343_();
            if (!level.m_7232_(rx >> 4, rz >> 4)) return false;
            y = RoadGround.surfaceYNoTrees(level, rx, rz);
        }
        RoadPlan rp = new RoadPlan(level, plan == null ? null : plan.center);
        // oltre la geometria stretta: con 1 l'ultima cella cade sulla facciata (connectorExtraReach)
        int cells = path[2] + VRConfig.COMMON.ROAD_CONNECTOR_EXTRA_REACH.get();
        for (int i = 1; i <= cells; i++) {
            int x = plot.roadConnect.m_123341_() + path[0] * i, z = plot.roadConnect.m_123343_() + path[1] * i;
            if (!level.m_7232_(x >> 4, z >> 4)) return false;
            BlockPos pos = new BlockPos(x, y, z);
            rp.fillBlocks.add(pos);
            rp.treeClearBlocks.add(pos.m_7494_());
            rp.clearBlocks.add(pos);
            rp.roadBlocks.add(pos);
        }
        RoadScheduler.enqueue(rp);
        return true;
    }

    /** Il raccordo del lotto e' ancora tutto in piedi (superficie stradale su ogni colonna)? */
    public static boolean connectorIntact(ServerLevel level, Plot plot, WorkerStructureProvider.Chosen chosen) {
        if (level == null || plot == null || plot.anchor == null || plot.roadConnect == null) return false;
        int[] path = connectorPath(plot, chosen);
        if (path == null) return true;
        for (int i = 1; i <= path[2]; i++) {
            int x = plot.roadConnect.m_123341_() + path[0] * i, z = plot.roadConnect.m_123343_() + path[1] * i;
            if (!level.m_7232_(x >> 4, z >> 4)) return false;
            int g = RoadGround.surfaceYNoTrees(level, x, z);
            Block b = level.m_8055_(new BlockPos(x, g, z)).m_60734_();
            if (b != Blocks.f_152481_ && b != Blocks.f_50440_ && b != Blocks.f_50493_) return false;
        }
        return true;
    }

    /** La strada attraversa un lotto gia' costruito? */
    public static boolean crossesBuilding(RoadSegment seg) {
        if (seg == null || seg.a == null || seg.b == null) return false;
        int sx = Integer.signum(seg.b.m_123341_() - seg.a.m_123341_());
        int sz = Integer.signum(seg.b.m_123343_() - seg.a.m_123343_());
        int len = Math.max(Math.abs(seg.b.m_123341_() - seg.a.m_123341_()), Math.abs(seg.b.m_123343_() - seg.a.m_123343_()));
        for (int i = 0; i <= len; i++) {
            if (CityPlanManager.insideBuiltPlot(seg.a.m_123341_() + sx * i, seg.a.m_123343_() + sz * i)) return true;
        }
        return false;
    }

    /** La colonna sta sulla carreggiata di un'altra strada gia' posata del piano? */
    private static boolean onOtherCarriageway(CityPlan plan, RoadSegment self, int x, int z) {
        for (RoadSegment o : plan.roads) {
            if (o == null || o == self || o.a == null || o.b == null || o.laidY == null) continue;
            if (CityPlanGenerator.squareHitsCorridor(x, z, 0, 0,
                    o.a.m_123341_(), o.a.m_123343_(), o.b.m_123341_(), o.b.m_123343_())) return true;
        }
        return false;
    }

    /** Direzione (dx, dz) dalla strada al lotto e colonne da posare fino al bordo; null se nessuna. */
    private static int[] connectorPath(Plot plot, WorkerStructureProvider.Chosen chosen) {
        int dx = plot.anchor.m_123341_() - plot.roadConnect.m_123341_();
        int dz = plot.anchor.m_123343_() - plot.roadConnect.m_123343_();
        int ux = Math.abs(dx) >= Math.abs(dz) ? Integer.signum(dx) : 0;
        int uz = ux == 0 ? Integer.signum(dz) : 0;
        int w = chosen != null ? chosen.width : plot.builtWidth > 0 ? plot.builtWidth : plot.width;
        int d = chosen != null ? chosen.depth : plot.builtDepth > 0 ? plot.builtDepth : plot.depth;
        int edge = WorkerStructureProvider.extentToward(w, d, -ux, -uz);
        int steps = Math.abs(ux != 0 ? dx : dz) - edge - 1;
        return steps <= 0 ? null : new int[]{ux, uz, steps};
    }
}
