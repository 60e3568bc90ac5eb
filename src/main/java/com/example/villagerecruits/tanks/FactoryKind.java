package com.example.villagerecruits.tanks;

import com.example.villagerecruits.structures.production.ProductionSubtype;
import com.example.villagerecruits.structures.production.VillageProductionManager;

import java.util.Locale;

/**
 * Tells apart the two kinds of works registered as TANK_FACTORY sites: a tank factory, and a
 * hangar, whose structure key names it as one.
 */
public final class FactoryKind {

    private FactoryKind() {}

    public static boolean isHangar(VillageProductionManager.Site site) {
        return site != null && site.subtype == ProductionSubtype.TANK_FACTORY && site.structureKey != null
                && site.structureKey.toLowerCase(Locale.ROOT).contains("hangar");
    }

    public static boolean isTankFactory(VillageProductionManager.Site site) {
        return site != null && site.subtype == ProductionSubtype.TANK_FACTORY && !isHangar(site);
    }
}
