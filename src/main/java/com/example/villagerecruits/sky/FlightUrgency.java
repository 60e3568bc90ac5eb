package com.example.villagerecruits.sky;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * How hard a convoy is flown, chosen once at dispatch: HARD when either end is at war, EASY when
 * nothing anywhere is, NORMAL otherwise and for every short hop.
 */
public enum FlightUrgency {
    NORMAL, HARD, EASY;

    /** Multiplier on speed (the journey takes 1/this of the normal time). */
    public double speedFactor() {
        return switch (this) {
            case HARD -> VRConfig.COMMON.SKY_URGENCY_WAR_SPEED.get();
            case EASY -> VRConfig.COMMON.SKY_URGENCY_PEACE_SPEED.get();
            default -> 1.0;
        };
    }

    /** Multiplier on fuel burnt. */
    public double fuelFactor() {
        return switch (this) {
            case HARD -> VRConfig.COMMON.SKY_URGENCY_WAR_FUEL.get();
            case EASY -> VRConfig.COMMON.SKY_URGENCY_PEACE_FUEL.get();
            default -> 1.0;
        };
    }

    /** The urgency stored on a convoy by name; NORMAL for none or an unknown one. */
    static FlightUrgency of(String name) {
        for (FlightUrgency u : values()) if (u.name().equals(name)) return u;
        return NORMAL;
    }

    public static FlightUrgency decide(ServerLevel level, String ownerId, String destId, BlockPos from, BlockPos to) {
        if (!VRConfig.COMMON.SKY_URGENCY_ENABLED.get() || from == null || to == null) return NORMAL;
        double shortHaul = VRConfig.COMMON.SKY_URGENCY_SHORT_HAUL.get();
        if (from.m_123331_(to) < shortHaul * shortHaul) return NORMAL;
        List<String> ids = new ArrayList<>();
        for (VillageFaction f : VillageFactionManager.getAllFactions()) if (f != null && f.id != null) ids.add(f.id);
        if (atWarWithAnyone(ownerId, ids) || atWarWithAnyone(destId, ids)) return HARD;
        for (String a : ids) if (atWarWithAnyone(a, ids)) return NORMAL;
        return EASY;
    }

    private static boolean atWarWithAnyone(String id, List<String> ids) {
        if (id == null) return false;
        for (String other : ids) if (FactionTargeting.atWar(id, other)) return true;
        return false;
    }
}
