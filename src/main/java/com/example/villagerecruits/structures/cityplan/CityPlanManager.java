package com.example.villagerecruits.structures.cityplan;

import com.example.villagerecruits.data.CityPlanSaveData;
import com.example.villagerecruits.economy.PopulationCap;
import com.example.villagerecruits.faction.VillageCenterCluster;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.RoadGenScheduler;
import com.example.villagerecruits.structures.RoadGround;
import com.example.villagerecruits.structures.RoadPlacer;
import com.example.villagerecruits.structures.RoadScheduler;
import com.example.villagerecruits.structures.TowerFootprint;
import com.example.villagerecruits.structures.production.VillageProductionManager;
import com.example.villagerecruits.structures.workers.WorkerStructureProvider;
import com.example.villagerecruits.util.VRWorldBorder;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Registro del piano città per villaggio (faction center), persistito.
 *
 * <p>Stessa chiave dei cluster ({@code centerKey}) → ogni nucleo ha il suo
 * piano. Il salvataggio va sulla dimensione overworld: ogni livello
 * "apre" lo stesso {@link CityPlanSaveData}.
 */
public final class CityPlanManager {

    private static final Set<Long> BUILT_COLUMNS = new HashSet<>();

    /** registra le colonne xz occupate da un lotto GIA' costruito. */
    public static void registerBuiltPlot(Plot p) {
        if (p == null || p.anchor == null || !p.built) return;
        int w = p.builtWidth > 0 ? p.builtWidth : p.width;
        int d = p.builtDepth  > 0 ? p.builtDepth  : p.depth;
        int xLo = WorkerStructureProvider.extentToward(w, d, -1, 0);
        int xHi = WorkerStructureProvider.extentToward(w, d,  1, 0);
        int zLo = WorkerStructureProvider.extentToward(w, d,  0,-1);
        int zHi = WorkerStructureProvider.extentToward(w, d,  0, 1);
        int ax = p.anchor.m_123341_();
        int az = p.anchor.m_123343_();
        for (int dx = -xLo; dx <= xHi; dx++) {
            for (int dz = -zLo; dz <= zHi; dz++) {
                BUILT_COLUMNS.add(CityPlan.colKey(ax + dx, az + dz));
            }
        }
    }
    public static boolean insideBuiltPlot(int x, int z) {
        return !BUILT_COLUMNS.isEmpty() && BUILT_COLUMNS.contains(CityPlan.colKey(x, z));
    }

    /** reset dei lotti costruiti + marcatore di freschezza. */
    public static void clearBuiltColumns() { BUILT_COLUMNS.clear(); BUILT_COLUMNS_FRESH = false; }

    private static boolean BUILT_COLUMNS_FRESH = false;

    /** invalida il set: il prossimo refresh lo ricostruisce. */
    public static void markBuiltColumnsStale() { BUILT_COLUMNS_FRESH = false; }

    /** ricostruisce BUILT_COLUMNS dai lotti GIA' costruiti salvati nei piani. */
    public static void refreshBuiltColumns() {
        if (BUILT_COLUMNS_FRESH) return;
        BUILT_COLUMNS_FRESH = true;
        BUILT_COLUMNS.clear();
        for (CityPlan plan : PLANS.values()) {
            if (plan == null || plan.plots == null) continue;
            for (Plot p : plan.plots) registerBuiltPlot(p); // registerBuiltPlot filtra !p.built
        }
    }

    private CityPlanManager() {}

    private static final Map<Long, CityPlan> PLANS = new HashMap<>();

    /** raggio (xz) oltre cui un altro piano è considerato "lontano" e non viene testato. */
    private static final int PLAN_REACH = 256;

