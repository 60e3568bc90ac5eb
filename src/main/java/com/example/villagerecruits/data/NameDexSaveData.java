/*
 * Saves the two static NameDex maps, elites and leaders, each mapping a player UUID to a set of
 * names, under the Elites and Leaders keys of one overworld file. writeMap and readMap serve both
 * maps, so the two lists share one layout: one compound per player with a Player UUID and a Names
 * list of strings. Loading merges into the maps instead of clearing them first.
 */
package com.example.villagerecruits.data;

import com.example.villagerecruits.namedex.NameDex;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persists {@link NameDex}: the elites and village leaders each player has met. Stored once, in
 * the overworld, whatever dimension the player stands in.
 */
public class NameDexSaveData extends SavedData {
    public static final String DATA_NAME = "village_namedex";

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128365_("Elites", writeMap(NameDex.ELITES));
        tag.m_128365_("Leaders", writeMap(NameDex.LEADERS));
        return tag;
    }

    /** Merges into the maps: a name met in this session before the data was first opened is kept. */
    public static NameDexSaveData load(CompoundTag tag) {
        readMap(tag.m_128437_("Elites", 10), NameDex.ELITES);
        readMap(tag.m_128437_("Leaders", 10), NameDex.LEADERS);
        return new NameDexSaveData();
    }

    public static NameDexSaveData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(NameDexSaveData::load, NameDexSaveData::new, DATA_NAME);
    }

    private static ListTag writeMap(Map<UUID, Set<String>> map) {
        ListTag list = new ListTag();
        for (Map.Entry<UUID, Set<String>> e : map.entrySet()) {
            // Players with no names are left out of the save.
            if (e.getValue().isEmpty()) continue;
            CompoundTag p = new CompoundTag();
            p.m_128362_("Player", e.getKey());
            ListTag names = new ListTag();
            // Names are written in the set's iteration order, and readMap keeps that order by
            // collecting them into a LinkedHashSet.
            for (String n : e.getValue()) names.add(StringTag.m_129297_(n));
            p.m_128365_("Names", names);
            list.add(p);
        }
        return list;
    }

    private static void readMap(ListTag list, Map<UUID, Set<String>> into) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag p = list.m_128728_(i);
            // Entries lacking a Player UUID are skipped along with their names.
            if (!p.m_128403_("Player")) continue;
            ListTag names = p.m_128437_("Names", 8);
            Set<String> found = new LinkedHashSet<>();
            for (int j = 0; j < names.size(); j++) found.add(names.m_128778_(j));
            // addAll onto the existing set unions the saved names with those already in memory,
            // and a name in both is kept once. Example: memory {A} and save {A, B} give {A, B}.
            if (!found.isEmpty()) into.computeIfAbsent(p.m_128342_("Player"), k -> new LinkedHashSet<>()).addAll(found);
        }
    }
}
