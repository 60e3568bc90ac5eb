/*
 * Bridges four static in-memory maps on TankStock and TankMagazine to one saved-data object in the
 * given level's own storage. The save method snapshots the maps into parallel arrays and compound
 * tags. load clears each map and refills it from the tag, so loading replaces the state in memory
 * rather than merging with it. The returned instance holds no fields of its own, and markDirty
 * lets callers flag the snapshot for rewriting after they change the maps.
 */
package com.example.villagerecruits.data;

import com.example.villagerecruits.tanks.TankMagazine;
import com.example.villagerecruits.tanks.TankStock;

import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persists {@link TankStock} and the magazine's abstract shell ledgers so parked armor out in the
 * wild and stockpiled shots survive a restart. Stored per-world in its own
 * {@code village_tanks.dat} file.
 */
public class TankSaveData extends SavedData {
    public static final String DATA_NAME = "village_tanks";

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Parked entries are split into two parallel arrays filled in one pass over the entry set,
        // so index i of Centers and index i of Counts always come from the same entry.
        int n = TankStock.PARKED.size();
        long[] centers = new long[n];
        int[] counts = new int[n];
        int i = 0;
        for (Map.Entry<Long, Integer> e : TankStock.PARKED.entrySet()) {
            centers[i] = e.getKey();
            counts[i] = e.getValue();
            i++;
        }
        tag.m_128388_("Centers", centers);
        tag.m_128385_("Counts", counts);
        // ASSEMBLING uses the same parallel-array layout: each center long is paired with the long
        // value stored for it, saved under AsmDoneAt.
        long[] asmC = new long[TankStock.ASSEMBLING.size()];
        long[] asmT = new long[TankStock.ASSEMBLING.size()];
        int k = 0;
        for (Map.Entry<Long, Long> e : TankStock.ASSEMBLING.entrySet()) {
            asmC[k] = e.getKey();
            asmT[k] = e.getValue();
            k++;
        }
        tag.m_128388_("AsmCenters", asmC);
        tag.m_128388_("AsmDoneAt", asmT);
        CompoundTag shellLedger = new CompoundTag();
        for (Map.Entry<String, Integer> e : TankMagazine.ABSTRACT_SHELLS.entrySet()) {
            // Only positive shell counts are written, matching the filter in load; a key with 3
            // shells survives, while one with 0 is dropped.
            if (e.getValue() > 0) shellLedger.m_128405_(e.getKey(), e.getValue());
        }
        tag.m_128365_("AbstractShells", shellLedger);
        CompoundTag shellDebt = new CompoundTag();
        for (Map.Entry<String, Integer> e : TankMagazine.ABSTRACT_DEBT.entrySet()) {
            if (e.getValue() > 0) shellDebt.m_128405_(e.getKey(), e.getValue());
        }
        tag.m_128365_("AbstractShellDebt", shellDebt);
        return tag;
    }

    public static TankSaveData load(CompoundTag tag) {
        TankSaveData data = new TankSaveData();
        TankStock.PARKED.clear();
        long[] centers = tag.m_128467_("Centers");
        int[] counts = tag.m_128465_("Counts");
        // Taking the shorter length keeps mismatched arrays from being read past either end; 5
        // centers and 4 counts load 4 pairs. Counts of zero or less are skipped.
        int n = Math.min(centers.length, counts.length);
        for (int i = 0; i < n; i++) {
            if (counts[i] > 0) TankStock.PARKED.put(centers[i], counts[i]);
        }
        TankStock.ASSEMBLING.clear();
        long[] asmC = tag.m_128467_("AsmCenters");
        long[] asmT = tag.m_128467_("AsmDoneAt");
        // Unlike parked counts, assembling entries are restored with no filter on their values.
        for (int i = 0; i < asmC.length && i < asmT.length; i++) {
            TankStock.ASSEMBLING.put(asmC[i], asmT[i]);
        }
        TankMagazine.ABSTRACT_SHELLS.clear();
        CompoundTag shellLedger = tag.m_128469_("AbstractShells");
        for (String key : shellLedger.m_128431_()) {
            int value = shellLedger.m_128451_(key);
            if (value > 0) TankMagazine.ABSTRACT_SHELLS.put(key, value);
        }
        TankMagazine.ABSTRACT_DEBT.clear();
        CompoundTag shellDebt = tag.m_128469_("AbstractShellDebt");
        for (String key : shellDebt.m_128431_()) {
            int value = shellDebt.m_128451_(key);
            if (value > 0) TankMagazine.ABSTRACT_DEBT.put(key, value);
        }
        return data;
    }

    public static TankSaveData get(ServerLevel level) {
        return level.m_8895_().m_164861_(TankSaveData::load,
                TankSaveData::new, DATA_NAME);
    }

    public static void markDirty(ServerLevel level) {
        // Any Throwable from the lookup or from setDirty is discarded, so this call never throws
        // to a caller that changed the maps, but the change may then go unsaved.
        try {
            get(level).m_77762_();
        } catch (Throwable ignored) {
            // best-effort
        }
    }
}
