package com.example.villagerecruits.data;

import com.example.villagerecruits.battles.BattleData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persists the statics of {@link BattleData} (live and pending battles, cooldowns, siege blocks
 * and authorisations, ordered troops) in the overworld's {@code village_battles.dat}.
 */
public class BattleSaveData extends SavedData {
    public static final String DATA_NAME = "village_battles";

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        BattleData.save(tag);
        return tag;
    }

    public static BattleSaveData load(CompoundTag tag) {
        BattleData.load(tag);
        return new BattleSaveData();
    }

    public static BattleSaveData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(BattleSaveData::load, BattleSaveData::new, DATA_NAME);
    }

    public static void markDirty(ServerLevel level) {
        try {
            get(level).m_77762_();
        } catch (Throwable ignored) {
            // best-effort
        }
    }
}
