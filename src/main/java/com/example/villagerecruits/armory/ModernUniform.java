package com.example.villagerecruits.armory;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.technology.TechAccess;
import com.example.villagerecruits.technology.Technology;

import net.minecraftforge.fml.ModList;

/**
 * The modern uniform (config {@code armoryModernUniform}): a faction that has
 * researched Precision Arms dresses in Modern Mayhem kit. A faction with a
 * special archetype keeps its own uniform.
 */
public final class ModernUniform {
    private ModernUniform() {}

    /** Mod id of Modern Mayhem. */
    private static final String MOD_ID = "modernmayhem";

    /** Whether the uniform dresses this faction. */
    public static boolean applies(VillageFaction faction) {
        if (faction == null) return false;
        if (!VRConfig.COMMON.ARMORY_MODERN_UNIFORM.get()) return false;
        if (faction.specialType != null) return false;
        if (!ModList.get().isLoaded(MOD_ID)) return false;
        return TechAccess.isActive(faction, Technology.PRECISION_FIREARMS);
    }
}
