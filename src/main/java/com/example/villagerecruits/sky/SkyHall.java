package com.example.villagerecruits.sky;

import com.example.villagerecruits.ModBlocks;
import com.example.villagerecruits.config.VRConfig;
import com.mojang.logging.LogUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;

/**
 * The hall in the middle of a sky island: the configured structure (sky.hallStructure) when it
 * carries a recruit block, else the generated hall - four walls with an arch in each, a recruit
 * block in the middle, a villager spawner, beds and a chest.
 */
public final class SkyHall {
    private SkyHall() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Half-width of the generated hall. */
    private static final int HALF = 6;
    private static final int WALL_HEIGHT = 5;

    /** Where the hall's recruit block (the village centre) ended up, and the hall's half-width. */
    public static final class Built {
        public final BlockPos center;
        public final int half;

        Built(BlockPos center, int half) {
            this.center = center;
            this.half = half;
        }
    }

    /** Build the hall on the island whose surface is just under {@code pos}. */
    public static Built build(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) return null;
        String key = VRConfig.COMMON.SKY_HALL_STRUCTURE.get();
        CompoundTag nbt = SkyStructurePlacer.resolve(level, pos, key);
        if (nbt != null) {
            SkyHallCheck.Report rep = SkyHallCheck.inspect(nbt);
            if (rep.recruitBlocks > 0) return placeStructure(level, pos, nbt, rep);
            LOGGER.warn("[sky] hall structure {} has no recruit block - building the generated hall instead", key);
        } else if (key != null && !key.isBlank()) {
            LOGGER.warn("[sky] hall structure {} did not resolve - building the generated hall instead", key);
        }
        return generated(level, pos);
    }

    private static Built placeStructure(ServerLevel level, BlockPos pos, CompoundTag nbt, SkyHallCheck.Report rep) {
        int maxX = 0, maxZ = 0;
        ListTag blocks = nbt.m_128437_("blocks", 10);
        for (int i = 0; i < blocks.size(); i++) {
            maxX = Math.max(maxX, blocks.m_128728_(i).m_128451_("x"));
            maxZ = Math.max(maxZ, blocks.m_128728_(i).m_128451_("z"));
        }
        // The recruit block's layer stands on the island's surface, the footprint centred on pos.
        BlockPos origin = pos.m_7918_(-maxX / 2, -rep.recruitAt[1], -maxZ / 2);
        SkyStructurePlacer.place(level, nbt, origin);
        BlockPos center = origin.m_7918_(rep.recruitAt[0], rep.recruitAt[1], rep.recruitAt[2]);
        return new Built(center, Math.max(maxX, maxZ) / 2 + 1);
    }

    private static Built generated(ServerLevel level, BlockPos pos) {
        BlockState floor = Blocks.f_50705_.m_49966_();
        BlockState wall = Blocks.f_50652_.m_49966_();
        BlockState air = Blocks.f_50016_.m_49966_();
        int y0 = pos.m_123342_();
        for (int dx = -HALF; dx <= HALF; dx++) {
            for (int dz = -HALF; dz <= HALF; dz++) {
                boolean edge = Math.abs(dx) == HALF || Math.abs(dz) == HALF;
                boolean arch = edge && (Math.abs(dx) <= 1 || Math.abs(dz) <= 1);
                level.m_7731_(pos.m_7918_(dx, -1, dz), floor, 2);
                for (int y = 0; y < WALL_HEIGHT; y++) {
                    boolean open = !edge || (arch && y < 3);
                    level.m_7731_(new BlockPos(pos.m_123341_() + dx, y0 + y, pos.m_123343_() + dz), open ? air : wall, 2);
                }
                level.m_7731_(pos.m_7918_(dx, WALL_HEIGHT, dz), floor, 2);
            }
        }
        level.m_7731_(pos, com.talhanation.recruits.init.ModBlocks.RECRUIT_BLOCK.get().m_49966_(), 3);
        level.m_7731_(pos.m_7918_(-3, 0, -3), ModBlocks.BASIC_VILLAGER_SPAWNER.get().m_49966_(), 3);
        level.m_7731_(pos.m_7918_(3, 0, 3), Blocks.f_50087_.m_49966_(), 3);
        HolderLookup<Block> lookup = level.m_246945_(Registries.f_256747_);
        for (int i = -1; i <= 1; i += 2) {
            bed(level, lookup, pos.m_7918_(i * 4, 0, -3), "foot");
            bed(level, lookup, pos.m_7918_(i * 4, 0, -4), "head");
        }
        return new Built(pos, HALF);
    }

    private static void bed(ServerLevel level, HolderLookup<Block> lookup, BlockPos at, String part) {
        CompoundTag state = new CompoundTag();
        state.m_128359_("Name", "minecraft:red_bed");
        CompoundTag props = new CompoundTag();
        props.m_128359_("facing", "north");
        props.m_128359_("part", part);
        state.m_128365_("Properties", props);
        try {
            level.m_7731_(at, NbtUtils.m_247651_(lookup, state), 3);
        } catch (Throwable ignored) {
            // no bed block in this game: the hall is furnished without
        }
    }
}
