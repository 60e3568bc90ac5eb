package com.example.villagerecruits.npcgroups;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

/**
 * Elite mix of a party drawn from a garrison: at least {@code min} elites when the garrison has
 * them (a preference, never a blocker), at most {@code max} - a cap that gives way only when
 * there are not enough ordinary soldiers to fill the party.
 */
public final class EliteQuota {

    private EliteQuota() {}

    /** The minimum, never above the maximum. */
    public static int clampMin(int min, int max) {
        return Math.max(0, Math.min(min, max));
    }

    /**
     * Picks up to {@code count} of {@code pool}, in pool order, with the elite mix above.
     * Entities that are not loaded count as ordinary soldiers.
     */
    public static List<UUID> select(ServerLevel level, List<UUID> pool, int count, int min, int max) {
        List<UUID> elites = new ArrayList<>();
        List<UUID> ordinary = new ArrayList<>();
        for (UUID id : pool) {
            if (EliteRecruitManager.isElite(level.m_8791_(id))) elites.add(id);
            else ordinary.add(id);
        }
        int want = Math.max(0, Math.min(count, pool.size()));
        int eliteTake = Math.min(Math.min(min, max), Math.min(elites.size(), want));
        int ordinaryTake = Math.min(ordinary.size(), want - eliteTake);
        // Too few ordinary men: the cap gives way and elites fill the rest.
        int missing = want - eliteTake - ordinaryTake;
        if (missing > 0) eliteTake = Math.min(elites.size(), eliteTake + missing);

        List<UUID> out = new ArrayList<>(want);
        out.addAll(elites.subList(0, eliteTake));
        out.addAll(ordinary.subList(0, ordinaryTake));
        return out;
    }
}
