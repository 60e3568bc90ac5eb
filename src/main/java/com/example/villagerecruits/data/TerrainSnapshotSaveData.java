package com.example.villagerecruits.data;

import com.example.villagerecruits.world.TerrainSnapshot;
import com.example.villagerecruits.world.VillageTerrainScan;

import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Persists the ground photographs of {@link VillageTerrainScan}, keyed by village centre column. */
public class TerrainSnapshotSaveData extends SavedData {
    private static final String DATA_NAME = "village_terrain_snapshots";

    public static TerrainSnapshotSaveData get(ServerLevel level) {
        return level.m_8895_().m_164861_(TerrainSnapshotSaveData::load,
                TerrainSnapshotSaveData::new, DATA_NAME);
    }

    /**
     * Adopts the saved photographs. One taken in this session before the data was first opened
     * is newer than the saved one for the same centre and is kept.
     */
    public static TerrainSnapshotSaveData load(CompoundTag tag) {
        ListTag list = tag.m_128437_("Snapshots", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            long key = t.m_128454_("Key");
            if (VillageTerrainScan.getAll().containsKey(key)) continue;
            TerrainSnapshot snap = TerrainSnapshot.load(t.m_128469_("Snap"));
            if (snap != null) VillageTerrainScan.adopt(key, snap);
        }
        return new TerrainSnapshotSaveData();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Map.Entry<Long, TerrainSnapshot> e : VillageTerrainScan.getAll().entrySet()) {
            if (e.getValue() == null) continue;
            CompoundTag t = new CompoundTag();
            t.m_128356_("Key", e.getKey());
            t.m_128365_("Snap", e.getValue().save());
            list.add(t);
        }
        tag.m_128365_("Snapshots", list);
        return tag;
    }
}
