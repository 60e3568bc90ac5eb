package com.example.villagerecruits.structures;

import java.util.ArrayDeque;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Strade "a plateau" (config roadsFlattenTerrain): la richiesta viene messa in
 * coda e consegnata fuori dal percorso del chiamante, una per tick, al flood-fill
 * a tempo di {@link RoadGenScheduler}.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class RoadTaskAsync {

    private RoadTaskAsync() {}

    private record Task(ServerLevel level, BlockPos center) {}

    private static final ArrayDeque<Task> TASKS = new ArrayDeque<>();

    public static void enqueueRoad(ServerLevel level, BlockPos center) {
        if (level == null || center == null) return;
        TASKS.add(new Task(level, center.m_7949_()));
    }

    public static void reset() {
        TASKS.clear();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent e) {
        if (e.side.isClient()) return;
        if (e.phase != TickEvent.Phase.END) return;
        Task t = TASKS.poll();
        if (t == null) return;
        RoadGenScheduler.submit(t.level(), t.center());
    }
}
