/*
 * Tears down a destroyed village in two phases. startDemolition at once wipes all stored state
 * tied to the center's chunk, then queues a persisted VillageDemolitionData job that tick works
 * off a bounded number of block columns at a time. A job first clears protected marker blocks
 * around the center, then walks its boxes column by column, discarding village work entities when
 * it enters each chunk and removing non-natural blocks. Unloaded chunks stall a step until
 * STALL_LIMIT is reached, after which that step is skipped. demolishWorks queues a partial job for
 * given boxes without wiping state, and reservedCenters lists the full jobs still pending.
 */
package com.example.villagerecruits.structures;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.CommanderSaveData;
import com.example.villagerecruits.data.TerrainSnapshotSaveData;
import com.example.villagerecruits.data.VillageCenterOwnershipData;
import com.example.villagerecruits.data.VillageDemolitionData;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.economy.merchant.VillageMerchantManager;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.fog.FogData;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;
import com.example.villagerecruits.structures.production.VillageProductionManager;
import com.example.villagerecruits.structures.workers.VillageBuilderManager;
import com.example.villagerecruits.util.VillageWorkAreas;
import com.example.villagerecruits.world.VillageChunkLoader;
import com.example.villagerecruits.world.VillageTerrainScan;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.VillagerNobleEntity;
import com.talhanation.workers.entities.AbstractWorkerEntity;
import com.talhanation.workers.entities.BuilderEntity;
import com.talhanation.workers.entities.MerchantEntity;
import com.talhanation.workers.entities.workarea.AbstractWorkAreaEntity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;

public final class VillageDemolitionManager {
    private VillageDemolitionManager() {}

    /**
     * 200 ticks, renewed on every tick the job is processed, so the hold is refreshed for as long
     * as the job runs.
     */
    private static final long HOLD_TICKS = 20L * 10L;
    /**
     * Consecutive failed attempts allowed before a step is skipped; process returns after each
     * failure, so this means about 100 ticks per stuck step.
     */
    private static final int STALL_LIMIT = 100;
    /**
     * Markers are searched in a 7 by 7 block square of columns (center ±3) over the full build
     * height.
     */
    private static final int CENTER_MARKER_RADIUS = 3;

    public static void startDemolition(ServerLevel level, BlockPos center, String factionId) {
        if (level == null || center == null) return;

        // Jobs are stored on the m_129783_ level whatever level was passed in, so tick must be
        // called with that level for them to run.
        ServerLevel world = level.m_7654_().m_129783_();
        if (world == null) world = level;

        VillageDemolitionData data = VillageDemolitionData.get(world);
        int cx = center.m_123341_(), cz = center.m_123343_();

        // A second full demolition whose center falls in the same chunk is ignored before anything
        // is wiped. Example: centers x=100 and x=110 both give chunk 6 (100>>4 = 110>>4 = 6).
        // Partial jobs never block.
        for (VillageDemolitionData.Job j : data.jobs) {
            if (j.partial) continue;
            if ((j.cx >> 4) == (cx >> 4) && (j.cz >> 4) == (cz >> 4)) return;
        }

        // Boxes are taken before the state wipe below.
        List<int[]> boxes = VillageFireProtection.worksBoxesForCenter(world, center);

        // State is wiped even when demolition is disabled or there are no boxes; only block
        // removal depends on those.
        wipeVillageState(world, center, factionId);

        // In this branch markers are cleared once with no job to retry, so columns in unloaded
        // chunks keep their markers.
        if (!VRConfig.COMMON.DEMOLITION_ENABLED.get() || boxes.isEmpty()) {
            clearCenterMarkers(world, cx, cz);
            return;
        }

        VillageDemolitionData.Job job = new VillageDemolitionData.Job(cx, cz, factionId, boxes);
        // True only if all 49 marker columns were loaded; otherwise process retries the markers
        // before touching the boxes.
        job.centerCleared = clearCenterMarkers(world, cx, cz);
        data.jobs.add(job);
        data.m_77762_();

        if (VillageFactionManager.DEBUG) {
            System.out.println("[VR DEBUG] Smantellamento avviato per centro chunk [" + (cx >> 4)
                    + "," + (cz >> 4) + "] (" + boxes.size() + " scatole, fazione " + factionId + ")");
        }
    }

