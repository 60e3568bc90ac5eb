package com.example.villagerecruits.data;

import com.example.villagerecruits.economy.merchant.MerchantData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persists {@link MerchantData} (which village centre owns which merchant, their respawn timers
 * and the emeralds waiting to be banked) in the overworld's {@code village_merchants.dat}.
 */
public class MerchantSaveData extends SavedData {
    public static final String DATA_NAME = "village_merchants";

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        MerchantData.save(tag);
        return tag;
    }

    public static MerchantSaveData load(CompoundTag tag) {
        MerchantData.load(tag);
        return new MerchantSaveData();
    }

    public static MerchantSaveData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(MerchantSaveData::load, MerchantSaveData::new, DATA_NAME);
    }
}
