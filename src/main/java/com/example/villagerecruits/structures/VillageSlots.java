package com.example.villagerecruits.structures;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Slot "legacy" per i villaggi senza piano citta': anelli di posti attorno al
 * centro, per fazione, ognuno libero o gia' usato da un edificio.
 */
public final class VillageSlots {

    private VillageSlots() {}

    /** Raggi degli anelli e numero di posti per anello. */
    private static final int[] RING_RADII = {16, 28, 40};
    private static final int[] RING_SLOTS = {6, 10, 14};

    private static final class Slot {
        final BlockPos pos;
        final BlockPos center;
        boolean used;
        Slot(BlockPos pos, BlockPos center) { this.pos = pos; this.center = center; }
    }

    private static final Map<String, List<Slot>> SLOTS = new HashMap<>();

    /** Genera gli anelli attorno a {@code center}, una volta per centro. */
    public static void generateSlots(ServerLevel level, String factionId, BlockPos center) {
        if (factionId == null || center == null) return;
        List<Slot> list = SLOTS.computeIfAbsent(factionId, k -> new ArrayList<>());
        for (Slot s : list) if (s.center.equals(center)) return;
        for (int r = 0; r < RING_RADII.length; r++) {
            for (int i = 0; i < RING_SLOTS[r]; i++) {
                double a = 2 * Math.PI * i / RING_SLOTS[r];
                int x = center.m_123341_() + (int) Math.round(Math.cos(a) * RING_RADII[r]);
                int z = center.m_123343_() + (int) Math.round(Math.sin(a) * RING_RADII[r]);
                int g = RoadGround.surfaceYNoTrees(level, x, z);
                int y = g == Integer.MIN_VALUE ? center.m_123342_() : g + 1;
                list.add(new Slot(new BlockPos(x, y, z), center));
            }
        }
    }

    /** Primo slot libero della fazione, o null. */
    public static BlockPos getFreeSlot(String factionId) {
        List<Slot> list = SLOTS.get(factionId);
        if (list == null) return null;
        for (Slot s : list) if (!s.used) return s.pos;
        return null;
    }

    public static void markUsed(String factionId, BlockPos slot) {
        List<Slot> list = SLOTS.get(factionId);
        if (list == null || slot == null) return;
        for (Slot s : list) if (s.pos.equals(slot)) s.used = true;
    }

    /** Passa a {@code newId} gli slot di {@code oldId} entro {@code radius} dal centro. */
    public static void transferSlotsNearCenter(ServerLevel level, String oldId, String newId, BlockPos center, int radius) {
        List<Slot> from = SLOTS.get(oldId);
        if (from == null || center == null || newId == null) return;
        List<Slot> to = SLOTS.computeIfAbsent(newId, k -> new ArrayList<>());
        long r2 = (long) radius * radius;
        for (Iterator<Slot> it = from.iterator(); it.hasNext(); ) {
            Slot s = it.next();
            long dx = s.pos.m_123341_() - center.m_123341_(), dz = s.pos.m_123343_() - center.m_123343_();
            if (dx * dx + dz * dz > r2) continue;
            it.remove();
            to.add(s);
        }
    }

    public static void reset() {
        SLOTS.clear();
    }
}
