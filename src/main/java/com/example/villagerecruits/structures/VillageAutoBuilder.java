package com.example.villagerecruits.structures;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.sky.SkyPlotBounds;
import com.example.villagerecruits.structures.cityplan.CityPlan;
import com.example.villagerecruits.structures.cityplan.CityPlanGenerator;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;
import com.example.villagerecruits.structures.cityplan.CityRoadPlanner;
import com.example.villagerecruits.structures.cityplan.Plot;
import com.example.villagerecruits.structures.cityplan.RoadFrontage;
import com.example.villagerecruits.structures.cityplan.RoadSegment;
import com.example.villagerecruits.structures.production.ProductionAreaKeepOut;
import com.example.villagerecruits.structures.workers.PlayerBuildConsent;
import com.example.villagerecruits.structures.workers.VillageBuilderManager;
import com.example.villagerecruits.structures.workers.WorkerBuildDispatcher;
import com.example.villagerecruits.structures.workers.WorkerStructureProvider;
import com.example.villagerecruits.tanks.FactoryKeepOut;
import com.example.villagerecruits.tanks.TankFactoryHeal;
import com.example.villagerecruits.util.VRWorldBorder;
import com.example.villagerecruits.world.OfflineBuildTest;

import java.util.HashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Worker builder: on its own per-village tick offset, every build interval each auto-building village
 * works the next buildable plot of each of its city plans (main center and additional centers).
 * Plots that can never be built are marked built, so they are skipped for good.
 */
