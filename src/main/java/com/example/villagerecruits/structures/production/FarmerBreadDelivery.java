/*
 * Runs a per-worker cycle that is advanced once per serve call with the current tick. A worker is
 * either on an errand toward one chosen villager or idle until its NEXT_AT tick. When idle and
 * due, it picks the nearest hungry villager. On an errand it re-paths each call, hands over bread
 * within range, and gives up if the villager is gone or the timeout passes. Both states live in
 * static maps keyed by worker UUID and are emptied by reset.
 */
package com.example.villagerecruits.structures.production;

import com.example.villagerecruits.config.VRConfig;
import com.talhanation.workers.entities.AbstractWorkerEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

/**
 * The wheat-farm FARMER hand-delivers bread: every farmerFoodDeliveryInterval
 * he looks for a hungry villager (fewer than farmerFoodHungryBelow loaves)
 * within farmerFoodRadius of the farm, walks up to him and hands over
 * farmerFoodBreadAmount loaves. The bread is free; an errand that takes longer
 * than farmerFoodDeliveryTimeout is dropped.
 */
public final class FarmerBreadDelivery {

    private FarmerBreadDelivery() {}

    /** Distance (squared) at which the loaves are handed over. */
    private static final double HAND_OVER_SQR = 2.5 * 2.5;

    /**
     * startTick is the base for the timeout check.
     */
    private record Errand(UUID villager, long startTick) {}

    private static final Map<UUID, Errand> ERRANDS = new HashMap<>();
    /**
     * A worker absent from this map counts as due at tick 0, so its first call searches at once.
     */
    private static final Map<UUID, Long> NEXT_AT = new HashMap<>();

    public static void serve(ServerLevel level, VillageProductionManager.Site site, AbstractWorkerEntity worker, long now) {
        if (level == null || site == null || worker == null || site.anchor == null) return;
        if (!VRConfig.COMMON.FARMER_FOOD_ENABLED.get() || site.subtype != ProductionSubtype.FARM) return;
        UUID id = worker.m_20148_();
        int interval = VRConfig.COMMON.FARMER_FOOD_INTERVAL_TICKS.get();
        Errand errand = ERRANDS.get(id);
        if (errand != null) {
            Entity e = level.m_8791_(errand.villager());
            // This gives up when the looked-up entity is not a live Villager or the errand is too
            // old. With a start of 1000 and a timeout of 600, tick 1600 continues and tick 1601
            // gives up.
            if (!(e instanceof Villager v) || !v.m_6084_()
                    || now - errand.startTick() > VRConfig.COMMON.FARMER_FOOD_TIMEOUT_TICKS.get()) {
                finish(worker, now + interval);
                return;
            }
            // This compares squared distance against 6.25.
            if (worker.m_20275_(v.m_20185_(), v.m_20186_(), v.m_20189_()) <= HAND_OVER_SQR) {
                v.m_35311_().m_19173_(new ItemStack(Items.f_42406_, VRConfig.COMMON.FARMER_FOOD_BREAD_AMOUNT.get()));
                finish(worker, now + interval);
                return;
            }
            // The path is re-issued each call so the worker follows a villager that keeps moving.
            worker.m_21573_().m_26519_(v.m_20185_(), v.m_20186_(), v.m_20189_(), VRConfig.COMMON.FARMER_FOOD_SPEED.get());
            return;
        }
        if (now < NEXT_AT.getOrDefault(id, 0L)) return;
        int radius = VRConfig.COMMON.FARMER_FOOD_RADIUS.get();
        int hungry = VRConfig.COMMON.FARMER_FOOD_HUNGRY_BELOW.get();
        Villager best = null;
        double bestD = Double.MAX_VALUE;
        // The search area is a box reaching radius blocks from the anchor block on each axis, so
        // its corners lie farther than radius.
        for (Villager v : level.m_45976_(Villager.class, new AABB(site.anchor).m_82400_(radius))) {
            // A villager is hungry when it holds fewer loaves than the threshold. With the
            // threshold at 3, a villager holding 2 qualifies and one holding 3 does not.
            if (!v.m_6084_() || v.m_35311_().m_18947_(Items.f_42406_) >= hungry) continue;
            double d = worker.m_20275_(v.m_20185_(), v.m_20186_(), v.m_20189_());
            // Because the comparison is strict, the first villager found wins a tie.
            if (d < bestD) { bestD = d; best = v; }
        }
        if (best == null) {
            NEXT_AT.put(id, now + interval);
            return;
        }
        // The errand is only recorded here; walking starts on the next call.
        ERRANDS.put(id, new Errand(best.m_20148_(), now));
    }

    public static boolean isDelivering(UUID worker) {
        return worker != null && ERRANDS.containsKey(worker);
    }

    public static void reset() {
        ERRANDS.clear();
        NEXT_AT.clear();
    }

    private static void finish(AbstractWorkerEntity worker, long nextAt) {
        ERRANDS.remove(worker.m_20148_());
        NEXT_AT.put(worker.m_20148_(), nextAt);
        // Stopping navigation keeps the worker from finishing the walk after the errand is
        // dropped.
        worker.m_21573_().m_26573_();
    }
}
