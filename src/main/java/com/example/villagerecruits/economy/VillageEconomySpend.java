package com.example.villagerecruits.economy;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;

/**
 * Spending from the faction treasury ({@code economyPoints}) above the reserve
 * held back per recruit ({@code ECONOMY_RESERVE_PER_RECRUIT}).
 */
public final class VillageEconomySpend {
    private VillageEconomySpend() {}

    /** Money the spenders may not touch: the configured reserve per recruit. */
    public static int reserveFloor(VillageFaction faction) {
        if (faction == null) return 0;
        long floor = (long) VRConfig.COMMON.ECONOMY_RESERVE_PER_RECRUIT.get() * faction.recruits.size();
        return (int) Math.min(Integer.MAX_VALUE, floor);
    }

    /** Takes {@code cost} from the treasury when it stays above the reserve; cheat mode pays nothing. */
    public static boolean spend(VillageFaction faction, int cost) {
        if (faction == null) return false;
        if (cost <= 0 || faction.cheatMode) return true;
        if (faction.economyPoints - reserveFloor(faction) < cost) return false;
        faction.economyPoints -= cost;
        return true;
    }
}
