package com.example.villagerecruits.sky.service;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.convoy.Convoy;
import com.example.villagerecruits.sky.AirConvoy;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/** An air convoy's fuel and its stops at service stations. */
public final class ServiceRouting {
    private ServiceRouting() {}

    /** Whether the convoy is parked at a service pad being served. */
    public static boolean dwelling(Convoy c) {
        return c != null && c.air && c.servicePad != null && c.serviceDwellUntil > 0L;
    }

    /**
     * Coal blocks left in the flight's reserve: what was handed to the pilot (on the airframe,
     * or a full stack when it flies on paper) less what the journey has burnt.
     */
    public static int reserveBlocks(ServerLevel level, Convoy c) {
        if (c == null || !c.air) return 0;
        Entity ship = AirConvoy.vehicleOf(level, c);
        int handed = ship != null && ship.getPersistentData().m_128441_(AirConvoy.TAG_FUEL)
                ? ship.getPersistentData().m_128451_(AirConvoy.TAG_FUEL)
                : VRConfig.COMMON.SKY_AIR_CONVOY_FUEL_STACK.get();
        return Math.max(0, handed - (int) Math.floor(c.fuelDebt));
    }
}
