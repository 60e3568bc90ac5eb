package com.example.villagerecruits.structures;

import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;

/**
 * Impronta misurata della torre di ogni centro: il box (origine + dimensioni)
 * della struttura piazzata, indicizzato per {@link VillageFaction#centerKey}.
 * Salvata da TowerFootprintSaveData.
 */
public final class TowerFootprint {

    private TowerFootprint() {}

    /** Box della torre: colonna minima, quota di base e dimensioni. */
    public record Print(int minX, int baseY, int minZ, int sizeX, int sizeY, int sizeZ) {
        /** La colonna (x,z) sta dentro l'impronta? */
        public boolean occupies(int x, int z) {
            return x >= minX && x < minX + sizeX && z >= minZ && z < minZ + sizeZ;
        }
    }

    public static final Map<Long, Print> BY_CENTER = new HashMap<>();

    /** Registra l'impronta di una torre appena piazzata in {@code origin} con dimensioni {@code size}. */
    public static void record(ServerLevel level, BlockPos center, BlockPos origin, Vec3i size) {
        if (center == null || origin == null || size == null) return;
        BY_CENTER.put(VillageFaction.centerKey(center), new Print(origin.m_123341_(), origin.m_123342_(),
                origin.m_123343_(), size.m_123341_(), size.m_123342_(), size.m_123343_()));
    }

    /** L'impronta del centro, o {@code null} se non misurata. */
    public static Print of(BlockPos center) {
        return center == null ? null : BY_CENTER.get(VillageFaction.centerKey(center));
    }

    public static void remove(BlockPos center) {
        if (center != null) BY_CENTER.remove(VillageFaction.centerKey(center));
    }

    /** Quota del pavimento della torre; senza impronta, {@code center.getY() - 1}. */
    public static int groundY(BlockPos center) {
        Print p = of(center);
        return p != null ? p.baseY() : center.m_123342_() - 1;
    }

    /** La colonna appartiene all'impronta di una qualsiasi torre? */
    public static boolean isTowerColumnAt(int x, int z) {
        for (Print p : BY_CENTER.values()) if (p != null && p.occupies(x, z)) return true;
        return false;
    }

    public static boolean isTowerColumn(BlockPos pos) {
        return pos != null && isTowerColumnAt(pos.m_123341_(), pos.m_123343_());
    }

    /** Posizione dentro il volume di una torre (colonna dell'impronta, sotto il tetto). */
    public static boolean isUnderTower(BlockPos pos) {
        if (pos == null) return false;
        for (Print p : BY_CENTER.values()) {
            if (p != null && p.occupies(pos.m_123341_(), pos.m_123343_())
                    && pos.m_123342_() < p.baseY() + p.sizeY()) return true;
        }
        return false;
    }

    /** Il quadrato (ax,az,half) allargato di {@code margin} tocca la torre di {@code center}? */
    public static boolean overlapsTower(BlockPos center, int ax, int az, int half, int margin) {
        return overlaps(of(center), ax, az, half, margin);
    }

    /** Come {@link #overlapsTower}, contro le torri di tutti i centri della fazione e di {@code center}. */
    public static boolean overlapsAnyTowerOfVillage(String factionId, BlockPos center,
                                                    int ax, int az, int half, int margin) {
        List<BlockPos> centers = new ArrayList<>();
        if (center != null) centers.add(center);
        VillageFaction f = factionId == null ? null : VillageFactionManager.getFaction(factionId);
        if (f != null) {
            if (f.center != null) centers.add(f.center);
            centers.addAll(f.additionalCenters);
        }
        for (BlockPos c : centers) if (overlaps(of(c), ax, az, half, margin)) return true;
        return false;
    }

    private static boolean overlaps(Print p, int ax, int az, int half, int margin) {
        if (p == null) return false;
        int x0 = ax - half - margin, x1 = ax + half + margin;
        int z0 = az - half - margin, z1 = az + half + margin;
        return x0 <= p.minX() + p.sizeX() - 1 && x1 >= p.minX()
                && z0 <= p.minZ() + p.sizeZ() - 1 && z1 >= p.minZ();
    }

    public static void reset() {
        BY_CENTER.clear();
    }
}