    /**
     * Returns false when nothing was queued: missing input, empty boxes or demolition disabled.
     * The box list is copied into a new list, but the int arrays inside are shared with the
     * caller.
     */
    public static boolean demolishWorks(ServerLevel level, BlockPos center, String factionId,
                                        List<int[]> boxes) {
        if (level == null || center == null || boxes == null || boxes.isEmpty()) return false;
        if (!VRConfig.COMMON.DEMOLITION_ENABLED.get()) return false;

        ServerLevel world = level.m_7654_().m_129783_();
        if (world == null) world = level;

        VillageDemolitionData data = VillageDemolitionData.get(world);
        VillageDemolitionData.Job job = new VillageDemolitionData.Job(
                center.m_123341_(), center.m_123343_(), factionId, new ArrayList<>(boxes));
        // Partial jobs skip the marker step, don't block startDemolition's chunk check and are
        // left out of reservedCenters.
        job.centerCleared = true;
        job.partial = true;
        data.jobs.add(job);
        data.m_77762_();
        return true;
    }

    /**
     * Matches centres by chunk, not exact position, so any centre anywhere in the same 16 by 16
     * chunk counts as this village.
     */
    private static void wipeVillageState(ServerLevel level, BlockPos center, String factionId) {
        final int ccx = center.m_123341_() >> 4;
        final int ccz = center.m_123343_() >> 4;
        final long centerKey = VillageFaction.centerKey(center);

        // resolve the faction first so we can clear the garrison below
        VillageFaction faction = factionId != null ? VillageFactionManager.getFaction(factionId) : null;

        boolean removedAny = false;

        // Every faction is checked, not only factionId, so a centre in this chunk belonging to
        // another faction is also dropped.
        synchronized (VillageFactionManager.FACTION_LOCK) {
            for (VillageFaction f : VillageFactionManager.getAllFactions()) {
                if (f == null) continue;

                boolean removedCapital = false;
                if (f.center != null && (f.center.m_123341_() >> 4) == ccx && (f.center.m_123343_() >> 4) == ccz) {
                    f.center = null;
                    removedCapital = true;
                    removedAny = true;
                }
                if (f.additionalCenters != null) {
                    removedAny |= f.additionalCenters.removeIf(c ->
                            c != null && (c.m_123341_() >> 4) == ccx && (c.m_123343_() >> 4) == ccz);
                }
                // capital destroyed but other centres remain: promote the first surviving one
                if (removedCapital && f.additionalCenters != null && !f.additionalCenters.isEmpty()) {
                    // Example: capital removed with additionalCenters [A, B] leaves center A, list
                    // [B] and centerLocked true. With no extra centres the center stays null.
                    f.center = f.additionalCenters.remove(0);
                    f.centerLocked = true;
                    removedAny = true;
                }
            }
        }

        if (removedAny) {
            // Saving is flagged only if a centre was actually removed; each later step is wrapped
            // on its own so one failure doesn't stop the rest.
            try { VillageFactionSaveData.get(level).m_77762_(); } catch (Throwable ignored) {}
        }

        // Disband this village's garrison squad.
        try { dissolveGarrison(level, center, factionId, faction); } catch (Throwable ignored) {}

        // Discard the nobles around this village.
        try { discardNoblesNear(level, center); } catch (Throwable ignored) {}

        try {
            VillageCenterOwnershipData own = VillageCenterOwnershipData.get(level);
            // removeIf on the keySet view removes the matching map entries directly; the data is
            // flagged only when something was removed.
            boolean changed = own.getAll().keySet().removeIf(c ->
                    c != null && (c.m_123341_() >> 4) == ccx && (c.m_123343_() >> 4) == ccz);
            if (changed) own.m_77762_();
        } catch (Throwable ignored) {}

        // Scheduled or in-progress road work keyed by this center is cancelled so it doesn't build
        // into the wiped village.
        try { RoadGenScheduler.cancelFor(center); } catch (Throwable ignored) {}
        try { RoadScheduler.cancelFor(center); } catch (Throwable ignored) {}
        try { RoadPlacer.cancelFor(center); } catch (Throwable ignored) {}
        try { VillageBuilderManager.removeCenter(level, center); } catch (Throwable ignored) {}
        try { CityPlanManager.remove(level, center); } catch (Throwable ignored) {}
        try { TowerFootprint.remove(center); } catch (Throwable ignored) {}

        try {
            VillageTerrainScan.forget(center);
            // The snapshot data is flagged after forget so the removal is saved.
            TerrainSnapshotSaveData.get(level).m_77762_();
        } catch (Throwable ignored) {}
        try { FogData.forgetCenter(level, centerKey); } catch (Throwable ignored) {}
        try { VillageMerchantManager
                .removeCenter(level, center, factionId); } catch (Throwable ignored) {}
        try { CommanderSaveData.removeCenter(level, centerKey); } catch (Throwable ignored) {}
        try { VillageProductionManager
                .removeSitesInChunk(level, center); } catch (Throwable ignored) {}

        // Runs last, so it sees the factions after all removals above, including capitals set to
        // null.
        try { VillageFactionManager.cleanupEmptyFactions(level); } catch (Throwable ignored) {}
    }

