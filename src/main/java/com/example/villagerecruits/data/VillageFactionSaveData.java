/*
 * Persists the mod's village factions and its world-generation chunk bookkeeping in one per-level
 * saved-data record. The faction objects do not live on this record: load pushes every saved
 * faction into VillageFactionManager through getOrCreate, and the writer reads them back from
 * VillageFactionManager.getFactions(), so the manager's registry is the state the two share. Each
 * faction becomes one compound inside the "Factions" list. Maps are flattened into lists of K/V
 * compounds, and keys are written as enum names, Technology.key or GearKey.encode, then parsed
 * back on load. Load also migrates flat per-class slot pins into gear sets and removes duplicate
 * additional centers.
 */
package com.example.villagerecruits.data;

import com.example.villagerecruits.armory.ArmorKit;
import com.example.villagerecruits.armory.ArmorySlot;
import com.example.villagerecruits.armory.GearKey;
import com.example.villagerecruits.armory.GearSet;
import com.example.villagerecruits.armory.Loadout;
import com.example.villagerecruits.armory.TroopClass;
import com.example.villagerecruits.armory.TroopKind;
import com.example.villagerecruits.economy.AbstractRecruit;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.technology.Technology;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The instance holds only the two chunk sets; everything faction-related goes through
 * VillageFactionManager, so building or loading one of these also changes that global registry.
 */
public class VillageFactionSaveData extends SavedData {

    /**
     * Name under which the level's data storage files this record; changing it makes existing
     * worlds start from an empty record.
     */
    private static final String DATA_NAME = "villagerecruits_factions";
    /**
     * Chunk identifiers kept as plain strings and written in unspecified hash order, because order
     * does not matter for this set.
     */
    public final Set<String> generatedChunks = new HashSet<>();
    /**
     * A LinkedHashSet, so the insertion order survives a save and load: the writer emits the
     * strings in iteration order and load re-adds them in list order.
     */
    public final Set<String> priorityTowerChunks = new LinkedHashSet<>();

    /**
     * Returns the level's single instance, built by load from the stored tag when one exists and
     * by the no-argument constructor otherwise.
     */
    public static VillageFactionSaveData get(ServerLevel level) {
        return level.m_8895_().m_164861_(
                VillageFactionSaveData::load,
                VillageFactionSaveData::new,
                DATA_NAME
        );
    }

