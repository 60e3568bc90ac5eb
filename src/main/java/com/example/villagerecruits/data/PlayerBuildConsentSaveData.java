package com.example.villagerecruits.data;

import com.example.villagerecruits.structures.workers.PlayerBuildConsent;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persists {@link PlayerBuildConsent#ENABLED}: the centre keys of the player villages that have
 * opted in to building. Stored in the overworld.
 */
public class PlayerBuildConsentSaveData extends SavedData {
    public static final String DATA_NAME = "village_build_consent";

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128388_("Enabled",
                PlayerBuildConsent.ENABLED.stream().mapToLong(Long::longValue).toArray());
        return tag;
    }

    public static PlayerBuildConsentSaveData load(CompoundTag tag) {
        PlayerBuildConsent.ENABLED.clear();
        for (long key : tag.m_128467_("Enabled")) PlayerBuildConsent.ENABLED.add(key);
        return new PlayerBuildConsentSaveData();
    }

    public static PlayerBuildConsentSaveData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(PlayerBuildConsentSaveData::load, () -> {
                    // a world without a save starts with no village opted in
                    PlayerBuildConsent.ENABLED.clear();
                    return new PlayerBuildConsentSaveData();
                }, DATA_NAME);
    }
}
