package com.example.villagerecruits.data;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Temporary ladders set by climbing recruits in one dimension, with the game time each one
 * expires. The sweep takes down expired ladders (only where a ladder still stands) and forgets
 * them; the list survives a restart so no ladder is left behind.
 */
public class ClimbLadderData extends SavedData {
    private static final String DATA_NAME = "villagerecruits_climb_ladders";

    /** Ladder position (BlockPos#asLong) -> game time it is taken down. */
    private final Map<Long, Long> ladders = new HashMap<>();

    public static ClimbLadderData get(ServerLevel level) {
        return level.m_8895_().m_164861_(ClimbLadderData::load, ClimbLadderData::new, DATA_NAME);
    }

    public static ClimbLadderData load(CompoundTag tag) {
        ClimbLadderData data = new ClimbLadderData();
        ListTag list = tag.m_128437_("Ladders", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            data.ladders.put(t.m_128454_("Pos"), t.m_128454_("Expires"));
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        ladders.forEach((pos, expires) -> {
            CompoundTag t = new CompoundTag();
            t.m_128356_("Pos", pos);
            t.m_128356_("Expires", expires);
            list.add(t);
        });
        tag.m_128365_("Ladders", list);
        return tag;
    }

    /** Remembers a ladder just set at {@code pos}, to be taken down at game time {@code expires}. */
    public void add(BlockPos pos, long expires) {
        ladders.put(pos.m_121878_(), expires);
        m_77762_();
    }

    /** Takes down the expired ladders whose chunk is loaded. */
    public void sweep(ServerLevel level) {
        if (ladders.isEmpty()) return;
        long now = level.m_46467_();
        boolean changed = false;
        Iterator<Map.Entry<Long, Long>> it = ladders.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, Long> e = it.next();
            if (now < e.getValue()) continue;
            BlockPos pos = BlockPos.m_122022_(e.getKey());
            if (!level.m_46749_(pos)) continue;
            if (level.m_8055_(pos).m_60734_() == Blocks.f_50155_) {
                level.m_7471_(pos, false);
            }
            it.remove();
            changed = true;
        }
        if (changed) m_77762_();
    }
}
