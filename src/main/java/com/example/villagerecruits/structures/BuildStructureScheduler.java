/*
 * Keeps a first-in, first-out queue of build plans and, at the end of each server tick, places at
 * most one with VanillaStructurePlacer.placeTemplate, spreading placements one per tick. A
 * placement that throws is printed to stderr and its plan dropped.
 */
package com.example.villagerecruits.structures;

import java.util.ArrayDeque;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Coda dei piazzamenti finali di {@link VanillaStructurePlacer}: il lavoro
 * pesante e' fatto in background, qui si piazza UNA struttura per tick sul
 * thread del server.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class BuildStructureScheduler {

    private BuildStructureScheduler() {}

    private static final ArrayDeque<VanillaStructurePlacer.BuildPlan> QUEUE = new ArrayDeque<>();

    public static void enqueue(VanillaStructurePlacer.BuildPlan plan) {
        // Rejecting incomplete plans here lets onServerTick use level, chosen and origin without
        // further checks.
        if (plan == null || plan.level == null || plan.chosen == null || plan.origin == null) return;
        QUEUE.add(plan);
    }

    public static void reset() {
        QUEUE.clear();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent e) {
        if (e.side.isClient()) return;
        // Acting only in the END phase means one poll per tick rather than two.
        if (e.phase != TickEvent.Phase.END) return;
        VanillaStructurePlacer.BuildPlan plan = QUEUE.poll();
        if (plan == null) return;
        // The plan is already polled, so here it is discarded, not re-queued.
        if (plan.level.m_7654_() == null || plan.level.m_7654_().m_129918_()) return;
        try {
            VanillaStructurePlacer.placeTemplate(plan.level, plan);
        } catch (Exception ex) {
            System.err.println("[VR BUILD] piazzamento fallito: " + plan.chosen + " @ " + plan.origin + " → " + ex.getMessage());
        }
    }
}