    /**
     * Removes the garrison squad belonging to this village when it is destroyed.
     *  - AI village: the soldiers are discarded and removed from the faction recruit set.
     *  - Player village: the soldiers belong to the player, so only their village goals are removed.
     * The group itself is removed afterwards.
     */
    private static void dissolveGarrison(ServerLevel level, BlockPos center, String factionId, VillageFaction faction) {
        // Only a group of this faction within 96 blocks of the center is dissolved; no faction id
        // or no group means nothing happens.
        if (factionId == null) return;
        VillageNPCGroupManager.NPCGroup group = VillageNPCGroupManager.findVillageGroupNear(level, factionId, center, 96.0D);
        if (group == null) return;

        boolean aiVillage = VillageFactionManager.isAiVillageFaction(factionId);
        // Removal uses the group's own patrol centre when it has one, since that may differ from
        // the demolished center.
        BlockPos groupCenter = group.patrolCenter != null ? group.patrolCenter : center;

        // Iterates over a copy so the member set can change while members are discarded.
        for (UUID id : new ArrayList<>(group.members)) {
            Entity e = level.m_8791_(id);
            if (aiVillage) {
                if (e instanceof AbstractRecruitEntity r) {
                    try { r.m_146870_(); } catch (Throwable ignored) {}
                }
                // In AI villages the id leaves faction.recruits even when no recruit entity is
                // found for it.
                if (faction != null) faction.recruits.remove(id);
            } else if (e instanceof AbstractRecruitEntity r) {
                try { VillageNPCGroupManager.removeVillageGoals(r); } catch (Throwable ignored) {}
            }
        }
        VillageNPCGroupManager.removeGroup(level, factionId, groupCenter);
    }

    /** Discards the {@code VillagerNobleEntity} instances near the centre. */
    private static void discardNoblesNear(ServerLevel level, BlockPos center) {
        // Searches a box around the center grown by 128, 48 and 128 blocks; nobles in it are
        // discarded whoever they belong to.
        AABB area = new AABB(center).m_82377_(128.0D, 48.0D, 128.0D);
        for (VillagerNobleEntity noble : level.m_45976_(VillagerNobleEntity.class, area)) {
            noble.m_146870_();
        }
    }

    // ---------------------------------------------------------------- tick

    public static void tick(ServerLevel level) {
        // Reads the jobs of the level given, which must be the level startDemolition stored them
        // on.
        VillageDemolitionData data = VillageDemolitionData.get(level);
        if (data.jobs.isEmpty()) return;

        boolean enabled = VRConfig.COMMON.DEMOLITION_ENABLED.get();
        // Each job gets its own budget of columns this tick; a configured value of 0 or less still
        // gives 1.
        int budget = Math.max(1, VRConfig.COMMON.DEMOLITION_COLUMNS_PER_TICK.get());
        boolean dirty = false;

        Iterator<VillageDemolitionData.Job> it = data.jobs.iterator();
        while (it.hasNext()) {
            VillageDemolitionData.Job job = it.next();

            // Demolition disabled: drop the pending job without tearing anything down.
            if (!enabled) {
                // Removal goes through the iterator so the list can shrink during the loop.
                it.remove();
                dirty = true;
                continue;
            }

            // Keep the centre chunk loaded while the job runs.
            VillageChunkLoader.hold(level, new BlockPos(job.cx, 64, job.cz), HOLD_TICKS, "demolition");

            boolean done = process(level, job, budget);
            // Any processed job may have moved its indices or stall count, so the data is flagged
            // whether or not it finished.
            dirty = true;
            if (done) it.remove();
        }

        if (dirty) data.m_77762_();
    }

