/*
 * Caches the set of (x, z) columns covered by every production site's work-area box, so other code
 * can ask whether a column or a square around it overlaps one. refresh rebuilds the set from
 * VillageProductionManager only when it is stale, and markStale or clear must be called after
 * sites change. The set and its flag are static and shared by all callers.
 */
package com.example.villagerecruits.structures.production;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;

/** Columns (x, z) covered by the work areas of production sites. */
public final class ProductionAreaKeepOut {
    private ProductionAreaKeepOut() {}

    private static final Set<Long> COLUMNS = new HashSet<>();
    /**
     * False until the first refresh; it becomes false again after markStale or clear.
     */
    private static boolean fresh = false;

    /**
     * x fills the high 32 bits and z the low 32; the mask stops a negative z from filling the high
     * bits, so x=1, z=-1 packs to 0x00000001FFFFFFFF.
     */
    private static long key(int x, int z) { return ((long) x << 32) | (z & 0xFFFFFFFFL); }

    public static boolean inside(int x, int z) {
        return !COLUMNS.isEmpty() && COLUMNS.contains(key(x, z));
    }

    public static void markStale() { fresh = false; }
    public static void clear() { COLUMNS.clear(); fresh = false; }

    public static void refresh(ServerLevel level) {
        if (fresh || level == null) return;
        // The flag is set before the rebuild, so a failing site does not cause a rebuild on every
        // call.
        fresh = true;
        COLUMNS.clear();
        for (VillageProductionManager.Site site : VillageProductionManager.allSites()) {
            if (site == null || site.anchor == null || site.structureKey == null) continue;
            // A negative rotation is treated as 0 degrees.
            int deg = site.rotationDeg < 0 ? 0 : site.rotationDeg;
            int[] box;
            try {
                box = ProductionSiteGeometry.areaBox(level, site.anchor, site.structureKey, deg);
            } catch (RuntimeException ignored) { continue; }
            if (box == null) continue;
            // box[0]..box[3] serve as the inclusive x range and box[2]..box[5] as the inclusive z
            // range.
            for (int x = box[0]; x <= box[3]; x++)
                for (int z = box[2]; z <= box[5]; z++) COLUMNS.add(key(x, z));
        }
    }

    public static boolean blocks(int ax, int az, int half, int margin) {
        if (COLUMNS.isEmpty()) return false;
        // Negative inputs clamp to 0, and the scan covers a (2r+1) square: half=2, margin=1 gives
        // r=3 and 49 columns.
        int r = Math.max(0, half) + Math.max(0, margin);
        for (int dx = -r; dx <= r; dx++)
            for (int dz = -r; dz <= r; dz++)
                if (inside(ax + dx, az + dz)) return true;
        return false;
    }
}
