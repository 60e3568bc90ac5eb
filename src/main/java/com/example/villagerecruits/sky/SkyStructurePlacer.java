package com.example.villagerecruits.sky;

import com.example.villagerecruits.structures.workers.WorkerStructureProvider;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Writes a sky structure (hall) straight from its structure file, block by block - islands are
 * raised before any faction or builder exists, so nothing else could place it.
 */
public final class SkyStructurePlacer {
    private SkyStructurePlacer() {}

    /** Resolved structure tags by key, for the session. */
    private static final Map<String, CompoundTag> CACHE = new HashMap<>();

    public static void reset() {
        CACHE.clear();
    }

    /** The structure tag for {@code key}, or null when it does not resolve. */
    static CompoundTag resolve(ServerLevel level, BlockPos at, String key) {
        if (key == null || key.isBlank()) return null;
        CompoundTag nbt = CACHE.get(key);
        if (nbt == null) {
            WorkerStructureProvider.Chosen ch = WorkerStructureProvider.resolveKey(level, at, key);
            if (ch == null || ch.nbt == null) return null;
            nbt = ch.nbt;
            CACHE.put(key, nbt);
        }
        return nbt;
    }

    /** Write every block of {@code nbt} with its origin at {@code origin}; returns how many. */
    static int place(ServerLevel level, CompoundTag nbt, BlockPos origin) {
        ListTag blocks = nbt.m_128437_("blocks", 10);
        HolderLookup<Block> lookup = level.m_246945_(Registries.f_256747_);
        int n = 0;
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag b = blocks.m_128728_(i);
            BlockState st;
            try { st = NbtUtils.m_247651_(lookup, b.m_128469_("state")); }
            catch (Throwable t) { continue; }
            level.m_7731_(origin.m_7918_(b.m_128451_("x"), b.m_128451_("y"), b.m_128451_("z")), st, 2);
            n++;
        }
        return n;
    }
}
