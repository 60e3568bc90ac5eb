package com.example.villagerecruits.structures;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Base per le torri: riempie sotto l’impronta della torre, colonna per colonna, finché non
 * ritrova un blocco pieno, così la torre resta ancorata al suolo.
 */
public final class TowerFoundation {
    private TowerFoundation() {}

    /**
     * Profondità massima del riempimento sotto la base. Oltre il tetto la colonna resta vuota.
     */
    private static final int MAX_DEPTH = 24;

    /**
     * Lavoro di fondazione spezzabile: emette COLONNA PER COLONNA entro una scadenza.
     */
    public static final class Job {
        /** Angolo minimo dell’impronta. */
        private final BlockPos origin;
        /** Una voce per colonna: {@code dx | dz<<16}, solo le colonne rivendicate dell’impronta. */
        private final int[] columns;
        /** Quota della base da cui si riempie verso il basso. */
        private final int baseY;
        /** Prossima colonna da gettare. */
        private int next;

        private Job(BlockPos origin, int[] columns, int baseY) {
            this.origin = origin;
            this.columns = columns;
            this.baseY = baseY;
        }

        public boolean done() { return next >= columns.length; }
        public int remaining() { return Math.max(0, columns.length - next); }

        /**
         * Getta colonne intere finché resta lavoro e non è scaduta la scadenza.
         *
         * <p>La prima colonna si getta sempre, anche a scadenza già passata, così ogni chiamata avanza.
         */
        public boolean step(ServerLevel level, long deadlineNanos) {
            final int flags = 35;
            BlockPos.MutableBlockPos wp = new BlockPos.MutableBlockPos();
            do {
                int packed = columns[next++];
                int x = origin.m_123341_() + (packed & 0xFFFF);
                int z = origin.m_123343_() + (packed >>> 16);
                pourColumn(level, wp, x, z, baseY, flags);
            } while (!done() && System.nanoTime() < deadlineNanos);
            return done();
        }
    }

    /**
     * Scelta della base come in {@link #fill}, ma restituita come lavoro a tranche.
     * Restituisce {@code null} se nessuna colonna è rivendicata.
     */
    public static Job plan(ServerLevel level, BlockPos origin, Vec3i size) {
        int sizeX = Math.max(1, size.m_123341_());
        int sizeZ = Math.max(1, size.m_123343_());
        int sizeY = Math.min(Math.max(1, size.m_123342_()), MAX_SCAN_HEIGHT);
        int maxY = Math.min(level.m_151558_() - 1, origin.m_123342_() + sizeY - 1);

        boolean[] claimed = new boolean[sizeX * sizeZ];
        int baseY = survey(level, origin, sizeX, sizeZ, maxY, claimed);
        int n = 0;
        for (boolean c : claimed) if (c) n++;
        if (n == 0) return null; // nessuna colonna da riempire
        // Stesso ordine zx usato da fill().
        int[] columns = new int[n];
        int at = 0;
        for (int dz = 0; dz < sizeZ; dz++) for (int dx = 0; dx < sizeX; dx++) {
            if (claimed[dx + dz * sizeX]) columns[at++] = (dx & 0xFFFF) | (dz << 16);
        }
        return new Job(origin, columns, baseY);
    }

    /**
     * Riempie in basso solo sotto le colonne rivendicate dell’impronta, tutto in una volta.
     */
    public static void fill(ServerLevel level, BlockPos origin, Vec3i size) {
        int sizeX = Math.max(1, size.m_123341_());
        int sizeZ = Math.max(1, size.m_123343_());
        int sizeY = Math.min(Math.max(1, size.m_123342_()), MAX_SCAN_HEIGHT);
        int maxY = Math.min(level.m_151558_() - 1, origin.m_123342_() + sizeY - 1);
        BlockPos.MutableBlockPos wp = new BlockPos.MutableBlockPos();

        boolean[] claimed = new boolean[sizeX * sizeZ];
        int baseY = survey(level, origin, sizeX, sizeZ, maxY, claimed);
        final int flags = 35;
        for (int dz = 0; dz < sizeZ; dz++) for (int dx = 0; dx < sizeX; dx++) {
            if (claimed[dx + dz * sizeX]) pourColumn(level, wp, origin.m_123341_() + dx, origin.m_123343_() + dz, baseY, flags);
        }
    }

