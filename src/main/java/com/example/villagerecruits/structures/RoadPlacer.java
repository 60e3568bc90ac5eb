/*
 * Lays queued road plans into a server level, spending only a bounded number of block operations
 * per server tick. start() adds a plan behind a consent check, and onTick loads one plan at a time
 * through loadNextPlan, which copies its position lists into the static work queues. onTick then
 * drains those queues in a fixed order: flatten, fill, clear, trees, side headroom, bridge
 * clearance, stray deck stacks, planks, fences, stairs, road surface and grass. Every tick
 * restarts at the first queue, so a later phase only begins once all earlier queues are empty.
 * Every block change passes through set(), which rechecks consent, the world border, height limits
 * and sky reservations before writing. When all queues are empty the plan's onPlaced callback runs
 * and the next pending plan loads; all of this state is static and shared, and reset() or
 * cancelFor() discard it.
 */
package com.example.villagerecruits.structures;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.sky.SkyRoadBounds;
import com.example.villagerecruits.sky.SkyWorks;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;
import com.example.villagerecruits.structures.production.ProductionAreaKeepOut;
import com.example.villagerecruits.structures.workers.PlayerBuildConsent;
import com.example.villagerecruits.util.VRWorldBorder;

import java.util.ArrayDeque;
import java.util.Queue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Posa i {@link RoadPlan} in coda, un piano alla volta, con un budget
 * di operazioni per tick del server.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public class RoadPlacer {
    /**
     * Read from config on every tick, so a changed value applies on the next tick. With a value of
     * zero or less, the first loop never runs and onTick returns straight after it, so no queue
     * drains.
     */
    private static int opsPerTick() { return VRConfig.COMMON.ROAD_OPS_PER_TICK.get(); }
    private static final BlockState AIR = Blocks.f_50016_.m_49966_();

    /** Altezza liberata sopra il deck del ponte. */
    private static final int BRIDGE_CLEAR_HEIGHT = 3;

    /** Altezza liberata sopra il piano stradale. */
    private static final int CLEAR_HEIGHT_ABOVE = 48;

    /** Altezza liberata ai lati della strada. */
    private static final int SIDE_CLEAR_HEIGHT = 3;

    /**
     * Level of the plan being laid. loadNextPlan sets it and it is nulled when work stops; every
     * helper below reads it, so they only make sense while a plan is loaded.
     */
    private static ServerLevel level;

    /**
     * Per-plan work queues, each filled from the RoadPlan list of the same name in loadNextPlan
     * and drained by its own loop in onTick; every entry costs at least one op.
     */
    private static final Queue<BlockPos> flattenQueue = new ArrayDeque<>();
    private static final Queue<BlockPos> fillQueue = new ArrayDeque<>();
    private static final Queue<BlockPos> clearQueue = new ArrayDeque<>();
    private static final Queue<BlockPos> roadQueue = new ArrayDeque<>();
    private static final Queue<BlockPos> grassQueue = new ArrayDeque<>();

    private static final Queue<BlockPos> treeClearQueue = new ArrayDeque<>();
    private static final Queue<BlockPos> sideClearQueue = new ArrayDeque<>();

    /** Assi del deck dei ponti. */
    private static final Queue<BlockPos> plankQueue = new ArrayDeque<>();
    /** Ripulitura sopra il deck dei ponti. */
    private static final Queue<BlockPos> bridgeClearQueue = new ArrayDeque<>();

    /** Colonne in cui cercare pile di deck impilati da rimuovere. */
    private static final Queue<BlockPos> strayDeckQueue = new ArrayDeque<>();

    /** Staccionate: prima scendono fino al terreno, poi si tolgono quelle
        nei varchi, infine si piantano. */
    private static final Queue<BlockPos> fenceDownQueue = new ArrayDeque<>();
    /**
     * Holds the plan's fence gaps. Only FenceBlock states there become AIR, and the four
     * neighbours of each gap are queued in fenceConnectQueue so their shapes are recomputed.
     */
    private static final Queue<BlockPos> fenceClearQueue = new ArrayDeque<>();
    /**
     * Positions where a biome fence is planted; drained after fenceDownQueue has extended each
     * fence down to the ground.
     */
    private static final Queue<BlockPos> fenceQueue = new ArrayDeque<>();
    /** Staccionate da riconnettere ai vicini dopo la posa. */
    private static final Queue<BlockPos> fenceConnectQueue = new ArrayDeque<>();

    /** Scalini da posare e scalini da togliere. */
    private static final Queue<RoadPlan.Stair> stairQueue = new ArrayDeque<>();
    /**
     * Positions where only existing StairBlock states are removed; drained before stairQueue so
     * old stairs are gone before new ones are placed.
     */
    private static final Queue<BlockPos> stairClearQueue = new ArrayDeque<>();

    /**
     * Plans waiting behind current, in the FIFO order start() received them.
     */
    private static final ArrayDeque<RoadPlan> pendingPlans = new ArrayDeque<>();
    /**
     * Plan whose lists are now in the queues; null between plans, after cancelFor removes it, and
     * after reset.
     */
    private static RoadPlan current = null;
    /**
     * While false, onTick returns at once, so start must set it for any queued plan to be
     * processed.
     */
    private static boolean active = false;

    /** Numero minimo di strati impilati perche' la pila venga rimossa. */
    private static final int STRAY_DECK_MIN_LAYERS = 3;

    /** Accoda un piano stradale se il giocatore consente i lavori. */
    public static void start(RoadPlan plan) {
        // A null plan or a plan without a level is dropped without any notice.
        if (plan == null || plan.level == null) return;
        // Consent is checked here and again on every tick in onTick, so an accepted plan is still
        // cancelled if consent is withdrawn later.
        if (!PlayerBuildConsent.allowsRoadWork(plan.level, plan.owner)) return;
        pendingPlans.add(plan);
        active = true;
    }

    /**
     * Pops the next pending plan and replaces the contents of all queues with its lists. When no
     * plan waits it returns false and changes nothing.
     */
    private static boolean loadNextPlan() {
        RoadPlan plan = pendingPlans.poll();
        if (plan == null) return false;
        current = plan;
        level = plan.level;
        // Clearing first drops leftovers from a plan that was cancelled part-way, so two plans
        // never mix in the queues.
        flattenQueue.clear();
        fillQueue.clear();
        clearQueue.clear();
        roadQueue.clear();
        grassQueue.clear();
        treeClearQueue.clear();
        sideClearQueue.clear();
        plankQueue.clear();
        bridgeClearQueue.clear();
        strayDeckQueue.clear();
        fenceDownQueue.clear();
        fenceClearQueue.clear();
        fenceQueue.clear();
        fenceConnectQueue.clear();
        stairQueue.clear();
        stairClearQueue.clear();
        flattenQueue.addAll(plan.flattenBlocks);
        fillQueue.addAll(plan.fillBlocks);
        clearQueue.addAll(plan.clearBlocks);
        roadQueue.addAll(plan.roadBlocks);
        grassQueue.addAll(plan.grassBlocks);
        treeClearQueue.addAll(plan.treeClearBlocks);
        sideClearQueue.addAll(plan.sideClearBlocks);
        plankQueue.addAll(plan.plankBlocks);
        bridgeClearQueue.addAll(plan.bridgeClearBlocks);
        strayDeckQueue.addAll(plan.strayDeckClearBlocks);
        fenceDownQueue.addAll(plan.fenceDownBlocks);
        fenceClearQueue.addAll(plan.fenceClearBlocks);
        fenceQueue.addAll(plan.fenceBlocks);
        // Planted fences are also queued for reconnection. fenceConnectQueue drains only after
        // fenceQueue, so each fence recomputes its shape once all its neighbours exist.
        fenceConnectQueue.addAll(plan.fenceBlocks);
        // Anche i vicini dei varchi vanno riconnessi.
        for (BlockPos gap : plan.fenceClearBlocks) {
            // Neighbours that turn out not to be fences are skipped later at one op each. A
            // position shared by two gaps is queued twice and processed twice.
            fenceConnectQueue.add(gap.m_122012_());
            fenceConnectQueue.add(gap.m_122019_());
            fenceConnectQueue.add(gap.m_122029_());
            fenceConnectQueue.add(gap.m_122024_());
        }
        stairQueue.addAll(plan.stairBlocks);
        stairClearQueue.addAll(plan.stairClearBlocks);
        return true;
    }

    /** Vero se nessuna coda del piano corrente ha ancora lavoro. */
    private static boolean workEmpty() {
        // Also true when no plan is loaded, which is how onTick decides that a plan is finished or
        // that a new one must be loaded.
        return flattenQueue.isEmpty() && fillQueue.isEmpty() && clearQueue.isEmpty() && roadQueue.isEmpty()
                && grassQueue.isEmpty() && treeClearQueue.isEmpty() && sideClearQueue.isEmpty()
                && plankQueue.isEmpty() && bridgeClearQueue.isEmpty() && strayDeckQueue.isEmpty()
                && fenceDownQueue.isEmpty() && fenceClearQueue.isEmpty() && fenceQueue.isEmpty()
                && fenceConnectQueue.isEmpty() && stairQueue.isEmpty() && stairClearQueue.isEmpty();
    }

    /**
     * All three conditions are false only after reset, or after the idle branch of onTick or
     * cancelFor has cleared everything.
     */
    public static boolean isBusy() { return active || !workEmpty() || !pendingPlans.isEmpty(); }

    /** Occupato per il villaggio dato; un piano senza owner conta come
        occupato per tutti. */
    public static boolean isBusyFor(BlockPos center) {
        // When there is no work at all, no village is busy; a null center counts as busy whenever
        // anything is.
        if (!isBusy()) return false;
        if (center == null) return true;
        // The current plan counts only while its queues still hold work; in the gap before the
        // next plan loads, only pending plans matter.
        if (!workEmpty()) {
            if (current == null || current.owner == null) return true;
            // Compares exact x and z, not chunks. With owner (100,64,200), a center at
            // (100,70,200) matches but one at (101,70,200) does not, although sameOwner would
            // treat the two as the same village.
            if (current.owner.m_123341_() == center.m_123341_()
                    && current.owner.m_123343_() == center.m_123343_()) return true;
        }
        for (RoadPlan p : pendingPlans) {
            if (p == null) continue;
            // A pending plan with no owner makes every center busy.
            if (p.owner == null) return true;
            if (p.owner.m_123341_() == center.m_123341_() && p.owner.m_123343_() == center.m_123343_()) return true;
        }
        return false;
    }

    /** Annulla i piani del villaggio dato, compreso quello in corso. */
    public static void cancelFor(BlockPos center) {
        // A null center cancels nothing and leaves active as it was.
        if (center == null) return;
        // sameOwner matches by chunk, so a cancel reaches every plan whose owner lies in the same
        // chunk as center.
        pendingPlans.removeIf(p -> p != null && sameOwner(p.owner, center));
        if (current != null && sameOwner(current.owner, center)) {
            // Nulling current means the next finishCurrent sees nothing, so the onPlaced callback
            // of a cancelled plan never runs.
            current = null;
            flattenQueue.clear(); fillQueue.clear(); clearQueue.clear();
            roadQueue.clear(); grassQueue.clear(); treeClearQueue.clear();
            sideClearQueue.clear(); plankQueue.clear(); bridgeClearQueue.clear();
            strayDeckQueue.clear(); fenceDownQueue.clear(); fenceClearQueue.clear();
            fenceQueue.clear(); fenceConnectQueue.clear();
            stairQueue.clear(); stairClearQueue.clear();
        }
        // After the current plan is dropped, workEmpty is true, so active stays set only if
        // pending plans remain; the next tick then loads one of them.
        active = !pendingPlans.isEmpty() || !workEmpty() || current != null;
        // If plans remain, level keeps pointing at the old level until loadNextPlan replaces it.
        if (!active) level = null;
    }

    /**
     * Two owners match when their block x and z fall in the same 16-wide chunk column. For
     * example, x=16 and x=31 both give 1, x=15 gives 0, and x=-1 and x=-16 both give -1. A null
     * owner never matches.
     */
    private static boolean sameOwner(BlockPos first, BlockPos second) {
        return first != null && second != null
                && (first.m_123341_() >> 4) == (second.m_123341_() >> 4)
                && (first.m_123343_() >> 4) == (second.m_123343_() >> 4);
    }

    /**
     * Names only the owner of current. In the gap between plans, current is null, so the "unnamed"
     * wording appears even when the waiting plans have owners.
     */
    public static String describeWork() {
        if (!isBusy()) return "no road laying in progress";
        BlockPos owner = current == null ? null : current.owner;
        return "laying for " + (owner == null ? "an UNNAMED village (counts as busy for everyone)"
                : "[" + owner.m_123341_() + ", " + owner.m_123343_() + "]")
                + ", " + pendingPlans.size() + " plan(s) waiting behind it";
    }

    /** Chiude il piano corrente ed esegue la sua callback di posa. */
    private static void finishCurrent() {
        // current is cleared before the callback runs, so a second call finds null and each plan's
        // onPlaced runs at most once.
        RoadPlan done = current;
        current = null;
        if (done == null || done.onPlaced == null) return;
        // Exceptions from the callback are caught and printed, so onTick can still go on to load
        // the next plan.
        try {
            done.onPlaced.run();
        } catch (Exception ex) {
            System.err.println("[VR ROADS] ricevuta di posa fallita: " + ex);
        }
    }

    /**
     * Drops the current plan and all pending plans without running any onPlaced callback.
     */
    public static void reset() {
        active = false;
        level = null;
        current = null;
        flattenQueue.clear();
        fillQueue.clear();
        clearQueue.clear();
        roadQueue.clear();
        grassQueue.clear();
        treeClearQueue.clear();
        sideClearQueue.clear();
        plankQueue.clear();
        bridgeClearQueue.clear();
        strayDeckQueue.clear();
        fenceDownQueue.clear();
        fenceClearQueue.clear();
        fenceQueue.clear();
        fenceConnectQueue.clear();
        stairQueue.clear();
        stairClearQueue.clear();
        pendingPlans.clear();
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        if (!active) return;
        if (event.side.isClient()) return;
        if (event.phase != TickEvent.Phase.END) return;
        // At the start of a tick the queues are empty either because start just queued a plan or
        // because the previous plan was cancelled. current is then null or finished, and the next
        // plan is loaded before any work happens.
        if (workEmpty()) {
            finishCurrent();
            if (!loadNextPlan()) { active = false; level = null; return; }
        }
        // If the level or its server is missing, or the server check on m_129918_ holds, every
        // plan is discarded through reset.
        if (level == null || level.m_7654_() == null || level.m_7654_().m_129918_()) { reset(); return; }
        if (current != null && !PlayerBuildConsent.allowsRoadWork(level, current.owner)) {
            // cancelFor matches by chunk, so this also removes any pending plans whose owners lie
            // in the current owner's chunk.
            cancelFor(current.owner);
            return;
        }

        // One budget is shared by all phases. Column helpers return their whole count, so a tick
        // can overshoot: with budget 100 and 30 flatten entries left, flatten uses 30, then one
        // fillDown column that places 80 blocks brings ops to 110 and the tick ends.
        int budget = opsPerTick();
        int ops = 0;

        while (!flattenQueue.isEmpty() && ops < budget) {
            BlockPos pos = flattenQueue.poll();
            BlockState existing = level.m_46745_(pos).m_8055_(pos);
            // A skipped position still costs one op, so even a list of entirely untouchable
            // positions drains within a bounded number of ticks.
            if (!isRoadModifiable(pos, existing)) { ops += 1; continue; }
            Block block = getTerrainBlockForBiome(pos);
            set(pos, block.m_49966_());
            ops += 1;
        }
        if (ops >= budget) return;

        while (!fillQueue.isEmpty() && ops < budget) {
            BlockPos pos = fillQueue.poll();
            // fillDown returns the number of blocks it placed, or 1 if it placed none or the
            // column is refused.
            ops += fillDown(pos);
        }
        if (ops >= budget) return;

        while (!clearQueue.isEmpty() && ops < budget) {
            BlockPos pos = clearQueue.poll();
            ops += clearAbove(pos);
        }
        if (ops >= budget) return;

        while (!treeClearQueue.isEmpty() && ops < budget) {
            BlockPos pos = treeClearQueue.poll();
            ops += clearTrees(pos);
        }
        if (ops >= budget) return;

        while (!sideClearQueue.isEmpty() && ops < budget) {
            BlockPos pos = sideClearQueue.poll();
            ops += clearSideHeadroom(pos);
        }
        if (ops >= budget) return;

        while (!bridgeClearQueue.isEmpty() && ops < budget) {
            BlockPos pos = bridgeClearQueue.poll();
            ops += clearBridgeAbove(pos);
        }
        if (ops >= budget) return;

        // Prima delle assi: via le pile di deck impilati.
        while (!strayDeckQueue.isEmpty() && ops < budget) {
            BlockPos deck = strayDeckQueue.poll();
            ops += clearStrayDeckStack(deck);
        }
        if (ops >= budget) return;

        while (!plankQueue.isEmpty() && ops < budget) {
            BlockPos bp = plankQueue.poll();
            // Only column permission is checked, not the existing block, so planks overwrite
            // whatever set() itself allows.
            if (!roadMayTouchColumn(bp)) { ops += 1; continue; }
            set(bp, getPlanksForBiome(bp).m_49966_());
            ops += 1;
        }
        if (ops >= budget) return;

        // Le staccionate scendono fino al terreno prima di essere piantate.
        while (!fenceDownQueue.isEmpty() && ops < budget) {
            BlockPos pos = fenceDownQueue.poll();
            ops += fillDownFence(pos);
        }
        if (ops >= budget) return;

        while (!fenceClearQueue.isEmpty() && ops < budget) {
            BlockPos pos = fenceClearQueue.poll();
            if (!roadMayTouchColumn(pos)) { ops += 1; continue; }
            BlockState st = level.m_46745_(pos).m_8055_(pos);
            // Only a fence at the gap is removed; any other block there stays as it is.
            if (st.m_60734_() instanceof FenceBlock) {
                set(pos, AIR);
            }
            ops += 1;
        }
        if (ops >= budget) return;

        while (!fenceQueue.isEmpty() && ops < budget) {
            BlockPos pos = fenceQueue.poll();
            BlockState cur = level.m_46745_(pos).m_8055_(pos);
            // A fence may replace modifiable blocks or an existing fence, so fences from an
            // earlier pass are rewritten in this biome's wood.
            if (!roadMayTouchColumn(pos)
                    || (!isRoadModifiable(pos, cur) && !(cur.m_60734_() instanceof FenceBlock))) { ops += 1; continue; }
            BlockState fence = getFenceForBiome(pos).m_49966_();
            // If the existing block holds water-tagged fluid and the fence has the property that
            // fillDownFence uses for its wet variant, that property is set to TRUE.
            if (cur.m_60819_().m_205070_(FluidTags.f_13131_) && fence.m_61138_(BlockStateProperties.f_61362_)) {
                fence = fence.m_61124_(BlockStateProperties.f_61362_, Boolean.TRUE);
            }
            set(pos, fence);
            ops += 1;
        }
        if (ops >= budget) return;

        // Riconnette le staccionate ai vicini.
        while (!fenceConnectQueue.isEmpty() && ops < budget) {
            BlockPos pos = fenceConnectQueue.poll();
            if (!roadMayTouchColumn(pos)) { ops += 1; continue; }
            BlockState cur = level.m_46745_(pos).m_8055_(pos);
            if (!(cur.m_60734_() instanceof FenceBlock)) { ops += 1; continue; }
            // Recomputes the fence state from its surroundings at pos. It is written only when the
            // result is a different state instance, so fences that are already connected cost a
            // read but no write.
            BlockState upd = Block.m_49931_(cur, level, pos);
            if (upd != cur) set(pos, upd);
            ops += 1;
        }
        if (ops >= budget) return;

        while (!stairClearQueue.isEmpty() && ops < budget) {
            BlockPos pos = stairClearQueue.poll();
            if (!roadMayTouchColumn(pos)) { ops += 1; continue; }
            BlockState st = level.m_46745_(pos).m_8055_(pos);
            if (st.m_60734_() instanceof StairBlock) set(pos, AIR);
            ops += 1;
        }
        if (ops >= budget) return;

        while (!stairQueue.isEmpty() && ops < budget) {
            RoadPlan.Stair stair = stairQueue.poll();
            BlockPos pos = stair.pos;
            BlockState existing = level.m_46745_(pos).m_8055_(pos);
            // Carriageway stairs may also replace this biome's unprotected planks, through
            // stairMayReplace; all other stairs need a modifiable block.
            boolean open = stair.carriageway ? stairMayReplace(pos, existing)
                    : isRoadModifiable(pos, existing);
            if (!open) { ops += 1; continue; }
            // Facing comes from the plan; every other stair property keeps the block's default.
            BlockState st = getStairsForBiome(pos, stair.carriageway).m_49966_()
                    .m_61124_(StairBlock.f_56841_, stair.facing);
            set(pos, st);
            ops += 1;
        }
        if (ops >= budget) return;

        while (!roadQueue.isEmpty() && ops < budget) {
            BlockPos pos = roadQueue.poll();
            BlockState existing = level.m_46745_(pos).m_8055_(pos);
            // isRoadModifiable accepts the road block itself, so laying over an existing road
            // passes this check, and write() then skips the unchanged state.
            if (!isRoadModifiable(pos, existing)) { ops += 1; continue; }
            set(pos, Blocks.f_152481_.m_49966_());
            ops += 1;
        }
        if (ops >= budget) return;

        while (!grassQueue.isEmpty() && ops < budget) {
            BlockPos pos = grassQueue.poll();
            BlockState existing = level.m_46745_(pos).m_8055_(pos);
            if (!isRoadModifiable(pos, existing)) { ops += 1; continue; }
            Block terrain = getTerrainBlockForBiome(pos);
            // Where the biome yields its default terrain block, the grass phase places a different
            // fixed block; in the two special biomes it places their own terrain.
            if (terrain == Blocks.f_50493_) {
                set(pos, Blocks.f_50440_.m_49966_());
            } else {
                set(pos, terrain.m_49966_());
            }
            ops += 1;
        }

        // The plan finishes on the same tick its last queue drains. If nothing is pending, reset
        // makes the placer idle; otherwise the next tick loads the following plan through the
        // check at the top.
        if (workEmpty()) {
            finishCurrent();
            if (pendingPlans.isEmpty()) reset(); // nessun piano in attesa → inattivo
        }
    }

    /**
     * Two specific biomes map to their own blocks and every other biome maps to one default. The
     * result is used by flatten, fill, grass and carriageway stairs.
     */
    private static Block getTerrainBlockForBiome(BlockPos pos) {
        Holder<Biome> biomeHolder = level.m_204166_(pos);
        if (biomeHolder.m_203565_(Biomes.f_48203_)) {
            return Blocks.f_50062_;
        }
        if (biomeHolder.m_203565_(Biomes.f_48159_)) {
            return Blocks.f_50394_;
        }
        return Blocks.f_50493_;
    }

    /** Legno di assi, staccionate e scalini per ogni bioma. */
    private enum Wood {
        OAK(Blocks.f_50705_, Blocks.f_50132_, Blocks.f_50086_),
        SPRUCE(Blocks.f_50741_, Blocks.f_50479_, Blocks.f_50269_),
        BIRCH(Blocks.f_50742_, Blocks.f_50480_, Blocks.f_50270_),
        JUNGLE(Blocks.f_50743_, Blocks.f_50481_, Blocks.f_50271_),
        ACACIA(Blocks.f_50744_, Blocks.f_50482_, Blocks.f_50372_),
        DARK_OAK(Blocks.f_50745_, Blocks.f_50483_, Blocks.f_50373_),
        MANGROVE(Blocks.f_220865_, Blocks.f_220852_, Blocks.f_220848_),
        CHERRY(Blocks.f_271304_, Blocks.f_271219_, Blocks.f_271206_);
        final Block planks, fence, stairs;
        Wood(Block planks, Block fence, Block stairs) {
            this.planks = planks; this.fence = fence; this.stairs = stairs;
        }
    }

    /**
     * Uses the static level, so before any plan is loaded (level null) the answer is always OAK.
     */
    private static Wood woodForBiome(BlockPos pos) {
        return woodForBiome(level, pos);
    }

    /** Staccionata nel legno del bioma alla posizione data. */
    public static Block fenceForBiome(ServerLevel lvl, BlockPos pos) {
        // Takes its own level, so other code can call it while no plan is loaded.
        return woodForBiome(lvl, pos).fence;
    }

    /**
     * Tests substrings of the biome key's id text in order, and the first match wins. A
     * hypothetical id "dark_forest_birch" gives DARK_OAK because dark_forest is tested before
     * birch. A holder with no key yields an empty id and falls through to OAK.
     */
    private static Wood woodForBiome(ServerLevel lvl, BlockPos pos) {
        if (lvl == null) return Wood.OAK;
        Holder<Biome> holder = lvl.m_204166_(pos);
        String id = holder.m_203543_().map(k -> k.m_135782_().m_135815_()).orElse("");
        if (id.contains("mangrove")) return Wood.MANGROVE;
        if (id.contains("cherry")) return Wood.CHERRY;
        if (id.contains("bamboo") || id.contains("jungle")) return Wood.JUNGLE;
        if (id.contains("savanna")) return Wood.ACACIA;
        if (id.contains("dark_forest")) return Wood.DARK_OAK;
        if (id.contains("birch")) return Wood.BIRCH;
        if (id.contains("taiga") || id.contains("grove") || id.contains("snowy")
                || id.contains("frozen") || id.contains("ice")) return Wood.SPRUCE;
        return Wood.OAK;
    }

    private static Block getPlanksForBiome(BlockPos pos) {
        return woodForBiome(pos).planks;
    }

    private static Block getFenceForBiome(BlockPos pos) {
        Wood wood = woodForBiome(pos);
        return wood.fence;
    }

    /**
     * Sulla carreggiata, dove il terreno del bioma e' speciale, gli scalini
     * si abbinano al terreno; altrimenti sono nel legno del bioma.
     */
    private static Block getStairsForBiome(BlockPos pos, boolean carriageway) {
        if (carriageway) {
            Block terrain = getTerrainBlockForBiome(pos);
            if (terrain == Blocks.f_50062_) return Blocks.f_50263_;
            if (terrain == Blocks.f_50394_) return Blocks.f_50397_;
        }
        return woodForBiome(pos).stairs;
    }

    /**
     * Sulla carreggiata uno scalino puo' sostituire, oltre ai blocchi
     * modificabili, anche le assi del bioma non protette.
     */
    private static boolean stairMayReplace(BlockPos pos, BlockState state) {
        // The modifiable test already includes the column check. It is repeated for the planks
        // path, which would otherwise skip it.
        if (isRoadModifiable(pos, state)) return true;
        if (!roadMayTouchColumn(pos)) return false;
        if (RoadProtectedTag.isProtected(state.m_60734_())) return false;
        // Only planks of this biome's wood qualify, so a deck made of another wood blocks the
        // stair.
        return state.m_60734_() == getPlanksForBiome(pos);
    }

    /**
     * Fa scendere la staccionata fino al primo blocco solido, impregnandola
     * d'acqua dove serve.
     */
    private static int fillDownFence(BlockPos pos) {
        // A refused column still costs one op.
        if (!roadMayTouchColumn(pos)) return 1;
        LevelChunk chunk = level.m_46745_(pos);
        BlockState f = getFenceForBiome(pos).m_49966_();
        BlockState dry = f;
        // If the fence lacks the wet property, wet and dry are the same state and water columns
        // get plain fences.
        BlockState wet = f.m_61138_(BlockStateProperties.f_61362_)
                ? f.m_61124_(BlockStateProperties.f_61362_, Boolean.TRUE) : f;
        // Starts one block below pos; pos itself is left for fenceQueue to plant.
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(pos.m_123341_(), pos.m_123342_() - 1, pos.m_123343_());
        int minY = level.m_141937_();
        int ops = 0;
        // Stops above the level's minimum height, so the bottom layer is never touched. It
        // descends while the block below is empty, passes the state's second check, or is
        // RoadSoft, and stops at the first block that passes none of these.
        while (p.m_123342_() > minY) {
            BlockState under = chunk.m_8055_(p);
            Block b = under.m_60734_();
            if (!(under.m_60795_() || under.m_247087_() || RoadSoftTag.isSoft(b))) break;
            boolean water = under.m_60819_().m_205070_(FluidTags.f_13131_);
            set(chunk, p, water ? wet : dry);
            ops += 1;
            p.m_122184_(0, -1, 0);
        }
        // A column with no gap still consumes one op of the budget.
        return ops == 0 ? 1 : ops;
    }

    /**
     * Checks, in order, owner consent, tower columns, production areas and built plots; a refusal
     * makes every phase skip the column.
     */
    static boolean roadMayTouchColumn(BlockPos pos) {
        if (level != null && !PlayerBuildConsent.allowsRoadColumn(
                level, current == null ? null : current.owner, pos)) return false;
        // Le colonne delle torri restano intatte.
        if (TowerFootprint.isTowerColumn(pos)) return false;
        // Niente strada nelle aree di produzione.
        if (ProductionAreaKeepOut.inside(pos.m_123341_(), pos.m_123343_())) return false;
        // Ne' sui lotti gia' costruiti.
        return !CityPlanManager.insideBuiltPlot(pos.m_123341_(), pos.m_123343_());
    }

    /**
     * The protected tag overrides everything else. Otherwise the block must be empty, pass the
     * state's second check, be soft, be natural or modded, or already be the road block.
     */
    private static boolean isRoadModifiable(BlockPos pos, BlockState state) {
        if (!roadMayTouchColumn(pos)) return false;
        Block block = state.m_60734_();
        if (RoadProtectedTag.isProtected(block)) return false;
        return state.m_60795_()
                || state.m_247087_()
                || RoadSoftTag.isSoft(block)
                || RoadNaturalTag.isNaturalOrModded(block)
                || block == Blocks.f_152481_;
    }

    /**
     * Any failed check drops the write silently, and callers count the op anyway.
     */
    private static void set(BlockPos pos, BlockState state) {
        if (!PlayerBuildConsent.allowsRoadColumn(level, current == null ? null : current.owner, pos)) return;
        if (!VRWorldBorder.canBuildAt(level, pos)) return;
        if (outsideWorld(pos)) return;
        if (SkyRoadBounds.blocked(level, current == null ? null : current.owner, pos)) return;
        if (SkyWorks.reserved(level, pos)) return;
        write(pos, state);
    }

    /** Fuori dai limiti di altezza del mondo. */
    private static boolean outsideWorld(BlockPos pos) {
        // The upper limit is exclusive: a y equal to the height limit is outside.
        return pos.m_123342_() < level.m_141937_() || pos.m_123342_() >= level.m_151558_();
    }

    /**
     * Compares against the state in the already-loaded chunk before running set's full checks.
     */
    private static void set(LevelChunk chunk, BlockPos pos, BlockState state) {
        if (chunk.m_8055_(pos) == state) return;
        set(pos, state);
    }

    private static void write(BlockPos pos, BlockState state) {
        // Block states are shared instances, so a reference compare is enough to skip rewriting an
        // identical block.
        if (level.m_8055_(pos) == state) return;
        level.m_7731_(pos.m_7949_(), state, 3);
    }

    /** Riempie di terreno il vuoto sotto la strada fino al primo blocco solido. */
    private static int fillDown(BlockPos pos) {
        // Same descent rule as fillDownFence, but it fills with the biome's terrain and has no
        // water variant.
        if (!roadMayTouchColumn(pos)) return 1;
        LevelChunk chunk = level.m_46745_(pos);
        Block terrain = getTerrainBlockForBiome(pos);
        BlockState filler = terrain.m_49966_();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(pos.m_123341_(), pos.m_123342_() - 1, pos.m_123343_());
        int minY = level.m_141937_();
        int ops = 0;
        while (p.m_123342_() > minY) {
            BlockState under = chunk.m_8055_(p);
            Block b = under.m_60734_();
            if (!(under.m_60795_() || under.m_247087_() || RoadSoftTag.isSoft(b))) break;
            set(chunk, p, filler);
            ops += 1;
            p.m_122184_(0, -1, 0);
        }
        return ops == 0 ? 1 : ops;
    }

    /** Libera sopra la strada alberi e natura non protetta, e le
        staccionate nei primi blocchi. */
    private static int clearAbove(BlockPos pos) {
        if (!roadMayTouchColumn(pos)) return 1;
        LevelChunk chunk = level.m_46745_(pos);
        // The loop bound is exclusive, so at most 47 blocks are scanned. For a road at y=64, maxY
        // is 112 and heights 65 to 111 are checked.
        int maxY = Math.min(pos.m_123342_() + CLEAR_HEIGHT_ABOVE, level.m_151558_());
        int ops = 0;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(pos.m_123341_(), pos.m_123342_() + 1, pos.m_123343_());
        for (int y = pos.m_123342_() + 1; y < maxY; y++) {
            p.m_142448_(y);
            BlockState state = chunk.m_8055_(p);
            Block block = state.m_60734_();
            // Whole trees are felled and their blocks counted, but the checks below still use the
            // state read before felling.
            if (TreeRemoval.isTreePart(state)) {
                ops += TreeRemoval.fell(level, p);
            }
            if (RoadNaturalTag.isNaturalOrModded(block)
                    && !RoadProtectedTag.isProtected(block)) {
                set(chunk, p, AIR);
            } else if (y - pos.m_123342_() <= SIDE_CLEAR_HEIGHT && block instanceof FenceBlock) {
                set(chunk, p, AIR);
            }
            // Each scanned height costs one op, so a full column costs 47 plus whatever
            // TreeRemoval reports.
            ops += 1;
        }
        return ops == 0 ? 1 : ops;
    }

    /** Abbatte gli alberi nella colonna: le foglie sempre, i tronchi solo
        se appartengono a un albero. */
    private static int clearTrees(BlockPos pos) {
        if (!roadMayTouchColumn(pos)) return 1;
        LevelChunk chunk = level.m_46745_(pos);
        int maxY = Math.min(pos.m_123342_() + CLEAR_HEIGHT_ABOVE, level.m_151558_());
        int ops = 0;
        // Unlike clearAbove, the scan starts at the road height itself.
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        for (int y = pos.m_123342_(); y < maxY; y++) {
            p.m_142448_(y);
            BlockState st = chunk.m_8055_(p);
            if (TreeRemoval.isTreePart(st)) {
                ops += TreeRemoval.fell(level, p);
                // Re-read after felling, so the tag checks below see what actually remains.
                st = chunk.m_8055_(p);
            }
            // Leaves are always removed; logs are removed only when isTreeLog finds leaves above
            // them, so log blocks without foliage overhead stay.
            if (st.m_204336_(BlockTags.f_13035_)) {
                set(chunk, p, AIR);
            } else if (st.m_204336_(BlockTags.f_13106_) && isTreeLog(chunk, p)) {
                set(chunk, p, AIR);
            }
            ops += 1;
        }
        return ops == 0 ? 1 : ops;
    }

    /** Libera alberi e natura non protetta ad altezza d'uomo ai lati della strada. */
    private static int clearSideHeadroom(BlockPos pos) {
        if (!roadMayTouchColumn(pos)) return 1;
        LevelChunk chunk = level.m_46745_(pos);
        int maxY = Math.min(pos.m_123342_() + SIDE_CLEAR_HEIGHT, level.m_151558_());
        int ops = 0;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(pos.m_123341_(), pos.m_123342_() + 1, pos.m_123343_());
        // Inclusive bound: a road at y=64 clears heights 65, 66 and 67.
        for (int y = pos.m_123342_() + 1; y <= maxY; y++) {
            p.m_142448_(y);
            BlockState state = chunk.m_8055_(p);
            Block block = state.m_60734_();
            if (TreeRemoval.isTreePart(state)) {
                ops += TreeRemoval.fell(level, p);
            }
            if (RoadNaturalTag.isNaturalOrModded(block)
                    && !RoadProtectedTag.isProtected(block)) {
                set(chunk, p, AIR);
            }
            ops += 1;
        }
        return ops == 0 ? 1 : ops;
    }

    /** Sopra il deck del ponte toglie fluidi e natura, mai i blocchi protetti. */
    private static int clearBridgeAbove(BlockPos pos) {
        if (!roadMayTouchColumn(pos)) return 1;
        LevelChunk chunk = level.m_46745_(pos);
        int maxY = Math.min(pos.m_123342_() + BRIDGE_CLEAR_HEIGHT, level.m_151558_());
        int ops = 0;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(pos.m_123341_(), pos.m_123342_() + 1, pos.m_123343_());
        // Inclusive bound, giving three blocks above the deck. A deck at y=62 checks 63, 64 and
        // 65.
        for (int y = pos.m_123342_() + 1; y <= maxY; y++) {
            p.m_142448_(y);
            BlockState st = chunk.m_8055_(p);
            // Clears any non-empty fluid and any natural block, unless the block is protected.
            if ((!st.m_60819_().m_76178_() || RoadNaturalTag.isNaturalOrModded(st.m_60734_()))
                    && !RoadProtectedTag.isProtected(st.m_60734_())) {
                set(chunk, p, AIR);
            }
            ops += 1;
        }
        return ops == 0 ? 1 : ops;
    }

    /**
     * Rimuove una pila di deck impilati a passo fisso sopra il deck, con
     * staccionate e scalini tra gli strati, se ha abbastanza strati.
     */
    private static int clearStrayDeckStack(BlockPos deck) {
        if (!roadMayTouchColumn(deck)) return 1;
        // Vertical spacing between stacked deck copies.
        final int step = 3;
        LevelChunk chunk = level.m_46745_(deck);
        int maxY = level.m_151558_() - 1;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(deck.m_123341_(), deck.m_123342_(), deck.m_123343_());
        int ops = 0;
        int first = Integer.MIN_VALUE;
        // Cerca il primo strato appena sopra il deck.
        int searchTop = Math.min(maxY, deck.m_123342_() + 2 + step);
        for (int y = deck.m_123342_() + step; y <= searchTop; y++) {
            p.m_142448_(y);
            ops++;
            if (chunk.m_8055_(p).m_204336_(BlockTags.f_13090_)) {
                first = y;
                break;
            }
        }
        // No layer found: only the scanned heights are charged.
        if (first == Integer.MIN_VALUE) return ops == 0 ? 1 : ops;

        int layers = 0;
        // Counts layers at first, first+3, first+6 and so on while the tag matches. With first=65,
        // heights 65, 68 and 71 matching and 74 failing, layers is 3 and the stack is removed.
        for (int y = first; y <= maxY; y += step) {
            p.m_142448_(y);
            ops++;
            if (!chunk.m_8055_(p).m_204336_(BlockTags.f_13090_)) break;
            layers++;
        }
        // Stacks thinner than STRAY_DECK_MIN_LAYERS are left untouched.
        if (layers < STRAY_DECK_MIN_LAYERS) return ops;

        // Covers every layer plus the two blocks above the top one. For first=65 with 3 layers,
        // top is 65+6+2=73, so heights 65 to 73 are cleared of tagged blocks, fences and stairs.
        int top = Math.min(maxY, first + (layers - 1) * step + 2);
        for (int y = first; y <= top; y++) {
            p.m_142448_(y);
            ops++;
            BlockState st = chunk.m_8055_(p);
            Block block = st.m_60734_();
            if (st.m_204336_(BlockTags.f_13090_)
                    || block instanceof FenceBlock
                    || block instanceof StairBlock) {
                set(chunk, p, AIR);
            }
        }
        return ops;
    }

    /**
     * Un tronco e' d'albero se sopra di lui, entro 20 blocchi e passando solo
     * per altri tronchi e al piu' un blocco d'aria consecutivo, ci sono foglie.
     */
    private static boolean isTreeLog(LevelChunk chunk, BlockPos logPos) {
        // Looks at most 20 blocks up, capped at the height limit (exclusive).
        int top = Math.min(logPos.m_123342_() + 20, level.m_151558_());
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(logPos.m_123341_(), logPos.m_123342_(), logPos.m_123343_());
        int airGap = 0;
        for (int y = logPos.m_123342_() + 1; y < top; y++) {
            p.m_142448_(y);
            BlockState st = chunk.m_8055_(p);
            // Logs reset the gap count, while a single empty block is tolerated. Log, log, air,
            // leaves returns true; log, air, air returns false at the second air; any other block,
            // or reaching top, returns false.
            if (st.m_204336_(BlockTags.f_13035_)) return true;
            if (st.m_204336_(BlockTags.f_13106_)) { airGap = 0; continue; }
            if (st.m_60795_() && ++airGap <= 1) continue;
            return false;
        }
        return false;
    }
}
