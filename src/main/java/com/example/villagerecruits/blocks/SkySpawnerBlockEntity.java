package com.example.villagerecruits.blocks;

import com.example.villagerecruits.ModBlockEntities;
import com.example.villagerecruits.ModBlocks;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.economy.materials.PlayerStorageChest;
import com.example.villagerecruits.expansion.VillageSiteSpacing;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.sky.AircraftBridge;
import com.example.villagerecruits.sky.SkyBridges;
import com.example.villagerecruits.sky.SkyHall;
import com.example.villagerecruits.sky.SkyIsland;
import com.example.villagerecruits.sky.SkyVillages;
import com.example.villagerecruits.util.VRSpawnChunks;
import com.example.villagerecruits.util.VRWorldBorder;
import com.example.villagerecruits.world.VillageFoundingNudge;
import com.mojang.logging.LogUtils;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Unit;
import net.minecraft.world.Container;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.slf4j.Logger;

/**
 * The sky-village trigger. On the server it tries once to raise a sky village at its position.
 *
 * Activation is idempotent per chunk via {@link VillageFactionSaveData#generatedChunks}. On
 * success it raises the island, builds the hall, bridges it and registers starting storage.
 */
public class SkySpawnerBlockEntity extends BlockEntity {

    private static final Logger LOGGER = LogUtils.getLogger();

    private boolean generated = false;

    public SkySpawnerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SKY_SPAWNER.get(), pos, state);
    }

    public static void onTick(Level level, BlockPos pos, BlockState state, SkySpawnerBlockEntity be) {
        if (level.f_46443_) return;
        if (be.generated) return;
        activate(level, pos, be);
    }

    /**
     * Try to establish a sky village here. No-op when the per-chunk flag is set, when sky
     * villages are switched off, or when the world forbids founding. Returns the village
     * center, or {@code null}.
     */
    public static BlockPos activate(Level level, BlockPos pos, SkySpawnerBlockEntity be) {
        if (!(level instanceof ServerLevel server)) return null;
        if (!VillageFactionManager.isVillageDimensionAllowed(server)) return null;

        // Per-chunk "once" contract.
        int cx = pos.m_123341_() >> 4;
        int cz = pos.m_123343_() >> 4;
        String key = cx + "," + cz;
        VillageFactionSaveData data = VillageFactionSaveData.get(server);
        if (data.generatedChunks.contains(key) || be.generated) {
            level.m_7471_(pos, false);
            return null;
        }

        if (!VRConfig.COMMON.SKY_VILLAGES_ENABLED.get()) return null;
        if (!VRConfig.COMMON.NATURAL_VILLAGES_ENABLED.get()) return null;

        if (!AircraftBridge.usable()) return null;
        if (!VRWorldBorder.canFoundVillage(server, pos)) return null;
        if (!VRSpawnChunks.canFoundVillage(server, pos)) return null;
        if (pos.m_123342_() < VRConfig.COMMON.SKY_MIN_Y.get()) return null;
        if (pos.m_123342_() > VRConfig.COMMON.SKY_MAX_Y.get()) return null;
        BlockPos nearStation = VillageSiteSpacing.conflictingStation(server, pos);
        if (nearStation != null) {
            data.generatedChunks.add(key);
            data.m_77762_();
            level.m_7471_(pos, false);
            VillageSiteSpacing.notifyStationTooClose(server, pos, nearStation);
            return null;
        }
        int minDist = VillageSiteSpacing.skyMinDistance();
        if (minDist > 0) {
            BlockPos tooClose = VillageSiteSpacing.conflictingCenter(server, pos, minDist, true);
            if (tooClose != null) {
                data.generatedChunks.add(key);
                data.m_77762_();
                level.m_7471_(pos, false);
                return null;
            }
        }
        // Not enough open space for the island here.
        if (!SkyIsland.hasClearance(server, pos)) {
            data.generatedChunks.add(key);
            data.m_77762_();
            level.m_7471_(pos, false);
            return null;
        }

        // Hold the chunks for the whole build so they stay loaded while the island is raised.
        int radius = VRConfig.COMMON.SKY_ISLAND_RADIUS.get();
        int spanChunks = 1 + (Math.max(radius, SkyBridges.reach()) >> 4);
        ChunkPos ticketCenter = new ChunkPos(pos);
        server.m_7726_().m_8387_(TicketType.f_9442_, ticketCenter,
                spanChunks, Unit.INSTANCE);
        try {
            // Raise the island over this site.
            SkyIsland.raise(server, pos);

            SkyHall.Built hall =
                    SkyHall.build(server, pos);
            BlockPos center = hall == null ? null : hall.center;
            if (center == null) return null;

            SkyVillages.markSky(server, center);

            SkyBridges.build(server, center, pos.m_123342_(),
                    hall.half);

            registerStartingStorage(server, center, radius);

            VillageFoundingNudge.register(server, center);
            be.generated = true;
            be.m_6596_();
            data.generatedChunks.add(key);
            data.m_77762_();
            LOGGER.info("[sky] raised a sky village at {}", center);

            return center;
        } finally {
            server.m_7726_().m_8438_(TicketType.f_9442_, ticketCenter,
                    spanChunks, Unit.INSTANCE);
        }
    }

    /** Register container block entities around the village center as placed-storage. */
    private static void registerStartingStorage(ServerLevel server, BlockPos center, int radius) {
        int r = Math.min(radius, 9);
        int minChunkX = (center.m_123341_() - r) >> 4;
        int maxChunkX = (center.m_123341_() + r) >> 4;
        int minChunkZ = (center.m_123343_() - r) >> 4;
        int maxChunkZ = (center.m_123343_() + r) >> 4;
        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                LevelChunk chunk = server.m_7726_().m_7131_(cx, cz);
                if (chunk == null) continue;
                for (Map.Entry<BlockPos, BlockEntity> e
                        : chunk.m_62954_().entrySet()) {
                    if (!(e.getValue() instanceof Container)) continue;
                    BlockPos p = e.getKey();
                    if (Math.abs(p.m_123341_() - center.m_123341_()) > r) continue;
                    if (Math.abs(p.m_123343_() - center.m_123343_()) > r) continue;
                    // Only containers within 7 blocks vertically of the center.
                    if (Math.abs(p.m_123342_() - center.m_123342_()) > 7) continue;
                    PlayerStorageChest.add(server, center, p);
                }
            }
        }
    }

    /** The block-entity type. */
    public static BlockEntityType<SkySpawnerBlockEntity> type() {
        return ModBlockEntities.SKY_SPAWNER.get();
    }

    // --- Persistence -----------------------------------------------------------

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        generated = tag.m_128471_("Generated");
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128379_("Generated", generated);
    }

    /**
     * Marks the block entity at {@code pos} dirty so it is saved, and logs when the block there
     * is not a sky spawner.
     */
    public static void markManualPlacement(Level level, BlockPos pos) {
        if (level.m_7702_(pos) instanceof SkySpawnerBlockEntity be) {
            be.m_6596_();
        }
        if (level.m_8055_(pos).m_60734_() != ModBlocks.SKY_SPAWNER.get()) {
            LOGGER.debug("[sky] manual placement on a non-sky-spawner at {}", pos);
        }
    }
}