    /** sovrapposizione con i lotti del piano proprio e dei piani degli altri
     *  centri dello stesso villaggio. */
    public static boolean overlapsAnyVillagePlot(String factionId, BlockPos center,
            Plot except, int ax, int az, int half, int margin) {
        CityPlan own = getByCenter(center);
        if (own != null && own.overlapsOtherPlot(except, ax, az, half, margin)) return true;
        if (factionId == null || center == null) return false;
        VillageFaction f = VillageFactionManager.getFaction(factionId);
        if (f == null) return false;
        for (BlockPos c : VillageCenterCluster.centersOfVillage(f, center)) {
            if (c == null || c.equals(center)) continue;
            CityPlan sibling = getByCenter(c);
            if (sibling == null || sibling == own) continue;
            if (sibling.overlapsOtherPlot(except, ax, az, half, margin)) return true;
        }
        return false;
    }

    /** sovrapposizione SOLO coi lotti GIA' COSTRUITI, del piano proprio e di
     *  ogni piano entro {@link #PLAN_REACH}. */
    public static boolean overlapsAnyVillageBuiltPlot(String factionId, BlockPos center,
            Plot except, int ax, int az, int half, int margin) {
        CityPlan own = getByCenter(center);
        if (own != null && own.overlapsBuiltPlot(except, ax, az, half, margin)) return true;
        for (CityPlan other : PLANS.values()) {
            if (other == null || other == own || other.center == null) continue;
            int dx = Math.abs(other.center.m_123341_() - ax);
            int dz = Math.abs(other.center.m_123343_() - az);
            if (Math.max(dx, dz) > PLAN_REACH) continue;
            if (other.overlapsBuiltPlot(except, ax, az, half, margin)) return true;
        }
        return false;
    }

    /** variante EXACT: ingombro larghezza × profondità invece del mezzo lato. */
    public static boolean overlapsAnyVillageBuiltPlotExact(BlockPos center,
            Plot except, int ax, int az, int width, int depth, int margin) {
        CityPlan own = getByCenter(center);
        if (own != null && own.overlapsBuiltPlotExact(except, ax, az, width, depth, margin)) return true;
        for (CityPlan other : PLANS.values()) {
            if (other == null || other == own || other.center == null) continue;
            int dx = Math.abs(other.center.m_123341_() - ax);
            int dz = Math.abs(other.center.m_123343_() - az);
            if (Math.max(dx, dz) > PLAN_REACH) continue;
            if (other.overlapsBuiltPlotExact(except, ax, az, width, depth, margin)) return true;
        }
        return false;
    }

    /** isolamento dalle STRADE del piano proprio e dei piani entro {@link #PLAN_REACH}. */
    public static boolean overlapsAnyVillageRoad(BlockPos center, int ax, int az, int half, int margin) {
        CityPlan own = getByCenter(center);
        if (own != null && own.overlapsRoad(ax, az, half, margin)) return true;
        for (CityPlan other : PLANS.values()) {
            if (other == null || other == own || other.center == null) continue;
            int dx = Math.abs(other.center.m_123341_() - ax);
            int dz = Math.abs(other.center.m_123343_() - az);
            if (Math.max(dx, dz) > PLAN_REACH) continue;
            if (other.overlapsRoad(ax, az, half, margin)) return true;
        }
        return false;
    }

    public static CityPlan getByCenter(BlockPos center) {
        return center == null ? null : PLANS.get(VillageFaction.centerKey(center));
    }

    public static Map<Long, CityPlan> getAll() { return PLANS; }

    /** Registra/aggiorna un piano per il suo centro. */
    public static void put(CityPlan plan) {
        if (plan == null || plan.center == null) return;
        PLANS.put(VillageFaction.centerKey(plan.center), plan);
    }

    /** Svuota i piani, le colonne costruite e i bracci della croce di fondazione. */
    public static void reset() {
        PLANS.clear();
        clearBuiltColumns();
        FoundingCross.ARMS.clear();
    }

    /** Rimuove il piano di un centro (e la sua croce di fondazione). */
    public static void remove(ServerLevel level, BlockPos center) {
        if (center == null) return;
        ensureLoaded(level);
        boolean changed = PLANS.remove(VillageFaction.centerKey(center)) != null;
        // la croce era del piano: niente piano → niente croce
        changed |= FoundingCross.remove(center);
        if (changed) markDirty(level);
    }

