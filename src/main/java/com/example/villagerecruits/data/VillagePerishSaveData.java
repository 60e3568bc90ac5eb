/*
 * Keeps, per village centre key, a population-loss record and its owning faction id in the level's
 * saved data under one fixed name. get returns the level's instance and builds it through load the
 * first time. load and the save override mirror each other field for field, as a Villages list of
 * compound tags.
 */
package com.example.villagerecruits.data;

import com.example.villagerecruits.announce.PopulationLossState;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persists {@link PopulationLossState} per known village, keyed by the village centre, together
 * with the owning faction id.
 */
public final class VillagePerishSaveData extends SavedData {

    public static final class History extends PopulationLossState {
        public String owner;
        /**
         * Kept only in memory: the save override does not write it, so every History built by load
         * starts with it at 0.
         */
        public long nextSample;

        public History(String owner) {
            this.owner = owner;
        }
    }

    public final Map<Long, History> villages = new HashMap<>();

    public static VillagePerishSaveData get(ServerLevel level) {
        return level.m_8895_().m_164861_(VillagePerishSaveData::load,
                VillagePerishSaveData::new, "villagerecruits_population_announcements");
    }

    public static VillagePerishSaveData load(CompoundTag tag) {
        VillagePerishSaveData data = new VillagePerishSaveData();
        ListTag list = tag.m_128437_("Villages", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            String owner = t.m_128461_("Owner");
            // Entries without an owner are dropped. A missing Center key reads as 0, and a
            // repeated centre overwrites the earlier entry.
            if (owner.isEmpty()) continue;
            History h = new History(owner);
            // Stored counts below zero are clamped to 0 on the way in.
            h.peak = Math.max(0, t.m_128451_("Peak"));
            h.deaths = Math.max(0, t.m_128451_("Deaths"));
            h.decimated = t.m_128471_("Decimated");
            h.perished = t.m_128471_("Perished");
            data.villages.put(t.m_128454_("Center"), h);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        villages.forEach((centerKey, h) -> {
            CompoundTag t = new CompoundTag();
            t.m_128356_("Center", centerKey);
            t.m_128359_("Owner", h.owner);
            t.m_128405_("Peak", h.peak);
            t.m_128405_("Deaths", h.deaths);
            t.m_128379_("Decimated", h.decimated);
            t.m_128379_("Perished", h.perished);
            list.add(t);
        });
        tag.m_128365_("Villages", list);
        return tag;
    }
}
