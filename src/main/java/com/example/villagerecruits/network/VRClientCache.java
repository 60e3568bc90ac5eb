/*
 * Static holder for the latest values received from several server packets: overview counts, map
 * markers, material stocks, tech, armory and editor data, and save results. Each field is
 * volatile, so a newly assigned reference or number is visible to other threads. Collection
 * defaults are immutable empty lists and maps, so updates must assign a new collection rather than
 * add to the current one. clear restores every field to its declared default.
 */
package com.example.villagerecruits.network;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;

public final class VRClientCache {
    /**
     * Starts false and is reset by clear; readers can check it to tell received overview data from
     * defaults.
     */
    public static volatile boolean hasOverview = false;
    public static volatile int villageCount = 0, economyPoints = 0, expansionPoints = 0;

    /**
     * volatile covers only the list reference; the contents are whatever list was last assigned.
     */
    public static volatile List<Marker> markers = Collections.emptyList();
    public static volatile List<Marker.BattleMarker> battles = Collections.emptyList();
    public static volatile List<Marker.ConvoyMarker> convoys = Collections.emptyList();
    public static volatile List<Marker.ColumnMarker> columns = Collections.emptyList();
    public static volatile List<Marker.ScoutMarker> scouts = Collections.emptyList();
    public static volatile List<Marker.ArmyMarker> armies = Collections.emptyList();
    public static volatile List<BlockPos> scouted = Collections.emptyList();
    public static volatile boolean hasMaterials = false;
    public static volatile int woodStock = 0, stoneStock = 0, sandStock = 0, woolStock = 0, materialCap = 0;
    public static volatile Map<String, Integer> equipmentStock = Collections.emptyMap();
    /**
     * techTreeEnabled defaults to true, unlike the other flags, and clear restores it to true.
     */
    public static volatile boolean hasTech = false, techTreeEnabled = true;
    public static volatile List<S2CTechData.Row> techRows = Collections.emptyList();
    public static volatile List<S2CTechData.Job> techJobs = Collections.emptyList();
    /**
     * Defaults to 1 rather than 0, and clear keeps it that way.
     */
    public static volatile int techSlots = 1;
    public static volatile String techSlotHint = "";
    public static volatile boolean techStarterAvailable = false;
    public static volatile Map<String, Integer> techStock = Collections.emptyMap();
    public static volatile boolean hasArmory = false;
    public static volatile List<S2CArmoryData.Row> armoryRows = Collections.emptyList();
    public static volatile List<S2CArmoryData.Gear> armoryGear = Collections.emptyList();
    public static volatile Map<String, Map<String, String>> armoryDefaults = Collections.emptyMap();
    public static volatile Map<String, S2CArmoryData.Quote> armoryQuotes = Collections.emptyMap();
    public static volatile List<String> armoryVillageSupplied = Collections.emptyList();
    public static volatile int armoryBestTier = 0;
    public static volatile boolean armoryCanEdit = false;
    public static volatile boolean armoryCuriosEnabled = false;
    public static volatile List<String> armoryCurioSlots = Collections.emptyList();
    public static volatile boolean hasEditor = false;
    public static volatile List<S2CFactionEditorData.Archetype> editorArchetypes = Collections.emptyList();
    public static volatile Map<String, String> editorDrafts = Collections.emptyMap();
    public static volatile List<S2CFactionEditorData.Building> editorBuildings = Collections.emptyList();
    /**
     * Defaults to 0.01, and clear restores that same value.
     */
    public static volatile double editorSpecialChance = 0.01D;

    public static volatile boolean hasTechEditor = false;
    public static volatile List<S2CTechEditorData.Entry> techCatalogue = Collections.emptyList();
    public static volatile Map<String, String> techDrafts = Collections.emptyMap();
    public static volatile boolean hasStructureEditor = false;
    public static volatile List<S2CStructureEditorData.Entry> structureDrafts = Collections.emptyList();
    /**
     * Null until assigned, which stands for no value. volatile applies to the array reference, not
     * to writes into the array's elements.
     */
    public static volatile long[] structureCornerA = null, structureCornerB = null, structureBoxMin = null, structureBoxMax = null;
    public static volatile long[] structureAreaMin = null, structureAreaMax = null;
    public static volatile List<String> structureBlocking = Collections.emptyList();
    public static volatile List<String> structureWarnings = Collections.emptyList();
    public static volatile boolean hasSaveResult = false, saveOk = false;
    public static volatile List<String> saveMessages = Collections.emptyList();

    /**
     * The assignments are separate volatile writes, not one atomic step, so a concurrent reader
     * may briefly see a mix of cleared and old values.
     */
    public static void clear() {
        // The chained assignment sets all three counters to 0.
        hasOverview = false; villageCount = economyPoints = expansionPoints = 0;
        markers = Collections.emptyList(); battles = Collections.emptyList(); convoys = Collections.emptyList(); columns = Collections.emptyList(); scouts = Collections.emptyList(); armies = Collections.emptyList(); scouted = Collections.emptyList();
        hasMaterials = false; woodStock = stoneStock = sandStock = woolStock = materialCap = 0;
        equipmentStock = Collections.emptyMap();
        hasTech = false; techTreeEnabled = true; techRows = Collections.emptyList(); techJobs = Collections.emptyList();
        techSlots = 1; techSlotHint = ""; techStarterAvailable = false; techStock = Collections.emptyMap();
        hasArmory = false; armoryRows = Collections.emptyList(); armoryGear = Collections.emptyList();
        armoryDefaults = Collections.emptyMap(); armoryQuotes = Collections.emptyMap();
        armoryVillageSupplied = Collections.emptyList(); armoryBestTier = 0; armoryCanEdit = false;
        armoryCuriosEnabled = false; armoryCurioSlots = Collections.emptyList();
        hasEditor = false; editorArchetypes = Collections.emptyList(); editorDrafts = Collections.emptyMap();
        editorBuildings = Collections.emptyList(); editorSpecialChance = 0.01D;
        hasTechEditor = false; techCatalogue = Collections.emptyList(); techDrafts = Collections.emptyMap();
        // All six coordinate arrays go back to null, matching their declared defaults.
        hasStructureEditor = false; structureDrafts = Collections.emptyList(); structureCornerA = structureCornerB = structureBoxMin = structureBoxMax = null; structureAreaMin = structureAreaMax = null; structureBlocking = Collections.emptyList(); structureWarnings = Collections.emptyList();
        hasSaveResult = false; saveOk = false; saveMessages = Collections.emptyList();
    }
    /**
     * Private constructor; the class holds only static state and is never instantiated.
     */
    private VRClientCache() {}
}
