package com.example.villagerecruits.structures;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Quota del terreno "vero" di una colonna: il primo blocco solido scendendo
 * dall'alto, saltando alberi (tronchi, foglie), vegetazione sostituibile e acqua.
 * Le letture dello stesso tick restano in cache.
 */
public final class RoadGround {

    private RoadGround() {}

    private static final Map<Long, int[]> CACHE = new HashMap<>();
    private static long cacheTick = Long.MIN_VALUE;
    private static ServerLevel cacheLevel;

    /** Y del blocco di terreno della colonna, o {@code Integer.MIN_VALUE} se il chunk non e' caricato. */
    public static int surfaceYNoTrees(ServerLevel level, int x, int z) {
        int[] c = column(level, x, z);
        return c == null ? Integer.MIN_VALUE : c[0];
    }

    /** Y del pelo dell'acqua sopra il terreno, o {@code Integer.MIN_VALUE} se la colonna e' asciutta. */
    public static int waterSurfaceY(ServerLevel level, int x, int z) {
        int[] c = column(level, x, z);
        return c == null ? Integer.MIN_VALUE : c[1];
    }

    /** Quota del terreno al centro di un claim: come {@link #surfaceYNoTrees}, ma sul pelo dell'acqua se allagato. */
    public static int groundCenterY(ServerLevel level, int x, int z) {
        int[] c = column(level, x, z);
        if (c == null) return level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
        return Math.max(c[0], c[1]);
    }

    /** Parte di albero: tronco o foglie. */
    public static boolean isTree(BlockState st, Block b) {
        return st.m_204336_(BlockTags.f_13106_) || st.m_204336_(BlockTags.f_13035_);
    }

    public static void reset() {
        CACHE.clear();
        cacheTick = Long.MIN_VALUE;
        cacheLevel = null;
    }

    private static int[] column(ServerLevel level, int x, int z) {
        if (level == null || !level.m_7232_(x >> 4, z >> 4)) return null;
        long now = level.m_46467_();
        if (now != cacheTick || level != cacheLevel) { CACHE.clear(); cacheTick = now; cacheLevel = level; }
        long key = ((long) x << 32) ^ (z & 0xFFFFFFFFL);
        int[] hit = CACHE.get(key);
        if (hit != null) return hit;

        int minY = level.m_141937_();
        int top = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(x, top, z);
        int water = Integer.MIN_VALUE;
        int ground = minY;
        for (int y = top; y > minY; y--) {
            p.m_142448_(y);
            BlockState st = level.m_8055_(p);
            if (st.m_60819_().m_205070_(FluidTags.f_13131_)) {
                if (water == Integer.MIN_VALUE) water = y;
                if (st.m_60795_() || st.m_247087_() || isTree(st, st.m_60734_())) continue;
            }
            if (st.m_60795_() || st.m_247087_() || isTree(st, st.m_60734_())) continue;
            ground = y;
            break;
        }
        int[] out = {ground, water};
        CACHE.put(key, out);
        return out;
    }
}
