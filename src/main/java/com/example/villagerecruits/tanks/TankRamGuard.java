package com.example.villagerecruits.tanks;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;

/** Remembers when each village tank was last driven, so a ram by it can be told from a stray hull. */
public final class TankRamGuard {

    /** How long after the last drive tick a tank still counts as driven. */
    private static final long DRIVEN_WINDOW_TICKS = 40L;

    private static final Map<UUID, Long> LAST_DRIVEN = new ConcurrentHashMap<>();

    private TankRamGuard() {}

    public static void note(Entity vehicle, long now) {
        if (vehicle != null) LAST_DRIVEN.put(vehicle.m_20148_(), now);
    }

    /** True when the vehicle was driven by a village crew within the window. */
    public static boolean isDriven(Entity vehicle, long now) {
        Long at = vehicle == null ? null : LAST_DRIVEN.get(vehicle.m_20148_());
        return at != null && now - at <= DRIVEN_WINDOW_TICKS;
    }

    public static void reset() {
        LAST_DRIVEN.clear();
    }
}
