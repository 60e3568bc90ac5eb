package com.example.villagerecruits.structures.workers;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.structures.cityplan.CityPlan;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;
import com.example.villagerecruits.structures.cityplan.Plot;
import com.example.villagerecruits.world.OfflineBuildTest;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Serves pending build bookings on a fixed tick interval, whether or not a player is nearby.
 *
 * In a village a player is standing in, a pending booking is handed to a village builder so it is
 * built in front of them. Everywhere else a booking whose timer has run out is placed directly as
 * soon as its chunk is loaded. A refused placement is retried only after a cooldown.
 */
public final class PendingPlacementResolver {

    private PendingPlacementResolver() {}

    /** Packed anchor position -> game time before which a refused placement is not retried. */
    private static final Map<Long, Long> RETRY_AFTER = new HashMap<>();

    /** Clears all retry cooldowns. */
    public static void reset() {
        RETRY_AFTER.clear();
    }

    public static void tick(ServerLevel level) {
        // Only runs once every interval ticks.
        int interval = OfflineBuildTest.materializeInterval(
                VRConfig.COMMON.OFFLINE_MATERIALIZE_INTERVAL.get());
        if (level.m_46467_() % interval != 0) return;

        int budget = VRConfig.COMMON.OFFLINE_MATERIALIZE_PER_PASS.get();
        long now = level.m_46467_();
        boolean dirty = false;

        // Bounded by time as well as by count; at least one placement is attempted per pass.
        long micros = (long) VRConfig.COMMON.OFFLINE_MATERIALIZE_BUDGET_MICROS.get();
        long deadline = micros > 0 ? System.nanoTime() + micros * 1000L : Long.MAX_VALUE;
        int attempts = 0;
        // Counters for the debug census below.
        int cPending = 0, cOnline = 0, cUnfinished = 0, cUnloaded = 0, cPlaced = 0, cHanded = 0, cRefused = 0, cNoAnchor = 0;
        int cPlans = 0, cPlots = 0;
        long soonestFinish = Long.MAX_VALUE;

        outer:
        for (CityPlan plan : CityPlanManager.getAll().values()) {
            if (plan == null || plan.center == null) continue;
            cPlans++;
            cPlots += plan.plots.size();
            BlockPos center = plan.center;
            // Checked lazily, once per plan.
            Boolean handOff = null;
            for (Plot plot : plan.plots) {
                if (!plot.pendingPlacement) continue;
                if (plot.anchor == null) {
                    // Without an anchor the booking can never be placed; it is only counted.
                    cNoAnchor++;
                    continue;
                }
                cPending++;
                if (handOff == null) handOff = WorkerBuildDispatcher.playerInsideVillage(level, center);
                boolean handOffHere = handOff.booleanValue();
                BlockPos slot = plot.anchor;

                if (handOffHere) {
                    cOnline++;
                    // A player is standing in this village: hand the booking to a village builder
                    // instead of placing it. If no builder takes it, the booking keeps waiting.
                    if (!VillageBuilderManager.handOffToBuilder(level, plot, center, slot)) {
                        if (OfflineBuildTest.isOn()) {
                            OfflineBuildTest.idle(level, center, "§cbooking STUCK§7 — §f"
                                    + plot.pendingKey + "§7 at " + OfflineBuildTest.at(slot)
                                    + " is finished but you are STANDING IN this village, so it is handed to a village builder to be built in front of you — and no builder took it (none "
                                    + "spawned, or it is busy). The booking waits: it is paid for and cannot be lost. "
                                    + "§8/vrbuilddiag says whether this village has a builder; builderHandoffRadius=0 makes buildings simply appear instead.");
                        }
                        continue;
                    }
                    cHanded++;
                    plot.clearPending();
                    dirty = true;
                    if (--budget > 0) continue;
                    break;
                }

                if (now < plot.pendingFinishTick) {
                    // Still on its timer.
                    cUnfinished++;
                    if (plot.pendingFinishTick < soonestFinish) soonestFinish = plot.pendingFinishTick;
                    continue;
                }
                // Finished; only a loaded chunk can take the blocks.
                if (!level.m_46749_(slot)) {
                    cUnloaded++;
                    if (OfflineBuildTest.isOn()) {
                        OfflineBuildTest.idle(level, center, "§7booking §f" + plot.pendingKey
                                + "§7 at " + OfflineBuildTest.at(slot)
                                + " is FINISHED and waiting for its chunk to come into view distance (this is normal — walk or fly towards it)");
                    }
                    continue;
                }
                // A refused slot is retried only after a cooldown, so one bad spot does not burn
                // the budget on every pass.
                long retryKey = slot.m_121878_();
                Long notBefore = RETRY_AFTER.get(retryKey);
                if (notBefore != null && now < notBefore) { cRefused++; continue; }

                // Once the time budget is spent the whole pass stops, but only after one attempt.
                if (attempts > 0 && System.nanoTime() > deadline) { budget = 0; break outer; }
                budget--;
                attempts++;
                if (VillageBuilderManager.placeAbstractBuild(level, plot, center, slot)) {
                    cPlaced++;
                    plot.clearPending();
                    RETRY_AFTER.remove(retryKey);
                    dirty = true;
                } else {
                    cRefused++;
                    RETRY_AFTER.put(retryKey, now + VRConfig.COMMON.OFFLINE_MATERIALIZE_RETRY_TICKS.get());
                }
                if (budget <= 0) break outer;
            }
            if (budget <= 0) break;
        }

        if (OfflineBuildTest.isOn()) {
            OfflineBuildTest.census(level, "walked §f" + cPlans + "§7 plans / §f" + cPlots + "§7 plots"
                    + " — §f" + cPending + "§7 pending"
                    + " — §f" + cUnfinished + "§7 still on their timer"
                    + (soonestFinish == Long.MAX_VALUE ? "" : " (next in " + Math.max(0, (soonestFinish - now) / 20L) + "s)")
                    + ", §f" + cOnline + "§7 in a village a PLAYER IS STANDING IN (§f" + cHanded + "§7 handed to a builder)"
                    + ", §f" + cUnloaded + "§7 finished but their chunk is not in view"
                    + ", §f" + cPlaced + "§7 placed, §f" + cRefused + "§7 refused by offline placement policy"
                    + (cNoAnchor > 0 ? ", §c" + cNoAnchor + " WITH NO ANCHOR (these can never be placed and are stuck for ever)" : ""));
        }
        if (dirty) CityPlanManager.setDirty(level);
    }

    /**
     * Summary of a village's pending bookings: those still building and those finished and
     * waiting to appear.
     */
    public static String describe(ServerLevel level, BlockPos center) {
        CityPlan plan = CityPlanManager.getByCenter(center);
        if (plan == null) return "§7offline builds: §8no city plan";
        long now = level.m_46467_();
        int running = 0, waiting = 0;
        StringBuilder detail = new StringBuilder();
        for (Plot p : plan.plots) {
            if (!p.pendingPlacement) continue;
            if (now < p.pendingFinishTick) {
                running++;
                detail.append("\n  §7building §f").append(p.pendingKey).append("§7, ")
                        .append((p.pendingFinishTick - now) / 20L).append("s left");
            } else {
                waiting++;
                detail.append("\n  §7finished §f").append(p.pendingKey)
                        .append("§7, waiting for its chunk to come into view");
            }
        }
        if (running == 0 && waiting == 0) return "§7offline builds: §8none";
        return "§7offline builds: §f" + running + "§7 building, §f" + waiting
                + "§7 waiting to appear" + detail;
    }

}
