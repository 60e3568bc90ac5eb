package com.example.villagerecruits.structures;

import com.example.villagerecruits.config.VRConfig;
import com.mojang.logging.LogUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Blocchi su cui un villaggio non costruisce (config {@code plotHazardBlocks}).
 * Si controllano solo le colonne caricate: un lotto in terreno non caricato passa.
 */
public final class PlotHazards {

    private PlotHazards() {}

    /** Blocchi sopra e sotto il terreno controllati per colonna. */
    private static final int BAND = 2;

    private static List<? extends String> resolvedFrom;
    private static Set<Block> hazards = new HashSet<>();

    /** Il quadrato (ax,az,half) contiene, sul terreno, uno dei blocchi vietati? */
    public static boolean footprintHasHazard(ServerLevel level, int ax, int az, int half) {
        Set<Block> set = hazards();
        if (set.isEmpty() || level == null) return false;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = ax - half; x <= ax + half; x++) {
            for (int z = az - half; z <= az + half; z++) {
                if (!level.m_7232_(x >> 4, z >> 4)) continue;
                int g = RoadGround.surfaceYNoTrees(level, x, z);
                if (g == Integer.MIN_VALUE) continue;
                for (int y = g - BAND; y <= g + BAND; y++) {
                    if (set.contains(level.m_8055_(p.m_122178_(x, y, z)).m_60734_())) return true;
                }
            }
        }
        return false;
    }

    /** Risolve la lista della config (una volta per lista letta); gli id sconosciuti vanno nel log. */
    private static Set<Block> hazards() {
        List<? extends String> ids = VRConfig.COMMON.PLOT_HAZARD_BLOCKS.get();
        if (ids == resolvedFrom) return hazards;
        Set<Block> out = new HashSet<>();
        for (String id : ids) {
            ResourceLocation rl = ResourceLocation.m_135820_(id);
            if (rl == null || !ForgeRegistries.BLOCKS.containsKey(rl)) {
                LogUtils.getLogger().warn("[village_recruits] plotHazardBlocks: blocco sconosciuto '{}', ignorato", id);
                continue;
            }
            out.add(ForgeRegistries.BLOCKS.getValue(rl));
        }
        hazards = out;
        resolvedFrom = ids;
        return out;
    }
}
