/*
 * Saves and restores the city plans held by CityPlanManager and the arm arrays of FoundingCross as
 * one saved-data file. Saving writes every plan that has a center into a Plans list and every
 * cross into a Crosses list. Each plan carries its roads, its plots with any pending placement and
 * its bill, its walk and step column sets, and its bridge and junction deck maps. Loading reverses
 * this, putting plans into the manager and crosses into ARMS, then marks built columns stale. Both
 * directions work on shared static state, and load adds to it without clearing it first.
 */
package com.example.villagerecruits.data;

import com.example.villagerecruits.economy.materials.FamilyBill;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.structures.cityplan.CityPlan;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;
import com.example.villagerecruits.structures.cityplan.FoundingCross;
import com.example.villagerecruits.structures.cityplan.Plot;
import com.example.villagerecruits.structures.cityplan.RoadSegment;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persiste i piani città di {@link CityPlanManager} (strade, lotti, colonne di strada, impalcati)
 * e i bracci delle croci di fondazione. Salvato sulla dimensione overworld.
 */
public class CityPlanSaveData extends SavedData {
    public static final String DATA_NAME = "village_city_plans";

    /**
     * Uses the storage of whichever level is passed; a load through a second level would add its
     * plans to the same static maps.
     */
    public static CityPlanSaveData get(ServerLevel level) {
        return level.m_8895_().m_164861_(CityPlanSaveData::load, CityPlanSaveData::new, DATA_NAME);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Plans with a null center are skipped because writePlan packs the center into a long and
        // would fail on it.
        ListTag plans = new ListTag();
        for (CityPlan plan : CityPlanManager.getAll().values()) {
            if (plan != null && plan.center != null) plans.add(writePlan(plan));
        }
        tag.m_128365_("Plans", plans);
        ListTag crosses = new ListTag();
        // Each cross is stored under its packed center key with its arms array as is.
        for (Map.Entry<Long, int[]> e : FoundingCross.ARMS.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.m_128356_("Center", e.getKey());
            t.m_128385_("Arms", e.getValue());
            crosses.add(t);
        }
        tag.m_128365_("Crosses", crosses);
        return tag;
    }

    public static CityPlanSaveData load(CompoundTag tag) {
        // Type 10 is the compound tag id, so only compound entries are returned; a missing key
        // yields an empty list and nothing is loaded.
        ListTag plans = tag.m_128437_("Plans", 10);
        for (int i = 0; i < plans.size(); i++) CityPlanManager.put(readPlan(plans.m_128728_(i)));
        ListTag crosses = tag.m_128437_("Crosses", 10);
        for (int i = 0; i < crosses.size(); i++) {
            CompoundTag t = crosses.m_128728_(i);
            int[] arms = t.m_128465_("Arms");
            // A cross whose arms array does not have exactly ARMS_PER_CROSS entries is dropped
            // without notice.
            if (arms.length == FoundingCross.ARMS_PER_CROSS) FoundingCross.ARMS.put(t.m_128454_("Center"), arms);
        }
        // i lotti costruiti appena caricati vanno ricontati
        CityPlanManager.markBuiltColumnsStale();
        // The returned instance holds no fields; the data lives in the static managers, which is
        // why saving reads them back.
        return new CityPlanSaveData();
    }

    // ---------------------------------------------------------------- piano

    private static CompoundTag writePlan(CityPlan plan) {
        CompoundTag t = new CompoundTag();
        // A null faction is written as an empty string, which readPlan turns back into null.
        t.m_128359_("Faction", plan.factionId == null ? "" : plan.factionId);
        // Position packed into one long; readPlan unpacks it with the matching BlockPos call.
        t.m_128356_("Center", plan.center.m_121878_());
        t.m_128405_("Target", plan.targetPlotCount);
        t.m_128356_("Seed", plan.seed);
        t.m_128405_("PlateauY", plan.plateauY);
        ListTag roads = new ListTag();
        // Roads are written in list order, which keeps each road's parentIndex pointing at the
        // same road after reload.
        for (RoadSegment r : plan.roads) roads.add(writeRoad(r));
        t.m_128365_("Roads", roads);
        ListTag plots = new ListTag();
        for (Plot p : plan.plots) plots.add(writePlot(p));
        t.m_128365_("Plots", plots);
        // Sets become plain long arrays, so their iteration order is not kept.
        t.m_128388_("Walk", toArray(plan.walkColumns));
        t.m_128388_("Steps", toArray(plan.stepColumns));
        writeDecks(t, "Bridge", plan.bridgeDecks);
        writeDecks(t, "Junction", plan.junctionDecks);
        return t;
    }

