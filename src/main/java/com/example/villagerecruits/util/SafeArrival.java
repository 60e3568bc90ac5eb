/*
 * Finds and checks landing spots for teleported entities. find scans columns outward from the
 * requested x and z up to radius 48. It first tries heights within 8 blocks of the requested y,
 * and only if none fits, the top surface of loaded chunks. Every candidate goes through isSafe,
 * which fits the entity's own bounding box at the spot.
 */
package com.example.villagerecruits.util;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public final class SafeArrival {
    private SafeArrival() {}

    public static BlockPos find(ServerLevel level, Entity entity, BlockPos requested) {
        if (level == null || entity == null || requested == null) return null;
        // First try heights close to the requested one, then fall back to the surface of loaded chunks.
        BlockPos exact = VRSpawn.searchOutward(level, requested.m_123341_(), requested.m_123343_(), 48, (x, z) -> {
            // dy 0 is tried once, then each step checks below before above, so a requested y of 64
            // tries 64, 63, 65, 62, 66 and on to 56 and 72.
            for (int dy = 0; dy <= 8; dy++) {
                BlockPos lower = new BlockPos(x, requested.m_123342_() - dy, z);
                if (isSafe(level, entity, lower)) return lower;
                if (dy > 0) {
                    BlockPos upper = new BlockPos(x, requested.m_123342_() + dy, z);
                    if (isSafe(level, entity, upper)) return upper;
                }
            }
            return null;
        });
        if (exact != null) return exact;
        return VRSpawn.searchOutward(level, requested.m_123341_(), requested.m_123343_(), 48, (x, z) -> {
            // Columns in chunks that are not loaded are skipped before their surface height is
            // read.
            if (level.m_7726_().m_7131_(x >> 4, z >> 4) == null) return null;
            BlockPos surface = new BlockPos(x,
                    level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
            return isSafe(level, entity, surface) ? surface : null;
        });
    }

    public static boolean isSafe(ServerLevel level, Entity entity, BlockPos feet) {
        // The box keeps the entity's size but is moved so its bottom sits on the block's floor,
        // centred in the block.
        AABB box = entity.m_20191_().m_82386_(
                feet.m_123341_() + 0.5 - entity.m_20185_(),
                feet.m_123342_() - entity.m_20186_(),
                feet.m_123343_() + 0.5 - entity.m_20189_());
        // The scanned box is half a block wider on each side and reaches one block below the feet,
        // so hazards beside and under the body count.
        AABB tested = box.m_82377_(0.5, 0.0, 0.5);
        if (box.f_82289_ < level.m_141937_() || box.f_82292_ >= level.m_151558_()) return false;
        if (!level.m_6857_().m_61935_(box)) return false;
        // Every block around and below the body must be loaded and free of fluids and harmful blocks.
        for (BlockPos pos : BlockPos.m_121940_(
                BlockPos.m_274561_(tested.f_82288_, tested.f_82289_ - 1.0, tested.f_82290_),
                BlockPos.m_274561_(tested.f_82291_, tested.f_82292_, tested.f_82293_))) {
            if (level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) == null) return false;
            BlockState state = level.m_8055_(pos);
            if (!state.m_60819_().m_76178_() || state.m_204336_(BlockTags.f_13076_)
                    || state.m_60713_(Blocks.f_50450_) || state.m_60713_(Blocks.f_50128_)
                    || state.m_60713_(Blocks.f_50683_) || state.m_60713_(Blocks.f_50684_)
                    || state.m_60713_(Blocks.f_50685_) || state.m_60713_(Blocks.f_50070_)
                    || state.m_60713_(Blocks.f_152499_)) {
                return false;
            }
        }
        // The feet may not be below the column's motion-blocking height, the block must be
        // standable per VRSpawn, and no collision may overlap the box.
        return feet.m_123342_() >= level.m_6924_(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, feet.m_123341_(), feet.m_123343_())
                && VRSpawn.isStandable(level, feet)
                && !level.m_186434_(entity, box).iterator().hasNext();
    }
}