    /** Assicura il piano del villaggio sul suo centro. */
    public static CityPlan ensurePlan(ServerLevel level, VillageFaction faction) {
        if (faction == null) return null;
        return ensurePlan(level, faction, faction.center);
    }

    /**
     * Crea il piano se manca; se il cap effettivo del nucleo
     * ({@link PopulationCap#effectiveCap}) è cresciuto, lo rigenera attorno al piano
     * esistente riportando lo stato di lotti e strade.
     */
    public static CityPlan ensurePlan(ServerLevel level, VillageFaction faction, BlockPos center) {
        if (faction == null || center == null) return null;
        ensureLoaded(level);
        long key = VillageFaction.centerKey(center);
        int target = Math.max(1, PopulationCap.effectiveCap(faction, center));
        CityPlan existing = PLANS.get(key);
        if (existing == null) {
            long seed = level.f_46441_.m_188505_();
            CityPlan fresh = CityPlanGenerator.generate(
                    level, faction.id, center, target, seed);
            PLANS.put(key, fresh);
            markDirty(level);
            return fresh;
        }
        if (target > existing.targetPlotCount) {
            CityPlan grown = CityPlanGenerator.generate(
                    level, existing.factionId, center, target, existing.seed, existing);
            carryOver(existing, grown);
            PLANS.put(key, grown);
            markDirty(level);
            return grown;
        }
        return existing;
    }

    /** Porta sul piano nuovo lo STATO dei lotti/strade dell'esistente, abbinandoli per
     *  posizione dell'ANCORA pianificata. Gli spiazzamenti (SLIDE e NUDGE) vengono
     *  riapplicati. */
    private static void carryOver(CityPlan oldPlan, CityPlan newPlan) {
        Map<Long, Plot> byAnchor = new HashMap<>();
        for (Plot o : oldPlan.plots) if (o.plannedAnchor() != null) byAnchor.put(anchorKey(o.plannedAnchor()), o);
        for (Plot p : newPlan.plots) {
            if (p.anchor == null) continue;
            Plot o = byAnchor.get(anchorKey(p.anchor));
            if (o == null) continue;
            p.built      = o.built;
            p.roadBuilt  = o.roadBuilt;
            // un edificio in posa (pending) viene riportato con tutto il suo stato
            if (o.pendingPlacement) {
                p.pendingPlacement = true;
                p.pendingKey = o.pendingKey;
                p.pendingFacingDeg = o.pendingFacingDeg;
                p.pendingFactionId = o.pendingFactionId;
                p.pendingGroundY = o.pendingGroundY;
                p.pendingBlocks  = o.pendingBlocks;
                p.pendingStartTick = o.pendingStartTick;
                p.pendingFinishTick = o.pendingFinishTick;
                p.pendingBill = o.pendingBill;
            }
            if (o.slideX != 0 || o.slideZ != 0) {
                p.slideX = o.slideX; p.slideZ = o.slideZ;
                p.anchor = p.anchor.m_7918_(o.slideX, 0, o.slideZ);
                if (p.roadConnect != null) p.roadConnect = p.roadConnect.m_7918_(o.slideX, 0, o.slideZ);
            }
            if (o.nudgeX != 0 || o.nudgeZ != 0) {
                p.nudgeX = o.nudgeX; p.nudgeZ = o.nudgeZ;
                p.anchor = p.anchor.m_7918_(o.nudgeX, 0, o.nudgeZ);
            }
        }
        // STESSA cosa per le strade: costruita + slide + estensione della coda
        for (RoadSegment ns : newPlan.roads) {
            for (RoadSegment os : oldPlan.roads) {
                if (sameRoad(ns, os)) {
                    ns.built = os.built;
                    // il progresso di posa sopravvive alla ri-pianificazione
                    ns.laidComplete = os.laidComplete;
                    ns.placePending = os.placePending;
                    ns.reach = os.reach;
                    if (os.slideX != 0 || os.slideZ != 0) {
                        ns.slideX = os.slideX; ns.slideZ = os.slideZ;
                        if (ns.a != null) ns.a = ns.a.m_7918_(os.slideX, 0, os.slideZ);
                        if (ns.b != null) ns.b = ns.b.m_7918_(os.slideX, 0, os.slideZ);
                    }
                    // la quota MISURATA sopravvive
                    if (os.laidY != null) ns.laidY = os.laidY.clone();
                    if (os.tipExtend != 0 && ns.a != null && ns.b != null) {
                        ns.tipExtend = os.tipExtend;
                        ns.b = ns.b.m_7918_(Integer.signum(ns.b.m_123341_() - ns.a.m_123341_()) * os.tipExtend, 0,
                                             Integer.signum(ns.b.m_123343_() - ns.a.m_123343_()) * os.tipExtend);
                    }
                    break;
                }
            }
        }
    }