    /** Colonna della base: riempie dalla quota della base in basso finché non ritrova un blocco pieno. */
    private static void pourColumn(ServerLevel level, BlockPos.MutableBlockPos wp, int x, int z, int baseY, int flags) {
        // Senza un blocco pieno entro la portata del riempimento non si getta nulla.
        Block fillBlock = foundationBlockFor(level, wp.m_122178_(x, baseY, z));
        boolean grounded = false;
        for (int depth = 1; depth <= MAX_DEPTH + 1; depth++) {
            int y = baseY - depth;
            if (y <= level.m_141937_()) break;
            BlockState st = level.m_8055_(wp.m_122178_(x, y, z));
            if (!st.m_60795_() && st.m_60819_().m_76178_() && !st.m_247087_()) { grounded = true; break; }
        }
        if (!grounded) return;
        for (int depth = 1; depth <= MAX_DEPTH; depth++) {
            int y = baseY - depth;
            if (y <= level.m_141937_()) return;
            BlockState st = level.m_8055_(wp.m_122178_(x, y, z));
            if (!st.m_60795_() && st.m_60819_().m_76178_() && !st.m_247087_()) return; // pieno solido
            level.m_7731_(wp, fillBlock.m_49966_(), flags);
        }
    }

    private static final int MAX_SCAN_HEIGHT = 24;

    /**
     * Cattura l’impronta e cerca la base.
     *
     * <p>Carota ogni colonna dal basso fino al primo blocco non d’aria: la colonna è rivendicata, e se
     * quel blocco supera il controllo di solidità la sua quota può abbassare {@code baseY}. Senza
     * nessun blocco così la base resta alla quota di {@code origin}.
     */
    private static int survey(ServerLevel level, BlockPos origin, int sizeX, int sizeZ, int maxY, boolean[] claimed) {
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        int baseY = Integer.MAX_VALUE;
        for (int dz = 0; dz < sizeZ; dz++) for (int dx = 0; dx < sizeX; dx++) {
            int idx = dx + dz * sizeX;
            int x = origin.m_123341_() + dx, z = origin.m_123343_() + dz;
            LevelChunk chunk = level.m_7726_().m_7131_(x >> 4, z >> 4);
            if (chunk == null) continue; // chunk non caricato: colonna saltata
            for (int y = origin.m_123342_(); y <= maxY; y++) {
                BlockState st = chunk.m_8055_(probe.m_122178_(x, y, z));
                if (st.m_60795_()) continue;
                claimed[idx] = true;
                if (st.m_60838_(level, probe) && y < baseY) baseY = y;
                break;
            }
        }
        return baseY == Integer.MAX_VALUE ? origin.m_123342_() : baseY;
    }

    /**
     * Salda su richiesta UNA torre esistente: per ogni colonna occupata dell’impronta, in chunk
     * caricati, riempie sotto la base finché in basso non ritrova un blocco pieno.
     *
     * @return {@code true} se è stato piazzato almeno un blocco
     */
    public static boolean heal(ServerLevel level, BlockPos center) {
        TowerFootprint.Print p = TowerFootprint.of(center);
        if (level == null || p == null) return false;
        final int flags = 35;
        BlockPos.MutableBlockPos wp = new BlockPos.MutableBlockPos();
        boolean placed = false;
        // Solo il sedime caricato.
        for (int dz = 0; dz < p.sizeZ(); dz++) for (int dx = 0; dx < p.sizeX(); dx++) {
            int x = p.minX() + dx, z = p.minZ() + dz;
            if (!p.occupies(x, z) || !level.m_7232_(x >> 4, z >> 4)) continue;
            Block fillBlock = foundationBlockFor(level, wp.m_122178_(x, p.baseY(), z));
            boolean grounded = false;
            for (int depth = 1; depth <= MAX_DEPTH + 1; depth++) {
                int y = p.baseY() - depth;
                if (y <= level.m_141937_()) break;
                BlockState st = level.m_8055_(wp.m_122178_(x, y, z));
                if (!st.m_60795_() && st.m_60819_().m_76178_() && !st.m_247087_()) { grounded = true; break; }
            }
            if (!grounded) continue;
            for (int depth = 1; depth <= MAX_DEPTH; depth++) {
                int y = p.baseY() - depth;
                if (y <= level.m_141937_()) break;
                BlockState st = level.m_8055_(wp.m_122178_(x, y, z));
                if (!st.m_60795_() && st.m_60819_().m_76178_() && !st.m_247087_()) break; // pieno solido: è fondo
                level.m_7731_(wp, fillBlock.m_49966_(), flags);
                placed = true;
            }
        }
        return placed;
    }

    /**
     * Il blocco scelto per la base in base al nome del bioma in {@code pos}.
     */
    public static Block foundationBlockFor(ServerLevel level, BlockPos pos) {
        String path = level.m_204166_(pos).m_203543_()
                .map(k -> k.m_135782_().m_135815_()).orElse("");
        if (path.contains("badlands") || path.contains("mesa")) {
            return Blocks.f_49993_;
        }
        if (path.contains("desert") || path.contains("beach") || path.contains("sand")) {
            return Blocks.f_49992_;
        }
        return Blocks.f_50493_;
    }
}
