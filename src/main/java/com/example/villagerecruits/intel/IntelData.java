/*
 * Holds the intelligence state shared across the intel package. For each observer faction, it maps
 * a target center key to an IntelRecord, and it also keeps the list of scout missions. Mutating
 * methods call ensureLoaded first, so IntelSaveData is requested for the level before any change.
 * They call markDirty afterwards so the saved data is flagged for writing. reset clears both
 * structures and ScoutOrder.
 */
package com.example.villagerecruits.intel;

import com.example.villagerecruits.data.IntelSaveData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class IntelData
{
    private IntelData() {}

    /**
     * Outer key is the observer faction id and inner key the target's center key. Both collections
     * are public and are iterated directly by IntelManager.
     */
    public static final Map<String, Map<Long, IntelRecord>> KNOWLEDGE = new HashMap<>();

    public static final List<ScoutMission> MISSIONS = new ArrayList<>();

    public static IntelRecord get(String observer, long targetCenterKey)
    {
        if (observer == null) return null;
        Map<Long, IntelRecord> mine = KNOWLEDGE.get(observer);
        return mine == null ? null : mine.get(targetCenterKey);
    }

    public static IntelState stateOf(String observer, long targetCenterKey)
    {
        IntelRecord r = get(observer, targetCenterKey);
        return r == null ? IntelState.UNKNOWN : r.state;
    }

    public static Map<Long, IntelRecord> allFor(String observer)
    {
        // Returns an immutable empty map when nothing is known. Otherwise it returns the live
        // inner map, so changes to the result alter KNOWLEDGE.
        if (observer == null) return java.util.Map.of();
        Map<Long, IntelRecord> mine = KNOWLEDGE.get(observer);
        return mine == null ? java.util.Map.of() : mine;
    }

    public static IntelRecord suspect(ServerLevel level, String observer, String targetFactionId, long targetCenterKey, BlockPos targetCenter)
    {
        if (observer == null || targetFactionId == null || targetCenter == null) return null;

        ensureLoaded(level);

        Map<Long, IntelRecord> mine = KNOWLEDGE.computeIfAbsent(observer, k -> new HashMap<>());
        IntelRecord existing = mine.get(targetCenterKey);
        // An existing record is returned unchanged whatever its state, so suspecting a KNOWN or
        // SCOUTING target again does not downgrade it.
        if (existing != null) return existing;

        IntelRecord r = new IntelRecord(targetFactionId, targetCenterKey, targetCenter);
        r.state = IntelState.SUSPECTED;
        // A lastChange of 0 measures the retry cooldown from time zero, so a new suspicion is
        // normally eligible for dispatch straight away.
        r.lastChange = 0L;

        mine.put(targetCenterKey, r);
        markDirty(level);
        return r;
    }

    public static void setState(ServerLevel level, IntelRecord record, IntelState state)
    {
        // Setting the current state again is a no-op and leaves lastChange untouched.
        if (record == null || record.state == state) return;
        ensureLoaded(level);
        record.state = state;
        // level is dereferenced here, so unlike ensureLoaded and markDirty this method needs a
        // non-null level.
        record.lastChange = level.m_46467_();
        markDirty(level);
    }

    public static void forgetFaction(ServerLevel level, String factionId)
    {
        if (factionId == null) return;
        ensureLoaded(level);

        // Removes the faction as an observer and also as a target in every other observer's map.
        // Observers left with no records are then dropped.
        boolean changed = KNOWLEDGE.remove(factionId) != null;
        for (Map<Long, IntelRecord> mine : KNOWLEDGE.values())
        {
            changed |= mine.values().removeIf(r -> factionId.equals(r.targetFactionId));
        }
        KNOWLEDGE.entrySet().removeIf(e -> e.getValue().isEmpty());

        if (changed) markDirty(level);
    }

    public static void forgetTarget(ServerLevel level, String observer, long targetCenterKey)
    {
        if (observer == null) return;
        ensureLoaded(level);

        Map<Long, IntelRecord> mine = KNOWLEDGE.get(observer);
        if (mine != null && mine.remove(targetCenterKey) != null)
        {
            // Empty observer maps are removed, so KNOWLEDGE only holds observers that have
            // records.
            if (mine.isEmpty()) KNOWLEDGE.remove(observer);
            markDirty(level);
        }
    }

    /**
     * Only missions that are MARCHING or RETURNING count as active. Missions in any other state
     * are ignored here and in missionCount.
     */
    public static ScoutMission missionFor(String observer, long targetCenterKey)
    {
        for (ScoutMission m : MISSIONS)
        {
            if (m.observerFactionId.equals(observer) && m.targetCenterKey == targetCenterKey
                    && (m.state == ScoutMission.State.MARCHING || m.state == ScoutMission.State.RETURNING))
            {
                return m;
            }
        }
        return null;
    }

    public static int missionCount(String observer)
    {
        int n = 0;
        for (ScoutMission m : MISSIONS)
        {
            if (m.observerFactionId.equals(observer)
                    && (m.state == ScoutMission.State.MARCHING || m.state == ScoutMission.State.RETURNING))
            {
                n++;
            }
        }
        return n;
    }

    /**
     * Calls IntelSaveData.get only for its side effect; the returned object is discarded.
     */
    public static void ensureLoaded(ServerLevel level)
    {
        if (level != null) IntelSaveData.get(level);
    }

    public static void markDirty(ServerLevel level)
    {
        if (level != null) IntelSaveData.get(level).m_77762_();
    }

    public static void reset()
    {
        KNOWLEDGE.clear();
        MISSIONS.clear();
        ScoutOrder.reset();
    }
}
