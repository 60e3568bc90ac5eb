package com.example.villagerecruits.structures;

import com.example.villagerecruits.structures.cityplan.CityPlan;
import com.example.villagerecruits.structures.cityplan.CityRoadPlanner;
import com.example.villagerecruits.structures.cityplan.FoundingCross;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Strade "a plateau" (config roadsFlattenTerrain): un flood-fill per colonne dal
 * centro scava un plateau piano alla quota stradale del centro, alza attorno un
 * anello di collina digradante (un blocco per colonna) e disegna sopra il plateau
 * la croce principale, piana. Il fill cresce a passi ({@link Job#advance}) sotto
 * {@link RoadGenScheduler}; a fill finito il {@link Job#plan} va a
 * {@link RoadScheduler}. Non carica mai chunk.
 */
public final class RoadGenerator {

    private RoadGenerator() {}

    /** Raggio del plateau piano. */
    static final int PLATEAU_RADIUS = 24;
    /** Larghezza dell'anello di collina attorno al plateau. */
    static final int RING_WIDTH = 8;
    /** Semilarghezza della carreggiata della croce. */
    private static final int HALF_WIDTH = 1;

    /** Un flood-fill in corso per un centro. */
    public static final class Job {
        public final ServerLevel level;
        public final BlockPos center;
        /** Il piano che si riempie man mano; completo quando {@link #advance} ritorna true. */
        public final RoadPlan plan;
        private final int plateauY;
        private final ArrayDeque<long[]> frontier = new ArrayDeque<>();
        private final Set<Long> seen = new HashSet<>();
        private boolean done;

        public Job(ServerLevel level, BlockPos start) {
            this.level = level;
            this.center = start.m_7949_();
            this.plan = new RoadPlan(level, center);
            this.plateauY = CityRoadPlanner.centerRoadY(center);
            frontier.add(new long[]{center.m_123341_(), center.m_123343_()});
            seen.add(CityPlan.colKey(center.m_123341_(), center.m_123343_()));
        }

        /** Fa crescere il fill di al piu' {@code cells} colonne. True quando il piano e' completo. */
        public boolean advance(int cells) {
            if (done) return true;
            int grown = 0;
            while (!frontier.isEmpty() && grown < cells) {
                long[] c = frontier.poll();
                int x = (int) c[0], z = (int) c[1];
                grown++;
                if (!level.m_7232_(x >> 4, z >> 4)) continue;
                if (!shape(x, z)) continue;
                int[][] next = {{x + 1, z}, {x - 1, z}, {x, z + 1}, {x, z - 1}};
                for (int[] n : next) {
                    double d = dist(n[0], n[1]);
                    if (d > PLATEAU_RADIUS + RING_WIDTH) continue;
                    if (seen.add(CityPlan.colKey(n[0], n[1]))) frontier.add(new long[]{n[0], n[1]});
                }
            }
            if (!frontier.isEmpty()) return false;
            drawCross();
            done = true;
            return true;
        }

        private double dist(int x, int z) {
            double dx = x - center.m_123341_(), dz = z - center.m_123343_();
            return Math.sqrt(dx * dx + dz * dz);
        }

        /**
         * Modella una colonna: nel plateau taglia/riempie fino a {@code plateauY};
         * nell'anello alza solo, fino alla quota che scende di un blocco per colonna.
         * False quando l'anello ha gia' raggiunto il terreno (il fill non prosegue di li').
         */
        private boolean shape(int x, int z) {
            if (TowerFootprint.isTowerColumnAt(x, z)) return true;
            int ground = RoadGround.surfaceYNoTrees(level, x, z);
            if (ground == Integer.MIN_VALUE) return false;
            double d = dist(x, z);
            if (d <= PLATEAU_RADIUS) {
                BlockPos top = new BlockPos(x, plateauY, z);
                plan.flattenBlocks.add(top);
                plan.fillBlocks.add(top);
                plan.clearBlocks.add(top);
                return true;
            }
            int target = plateauY - (int) Math.ceil(d - PLATEAU_RADIUS);
            if (ground >= target) return false;
            BlockPos top = new BlockPos(x, target, z);
            plan.flattenBlocks.add(top);
            plan.fillBlocks.add(top);
            return true;
        }

        /** La croce principale, piana sul plateau; ogni braccio registra la sua portata a posa finita. */
        private void drawCross() {
            int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}; // +X, -X, +Z, -Z come FoundingCross
            for (int arm = 0; arm < dirs.length; arm++) {
                int sx = dirs[arm][0], sz = dirs[arm][1];
                int reach = -1;
                for (int i = 0; i <= PLATEAU_RADIUS; i++) {
                    int x = center.m_123341_() + sx * i, z = center.m_123343_() + sz * i;
                    if (!level.m_7232_(x >> 4, z >> 4)) break;
                    for (int k = -HALF_WIDTH; k <= HALF_WIDTH; k++) {
                        BlockPos pos = new BlockPos(x - sz * k, plateauY, z + sx * k);
                        if (TowerFootprint.isTowerColumn(pos)) continue;
                        plan.roadBlocks.add(pos);
                        plan.treeClearBlocks.add(pos.m_7494_());
                    }
                    reach = i;
                }
                if (reach < 0) continue;
                int armF = arm, reachF = reach;
                plan.whenPlaced(() -> FoundingCross.record(level, center, armF, reachF));
            }
        }
    }
}
