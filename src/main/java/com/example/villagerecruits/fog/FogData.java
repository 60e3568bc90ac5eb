package com.example.villagerecruits.fog;

import com.example.villagerecruits.data.FogSaveData;
import com.example.villagerecruits.faction.VillageFaction;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsFaction;
import com.talhanation.recruits.world.RecruitsFactionManager;
import com.talhanation.recruits.world.RecruitsPlayerInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Fog-of-war bookkeeping. Remembers, per player, which villages that player has
 * seen and what they looked like then.
 */
public final class FogData {

    private FogData() {
    }

    /** player UUID -> (village center key -> what they last saw of it). */
    public static final Map<UUID, Map<Long, VillageSighting>> SEEN = new HashMap<>();

    /** Village centers flagged as grandfathered. */
    public static final Set<Long> GRANDFATHERED = new HashSet<>();

    /** Whether the grandfathering pass has run. Cleared by {@link #reset()}. */
    public static boolean grandfatherDone;

    // --- Queries -----------------------------------------------------------
    //
    // These hand back live references, not copies.

    /** The sighting, or null if this player has never seen that village. */
    public static VillageSighting sighting(UUID playerId, long centerKey) {
        if (playerId == null) {
            return null;
        }
        Map<Long, VillageSighting> mine = SEEN.get(playerId);
        return mine == null ? null : mine.get(centerKey);
    }

    /** Everything one player has seen. Empty map if they have seen nothing. */
    public static Map<Long, VillageSighting> allFor(UUID playerId) {
        if (playerId == null) {
            return Map.of();
        }
        Map<Long, VillageSighting> mine = SEEN.get(playerId);
        return mine == null ? Map.of() : mine;
    }

    public static boolean isGrandfathered(long centerKey) {
        return GRANDFATHERED.contains(centerKey);
    }

    // --- Recording ---------------------------------------------------------

    /**
     * Record that {@code playerId} saw that village. Creates the entry, or
     * refreshes it if already known, including overwriting the remembered owner.
     */
    public static void see(ServerLevel level, UUID playerId, long centerKey,
                           BlockPos center, String factionId, int recruitCount, boolean capital) {
        if (playerId == null || center == null || factionId == null) {
            return;
        }
        ensureLoaded(level);

        Map<Long, VillageSighting> mine = SEEN.computeIfAbsent(playerId, k -> new HashMap<>());
        VillageSighting s = mine.get(centerKey);
        long now = level.m_46467_();
        if (s == null) {
            mine.put(centerKey, new VillageSighting(centerKey, center, factionId, recruitCount, capital, now));
        } else {
            s.refresh(factionId, recruitCount, capital, now);
        }
        markDirty(level);
    }

    /**
     * Forget a village completely, for every player, and un-grandfather its
     * center.
     */
    public static void forgetCenter(ServerLevel level, long centerKey) {
        ensureLoaded(level);
        boolean changed = GRANDFATHERED.remove(centerKey);
        for (Map<Long, VillageSighting> mine : SEEN.values()) {
            changed |= mine.remove(centerKey) != null;
        }
        // Drop now-empty per-player maps so SEEN does not grow without bound.
        SEEN.entrySet().removeIf(e -> e.getValue().isEmpty());
        if (changed) {
            markDirty(level);
        }
    }

    /**
     * A village changed hands: the leader and every member of the old owner's
     * faction learn that it now belongs to {@code newOwner}.
     */
    public static void onConquered(ServerLevel level, BlockPos center,
                                   String oldOwner, String newOwner, int recruitCount, boolean capital) {
        if (level == null || center == null || oldOwner == null || newOwner == null) {
            return;
        }
        ensureLoaded(level);

        RecruitsFactionManager manager = FactionEvents.recruitsFactionManager;
        if (manager == null) {
            return;
        }
        RecruitsFaction faction = manager.getFactionByStringID(oldOwner);
        if (faction == null) {
            return;
        }

        // Leader and members of the losing faction.
        Set<UUID> recipients = new HashSet<>();
        if (faction.getTeamLeaderUUID() != null) {
            recipients.add(faction.getTeamLeaderUUID());
        }
        if (faction.getMembers() != null) {
            for (RecruitsPlayerInfo member : faction.getMembers()) {
                if (member != null && member.getUUID() != null) {
                    recipients.add(member.getUUID());
                }
            }
        }

        long key = VillageFaction.centerKey(center);
        for (UUID playerId : recipients) {
            see(level, playerId, key, center, newOwner, recruitCount, capital);
        }
    }

    /**
     * A village's faction or capital flag changed. Updates every player who has
     * already seen it; headcount and {@link VillageSighting#lastSeen} are left
     * as they are.
     *
     * A knower already agreeing on both values is a no-op and leaves the save
     * clean.
     */
    public static void refreshKnownPolitics(ServerLevel level, BlockPos center,
                                            String factionId, boolean capital) {
        if (level == null || center == null || factionId == null) {
            return;
        }
        ensureLoaded(level);

        long key = VillageFaction.centerKey(center);
        boolean changed = false;
        for (Map<Long, VillageSighting> mine : SEEN.values()) {
            VillageSighting sighting = mine.get(key);
            if (sighting == null) {
                continue;
            }
            if (factionId.equals(sighting.factionId) && sighting.capital == capital) {
                continue;
            }
            sighting.refreshPolitics(factionId, capital);
            changed = true;
        }
        if (changed) {
            markDirty(level);
        }
    }

    // --- Persistence plumbing ---------------------------------------------

    public static void ensureLoaded(ServerLevel level) {
        if (level != null) {
            FogSaveData.get(level);
        }
    }

    public static void markDirty(ServerLevel level) {
        if (level != null) {
            FogSaveData.get(level).m_77762_();
        }
    }

    /** Drop all in-memory state. */
    public static void reset() {
        SEEN.clear();
        GRANDFATHERED.clear();
        grandfatherDone = false;
    }
}
