package com.example.villagerecruits.structures;

import com.example.villagerecruits.world.TerrainSnapshot;
import com.example.villagerecruits.world.VillageTerrainScan;

import net.minecraft.server.level.ServerLevel;

/**
 * Terreno di una colonna letto senza caricare chunk: dal mondo se il chunk e'
 * caricato, altrimenti dalla "fotografia" del terreno del villaggio
 * ({@link VillageTerrainScan}). {@code Integer.MIN_VALUE} dove nessuna delle due sa.
 */
public final class TerrainOracle {

    private TerrainOracle() {}

    /** La colonna e' leggibile (chunk caricato o fotografata)? */
    public static boolean known(ServerLevel level, int x, int z) {
        return loaded(level, x, z) || VillageTerrainScan.covering(x, z) != null;
    }

    public static int groundY(ServerLevel level, int x, int z) {
        if (loaded(level, x, z)) return RoadGround.surfaceYNoTrees(level, x, z);
        TerrainSnapshot s = VillageTerrainScan.covering(x, z);
        return s == null ? Integer.MIN_VALUE : s.groundY(x, z);
    }

    /** Pelo dell'acqua sopra il terreno, {@code Integer.MIN_VALUE} se asciutta o ignota. */
    public static int waterY(ServerLevel level, int x, int z) {
        if (loaded(level, x, z)) return RoadGround.waterSurfaceY(level, x, z);
        TerrainSnapshot s = VillageTerrainScan.covering(x, z);
        return s == null ? Integer.MIN_VALUE : s.waterY(x, z);
    }

    /** Profondita' dell'acqua (pelo - fondo); 0 se asciutta o ignota. */
    public static int waterDepth(ServerLevel level, int x, int z) {
        int w = waterY(level, x, z);
        int g = groundY(level, x, z);
        if (w == Integer.MIN_VALUE || g == Integer.MIN_VALUE) return 0;
        return Math.max(0, w - g);
    }

    private static boolean loaded(ServerLevel level, int x, int z) {
        return level != null && level.m_7232_(x >> 4, z >> 4);
    }
}
