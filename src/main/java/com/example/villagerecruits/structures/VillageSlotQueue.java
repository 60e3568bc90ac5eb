package com.example.villagerecruits.structures;

import java.util.ArrayDeque;

import net.minecraft.core.BlockPos;

/**
 * Coda degli slot legacy (vedi {@link VillageSlots}) in attesa di una costruzione;
 * svuotata allo scaricamento del mondo.
 */
public final class VillageSlotQueue {

    private VillageSlotQueue() {}

    private static final ArrayDeque<BlockPos> QUEUE = new ArrayDeque<>();

    public static void reset() {
        QUEUE.clear();
    }
}
