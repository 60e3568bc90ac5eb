/*
 * Saves and restores the fog state that lives in FogData's static fields, so the instance itself
 * holds nothing. Saving writes out whatever is in those fields at that moment. Loading calls
 * FogData.reset first and then refills SEEN, GRANDFATHERED and grandfatherDone from the tag, so
 * anything recorded before the data is first opened does not survive the load. get goes through
 * the overworld's storage, so every dimension shares this one copy.
 */
package com.example.villagerecruits.data;

import com.example.villagerecruits.fog.FogData;
import com.example.villagerecruits.fog.VillageSighting;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persists {@link FogData}: what each player has seen of each village, the grandfathered
 * centres and whether the grandfathering pass has run. Stored in the overworld.
 */
public class FogSaveData extends SavedData {
    public static final String DATA_NAME = "village_fog";

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag players = new ListTag();
        for (Map.Entry<UUID, Map<Long, VillageSighting>> e : FogData.SEEN.entrySet()) {
            // Players with no sightings are skipped, so the save never holds an empty Seen list
            // for load to turn into an empty map.
            if (e.getValue().isEmpty()) continue;
            CompoundTag p = new CompoundTag();
            p.m_128362_("Player", e.getKey());
            ListTag seen = new ListTag();
            // Each sighting writes itself, and its map key is not stored; load rebuilds the key
            // from the sighting's own centerKey.
            for (VillageSighting s : e.getValue().values()) seen.add(s.save());
            p.m_128365_("Seen", seen);
            players.add(p);
        }
        tag.m_128365_("Players", players);
        tag.m_128388_("Grandfathered",
                FogData.GRANDFATHERED.stream().mapToLong(Long::longValue).toArray());
        tag.m_128379_("GrandfatherDone", FogData.grandfatherDone);
        return tag;
    }

    public static FogSaveData load(CompoundTag tag) {
        FogData.reset();
        ListTag players = tag.m_128437_("Players", 10);
        for (int i = 0; i < players.size(); i++) {
            CompoundTag p = players.m_128728_(i);
            // An entry without a Player UUID is dropped together with all its sightings.
            if (!p.m_128403_("Player")) continue;
            ListTag seen = p.m_128437_("Seen", 10);
            Map<Long, VillageSighting> mine = new HashMap<>();
            for (int j = 0; j < seen.size(); j++) {
                VillageSighting s = VillageSighting.load(seen.m_128728_(j));
                // A sighting whose load returns null is skipped rather than stored as a null
                // value.
                if (s != null) mine.put(s.centerKey, s);
            }
            if (!mine.isEmpty()) FogData.SEEN.put(p.m_128342_("Player"), mine);
        }
        for (long key : tag.m_128467_("Grandfathered")) FogData.GRANDFATHERED.add(key);
        FogData.grandfatherDone = tag.m_128471_("GrandfatherDone");
        return new FogSaveData();
    }

    public static FogSaveData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(FogSaveData::load, FogSaveData::new, DATA_NAME);
    }
}
