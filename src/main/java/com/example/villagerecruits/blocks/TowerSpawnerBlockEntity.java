/*
 * Turns a spawner block into a tower structure once its site passes a series of checks. onTick
 * either queues natural overworld spawners with RemoteTowerActivation or calls activate directly.
 * activate screens the site, descends to ground, picks a template, holds chunk tickets and places
 * the tower in one call or hands an IncrementalPlacement to a sink that the caller ticks. Both
 * paths end with finishBeforeFoundation, the foundation job and finishAfterFoundation. Shared
 * state is the generatedChunks set in VillageFactionSaveData, keyed by the spawner's chunk, and
 * the two flags saved with the block entity.
 */
package com.example.villagerecruits.blocks;

import com.example.villagerecruits.ModBlockEntities;
import com.example.villagerecruits.ModBlocks;
import com.example.villagerecruits.api.TowerAPI;
import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.TowerFootprintSaveData;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.economy.materials.PlayerStorageChest;
import com.example.villagerecruits.expansion.VillageSiteSpacing;
import com.example.villagerecruits.faction.VillageBannerPainter;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.RoadSoftTag;
import com.example.villagerecruits.structures.TowerEvacuation;
import com.example.villagerecruits.structures.TowerFootprint;
import com.example.villagerecruits.structures.TowerFoundation;
import com.example.villagerecruits.util.VRSpawnChunks;
import com.example.villagerecruits.util.VRWorldBorder;
import com.example.villagerecruits.world.RemoteTowerActivation;
import com.example.villagerecruits.world.VillageFoundingNudge;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.Unit;
import net.minecraft.world.Clearable;
import net.minecraft.world.Container;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

public class TowerSpawnerBlockEntity extends BlockEntity {

    /**
     * The palettes field of StructureTemplate, read so the incremental placement can walk the
     * template's block list itself.
     */
    private static final Field STRUCTURE_PALETTES =
            ObfuscationReflectionHelper.findField(StructureTemplate.class, "f_74482_");

    /**
     * How far below the terrain top near the spawner the descent may search for ground.
     */
    private static final int MAX_GROUND_DESCENT = 32;

    /**
     * Set only by finishAfterFoundation once a tower is complete; activate simply removes a
     * spawner that has it set. Saved under the "Generated" key.
     */
    private boolean generated = false;
    /**
     * True unless markManualPlacement clears it. It routes overworld ticks to
     * RemoteTowerActivation and lets the NATURAL_VILLAGES_ENABLED setting block activation; manual
     * spawners skip both.
     */
    private boolean natural = true;

    public TowerSpawnerBlockEntity(BlockPos pPos, BlockState pBlockState) {
        super(ModBlockEntities.TOWER_SPAWNER.get(), pPos, pBlockState);
    }