    private static long anchorKey(BlockPos p) {
        return ((long) p.m_123341_()) << 32 | (p.m_123343_() & 0xFFFFFFFFL);
    }

    /** stessa strada (endpoint xz uguali) per il riporto stato su rigenerazione. */
    private static boolean sameRoad(RoadSegment x, RoadSegment y) {
        BlockPos xa = x.plannedA(), xb = x.plannedB(), ya = y.plannedA(), yb = y.plannedB();
        if (xa == null || xb == null || ya == null || yb == null) return false;
        return xa.m_123341_() == ya.m_123341_() && xa.m_123343_() == ya.m_123343_()
            && xb.m_123341_() == yb.m_123341_() && xb.m_123343_() == yb.m_123343_();
    }

    /**
     * un piazzamento async e' appena TERMINATO: azzera {@code placePending}
     * sul segmento accodato e, se il piano live e' un altro oggetto, anche sul
     * segmento corrispondente di quello live.
     */
    public static void roadPlacementFinished(ServerLevel level, CityPlan queuedPlan, RoadSegment queuedSegment) {
        if (queuedSegment == null) return;
        queuedSegment.placePending = false;

        CityPlan live = queuedPlan == null || queuedPlan.center == null
            ? null : getByCenter(queuedPlan.center);
        if (live != null && live != queuedPlan) {
            for (RoadSegment candidate : live.roads) {
                if (sameRoad(candidate, queuedSegment)) {
                    candidate.placePending = false;
                    break;
                }
            }
        }
        markDirty(level);
    }

    /**
     * PREPARA l'infrastruttura del lotto: posa le STRADE della sua catena,
     * risalendo i genitori finché non si trova una strada già costruita.
     */
    public static boolean prepareInfrastructure(ServerLevel level, CityPlan plan, Plot plot) {
        boolean did = false;

        // strade: risali il padre finché trovi una già costruita, poi laid gli anelli MANCANTI.
        RoadSegment road = plan.roadOf(plot);
        java.util.List<RoadSegment> chain = new java.util.ArrayList<>();
        int guard = 0; RoadSegment cur = road;
        while (cur != null && !cur.built && guard++ <= plan.roads.size()) {
            chain.add(cur);
            cur = cur.parentIndex >= 0 && cur.parentIndex < plan.roads.size()
                ? plan.roads.get(cur.parentIndex) : null;
        }
        java.util.Map<RoadSegment, Integer> laidTipY = new java.util.HashMap<>();
        for (int i = chain.size() - 1; i >= 0; i--) {
            RoadSegment seg = chain.get(i);
            if (seg.built) continue;
            if (!RoadFrontage.ensureFlatGraft(level, plan, seg)) {
                // il tratto non attacca a un terreno abbastanza piano: si prova ad allungare la rampa
                RoadSegment grown = RoadFrontage.extendRampForGraft(level, plan, seg);
                if (grown != null) {
                    CityRoadPlanner.LayResult gres = new CityRoadPlanner.LayResult();
                    int gtipY = CityRoadPlanner.layStreet(level, plan, grown, connectStartY(level, plan, grown, laidTipY), gres);
                    if (gres.laidAny()) { laidTipY.put(grown, gtipY); grown.laidComplete = gres.complete(); grown.reach = Math.max(grown.reach, gres.reachFromA); }
                    did = true;
                    break;
                }
                // nessuna rampa possibile: si scartano i lotti del segmento
                RoadFrontage.dropPlotsOf(plan, seg);
                did = true;
                break;
            } else {
                int startY = connectStartY(level, plan, seg, laidTipY);
                CityRoadPlanner.LayResult res = new CityRoadPlanner.LayResult();
                int tipY = CityRoadPlanner.layStreet(level, plan, seg, startY, res);
                if (!res.laidAny()) break;
                laidTipY.put(seg, tipY);
                seg.built = true;
                seg.laidComplete = res.complete();
                seg.reach = Math.max(seg.reach, res.reachFromA);
                did = true;
            }
        }

        if (did) markDirty(level);
        return did;
    }

