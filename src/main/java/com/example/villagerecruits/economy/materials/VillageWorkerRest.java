/*
 * Tracks which worker UUIDs are resting in one concurrent set: setResting(true) adds an id, false
 * removes it, a repeat add keeps one entry, and a null id is ignored.
 */
package com.example.villagerecruits.economy.materials;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Which production workers are resting (off shift) right now.
 */
public final class VillageWorkerRest {
    private VillageWorkerRest() {}

    private static final Set<UUID> RESTING = ConcurrentHashMap.newKeySet();

    public static void setResting(UUID worker, boolean resting) {
        if (worker == null) return;
        if (resting) RESTING.add(worker);
        else RESTING.remove(worker);
    }
}
