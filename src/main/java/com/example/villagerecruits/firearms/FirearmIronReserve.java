package com.example.villagerecruits.firearms;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.materials.MaterialEquivalence;
import com.example.villagerecruits.faction.VillageFaction;

/**
 * Iron held back for firearms: {@code ironReserveGuns} times the iron price of the cheapest gun
 * the faction can currently build. Cheap, constant spenders (armour, shields, promotions) would
 * otherwise draw the iron down between passes so a gun is never bought. Nothing is reserved for a
 * faction that cannot currently buy a gun, and nothing for a key outside the iron group.
 */
public final class FirearmIronReserve {
    private FirearmIronReserve() {}

    private static final String IRON = "iron_ingot";

    /** Units of {@code key} reserved for firearms in this faction's stock. */
    public static int amount(VillageFaction faction, String key) {
        if (faction == null || key == null) return 0;
        if (!coversIron(key)) return 0;
        int guns;
        try {
            guns = VRConfig.COMMON.FIREARM_IRON_RESERVE_GUNS.get();
        } catch (Throwable notLoaded) {
            return 0;
        }
        if (guns <= 0) return 0;
        if (!FirearmArsenal.anyFirearmTechActive(faction)) return 0;
        int perGun = cheapestGunIron();
        if (perGun <= 0) return 0;
        return (int) Math.min(Integer.MAX_VALUE, (long) guns * perGun);
    }

    /** The plain iron key, or any key pooled with it. */
    private static boolean coversIron(String key) {
        if (IRON.equals(key)) return true;
        String group = MaterialEquivalence.groupOf(key);
        return group != null && group.equals(MaterialEquivalence.groupOf(IRON));
    }

    /** Iron of the cheapest gun: its recipe price when recipe pricing gives one, else the sidearm's ladder price. */
    private static int cheapestGunIron() {
        int recipe = FirearmArsenal.cheapestRecipeIron();
        if (recipe > 0) return recipe;
        return VRConfig.COMMON.FIREARM_COST_IRON.get() * FirearmArsenal.Cls.SIDEARM.iron;
    }
}
