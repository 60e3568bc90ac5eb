package com.example.villagerecruits.economy.materials;

import com.example.villagerecruits.data.PlayerStorageSaveData;
import com.example.villagerecruits.faction.VillageFaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * Containers designated as a village's storage, per village centre: the chests
 * a player's spawner structure places count as that village's warehouse.
 */
public final class PlayerStorageChest {
    private PlayerStorageChest() {}

    /** Centre key to designated containers; saved by {@link PlayerStorageSaveData}. */
    public static final Map<Long, Set<BlockPos>> BY_CENTER = new HashMap<>();

    /** Designates the container at {@code pos} as storage of the village at {@code center}. */
    public static synchronized void add(MinecraftServer server, BlockPos center, BlockPos pos) {
        if (center == null || pos == null) return;
        BY_CENTER.computeIfAbsent(VillageFaction.centerKey(center), k -> new LinkedHashSet<>()).add(pos.m_7949_());
        if (server != null) PlayerStorageSaveData.get(server.m_129783_()).m_77762_();
    }

    /** The same, for callers that hold the level the container stands in. */
    public static void add(ServerLevel level, BlockPos center, BlockPos pos) {
        add(level == null ? null : level.m_7654_(), center, pos);
    }

    /** The designated containers of a centre. */
    static synchronized List<BlockPos> of(BlockPos center) {
        Set<BlockPos> set = center == null ? null : BY_CENTER.get(VillageFaction.centerKey(center));
        return set == null ? List.of() : new ArrayList<>(set);
    }
}
