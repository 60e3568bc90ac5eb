package com.example.villagerecruits.data;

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
 * Persists the commander slots of every village: per centre key, one record per commander slot
 * with the commander's UUID (null while the slot is vacant), its last known position and the
 * times it went missing or died. Stored once, in the overworld's data storage.
 */
public class CommanderSaveData extends SavedData {
    public static final String DATA_NAME = "village_commanders";

    /** One commander slot of a village. */
    public static final class Rec {
        public UUID uuid;
        public int index;
        public long deadSince;
        /** Last known block position (BlockPos#asLong), 0 when unknown. */
        public long lastPos;
        /** Game time the commander was first found in an unloaded chunk, 0 when not. */
        public long unloadedSince;

        public Rec(UUID uuid, int index, long deadSince) {
            this.uuid = uuid;
            this.index = index;
            this.deadSince = deadSince;
        }
    }

    /** centre key -> commander slots, in slot order. */
    public static final Map<Long, List<Rec>> BY_CENTER = new HashMap<>();

    /** The (mutable) slot list of a centre, created empty when missing. */
    public static List<Rec> records(long centerKey) {
        return BY_CENTER.computeIfAbsent(centerKey, k -> new ArrayList<>());
    }

    /** The slot list of a centre, or an empty list when it has none; creates nothing. */
    public static List<Rec> recordsIfPresent(long centerKey) {
        List<Rec> recs = BY_CENTER.get(centerKey);
        return recs == null ? List.of() : recs;
    }

    public static void removeCenter(ServerLevel level, long centerKey) {
        get(level);
        if (BY_CENTER.remove(centerKey) != null) markDirty(level);
    }

    public static void reset() {
        BY_CENTER.clear();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag centers = new ListTag();
        for (Map.Entry<Long, List<Rec>> e : BY_CENTER.entrySet()) {
            if (e.getValue() == null || e.getValue().isEmpty()) continue;
            CompoundTag c = new CompoundTag();
            c.m_128356_("Center", e.getKey());
            ListTag recs = new ListTag();
            for (Rec r : e.getValue()) {
                if (r == null) continue;
                CompoundTag t = new CompoundTag();
                if (r.uuid != null) t.m_128362_("Id", r.uuid);
                t.m_128405_("Index", r.index);
                t.m_128356_("DeadSince", r.deadSince);
                t.m_128356_("LastPos", r.lastPos);
                t.m_128356_("UnloadedSince", r.unloadedSince);
                recs.add(t);
            }
            c.m_128365_("Recs", recs);
            centers.add(c);
        }
        tag.m_128365_("Centers", centers);
        return tag;
    }

    public static CommanderSaveData load(CompoundTag tag) {
        BY_CENTER.clear();
        ListTag centers = tag.m_128437_("Centers", 10);
        for (int i = 0; i < centers.size(); i++) {
            CompoundTag c = centers.m_128728_(i);
            ListTag recs = c.m_128437_("Recs", 10);
            List<Rec> list = new ArrayList<>();
            for (int j = 0; j < recs.size(); j++) {
                CompoundTag t = recs.m_128728_(j);
                Rec r = new Rec(t.m_128403_("Id") ? t.m_128342_("Id") : null,
                        t.m_128451_("Index"), t.m_128454_("DeadSince"));
                r.lastPos = t.m_128454_("LastPos");
                r.unloadedSince = t.m_128454_("UnloadedSince");
                list.add(r);
            }
            if (!list.isEmpty()) BY_CENTER.put(c.m_128454_("Center"), list);
        }
        return new CommanderSaveData();
    }

    public static CommanderSaveData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(CommanderSaveData::load, CommanderSaveData::new, DATA_NAME);
    }

    public static void markDirty(ServerLevel level) {
        try {
            get(level).m_77762_();
        } catch (Throwable ignored) {
            // best-effort
        }
    }
}
