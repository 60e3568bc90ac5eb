package com.example.villagerecruits.events;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.PopulationCap;
import com.example.villagerecruits.economy.VillageSpecialization;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.util.VRSpawn;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Occasionally spawns baby villagers near Recruits village centers.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public class VillageBabySpawner {

    // Radius around each center used for population counting and the free-bed search.
    private static final int CHECK_RADIUS = 112;

    // Cap used when no faction is known.
    private static final int DEFAULT_MAX_POPULATION = 75;

    // How many queued baby villagers to spawn per server tick.
    private static final int MAX_BABIES_PER_TICK = 1;

    private static int tickCounter = 0;

    // Queue shared by all factions.
    private static final Queue<SpawnTask> GLOBAL_QUEUE = new ArrayDeque<>();

    private static class SpawnTask {
        public final String factionId;
        public final BlockPos center;
        public final int remaining;

        public SpawnTask(String factionId, BlockPos center, int remaining) {
            this.factionId = factionId;
            this.center = center;
            this.remaining = remaining;
        }
    }

    private static final int SPOT_ATTEMPTS = 10;
    private static final int SPOT_DOWN = 8;
    private static final int SPOT_UP = 3;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        final ServerLevel level = event.getServer().m_129783_();
        if (level == null) return;

        if (!VRConfig.COMMON.BABY_SPAWN_ENABLED.get()) {
            if (!GLOBAL_QUEUE.isEmpty()) GLOBAL_QUEUE.clear();
            return;
        }

        tickCounter++;

        // PHASE 1 (rare): once every babySpawnIntervalTicks, queue up to babySpawnPerCycle
        // babies for each village center. No world entity yet.
        if (tickCounter >= VRConfig.COMMON.BABY_SPAWN_INTERVAL_TICKS.get()) {
            tickCounter = 0;
            refillQueue(level);
        }

        // PHASE 2 (every tick): spawn one queued baby so they drip into the world instead of
        // all appearing the same moment the queue fills.
        int babiesSpawned = 0;
        while (!GLOBAL_QUEUE.isEmpty() && babiesSpawned < MAX_BABIES_PER_TICK) {
            SpawnTask task = GLOBAL_QUEUE.poll();
            if (task == null) break;

            spawnOneBaby(level, task.center);
            babiesSpawned++;

            if (task.remaining > 1) {
                GLOBAL_QUEUE.add(new SpawnTask(task.factionId, task.center, task.remaining - 1));
            }
        }
    }

    private static void refillQueue(ServerLevel level) {
        // Drop factions left without villagers before planning births.
        VillageFactionManager.cleanupEmptyFactions(level);
        int perCycle = VRConfig.COMMON.BABY_SPAWN_PER_CYCLE.get();

        for (VillageFaction faction : VillageFactionManager.getAllFactions()) {
            if (faction == null || faction.id == null) continue;

            // Every center of the faction is planned separately; inactive ones are skipped below.
            List<BlockPos> centers = VillageClaimIntegration.getCentersForFaction(level, faction.id);
            if (centers == null || centers.isEmpty()) continue;

            for (BlockPos center : centers) {
                if (center == null || !level.m_143340_(center)) continue;
                int queued = plannedBabies(level, faction, center, perCycle);
                if (queued > 0) GLOBAL_QUEUE.add(new SpawnTask(faction.id, center, queued));
            }
        }
    }

    private static int plannedBabies(ServerLevel level, VillageFaction faction,
                                     BlockPos center, int perCycle) {
        perCycle = VillageSpecialization.populationGrowth(level, faction, center, perCycle);
        AABB box = boxAround(level, center);

        List<Villager> villagers = level.m_6443_(Villager.class, box, v -> v != null && v.m_6084_());
        int villagersTotal = villagers.size();

        List<AbstractRecruitEntity> recruits = level.m_6443_(AbstractRecruitEntity.class, box, r -> r != null && r.m_6084_());
        int recruitsTotal = recruits.size();

        // Villagers and recruits share one population cap.
        int room = maxPopulation(faction, center) - (villagersTotal + recruitsTotal);
        if (room <= 0) return 0;
        int freeBeds = freeBeds(level, center);
        if (freeBeds <= 0) return 0;
        // Never more than the cap or the free beds allow.
        return Math.max(0, Math.min(perCycle, Math.min(room, freeBeds)));
    }

    /** Population ceiling: the faction's cap, or the static fallback without a faction. */
    private static int maxPopulation(VillageFaction faction, BlockPos center) {
        return faction != null ? PopulationCap.effectiveCap(faction, center) : DEFAULT_MAX_POPULATION;
    }

    /** Vanilla HOME POIs with room around the center. */
    private static int freeBeds(ServerLevel level, BlockPos center) {
        try {
            return (int) level.m_8904_().m_27121_(holder -> holder.m_203565_(PoiTypes.f_218060_), center,
                    CHECK_RADIUS, PoiManager.Occupancy.HAS_SPACE);
        } catch (Throwable ignored) {
            return 0; // if the POI service can't be read, stay conservative
        }
    }

    private static AABB boxAround(ServerLevel level, BlockPos center) {
        int surfaceY = level.m_6924_(Heightmap.Types.WORLD_SURFACE, center.m_123341_(), center.m_123343_());
        Vec3 c = new Vec3(center.m_123341_() + 0.5, surfaceY + 0.5, center.m_123343_() + 0.5);
        return AABB.m_82333_(c).m_82400_(CHECK_RADIUS);
    }

    /**
     * Spawn exactly one baby villager entity on a standable spot near the given center, finalized
     * like a bred villager, without a profession and with its biome's villager type.
     */
    private static void spawnOneBaby(ServerLevel level, BlockPos center) {
        BlockPos spot = spotNear(level, center);
        if (spot == null) return;

        Villager baby = new Villager(EntityType.f_20492_, level);

        // Place on the chosen spot with a random facing.
        baby.m_7678_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5,
                level.f_46441_.m_188501_() * 360f, 0f);

        // Finalize the spawn as for a bred villager.
        ForgeEventFactory.onFinalizeSpawn(baby, level, level.m_6436_(spot), MobSpawnType.BREEDING, null, null);
        baby.m_34375_(baby.m_7141_()
                .m_35565_(VillagerProfession.f_35585_)
                .m_35567_(VillagerType.m_204073_(level.m_204166_(spot))));
        baby.m_146762_(-24000);
        level.m_7967_(baby);
    }

    private static BlockPos spotNear(ServerLevel level, BlockPos center) {
        for (int attempt = 0; attempt < SPOT_ATTEMPTS; attempt++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
            double radius = 4.0 + level.f_46441_.m_188500_() * 8.0;
            int tx = center.m_123341_() + (int) Math.round(Math.cos(angle) * radius);
            int tz = center.m_123343_() + (int) Math.round(Math.sin(angle) * radius);

            for (int dy = 0; dy <= SPOT_DOWN; dy++) {
                BlockPos feet = new BlockPos(tx, center.m_123342_() - dy, tz);
                if (VRSpawn.isStandable(level, feet)) return feet;
            }
            for (int dy = 1; dy <= SPOT_UP; dy++) {
                BlockPos feet = new BlockPos(tx, center.m_123342_() + dy, tz);
                if (VRSpawn.isStandable(level, feet)) return feet;
            }
        }
        return null;
    }
}
