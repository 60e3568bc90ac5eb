/*
 * Releases entity chunk tickets registered under the "recruits" id when
 * DISABLE_VILLAGE_CHUNK_LOADING is on. A callback registered at common setup sees each owner's
 * saved tickets for the qualifying level. It drops the tickets of village group members, and it
 * either drops the rest or copies them into PENDING. The nested Sweeper then works through PENDING
 * on end-of-tick server events, first after a delay and then at a fixed period, keeping owners
 * that resolve to live entities with a real owner and releasing the others. validateTickets resets
 * the shared static fields and the sweeper consumes them.
 */
package com.example.villagerecruits.world;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.VillageGroupSaveData;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.mojang.datafixers.util.Pair;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * Cleans up Recruits' entity chunk-loading tickets in the overworld when
 * {@code disableVillageChunkLoading} is on.
 *
 * At load, tickets owned by village group members are removed right away. Other owners are
 * either released immediately ({@code purgeOrphanTicketsAtLoad}) or queued; a periodic sweep
 * then keeps the tickets of recruits that have a real owner (or of any other live entity) and
 * releases the rest once their chunks have loaded entities, or after a fixed number of passes.
 */
@Mod.EventBusSubscriber(modid = "village_recruits", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class RecruitsStaleTicketPurge {

    /**
     * Keyed by ticket owner. The pair holds this class's own copies of the packed chunk keys: the
     * first set is released as non-ticking, the second as ticking. Entries leave only when the
     * sweeper decides them or on level unload.
     */
    private static final Map<UUID, Pair<LongSet, LongSet>> PENDING = new HashMap<>();
    /**
     * Counts down once per qualifying tick while work is pending. Starting at 100, the first pass
     * runs on the hundredth tick, and later passes run every 200 ticks.
     */
    private static int sweepCooldown;
    /**
     * With these constants, the tenth pass falls 1900 qualifying ticks after load, and unready
     * owners are released at that pass.
     */
    private static int sweepPasses;

    private static final int FIRST_SWEEP_DELAY_TICKS = 100;
    private static final int SWEEP_PERIOD_TICKS = 200;
    // After this many sweep passes, pending owners are released even if their chunks aren't ready.
    private static final int MAX_SWEEP_PASSES = 10;

    private RecruitsStaleTicketPurge() {}

    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        // Forge calls validateTickets with a level's saved "recruits" tickets when that level
        // loads.
        event.enqueueWork(() -> ForgeChunkManager.setForcedChunkLoadingCallback("recruits",
                RecruitsStaleTicketPurge::validateTickets));
    }

    private static void validateTickets(ServerLevel level, ForgeChunkManager.TicketHelper helper) {
        if (!VRConfig.COMMON.DISABLE_VILLAGE_CHUNK_LOADING.get()) return;
        if (!level.m_46472_().equals(ServerLevel.f_46428_)) return;
        // Each qualifying load restarts the queue, the countdown and the pass count, so owners
        // from an earlier load never mix with the new ones.
        PENDING.clear();
        sweepCooldown = FIRST_SWEEP_DELAY_TICKS;
        sweepPasses = 0;
        boolean releaseAllAtLoad = VRConfig.COMMON.PURGE_ORPHAN_TICKETS_AT_LOAD.get();

        Set<UUID> villageMembers = new HashSet<>();
        // Leaders count as members even when they are absent from the member list.
        for (VillageNPCGroupManager.NPCGroup group : VillageGroupSaveData.get(level).groups.values()) {
            villageMembers.addAll(group.members);
            if (group.leader != null) villageMembers.add(group.leader);
        }

        int purged = 0;
        int purgedAtLoad = 0;
        // Each owner takes exactly one of three paths: removed as a village member, removed
        // because the load-time purge is on, or queued.
        for (Map.Entry<UUID, Pair<LongSet, LongSet>> e : helper.getEntityTickets().entrySet()) {
            UUID owner = e.getKey();
            if (villageMembers.contains(owner)) {
                helper.removeAllTickets(owner);
                purged++;
                continue;
            }
            if (releaseAllAtLoad) {
                helper.removeAllTickets(owner);
                purgedAtLoad++;
                continue;
            }
            // Defer the owner check until the entities around the ticket have loaded.
            PENDING.put(owner, Pair.of(
                    new LongOpenHashSet(e.getValue().getFirst()),
                    new LongOpenHashSet(e.getValue().getSecond())));
        }
        if (purged > 0) {
            System.out.println("[VillageRecruits] Purged stale recruits chunk-loading"
                    + " tickets of " + purged + " village-owned entities"
                    + " (disableVillageChunkLoading).");
        }
        if (purgedAtLoad > 0) {
            System.out.println("[VillageRecruits] Released " + purgedAtLoad
                    + " non-group recruits chunk ticket(s) immediately at load (purgeOrphanTicketsAtLoad)"
                    + " - avoids the startup spike; player companions re-create their ticket on next move.");
        }
        if (!PENDING.isEmpty()) {
            System.out.println("[VillageRecruits] " + PENDING.size() + " recruits entity"
                    + " chunk ticket owner(s) not in any village group - deferring"
                    + " owner check to the post-load sweep (player companions are kept,"
                    + " orphans released).");
        }
    }

    /** Releases both the non-ticking (first) and ticking (second) tickets of the owner. */
    private static void releaseAll(ServerLevel level, UUID owner, Pair<LongSet, LongSet> tickets) {
        // False as the add flag removes the ticket. The final flag must match the ticket's kind,
        // so each set is released with its own value.
        for (long key : tickets.getFirst()) {
            ForgeChunkManager.forceChunk(level, "recruits", owner,
                ChunkPos.m_45592_(key), ChunkPos.m_45602_(key), false, false);
        }
        for (long key : tickets.getSecond()) {
            ForgeChunkManager.forceChunk(level, "recruits", owner,
                ChunkPos.m_45592_(key), ChunkPos.m_45602_(key), false, true);
        }
    }

    /** True once entities are loaded in every chunk the owner holds a ticket for. */
    private static boolean allTicketChunksEntityReady(ServerLevel level, Pair<LongSet, LongSet> tickets) {
        // Every key in both sets must pass the level check. An owner with no keys counts as ready
        // at once.
        for (long key : tickets.getFirst()) {
            if (!level.m_143319_(key)) return false;
        }
        for (long key : tickets.getSecond()) {
            if (!level.m_143319_(key)) return false;
        }
        return true;
    }

    @Mod.EventBusSubscriber(modid = "village_recruits", bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class Sweeper {

        private Sweeper() {}

        @SubscribeEvent
        public static void onLevelTick(TickEvent.LevelTickEvent event) {
            // An empty PENDING returns before the cooldown is touched, so the countdown freezes
            // between loads.
            if (event.phase != TickEvent.Phase.END || event.side.isClient()) return;
            if (PENDING.isEmpty()) return;
            if (!(event.level instanceof ServerLevel level)) return;
            if (!level.m_46472_().equals(ServerLevel.f_46428_)) return;
            if (--sweepCooldown > 0) return;
            // The pass is counted before any entry is examined, so the limit check below already
            // includes this pass.
            sweepCooldown = SWEEP_PERIOD_TICKS;
            sweepPasses++;

            int released = 0;
            int kept = 0;
            Iterator<Map.Entry<UUID, Pair<LongSet, LongSet>>> it = PENDING.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Pair<LongSet, LongSet>> entry = it.next();
                UUID uuid = entry.getKey();
                Entity entity = level.m_8791_(uuid);
                if (entity instanceof AbstractRecruitEntity recruit) {
                    // Keep tickets of recruits with a real owner; release ownerless or village-faction ones.
                    UUID recruitOwner = recruit.getOwnerUUID();
                    // Recruits owned by VillageFactionManager.FAKE_OWNER are treated like
                    // ownerless ones and released.
                    if (recruitOwner != null && !recruitOwner.equals(VillageFactionManager.FAKE_OWNER)) {
                        kept++;
                    } else {
                        releaseAll(level, uuid, entry.getValue());
                        released++;
                    }
                    // A recruit found by UUID is decided in this pass either way, so it leaves
                    // PENDING.
                    it.remove();
                    continue;
                }
                // A live entity that is not a recruit keeps its tickets untouched.
                if (entity != null) {
                    kept++;
                    it.remove();
                    continue;
                }
                // Owner not found: wait until its chunks have loaded entities, up to the pass limit.
                if (!allTicketChunksEntityReady(level, entry.getValue()) && sweepPasses < MAX_SWEEP_PASSES) {
                    continue;
                }
                releaseAll(level, uuid, entry.getValue());
                released++;
                it.remove();
            }
            if (released > 0 || kept > 0) {
                System.out.println("[VillageRecruits] Stale-ticket sweep pass " + sweepPasses
                        + ": released orphan recruits chunk tickets of " + released
                        + " owner(s), kept " + kept + " legitimate companion ticket(s), "
                        + PENDING.size() + " still pending.");
            }
        }

        @SubscribeEvent
        public static void onLevelUnload(LevelEvent.Unload event) {
            if (event.getLevel() instanceof ServerLevel level && level.m_46472_().equals(ServerLevel.f_46428_)) {
                // Only the queue is cleared here. The next validateTickets run resets the cooldown
                // and the pass count.
                PENDING.clear();
            }
        }
    }
}
