package com.example.villagerecruits.events;

import com.example.villagerecruits.config.VRConfig;

import net.minecraftforge.fml.ModList;

/**
 * Which modern firearm mods are installed, and their Recruits bridge addons
 * (recruitswr for Warium, recruitstacz for TACZ). The firing AI belongs to the
 * bridges, so a village only arms its troops with a mod's guns when both are
 * present and aiFirearmsEnabled is on.
 */
public final class FirearmModFlags {
    private FirearmModFlags() {}

    public static final boolean TACZ_PRESENT = ModList.get().isLoaded("tacz");
    public static final boolean TACZ_RECRUITS_PRESENT = ModList.get().isLoaded("recruitstacz");
    public static final boolean WARIUM_PRESENT = ModList.get().isLoaded("warium");
    public static final boolean WARIUM_RECRUITS_PRESENT = ModList.get().isLoaded("recruitswr");

    /** Any firearm mod installed, MusketMod included. */
    public static boolean anyFirearmMod() {
        return TACZ_PRESENT || WARIUM_PRESENT || MusketCompatFlag.MUSKET_MOD_PRESENT;
    }

    public static boolean wariumUsableByAi() {
        return WARIUM_PRESENT && WARIUM_RECRUITS_PRESENT && VRConfig.COMMON.FIREARMS_AI_ENABLED.get();
    }

    public static boolean taczUsableByAi() {
        return TACZ_PRESENT && TACZ_RECRUITS_PRESENT && VRConfig.COMMON.FIREARMS_AI_ENABLED.get();
    }
}
