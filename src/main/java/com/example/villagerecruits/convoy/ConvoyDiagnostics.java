package com.example.villagerecruits.convoy;

import com.mojang.logging.LogUtils;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;

/**
 * Convoy trace for the server log: what the convoy layer decided (dispatch, refusals, ambushes,
 * arrivals), and every {@link #SAMPLE_TICKS} a sample of each walking courier: where it is, how far
 * it still has to go and how far it moved since the last sample.
 */
public final class ConvoyDiagnostics {

    private ConvoyDiagnostics() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Ticks between two samples of one courier. */
    private static final long SAMPLE_TICKS = 200L;

    private record Sample(BlockPos at, long time) {}

    /** Convoy id -> its courier's last sample. */
    private static final Map<UUID, Sample> LAST = new HashMap<>();

    public static void note(String text) {
        LOGGER.debug("[village_recruits] convoy: {}", text);
    }

    /** Samples the walking courier of {@code c} when its last sample is old enough. */
    public static void sample(ServerLevel level, Convoy c, AbstractRecruitEntity courier) {
        if (level == null || c == null || courier == null) return;
        long now = level.m_46467_();
        Sample last = LAST.get(c.id);
        if (last != null && now - last.time() < SAMPLE_TICKS && now >= last.time()) return;
        BlockPos at = courier.m_20183_();
        LAST.put(c.id, new Sample(at, now));
        if (last == null) return;
        int left = (int) Math.sqrt(at.m_123331_(c.destination));
        int moved = (int) Math.sqrt(at.m_123331_(last.at()));
        note("courier " + c.id.toString().substring(0, 8) + " at " + at.m_123341_() + "," + at.m_123343_()
                + ": " + left + " blocks to go, moved " + moved + " in " + (now - last.time()) / 20 + "s"
                + (c.leg == null ? "" : ", leg " + c.leg.m_123341_() + "," + c.leg.m_123343_())
                + (moved < 3 ? " (STALLED)" : ""));
    }

    /** Forget every sample. */
    public static void reset() {
        LAST.clear();
    }
}
