/*
 * Saves and restores PlayerStorageChest.BY_CENTER, which maps a village centre key to the
 * positions of its designated containers. Each centre is written as a compound with a Center key
 * and a packed long array of Chests. Both saving and loading hold the lock on the
 * PlayerStorageChest class while they walk or fill the map, so any other code that changes the map
 * has to take the same lock. The data is opened on server start through the overworld, so the map
 * is filled before anything reads it.
 */
package com.example.villagerecruits.data;

import com.example.villagerecruits.economy.materials.PlayerStorageChest;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Persists the designated storage containers ({@link PlayerStorageChest#BY_CENTER}). Stored in the overworld. */
@Mod.EventBusSubscriber(modid = "village_recruits")
public class PlayerStorageSaveData extends SavedData {
    public static final String DATA_NAME = "village_storage_chests";

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        // Positions are packed to longs here and unpacked in load. A centre with an empty set
        // still writes an entry, with an empty array.
        synchronized (PlayerStorageChest.class) {
            for (Map.Entry<Long, Set<BlockPos>> e : PlayerStorageChest.BY_CENTER.entrySet()) {
                CompoundTag t = new CompoundTag();
                t.m_128356_("Center", e.getKey());
                t.m_128388_("Chests", e.getValue().stream().mapToLong(BlockPos::m_121878_).toArray());
                list.add(t);
            }
        }
        tag.m_128365_("Centers", list);
        return tag;
    }

    /** A container designated in this session before the data was first opened is kept. */
    public static PlayerStorageSaveData load(CompoundTag tag) {
        ListTag list = tag.m_128437_("Centers", 10);
        synchronized (PlayerStorageChest.class) {
            for (int i = 0; i < list.size(); i++) {
                CompoundTag t = list.m_128728_(i);
                // computeIfAbsent plus add merges the save into memory: positions already held for
                // a centre stay, and a position found in both is kept once by the set.
                Set<BlockPos> set = PlayerStorageChest.BY_CENTER.computeIfAbsent(t.m_128454_("Center"), k -> new LinkedHashSet<>());
                for (long p : t.m_128467_("Chests")) set.add(BlockPos.m_122022_(p));
            }
        }
        return new PlayerStorageSaveData();
    }

    /** Loaded at start: {@link PlayerStorageChest}'s readers hold no level to open it with. */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        get(event.getServer().m_129783_());
    }

    public static PlayerStorageSaveData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(PlayerStorageSaveData::load, PlayerStorageSaveData::new, DATA_NAME);
    }
}
