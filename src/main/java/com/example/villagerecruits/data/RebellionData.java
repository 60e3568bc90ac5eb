/*
 * Keeps one cooldown deadline per village centre, in game ticks, in the overworld's storage, so a
 * centre has the same cooldown whichever dimension asks. setCooldown records a deadline and marks
 * the data dirty so it gets written. isOnCooldown compares a given time against that deadline.
 * Unlike the save classes that mirror static maps, the state here lives in the instance, and load
 * builds a fresh one from the tag.
 */
package com.example.villagerecruits.data;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-centre rebellion cooldowns: a satellite that just rebelled stays quiet until the stored
 * game time. Stored in the overworld.
 */
public class RebellionData extends SavedData {
    private static final String DATA_NAME = "villagerecruits_rebellions";

    /** centre (BlockPos#asLong) -> game time until which the centre may not rebel again. */
    private final Map<Long, Long> cooldownUntil = new HashMap<>();

    public static RebellionData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(RebellionData::load, RebellionData::new, DATA_NAME);
    }

    public static RebellionData load(CompoundTag tag) {
        RebellionData data = new RebellionData();
        ListTag list = tag.m_128437_("Cooldowns", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            data.cooldownUntil.put(t.m_128454_("Center"), t.m_128454_("Until"));
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        cooldownUntil.forEach((center, until) -> {
            CompoundTag t = new CompoundTag();
            t.m_128356_("Center", center);
            t.m_128356_("Until", until);
            list.add(t);
        });
        tag.m_128365_("Cooldowns", list);
        return tag;
    }

    /**
     * True only while now is strictly before the deadline. With until 1000, now 999 is on cooldown
     * and now 1000 is not. A centre never given a deadline is never on cooldown.
     */
    public boolean isOnCooldown(BlockPos center, long now) {
        Long until = cooldownUntil.get(center.m_121878_());
        return until != null && now < until;
    }

    public void setCooldown(BlockPos center, long until) {
        // A later call replaces the deadline even when the new one is earlier. Entries are never
        // removed, so expired deadlines stay in the save.
        cooldownUntil.put(center.m_121878_(), until);
        m_77762_();
    }
}
