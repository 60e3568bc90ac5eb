package com.example.villagerecruits.structures;

import com.example.villagerecruits.structures.workers.PlayerBuildConsent;

import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Coda globale delle strade:
 * - Avvia fino a N piani ogni TICKS_PER_ROAD tick (budget)
 * - Livelli di priorità semplici; a parità, il piano più vecchio per primo.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public class RoadScheduler {

    private static final int TICKS_PER_ROAD = 20;
    private static final int MAX_ROADS_PER_BATCH = 2;
    private static final boolean DEBUG = false;

    public enum Priority { LOW, NORMAL, HIGH }

    public static class ScheduledRoad {
        public final RoadPlan plan;
        public final Priority priority;
        public final long createdAt;
        public final UUID id;
        public ScheduledRoad(RoadPlan plan, Priority priority) {
            this.plan = plan;
            this.priority = priority;
            this.createdAt = System.currentTimeMillis();
            this.id = UUID.randomUUID();
        }
    }

    private static final Queue<ScheduledRoad> QUEUE =
            new PriorityQueue<>(Comparator
                    .comparing((ScheduledRoad s) -> s.priority).reversed()
                    .thenComparingLong(s -> s.createdAt));

    public static void enqueue(RoadPlan plan) {
        enqueue(plan, Priority.NORMAL);
    }

    public static void enqueue(RoadPlan plan, Priority priority) {
        if (plan == null || plan.level == null) return;
        // Consenso del player d’origine: se nega, la strada non entra proprio in coda.
        if (!PlayerBuildConsent.allowsRoadWork(plan.level, plan.owner)) return;
        QUEUE.add(new ScheduledRoad(plan, priority));
    }

    public static boolean hasPending() { return !QUEUE.isEmpty(); }

    /** C’è una strada in coda per QUESTO villaggio? Confronta X e Z del proprietario con {@code center}.
     *  Se il centro è sconosciuto, o un piano in coda non ha proprietario, risponde sì. */
    public static boolean hasPendingFor(BlockPos center) {
        if (QUEUE.isEmpty()) return false;
        if (center == null) return true;
        for (ScheduledRoad r : QUEUE) {
            if (r == null || r.plan == null) continue;
            BlockPos owner = r.plan.owner;
            if (owner == null) return true; // piano anonimo: potrebbe essere di questo villaggio
            if (owner.m_123341_() == center.m_123341_() && owner.m_123343_() == center.m_123343_()) return true;
        }
        return false;
    }

    /** Rimuove dalla coda tutti i piani appartenenti al villaggio con la stessa cella di chunk di
     *  {@code center}. Le strade già avviate restano intatte. */
    public static void cancelFor(BlockPos center) {
        if (center == null || QUEUE.isEmpty()) return;
        QUEUE.removeIf(s -> s != null && s.plan != null && sameOwner(s.plan.owner, center));
    }

    private static boolean sameOwner(BlockPos a, BlockPos b) {
        return a != null && b != null
                && (a.m_123341_() >> 4) == (b.m_123341_() >> 4)
                && (a.m_123343_() >> 4) == (b.m_123343_() >> 4);
    }

    /** Una riga di stato: quante strade aspettano e per chi. I piani anonimi
     *  (owner null) vengono descritti come villaggio senza nome. */
    public static String describeQueue() {
        if (QUEUE.isEmpty()) return "no roads queued";
        ScheduledRoad head = QUEUE.peek();
        BlockPos owner = (head != null && head.plan != null) ? head.plan.owner : null;
        return QUEUE.size() + " road(s) queued, first for " + (owner == null
                ? "an UNNAMED village (counts as busy for everyone)"
                : "[" + owner.m_123341_() + ", " + owner.m_123343_() + "]");
    }

    public static void reset() {
        QUEUE.clear();
        tickCounter = 0;
    }

    // ====== Tick server: avvia fino a N strade ======
    private static int tickCounter = 0;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent e) {
        if (e.side.isClient()) return;
        if (e.phase != TickEvent.Phase.END) return;

        tickCounter++;
        if (tickCounter < TICKS_PER_ROAD) return;
        tickCounter = 0;

        if (QUEUE.isEmpty()) return;

        int processed = 0;
        while (processed < MAX_ROADS_PER_BATCH && !QUEUE.isEmpty()) {
            ScheduledRoad sr = QUEUE.poll();
            if (sr == null) break;

            RoadPlan plan = sr.plan;
            ServerLevel lvl = plan.level;
            if (lvl == null || lvl.m_7654_() == null || lvl.m_7654_().m_129918_()) {
                // piano scartato senza contarlo nel budget
                continue;
            }

            try {
                RoadPlacer.start(plan);
            } catch (Exception ex) {
                System.err.println("[VR ROADS] ERRORE durante il piazzamento strada: " + plan + " → " + ex.getMessage());
                ex.printStackTrace();
            }
            processed++;
        }
    }
}
