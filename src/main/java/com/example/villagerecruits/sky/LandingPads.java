package com.example.villagerecruits.sky;

import com.example.villagerecruits.ModBlocks;
import com.example.villagerecruits.config.VRConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Landing pads: invisible decks where a village's arriving aircraft park. The records outlive the
 * blocks - with the feature off the blocks are taken out of loaded chunks and the pads stay
 * remembered, so switching it back on restores every one.
 */
public final class LandingPads {
    private LandingPads() {}

    /** Sweep period while the feature is off. */
    private static final int SWEEP_TICKS = 100;

    static final class Pad {
        final boolean large;
        long lastUsed;
        UUID heldBy;

        Pad(boolean large) {
            this.large = large;
        }
    }

    private static final Map<BlockPos, Pad> PADS = new HashMap<>();

    public static void reset() {
        PADS.clear();
    }

    /** Remember a pad laid at {@code pos}. */
    public static void register(BlockPos pos, boolean large) {
        if (pos != null) PADS.putIfAbsent(pos.m_7949_(), new Pad(large));
    }

    /** Forget the pad nearest {@code near} within {@code range} and take its block out; its position, or null. */
    public static BlockPos clearNear(ServerLevel level, BlockPos near, Integer range) {
        BlockPos best = null;
        double bestD = range == null ? Double.MAX_VALUE : (double) range * range;
        for (BlockPos p : PADS.keySet()) {
            double d = p.m_123331_(near);
            if (d <= bestD) { bestD = d; best = p; }
        }
        if (best == null) return null;
        PADS.remove(best);
        Block b = level.m_8055_(best).m_60734_();
        if (b == ModBlocks.LANDING_PAD.get() || b == ModBlocks.LARGE_LANDING_PAD.get()) {
            level.m_7731_(best, Blocks.f_50016_.m_49966_(), 3);
        }
        return best;
    }

    /** With landing pads switched off, take their blocks out of loaded chunks; the records stay. */
    public static void sweepIfDisabled(ServerLevel level) {
        if (level == null || PADS.isEmpty() || VRConfig.COMMON.LANDING_PADS_ENABLED.get()) return;
        if (level.m_46467_() % SWEEP_TICKS != 0L) return;
        Block small = ModBlocks.LANDING_PAD.get(), big = ModBlocks.LARGE_LANDING_PAD.get();
        for (BlockPos p : PADS.keySet()) {
            if (!level.m_7232_(p.m_123341_() >> 4, p.m_123343_() >> 4)) continue;
            Block b = level.m_8055_(p).m_60734_();
            if (b == small || b == big) level.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    /**
     * A pad at the village {@code village} for {@code convoy}: the one it already holds, else
     * the least recently used free pad with clear sky over it (those on the hangar's apron first).
     * A large craft takes only a large pad; any other takes an ordinary one first and a large one
     * only when sky.largePadServesSmallCraft allows.
     * The village itself when it has no usable pad; null when it has pads and all are busy.
     */
    static BlockPos claim(ServerLevel level, BlockPos village, UUID convoy, boolean largeCraft) {
        if (!VRConfig.COMMON.LANDING_PADS_ENABLED.get() || village == null) return village;
        double range = VRConfig.COMMON.LANDING_PAD_VILLAGE_RANGE.get();
        double tier = VRConfig.COMMON.LANDING_PAD_HANGAR_TIER.get();
        BlockPos best = null;
        boolean bestApron = false, bestFit = false;
        boolean servesSmall = VRConfig.COMMON.SKY_LARGE_PAD_SERVES_SMALL.get();
        long bestUsed = Long.MAX_VALUE;
        boolean anyPad = false;
        for (Map.Entry<BlockPos, Pad> e : PADS.entrySet()) {
            BlockPos p = e.getKey();
            double d2 = horizontalSq(p, village);
            if (d2 > range * range) continue;
            Pad pad = e.getValue();
            if (largeCraft ? !pad.large : (pad.large && !servesSmall)) continue;
            if (!clearAbove(level, p)) continue;
            anyPad = true;
            if (convoy.equals(pad.heldBy)) return p;
            if (pad.heldBy != null) continue;
            boolean apron = d2 <= tier * tier;
            boolean fit = largeCraft || !pad.large;
            if (best == null || (fit && !bestFit) || (fit == bestFit && ((apron && !bestApron)
                    || (apron == bestApron && pad.lastUsed < bestUsed)))) {
                best = p; bestApron = apron; bestFit = fit; bestUsed = pad.lastUsed;
            }
        }
        if (!anyPad) return village;
        if (best == null) return null;
        Pad pad = PADS.get(best);
        pad.heldBy = convoy;
        pad.lastUsed = level.m_46467_();
        return best;
    }

    /** Free whatever pad {@code convoy} holds. */
    static void release(UUID convoy) {
        for (Pad pad : PADS.values()) if (convoy != null && convoy.equals(pad.heldBy)) pad.heldBy = null;
    }

    /** Whether the 3x3 over the pad is clear of collision for the configured headroom. */
    public static boolean clearAbove(ServerLevel level, BlockPos p) {
        int head = Math.max(VRConfig.COMMON.LANDING_PAD_HEADROOM.get(),
                VRConfig.COMMON.SKY_AIR_CONVOY_LANDING_CLEARANCE.get() + 3);
        if (!level.m_7232_(p.m_123341_() >> 4, p.m_123343_() >> 4)) return true;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int y = 1; y <= head; y++) {
                    m.m_122178_(p.m_123341_() + dx, p.m_123342_() + y, p.m_123343_() + dz);
                    if (!level.m_8055_(m).m_60812_(level, m).m_83281_()) return false;
                }
            }
        }
        return true;
    }

    private static double horizontalSq(BlockPos a, BlockPos b) {
        double dx = a.m_123341_() - b.m_123341_(), dz = a.m_123343_() - b.m_123343_();
        return dx * dx + dz * dz;
    }
}
