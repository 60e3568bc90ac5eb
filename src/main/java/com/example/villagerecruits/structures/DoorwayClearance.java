package com.example.villagerecruits.structures;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.structures.cityplan.CityPlan;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;
import com.example.villagerecruits.structures.cityplan.Plot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Tiene liberi gli USCI dei villaggi: ogni villaggio online (un giocatore entro
 * la distanza di simulazione) viene spazzato qualche colonna alla volta; per
 * ogni porta o cancello trovato, l'apertura alta 2 su entrambi i lati viene
 * ripulita, ma SOLO da materiale stradale (sentiero, terreno/vegetazione
 * naturale, staccionate dei ponti). Un blocco costruito ferma la pulizia.
 */
public final class DoorwayClearance {

    private DoorwayClearance() {}

    /** Distanza orizzontale entro cui un giocatore rende "online" un villaggio. */
    private static final int ONLINE_RADIUS = 128;
    /** Margine attorno all'edificio e fascia verticale attorno al terreno in cui cercare porte. */
    private static final int MARGIN = 1;
    private static final int BAND_DOWN = 4, BAND_UP = 12;

    /** Cursore della spazzata per centro (indice della colonna nella lista del villaggio). */
    private static final Map<Long, Integer> CURSOR = new HashMap<>();

    public static void tick(ServerLevel level) {
        if (level == null || !VRConfig.COMMON.DOOR_CLEAR_ENABLED.get()) return;
        int perPass = VRConfig.COMMON.DOOR_CLEAR_COLUMNS_PER_PASS.get();
        int depth = VRConfig.COMMON.DOOR_CLEAR_DEPTH.get();
        for (CityPlan plan : new ArrayList<>(CityPlanManager.getAll().values())) {
            if (plan == null || plan.center == null || !online(level, plan.center)) continue;
            List<long[]> cols = columns(plan);
            if (cols.isEmpty()) continue;
            long key = CityPlan.colKey(plan.center.m_123341_(), plan.center.m_123343_());
            int cur = CURSOR.getOrDefault(key, 0);
            for (int n = 0; n < perPass; n++) {
                if (cur >= cols.size()) cur = 0;
                long[] c = cols.get(cur++);
                sweepColumn(level, (int) c[0], (int) c[1], (int) c[2], depth);
            }
            CURSOR.put(key, cur);
        }
    }

    public static void reset() {
        CURSOR.clear();
    }

    private static boolean online(ServerLevel level, BlockPos center) {
        for (ServerPlayer p : level.m_6907_()) {
            double dx = p.m_20185_() - center.m_123341_(), dz = p.m_20189_() - center.m_123343_();
            if (dx * dx + dz * dz <= (double) ONLINE_RADIUS * ONLINE_RADIUS) return true;
        }
        return false;
    }

    /** Colonne (x, z, y di riferimento) degli edifici costruiti del piano, margine compreso. */
    private static List<long[]> columns(CityPlan plan) {
        List<long[]> out = new ArrayList<>();
        for (Plot p : plan.plots) {
            if (p == null || !p.built || p.anchor == null) continue;
            int w = p.builtWidth > 0 ? p.builtWidth : p.width;
            int d = p.builtDepth > 0 ? p.builtDepth : p.depth;
            int half = Math.max(w, d) / 2 + MARGIN;
            for (int x = p.anchor.m_123341_() - half; x <= p.anchor.m_123341_() + half; x++) {
                for (int z = p.anchor.m_123343_() - half; z <= p.anchor.m_123343_() + half; z++) {
                    out.add(new long[]{x, z, p.anchor.m_123342_()});
                }
            }
        }
        return out;
    }

    private static void sweepColumn(ServerLevel level, int x, int z, int refY, int depth) {
        if (!level.m_7232_(x >> 4, z >> 4)) return;
        for (int y = refY - BAND_DOWN; y <= refY + BAND_UP; y++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = level.m_8055_(pos);
            Block b = state.m_60734_();
            if (!(b instanceof DoorBlock) && !(b instanceof FenceGateBlock)) continue;
            // la porta occupa due blocchi: si parte dalla meta' bassa
            if (level.m_8055_(pos.m_7495_()).m_60734_() instanceof DoorBlock) continue;
            // i due lati della porta: davanti (facing) e dietro (l'opposto)
            Direction facing = state.m_61143_(BlockStateProperties.f_61374_);
            clearOpening(level, pos, facing, depth);
            clearOpening(level, pos, facing.m_122424_(), depth);
        }
    }

    /** Scava l'apertura alta 2 davanti alla porta, fino a {@code depth} celle o alla prima cella gia' libera. */
    private static void clearOpening(ServerLevel level, BlockPos door, Direction dir, int depth) {
        for (int i = 1; i <= depth; i++) {
            BlockPos lo = door.m_5484_(dir, i);
            BlockPos hi = lo.m_7494_();
            if (!level.m_7232_(lo.m_123341_() >> 4, lo.m_123343_() >> 4)) return;
            BlockState a = level.m_8055_(lo), b = level.m_8055_(hi);
            boolean freeA = passable(a), freeB = passable(b);
            if (freeA && freeB) return; // gia' libera: ci si ferma
            if ((!freeA && !roadMaterial(a)) || (!freeB && !roadMaterial(b))) return; // blocco costruito
            if (!freeA) level.m_7731_(lo, Blocks.f_50016_.m_49966_(), 3);
            if (!freeB) level.m_7731_(hi, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    private static boolean passable(BlockState s) {
        return s.m_60795_() || (s.m_247087_() && s.m_60819_().m_76178_());
    }

    private static boolean roadMaterial(BlockState s) {
        if (s.m_155947_()) return false;
        Block b = s.m_60734_();
        if (RoadProtectedTag.isProtected(b)) return false;
        return b == Blocks.f_152481_ || b instanceof FenceBlock
                || RoadNaturalTag.isVanillaNatural(b) || RoadSoftTag.isSoft(b);
    }
}
