package com.example.villagerecruits.world;

import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;

/**
 * A "photograph" of a village's ground taken while its chunks were loaded: per column the
 * surface height (trees ignored) and the water surface, so the offline builder can read the
 * terrain without loading chunks. Two shorts per column ({@link VillageTerrainScan#BYTES_PER_COLUMN}).
 */
public final class TerrainSnapshot {

    /** Stored for a column not (yet) captured, or without water. */
    private static final short NONE = Short.MIN_VALUE;

    public final int minX;
    public final int minZ;
    public final int sizeX;
    public final int sizeZ;
    /** Game time the photograph was completed. */
    public long takenTick;

    private final short[] ground;
    private final short[] water;

    public TerrainSnapshot(int minX, int minZ, int sizeX, int sizeZ) {
        this.minX = minX;
        this.minZ = minZ;
        this.sizeX = Math.max(1, sizeX);
        this.sizeZ = Math.max(1, sizeZ);
        this.ground = new short[this.sizeX * this.sizeZ];
        this.water = new short[this.sizeX * this.sizeZ];
        Arrays.fill(ground, NONE);
        Arrays.fill(water, NONE);
    }

    public boolean covers(int x, int z) {
        return x >= minX && z >= minZ && x < minX + sizeX && z < minZ + sizeZ;
    }

    /** Records a column; a water surface of {@link Integer#MIN_VALUE} means no water. */
    public void set(int x, int z, int groundY, int waterY) {
        if (!covers(x, z)) return;
        int i = (z - minZ) * sizeX + (x - minX);
        ground[i] = pack(groundY);
        water[i] = pack(waterY);
    }

    /** Surface height of a column, or {@link Integer#MIN_VALUE} when it was not captured. */
    public int groundY(int x, int z) {
        return covers(x, z) ? unpack(ground[(z - minZ) * sizeX + (x - minX)]) : Integer.MIN_VALUE;
    }

    /** Water surface of a column, or {@link Integer#MIN_VALUE} when dry or not captured. */
    public int waterY(int x, int z) {
        return covers(x, z) ? unpack(water[(z - minZ) * sizeX + (x - minX)]) : Integer.MIN_VALUE;
    }

    private static short pack(int y) {
        return y <= Short.MIN_VALUE || y > Short.MAX_VALUE ? NONE : (short) y;
    }

    private static int unpack(short v) {
        return v == NONE ? Integer.MIN_VALUE : v;
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128405_("MinX", minX);
        t.m_128405_("MinZ", minZ);
        t.m_128405_("SizeX", sizeX);
        t.m_128405_("SizeZ", sizeZ);
        t.m_128356_("Taken", takenTick);
        // one int per column: ground in the high short, water in the low one
        int[] packed = new int[ground.length];
        for (int i = 0; i < ground.length; i++) packed[i] = (ground[i] << 16) | (water[i] & 0xFFFF);
        t.m_128385_("Columns", packed);
        return t;
    }

    public static TerrainSnapshot load(CompoundTag t) {
        TerrainSnapshot s = new TerrainSnapshot(t.m_128451_("MinX"), t.m_128451_("MinZ"),
                t.m_128451_("SizeX"), t.m_128451_("SizeZ"));
        s.takenTick = t.m_128454_("Taken");
        int[] packed = t.m_128465_("Columns");
        if (packed.length != s.ground.length) return null;
        for (int i = 0; i < packed.length; i++) {
            s.ground[i] = (short) (packed[i] >> 16);
            s.water[i] = (short) packed[i];
        }
        return s;
    }
}
