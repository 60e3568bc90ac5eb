/*
 * Saves and restores the static intel state in IntelData: a map of records for each observer,
 * keyed by target center, and the list of scout missions. The instance holds no data of its own;
 * m_7176_ reads IntelData at save time, and load resets it before refilling it. Unlike the convoy
 * and field army data, get uses the storage of the level it is given.
 */
package com.example.villagerecruits.data;

import com.example.villagerecruits.intel.IntelData;
import com.example.villagerecruits.intel.IntelRecord;
import com.example.villagerecruits.intel.IntelState;
import com.example.villagerecruits.intel.ScoutMission;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Persists each observer's intel records and the pending scout missions. */
public class IntelSaveData extends SavedData {
    public static final String DATA_NAME = "village_intel";

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag observers = new ListTag();
        for (Map.Entry<String, Map<Long, IntelRecord>> e : IntelData.KNOWLEDGE.entrySet()) {
            // Observers with no records are not written, and load likewise skips empty maps, so
            // empty entries never persist.
            if (e.getValue().isEmpty()) continue;
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("Observer", e.getKey());
            ListTag records = new ListTag();
            for (IntelRecord r : e.getValue().values()) records.add(r.save());
            entry.m_128365_("Records", records);
            observers.add(entry);
        }
        tag.m_128365_("Observers", observers);

        ListTag missions = new ListTag();
        for (ScoutMission m : IntelData.MISSIONS) missions.add(m.save());
        tag.m_128365_("Missions", missions);
        return tag;
    }

    public static IntelSaveData load(CompoundTag tag) {
        // Resets the static intel state first, so the saved contents replace what IntelData held
        // rather than adding to it.
        IntelData.reset();
        // 10 = compound tags
        ListTag observers = tag.m_128437_("Observers", 10);
        for (int i = 0; i < observers.size(); i++) {
            CompoundTag entry = observers.m_128728_(i);
            String observer = entry.m_128461_("Observer");
            if (observer.isEmpty()) continue;
            ListTag records = entry.m_128437_("Records", 10);
            Map<Long, IntelRecord> mine = new HashMap<>();
            for (int j = 0; j < records.size(); j++) {
                IntelRecord r = IntelRecord.load(records.m_128728_(j));
                // Records are keyed by their target center, so if two saved records share a key,
                // the later one wins. A record that loads as null is skipped.
                if (r != null) mine.put(r.targetCenterKey, r);
            }
            if (!mine.isEmpty()) IntelData.KNOWLEDGE.put(observer, mine);
        }
        ListTag missions = tag.m_128437_("Missions", 10);
        for (int i = 0; i < missions.size(); i++) {
            ScoutMission mission = ScoutMission.load(missions.m_128728_(i));
            if (mission == null) continue;
            // Missions already ARRIVED or FAILED are dropped, so only missions still in progress
            // are restored.
            if (mission.state == ScoutMission.State.ARRIVED || mission.state == ScoutMission.State.FAILED) continue;
            IntelData.MISSIONS.add(mission);
        }
        // any SCOUTING record whose mission is gone could never resume—fall back to SUSPECTED
        for (Map.Entry<String, Map<Long, IntelRecord>> known : IntelData.KNOWLEDGE.entrySet()) {
            // This loop runs after the mission loop, so missionFor is only asked once MISSIONS has
            // been refilled.
            for (IntelRecord record : known.getValue().values()) {
                if (record.state == IntelState.SCOUTING
                        && IntelData.missionFor(known.getKey(), record.targetCenterKey) == null) {
                    record.state = IntelState.SUSPECTED;
                }
            }
        }
        return new IntelSaveData();
    }

    public static IntelSaveData get(ServerLevel level) {
        // The empty-data factory also resets IntelData, so a level with no saved intel starts with
        // no knowledge and no missions.
        return level.m_8895_().m_164861_(IntelSaveData::load, () -> {
            IntelData.reset();
            return new IntelSaveData();
        }, DATA_NAME);
    }
}