    /**
     * Builds a fresh record for the chunk sets but writes faction data straight into
     * VillageFactionManager. If getOrCreate returns a faction that already holds data, load only
     * puts into its maps and sets and never clears them, so entries absent from the save stay in
     * place. Fields read without a presence check are always overwritten, while guarded fields
     * keep their current value when the key is missing.
     */
    public static VillageFactionSaveData load(CompoundTag tag) {
        VillageFactionSaveData data = new VillageFactionSaveData();

        // Reads the same strings the writer stored as StringTags under "GeneratedChunks".
        ListTag chunkList = tag.m_128437_("GeneratedChunks", 8);
        for (int i = 0; i < chunkList.size(); i++) data.generatedChunks.add(chunkList.m_128778_(i));

        ListTag priorityTowerList = tag.m_128437_("PriorityTowerChunks", 8);
        for (int i = 0; i < priorityTowerList.size(); i++) {
            data.priorityTowerChunks.add(priorityTowerList.m_128778_(i));
        }

        // One compound per faction, in the order the writer iterated the manager's map.
        ListTag list = tag.m_128437_("Factions", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag fTag = list.m_128728_(i);

            String id = fTag.m_128461_("ID");
            // The ID is the only link between a saved compound and a live faction; two compounds
            // with the same ID are layered onto one faction.
            VillageFaction faction = VillageFactionManager.getOrCreate(id);

            // The center is restored only if CenterX was written, which the writer does only for a
            // non-null center, so a faction saved without a center keeps whatever center it
            // already had.
            if (fTag.m_128441_("CenterX"))
                faction.center = new BlockPos(fTag.m_128451_("CenterX"), fTag.m_128451_("CenterY"), fTag.m_128451_("CenterZ"));

            if (fTag.m_128441_("RootBedX")) {
                faction.rootBed = new BlockPos(fTag.m_128451_("RootBedX"), fTag.m_128451_("RootBedY"), fTag.m_128451_("RootBedZ"));
            }

            // These counters have no presence check and are read unconditionally.
            faction.economyPoints = fTag.m_128451_("Economy");
            faction.expansionPoints = fTag.m_128451_("ExpansionEconomy");
            faction.constructionPoints = fTag.m_128451_("ConstructionEconomy");
            faction.charcoalPending = fTag.m_128451_("CharcoalPending");
            faction.charcoalReadyIn = fTag.m_128451_("CharcoalReadyIn");
            faction.aviationFuel = fTag.m_128451_("AviationFuel");

            // Uses the same K/V layout as readFamilyMap. Family names that ResourceFamily.parse
            // rejects yield null and are skipped, so a renamed or removed family silently loses
            // its stored amount.
            if (fTag.m_128441_("Materials")) {
                ListTag matList = fTag.m_128437_("Materials", 10);
                for (int m = 0; m < matList.size(); m++) {
                    CompoundTag mt = matList.m_128728_(m);
                    ResourceFamily fam = ResourceFamily.parse(mt.m_128461_("K"));
                    if (fam != null) faction.materials.put(fam, mt.m_128451_("V"));
                }
            }

            // Ore keys are free strings, so every entry is restored with no validation.
            if (fTag.m_128441_("Ores")) {
                ListTag oreList = fTag.m_128437_("Ores", 10);
                for (int m = 0; m < oreList.size(); m++) {
                    CompoundTag ot = oreList.m_128728_(m);
                    faction.oreCounts.put(ot.m_128461_("K"), ot.m_128451_("V"));
                }
            }

            // Only positive income rates are restored.
            if (fTag.m_128441_("IncomeRates")) {
                ListTag rateList = fTag.m_128437_("IncomeRates", 10);
                for (int rt2 = 0; rt2 < rateList.size(); rt2++) {
                    CompoundTag rt = rateList.m_128728_(rt2);
                    double v = rt.m_128459_("V");
                    if (v > 0) faction.incomeRates.put(rt.m_128461_("K"), v);
                }
            }

            // Pending amounts and debts share the family-map format; readFamilyMap does nothing
            // when the key is absent.
            readFamilyMap(fTag, "PendingMaterials", faction.pendingMaterials);
            readFamilyMap(fTag, "MaterialDebt", faction.materialDebt);
            // Per-center stock is stored flat, one compound per (center, family) pair.
            // computeIfAbsent regroups it by the C key. Example: entries (C=5, WOOD, 3) and (C=5,
            // STONE, 2) rebuild a single EnumMap {WOOD=3, STONE=2} under center 5.
            if (fTag.m_128441_("PhysMaterials")) {
                ListTag physList = fTag.m_128437_("PhysMaterials", 10);
                for (int m = 0; m < physList.size(); m++) {
                    CompoundTag mt = physList.m_128728_(m);
                    ResourceFamily fam = ResourceFamily.parse(mt.m_128461_("K"));
                    if (fam != null) {
                        faction.physicalByCenter.computeIfAbsent(mt.m_128454_("C"),
                            k -> new EnumMap<>(ResourceFamily.class)).put(fam, mt.m_128451_("V"));
                    }
                }
            }
            readStringMap(fTag, "PendingOreCounts", faction.pendingOreCounts);
            readStringMap(fTag, "OreDebt", faction.oreDebt);
            // Same regrouping as PhysMaterials, but with string ore keys in a HashMap and no key
            // validation.
            if (fTag.m_128441_("PhysOreCounts")) {
                ListTag physOreList = fTag.m_128437_("PhysOreCounts", 10);
                for (int m = 0; m < physOreList.size(); m++) {
                    CompoundTag mt = physOreList.m_128728_(m);
                    faction.physicalOreByCenter.computeIfAbsent(mt.m_128454_("C"), k -> new HashMap<>())
                           .put(mt.m_128461_("K"), mt.m_128451_("V"));
                }
            }

            // ── Tecnologia ───────────────────────────────────────────────────
            if (fTag.m_128441_("TechLevels")) {
                ListTag techList = fTag.m_128437_("TechLevels", 10);
                for (int t = 0; t < techList.size(); t++) {
                    CompoundTag tt = techList.m_128728_(t);
                    // A technology key that byKey no longer recognises is dropped, together with
                    // its level.
                    Technology tech = Technology.byKey(tt.m_128461_("K"));
                    if (tech != null) faction.techLevels.put(tech, tt.m_128451_("V"));
                }
            }
            if (fTag.m_128441_("TechDisabled")) {
                ListTag offList = fTag.m_128437_("TechDisabled", 8);
                for (int t = 0; t < offList.size(); t++) {
                    Technology tech = Technology.byKey(offList.m_128778_(t));
                    if (tech != null) faction.techDisabled.add(tech);
                }
            }
            // An unknown research key leaves researchingTech null, and its progress is forced to 0
            // so no progress remains without a technology.
            if (fTag.m_128441_("ResearchingTech")) {
                faction.researchingTech = Technology.byKey(fTag.m_128461_("ResearchingTech"));
                faction.researchProgress = faction.researchingTech == null
                        ? 0 : fTag.m_128451_("ResearchProgress");
            }
            // The second research slot follows the same rule as the first and is handled
            // independently.
            if (fTag.m_128441_("ResearchingTech2")) {
                faction.researchingTech2 = Technology.byKey(fTag.m_128461_("ResearchingTech2"));
                faction.researchProgress2 = faction.researchingTech2 == null
                        ? 0 : fTag.m_128451_("ResearchProgress2");
            }
            // A blank stored string becomes null, mirroring the writer, which skips null and blank
            // values.
            if (fTag.m_128441_("StarterTech")) {
                String st = fTag.m_128461_("StarterTech");
                faction.starterTech = st.isBlank() ? null : st;
            }
            // These are read without presence checks; the writer omits them when armourSeenAt or
            // warOutcomeAt is not positive, so an omitted timestamp is read back through the tag's
            // missing-key lookup.
            faction.armourSeenAt = fTag.m_128454_("ArmourSeenAt");
            faction.warOutcomeAt = fTag.m_128454_("WarOutcomeAt");
            faction.warOutcomeWin = fTag.m_128471_("WarOutcomeWin");
            // The outcome position is written only together with a positive warOutcomeAt and a
            // non-null center.
            if (fTag.m_128441_("WarOutcomeX")) {
                faction.warOutcomeCenter = new BlockPos(fTag.m_128451_("WarOutcomeX"), fTag.m_128451_("WarOutcomeY"),
                        fTag.m_128451_("WarOutcomeZ"));
            }
            // ── Loadout ──
            if (fTag.m_128441_("Loadouts")) {
                // Loadouts are keyed by TroopClass.name(); names that byName cannot resolve are
                // skipped, which also skips their legacy-pin migration.
                ListTag loadoutList = fTag.m_128437_("Loadouts", 10);
                for (int l = 0; l < loadoutList.size(); l++) {
                    CompoundTag lt = loadoutList.m_128728_(l);
                    TroopClass rank = TroopClass.byName(lt.m_128461_("K"));
                    if (rank != null) {
                        CompoundTag body = lt.m_128469_("V");
                        // The same body compound is read twice, once as the current Loadout and
                        // once for old-format pins, so both formats can sit in one save.
                        faction.loadouts.put(rank, Loadout.load(body));
                        // Older saves carry per-class flat slot pins: seed the
                        // rank's gear sets from them.
                        migrateLegacyPins(faction, rank, Loadout.loadLegacyItems(body));
                    }
                }
            }

            // ── Ledger del Garage ───────────────────────────────────────────
            if (fTag.m_128441_("Gear")) {
                // Gear is read after Loadouts on purpose. migrateLegacyPins has already filled
                // faction.gear, and put replaces entries, so a saved gear set with the same key
                // overrides the migrated one.
                ListTag gearList = fTag.m_128437_("Gear", 10);
                for (int g = 0; g < gearList.size(); g++) {
                    CompoundTag gt = gearList.m_128728_(g);
                    GearKey key = GearKey.decode(gt.m_128461_("K"));
                    if (key != null) {
                        GearSet set = GearSet.load(gt.m_128469_("V"));
                        // Empty sets are not stored, matching the writer, which never writes them.
                        if (!set.isEmpty()) faction.gear.put(key, set);
                    }
                }
            }

            faction.centerLocked = fTag.m_128471_("CenterLocked");
            faction.cheatMode = fTag.m_128471_("CheatMode");
            faction.workers = fTag.m_128451_("Workers");

            // Unlike the boolean and worker fields above, the cap is left unchanged when the key
            // is absent.
            if (fTag.m_128441_("CurrentPopulationCap")) {
                faction.currentPopulationCap = fTag.m_128451_("CurrentPopulationCap");
            }
            // The center ledgers share one shape: a list of compounds with a numeric center key K
            // and an int V, restored with put so later duplicates win.
            if (fTag.m_128441_("CenterCaps")) {
                ListTag capsList = fTag.m_128437_("CenterCaps", 10);
                for (int c = 0; c < capsList.size(); c++) {
                    CompoundTag ct = capsList.m_128728_(c);
                    faction.centerPopulationCaps.put(ct.m_128454_("K"), ct.m_128451_("V"));
                }
            }
            if (fTag.m_128441_("CenterVillagers")) {
                ListTag popList = fTag.m_128437_("CenterVillagers", 10);
                for (int c = 0; c < popList.size(); c++) {
                    CompoundTag ct = popList.m_128728_(c);
                    faction.centerVillagerLedger.put(ct.m_128454_("K"), ct.m_128451_("V"));
                }
            }
            if (fTag.m_128441_("CenterMilitiaEligible")) {
                ListTag eligibleList = fTag.m_128437_("CenterMilitiaEligible", 10);
                for (int c = 0; c < eligibleList.size(); c++) {
                    CompoundTag ct = eligibleList.m_128728_(c);
                    faction.centerMilitiaEligibleLedger.put(ct.m_128454_("K"), ct.m_128451_("V"));
                }
            }
            if (fTag.m_128441_("CenterPendingRecruits")) {
                ListTag prList = fTag.m_128437_("CenterPendingRecruits", 10);
                for (int c = 0; c < prList.size(); c++) {
                    CompoundTag ct = prList.m_128728_(c);
                    faction.centerPendingRecruits.put(ct.m_128454_("K"), ct.m_128451_("V"));
                }
            }
            // Each center holds a list of recruit compounds. Entries that AbstractRecruit.load
            // returns as null are dropped, and a center left with no recruits is not added at all,
            // so the map never holds empty lists from a load.
            if (fTag.m_128441_("CenterAbstractRecruits")) {
                ListTag arList = fTag.m_128437_("CenterAbstractRecruits", 10);
                for (int c = 0; c < arList.size(); c++) {
                    CompoundTag ct = arList.m_128728_(c);
                    ListTag men = ct.m_128437_("V", 10);
                    List<AbstractRecruit> filed = new ArrayList<>();
                    for (int m = 0; m < men.size(); m++) {
                        AbstractRecruit r = AbstractRecruit.load(men.m_128728_(m));
                        if (r != null) filed.add(r);
                    }
                    if (!filed.isEmpty()) faction.centerAbstractRecruits.put(ct.m_128454_("K"), filed);
                }
            }
            if (fTag.m_128441_("CenterBeds")) {
                ListTag bedList = fTag.m_128437_("CenterBeds", 10);
                for (int c = 0; c < bedList.size(); c++) {
                    CompoundTag ct = bedList.m_128728_(c);
                    faction.centerBedLedger.put(ct.m_128454_("K"), ct.m_128451_("V"));
                }
            }

            // These three are guarded and keep their previous values when absent; FoodStockGranted
            // on the next line is not guarded.
            if (fTag.m_128441_("SpecialType")) faction.specialType = fTag.m_128461_("SpecialType");
            if (fTag.m_128441_("SpecialName")) faction.specialName = fTag.m_128461_("SpecialName");
            if (fTag.m_128441_("RoadsGenerated")) faction.roadsGenerated = fTag.m_128471_("RoadsGenerated");
            faction.foodStockGranted = fTag.m_128471_("FoodStockGranted");

            // The UUIDs are restored only when present, so a faction saved without an army group
            // or fake player keeps its current values.
            if (fTag.m_128441_("ArmyUUID"))      faction.armyGroupUUID = fTag.m_128342_("ArmyUUID");
            if (fTag.m_128441_("FakePlayerUUID")) faction.fakePlayerUUID = fTag.m_128342_("FakePlayerUUID");

            // Recruits are UUID strings; UUID.fromString throws IllegalArgumentException on a
            // malformed entry, which aborts the whole load.
            ListTag recruitsList = fTag.m_128437_("Recruits", 8);
            for (int r = 0; r < recruitsList.size(); r++)
                faction.recruits.add(UUID.fromString(recruitsList.m_128778_(r)));

            // Centers are appended to the list and not replaced, so existing entries on a reused
            // faction are kept until dedupeCenters runs.
            if (fTag.m_128441_("AdditionalCenters")) {
                ListTag centersList = fTag.m_128437_("AdditionalCenters", 10);
                for (int c = 0; c < centersList.size(); c++) {
                    CompoundTag ct = centersList.m_128728_(c);
                    BlockPos pos = new BlockPos(ct.m_128451_("X"), ct.m_128451_("Y"), ct.m_128451_("Z"));
                    faction.additionalCenters.add(pos);
                }
                // Drop duplicate centers that share the same column.
                int dropped = faction.dedupeCenters();
                // The removal count goes to standard output only when something was dropped.
                if (dropped > 0) {
                    System.out.println("[VR] " + faction.id + ": rimossi " + dropped
                            + " centri duplicati (stessa colonna) da additionalCenters");
                }
            }
        }
        // The returned record carries only the chunk sets; factions already sit in
        // VillageFactionManager.
        return data;
    }

