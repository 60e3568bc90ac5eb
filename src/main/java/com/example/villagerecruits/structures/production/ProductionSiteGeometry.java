package com.example.villagerecruits.structures.production;

import com.example.villagerecruits.structures.workers.WorkerStructureProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;

/**
 * Where things stand on a placed production building, read from its template:
 * footprint side, chest, water and work-area box, in world coordinates for a
 * given anchor and rotation (degrees, clockwise). Template cell (rx, rz) sits at
 * {@code anchor + (rx - (w-1) + (w-1)/2, rz - (d-1)/2)} before rotation, as the worker
 * structures are placed.
 */
public final class ProductionSiteGeometry {

    private ProductionSiteGeometry() {}

    private static final Map<String, Integer> SIDE = new ConcurrentHashMap<>();

    /** Footprint side (max of width and depth) of the key's template; 11 when it can't be read. */
    public static int footprintSide(ServerLevel level, BlockPos anchor, String key) {
        Integer cached = cachedFootprintSide(key);
        if (cached != null) return cached;
        CompoundTag nbt = template(level, anchor, key);
        if (nbt == null) return 11;
        int side = Math.max(nbt.m_128451_("width"), nbt.m_128451_("depth"));
        if (key != null) SIDE.put(key, side);
        return side;
    }

    /** The side measured earlier for this key, or null. */
    public static Integer cachedFootprintSide(String key) {
        return key == null ? null : SIDE.get(key);
    }

    /** World position of the template's chest (or barrel), or null. */
    public static BlockPos chestPos(ServerLevel level, BlockPos anchor, String key, int deg) {
        return find(level, anchor, key, deg, "chest", "barrel");
    }

    /** World position of a water cell of the template, or null. */
    public static BlockPos waterPos(ServerLevel level, BlockPos anchor, String key, int deg) {
        return find(level, anchor, key, deg, "minecraft:water");
    }

    /**
     * Work-area box {x0, y0, z0, x1, y1, z1}: the registered datapack area of the
     * key when there is one, else the whole footprint; null when nothing is known.
     */
    public static int[] areaBox(ServerLevel level, BlockPos anchor, String key, int deg) {
        if (anchor == null) return null;
        int[] rel = ProductionStructurePool.areaOf(key);
        CompoundTag nbt = template(level, anchor, key);
        if (rel == null) {
            if (nbt == null) return null;
            rel = new int[]{0, 0, 0, nbt.m_128451_("width") - 1, nbt.m_128451_("height") - 1, nbt.m_128451_("depth") - 1};
        }
        int w = nbt == null ? rel[3] + 1 : nbt.m_128451_("width");
        int d = nbt == null ? rel[5] + 1 : nbt.m_128451_("depth");
        BlockPos a = toWorld(anchor, w, d, rel[0], rel[1], rel[2], deg);
        BlockPos b = toWorld(anchor, w, d, rel[3], rel[4], rel[5], deg);
        return new int[]{Math.min(a.m_123341_(), b.m_123341_()), Math.min(a.m_123342_(), b.m_123342_()),
                Math.min(a.m_123343_(), b.m_123343_()), Math.max(a.m_123341_(), b.m_123341_()),
                Math.max(a.m_123342_(), b.m_123342_()), Math.max(a.m_123343_(), b.m_123343_())};
    }

    private static BlockPos find(ServerLevel level, BlockPos anchor, String key, int deg, String... ids) {
        if (anchor == null) return null;
        CompoundTag nbt = template(level, anchor, key);
        if (nbt == null) return null;
        int w = nbt.m_128451_("width"), d = nbt.m_128451_("depth");
        ListTag blocks = nbt.m_128437_("blocks", 10);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag b = blocks.m_128728_(i);
            String id = b.m_128461_("block");
            if (id.isEmpty()) id = b.m_128469_("state").m_128461_("Name");
            for (String want : ids) {
                if (id.contains(want)) {
                    return toWorld(anchor, w, d, b.m_128451_("x"), b.m_128451_("y"), b.m_128451_("z"), deg);
                }
            }
        }
        return null;
    }

    private static BlockPos toWorld(BlockPos anchor, int w, int d, int rx, int ry, int rz, int deg) {
        // The cell turns inside the box as WorkerNbtRotate turns it, then is placed as the worker structures are.
        for (int q = ((deg % 360) + 360) % 360 / 90; q > 0; q--) {
            int t = rx;
            rx = d - 1 - rz;
            rz = t;
            t = w;
            w = d;
            d = t;
        }
        return anchor.m_7918_(rx - (w - 1) + (w - 1) / 2, ry, rz - (d - 1) / 2);
    }

    private static CompoundTag template(ServerLevel level, BlockPos anchor, String key) {
        if (key == null) return null;
        CompoundTag nbt = ProductionStructures.nbt(key);
        if (nbt != null || level == null) return nbt;
        WorkerStructureProvider.Chosen ch = WorkerStructureProvider.resolveKey(level, anchor, key);
        return ch == null ? null : ch.nbt;
    }
}
