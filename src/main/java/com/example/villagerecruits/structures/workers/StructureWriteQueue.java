package com.example.villagerecruits.structures.workers;

import com.example.villagerecruits.config.VRConfig;
import com.talhanation.workers.entities.workarea.AbstractWorkAreaEntity;
import com.talhanation.workers.entities.workarea.BuildArea;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Incremental block placement for completed builds, bounded by a per-tick block budget and a
 * wall-clock deadline.
 *
 * Each job writes its blocks first, then runs its terrain cleanup, and spawns the scanned
 * work-area entities in one batch at the end, so no entity lands before its structure exists.
 */
public final class StructureWriteQueue {

    private StructureWriteQueue() {}

    /** One structure waiting to be written out, block by block across ticks. */
    private static final class Job {
        CompoundTag tag;
        ListTag blocks;
        int index;

        int width;
        Direction facing;       // build direction, as on the BuildArea
        Direction scanFacing;   // direction the NBT was scanned in
        int rotationSteps;

        BlockPos origin;        // origin position of the BuildArea
        UUID playerUUID;
        String playerName;
        String teamId;
        boolean entitiesDone;

        /** Terrain cleanup, run after all blocks are written. */
        VillageBuilderManager.IncrementalTerrainCleanup cleanup;

        /** Rotated BlockState cache, keyed by the state tag, so each distinct state is parsed and
            rotated only once. */
        final Map<CompoundTag, BlockState> states = new HashMap<>();

        boolean done() {
            return index >= blocks.size() && (cleanup == null || cleanup.done());
        }

        /** Both phases, in order — blocks first, then the cleanup. */
        int step(ServerLevel level, int budget, long deadline) {
            if (index < blocks.size()) {
                return write(level, budget, deadline);
            }
            return cleanup == null ? 0 : cleanup.step(level, budget, deadline);
        }

        int write(ServerLevel level, int budget, long deadline) {
            HolderGetter<Block> lookup = level.m_246945_(Registries.f_256747_);
            Direction right = facing.m_122427_();
            int did = 0;
            while (index < blocks.size() && did < budget) {
                CompoundTag b = blocks.m_128728_(index++);
                int relX = b.m_128451_("x");
                int relY = b.m_128451_("y");
                int relZ = b.m_128451_("z");
                BlockPos worldPos = origin.m_5484_(facing, relZ)
                        .m_5484_(right, width - 1 - relX)
                        .m_6630_(relY);

                CompoundTag stateTag = b.m_128469_("state");
                BlockState rotated = states.get(stateTag);
                if (rotated == null) {
                    BlockState parsed = NbtUtils.m_247651_(lookup, stateTag);
                    rotated = BuildArea.rotateBlockState(parsed, rotationSteps);
                    if (rotated == null) continue;
                    states.put(stateTag, rotated);
                }
                level.m_7731_(worldPos, rotated, 3);
                did++;
                // The clock is read only once every 32 placements.
                if ((did & 0x1F) == 0 && System.nanoTime() > deadline) break;
            }
            return did;
        }

        void spawnScannedEntities(ServerLevel level) {
            if (entitiesDone) return;
            entitiesDone = true;
            if (!tag.m_128425_("entities", 9)) return;
            ListTag entities = tag.m_128437_("entities", 10);
            Direction buildRight = facing.m_122427_();
            int rotSteps = ((facing.m_122416_() - scanFacing.m_122416_()) % 4 + 4) % 4;
            for (Tag et : entities) {
                if (!(et instanceof CompoundTag tg)) continue;
                ResourceLocation typeLoc = ResourceLocation.m_135820_(tg.m_128461_("entity_type"));
                if (typeLoc == null) continue;
                EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(typeLoc);
                if (entityType == null) continue;
                int relX = tg.m_128451_("x");
                int relY = tg.m_128451_("y");
                int relZ = tg.m_128451_("z");
                BlockPos wp = origin.m_5484_(facing, relZ)
                        .m_5484_(buildRight, width - 1 - relX)
                        .m_6630_(relY);
                Entity ent = entityType.m_20615_(level);
                if (ent == null) continue;
                ent.m_7678_(wp.m_123341_() + 0.5, wp.m_123342_() + 1.0, wp.m_123343_() + 0.5, 0, 0);
                if (ent instanceof AbstractWorkAreaEntity workArea) {
                    Direction entFacing = Direction.m_122407_(tg.m_128451_("facing"));
                    for (int r = 0; r < rotSteps; r++) entFacing = entFacing.m_122427_();
                    workArea.setFacing(entFacing);
                    if (tg.m_128441_("wa_width")) {
                        int w = tg.m_128451_("wa_width");
                        int h = tg.m_128451_("wa_height");
                        int d = tg.m_128451_("wa_depth");
                        if (rotSteps % 2 == 1) { int t = w; w = d; d = t; }
                        workArea.setWidthSize(w);
                        workArea.setHeightSize(h);
                        workArea.setDepthSize(d);
                    }
                    if (playerUUID != null) workArea.setPlayerUUID(playerUUID);
                    if (playerName != null && !playerName.isEmpty()) workArea.setPlayerName(playerName);
                    if (teamId != null && !teamId.isEmpty()) workArea.setTeamStringID(teamId);
                    workArea.m_6593_(Component.m_237113_(""));
                }
                level.m_7967_(ent);
            }
        }
    }