    private static CityPlan readPlan(CompoundTag t) {
        String faction = t.m_128461_("Faction");
        // An empty faction string becomes a null faction, mirroring writePlan.
        CityPlan plan = new CityPlan(faction.isEmpty() ? null : faction, BlockPos.m_122022_(t.m_128454_("Center")));
        plan.targetPlotCount = t.m_128451_("Target");
        plan.seed = t.m_128454_("Seed");
        plan.plateauY = t.m_128451_("PlateauY");
        ListTag roads = t.m_128437_("Roads", 10);
        for (int i = 0; i < roads.size(); i++) plan.roads.add(readRoad(roads.m_128728_(i)));
        ListTag plots = t.m_128437_("Plots", 10);
        for (int i = 0; i < plots.size(); i++) plan.plots.add(readPlot(plots.m_128728_(i)));
        // Keys are added into the sets the new plan already holds, so a plan without columns keeps
        // empty sets.
        for (long k : t.m_128467_("Walk")) plan.walkColumns.add(k);
        for (long k : t.m_128467_("Steps")) plan.stepColumns.add(k);
        readDecks(t, "Bridge", plan.bridgeDecks);
        readDecks(t, "Junction", plan.junctionDecks);
        return plan;
    }

    // ---------------------------------------------------------------- strade

    private static CompoundTag writeRoad(RoadSegment r) {
        CompoundTag t = new CompoundTag();
        putPos(t, "A", r.a);
        putPos(t, "B", r.b);
        t.m_128379_("Primary", r.primary);
        t.m_128405_("Parent", r.parentIndex);
        t.m_128379_("Built", r.built);
        t.m_128379_("Laid", r.laidComplete);
        t.m_128379_("PlacePending", r.placePending);
        t.m_128405_("Reach", r.reach);
        // LaidY is optional; when absent on load the road keeps whatever laidY its constructor
        // gave.
        if (r.laidY != null) t.m_128385_("LaidY", r.laidY);
        t.m_128405_("SlideX", r.slideX);
        t.m_128405_("SlideZ", r.slideZ);
        t.m_128405_("TipExtend", r.tipExtend);
        return t;
    }

    private static RoadSegment readRoad(CompoundTag t) {
        // Endpoints and the primary flag go through the constructor; the rest of the state is set
        // afterwards.
        RoadSegment r = new RoadSegment(getPos(t, "A"), getPos(t, "B"), t.m_128471_("Primary"));
        r.parentIndex = t.m_128451_("Parent");
        r.built = t.m_128471_("Built");
        r.laidComplete = t.m_128471_("Laid");
        r.placePending = t.m_128471_("PlacePending");
        r.reach = t.m_128451_("Reach");
        if (t.m_128441_("LaidY")) r.laidY = t.m_128465_("LaidY");
        r.slideX = t.m_128451_("SlideX");
        r.slideZ = t.m_128451_("SlideZ");
        r.tipExtend = t.m_128451_("TipExtend");
        return r;
    }

    // ---------------------------------------------------------------- lotti

    private static CompoundTag writePlot(Plot p) {
        CompoundTag t = new CompoundTag();
        putPos(t, "Anchor", p.anchor);
        t.m_128405_("W", p.width);
        t.m_128405_("D", p.depth);
        // An absent Key is read back as a null structure key.
        if (p.structureKey != null) t.m_128359_("Key", p.structureKey);
        t.m_128405_("Priority", p.priority);
        // RoadConnect may be null; putPos then writes nothing and getPos returns null on load.
        putPos(t, "RoadConnect", p.roadConnect);
        t.m_128405_("Street", p.streetIndex);
        t.m_128379_("Built", p.built);
        t.m_128379_("RoadBuilt", p.roadBuilt);
        t.m_128405_("BuiltW", p.builtWidth);
        t.m_128405_("BuiltD", p.builtDepth);
        t.m_128405_("BuiltGroundY", p.builtGroundY);
        if (p.productionSubtype != null) t.m_128359_("Subtype", p.productionSubtype);
        t.m_128405_("SlideX", p.slideX);
        t.m_128405_("SlideZ", p.slideZ);
        t.m_128405_("NudgeX", p.nudgeX);
        t.m_128405_("NudgeZ", p.nudgeZ);
        // The Pending compound exists only while a placement is pending, and its mere presence
        // sets pendingPlacement back to true on load.
        if (p.pendingPlacement) {
            CompoundTag b = new CompoundTag();
            if (p.pendingKey != null) b.m_128359_("Key", p.pendingKey);
            b.m_128405_("Facing", p.pendingFacingDeg);
            if (p.pendingFactionId != null) b.m_128359_("Faction", p.pendingFactionId);
            b.m_128405_("GroundY", p.pendingGroundY);
            b.m_128405_("Blocks", p.pendingBlocks);
            // Start and finish ticks are kept as longs so the placement can resume on its schedule
            // after reload.
            b.m_128356_("Start", p.pendingStartTick);
            b.m_128356_("Finish", p.pendingFinishTick);
            // The bill is stored so the paid cost can be refunded if the placement is cancelled.
            if (p.pendingBill != null) b.m_128365_("Bill", writeBill(p.pendingBill));
            t.m_128365_("Pending", b);
        }
        return t;
    }