    /** Turns a save's flat per-class slot pins into gear sets for every
     *  weapon kind and tiers 1 to 3: the melee/ranged pins go into the
     *  combat slots, the offhand pin into the offhand, and the armour pins
     *  become armour kits. */
    private static void migrateLegacyPins(VillageFaction faction, TroopClass rank,
                                          Map<ArmorySlot, List<String>> legacy) {
        // Nothing is migrated when the body had no legacy pins, so loadouts in the current format
        // leave faction.gear alone.
        if (faction == null || rank == null || legacy.isEmpty()) return;
        // Armour kit count = the longest pin list: kit i takes
        // ids[min(i, size-1)] per armour slot, dropping fully-empty kits.
        int kits = 0;
        // Example: a helmet list [a, b] and a chest list [c] give kits = 2. Kit 0 gets helmet a
        // and chest c, and kit 1 gets helmet b and chest c, because the shorter list repeats its
        // last id.
        for (ArmorySlot a : ArmorKit.SLOTS) {
            List<String> ids = legacy.get(a);
            if (ids != null) kits = Math.max(kits, ids.size());
        }
        List<String> melee = legacy.getOrDefault(ArmorySlot.MELEE, List.of());
        List<String> ranged = legacy.getOrDefault(ArmorySlot.RANGED, List.of());
        List<String> offhand = legacy.getOrDefault(ArmorySlot.OFFHAND, List.of());

        // Every TroopKind with tiers 1 to 3 receives an identical copy built from the same pins,
        // so one legacy class can produce up to three sets per kind under this rank.
        for (TroopKind kind : TroopKind.values()) {
            for (int tier = 1; tier <= 3; tier++) {
                GearSet set = new GearSet();
                // Combat slots: a ranged kind gets the ranged pin as `main`
                // and the melee pin as sidearm; others get the melee pin.
                if (kind.isRanged()) {
                    set.main.addAll(ranged);
                    set.sidearm.addAll(melee);
                } else {
                    set.main.addAll(melee);
                }
                set.offhand.addAll(offhand);
                // An empty id list adds nothing to kits and is skipped here, which prevents
                // ids.get(-1) when size is 0.
                for (int i = 0; i < kits; i++) {
                    ArmorKit kit = new ArmorKit();
                    for (ArmorySlot a : ArmorKit.SLOTS) {
                        List<String> ids = legacy.get(a);
                        if (ids != null && !ids.isEmpty()) {
                            kit.set(a, ids.get(Math.min(i, ids.size() - 1)));
                        }
                    }
                    // A kit is left empty only when no armour slot had ids; it is discarded rather
                    // than stored as a blank entry.
                    if (!kit.isEmpty()) set.armor.add(kit);
                }
                // put overwrites any gear this rank already held for that kind and tier; a saved
                // "Gear" entry read later can still replace it.
                if (!set.isEmpty()) faction.gear.put(new GearKey(rank, kind, tier), set);
            }
        }
    }