    /**
     * (ri)posa OGNI segmento della catena del lotto non ancora costruito o non
     * completo, dal più vicino al centro in giù.
     * no-op veloce se la catena e' gia completa.
     */
    public static boolean relayIncompleteRoads(ServerLevel level, CityPlan plan, Plot plot) {
        if (plan == null || plot == null) return false;
        RoadSegment road = plan.roadOf(plot);
        if (road == null) return false;
        java.util.List<RoadSegment> chain = new java.util.ArrayList<>();
        int guard = 0; RoadSegment cur = road;
        while (cur != null && guard++ <= plan.roads.size()) {
            if (!cur.built || !cur.laidComplete) chain.add(cur); // laid gli anelli incompleti
            cur = cur.parentIndex >= 0 && cur.parentIndex < plan.roads.size()
                ? plan.roads.get(cur.parentIndex) : null;
        }
        if (chain.isEmpty()) return false;
        boolean did = false;
        java.util.Map<RoadSegment, Integer> laidTipY = new java.util.HashMap<>();
        for (int i = chain.size() - 1; i >= 0; i--) {
            RoadSegment seg = chain.get(i);
            int startY = connectStartY(level, plan, seg, laidTipY);
            CityRoadPlanner.LayResult res = new CityRoadPlanner.LayResult();
            int tipY = CityRoadPlanner.layStreet(level, plan, seg, startY, res);
            if (!res.laidAny()) break;
            laidTipY.put(seg, tipY);
            seg.built = true;
            seg.laidComplete = res.complete();
            seg.reach = Math.max(seg.reach, res.reachFromA);
            did = true;
        }
        if (did) markDirty(level);
        return did;
    }

