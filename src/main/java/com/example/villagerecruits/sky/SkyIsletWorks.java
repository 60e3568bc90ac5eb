package com.example.villagerecruits.sky;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.structures.production.ProductionSubtype;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;

/**
 * Production on a sky island: subtypes that need what an island has not got (a mine sinking its
 * shaft through the keel, a lumber camp with no forest, a fishery with no water) are swapped for
 * one that works inside its own walls.
 */
public final class SkyIsletWorks {
    private SkyIsletWorks() {}

    /** Self-contained subtypes, in the order a substitute is drawn from. */
    private static final ProductionSubtype[] SELF_CONTAINED = {
            ProductionSubtype.FARM, ProductionSubtype.COW, ProductionSubtype.WOOL,
            ProductionSubtype.FORGE, ProductionSubtype.KITCHEN};

    /** {@code drawn} for a ground village; for a sky village, an allowed subtype in its place. */
    public static ProductionSubtype substituteForSky(BlockPos center, int index, ProductionSubtype drawn) {
        if (drawn == null || !SkyVillages.isSkyCenter(center)) return drawn;
        if (!excluded(drawn)) return drawn;
        List<ProductionSubtype> allowed = new ArrayList<>();
        for (ProductionSubtype s : SELF_CONTAINED) if (!excluded(s)) allowed.add(s);
        if (allowed.isEmpty()) return drawn;
        return allowed.get(Math.floorMod(index, allowed.size()));
    }

    private static boolean excluded(ProductionSubtype s) {
        for (String e : VRConfig.COMMON.SKY_ISLET_EXCLUDED.get()) {
            if (e != null && e.trim().toLowerCase(Locale.ROOT).equals(s.metaSubtype())) return true;
        }
        return false;
    }
}