    /**
     * Leaves out unchanged when the key is missing; entries whose name ResourceFamily.parse
     * rejects are skipped and the rest are put over existing values.
     */
    private static void readFamilyMap(CompoundTag fTag, String key, EnumMap<ResourceFamily, Integer> out) {
        if (!fTag.m_128441_(key)) return;
        ListTag list = fTag.m_128437_(key, 10);
        for (int m = 0; m < list.size(); m++) {
            CompoundTag mt = list.m_128728_(m);
            ResourceFamily fam = ResourceFamily.parse(mt.m_128461_("K"));
            if (fam != null) out.put(fam, mt.m_128451_("V"));
        }
    }

    /**
     * Writes an empty list when the map is empty, so the key is always present for readFamilyMap.
     * Keys are written with name(), which is what parse reads back.
     */
    private static void writeFamilyMap(CompoundTag fTag, String key, EnumMap<ResourceFamily, Integer> map) {
        ListTag list = new ListTag();
        for (var e : map.entrySet()) {
            CompoundTag mt = new CompoundTag();
            mt.m_128359_("K", e.getKey().name());
            mt.m_128405_("V", e.getValue());
            list.add(mt);
        }
        fTag.m_128365_(key, list);
    }

    /**
     * String-keyed counterpart of readFamilyMap, with no validation of the keys.
     */
    private static void readStringMap(CompoundTag fTag, String key, Map<String, Integer> out) {
        if (!fTag.m_128441_(key)) return;
        ListTag list = fTag.m_128437_(key, 10);
        for (int m = 0; m < list.size(); m++) {
            CompoundTag mt = list.m_128728_(m);
            out.put(mt.m_128461_("K"), mt.m_128451_("V"));
        }
    }