    /**
     * RI-POSA fino a {@code budget} strade fantasma della frazione (costruite ma
     * {@code isGhost}), saltando quelle il cui padre fantasma non e' stato riposato in
     * questo giro e quelle la cui prossima cella cade in un chunk non caricato.
     * Ritorna quanti segmenti ha riposato.
     */
    public static int healGhostRoads(ServerLevel level, CityPlan plan, int budget) {
        if (level == null || plan == null || plan.roads.isEmpty() || budget <= 0) return 0;
        // non ingolfare uno streamer mentre sta GIA posando: si ritenta al prossimo giro
        if (RoadGenScheduler.isBusyFor(plan.center) || RoadScheduler.hasPendingFor(plan.center)
            || RoadPlacer.isBusyFor(plan.center)) return 0;
        java.util.Map<RoadSegment, Integer> laidTipY = new java.util.HashMap<>();
        int healed = 0;
        for (int i = 0; i < plan.roads.size() && healed < budget; i++) {
            RoadSegment seg = plan.roads.get(i);
            if (seg == null || !seg.built || !isGhost(seg) || seg.a == null || seg.b == null) continue;
            // padre fantasma non ancora riposato in questo giro: prima il padre
            RoadSegment parent = seg.parentIndex >= 0 && seg.parentIndex < plan.roads.size()
                ? plan.roads.get(seg.parentIndex) : null;
            if (parent != null && isGhost(parent) && !laidTipY.containsKey(parent)) continue;
            // la prossima cella oltre l'ultimo reach misurato deve stare in un chunk caricato
            if (seg.reach >= 0 && !seg.placePending) {
                int sx = Integer.signum(seg.b.m_123341_() - seg.a.m_123341_());
                int sz = Integer.signum(seg.b.m_123343_() - seg.a.m_123343_());
                int nx = seg.a.m_123341_() + sx * (seg.reach + 1);
                int nz = seg.a.m_123343_() + sz * (seg.reach + 1);
                if (!level.m_7232_(nx >> 4, nz >> 4)) continue;
            }
            CityRoadPlanner.LayResult res = new CityRoadPlanner.LayResult();
            int tipY = CityRoadPlanner.layStreet(level, plan, seg, connectStartY(level, plan, seg, laidTipY), res);
            if (!res.laidAny()) continue;
            laidTipY.put(seg, tipY);
            seg.laidComplete = res.complete();
            seg.reach = Math.max(seg.reach, res.reachFromA);
            healed++;
        }
        if (healed > 0) markDirty(level);
        return healed;
    }

    /** un segmento e' "fantasma" se la sua posa non e' completa o e' ancora in sospeso. */
    public static boolean isGhost(RoadSegment s) { return s != null && (!s.laidComplete || s.placePending); }

    /** quante strade costruite della frazione sono fantasma. */
    public static int ghostRoadCount(CityPlan plan) {
        if (plan == null) return 0;
        int n = 0;
        for (RoadSegment r : plan.roads) if (r != null && r.built && isGhost(r)) n++;
        return n;
    }

    /**
     * Quota di partenza per COLLEGARE un segmento al suo genitore: la quota di punta
     * del genitore appena posato (se c'e'), altrimenti la quota stradale della piazza
     * se parte dal centro, altrimenti la superficie se il chunk e' caricato
     * ({@code Integer.MIN_VALUE} se no).
     */
    private static int connectStartY(ServerLevel level, CityPlan plan, RoadSegment seg,
                                     java.util.Map<RoadSegment, Integer> laidTipY) {
        RoadSegment parent = seg.parentIndex >= 0 && seg.parentIndex < plan.roads.size()
            ? plan.roads.get(seg.parentIndex) : null;
        if (parent != null && laidTipY.containsKey(parent)) return laidTipY.get(parent);
        int ox = seg.a.m_123341_(), oz = seg.a.m_123343_();
        if (plan.center != null && ox == plan.center.m_123341_() && oz == plan.center.m_123343_()) {
            return CityRoadPlanner.centerRoadY(plan.center);
        }
        if (level.m_7232_(ox >> 4, oz >> 4)) {
            return RoadGround.surfaceYNoTrees(level, ox, oz);
        }
        return Integer.MIN_VALUE;
    }

    /** Trasferisce il piano di un centro a un'altra fazione; se il piano non c'e',
     *  ne registra uno vuoto che non cresce più. */
    public static void transferPlan(ServerLevel level, String oldFaction, String newFaction, BlockPos center) {
        if (center == null) return;
        ensureLoaded(level);
        long key = VillageFaction.centerKey(center);
        CityPlan plan = PLANS.get(key);
        if (plan != null) plan.factionId = newFaction;
        if (plan == null) {
            plan = new CityPlan(newFaction, center);
            plan.targetPlotCount = Integer.MAX_VALUE; // mai crescere un trasferimento
            PLANS.put(key, plan);
        }
        markDirty(level);
    }

