/*
 * Saves and restores the static VillageBuilderManager registries. BUILDERS holds each village
 * centre's builder UUID and death tick. WORKER_JOBS and AUX_JOBS share one job layout, written by
 * writeJobs and read by readJobs. Unlike most sibling save classes, get opens the storage of the
 * level it is given, not the overworld. Loading clears each registry before filling it, so the
 * save replaces what is in memory, while saving writes whatever the registries hold at that
 * moment.
 */
package com.example.villagerecruits.data;

import com.example.villagerecruits.structures.workers.VillageBuilderManager;
import com.example.villagerecruits.structures.workers.VillageBuilderManager.BuilderRecord;
import com.example.villagerecruits.structures.workers.VillageBuilderManager.WorkerJob;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persists the {@link VillageBuilderManager} registries: each village's builder record and the
 * main and assistant work jobs with the materials still owed to them.
 */
public class VillageBuilderSaveData extends SavedData {
    private static final String DATA_NAME = "village_builders";

    public static VillageBuilderSaveData get(ServerLevel level) {
        return level.m_8895_().m_164861_(VillageBuilderSaveData::load,
                VillageBuilderSaveData::new, DATA_NAME);
    }

    public static VillageBuilderSaveData load(CompoundTag tag) {
        // The registries are static: the saved data replaces whatever is still in memory.
        VillageBuilderManager.BUILDERS.clear();
        ListTag builders = tag.m_128437_("Builders", 10);
        for (int i = 0; i < builders.size(); i++) {
            CompoundTag t = builders.m_128728_(i);
            // Centres are stored as packed longs and unpacked into BlockPos keys. A record saved
            // without a Builder UUID loads with a null builder but keeps its DeadSince time.
            VillageBuilderManager.BUILDERS.put(BlockPos.m_122022_(t.m_128454_("Center")),
                    new BuilderRecord(t.m_128403_("Builder") ? t.m_128342_("Builder") : null,
                            t.m_128454_("DeadSince")));
        }
        // Main and assistant jobs go through the same reader, each into its own map.
        readJobs(tag.m_128437_("Jobs", 10), VillageBuilderManager.WORKER_JOBS);
        readJobs(tag.m_128437_("AuxJobs", 10), VillageBuilderManager.AUX_JOBS);
        return new VillageBuilderSaveData();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag builders = new ListTag();
        for (Map.Entry<BlockPos, BuilderRecord> e : VillageBuilderManager.BUILDERS.entrySet()) {
            // Entries with a null key or record are skipped, since the packed centre is needed to
            // write one.
            if (e.getKey() == null || e.getValue() == null) continue;
            CompoundTag t = new CompoundTag();
            t.m_128356_("Center", e.getKey().m_121878_());
            if (e.getValue().builderId != null) t.m_128362_("Builder", e.getValue().builderId);
            t.m_128356_("DeadSince", e.getValue().deadSinceTick);
            builders.add(t);
        }
        tag.m_128365_("Builders", builders);
        tag.m_128365_("Jobs", writeJobs(VillageBuilderManager.WORKER_JOBS));
        tag.m_128365_("AuxJobs", writeJobs(VillageBuilderManager.AUX_JOBS));
        return tag;
    }

