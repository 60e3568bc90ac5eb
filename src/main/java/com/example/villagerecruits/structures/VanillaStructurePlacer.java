/*
 * Places a vanilla village house or the mod's barracks at a requested slot in two phases.
 * placeAsync reads the ground, rotation and biome on the calling thread. A single daemon worker
 * then picks a random structure for that biome and computes the template origin. It passes the
 * resulting BuildPlan back to the server executor, which calls BuildStructureScheduler.enqueue.
 * placeTemplate later re-reads the ground, stamps the template and sweeps the surrounding box for
 * jigsaw blocks several times, once at once and the rest on later server executor turns.
 */
package com.example.villagerecruits.structures;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class VanillaStructurePlacer {

    // ------------------------------- Async build pool -------------------------------
    private static ExecutorService buildPool;

    /**
     * Creates the pool lazily and replaces it if shutdown stopped it. It is synchronized so two
     * callers cannot each build one, and its single thread prepares plans one at a time in
     * submission order.
     */
    private static synchronized ExecutorService pool() {
        if (buildPool == null || buildPool.isShutdown()) {
            buildPool = Executors.newFixedThreadPool(1, r -> {
                Thread t = new Thread(r, "village_recruits-structure-build");
                t.setDaemon(true); // don't keep server alive
                return t;
            });
        }
        return buildPool;
    }

    /** Stops the build pool, waiting up to two seconds for running work. */
    public static synchronized void shutdown() {
        // Clears the field before stopping, so a later pool() call starts a fresh pool rather than
        // reusing the one that is shutting down.
        ExecutorService p = buildPool;
        buildPool = null;
        if (p != null) {
            p.shutdown();
            try {
                // Tasks still queued after the wait are dropped by shutdownNow, and the plans they
                // would have produced are never enqueued.
                if (!p.awaitTermination(2, TimeUnit.SECONDS)) p.shutdownNow();
            } catch (InterruptedException e) {
                p.shutdownNow();
                // Restores the interrupt flag so the caller still sees the interruption.
                Thread.currentThread().interrupt();
            }
        }
    }

    // ------------------------------- Build plan carrier -------------------------------
    public static class BuildPlan {
        /**
         * origin is the template's placement corner: computeOrigin derives it from slot, rotation
         * and ground, and placeTemplate later gives it a fresh Y.
         */
        public ResourceLocation chosen;
        public BlockPos origin;
        public Rotation rotation;
        public ServerLevel level;
        public BlockPos slot;         // requested slot
        public BlockPos ground;       // first air block above the ground under the slot
    }

    // ------------------------------- Debug (disabled) -------------------------------
    private static final boolean DEBUG = false;

    private static void dbg(String msg) { /* no-op */ }

    // ------------------------------- Helpers -------------------------------
    private static BlockPos findGround(ServerLevel level, BlockPos pos) {
        // Steps down from pos while the block is air, stopping at a lower bound read from the
        // level, then returns the block above. For example, pos at y=80 over ground at y=63
        // returns y=64; if pos itself is solid, the block above pos is returned.
        BlockPos below = pos;
        while (below.m_123342_() > level.m_141937_() && level.m_8055_(below).m_60795_()) {
            below = below.m_7495_();
        }
        return below.m_7494_(); // sit ON the ground, on top of the first non-air block
    }

    private static String getBiomeKey(ServerLevel level, BlockPos pos) {
        Biome biome = level.m_204166_(pos).m_203334_();
        // Looks the biome up in the level's registry to get the name string that normalizeBiome
        // matches by substring.
        return level.m_9598_().m_175515_(Registries.f_256952_).m_7981_(biome).m_135815_();
    }

    /**
     * Tests run in order and the first match wins, so snowy_taiga contains snow and becomes snowy
     * before the taiga test is reached. Null or unmatched names fall back to plains.
     */
    private static String normalizeBiome(String biome) {
        if (biome == null) return "plains";
        if (biome.contains("desert")) return "desert";
        if (biome.contains("savanna")) return "savanna";
        if (biome.contains("badlands") || biome.contains("mesa")) return "desert";
        if (biome.contains("snow") || biome.contains("frozen") || biome.contains("ice") || biome.contains("grove")) return "snowy";
        if (biome.contains("taiga") || biome.contains("pine") || biome.contains("spruce")) return "taiga";
        return "plains";
    }

    /**
     * The switch covers all four facings, so it needs no default branch.
     */
    private static Rotation getRotation(VillageBuildingManager.FacingDirection facing) {
        return switch (facing) {
            case NORTH -> Rotation.NONE;
            case EAST  -> Rotation.CLOCKWISE_90;
            case SOUTH -> Rotation.CLOCKWISE_180;
            case WEST  -> Rotation.COUNTERCLOCKWISE_90;
        };
    }

    // ------------------------------- Async entry -------------------------------
    /**
     * Heavy NBT/structure work happens in background; final placement is enqueued to the server scheduler.
     */
    public static void placeAsync(ServerLevel level, BlockPos slot, VillageBuildingManager.FacingDirection facing) {
        // Ground and biome are read on the caller's thread before the task is submitted, so the
        // worker makes no block or biome lookups of its own.
        final BlockPos ground = findGround(level, slot);
        final Rotation rot = getRotation(facing);
        final String biome = normalizeBiome(getBiomeKey(level, ground));

        dbg("Async → slot=" + slot + " ground=" + ground + " rot=" + rot + " biome=" + biome);

        pool().submit(() -> {
            // Prepare plan (no world writes here)
            BuildPlan p = new BuildPlan();
            p.level = level;
            p.rotation = rot;
            p.slot = slot;
            p.ground = ground;

            // Choose structure
            List<ResourceLocation> list = new ArrayList<>();
            // Candidates are the biome's houses, then its work houses, with the barracks appended
            // last, and one is drawn uniformly. Plains gives 3 + 2 + 1 = 6, so each has chance
            // 1/6; with no lists at all, the barracks is chosen outright.
            List<ResourceLocation> houses = VanillaStructureLists.HOUSES.get(biome);
            if (houses != null) list.addAll(houses);
            List<ResourceLocation> work = VanillaStructureLists.WORK.get(biome);
            if (work != null) list.addAll(work);
            ResourceLocation barracks = ResourceLocation.fromNamespaceAndPath("village_recruits", "barracks");

            if (list.isEmpty()) {
                p.chosen = barracks;
            } else {
                list.add(barracks);
                p.chosen = list.get(ThreadLocalRandom.current().nextInt(list.size()));
            }
            dbg("Chosen structure: " + p.chosen);

            // Compute origin WITHOUT touching world
            p.origin = computeOrigin(level, p);

            // Enqueue final placement only
            level.m_7654_().execute(() -> BuildStructureScheduler.enqueue(p));
        });
    }

    // ------------------------------- Origin math (no world writes) -------------------------------
    private static BlockPos computeOrigin(ServerLevel level, BuildPlan plan) {
        // Centres the template on the slot: minus half its X and Z size is rotated by the plan's
        // rotation, added to the slot, and Y is taken from ground. A 9-wide, 7-deep template
        // facing NORTH gives (-4,0,-3) because integer division truncates, so slot (100,64,200)
        // with ground y=65 yields (96,65,197).
        StructureTemplateManager mgr = level.m_215082_();
        var tpl = mgr.m_230359_(plan.chosen);
        Vec3i size = tpl.m_163801_();

        BlockPos local = new BlockPos(-size.m_123341_() / 2, 0, -size.m_123343_() / 2);
        BlockPos rotatedLocal = StructureTemplate.m_74593_(local, Mirror.NONE, plan.rotation, BlockPos.f_121853_);

        // Align to the ground height found for the slot
        BlockPos finalOrigin = new BlockPos(plan.slot.m_123341_() + rotatedLocal.m_123341_(), plan.ground.m_123342_(), plan.slot.m_123343_() + rotatedLocal.m_123343_());
        dbg("Origin: " + finalOrigin);
        return finalOrigin;
    }

    // ------------------------------- Final placement (server only) -------------------------------
    public static void placeTemplate(ServerLevel level, BuildPlan plan) {
        // Recompute ground live in case terrain changed while queued
        if (plan.slot != null) {
            // Sample the ocean-floor heightmap at the slot
            int oceanY = level.m_6924_(Heightmap.Types.OCEAN_FLOOR, plan.slot.m_123341_(), plan.slot.m_123343_());
            // The ocean-floor height at the slot column is the starting point that findGround
            // refines; only the origin's Y is replaced, and X and Z still come from computeOrigin.
            BlockPos sample = new BlockPos(plan.slot.m_123341_(), oceanY, plan.slot.m_123343_());
            BlockPos freshGround = findGround(level, sample);
            plan.origin = new BlockPos(plan.origin.m_123341_(), freshGround.m_123342_(), plan.origin.m_123343_());
        }

        dbg("Place → " + plan.chosen + " @ " + plan.origin + " rot=" + plan.rotation);

        StructureTemplateManager mgr = level.m_215082_();
        var tpl = mgr.m_230359_(plan.chosen);
        StructurePlaceSettings settings = new StructurePlaceSettings()
                .m_74379_(plan.rotation)
                .m_74392_(true);

        tpl.m_230328_(level, plan.origin, plan.origin, settings, level.f_46441_, 2);

        // Multi-pass jigsaw cleanup
        Vec3i size = StructureTemplate.m_74593_(new BlockPos(tpl.m_163801_()), Mirror.NONE, plan.rotation, BlockPos.f_121853_);
        dbg("Size = " + size);

        // The first sweep uses margin 6. Sweeps with margins 8, 10 and then twenty at 12 run on
        // later executor turns, each widening the box, so blocks present on those later turns are
        // removed too.
        removeJigsaw(level, plan.origin, size, 6);
        level.m_7654_().execute(() -> removeJigsaw(level, plan.origin, size, 8));
        // The nested execute queues the margin-10 sweep only when the outer task runs, which
        // places it behind everything queued by then.
        level.m_7654_().execute(() -> level.m_7654_().execute(() -> removeJigsaw(level, plan.origin, size, 10)));
        for (int i = 0; i < 20; i++) {
            level.m_7654_().execute(() -> removeJigsaw(level, plan.origin, size, 12));
        }
    }

    /**
     * Scans the box covered by the rotated size from origin, widened by margin on every side; min
     * and max with zero handle X or Z sizes made negative by rotation. For size (-9,5,7) and
     * margin 6, it scans x from -15 to 5, y from -6 to 10 and z from -6 to 12 relative to origin.
     * Unloaded positions are skipped.
     */
    private static void removeJigsaw(ServerLevel level, BlockPos origin, Vec3i size, int margin) {
        // One mutable position is reused for every block, so the triple loop allocates nothing per
        // block.
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int x = Math.min(0, size.m_123341_()) - margin; x < Math.max(0, size.m_123341_()) + margin; x++) {
            for (int y = -margin; y < size.m_123342_() + margin; y++) {
                for (int z = Math.min(0, size.m_123343_()) - margin; z < Math.max(0, size.m_123343_()) + margin; z++) {
                    m.m_122178_(origin.m_123341_() + x, origin.m_123342_() + y, origin.m_123343_() + z);
                    if (level.m_46749_(m) && level.m_8055_(m).m_60734_() == Blocks.f_50678_) {
                        level.m_7731_(m, Blocks.f_50016_.m_49966_(), 3);
                    }
                }
            }
        }
    }
}
