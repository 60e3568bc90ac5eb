/*
 * Holds the contract state in static maps shared by the whole server, with the nested Store as the
 * saved form that reads and writes them. Callers run ensureLoaded before touching the maps: the
 * first store() lookup lets Store.load clear the maps and refill them from the saved tag.
 * markDirty flags the Store so the save step writes the maps back. NEXT_REFRESH is not written, so
 * after a load it starts empty.
 */
package com.example.villagerecruits.contracts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The contract state: each centre's board, each player's accepted contracts, each centre's
 * monster pressure and next board refresh, and the players' standing
 * ({@link FactionReputation#REP}). Saved per world in {@code village_contracts.dat}.
 */
public final class ContractData {

    /**
     * The key under which the Store is looked up in the level's saved data.
     */
    public static final String DATA_NAME = "village_contracts";

    /** Offers on each centre's board. */
    public static final Map<Long, List<Contract>> BOARDS = new HashMap<>();
    /** Contracts each player has accepted. */
    public static final Map<UUID, List<Contract>> ACTIVE = new HashMap<>();
    /** Monster pressure per centre. */
    public static final Map<Long, Integer> PRESSURE = new HashMap<>();
    /** Game time each centre's board is next refreshed. */
    public static final Map<Long, Long> NEXT_REFRESH = new HashMap<>();

    /**
     * Set once the Store has been fetched in this run; reset clears it, so the next ensureLoaded
     * reads the saved data again.
     */
    private static boolean loaded;

    private ContractData() {}

    public static List<Contract> board(long centerKey) {
        // An unknown centre gets an empty list that stays in BOARDS, so later adds to the returned
        // list are kept.
        return BOARDS.computeIfAbsent(centerKey, k -> new ArrayList<>());
    }

    /** True when the centre's board or an accepted contract of that centre hunts the player. */
    public static boolean hasBountyOn(long centerKey, UUID playerId) {
        // Going through board() leaves an empty board behind for a centre that had none.
        for (Contract c : board(centerKey)) {
            if (c.type == ContractType.HUNT && playerId.equals(c.targetPlayer)) return true;
        }
        // Accepted contracts sit under their holder, so every player's list is searched for a hunt
        // tied to this centre.
        for (List<Contract> mine : ACTIVE.values()) {
            for (Contract c : mine) {
                if (c.type == ContractType.HUNT && c.centerKey == centerKey && playerId.equals(c.targetPlayer)) return true;
            }
        }
        return false;
    }

    /** Adds pressure to a centre, held at {@code cap}. */
    public static void addPressure(ServerLevel level, long centerKey, int amount, int cap) {
        ensureLoaded(level);
        // Existing pressure is summed and clipped: 8 plus 5 with cap 10 stores 10.
        PRESSURE.merge(centerKey, amount, (a, b) -> Math.min(cap, a + b));
        markDirty(level);
    }

    public static void ensureLoaded(ServerLevel level) {
        if (!loaded) store(level);
    }

    public static void markDirty(ServerLevel level) {
        // Fetching the Store also loads the maps if that has not happened yet.
        store(level).m_77762_();
    }

    private static Store store(ServerLevel level) {
        // Passes Store::load as the reader and Store::new as the factory; the Store has no fields
        // of its own, since the data lives in the static maps.
        Store s = level.m_7654_().m_129783_().m_8895_().m_164861_(Store::load, Store::new, DATA_NAME);
        loaded = true;
        return s;
    }

    /**
     * Also clears the reputation map, which is saved in the same Store.
     */
    public static void reset() {
        BOARDS.clear();
        ACTIVE.clear();
        PRESSURE.clear();
        NEXT_REFRESH.clear();
        FactionReputation.REP.clear();
        loaded = false;
    }

    /** The saved form of the static maps above. */
    public static final class Store extends SavedData {

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            // All boards go into one flat list; each contract keeps its own centerKey, so load
            // sorts them back by centre.
            ListTag boards = new ListTag();
            BOARDS.forEach((key, list) -> list.forEach(c -> boards.add(c.save())));
            tag.m_128365_("Boards", boards);
            ListTag active = new ListTag();
            // Each accepted contract's tag carries its holder's UUID under "Holder", so load can
            // regroup them by player.
            ACTIVE.forEach((player, list) -> list.forEach(c -> {
                CompoundTag t = c.save();
                t.m_128362_("Holder", player);
                active.add(t);
            }));
            tag.m_128365_("Active", active);
            CompoundTag pressure = new CompoundTag();
            // Compound keys are strings, so centre keys are written as decimal text and read back
            // with Long.parseLong.
            PRESSURE.forEach((k, v) -> pressure.m_128405_(Long.toString(k), v));
            tag.m_128365_("Pressure", pressure);
            CompoundTag rep = new CompoundTag();
            // Reputation is nested: player UUID string, then faction id, then standing.
            FactionReputation.REP.forEach((player, map) -> {
                CompoundTag p = new CompoundTag();
                map.forEach(p::m_128405_);
                rep.m_128365_(player.toString(), p);
            });
            tag.m_128365_("Reputation", rep);
            return tag;
        }

        public static Store load(CompoundTag tag) {
            // Clearing first makes the saved data replace what the maps held instead of merging
            // into it.
            reset();
            // Type 10 selects compound entries; entries of another type are not returned.
            ListTag boards = tag.m_128437_("Boards", 10);
            for (int i = 0; i < boards.size(); i++) {
                Contract c = Contract.load(boards.m_128728_(i));
                // A contract that Contract.load rejects with null is skipped.
                if (c != null) board(c.centerKey).add(c);
            }
            ListTag active = tag.m_128437_("Active", 10);
            for (int i = 0; i < active.size(); i++) {
                CompoundTag t = active.m_128728_(i);
                Contract c = Contract.load(t);
                // An accepted contract without a holder has no list to go in and is dropped.
                if (c != null && t.m_128403_("Holder")) {
                    ACTIVE.computeIfAbsent(t.m_128342_("Holder"), k -> new ArrayList<>()).add(c);
                }
            }
            CompoundTag pressure = tag.m_128469_("Pressure");
            for (String k : pressure.m_128431_()) PRESSURE.put(Long.parseLong(k), pressure.m_128451_(k));
            CompoundTag rep = tag.m_128469_("Reputation");
            for (String k : rep.m_128431_()) {
                CompoundTag p = rep.m_128469_(k);
                Map<String, Integer> map = new HashMap<>();
                for (String f : p.m_128431_()) map.put(f, p.m_128451_(f));
                // UUID.fromString throws on a key that is not a UUID; save only writes UUID
                // strings here.
                FactionReputation.REP.put(UUID.fromString(k), map);
            }
            // The maps are already filled, so an empty Store is enough.
            return new Store();
        }
    }
}
