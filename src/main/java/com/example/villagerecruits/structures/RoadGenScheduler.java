package com.example.villagerecruits.structures;

import com.example.villagerecruits.structures.workers.PlayerBuildConsent;

import java.util.ArrayDeque;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Time-budgets {@link RoadGenerator} flood-fill jobs. Submitted
 * {@link RoadGenerator.Job}s are queued FIFO; each server tick the head job
 * grows at most {@link #CELLS_PER_TICK} cells. A finished job's plan is handed
 * to {@link RoadScheduler}.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class RoadGenScheduler {

    private RoadGenScheduler() {}

    /** Cells grown per server tick. */
    private static final int CELLS_PER_TICK = 20_000;

    private static final ArrayDeque<RoadGenerator.Job> JOBS = new ArrayDeque<>();

    /** Queue a flood-fill for time-budgeted stepping. No-op for bad input. */
    public static void submit(ServerLevel level, BlockPos start) {
        if (level == null || start == null) return;
        // No job is queued where road work isn't permitted.
        if (!PlayerBuildConsent.allowsRoadWork(level, start)) return;
        JOBS.add(new RoadGenerator.Job(level, start));
    }

    /** True when any flood-fill is queued or mid-grow. */
    public static boolean isBusy() {
        return !JOBS.isEmpty();
    }

    /** Does a queued or mid-grow fill belong to the given {@code center}
     *  (same X and Z)? A null center, or a job without a center, matches —
     *  callers that can't name their source must assume the worst. */
    public static boolean isBusyFor(BlockPos center) {
        if (JOBS.isEmpty()) return false;
        if (center == null) return true;
        for (RoadGenerator.Job j : JOBS) {
            if (j == null) continue;
            if (j.center == null) return true;
            if (j.center.m_123341_() == center.m_123341_()
                    && j.center.m_123343_() == center.m_123343_()) return true;
        }
        return false;
    }

    /** Drop queued fills whose center lies in the same chunk column as
     *  {@code center}. */
    public static void cancelFor(BlockPos center) {
        if (center == null || JOBS.isEmpty()) return;
        JOBS.removeIf(j -> j != null && sameOwner(j.center, center));
    }

    private static boolean sameOwner(BlockPos a, BlockPos b) {
        return a != null && b != null
                && (a.m_123341_() >> 4) == (b.m_123341_() >> 4)
                && (a.m_123343_() >> 4) == (b.m_123343_() >> 4);
    }

    /** Center of the fill at the head of the FIFO, or null when idle. */
    public static BlockPos currentOwner() {
        RoadGenerator.Job j = JOBS.peek();
        return j == null ? null : j.center;
    }

    /** Drop every queued flood-fill. */
    public static void reset() {
        JOBS.clear();
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        if (event.side.isClient()) return;
        if (event.phase != TickEvent.Phase.END) return;
        if (JOBS.isEmpty()) return;

        RoadGenerator.Job job = JOBS.peek();
        if (job == null) return;
        ServerLevel level = job.level;
        if (level == null || level.m_7654_() == null || level.m_7654_().m_129918_()) {
            JOBS.poll();
            return;
        }
        // Re-check at the head of the FIFO: permission may have changed since
        // the job was queued.
        if (!PlayerBuildConsent.allowsRoadWork(level, job.center)) {
            JOBS.poll();
            return;
        }

        if (job.advance(CELLS_PER_TICK)) {
            JOBS.poll();
            // Hand the finished plan to the road scheduler.
            RoadScheduler.enqueue(job.plan);
        }
    }
}
