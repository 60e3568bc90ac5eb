package com.example.villagerecruits.util;

import com.example.villagerecruits.config.VRConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Which blocks a village treats as storage and which containers it must never use.
 *
 * <ul>
 *   <li>Storage: the vanilla chest, trapped chest and barrel, plus the block ids (or
 *       {@code "namespace:*"} wildcards) of {@code storageBlocksExtra}. The ender chest is always
 *       refused: its contents are a player's.</li>
 *   <li>Denied containers: the vanilla machines (hopper, dropper, dispenser, furnaces, brewing
 *       stand, chiseled bookshelf, lectern, jukebox), plus {@code storageDeniedContainers}.</li>
 * </ul>
 * Answers are cached per block; {@link #reset()} drops the cache so changed lists are re-read.
 */
public final class StorageBlocks {
    private StorageBlocks() {
    }

    private static final Set<String> VANILLA_STORAGE = Set.of(
            "minecraft:chest", "minecraft:trapped_chest", "minecraft:barrel");
    private static final String ENDER_CHEST = "minecraft:ender_chest";
    private static final Set<String> VANILLA_DENIED = Set.of(
            "minecraft:hopper", "minecraft:dropper", "minecraft:dispenser",
            "minecraft:furnace", "minecraft:blast_furnace", "minecraft:smoker",
            "minecraft:brewing_stand", "minecraft:chiseled_bookshelf",
            "minecraft:lectern", "minecraft:jukebox");

    private static final Map<Block, Boolean> STORAGE = new HashMap<>();
    private static final Map<Block, Boolean> DENIED = new HashMap<>();

    /** Whether a village may read this block as a storage chest. */
    public static boolean isStorage(BlockState state) {
        if (state == null) return false;
        return STORAGE.computeIfAbsent(state.m_60734_(), b -> {
            String id = idOf(b);
            if (id == null || ENDER_CHEST.equals(id)) return false;
            return VANILLA_STORAGE.contains(id) || matches(id, VRConfig.COMMON.STORAGE_BLOCKS_EXTRA.get());
        });
    }

    /** Whether this container must never count as village storage nor be deposited into. */
    public static boolean isDeniedContainer(BlockState state) {
        if (state == null) return false;
        return DENIED.computeIfAbsent(state.m_60734_(), b -> {
            String id = idOf(b);
            if (id == null) return false;
            return VANILLA_DENIED.contains(id) || matches(id, VRConfig.COMMON.STORAGE_DENIED_CONTAINERS.get());
        });
    }

    public static void reset() {
        STORAGE.clear();
        DENIED.clear();
    }

    private static String idOf(Block block) {
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(block);
        return id == null ? null : id.toString();
    }

    /** Exact id, or a {@code "namespace:*"} wildcard. */
    private static boolean matches(String id, List<? extends String> entries) {
        if (entries == null) return false;
        for (String entry : entries) {
            if (entry == null) continue;
            String e = entry.trim();
            if (e.endsWith(":*")) {
                if (id.startsWith(e.substring(0, e.length() - 1))) return true;
            } else if (e.equals(id)) {
                return true;
            }
        }
        return false;
    }
}