    /**
     * Mirrors writeFamilyMap with raw string keys; an empty map still produces the key with an
     * empty list.
     */
    private static void writeStringMap(CompoundTag fTag, String key, Map<String, Integer> map) {
        ListTag list = new ListTag();
        for (var e : map.entrySet()) {
            CompoundTag mt = new CompoundTag();
            mt.m_128359_("K", e.getKey());
            mt.m_128405_("V", e.getValue());
            list.add(mt);
        }
        fTag.m_128365_(key, list);
    }

    /**
     * Serialises the chunk sets and then every faction in VillageFactionManager into the given tag
     * and returns that same tag. Its key names and K/V layouts must stay in step with load.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Chunk strings are wrapped one by one as StringTags, which is the form load reads back.
        ListTag chunkList = new ListTag();
        for (String s : generatedChunks) chunkList.add(StringTag.m_129297_(s));
        tag.m_128365_("GeneratedChunks", chunkList);

        ListTag priorityTowerList = new ListTag();
        for (String s : priorityTowerChunks) priorityTowerList.add(StringTag.m_129297_(s));
        tag.m_128365_("PriorityTowerChunks", priorityTowerList);

        ListTag list = new ListTag();
        // Faction order in the list follows the iteration order of the manager's map.
        for (var entry : VillageFactionManager.getFactions().entrySet()) {
            VillageFaction f = entry.getValue();
            CompoundTag fTag = new CompoundTag();
            fTag.m_128359_("ID", f.id);
            // The center and root bed are written only when non-null; load relies on the X key
            // alone to decide whether to read all three coordinates.
            if (f.center != null) {
                fTag.m_128405_("CenterX", f.center.m_123341_());
                fTag.m_128405_("CenterY", f.center.m_123342_());
                fTag.m_128405_("CenterZ", f.center.m_123343_());
            }
            if (f.rootBed != null) {
                fTag.m_128405_("RootBedX", f.rootBed.m_123341_());
                fTag.m_128405_("RootBedY", f.rootBed.m_123342_());
                fTag.m_128405_("RootBedZ", f.rootBed.m_123343_());
            }
            fTag.m_128405_("Economy", f.economyPoints);
            fTag.m_128405_("ExpansionEconomy", f.expansionPoints);
            fTag.m_128405_("ConstructionEconomy", f.constructionPoints);
            fTag.m_128405_("CharcoalPending", f.charcoalPending);
            fTag.m_128405_("CharcoalReadyIn", f.charcoalReadyIn);
            fTag.m_128405_("AviationFuel", f.aviationFuel);

            // Inline form of writeFamilyMap; its K/V layout must match the Materials reader.
            ListTag matList = new ListTag();
            for (var e : f.materials.entrySet()) {
                CompoundTag mt = new CompoundTag();
                mt.m_128359_("K", e.getKey().name());
                mt.m_128405_("V", e.getValue());
                matList.add(mt);
            }
            fTag.m_128365_("Materials", matList);

            ListTag oreList = new ListTag();
            for (var e : f.oreCounts.entrySet()) {
                CompoundTag ot = new CompoundTag();
                ot.m_128359_("K", e.getKey());
                ot.m_128405_("V", e.getValue());
                oreList.add(ot);
            }
            fTag.m_128365_("Ores", oreList);

            writeFamilyMap(fTag, "PendingMaterials", f.pendingMaterials);
            writeFamilyMap(fTag, "MaterialDebt", f.materialDebt);

            // Stock is flattened to one compound per (center, family) pair with the center in C;
            // the list is built here and stored under PhysMaterials further down.
            ListTag physList = new ListTag();
            for (var pc : f.physicalByCenter.entrySet()) {
                for (var e : pc.getValue().entrySet()) {
                    CompoundTag mt = new CompoundTag();
                    mt.m_128356_("C", pc.getKey());
                    mt.m_128359_("K", e.getKey().name());
                    mt.m_128405_("V", e.getValue());
                    physList.add(mt);
                }
            }
            // IncomeRates is written only for a non-empty map, and null or non-positive rates are
            // skipped. A map holding only zeros therefore writes an empty list, and load reads
            // nothing back from it.
            if (!f.incomeRates.isEmpty()) {
                ListTag rateList = new ListTag();
                for (var e : f.incomeRates.entrySet()) {
                    if (e.getValue() == null || e.getValue() <= 0) continue;
                    CompoundTag rt = new CompoundTag();
                    rt.m_128359_("K", e.getKey());
                    rt.m_128347_("V", e.getValue());
                    rateList.add(rt);
                }
                fTag.m_128365_("IncomeRates", rateList);
            }
            // The physical stock list is stored after the rates, but key order inside the compound
            // does not affect load.
            fTag.m_128365_("PhysMaterials", physList);

            writeStringMap(fTag, "PendingOreCounts", f.pendingOreCounts);
            writeStringMap(fTag, "OreDebt", f.oreDebt);

            ListTag physOreList = new ListTag();
            for (var pc : f.physicalOreByCenter.entrySet()) {
                for (var e : pc.getValue().entrySet()) {
                    CompoundTag mt = new CompoundTag();
                    mt.m_128356_("C", pc.getKey());
                    mt.m_128359_("K", e.getKey());
                    mt.m_128405_("V", e.getValue());
                    physOreList.add(mt);
                }
            }
            fTag.m_128365_("PhysOreCounts", physOreList);

            // ── Tecnologia ───────────────────────────────────────────────────
            ListTag techList = new ListTag();
            // Levels that are null or at most 0 are not written, so on reload such technologies
            // are simply missing from techLevels.
            for (var e : f.techLevels.entrySet()) {
                if (e.getValue() == null || e.getValue() <= 0) continue;
                CompoundTag tt = new CompoundTag();
                tt.m_128359_("K", e.getKey().key);
                tt.m_128405_("V", e.getValue());
                techList.add(tt);
            }
            fTag.m_128365_("TechLevels", techList);
            ListTag techOff = new ListTag();
            for (Technology t : f.techDisabled) techOff.add(StringTag.m_129297_(t.key));
            fTag.m_128365_("TechDisabled", techOff);
            // Progress is clamped to at least 0 and written only together with its technology key,
            // which matches load resetting progress when the key is unknown.
            if (f.researchingTech != null) {
                fTag.m_128359_("ResearchingTech", f.researchingTech.key);
                fTag.m_128405_("ResearchProgress", Math.max(0, f.researchProgress));
            }
            if (f.researchingTech2 != null) {
                fTag.m_128359_("ResearchingTech2", f.researchingTech2.key);
                fTag.m_128405_("ResearchProgress2", Math.max(0, f.researchProgress2));
            }
            // Null and blank values are treated alike and both are omitted.
            if (f.starterTech != null && !f.starterTech.isBlank()) {
                fTag.m_128359_("StarterTech", f.starterTech);
            }
            // A zero or negative timestamp is omitted.
            if (f.armourSeenAt > 0L)
                fTag.m_128356_("ArmourSeenAt", f.armourSeenAt);
            // The win flag and the position exist only alongside a positive outcome time, so a
            // faction with no recorded outcome writes none of the three.
            if (f.warOutcomeAt > 0L) {
                fTag.m_128356_("WarOutcomeAt", f.warOutcomeAt);
                fTag.m_128379_("WarOutcomeWin", f.warOutcomeWin);
                if (f.warOutcomeCenter != null) {
                    fTag.m_128405_("WarOutcomeX", f.warOutcomeCenter.m_123341_());
                    fTag.m_128405_("WarOutcomeY", f.warOutcomeCenter.m_123342_());
                    fTag.m_128405_("WarOutcomeZ", f.warOutcomeCenter.m_123343_());
                }
            }
            // Untouched loadouts are skipped, so only classes whose loadout was changed are stored
            // under their TroopClass name.
            ListTag loadoutList = new ListTag();
            for (var e : f.loadouts.entrySet()) {
                if (e.getValue() == null || e.getValue().isUntouched()) continue;
                CompoundTag lt = new CompoundTag();
                lt.m_128359_("K", e.getKey().name());
                lt.m_128365_("V", e.getValue().save());
                loadoutList.add(lt);
            }
            fTag.m_128365_("Loadouts", loadoutList);

            // Empty or null gear sets are skipped, so load never has to store an empty GearSet.
            ListTag gearList = new ListTag();
            for (var e : f.gear.entrySet()) {
                if (e.getValue() == null || e.getValue().isEmpty()) continue;
                CompoundTag gt = new CompoundTag();
                gt.m_128359_("K", e.getKey().encode());
                gt.m_128365_("V", e.getValue().save());
                gearList.add(gt);
            }
            fTag.m_128365_("Gear", gearList);

            fTag.m_128379_("CenterLocked", f.centerLocked);
            fTag.m_128379_("CheatMode", f.cheatMode);
            fTag.m_128405_("Workers", f.workers);
            // The cap is always written, so load's presence check for it matters only for saves
            // that lack the key.
            fTag.m_128405_("CurrentPopulationCap", f.currentPopulationCap);
            if (f.specialType != null) fTag.m_128359_("SpecialType", f.specialType);
            if (f.specialName != null) fTag.m_128359_("SpecialName", f.specialName);
            // Every center ledger is written as numeric K and int V, which is the shape load
            // expects for all of them.
            ListTag capsList = new ListTag();
            for (var e : f.centerPopulationCaps.entrySet()) {
                CompoundTag ct = new CompoundTag();
                ct.m_128356_("K", e.getKey());
                ct.m_128405_("V", e.getValue());
                capsList.add(ct);
            }
            fTag.m_128365_("CenterCaps", capsList);
            ListTag popList = new ListTag();
            for (var e : f.centerVillagerLedger.entrySet()) {
                CompoundTag ct = new CompoundTag();
                ct.m_128356_("K", e.getKey());
                ct.m_128405_("V", e.getValue());
                popList.add(ct);
            }
            fTag.m_128365_("CenterVillagers", popList);
            ListTag eligibleList = new ListTag();
            for (var e : f.centerMilitiaEligibleLedger.entrySet()) {
                CompoundTag ct = new CompoundTag();
                ct.m_128356_("K", e.getKey());
                ct.m_128405_("V", e.getValue());
                eligibleList.add(ct);
            }
            fTag.m_128365_("CenterMilitiaEligible", eligibleList);
            ListTag prList = new ListTag();
            for (var e : f.centerPendingRecruits.entrySet()) {
                CompoundTag ct = new CompoundTag();
                ct.m_128356_("K", e.getKey());
                ct.m_128405_("V", e.getValue());
                prList.add(ct);
            }
            fTag.m_128365_("CenterPendingRecruits", prList);
            // Only non-empty abstract recruit ledgers are written.
            ListTag arList = new ListTag();
            for (var e : f.centerAbstractRecruits.entrySet()) {
                if (e.getValue() == null || e.getValue().isEmpty()) continue;
                CompoundTag ct = new CompoundTag();
                ct.m_128356_("K", e.getKey());
                ListTag men = new ListTag();
                for (AbstractRecruit r : e.getValue()) {
                    if (r != null) men.add(r.save());
                }
                ct.m_128365_("V", men);
                arList.add(ct);
            }
            fTag.m_128365_("CenterAbstractRecruits", arList);
            ListTag bedList = new ListTag();
            for (var e : f.centerBedLedger.entrySet()) {
                CompoundTag ct = new CompoundTag();
                ct.m_128356_("K", e.getKey());
                ct.m_128405_("V", e.getValue());
                bedList.add(ct);
            }
            fTag.m_128365_("CenterBeds", bedList);
            fTag.m_128379_("RoadsGenerated", f.roadsGenerated);
            fTag.m_128379_("FoodStockGranted", f.foodStockGranted);

            // The UUIDs are written only when set; load checks for presence before reading them.
            if (f.armyGroupUUID != null)  fTag.m_128362_("ArmyUUID",  f.armyGroupUUID);
            if (f.fakePlayerUUID != null) fTag.m_128362_("FakePlayerUUID", f.fakePlayerUUID);

            // Recruit UUIDs are stored as their string form, which UUID.fromString parses on load.
            ListTag recruitsList = new ListTag();
            for (UUID uuid : f.recruits) recruitsList.add(StringTag.m_129297_(uuid.toString()));
            fTag.m_128365_("Recruits", recruitsList);

            // Centers are written exactly as held, duplicates included; duplicates are only
            // removed by the dedupe step during load.
            ListTag centersList = new ListTag();
            for (BlockPos pos : f.additionalCenters) {
                CompoundTag ct = new CompoundTag();
                ct.m_128405_("X", pos.m_123341_());
                ct.m_128405_("Y", pos.m_123342_());
                ct.m_128405_("Z", pos.m_123343_());
                centersList.add(ct);
            }
            fTag.m_128365_("AdditionalCenters", centersList);

            list.add(fTag);
        }
        // The whole faction list replaces any previous "Factions" entry in the tag.
        tag.m_128365_("Factions", list);
        return tag;
    }
}
