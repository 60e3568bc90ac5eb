/*
 * Stores, per village centre key, a small State holding the specialization type, the choice flag
 * and port eligibility, in the level's saved data under village_specializations. load and the save
 * override write one compound tag per entry in a Villages list. The type is stored by its enum
 * name and read back through Type.parse.
 */
package com.example.villagerecruits.data;

import com.example.villagerecruits.economy.VillageSpecialization;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persisted per village centre: the chosen specialization, whether a choice is available, and
 * whether the village is eligible to be a port.
 */
public final class VillageSpecializationData extends SavedData {

    private static final String DATA_NAME = "village_specializations";
    private final Map<Long, State> states = new HashMap<>();

    public State state(long centerKey) {
        // Looking up an unknown centre creates and stores a default State (DEFAULT type, both
        // flags false), so that entry is written on the next save even if it never changes.
        return states.computeIfAbsent(centerKey, ignored -> new State());
    }

    public static final class State {
        public VillageSpecialization.Type type = VillageSpecialization.Type.DEFAULT;
        public boolean choiceAvailable;
        public boolean portEligible;
    }

    public static VillageSpecializationData get(ServerLevel level) {
        return level.m_8895_().m_164861_(
                VillageSpecializationData::load, VillageSpecializationData::new, DATA_NAME);
    }

    public static VillageSpecializationData load(CompoundTag tag) {
        VillageSpecializationData data = new VillageSpecializationData();
        ListTag list = tag.m_128437_("Villages", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag v = list.m_128728_(i);
            State s = new State();
            s.type = VillageSpecialization.Type.parse(v.m_128461_("Type"));
            s.choiceAvailable = v.m_128471_("Choice");
            s.portEligible = v.m_128471_("PortEligible");
            // No entry is skipped. A missing Center reads as key 0, and when centres repeat the
            // last entry is kept.
            data.states.put(v.m_128454_("Center"), s);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Map.Entry<Long, State> e : states.entrySet()) {
            CompoundTag v = new CompoundTag();
            v.m_128356_("Center", e.getKey());
            v.m_128359_("Type", e.getValue().type.name());
            v.m_128379_("Choice", e.getValue().choiceAvailable);
            v.m_128379_("PortEligible", e.getValue().portEligible);
            list.add(v);
        }
        tag.m_128365_("Villages", list);
        return tag;
    }
}