    /**
     * Rimuove dal piano i lotti NON ancora costruiti che cadono FUORI dal
     * confine del mondo. I lotti GIÀ costruiti restano.
     * @return true se almeno un lotto è stato rimosso dal piano.
     */
    public static boolean pruneOutOfBorderPlots(ServerLevel level, CityPlan plan) {
        if (level == null || plan == null || plan.plots.isEmpty()) return false;
        boolean removed = plan.plots.removeIf(p -> !p.built
            && p.anchor != null
            && !VRWorldBorder.areaInside(level,
                p.anchor.m_123341_(), p.anchor.m_123343_(),
                Math.max(p.width, p.depth) / 2));
        if (removed) markDirty(level);
        return removed;
    }

    /**
     * CUCITURA con la PRODUZIONE: ogni sito produttivo della fazione nella stessa
     * cella-chunk del centro, la cui ancora non e' ancora coperta da un lotto, viene
     * agganciato al lotto produttivo libero più vicino sullo stesso lato della strada
     * (1 sito = 1 SOLO lotto, mai un lotto che e' già l'ancora di un altro sito): il
     * lotto prende ancora, struttura e ingombro del sito e diventa costruito.
     * Ritorna true se ha cambiato qualcosa.
     */
    private static boolean reconcileWithProductionSites(ServerLevel level, CityPlan plan) {
        if (level == null || plan == null || plan.center == null || plan.factionId == null) return false;
        Set<Long> anchored = new HashSet<>();
        for (Plot p : plan.plots) { if (p.anchor != null) anchored.add(anchorKey(p.anchor)); }

        boolean changed = false;
        Set<Plot> claimed = Collections.newSetFromMap(new IdentityHashMap<>());
        Set<Long> siteAnchors = new HashSet<>();
        for (VillageProductionManager.Site candidate : VillageProductionManager.sitesOf(plan.factionId)) {
            if (candidate != null && candidate.anchor != null) siteAnchors.add(anchorKey(candidate.anchor));
        }
        for (VillageProductionManager.Site site : VillageProductionManager.sitesOf(plan.factionId)) {
            if (site == null || site.anchor == null || site.center == null) continue;
            // solo i siti di QUESTA fetta (stessa cella-chunk del centro)
            if ((site.center.m_123341_() >> 4) != (plan.center.m_123341_() >> 4)
                    || (site.center.m_123343_() >> 4) != (plan.center.m_123343_() >> 4)) continue;
            // già coperto dall'ancora di un lotto del piano
            if (anchored.contains(anchorKey(site.anchor))) continue;
            Plot slot = slotOf(plan, site.anchor);
            if (slot == null || !claimed.add(slot)) continue;
            // lo slot è già l'ancora di un altro sito
            if (slot.anchor != null && siteAnchors.contains(anchorKey(slot.anchor))) continue;
            int[] wd = CityPlanGenerator.footprintOf(level, site.anchor, site.structureKey);
            slot.anchor = site.anchor;
            slot.structureKey = site.structureKey;
            slot.productionSubtype = site.subtype == null ? slot.productionSubtype : site.subtype.metaSubtype();
            if (wd != null) { slot.width = wd[0]; slot.depth = wd[1]; }
            slot.built = true;
            changed = true;
            LogUtils.getLogger().info("[VillageRecruits][CityPlan] plot re-anchored onto the building standing on it: "
                    + site.structureKey + " at " + site.anchor + " (plan " + plan.factionId + ")");
        }
        return changed;
    }

