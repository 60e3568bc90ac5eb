/*
 * Maps village center block positions to the faction that owns each one, stored in the given
 * level's own data storage. setOwner is the only method here that marks the data dirty. Reads go
 * through getOwner, hasCenter or getAll, and getAll returns the backing map itself. load and the
 * save method both skip entries with no faction, so neither one passes an empty owner along.
 */
package com.example.villagerecruits.data;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class VillageCenterOwnershipData extends SavedData {
    /**
     * Keys are full block positions, so two centers that differ only in y are separate entries.
     */
    public final Map<BlockPos, String> centerOwners = new HashMap<>();
    private static final String DATA_NAME = "village_center_ownership";

    public static VillageCenterOwnershipData get(ServerLevel level) {
        return level.m_8895_().m_164861_(
                VillageCenterOwnershipData::load,
                VillageCenterOwnershipData::new,
                DATA_NAME
            );
    }

    public static VillageCenterOwnershipData load(CompoundTag tag) {
        VillageCenterOwnershipData data = new VillageCenterOwnershipData();
        ListTag list = tag.m_128437_("Centers", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            BlockPos pos = new BlockPos(
                entry.m_128451_("x"), entry.m_128451_("y"), entry.m_128451_("z")
            );
            String faction = entry.m_128461_("faction");
            // Entries with an empty faction string, including those missing the key, are not
            // loaded.
            if (faction != null && !faction.isEmpty())
                data.centerOwners.put(pos, faction);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Map.Entry<BlockPos, String> e : centerOwners.entrySet()) {
            // Null positions and null or empty owners are skipped when saving.
            if (e.getKey() == null || e.getValue() == null
                    || e.getValue().isEmpty()) continue;
            CompoundTag entry = new CompoundTag();
            entry.m_128405_("x", e.getKey().m_123341_());
            entry.m_128405_("y", e.getKey().m_123342_());
            entry.m_128405_("z", e.getKey().m_123343_());
            entry.m_128359_("faction", e.getValue());
            list.add(entry);
        }
        tag.m_128365_("Centers", list);
        return tag;
    }

    public void setOwner(BlockPos center, String factionID) {
        // A null center is ignored, and the data is not marked dirty.
        if (center == null) return;
        // A null or empty faction clears the owner, and the data is marked dirty only if an entry
        // was actually removed.
        if (factionID == null || factionID.isEmpty()) {
            if (centerOwners.remove(center) != null) m_77762_();
            return;
        }
        // Any non-empty faction overwrites the previous owner and always marks the data dirty,
        // even when the owner is unchanged.
        centerOwners.put(center, factionID);
        m_77762_();
    }

    public String getOwner(BlockPos center) {
        return centerOwners.get(center);
    }

    public boolean hasCenter(BlockPos center) {
        return centerOwners.containsKey(center);
    }

    public Map<BlockPos, String> getAll() {
        return centerOwners;
    }
}
