package com.example.villagerecruits.data;

import com.example.villagerecruits.sky.SkyRetrofit;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persists the sky villages' one-time maintenance progress ({@link SkyRetrofit}): which
 * centres have had their old ground ramps cleared. Stored in the overworld.
 */
public class SkySaveData extends SavedData {
    public static final String DATA_NAME = "village_sky";

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128388_("RampsCleared",
                SkyRetrofit.RAMPS_CLEARED.stream().mapToLong(Long::longValue).toArray());
        tag.m_128388_("RampsClearedHigh",
                SkyRetrofit.RAMPS_CLEARED_HIGH.stream().mapToLong(Long::longValue).toArray());
        return tag;
    }

    /**
     * Merges into the sets rather than replacing them: the data is first opened by a
     * {@link #markDirty} right after a centre was added, which must not be lost. The sets are
     * emptied on world unload, so a merge equals a fresh load.
     */
    public static SkySaveData load(CompoundTag tag) {
        for (long key : tag.m_128467_("RampsCleared")) SkyRetrofit.RAMPS_CLEARED.add(key);
        for (long key : tag.m_128467_("RampsClearedHigh")) SkyRetrofit.RAMPS_CLEARED_HIGH.add(key);
        return new SkySaveData();
    }

    public static SkySaveData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(SkySaveData::load, SkySaveData::new, DATA_NAME);
    }

    public static void markDirty(ServerLevel level) {
        try {
            get(level).m_77762_();
        } catch (Throwable ignored) {
            // best-effort
        }
    }
}