    /** il lotto produttivo più vicino (misurato dal suo roadConnect) sullo stesso lato
     *  della strada dell'ancora, entro 64 blocchi. */
    private static Plot slotOf(CityPlan plan, BlockPos anchor) {
        Plot best = null; long bestDist = Long.MAX_VALUE;
        for (Plot p : plan.plots) {
            if (p.anchor == null || p.roadConnect == null || p.productionSubtype == null) continue;
            int sx = Integer.signum(p.anchor.m_123341_() - p.roadConnect.m_123341_());
            int sz = Integer.signum(p.anchor.m_123343_() - p.roadConnect.m_123343_());
            if (sx != Integer.signum(anchor.m_123341_() - p.roadConnect.m_123341_())
                    || sz != Integer.signum(anchor.m_123343_() - p.roadConnect.m_123343_())) continue;
            long dx = anchor.m_123341_() - p.roadConnect.m_123341_(), dz = anchor.m_123343_() - p.roadConnect.m_123343_();
            long d = dx * dx + dz * dz;
            if (d < bestDist) { bestDist = d; best = p; }
        }
        return bestDist <= (long) 64 * 64 ? best : null;
    }

    /**
     * DIFESA anti-invasione: se un lotto cade DENTRO l'ingombro di una torre del
     * villaggio ({@link TowerFootprint}), il piano si RI-GENERA riportando lo stato del
     * vecchio e riaggiungendo i lotti invasori GIÀ COSTRUITI che il piano nuovo non ha
     * più. Torna il piano (nuovo o invariato).
     */
    public static CityPlan reconcileWithTower(ServerLevel level, CityPlan plan) {
        if (level == null || plan == null || plan.center == null || plan.plots.isEmpty()) return plan;
        // prima aggancia i siti produttivi ai lotti (vedi reconcileWithProductionSites)
        if (reconcileWithProductionSites(level, plan)) markDirty(level);
        try {
            if (TowerFootprint.of(plan.center) == null) return plan; // torre non ancora nota: nulla da confrontare
            List<Plot> intruding = new ArrayList<>();
            for (Plot p : plan.plots) {
                if (p.anchor == null) continue;
                if (TowerFootprint.overlapsAnyTowerOfVillage(plan.factionId, plan.center,
                        p.anchor.m_123341_(), p.anchor.m_123343_(), Math.max(p.width, p.depth) / 2, 2)) {
                    intruding.add(p);
                }
            }
            if (intruding.isEmpty()) return plan;
            // RI-GENERA il piano; i lotti GIÀ COSTRUITI invasori vengono riaggiunti se mancano
            CityPlan fixed = CityPlanGenerator.generate(level, plan.factionId, plan.center,
                    plan.targetPlotCount, plan.seed, plan);
            carryOver(plan, fixed); // riporta build + slide
            Set<Long> keep = new HashSet<>();
            for (Plot p : fixed.plots) if (p.anchor != null) keep.add(anchorKey(p.anchor));
            int readded = 0;
            for (Plot p : intruding) {
                if (!p.built) continue;
                if (keep.contains(anchorKey(p.anchor))) continue;
                fixed.plots.add(p);
                readded++;
            }
            PLANS.put(VillageFaction.centerKey(plan.center), fixed);
            markDirty(level);
            LogUtils.getLogger().info("[village_recruits] Piano di {} rifatto attorno alla torre: {} lotti invadevano l'ingombro, {} gia' costruiti conservati",
                    plan.factionId, intruding.size(), readded);
            return fixed;
        } catch (Throwable t) {
            return plan;
        }
    }

    /** Marca il registro come dirty. */
    public static void markDirtyExternal(ServerLevel level) { markDirty(level); }

    private static void markDirty(ServerLevel level) {
        try { CityPlanSaveData.get(overworld(level)).m_77762_(); } catch (Throwable ignore) {}
    }

    /** Garantisce che il registro sia caricato in memoria (dall'overworld). */
    public static void ensureLoaded(ServerLevel level) {
        try { CityPlanSaveData.get(overworld(level)); } catch (Throwable ignore) {}
    }

    private static ServerLevel overworld(ServerLevel level) {
        ServerLevel ow = level.m_7654_().m_129783_();
        return ow != null ? ow : level;
    }

    /** Marca il registro come dirty. */
    public static void setDirty(ServerLevel level) { markDirty(level); }
}