@Mod.EventBusSubscriber(modid = "village_recruits", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class VillageAutoBuilder {
    private static int tickCounter = 0;
    public static void reset() { tickCounter = 0; RESOLVE_CACHE.clear(); }

    // Resolved structure per plot, keyed by the plot anchor's packed BlockPos, so a plot that comes up
    // again is not re-resolved. Entries are dropped when the plot is built, skipped or moved.
    private static final HashMap<Long, CachedResolve> RESOLVE_CACHE = new HashMap<>();

    /** Whether a secondary village center may get a new plan: gated by the sky-village and secondary-village
     *  config, then allowed for a center with a known tower footprint, or for a player faction. */
    public static boolean secondaryMayPlan(net.minecraft.server.level.ServerLevel level, com.example.villagerecruits.faction.VillageFaction faction, net.minecraft.core.BlockPos center) {
        if (com.example.villagerecruits.sky.SkyVillages.isSkyCenter(center)
                && !VRConfig.COMMON.SKY_VILLAGES_BUILD.get()) return false;
        if (!VRConfig.COMMON.SECONDARY_VILLAGES_BUILD.get()) return false;
        // Load the persisted plans first, so the tower lookup below does not fail merely because
        // nothing is in memory yet.
        try { CityPlanManager.ensureLoaded(level); } catch (Throwable ignored) { }
        if (TowerFootprint.of(center) != null) return true;
        // Without a tower footprint, only a player faction may plan here.
        return faction != null && PlayerBuildConsent.isPlayerFaction(faction.id);
    }

    /** Plain-English reason a build refusal is happening, read from the village's own state. */
    private static String describeBuildRefusal(net.minecraft.server.level.ServerLevel level,
                                               com.example.villagerecruits.faction.VillageFaction faction,
                                               net.minecraft.core.BlockPos buildPos) {
        try {
            if (VillageBuilderManager.hasPendingInstantJob(faction, buildPos))
                return "a build is ALREADY queued on this slot; it finishes before another starts";
            StringBuilder sb = new StringBuilder("stockpile: ");
            for (com.example.villagerecruits.economy.materials.ResourceFamily fam
                    : com.example.villagerecruits.economy.materials.ResourceFamily.values())
                sb.append(fam).append("=\u00a7f").append(com.example.villagerecruits.economy.materials.VillageMaterialStock.get(faction, fam)).append("\u00a77 ");
            sb.append("\u2014 most often this simply means it cannot AFFORD the next building yet and is saving up (it retries, it never skips the plot). \u00a78/vrbuilddiag for the full picture, /vrcheat on to rule money out.");
            return sb.toString();
        } catch (Throwable t) {
            return "(could not read the village's state: " + t.getClass().getSimpleName() + ")";
        }
    }

    private static final boolean DEBUG = false;

    // Road DIRECTION from a plot, for whatever is built on it. The axis with the larger offset from the anchor to
    // the road target wins; a plot without a road connector or anchor defaults to SOUTH.
    public static Direction roadDirectionOf(CityPlan plan, Plot plot) {
        if (plot.roadConnect == null || plot.anchor == null) return Direction.SOUTH;
        BlockPos target = plot.roadConnect;
        // While the plot's road has not reached it yet, orient by the end of the part already laid, so the
        // direction does not change with every tile the road creeps on.
        BlockPos end = plan != null && !plan.roadReached(plot) ? lastLaidPointOf(plan, plot) : null;
        if (end != null) target = end;
        int dx = target.m_123341_() - plot.anchor.m_123341_();
        int dz = target.m_123343_() - plot.anchor.m_123343_();
        if (Math.abs(dx) >= Math.abs(dz)) return dx >= 0 ? Direction.EAST : Direction.WEST;
        return dz >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    /** The last laid point of the plot's road segment: its start stepped along the segment's direction by
     *  the walkable length. Null when there is no segment or nothing walkable has been laid yet. */
    private static BlockPos lastLaidPointOf(CityPlan plan, Plot plot) {
        RoadSegment seg = plan.roadOf(plot);
        if (seg == null || seg.a == null || seg.b == null) return null;
        int walk = seg.walkableLen();
        if (walk <= 0) return null;
        int sx = Integer.signum(seg.b.m_123341_() - seg.a.m_123341_());
        int sz = Integer.signum(seg.b.m_123343_() - seg.a.m_123343_());
        return new BlockPos(seg.a.m_123341_() + sx * walk, seg.a.m_123342_(),
                seg.a.m_123343_() + sz * walk);
    }

    /** The first verified, non-production structure that fits the plot for this road direction, or, if none
     *  fits, the smallest one seen — or null when no verified structure resolves at all. */
    private static WorkerStructureProvider.Chosen resolveAnyVerified(net.minecraft.server.level.ServerLevel level,
                                                                    BlockPos buildPos, Direction roadDir,
                                                                    int plotWidth, int plotDepth) {
        int budget = Math.max(plotWidth, plotDepth);
        WorkerStructureProvider.Chosen smallest = null;
        for (WorkerStructureProvider.Candidate c : WorkerStructureProvider.candidates(level, buildPos)) {
            if (c.category == WorkerStructureProvider.Category.PRODUCTION) continue;
            if (!com.example.villagerecruits.structures.meta.StructureMetaStore.isVerified(c.key)) continue;
            WorkerStructureProvider.Chosen ch = WorkerStructureProvider.resolveForRoad(level, buildPos, c.key, roadDir);
            if (ch == null) continue;
            int side = Math.max(ch.width, ch.depth);
            if (budget > 0 && side > budget) {
                // Too big for the lot. Remember the smallest as a fallback, keep looking for one that fits.
                if (smallest == null || side < Math.max(smallest.width, smallest.depth)) smallest = ch;
                continue;
            }
            return ch;
        }
        return smallest;
    }

    /** Whether the structure, centred on the plot anchor, keeps a margin from other plots, factories,
     *  production areas, roads and the village's towers, and lies inside the world border. */
    private static boolean standsClear(net.minecraft.server.level.ServerLevel level, CityPlan plan, Plot plot,
                                       WorkerStructureProvider.Chosen ch) {
        if (ch == null || plot == null || plot.anchor == null || plan == null) return false;
        int half = Math.max(ch.width, ch.depth) / 2;
        int ax = plot.anchor.m_123341_(), az = plot.anchor.m_123343_();
        final int m = 2;
        return !CityPlanManager.overlapsAnyVillagePlot(plan.factionId, plan.center, plot, ax, az, half, m)
                && !FactoryKeepOut.blocks(plan.factionId, plan.center, ax, az, half, m)
                && !productionAreaBlocks(level, ax, az, half, m)
                && !CityPlanManager.overlapsAnyVillageRoad(plan.center, ax, az, half, m)
                && !TowerFootprint.overlapsAnyTowerOfVillage(plan.factionId, plan.center, ax, az, half, m)
                && VRWorldBorder.areaInside(level, ax, az, half);
    }

    /** Whether the area overlaps a production keep-out zone, after refreshing the zones. */
    private static boolean productionAreaBlocks(net.minecraft.server.level.ServerLevel level,
                                                int ax, int az, int half, int marginCols) {
        ProductionAreaKeepOut.refresh(level);
        return ProductionAreaKeepOut.blocks(ax, az, half, marginCols);
    }

    /** A resolved structure fits the plot it is to fill — a half size of 0 or less means don't care. */
    private static boolean fitsPlot(WorkerStructureProvider.Chosen ch, int maxHalf) {
        if (ch == null) return false;
        if (maxHalf <= 0) return true;
        return Math.max(ch.width, ch.depth) / 2 <= maxHalf;
    }

    @SubscribeEvent
    public static void onServerTick(net.minecraftforge.event.TickEvent.ServerTickEvent event) {
        if (event.side.isClient()) return;
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END) return;
        tickCounter++;
        net.minecraft.server.level.ServerLevel level = event.getServer().m_129783_();
        if (level == null) return;

        VillageFaction[] all = VillageFactionManager.getAllFactions().toArray(new VillageFaction[0]);
        if (all.length == 0) return;

        for (VillageFaction faction : all) {
            if (!VillageFactionManager.autoBuildsCity(faction)) continue;

            // Random per-village phase, so villages do not all build on the same tick.
            if (faction.buildOffset == -1) {
                faction.buildOffset = level.f_46441_.m_188503_(BUILD_INTERVAL);
            }
            int buildEvery = OfflineBuildTest.buildInterval(BUILD_INTERVAL);
            if (tickCounter % buildEvery != (faction.buildOffset % buildEvery)) continue;

            VillageFactionManager.healForeignCenters(level, faction);
            // The village's plans to serve this tick: its main center, and each additional center.
            java.util.List<CityPlan> plans = new java.util.ArrayList<>();
            if (faction.center != null && VillageFactionManager.stillOwnsCenter(level, faction, faction.center)
                    && PlayerBuildConsent.allowsBuilding(level, faction, faction.center)) {
                CityPlan cp = CityPlanManager.ensurePlan(level, faction, faction.center);
                if (cp != null) plans.add(cp);
                else OfflineBuildTest.idle(level, faction.center, "\u00a7cno city plan\u00a77 \u2014 nothing can be "
                        + "built here until one exists (a plan needs the tower footprint measured, so a village whose "
                        + "spawner never ran, or one still generating, has none)");
            } else if (faction.center != null
                    && VillageFactionManager.stillOwnsCenter(level, faction, faction.center)) {
                // Owned, but build consent is off.
                OfflineBuildTest.idle(level, faction.center, "\u00a7cbuilding NOT ALLOWED here\u00a77 \u2014 build "
                        + "consent is off for this village (a player faction that has not said yes). "
                        + "\u00a78/vrbuilddiag names the record holding the flag.");
            }
            if (faction.additionalCenters != null) {
                for (net.minecraft.core.BlockPos sc : faction.additionalCenters) {
                    if (sc == null) continue;
                    if (!VillageFactionManager.stillOwnsCenter(level, faction, sc)) continue;
                    // A center without a plan yet must be allowed to plan; an existing plan is carried on.
                    if (CityPlanManager.getByCenter(sc) == null && !secondaryMayPlan(level, faction, sc)) continue;
                    if (!PlayerBuildConsent.allowsBuilding(level, faction, sc)) continue;
                    CityPlan cp = CityPlanManager.ensurePlan(level, faction, sc);
                    if (cp != null) plans.add(cp);
                }
            }

            for (CityPlan planRaw : plans) {
                CityPlan plan = CityPlanManager.reconcileWithTower(level, planRaw);
                // Prune plots outside the world border BEFORE choosing the next one.
                CityPlanManager.pruneOutOfBorderPlots(level, plan);
                SkyPlotBounds.prune(level, plan);

                TankFactoryHeal.check(level, plan);
                TankFactoryHeal.adoptStandingWorks(level, plan);

                Plot plot = plan.nextBuildablePlot();
                if (plot == null) {
                    OfflineBuildTest.idle(level, plan.center, "\u00a7anothing to build\u00a77 \u2014 every plot in "
                            + "the plan is built (the city is complete at the current population cap; more beds = "
                            + "more plots)");
                    continue;
                }
                // Without construction, a plot whose anchor is not loaded is left for later.
                boolean construction = VRConfig.COMMON.CONSTRUCTION_ENABLED.get();
                if (!construction && plot.anchor != null && !level.m_46749_(plot.anchor)) continue;

                // Nothing is built while this village's own road work is still running.
                if (RoadGenScheduler.isBusyFor(plan.center) || RoadScheduler.hasPendingFor(plan.center)
                        || RoadPlacer.isBusyFor(plan.center)) {
                    OfflineBuildTest.idle(level, plan.center,
                            "\u00a7ewaiting for ITS OWN road work\u00a77 \u2014 " + RoadScheduler.describeQueue()
                            + "; " + RoadPlacer.describeWork()
                            + ". \u00a78If this never clears, the village is re-laying a road it can never "
                            + "finish; /vrbuilddiag and the plan's road list say which.");
                    continue;
                }

                // Side street and ground work for the plot come first.
                if (CityPlanManager.prepareInfrastructure(level, plan, plot)) {
                    OfflineBuildTest.idle(level, plan.center,
                            "\u00a7epreparing the plot\u00a77 for \u00a7f" + plot.structureKey + "\u00a77 at "
                            + OfflineBuildTest.at(plot.anchor) + " \u2014 laying its side street / working the ground "
                            + "first");
                    continue;
                }

                // A plot whose unbuilt street would run through a finished building is skipped for good.
                RoadSegment segOf = plan.roadOf(plot);
                if (segOf != null && !segOf.built && CityRoadPlanner.crossesBuilding(segOf)) {
                    plot.built = true;
                    CityPlanManager.registerBuiltPlot(plot);
                    if (plot.anchor != null) RESOLVE_CACHE.remove(plot.anchor.m_121878_());
                    CityPlanManager.setDirty(level);
                    OfflineBuildTest.idle(level, plan.center, "\u00a76plot skipped\u00a77 at "
                            + OfflineBuildTest.at(plot.anchor) + " \u2014 the street it faces runs through a finished "
                            + "building, so it is refused and never laid; a house here would stand off the road");
                    continue;
                }

                // Wait for the plot's road to reach it, re-laying a partly built segment if needed.
                if (!plan.roadReached(plot) && CityPlanManager.relayIncompleteRoads(level, plan, plot)) {
                    OfflineBuildTest.idle(level, plan.center, "\u00a7ewaiting for the road to REACH\u00a77 the "
                            + "plot at " + OfflineBuildTest.at(plot.anchor) + " \u2014 re-laying a segment that was "
                            + "only partly built (its steps fell on chunks that were not loaded at the time)");
                    continue;
                }

                long oldPlotKey = plot.anchor != null ? plot.anchor.m_121878_() : 0L;
                // The plot needs a flat road frontage: otherwise it is slid along its road, or dropped when
                // no frontage is flat.
                RoadFrontage.Result frontage = RoadFrontage.ensureFlat(level, plan, plot);
                if (frontage != RoadFrontage.Result.OK) {
                    RESOLVE_CACHE.remove(oldPlotKey);
                    if (frontage == RoadFrontage.Result.DROP) plan.plots.remove(plot);
                    CityPlanManager.setDirty(level);
                    OfflineBuildTest.idle(level, plan.center, frontage == RoadFrontage.Result.DROP
                            ? "\u00a7cdropped a plot\u00a77 at " + OfflineBuildTest.at(plot.anchor)
                            + " \u2014 its whole road frontage is staircase, so nothing can face the street there; "
                            + "the next plot is taken instead"
                            : "\u00a7emoving a plot\u00a77 at " + OfflineBuildTest.at(plot.anchor)
                            + " \u2014 sliding it along its road to find a flat frontage");
                    continue;
                }
                // Build position grounded on the terrain surface (ignoring trees) when its chunk is loaded.
                BlockPos buildPos = plot.anchor;
                if (buildPos != null && level.m_7232_(buildPos.m_123341_() >> 4, buildPos.m_123343_() >> 4)) {
                    int y = RoadGround.surfaceYNoTrees(level, buildPos.m_123341_(), buildPos.m_123343_()) + 1;
                    buildPos = new BlockPos(buildPos.m_123341_(), y, buildPos.m_123343_());
                }
                if (buildPos != null) {
                    Direction roadDir = roadDirectionOf(plan, plot);
                    long plotKey = plot.anchor != null ? plot.anchor.m_121878_() : buildPos.m_121878_();
                    CachedResolve cached = RESOLVE_CACHE.get(plotKey);
                    WorkerStructureProvider.Chosen chosen;
                    if (cached != null && cached.roadDir == roadDir
                            && java.util.Objects.equals(cached.structureKey, plot.structureKey)) {
                        // Same plot, same requested structure, same direction: reuse the earlier answer.
                        chosen = cached.chosen;
                    } else {
                        chosen = WorkerStructureProvider.resolveForRoad(level, buildPos, plot.structureKey, roadDir);
                    }
                    int plotHalf = Math.max(plot.width, plot.depth) / 2;
                    // A structure larger than the plot grows the plot if it still stands clear; otherwise
                    // another verified structure is looked for.
                    if (chosen != null && plot.anchor != null && !fitsPlot(chosen, plotHalf)) {
                        if (standsClear(level, plan, plot, chosen)) {
                            plot.width = chosen.width;
                            plot.depth = chosen.depth;
                            CityPlanManager.setDirty(level);
                        } else {
                            chosen = null;
                            RESOLVE_CACHE.remove(plotKey);
                        }
                    }
                    if (chosen == null) {
                        chosen = resolveAnyVerified(level, buildPos, roadDir, plot.width, plot.depth);
                        if (chosen != null && !standsClear(level, plan, plot, chosen)) chosen = null;
                        if (chosen != null) {
                            plot.structureKey = chosen.key;
                            plot.width = chosen.width;
                            plot.depth = chosen.depth;
                            CityPlanManager.setDirty(level);
                        }
                    }
                    if (chosen == null) {
                        // An unusable lot is skipped for good, not retried every tick.
                        plot.built = true;
                        CityPlanManager.registerBuiltPlot(plot);
                        RESOLVE_CACHE.remove(plotKey);
                        CityPlanManager.setDirty(level);
                        continue;
                    }
                    // A plot standing exactly one block further from its road than the chosen structure's
                    // face needs is pulled one block toward the road, if it still stands clear there.
                    if (plot.roadConnect != null && plot.anchor != null) {
                        int ux = Integer.signum(plot.anchor.m_123341_() - plot.roadConnect.m_123341_());
                        int uz = Integer.signum(plot.anchor.m_123343_() - plot.roadConnect.m_123343_());
                        int sideDist = Math.abs(plot.anchor.m_123341_() - plot.roadConnect.m_123341_())
                                + Math.abs(plot.anchor.m_123343_() - plot.roadConnect.m_123343_());
                        int want = CityPlanGenerator.roadFaceOffset()
                                + WorkerStructureProvider.extentToward(chosen, -ux, -uz);
                        int shift = sideDist - want;
                        if ((ux != 0 || uz != 0) && shift == 1) {
                            BlockPos was = plot.anchor;
                            plot.anchor = new BlockPos(was.m_123341_() - ux, was.m_123342_(), was.m_123343_() - uz);
                            plot.nudgeX -= ux;
                            plot.nudgeZ -= uz;
                            if (standsClear(level, plan, plot, chosen)) {
                                RESOLVE_CACHE.remove(plotKey);
                                plotKey = plot.anchor.m_121878_();
                                buildPos = new BlockPos(plot.anchor.m_123341_(), buildPos.m_123342_(),
                                        plot.anchor.m_123343_());
                                CityPlanManager.setDirty(level);
                            } else {
                                plot.anchor = was;
                                plot.nudgeX += ux;
                                plot.nudgeZ += uz;
                            }
                        }
                    }
                    // Record the footprint actually chosen, so the built columns are recomputed.
                    if (chosen.width > 0 && chosen.depth > 0
                            && (plot.builtWidth != chosen.width || plot.builtDepth != chosen.depth)) {
                        plot.builtWidth = chosen.width;
                        plot.builtDepth = chosen.depth;
                        CityPlanManager.markBuiltColumnsStale();
                        CityPlanManager.setDirty(level);
                    }
                    RESOLVE_CACHE.put(plotKey, new CachedResolve(plot.structureKey, roadDir, chosen));
                    // Floor height from the plot's road, when the road's chunk is loaded.
                    if (plot.roadConnect != null && level.m_7232_(plot.roadConnect.m_123341_() >> 4, plot.roadConnect.m_123343_() >> 4)) {
                        chosen.groundOverride = BuildFloorY.resolve(level, plan, plot);
                    }
                    // A lot where the structure would stand in water it may not be built in is skipped for good.
                    if (construction && level.m_7232_(buildPos.m_123341_() >> 4, buildPos.m_123343_() >> 4)
                            && VillageBuilderManager.wouldPlaceInWater(level, faction.id, buildPos, chosen)
                            && !VillageBuilderManager.waterBuildAllowed(level, buildPos, chosen)) {
                        plot.built = true;
                        CityPlanManager.registerBuiltPlot(plot);
                        RESOLVE_CACHE.remove(plotKey);
                        CityPlanManager.setDirty(level);
                        continue;
                    }
                    int occHz = Math.max(chosen.width, chosen.depth) / 2;
                    boolean builtNeighbour = CityPlanManager.overlapsAnyVillageBuiltPlotExact(
                            plan.center, plot, buildPos.m_123341_(), buildPos.m_123343_(), chosen.width, chosen.depth, 0);
                    boolean onRoad = CityPlanManager.overlapsAnyVillageRoad(plan.center, buildPos.m_123341_(), buildPos.m_123343_(), occHz, 0);
                    // The world is only read for occupancy when the chunk is loaded.
                    boolean occupied = !builtNeighbour && !onRoad
                            && level.m_7232_(buildPos.m_123341_() >> 4, buildPos.m_123343_() >> 4)
                            && PlotOccupancy.isOccupied(
                                    level, buildPos.m_123341_(), buildPos.m_123343_(), occHz,
                                    chosen.groundOverride != Integer.MIN_VALUE
                                            ? chosen.groundOverride + 1 : buildPos.m_123342_());
                    if (!builtNeighbour && !onRoad && !occupied) {
                        boolean built;
                        if (construction) {
                            built = WorkerBuildDispatcher.dispatch(level, faction.id, buildPos, chosen);
                        } else {
                            built = VillageBuildingManager.tryBuildStructure(level, faction.id, buildPos);
                        }
                        if (!built) {
                            // The plot stays unbuilt and is retried; say why it could not start.
                            OfflineBuildTest.idle(level, plan.center, "\u00a76cannot start\u00a77 \u00a7f" + plot.structureKey
                                    + "\u00a77 at " + OfflineBuildTest.at(buildPos) + " \u2014 "
                                    + describeBuildRefusal(level, faction, buildPos));
                            continue;
                        }
                        // A lot the manager only QUEUED is not built yet; wait for the job.
                        if (construction
                                && VillageBuilderManager.hasPendingInstantJob(faction, buildPos)) {
                            continue;
                        }
                        plot.built = true;
                        CityPlanManager.registerBuiltPlot(plot);
                        RESOLVE_CACHE.remove(plotKey);
                        // Without construction, connect the building to the road right away.
                        if (!construction && !plot.roadBuilt
                                && CityRoadPlanner.layConnector(level, plan, plot, chosen, true)) {
                            plot.roadBuilt = true;
                        }
                        CityPlanManager.setDirty(level);
                    } else {
                        // Covered by a built plot, on the road, or already occupied: skipped for good, and said why.
                        plot.built = true;
                        CityPlanManager.registerBuiltPlot(plot);
                        RESOLVE_CACHE.remove(plotKey);
                        CityPlanManager.setDirty(level);
                        OfflineBuildTest.idle(level, plan.center, "\u00a76plot skipped\u00a77 at " + OfflineBuildTest.at(buildPos) + " \u2014 "
                                + (builtNeighbour ? "another BUILT plot already covers it"
                                   : onRoad ? "the building would sit on the road"
                                            : "something is already built there"));
                    }
                }
            }
        }
    }

    private static final int BUILD_INTERVAL = 100; // ~5 seconds between builds per faction

    /** Resolve cache value — only valid for the SAME road direction AND the SAME requested structure. */
    private static final class CachedResolve {
        final String structureKey; final Direction roadDir; final WorkerStructureProvider.Chosen chosen;
        CachedResolve(String structureKey, Direction roadDir, WorkerStructureProvider.Chosen chosen) {
            this.structureKey = structureKey; this.roadDir = roadDir; this.chosen = chosen;
        }
    }
}
