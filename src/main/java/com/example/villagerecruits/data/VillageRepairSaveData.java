/*
 * Saves and restores the static VillageRepairManager.REPAIRERS map, which holds all the real
 * state. The instance itself is empty: load fills the map and m_7176_ reads from it. Each record
 * is keyed by its village centre, stored as a packed BlockPos long, and carries an optional
 * builder UUID and the tick since which that builder has been dead.
 */
package com.example.villagerecruits.data;

import com.example.villagerecruits.structures.repair.VillageRepairManager;
import com.example.villagerecruits.structures.repair.VillageRepairManager.RepairRecord;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Persists {@link VillageRepairManager#REPAIRERS}: each village's repair-builder record. */
public class VillageRepairSaveData extends SavedData {
    private static final String DATA_NAME = "village_repair";

    public static VillageRepairSaveData get(ServerLevel level) {
        return level.m_8895_().m_164861_(VillageRepairSaveData::load,
                VillageRepairSaveData::new, DATA_NAME);
    }

    public static VillageRepairSaveData load(CompoundTag tag) {
        // REPAIRERS is static: the saved records replace whatever is still in memory.
        VillageRepairManager.REPAIRERS.clear();
        ListTag list = tag.m_128437_("Repairers", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            RepairRecord rec = new RepairRecord();
            if (t.m_128403_("Builder")) rec.builderId = t.m_128342_("Builder");
            // A missing DeadSince reads as 0.
            rec.deadSinceTick = t.m_128454_("DeadSince");
            VillageRepairManager.REPAIRERS.put(BlockPos.m_122022_(t.m_128454_("Center")), rec);
        }
        // The returned instance carries no data, so each later save writes whatever REPAIRERS
        // holds at that moment.
        return new VillageRepairSaveData();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Map.Entry<BlockPos, RepairRecord> e : VillageRepairManager.REPAIRERS.entrySet()) {
            // Entries with a null centre or a null record are skipped on save.
            if (e.getKey() == null || e.getValue() == null) continue;
            CompoundTag t = new CompoundTag();
            t.m_128356_("Center", e.getKey().m_121878_());
            if (e.getValue().builderId != null) t.m_128362_("Builder", e.getValue().builderId);
            t.m_128356_("DeadSince", e.getValue().deadSinceTick);
            list.add(t);
        }
        tag.m_128365_("Repairers", list);
        return tag;
    }
}
