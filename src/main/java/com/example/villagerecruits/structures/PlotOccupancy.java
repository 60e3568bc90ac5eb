package com.example.villagerecruits.structures;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * In-world “is something already built on this plot?” probe.
 *
 * <p>{@link #isOccupied} returns true only on <em>spread</em> clusters of
 * man-made blocks around the site, never one lone block: hits in at least
 * {@link #EVIDENCE_NEEDED} probed columns whose per-axis bounding spans reach
 * at least {@link #SPREAD_NEEDED} blocks on BOTH axes. Columns are sampled on a
 * {@link #STEP}-block grid around the anchor, scanning up to {@link #PROBE_UP}
 * above and {@link #PROBE_DOWN} below the floor.
 */
public final class PlotOccupancy {

    private PlotOccupancy() {}

    /** Column hits needed before a plot counts as occupied. */
    private static final int EVIDENCE_NEEDED = 8;

    /** Probe column spacing. */
    private static final int STEP        = 2;
    /** Blocks a probe samples above / below the floor. */
    private static final int PROBE_UP    = 4;
    private static final int PROBE_DOWN  = 12;

    /** Per-axis spread (in blocks) the hits must cover on BOTH axes. */
    private static final int SPREAD_NEEDED = 4;

    /**
     * Does the plot look built-on? Must be called on the server thread. See the
     * class doc for why a lone man-made block is deliberately not enough.
     *
     * @param floorY the plot's floor Y
     */
    public static boolean isOccupied(ServerLevel level, int ax, int az, int half, int floorY) {
        if (level == null || half <= 0) return false;
        int evidence = 0;
        int minDx = Integer.MAX_VALUE, maxDx = Integer.MIN_VALUE;
        int minDz = Integer.MAX_VALUE, maxDz = Integer.MIN_VALUE;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int dx = -half; dx <= half; dx += STEP) {
            for (int dz = -half; dz <= half; dz += STEP) {
                int x = ax + dx, z = az + dz;
                // Never force-load a chunk from a probe.
                if (!level.m_7232_(x >> 4, z >> 4)) continue;
                boolean hit = false;

                // UP: any man-made block from floorY to PROBE_UP above it.
                for (int dy = 0; dy <= PROBE_UP && !hit; dy++) {
                    int y = floorY + dy;
                    if (y >= level.m_141937_() && y < level.m_151558_()
                            && isManMade(level.m_8055_(p.m_122178_(x, y, z)))) hit = true;
                }

                // DOWN: walk through fill blocks below the floor; a man-made
                // block hits, anything else ends the column.
                for (int dy = 1; dy <= PROBE_DOWN && !hit; dy++) {
                    int y = floorY - dy;
                    if (y < level.m_141937_()) break;
                    BlockState st = level.m_8055_(p.m_122178_(x, y, z));
                    if (isManMade(st)) { hit = true; break; }
                    if (!isFill(st)) break;
                }
                if (hit) {
                    evidence++;
                    if (dx < minDx) minDx = dx;
                    if (dx > maxDx) maxDx = dx;
                    if (dz < minDz) minDz = dz;
                    if (dz > maxDz) maxDz = dz;
                    if (evidence >= EVIDENCE_NEEDED
                            && maxDx - minDx >= SPREAD_NEEDED
                            && maxDz - minDz >= SPREAD_NEEDED) return true;
                }
            }
        }
        return false;
    }

    /** Natural ground fill the down-probe may pass through; never fluid-logged. */
    private static boolean isFill(BlockState st) {
        if (st == null || st.m_60795_()) return false;
        if (!st.m_60819_().m_76178_()) return false; // holds a fluid
        return st.m_204336_(BlockTags.f_144274_)
                || st.m_204336_(BlockTags.f_13061_)
                || st.m_204336_(BlockTags.f_13029_)
                || st.m_60713_(Blocks.f_49994_)
                || st.m_60713_(Blocks.f_50062_)
                || st.m_60713_(Blocks.f_50394_)
                || st.m_60713_(Blocks.f_50652_)
                || st.m_60713_(Blocks.f_50127_)
                || st.m_60713_(Blocks.f_50129_)
                || st.m_60713_(Blocks.f_152481_);
    }

    /** Blocks that indicate building: construction materials, fittings and furnishings. */
    private static boolean isManMade(BlockState st) {
        if (st == null || st.m_60795_()) return false;
        return st.m_204336_(BlockTags.f_13090_)
                || st.m_204336_(BlockTags.f_13103_)
                || st.m_204336_(BlockTags.f_13036_)
                || st.m_204336_(BlockTags.f_13038_)
                || st.m_204336_(BlockTags.f_13089_)
                || st.m_204336_(BlockTags.f_13091_)
                || st.m_204336_(BlockTags.f_198156_)
                || st.m_60713_(Blocks.f_50058_)
                || st.m_60713_(Blocks.f_50185_)
                || st.m_60713_(Blocks.f_50076_)
                || st.m_60713_(Blocks.f_50078_)
                || st.m_60713_(Blocks.f_50091_)
                || st.m_60713_(Blocks.f_50094_)
                || st.m_60713_(Blocks.f_50619_)
                || st.m_60713_(Blocks.f_50620_)
                || st.m_60713_(Blocks.f_50087_)
                || st.m_60713_(Blocks.f_50618_)
                || st.m_60713_(Blocks.f_50093_)
                || st.m_204336_(BlockTags.f_13039_)
                || st.m_204336_(BlockTags.f_13055_)
                || st.m_204336_(BlockTags.f_13032_)
                || st.m_204336_(BlockTags.f_13073_)
                || st.m_60713_(Blocks.f_50715_)
                || st.m_60713_(Blocks.f_50624_)
                || st.m_60713_(Blocks.f_50256_)
                || st.m_60713_(Blocks.f_152476_)
                || st.m_60713_(Blocks.f_50623_)
                || st.m_60713_(Blocks.f_50679_)
                || st.m_60713_(Blocks.f_50625_)
                || st.m_60713_(Blocks.f_50622_)
                || st.m_60713_(Blocks.f_50621_)
                || st.m_60713_(Blocks.f_50617_)
                || st.m_60713_(Blocks.f_50255_)
                || st.m_60713_(Blocks.f_50322_)
                || st.m_60713_(Blocks.f_50680_)
                || st.m_60713_(Blocks.f_50335_)
                || st.m_60713_(Blocks.f_50681_)
                || st.m_60713_(Blocks.f_50155_);
    }
}