    /**
     * Lowest surface height among the spawner's cardinal neighbours inside its own chunk. The
     * spawner's own column counts only when its surface lies below the spawner.
     */
    private static int terrainTopNear(Level level, BlockPos spawnerPos) {
        // Shifting a block coordinate right by 4 gives its chunk index, and neighbours whose index
        // differs are skipped: a spawner at x 16 (chunk 1) ignores its neighbour at x 15 (chunk
        // 0).
        int spawnerChunkX = spawnerPos.m_123341_() >> 4;
        int spawnerChunkZ = spawnerPos.m_123343_() >> 4;
        int best = Integer.MAX_VALUE;
        // The four side offsets come first; the zero offset last is the spawner's own column.
        for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {0, 0}}) {
            int x = spawnerPos.m_123341_() + d[0];
            int z = spawnerPos.m_123343_() + d[1];
            if ((x >> 4) != spawnerChunkX || (z >> 4) != spawnerChunkZ) continue;
            // Surface block just below the heightmap value.
            int surfaceY = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
            // The spawner's own column is ignored when its surface is at or above the spawner.
            if (d[0] == 0 && d[1] == 0 && surfaceY >= spawnerPos.m_123342_()) continue;
            if (surfaceY < best) best = surfaceY;
        }
        // With best untouched the result equals m_141937_, which activate treats as no usable
        // terrain and gives up.
        return best == Integer.MAX_VALUE ? level.m_141937_() : best;
    }

    /**
     * Marks this spawner as manually placed. Without this the flag defaults to true ("natural"),
     * so a manual placement would be treated as a natural village spawn.
     */
    public static void markManualPlacement(LevelAccessor level, BlockPos pos) {
        if (level.m_7702_(pos) instanceof TowerSpawnerBlockEntity be) {
            be.natural = false;
            be.m_6596_();
        }
    }

    /**
     * In the overworld natural spawners are queued for remote activation; everything else
     * activates directly.
     */
    public static void onTick(Level pLevel, BlockPos pPos, BlockState pState, TowerSpawnerBlockEntity pBlockEntity) {
        // Other dimensions, client levels and manual spawners go straight to activate; a refusal
        // that neither removes the spawner nor marks its chunk leaves it to be tried again on a
        // later tick.
        if (pBlockEntity.natural
                && pLevel instanceof ServerLevel sl
                && sl.m_46472_() == Level.f_46428_) {
            RemoteTowerActivation.queueTickingNatural(sl, pPos, pBlockEntity);
            return;
        }
        activate(pLevel, pPos, pBlockEntity);
    }

    /**
     * Blocking variant: the whole tower is placed and finished within this call.
     */
    public static BlockPos activate(Level pLevel, BlockPos pPos, TowerSpawnerBlockEntity pBlockEntity) {
        return activate(pLevel, pPos, pBlockEntity, null);
    }

    /**
     * Activates a tower that is placed over several ticks. With no sink nothing happens. With a
     * sink the placement is handed over as an {@link IncrementalPlacement}, which the caller
     * ticks until the tower is complete.
     */
    public static BlockPos activateIncrementally(Level pLevel, BlockPos pPos,
                                                  TowerSpawnerBlockEntity pBlockEntity,
                                                  Consumer<IncrementalPlacement> sink) {
        if (sink == null) return null;
        return activate(pLevel, pPos, pBlockEntity, sink);
    }

    private static BlockPos activate(Level pLevel, BlockPos pPos, TowerSpawnerBlockEntity pBlockEntity,
                                      Consumer<IncrementalPlacement> incrementalSink) {
        // Every refusal returns null; on success the result is the ground point the tower centres
        // on.
        if (!(pLevel instanceof ServerLevel sl)) return null;

        if (!VillageFactionManager.isVillageDimensionAllowed(sl)) return null;

        // 1. Optimization: Check if this chunk was already processed
        int chunkX = pPos.m_123341_() >> 4;
        int chunkZ = pPos.m_123343_() >> 4;
        // The key uses the spawner's chunk, not the placement point; a spawner at x -5, z 40 gives
        // "-1,2" because the shift rounds down for negatives.
        String coord = chunkX + "," + chunkZ;
        VillageFactionSaveData sd = VillageFactionSaveData.get(sl);
        
        // A second spawner in the same chunk is dropped here once the first has finished or been
        // vetoed.
        if (sd.generatedChunks.contains(coord)) {
            // Already handled, just remove
            pLevel.m_7471_(pPos, false);
            return null;
        }

        // 2. This spawner already generated its tower
        if (pBlockEntity.generated) {
            pLevel.m_7471_(pPos, false);
            return null;
        }

        // 3. Explicit Config Checks
        if (pBlockEntity.natural && !VRConfig.COMMON.NATURAL_VILLAGES_ENABLED.get()) {
            // The spawner stays and the chunk stays unmarked, so a later call can proceed if the
            // setting changes.
            return null;
        }

        // 3b. World border check.
        if (!VRWorldBorder.canFoundVillage(sl, pPos)) {
            return null;
        }
        // 3c. Spawn-chunk exclusion: nothing is placed and nothing is marked as processed.
        if (!VRSpawnChunks.canFoundVillage(sl, pPos)) {
            return null;
        }

        // 4. Site spacing. A station, a village too close or a player claim vetoes the site for
        // good; a biome refusal leaves the spawner armed.
        VillageSiteSpacing.Refusal veto = VillageSiteSpacing.refuseTower(sl, pPos, true);
        // A station refusal marks the chunk processed, removes the spawner and reports the
        // position given by veto.at().
        if (veto != null && veto.reason() == VillageSiteSpacing.Refusal.Reason.STATION) {
            sd.generatedChunks.add(coord);
            sd.m_77762_();
            pLevel.m_7471_(pPos, false);
            VillageSiteSpacing.notifyStationTooClose(sl, pPos, veto.at());
            return null;
        }
        // TOO_CLOSE, SKY_TOO_CLOSE and PLAYER_CLAIM share one path that marks the chunk and passes
        // the reason to the notice.
        boolean separationVeto = veto != null
                && (veto.reason() == VillageSiteSpacing.Refusal.Reason.TOO_CLOSE
                    || veto.reason() == VillageSiteSpacing.Refusal.Reason.SKY_TOO_CLOSE
                    || veto.reason() == VillageSiteSpacing.Refusal.Reason.PLAYER_CLAIM);
        BlockPos vetoMarker = separationVeto ? veto.at() : null;
        if (vetoMarker != null) {
            sd.generatedChunks.add(coord);
            sd.m_77762_();
            pLevel.m_7471_(pPos, false);
            VillageSiteSpacing.notifySpawnerVetoed(sl, pPos, vetoMarker, veto.reason());
            return null;
        }
        // A BIOME refusal returns without marking or removing; any reason not handled above lets
        // placement continue.
        if (veto != null && veto.reason() == VillageSiteSpacing.Refusal.Reason.BIOME) {
            return null;
        }

        // 5. Safe Placement
        // Descend from the spawner until solid ground, bounded by the terrain top nearby.
        BlockPos placementPos = pPos;
        int terrainTop = terrainTopNear(pLevel, pPos);
        // No column above m_141937_: give up without marking, so the spawner stays.
        if (terrainTop <= pLevel.m_141937_()) return null;
        // With terrainTop 64 and m_141937_ at -64 the floor is max(-63, 32) = 32; ending at y 32
        // or lower means no ground was found and the call returns null.
        int descentFloor = Math.max(pLevel.m_141937_() + 1, terrainTop - MAX_GROUND_DESCENT);
        boolean stoppedOnWater = false;
        while (placementPos.m_123342_() > descentFloor) {
            BlockPos below = placementPos.m_7495_();
            BlockState belowState = pLevel.m_8055_(below);
            // Each step tests the block under the current position. For the two blocks this branch
            // treats as water, an ocean-tagged biome there rejects the site even when water sites
            // are allowed.
            if (belowState.m_60734_() == Blocks.f_49990_ || belowState.m_60734_() == Blocks.f_50628_) {
                boolean isOcean = pLevel.m_204166_(below).m_203656_(BiomeTags.f_207603_);
                if (!VRConfig.COMMON.ALLOW_VILLAGES_OVER_WATER.get() || isOcean) {
                    // Water sites that are not allowed are dropped for good.
                    sd.generatedChunks.add(coord);
                    sd.m_77762_();
                    pLevel.m_7471_(pPos, false);
                    return null;
                }
                // On allowed water the tower stands on the surface and TOWER_SET_INTO_GROUND is
                // not applied.
                stoppedOnWater = true;
                break;
            }
            // Blocks for which m_60795_ holds and road-soft blocks are stepped through; any other
            // block ends the descent with placementPos resting on it.
            if (!belowState.m_60795_() && !RoadSoftTag.isSoft(belowState.m_60734_())) break;
            placementPos = below;
        }
        if (placementPos.m_123342_() <= descentFloor) return null;
        // Sinking by one is skipped when it would reach the floor: placement y 33 with floor 32
        // stays at 33.
        if (!stoppedOnWater && VRConfig.COMMON.TOWER_SET_INTO_GROUND.get()
                && placementPos.m_123342_() - 1 > descentFloor) {
            placementPos = placementPos.m_7495_();
        }

        // 5b. The structure.
        ChunkPos ticketCenter = new ChunkPos(placementPos);
        // A radius-1 ticket at the placement chunk keeps the area loaded; releaseStructureTickets
        // removes it with the same arguments.
        sl.m_7726_().m_8387_(TicketType.f_9442_, ticketCenter, 1, Unit.INSTANCE);

        // The template is chosen for the biome at the placement point using the level's random.
        ResourceLocation structureId = TowerAPI.getRandomStructure(sl.f_46441_, sl, sl.m_204166_(placementPos).m_203334_());
        StructureTemplate template = sl.m_215082_().m_230359_(structureId);
        StructurePlaceSettings settings = new StructurePlaceSettings()
                .m_74392_(true)
                .m_74405_(false)
                .m_163782_(false)
                .m_74402_(true);
        Vec3i size = template.m_163801_();
        // The template is centred on the placement point horizontally with its base at that
        // height; placement x 100 with width 15 gives origin x 100 - 7 = 93.
        BlockPos origin = new BlockPos(
                placementPos.m_123341_() - size.m_123341_() / 2,
                placementPos.m_123342_(),
                placementPos.m_123343_() - size.m_123343_() / 2);

        // Towers wider than a chunk get a larger ticket to cover their footprint.
        int ticketChunkRadius = 1 + (Math.max(size.m_123341_(), size.m_123343_()) / 2 >> 4);
        if (ticketChunkRadius > 1) {
            sl.m_7726_().m_8387_(TicketType.f_9442_, ticketCenter, ticketChunkRadius, Unit.INSTANCE);
        }
        // The footprint is cleared before any block is placed, on both paths.
        TowerEvacuation.clear(sl, origin, size);

        if (incrementalSink != null) {
            // The tickets are released by the placement once it finishes.
            incrementalSink.accept(new IncrementalPlacement(
                    sl, pPos, pBlockEntity, sd, coord, placementPos,
                    ticketCenter, ticketChunkRadius, template, settings, origin, size));
            // Returns with the tower not yet placed; the chunk is marked processed only when the
            // placement's tick completes.
            return placementPos;
        }

        try {
            // The whole template goes down in one call; storage, footprint and foundation then
            // follow the same steps the incremental path takes after its last block.
            template.m_230328_(sl, origin, origin, settings, sl.f_46441_, 2);
            TowerFoundation.Job foundation = finishBeforeFoundation(sl, placementPos, origin, size);
            // The largest long as deadline sets no time bound on the foundation here.
            if (foundation != null) foundation.step(sl, Long.MAX_VALUE);
            finishAfterFoundation(sl, pPos, pBlockEntity, sd, coord, placementPos);

            return placementPos;
        } finally {
            // Tickets are released even when placement throws.
            releaseStructureTickets(sl, ticketCenter, ticketChunkRadius);
        }
    }

    /**
     * A tower placed a batch of blocks per tick from the template's chosen palette, followed by
     * its foundation. The structure tickets are released once it finishes or fails.
     */
    public static final class IncrementalPlacement {

        private final ServerLevel server;
        private final BlockPos spawnerPos;
        private final TowerSpawnerBlockEntity spawner;
        private final VillageFactionSaveData data;
        private final String generatedKey;
        private final BlockPos center;
        private final ChunkPos ticketCenter;
        private final int ticketSpan;
        private final StructureTemplate template;
        private final BlockPos origin;
        private final Vec3i size;
        /**
         * The chosen palette's block list, walked in order; nextBlock indexes the next entry to
         * place.
         */
        private final List<StructureTemplate.StructureBlockInfo> blocks;
        private int nextBlock;
        /**
         * finished ends the placement for good, also after a throw; footingDone means all blocks
         * are down and only the foundation remains, and a null foundation lets finishing follow at
         * once.
         */
        private boolean finished;
        private TowerFoundation.Job foundation;
        private boolean footingDone;

        private IncrementalPlacement(ServerLevel server, BlockPos spawnerPos,
                                      TowerSpawnerBlockEntity spawner, VillageFactionSaveData data,
                                      String generatedKey, BlockPos center, ChunkPos ticketCenter,
                                      int ticketSpan, StructureTemplate template,
                                      StructurePlaceSettings settings, BlockPos origin, Vec3i size) {
            this.server = server;
            this.spawnerPos = spawnerPos.m_7949_();
            this.spawner = spawner;
            this.data = data;
            this.generatedKey = generatedKey;
            this.center = center.m_7949_();
            this.ticketCenter = ticketCenter;
            this.ticketSpan = ticketSpan;
            this.template = template;
            this.origin = origin.m_7949_();
            this.size = size;
            List<StructureTemplate.Palette> palettes = palettesOf(template);
            // With no palettes the list is empty, so the first tick goes straight to the
            // foundation stage.
            this.blocks = palettes.isEmpty()
                    ? Collections.emptyList()
                    : settings.m_74387_(palettes, origin).m_74652_();
        }

        @SuppressWarnings("unchecked")
        private static List<StructureTemplate.Palette> palettesOf(StructureTemplate template) {
            try {
                return (List<StructureTemplate.Palette>) STRUCTURE_PALETTES.get(template);
            } catch (IllegalAccessException impossible) {
                // An access failure is rethrown unchecked.
                throw new IllegalStateException("Cannot read tower structure palettes", impossible);
            }
        }

        /**
         * Places blocks until this tick's allowance or deadline is spent or a target chunk is not
         * loaded, then runs the foundation and finishes the tower.
         *
         * @return true once the tower is complete and its ticket released
         */
        public boolean tick(int blocksPerTick, long deadlineNanos) {
            // After completion or after a throw, later calls return true at once.
            if (finished) return true;
            if (footingDone) {
                try {
                    // Foundation steps are bounded by the deadline; a false result keeps the
                    // tickets and retries on the next call.
                    if (foundation != null && !foundation.step(server, deadlineNanos)) return false;
                    finishAfterFoundation(server, spawnerPos, spawner, data, generatedKey, center);
                    finished = true;
                    return true;
                } finally {
                    // Release happens only on the call that sets finished, so the tickets are
                    // dropped once.
                    if (finished) {
                        releaseStructureTickets(server, ticketCenter, ticketSpan);
                    }
                }
            }
            try {
                // A zero or negative allowance still writes one block, so the walk advances
                // whenever the target chunk is loaded.
                int allowance = Math.max(1, blocksPerTick);
                int wrote = 0;
                while (nextBlock < blocks.size() && wrote < allowance) {
                    StructureTemplate.StructureBlockInfo info = blocks.get(nextBlock);
                    BlockPos worldPos = origin.m_121955_(info.f_74675_());
                    // A null chunk stops the batch before nextBlock advances, so the same block is
                    // tried first next time.
                    if (server.m_7726_().m_7131_(
                            worldPos.m_123341_() >> 4, worldPos.m_123343_() >> 4) == null) {
                        // The target chunk is not loaded; retry on a later tick.
                        break;
                    }
                    nextBlock++;
                    CompoundTag tile =
                            info.f_74677_() == null ? null : info.f_74677_().m_6426_();
                    if (tile != null) {
                        // Clear the old block entity and its slot before placing a block that
                        // carries tile data.
                        Clearable.m_18908_(server.m_7702_(worldPos));
                        // For a block carrying tile data the old block entity is cleared and an
                        // interim block set with flag 20 before the final state goes in.
                        server.m_7731_(worldPos, Blocks.f_50375_.m_49966_(), 20);
                    }
                    // Tile data is loaded only when the final state was set and a block entity
                    // exists there.
                    if (server.m_7731_(worldPos, info.f_74676_(), 2) && tile != null) {
                        BlockEntity be = server.m_7702_(worldPos);
                        if (be != null) {
                            if (be instanceof RandomizableContainerBlockEntity) {
                                // Randomizable containers get a fresh LootTableSeed from the
                                // level's random before the tag is loaded.
                                tile.m_128356_("LootTableSeed", server.f_46441_.m_188505_());
                            }
                            be.m_142466_(tile);
                            be.m_6596_();
                        }
                    }
                    wrote++;
                    // The clock is read every 32 writes: with allowance 100 and the deadline
                    // already past, the batch stops after 32 blocks.
                    if ((wrote & 31) == 0 && System.nanoTime() > deadlineNanos) return false;
                }

                // Storage, footprint and foundation planning happen in the tick that places the
                // last block; foundation steps start on the next call.
                if (nextBlock >= blocks.size()) {
                    foundation = finishBeforeFoundation(server, center, origin, size);
                    footingDone = true;
                }
                return false;
            } catch (RuntimeException | Error remainder) {
                finished = true;
                throw remainder;
            } finally {
                if (finished) {
                    releaseStructureTickets(server, ticketCenter, ticketSpan);
                }
            }
        }

        public BlockPos center() {
            return center;
        }

        public BlockPos spawnerPos() {
            return spawnerPos;
        }
    }

    /**
     * Removes the radius-1 ticket and, for wide towers, the second one, matching what activate
     * added.
     */
    private static void releaseStructureTickets(ServerLevel server, ChunkPos center, int span) {
        server.m_7726_().m_8438_(TicketType.f_9442_, center, 1, Unit.INSTANCE);
        if (span > 1) {
            server.m_7726_().m_8438_(TicketType.f_9442_, center, span, Unit.INSTANCE);
        }
    }

    /**
     * Registers containers inside the footprint, calls m_77762_ on TowerFootprintSaveData, records
     * the footprint and returns the planned foundation job, which may be null.
     */
    private static TowerFoundation.Job finishBeforeFoundation(
            ServerLevel server, BlockPos center, BlockPos origin, Vec3i size) {
        registerStartingStorage(server, origin, size, center);

        TowerFootprintSaveData.get(server).m_77762_();
        TowerFootprint.record(
                server, center, origin, size);
        return TowerFoundation.plan(
                server, origin, size);
    }

    private static void finishAfterFoundation(ServerLevel server, BlockPos spawnerPos,
            TowerSpawnerBlockEntity spawner, VillageFactionSaveData data, String generatedKey,
            BlockPos center) {

        // A banner is painted only when a faction is found at the tower centre.
        String factionId = VillageClaimIntegration
                .getFactionIdAt(server, center);
        if (factionId != null) {
            VillageBannerPainter.paint(server, center, factionId);
        }

        // The flag and chunk key are set before the spawner block is replaced, so any later
        // activate for this chunk only removes a spawner.
        spawner.generated = true;
        data.generatedChunks.add(generatedKey);
        data.m_77762_();

        // Replace the spawner block with the block beneath it.
        if (server.m_8055_(spawnerPos).m_60734_() == ModBlocks.TOWER_SPAWNER.get()) {
            BlockState below = server.m_8055_(spawnerPos.m_7495_());
            // The state beneath is copied with flag 3; nothing changes if the block is no longer a
            // tower spawner.
            server.m_7731_(spawnerPos, below, 3);
        }
        VillageFoundingNudge.register(server, center);
    }

    private static void registerStartingStorage(ServerLevel server, BlockPos origin, Vec3i size,
            BlockPos center) {
        BlockPos min = origin;
        // max is inclusive: a size of 15 reaches origin + 14.
        BlockPos max = origin.m_7918_(size.m_123341_() - 1, size.m_123342_() - 1, size.m_123343_() - 1);
        // Only chunks overlapping the footprint are scanned: origin x 93 and width 15 give x 93 to
        // 107, chunks 5 and 6.
        for (int cx = min.m_123341_() >> 4; cx <= max.m_123341_() >> 4; cx++) {
            for (int cz = min.m_123343_() >> 4; cz <= max.m_123343_() >> 4; cz++) {
                LevelChunk chunk = server.m_7726_().m_7131_(cx, cz);
                // Unloaded chunks are skipped, so their containers are not registered.
                if (chunk == null) continue;
                for (Map.Entry<BlockPos, BlockEntity> entry : chunk.m_62954_().entrySet()) {
                    if (!(entry.getValue() instanceof Container)) continue;
                    BlockPos chestPos = entry.getKey();
                    // Block entities outside the box are ignored even in an overlapping chunk;
                    // each container inside is added with the tower centre.
                    if (chestPos.m_123341_() < min.m_123341_() || chestPos.m_123341_() > max.m_123341_()
                            || chestPos.m_123342_() < min.m_123342_() || chestPos.m_123342_() > max.m_123342_()
                            || chestPos.m_123343_() < min.m_123343_() || chestPos.m_123343_() > max.m_123343_()) {
                        continue;
                    }
                    PlayerStorageChest.add(server, center, chestPos);
                }
            }
        }
    }

    @Override
    public void m_142466_(CompoundTag pTag) {
        super.m_142466_(pTag);
        this.generated = pTag.m_128471_("Generated");
        // When m_128441_ reports false for "Natural", natural is true, matching the field's
        // default.
        this.natural = !pTag.m_128441_("Natural") || pTag.m_128471_("Natural");
    }

    @Override
    protected void m_183515_(CompoundTag pTag) {
        super.m_183515_(pTag);
        // Both flags are written every time, so a saved spawner reloads with its exact state.
        pTag.m_128379_("Generated", this.generated);
        pTag.m_128379_("Natural", this.natural);
    }
}