    private static ListTag writeJobs(Map<BlockPos, WorkerJob> jobs) {
        ListTag list = new ListTag();
        for (Map.Entry<BlockPos, WorkerJob> e : jobs.entrySet()) {
            WorkerJob j = e.getValue();
            if (e.getKey() == null || j == null) continue;
            CompoundTag t = new CompoundTag();
            t.m_128356_("Center", e.getKey().m_121878_());
            // Optional fields are written only when set. readJobs checks the same keys, so a field
            // that was null is simply absent and is not set on load.
            if (j.buildAreaId != null) t.m_128362_("Area", j.buildAreaId);
            if (j.builderId != null) t.m_128362_("Builder", j.builderId);
            ListTag pending = new ListTag();
            for (ItemStack stack : j.pending) {
                // Null or empty stacks are dropped, so the saved pending list holds only real
                // materials still owed.
                if (stack != null && !stack.m_41619_()) pending.add(stack.m_41739_(new CompoundTag()));
            }
            t.m_128365_("Pending", pending);
            t.m_128405_("ProjectBlocks", j.projectBlocks);
            if (j.productionSubtype != null) t.m_128359_("Subtype", j.productionSubtype);
            if (j.cleanupOrigin != null) t.m_128356_("CleanupOrigin", j.cleanupOrigin.m_121878_());
            if (j.cleanupNbt != null) t.m_128365_("CleanupNbt", j.cleanupNbt);
            // The facing is stored as an int and rebuilt from that int in readJobs.
            if (j.cleanupFacing != null) t.m_128405_("CleanupFacing", j.cleanupFacing.m_122416_());
            t.m_128379_("Teleported", j.teleportedToArea);
            t.m_128405_("LastRemaining", j.lastRemaining);
            t.m_128356_("LastProgress", j.lastProgressTick);
            t.m_128405_("StallStage", j.stallStage);
            t.m_128356_("OfflineSince", j.offlineSinceTick);
            t.m_128379_("QueueRearmed", j.queueRearmed);
            if (j.structureKey != null) t.m_128359_("Structure", j.structureKey);
            if (j.slotPos != null) t.m_128356_("Slot", j.slotPos.m_121878_());
            t.m_128405_("Rotation", j.rotationDeg);
            t.m_128405_("FloorY", j.floorY);
            t.m_128379_("Aux", j.aux);
            list.add(t);
        }
        return list;
    }

    private static void readJobs(ListTag list, Map<BlockPos, WorkerJob> into) {
        // Clearing first makes the save the whole content of this map. A job held in memory but
        // absent from the save is dropped.
        into.clear();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            List<ItemStack> pending = new ArrayList<>();
            ListTag items = t.m_128437_("Pending", 10);
            for (int k = 0; k < items.size(); k++) {
                ItemStack stack = ItemStack.m_41712_(items.m_128728_(k));
                // Stacks that load as empty are left out, matching writeJobs, which never writes
                // one.
                if (!stack.m_41619_()) pending.add(stack);
            }
            // Only the area UUID and the pending materials go to the constructor. Every other
            // field is set afterwards, and an optional field whose key is absent keeps the value
            // the constructor gave it.
            WorkerJob j = new WorkerJob(t.m_128403_("Area") ? t.m_128342_("Area") : null, pending);
            if (t.m_128403_("Builder")) j.builderId = t.m_128342_("Builder");
            j.projectBlocks = t.m_128451_("ProjectBlocks");
            if (t.m_128441_("Subtype")) j.productionSubtype = t.m_128461_("Subtype");
            if (t.m_128441_("CleanupOrigin")) j.cleanupOrigin = BlockPos.m_122022_(t.m_128454_("CleanupOrigin"));
            if (t.m_128441_("CleanupNbt")) j.cleanupNbt = t.m_128469_("CleanupNbt");
            if (t.m_128441_("CleanupFacing")) j.cleanupFacing = Direction.m_122407_(t.m_128451_("CleanupFacing"));
            j.teleportedToArea = t.m_128471_("Teleported");
            j.lastRemaining = t.m_128451_("LastRemaining");
            j.lastProgressTick = t.m_128454_("LastProgress");
            j.stallStage = t.m_128451_("StallStage");
            j.offlineSinceTick = t.m_128454_("OfflineSince");
            j.queueRearmed = t.m_128471_("QueueRearmed");
            if (t.m_128441_("Structure")) j.structureKey = t.m_128461_("Structure");
            if (t.m_128441_("Slot")) j.slotPos = BlockPos.m_122022_(t.m_128454_("Slot"));
            j.rotationDeg = t.m_128451_("Rotation");
            j.floorY = t.m_128451_("FloorY");
            j.aux = t.m_128471_("Aux");
            // Jobs are keyed by their unpacked centre, so two entries with the same Center leave
            // only the later one in the map.
            into.put(BlockPos.m_122022_(t.m_128454_("Center")), j);
        }
    }
}
