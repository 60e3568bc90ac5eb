package com.example.villagerecruits.economy.materials;

import com.example.villagerecruits.config.VRConfig;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a building costs: units per material family, ore/metal counters, and
 * the blocks paid from the construction chest ("free list" blocks, priced at
 * {@code BLOCK_BASE_COST} each).
 */
public final class FamilyBill {
    public final EnumMap<ResourceFamily, Integer> units = new EnumMap<>(ResourceFamily.class);
    public final Map<String, Integer> ores = new LinkedHashMap<>();
    /** Blocks not drawn from a family store, paid with construction money. */
    public int freeBlocks;

    public int totalUnits() {
        int sum = 0;
        for (int v : units.values()) sum += Math.max(0, v);
        return sum;
    }

    public boolean isEmpty() {
        return totalUnits() <= 0 && ores.isEmpty() && freeBlocks <= 0;
    }

    /** The construction-chest money for the free-list blocks, rounded up. */
    public int freeMoneyCost() {
        if (freeBlocks <= 0) return 0;
        return (int) Math.ceil(freeBlocks * VRConfig.COMMON.BLOCK_BASE_COST.get());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        units.forEach((f, n) -> sb.append(sb.length() == 0 ? "" : ", ").append(n).append(' ').append(f.name()));
        ores.forEach((k, n) -> sb.append(sb.length() == 0 ? "" : ", ").append(n).append(' ').append(k));
        if (freeBlocks > 0) sb.append(sb.length() == 0 ? "" : ", ").append(freeMoneyCost()).append(" construction");
        return sb.length() == 0 ? "nothing" : sb.toString();
    }
}