    private static boolean process(ServerLevel level, VillageDemolitionData.Job job, int budget) {
        // Centre markers first (persisted, survive reboots)
        if (!job.centerCleared) {
            // Three outcomes: all marker columns loaded, so move on; still missing, so count a
            // stall and wait for the next tick; or STALL_LIMIT reached, so give up on the markers
            // and go on to the boxes.
            if (clearCenterMarkers(level, job.cx, job.cz)) {
                job.centerCleared = true;
                job.stall = 0;
            } else if (++job.stall >= STALL_LIMIT) {
                job.centerCleared = true;
                job.stall = 0;
            } else {
                return false;
            }
        }

        int did = 0;
        while (did < budget) {
            if (job.boxIndex >= job.boxes.size()) return true;
            int[] box = job.boxes.get(job.boxIndex);
            // A box is {minX, minY, minZ, maxX, maxY, maxZ} with inclusive bounds, so a box from x
            // 10 to 13 is 4 columns wide.
            int sx = box[3] - box[0] + 1;
            int sz = box[5] - box[2] + 1;
            // Multiplied as long so a very large box can't overflow the column count.
            long cols = (long) sx * sz;
            if (job.colIndex >= cols) {
                job.boxIndex++;
                job.colIndex = 0;
                job.stall = 0;
                continue;
            }

            // Columns run along x first. Example: sx = 4 and colIndex 6 give dx 2 and dz 1, so x =
            // minX + 2 and z = minZ + 1.
            int dx = job.colIndex % sx;
            int dz = job.colIndex / sx;
            int x = box[0] + dx;
            int z = box[2] + dz;

            // A null chunk is treated as not loaded; the column is not forced to load.
            LevelChunk chunk = level.m_7726_().m_7131_(x >> 4, z >> 4);
            if (chunk == null) {
                // Returns without moving colIndex, so the same column is retried next tick; only
                // the 100th failure skips it.
                if (++job.stall < STALL_LIMIT) return false;
                // chunk never loaded: skip this column
                job.stall = 0;
                job.colIndex++;
                continue;
            }
            job.stall = 0;

            // First column of a chunk we enter: clear the work entities inside it
            int chunkMinX = x & ~15;
            // x & ~15 rounds down to the chunk's first block: x = 20 gives 16. The test matches
            // only the first column of the box inside that chunk, so entities are cleared once per
            // box and chunk; if that column is skipped as unloaded, that chunk's clearing is
            // skipped too.
            int chunkMinZ = z & ~15;
            if (x == Math.max(box[0], chunkMinX) && z == Math.max(box[2], chunkMinZ)) {
                clearWorkEntities(level, box, chunkMinX, chunkMinZ, job.factionId);
            }

            // Only the box's own y range is demolished, clamped to the level height in
            // demolishColumn.
            demolishColumn(level, chunk, x, z, box[1], box[4]);
            job.colIndex++;
            did++;
        }
        // Budget used up with columns left; the job resumes from colIndex next tick.
        return false;
    }

    /**
     * Clears entities in the part of the box that lies inside one chunk, from 4 blocks below the
     * box to 4 above, clamped to the level's height limits.
     */
    private static void clearWorkEntities(ServerLevel level, int[] box, int chunkMinX, int chunkMinZ, String factionId) {
        int x0 = Math.max(box[0], chunkMinX), z0 = Math.max(box[2], chunkMinZ);
        int x1 = Math.min(box[3], chunkMinX + 15), z1 = Math.min(box[5], chunkMinZ + 15);
        // The box doesn't overlap this chunk, so there is nothing to clear.
        if (x0 > x1 || z0 > z1) return;

        AABB area = new AABB(x0, Math.max(level.m_141937_(), box[1] - 4), z0,
                x1 + 1, Math.min(level.m_151558_(), box[4] + 5), z1 + 1);

        // Only work areas that VillageWorkAreas marks as village areas are removed.
        for (AbstractWorkAreaEntity workArea : level.m_6443_(AbstractWorkAreaEntity.class, area, VillageWorkAreas::isVillageArea)) {
            workArea.m_146870_();
        }

        // Workers go if they carry the VR_ProductionSite persistent tag, or are builders owned by
        // the faction manager's FAKE_OWNER.
        for (AbstractWorkerEntity worker : level.m_6443_(AbstractWorkerEntity.class, area,
                w -> w.getPersistentData().m_128441_("VR_ProductionSite")
                        || (w instanceof BuilderEntity && VillageFactionManager.FAKE_OWNER.equals(w.getOwnerUUID())))) {
            worker.m_146870_();
        }

        for (MerchantEntity merchant : level.m_6443_(MerchantEntity.class, area,
                m -> VillageMerchantManager.isVillageMerchant(m))) {
            merchant.m_146870_();
        }

        // Nobles in the area are discarded with no owner check.
        for (VillagerNobleEntity noble : level.m_45976_(VillagerNobleEntity.class, area)) {
            noble.m_146870_();
        }
    }

