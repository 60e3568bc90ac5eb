package com.example.villagerecruits.tanks;

import com.example.villagerecruits.config.VRConfig;

import net.minecraft.world.entity.Entity;

/** Holds a village tank's step height at the configured value on every drive tick. */
public final class TankClimb {

    private TankClimb() {}

    public static void pinStepHeight(Entity vehicle) {
        if (vehicle == null) return;
        float want = VRConfig.COMMON.TANK_STEP_HEIGHT.get().floatValue();
        if (vehicle.m_274421_() != want) vehicle.m_274367_(want);
    }
}