    private static final Deque<Job> QUEUE = new ArrayDeque<>();

    /**
     * Queue the BuildArea's structure for incremental placement, falling back to
     * {@code fallbackNbt} when the BuildArea has no block list. Nothing is queued if neither
     * has one or the BuildArea has no origin.
     */
    public static void enqueue(ServerLevel level, BuildArea ba, CompoundTag fallbackNbt) {
        if (level == null || ba == null) return;

        CompoundTag tag = ba.getStructureNBT();
        if (tag == null || !tag.m_128425_("blocks", 9)) tag = fallbackNbt;
        if (tag == null || !tag.m_128425_("blocks", 9)) return;

        Job job = new Job();
        job.tag = tag;
        job.blocks = tag.m_128437_("blocks", 10);
        job.width = tag.m_128451_("width");
        job.scanFacing = Direction.m_122402_(tag.m_128461_("facing"));
        if (job.scanFacing == null) job.scanFacing = Direction.SOUTH;
        job.facing = ba.getFacing();
        if (job.facing == null) job.facing = Direction.SOUTH;
        job.origin = ba.getOriginPos();
        if (job.origin == null) return;
        job.rotationSteps = ((job.facing.m_122416_() - job.scanFacing.m_122416_()) % 4 + 4) % 4;
        job.playerUUID = ba.getPlayerUUID();
        job.playerName = ba.getPlayerName();
        job.teamId = ba.getTeamStringID();
        job.cleanup = new VillageBuilderManager.IncrementalTerrainCleanup(job.origin, tag, job.facing);

        QUEUE.add(job);
    }

    /** Blocks still waiting to be written across all queued jobs; 0 when idle. */
    public static int pendingBlocks() {
        int n = 0;
        for (Job j : QUEUE) n += j.blocks.size() - j.index;
        return n;
    }

    public static int pendingJobs() { return QUEUE.size(); }

    /**
     * Work through queued structures within this tick's block budget and time deadline.
     */
    public static void tick(ServerLevel level) {
        if (level == null || QUEUE.isEmpty()) return;
        int budget = Math.max(1, VRConfig.COMMON.OFFLINE_WRITE_BLOCKS_PER_TICK.get());
        long micros = (long) VRConfig.COMMON.OFFLINE_WRITE_BUDGET_MICROS.get();
        long deadline = micros > 0 ? System.nanoTime() + micros * 1000L : Long.MAX_VALUE;
        int written = 0;

        while (budget > 0 && !QUEUE.isEmpty()) {
            Job job = QUEUE.peek();
            // The first step of a tick ignores the deadline, so one expensive entry cannot
            // starve the queue behind it.
            int did = job.step(level, budget, written == 0 ? Long.MAX_VALUE : deadline);
            budget -= did;
            written += did;
            if (job.done()) {
                QUEUE.poll();
                job.spawnScannedEntities(level);
            } else if (did == 0) {
                break; // no progress this tick
            }
            if (System.nanoTime() > deadline) break;
        }
    }

    /** Finish everything in the queue right now. */
    public static void flush(ServerLevel level) {
        if (level == null) return;
        while (!QUEUE.isEmpty()) {
            Job job = QUEUE.poll();
            while (!job.done()) job.step(level, Integer.MAX_VALUE, Long.MAX_VALUE);
            job.spawnScannedEntities(level);
        }
    }

    public static void reset() { QUEUE.clear(); }
}
