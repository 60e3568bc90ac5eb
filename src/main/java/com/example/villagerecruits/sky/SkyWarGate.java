package com.example.villagerecruits.sky;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.technology.TechAccess;
import com.example.villagerecruits.technology.Technology;

import net.minecraft.core.BlockPos;

/** A sky village can only be attacked by a faction that can reach it: one with Aeronautics. */
public final class SkyWarGate {
    private SkyWarGate() {}

    public static boolean mayAttack(VillageFaction attacker, BlockPos defCenter) {
        if (!SkyVillages.isSkyCenter(defCenter)) return true;
        if (!VRConfig.COMMON.SKY_REQUIRE_AERONAUTICS.get()) return true;
        return attacker != null && TechAccess.isActive(attacker, Technology.AERONAUTICS);
    }
}