    /**
     * Reads each state from the chunk it was given and removes only what shouldRemove accepts, so
     * natural terrain in the box stays.
     */
    private static void demolishColumn(ServerLevel level, LevelChunk chunk, int x, int z, int y0, int y1) {
        int lo = Math.max(level.m_141937_(), y0);
        // The top bound is m_151558_() - 1 because that value is used as an exclusive limit.
        int hi = Math.min(level.m_151558_() - 1, y1);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = lo; y <= hi; y++) {
            pos.m_122178_(x, y, z);
            BlockState s = chunk.m_8055_(pos);
            if (shouldRemove(s)) clearNoDrop(level, pos.m_7949_(), s);
        }

    }

    /**
     * Removes only RoadProtectedTag blocks. Returns false at once when the center chunk is
     * unloaded; otherwise it clears every loaded column and returns true only if all 49 were
     * loaded. Repeated calls are harmless because cleared blocks become air and no longer match.
     */
    private static boolean clearCenterMarkers(ServerLevel level, int cx, int cz) {
        LevelChunk centerChunk = level.m_7726_().m_7131_(cx >> 4, cz >> 4);
        if (centerChunk == null) return false;

        int minY = level.m_141937_();
        int maxY = level.m_151558_() - 1;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        boolean allLoaded = true;
        for (int dx = -CENTER_MARKER_RADIUS; dx <= CENTER_MARKER_RADIUS; dx++) {
            for (int dz = -CENTER_MARKER_RADIUS; dz <= CENTER_MARKER_RADIUS; dz++) {
                int x = cx + dx;
                int z = cz + dz;
                LevelChunk chunk = level.m_7726_().m_7131_(x >> 4, z >> 4);
                if (chunk == null) {
                    allLoaded = false;
                    continue;
                }
                for (int y = minY; y <= maxY; y++) {
                    pos.m_122178_(x, y, z);
                    BlockState s = chunk.m_8055_(pos);
                    if (!s.m_60795_() && RoadProtectedTag.isProtected(s.m_60734_())) {
                        clearNoDrop(level, pos.m_7949_(), s);
                    }
                }
            }
        }
        return allLoaded;
    }


    /**
     * Checked in order: air is kept; protected blocks, Blocks.f_50079_ and soft blocks are
     * removed; anything else is removed unless RoadNaturalTag counts it as natural or modded.
     */
    private static boolean shouldRemove(BlockState s) {
        if (s.m_60795_()) return false;
        Block b = s.m_60734_();
        if (RoadProtectedTag.isProtected(b)) return true;
        if (b == Blocks.f_50079_) return true;
        if (RoadSoftTag.isSoft(b)) return true;
        return !RoadNaturalTag.isNaturalOrModded(b);
    }

    private static void clearNoDrop(ServerLevel level, BlockPos pos, BlockState s) {
        BlockEntity be = level.m_7702_(pos);
        // A container's inventory is emptied first; a failure there is swallowed so the block is
        // still replaced.
        if (be instanceof Container c) {
            try { c.m_6211_(); } catch (Throwable ignored) {}
        }
        // Replaced with the default state of Blocks.f_50016_ using flags 3 | 32.
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3 | 32);
    }

    /** Centres of the full demolitions that are still in progress. */
    public static List<BlockPos> reservedCenters(ServerLevel level) {
        // Partial jobs are skipped; y is fixed at 64 because jobs store only x and z.
        List<BlockPos> out = new ArrayList<>();
        VillageDemolitionData data = VillageDemolitionData.get(level);
        for (VillageDemolitionData.Job j : data.jobs) {
            if (j.partial) continue;
            out.add(new BlockPos(j.cx, 64, j.cz));
        }
        return out;
    }
}
