/*
 * Keeps the server-wide list of live convoys and a map of dispatch cooldowns in static
 * collections, with lookups that scan the list by id, by member, by owner faction, by escorting
 * player and by origin center. ConvoySaveData carries persistence: markDirty flags it and
 * ensureLoaded fetches it before a lookup, and both swallow any failure. reset() clears all of
 * this state together with the raid sweep in ConvoyRaids.
 */
package com.example.villagerecruits.convoy;

import com.example.villagerecruits.data.ConvoySaveData;
import com.example.villagerecruits.faction.VillageFaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * The held state of live convoys and lookups over it.
 */
public final class ConvoyData {

    private ConvoyData() {}

    /** The live convoys. */
    public static final List<Convoy> ACTIVE = new ArrayList<>();

    /** Next allowed dispatch time per key. */
    public static final Map<Long, Long> NEXT_DISPATCH = new HashMap<>();

    public static boolean legacyChecked = false;

    /**
     * Also clears legacyChecked, so the next run repeats whatever check that flag guards.
     */
    public static void reset() {
        ACTIVE.clear();
        NEXT_DISPATCH.clear();
        legacyChecked = false;
        ConvoyRaids.resetSweep();
    }

    /** Mark the saved data dirty; failures are ignored. */
    public static void markDirty(ServerLevel level) {
        try {
            ConvoySaveData.get(level).m_77762_();
        } catch (Throwable ignored) {
        }
    }

    /** Ensure convoys are loaded for this level; failures are ignored. */
    public static void ensureLoaded(ServerLevel level) {
        try {
            ConvoySaveData.get(level);
        } catch (Throwable ignored) {
        }
    }

    /** The live convoy with this id, or null. */
    public static Convoy byId(UUID id) {
        if (id == null) return null;
        for (Convoy c : ACTIVE) {
            if (c.id.equals(id)) return c;
        }
        return null;
    }

    /** The convoy this entity belongs to as courier or escort, or null. */
    public static Convoy byMember(UUID entityId) {
        if (entityId == null) return null;
        for (Convoy c : ACTIVE) {
            // Uses entityId.equals, so a null courierId simply does not match. Only standing
            // escort members are matched, never paper entries.
            if (entityId.equals(c.courierId) || c.escort.standing.contains(entityId)) return c;
        }
        return null;
    }

    /** Every convoy that faction owns. */
    public static List<Convoy> ofFaction(String factionId) {
        List<Convoy> out = new ArrayList<>();
        // A null faction gives an empty mutable list rather than null.
        if (factionId == null) return out;
        for (Convoy c : ACTIVE) {
            if (factionId.equals(c.ownerFactionId)) out.add(c);
        }
        return out;
    }

    /**
     * The first travelling, unescorted convoy of this faction that left from the given center.
     */
    public static Convoy bestUnescortedFrom(String factionId, long centerKey) {
        // Returns the first qualifying convoy in list order, not the nearest one. factionId must
        // be non-null, because it is dereferenced on every convoy that passes the first check.
        for (Convoy c : ACTIVE) {
            if (!c.travelling() || c.escortPlayer != null) continue;
            // Convoys that already have an escorting player, or that are not travelling, are never
            // offered.
            if (!factionId.equals(c.ownerFactionId)) continue;
            if (c.origin != null
                    && VillageFaction.centerKey(c.origin) == centerKey) return c;
        }
        return null;
    }

    /**
     * The travelling, unescorted convoy of this faction to offer: one that left from the given
     * center wins, and among equals the one closest to {@code near}.
     */
    public static Convoy bestUnescortedFor(String factionId, long centerKey, BlockPos near) {
        Convoy best = null;
        boolean bestFromHere = false;
        double bestDist = Double.MAX_VALUE;
        for (Convoy c : ACTIVE) {
            if (!c.travelling() || c.escortPlayer != null) continue;
            if (!factionId.equals(c.ownerFactionId)) continue;
            boolean fromHere = c.origin != null
                    && VillageFaction.centerKey(c.origin) == centerKey;
            // If near or c.pos is null the distance counts as 0, which can beat real distances
            // within the same origin group.
            double dist = near != null && c.pos != null ? near.m_123331_(c.pos) : 0.0;
            // A convoy from this center always beats one from elsewhere, whatever its distance.
            // For example, A from here at 400 beats B from elsewhere at 4. Within the same group
            // the smaller value wins, and because the comparison is strict, the earlier convoy in
            // list order keeps an exact tie.
            if (best == null
                    || (fromHere && !bestFromHere)
                    || (fromHere == bestFromHere && dist < bestDist)) {
                best = c;
                bestFromHere = fromHere;
                bestDist = dist;
            }
        }
        return best;
    }

    /** The convoy {@code playerId} is escorting, or null. */
    public static Convoy escortedBy(UUID playerId) {
        // Returns the first convoy found. Nothing here stops one player from being recorded on
        // several convoys.
        if (playerId == null) return null;
        for (Convoy c : ACTIVE) {
            if (playerId.equals(c.escortPlayer)) return c;
        }
        return null;
    }
}
