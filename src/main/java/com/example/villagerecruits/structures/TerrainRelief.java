package com.example.villagerecruits.structures;

import net.minecraft.server.level.ServerLevel;

/**
 * Dislivello del terreno (piu' alto meno piu' basso) misurato sul centro e
 * sui quattro angoli di un quadrato, tramite {@link TerrainOracle}.
 */
public final class TerrainRelief {

    private TerrainRelief() {}

    /** Valore di {@link #spread} quando nessuna colonna e' nota. */
    private static final int UNKNOWN = -1;

    /** Dislivello sul centro e sugli angoli del quadrato di semilato {@code half}; -1 se ignoto. */
    public static int spread(ServerLevel level, int x, int z, int half) {
        int h = Math.max(0, half);
        int[][] probes = {{x, z}, {x - h, z - h}, {x + h, z - h}, {x - h, z + h}, {x + h, z + h}};
        int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
        for (int[] p : probes) {
            int y = TerrainOracle.groundY(level, p[0], p[1]);
            if (y == Integer.MIN_VALUE) continue;
            lo = Math.min(lo, y);
            hi = Math.max(hi, y);
        }
        return hi == Integer.MIN_VALUE ? UNKNOWN : hi - lo;
    }

    public static boolean isKnown(int spread) {
        return spread != UNKNOWN;
    }

    /** Il lotto supera il dislivello massimo? 0 disattiva il test; un terreno ignoto passa. */
    public static boolean tooSteep(ServerLevel level, int ax, int az, int half, int maxRelief) {
        if (maxRelief <= 0) return false;
        int s = spread(level, ax, az, half);
        return isKnown(s) && s > maxRelief;
    }
}
