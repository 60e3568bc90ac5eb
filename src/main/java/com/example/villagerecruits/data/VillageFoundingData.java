/*
 * Keeps a set of explicitly authorized block positions, packed as longs, in the given level's own
 * data storage. It combines that set with other checks to decide whether a position may count as a
 * settlement center. authorize and remove mark the data dirty only when the set actually changes.
 */
package com.example.villagerecruits.data;

import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.sky.SkyVillages;
import com.example.villagerecruits.structures.TowerFootprint;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Blocks that have earned the right to be read as a settlement center.
 */
public final class VillageFoundingData extends SavedData {
    /**
     * Positions are stored as packed longs, so a match needs exactly the same x, y and z.
     */
    private final Set<Long> anchors = new HashSet<>();

    public static VillageFoundingData get(ServerLevel level) {
        return level.m_8895_().m_164861_(
            VillageFoundingData::load, VillageFoundingData::new,
            "villagerecruits_founding_blocks");
    }

    public static VillageFoundingData load(CompoundTag tag) {
        VillageFoundingData data = new VillageFoundingData();
        // A missing Anchors key reads as an empty array, which gives an empty set.
        for (long anchor : tag.m_128467_("Anchors")) data.anchors.add(anchor);
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128388_("Anchors", anchors.stream().mapToLong(Long::longValue).toArray());
        return tag;
    }

    public void authorize(BlockPos pos) {
        if (anchors.add(pos.m_121878_())) m_77762_();
    }

    public void remove(BlockPos pos) {
        if (anchors.remove(pos.m_121878_())) m_77762_();
    }

    public boolean contains(BlockPos pos) {
        return anchors.contains(pos.m_121878_());
    }

    /**
     * Checks in order: authorized anchors, then a tower footprint or sky center at the position,
     * then each faction's known centers. The first match returns true, and no match returns false.
     */
    public static boolean isEligible(ServerLevel level, BlockPos pos) {
        if (get(level).contains(pos)) return true;
        if (TowerFootprint.of(pos) != null || SkyVillages.isSkyCenter(pos)) return true;
        for (VillageFaction faction : VillageFactionManager.getAllFactions()) {
            if (VillageFactionManager.isKnownCenterOfFaction(faction, pos)) return true;
        }
        return false;
    }
}
