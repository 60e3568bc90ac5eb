package com.example.villagerecruits.tanks;

import com.example.villagerecruits.config.VRConfig;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/**
 * The factory crew walks out to a muster point while somebody unwelcome is on the shop floor,
 * and is released once he is gone. A crewman that covers no ground for factoryEvacStuckTicks is
 * teleported the rest of the way to the muster point.
 */
public final class FactoryEvacuation {

    private static final class Flight {
        BlockPos muster;
        double lastX, lastZ;
        long stillSince;
    }

    private static final Map<UUID, Flight> FLEEING = new ConcurrentHashMap<>();

    private FactoryEvacuation() {}

    public static boolean isEvacuating(ServerLevel level, UUID id) {
        return id != null && FLEEING.containsKey(id);
    }

    /** Sends the crewman to the muster point (or keeps him walking there). */
    public static void flee(ServerLevel level, Entity crew, BlockPos muster) {
        if (crew == null || muster == null || !VRConfig.COMMON.FACTORY_CREW_FLEE_ENABLED.get()) return;
        long now = level.m_46467_();
        Flight f = FLEEING.computeIfAbsent(crew.m_20148_(), k -> {
            Flight n = new Flight();
            n.muster = muster;
            n.lastX = crew.m_20185_();
            n.lastZ = crew.m_20189_();
            n.stillSince = now;
            return n;
        });
        double moved = Math.abs(crew.m_20185_() - f.lastX) + Math.abs(crew.m_20189_() - f.lastZ);
        if (moved > 1.0) {
            f.lastX = crew.m_20185_();
            f.lastZ = crew.m_20189_();
            f.stillSince = now;
        } else if (now - f.stillSince >= VRConfig.COMMON.FACTORY_EVAC_STUCK_TICKS.get()) {
            crew.m_6021_(muster.m_123341_() + 0.5, muster.m_123342_(), muster.m_123343_() + 0.5);
            f.stillSince = now;
        }
        if (crew instanceof Mob mob) {
            mob.m_21573_().m_26519_(muster.m_123341_() + 0.5, muster.m_123342_(), muster.m_123343_() + 0.5, 1.0);
        }
    }

    /** The trespasser is gone: the crewman goes back to work. */
    public static void release(UUID id) {
        if (id != null) FLEEING.remove(id);
    }

    public static void reset() {
        FLEEING.clear();
    }
}