    private static Plot readPlot(CompoundTag t) {
        Plot p = new Plot(getPos(t, "Anchor"), t.m_128451_("W"), t.m_128451_("D"),
                t.m_128441_("Key") ? t.m_128461_("Key") : null, t.m_128451_("Priority"),
                getPos(t, "RoadConnect"), t.m_128451_("Street"));
        p.built = t.m_128471_("Built");
        p.roadBuilt = t.m_128471_("RoadBuilt");
        p.builtWidth = t.m_128451_("BuiltW");
        p.builtDepth = t.m_128451_("BuiltD");
        // Only overwritten when the key exists; otherwise the Plot keeps the value its constructor
        // set.
        if (t.m_128441_("BuiltGroundY")) p.builtGroundY = t.m_128451_("BuiltGroundY");
        if (t.m_128441_("Subtype")) p.productionSubtype = t.m_128461_("Subtype");
        p.slideX = t.m_128451_("SlideX");
        p.slideZ = t.m_128451_("SlideZ");
        p.nudgeX = t.m_128451_("NudgeX");
        p.nudgeZ = t.m_128451_("NudgeZ");
        if (t.m_128441_("Pending")) {
            CompoundTag b = t.m_128469_("Pending");
            p.pendingPlacement = true;
            if (b.m_128441_("Key")) p.pendingKey = b.m_128461_("Key");
            p.pendingFacingDeg = b.m_128451_("Facing");
            if (b.m_128441_("Faction")) p.pendingFactionId = b.m_128461_("Faction");
            p.pendingGroundY = b.m_128451_("GroundY");
            p.pendingBlocks = b.m_128451_("Blocks");
            p.pendingStartTick = b.m_128454_("Start");
            p.pendingFinishTick = b.m_128454_("Finish");
            if (b.m_128441_("Bill")) p.pendingBill = readBill(b.m_128469_("Bill"));
        }
        return p;
    }

    /** Il conto pagato per una prenotazione (famiglie, minerali, blocchi a costo di costruzione), per il rimborso. */
    private static CompoundTag writeBill(FamilyBill bill) {
        CompoundTag t = new CompoundTag();
        CompoundTag units = new CompoundTag();
        // Families are keyed by their enum name; readBill parses them back and skips any name that
        // does not parse.
        for (Map.Entry<ResourceFamily, Integer> e : bill.units.entrySet()) units.m_128405_(e.getKey().name(), e.getValue());
        t.m_128365_("Units", units);
        CompoundTag ores = new CompoundTag();
        for (Map.Entry<String, Integer> e : bill.ores.entrySet()) ores.m_128405_(e.getKey(), e.getValue());
        t.m_128365_("Ores", ores);
        t.m_128405_("FreeBlocks", bill.freeBlocks);
        return t;
    }

    private static FamilyBill readBill(CompoundTag t) {
        FamilyBill bill = new FamilyBill();
        CompoundTag units = t.m_128469_("Units");
        for (String k : units.m_128431_()) {
            ResourceFamily fam = ResourceFamily.parse(k);
            // An unparseable family name returns null and its units are lost rather than failing
            // the load.
            if (fam != null) bill.units.put(fam, units.m_128451_(k));
        }
        CompoundTag ores = t.m_128469_("Ores");
        // Ore keys are stored as written, with no check on the name.
        for (String k : ores.m_128431_()) bill.ores.put(k, ores.m_128451_(k));
        bill.freeBlocks = t.m_128451_("FreeBlocks");
        return bill;
    }

    // ---------------------------------------------------------------- utilità

    private static long[] toArray(Set<Long> set) {
        // Unboxes the set into a long array for NBT.
        return set.stream().mapToLong(Long::longValue).toArray();
    }

    private static void writeDecks(CompoundTag t, String key, Map<Long, Integer> decks) {
        // A deck map is written as two parallel arrays with column key and deck Y at the same
        // index. For example, {5→64, 9→70} becomes Cols [5, 9] and Ys [64, 70], in the map's
        // iteration order.
        long[] cols = new long[decks.size()];
        int[] ys = new int[decks.size()];
        int i = 0;
        for (Map.Entry<Long, Integer> e : decks.entrySet()) {
            cols[i] = e.getKey();
            ys[i++] = e.getValue();
        }
        t.m_128388_(key + "Cols", cols);
        t.m_128385_(key + "Ys", ys);
    }

    private static void readDecks(CompoundTag t, String key, Map<Long, Integer> decks) {
        long[] cols = t.m_128467_(key + "Cols");
        int[] ys = t.m_128465_(key + "Ys");
        // Stops at the shorter array, so mismatched lengths drop the extra entries instead of
        // throwing; a missing key reads as an empty array.
        for (int i = 0; i < cols.length && i < ys.length; i++) decks.put(cols[i], ys[i]);
    }

    private static void putPos(CompoundTag t, String key, BlockPos pos) {
        // A null position writes no key at all, which getPos reads as null.
        if (pos != null) t.m_128356_(key, pos.m_121878_());
    }

    private static BlockPos getPos(CompoundTag t, String key) {
        // Missing key returns null rather than the position packed from zero.
        return t.m_128441_(key) ? BlockPos.m_122022_(t.m_128454_(key)) : null;
    }
}
