package com.example.villagerecruits.sky;

/**
 * Whether the aircraft mod's upgrade stats could be read. Without them every airframe is flown
 * as a bare hull; {@link #failureReason} says why.
 */
public final class AircraftStats {
    private AircraftStats() {}

    public static boolean resolved() {
        return failureReason() == null;
    }

    /** Why the stats could not be read, or null when they were. */
    public static String failureReason() {
        if (!AircraftBridge.aircraftModPresent()) return "Immersive Aircraft is not loaded";
        if (!AircraftUpgrades.usable()) return "no upgrade item resolved under " + AircraftBridge.AIRCRAFT_MOD + ":";
        return null;
    }
}
