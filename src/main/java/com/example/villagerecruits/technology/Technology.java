/*
 * Defines the research technologies as a fixed set of built-ins plus any datapack-supplied ones.
 * Each has a category, tier, level cap, description and base costs in wood, stone, sand, wool,
 * ingots and research points. Static initialisation runs in declaration order: each built-in
 * constant registers itself through def, then the static block records the built-in prerequisites
 * and publishes the first catalogue snapshot and key index. setCustom later rebuilds both
 * snapshots from the built-ins plus datapack entries, and byKey, values and prerequisites read
 * whichever snapshot is current. Datapack technologies keep prerequisites as keys and unlocks per
 * level, while built-ins use the PREREQS map.
 */
package com.example.villagerecruits.technology;

import com.example.villagerecruits.economy.materials.ResourceFamily;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A technology definition. The built-ins below register themselves; datapack technologies are
 * created with {@link #datapack} and installed alongside the built-ins with {@link #setCustom}.
 *
 * <p>Technologies compare by {@link #key}.
 */
public final class Technology {
    /**
     * This list must be declared above the constants, because the def calls in their initializers
     * append to it. If it were declared later it would still be null when they ran. It is only
     * appended to during class initialisation and is only copied afterwards.
     */
    private static final List<Technology> BUILTINS = new ArrayList<>();

    // ===== Military =====
    public static final Technology MILITIA = def("militia",
            "Militia", TechCategory.MILITARY, 1, 3,
            "When a battle needs help, a share of the villagers temporarily take up arms. "
                    + "Survivors go back to their old job; the fallen do not come back.",
            240, 120, 0, 0, 0, 600);
    /**
     * The arguments to def are, in order: key, display name, category, tier, maxLevel,
     * description, then wood, stone, sand, wool, ingots and research. For example, Bow Charge is
     * tier 1 with two levels and costs 180 wood, 60 stone, no sand or wool, 4 ingots and 500
     * research points.
     */
    public static final Technology BOW_CHARGE = def("bow_charge",
            "Bow Charge", TechCategory.MILITARY, 1, 2,
            "Bowmen draw longer against distant targets: slower shots, far more accurate, and they break shields "
                    + "(no penetration).",
            180, 60, 0, 0, 4, 500);
    public static final Technology SHIELD_BREAKING = def("shield_breaking",
            "Shield Break", TechCategory.MILITARY, 1, 2,
            "Normal melee attacks gain a chance to break shields, like axes do.",
            120, 180, 0, 0, 8, 550);
    public static final Technology COMBAT_MEDICS = def("combat_medics",
            "Combat Medics", TechCategory.MILITARY, 1, 1,
            "A share of ordinary soldiers train as medics: each carries one Instant Health potion to throw "
                    + "at a wounded ally, then must wait out a cooldown. Elites are unaffected - they have "
                    + "Battle Medics instead.",
            200, 100, 0, 0, 6, 550);
    public static final Technology CROSSBOW_CHARGE = def("crossbow_charge",
            "Crossbow Charge", TechCategory.MILITARY, 2, 2,
            "The same charged shot for crossbows: slower, far more accurate, breaks shields.",
            220, 90, 0, 0, 10, 800);
    public static final Technology FORMATIONS = def("formations",
            "Formations", TechCategory.MILITARY, 2, 2,
            "Unlocks additional formations for village commanders to lead patrols and coordinated attacks in.",
            260, 200, 0, 0, 6, 850);
    public static final Technology GARRISONS = def("garrisons",
            "Garrisons", TechCategory.MILITARY, 2, 2,
            "Unlocks garrison posts: recruits hold fixed defensive positions in the village instead of only patrolling.",
            300, 400, 0, 0, 12, 900);
    public static final Technology DOWNED_REVIVE = def("downed_revive",
            "Field Medic", TechCategory.MILITARY, 3, 1,
            "A falling recruit goes DOWN instead of dying. With no enemy nearby it revives at half a heart "
                    + "after a while; with enemies around it defects to their faction.",
            400, 250, 0, 120, 16, 1600);
    public static final Technology WALLS = def("walls",
            "Walls", TechCategory.MILITARY, 3, 2,
            "Unlocks walls: the village build-out starts enclosing itself with solid defences.",
            350, 900, 0, 0, 10, 1400);
    public static final Technology SIEGE_WEAPONS = def("siege_weapons",
            "Siege Weapons", TechCategory.MILITARY, 3, 1,
            "Unlocks siege weapons for attacks on enemy villages.",
            600, 500, 0, 0, 30, 1800);
    public static final Technology TURRETS = def("turrets",
            "Turrets", TechCategory.MILITARY, 4, 1,
            "Engineers place turrets near buildings (requires craftable turrets to be available).",
            500, 700, 0, 0, 40, 2200);
    public static final Technology NAVY_SEALS = def("navy_seals",
            "Special Forces", TechCategory.MILITARY, 4, 3,
            "Every recruit level-up — yours included — carries a small chance to promote straight to ELITE instead.",
            450, 350, 0, 0, 35, 2400);
    public static final Technology ELITE_TRAINING = def("elite_training",
            "Elite Training", TechCategory.MILITARY, 4, 3,
            "Soldiers can rise to ELITE through service alone: every one of them carries a small standing "
                    + "chance, rolled slowly, whether or not he is ever promoted.",
            500, 400, 0, 0, 40, 2600);
    public static final Technology BATTLE_MEDICS = def("battle_medics",
            "Battle Medics", TechCategory.MILITARY, 4, 1,
            "Elites carry field medicine: out of contact with the enemy they throw Instant Health potions "
                    + "to heal wounded allies and players nearby.",
            420, 300, 0, 0, 30, 2800);
    public static final Technology MERCENARIES = def("mercenaries",
            "Mercenary", TechCategory.MILITARY, 4, 3,
            "Buy ELITE recruits outright from leaders for extra emeralds. They leave after a kill quota, a death, "
                    + "or an hour — each level raises the quota and the timer.",
            400, 300, 0, 0, 25, 2600);

    // ===== Logistics =====
    public static final Technology CAPACITY = def("capacity",
            "Warehousing", TechCategory.LOGISTICS, 1, 3,
            "Raises the material stockpile cap every village of the faction contributes.",
            200, 300, 100, 0, 0, 500);
    public static final Technology LOCKPICKER = def("lockpicker",
            "Lockpicking", TechCategory.LOGISTICS, 3, 1,
            "Lets you slowly open chests and wooden doors belonging to factions you are at war with. "
                    + "Requires wealth taken by conquest.",
            450, 400, 0, 0, 30, 2000);

    // ===== Agriculture =====
    public static final Technology CARROT_FARMING = def("carrot_farming",
            "Carrot Farming", TechCategory.AGRICULTURE, 1, 1,
            "Unlocks carrot farming for village farms.",
            150, 50, 0, 0, 0, 400);
    public static final Technology MUSHROOM_FARMING = def("mushroom_farming",
            "Mushroom Farming", TechCategory.AGRICULTURE, 2, 1,
            "Unlocks mushroom farming and mushroom stew.",
            200, 100, 0, 0, 0, 700);
    public static final Technology FLOWER_FARMING = def("flower_farming",
            "Flower Farming", TechCategory.AGRICULTURE, 2, 1,
            "Unlocks flower farming for suspicious stew — some village-made batches carry longer-lasting effects than normal.",
            200, 80, 0, 60, 0, 700);
    public static final Technology GOLDEN_FOODS = def("golden_foods",
            "Golden Harvest", TechCategory.AGRICULTURE, 3, 1,
            "Unlocks golden apples and golden carrots.",
            300, 200, 0, 0, 24, 1500);

    // ===== Frontier =====
    public static final Technology HORSES = def("horses",
            "Horsemanship", TechCategory.FRONTIER, 1, 2,
            "Unlocks horses and stables, and with them horseman and nomad recruits.",
            350, 150, 0, 100, 10, 900);
    public static final Technology NEUTRAL_MOBS = def("neutral_mobs",
            "Wild Accord", TechCategory.FRONTIER, 1, 1,
            "Every overworld hostile except zombie-types ignores you and your recruits unless provoked first.",
            250, 250, 0, 0, 0, 1000);
    public static final Technology BASIC_FIREARMS = def("basic_firearms",
            "Basic Firearms", TechCategory.FRONTIER, 1, 1,
            "Crude hand-cannons and rough powder. Crossbowmen may carry a plain musket, but it hits softer "
                    + "than a properly made one until Musketry is researched.",
            300, 250, 0, 0, 20, 900);
    public static final Technology GUNS = def("guns",
            "Gunpowder", TechCategory.FRONTIER, 2, 2,
            "Unlocks gunpowder weapons for the faction's recruits.",
            400, 350, 0, 0, 40, 2000);
    public static final Technology MUSKETS = def("muskets",
            "Musketry", TechCategory.FRONTIER, 3, 2,
            "Unlocks the musket, the bayonet musket and the blunderbuss, and the drilled "
                    + "line infantry that carry them. The second level adds the scoped musket.",
            450, 400, 0, 0, 60, 2600);
    public static final Technology FIREARM_MACHINING = def("firearm_machining",
            "Firearm Machining", TechCategory.FRONTIER, 3, 1,
            "Machine-tooled rifling and cartridge presses. Unlocks the faction's smiths to build "
                    + "and issue Warium firearms.",
            500, 450, 0, 0, 80, 3000);
    public static final Technology PRECISION_FIREARMS = def("precision_firearms",
            "Precision Arms", TechCategory.FRONTIER, 4, 2,
            "Machined tolerances, optics and modern ammunition. Unlocks the faction's smiths to "
                    + "build and issue TACZ firearms. The second level adds the heavy and long-range models.",
            600, 550, 0, 0, 120, 3600);
    public static final Technology BATTLE_TANKS = def("battle_tanks",
            "Battle Tanks", TechCategory.FRONTIER, 4, 1,
            "Armour plate, tracks and a gun carriage. The village can build tanks and crew them, "
                    + "sending one to a siege or a field battle with a crewmember aboard.",
            800, 700, 0, 0, 160, 45000);
    public static final Technology AERONAUTICS = def("aeronautics",
            "Aircraft", TechCategory.FRONTIER, 4, 2,
            "Engines, envelopes and lift. LEVEL 1 builds transport aircraft - the cargo freighter "
                    + "that flies a convoy, the airship that carries settlers - and is what finally "
                    + "reaches, targets and besieges the villages that float above the world. LEVEL 2 "
                    + "is ARMED flight: bombers and interceptors, which join field battles.",
            600, 400, 0, 0, 200, 12000);
    public static final Technology ARMOR_PIERCING = def("armor_piercing",
            "Armor Piercing", TechCategory.FRONTIER, 4, 1,
            "Hardened shot. This faction's muskets can penetrate vehicle armour - and only vehicle "
                    + "armour: against anything unarmoured they hit exactly as they did before.",
            450, 400, 0, 0, 90, 2600);
    public static final Technology RIFLING = def("rifling",
            "Rifling", TechCategory.FRONTIER, 4, 1,
            "Spiral grooves cut into the barrel. This faction's muskets become rifles: as accurate as "
                    + "a scoped musket, and their shot drops half as far.",
            500, 450, 0, 0, 100, 9000);
    public static final Technology MASTERY = def("mastery",
            "Gunsmith Mastery", TechCategory.FRONTIER, 4, 1,
            "Gunsmiths who have built a thousand of them. Firearms last far longer, bayonets bite "
                    + "harder, and soldiers mend their own weapons between fights.",
            550, 500, 0, 0, 120, 9000);

    // ---- Definition fields ----
    public final String key;
    public final String display;
    public final TechCategory category;
    public final int tier;
    public final int maxLevel;
    public final String description;

    /** Base per-material costs. */
    public final int baseWood;
    public final int baseStone;
    public final int baseSand;
    public final int baseWool;
    /**
     * Ingots are not a ResourceFamily, so baseUnits never returns this value; callers read it
     * directly.
     */
    public final int baseIngots;
    /** Base research points. */
    public final int baseResearch;

    /** Datapack-defined. */
    public final boolean custom;

    /** Data-authored prerequisites and unlock map (custom techs only; built-ins keep the {@link #PREREQS} map). */
    private final List<String> customPrereqKeys;
    /**
     * Maps a research level to the item ids that level unlocks. It is empty for every built-in,
     * because def passes null here.
     */
    private final java.util.Map<Integer, List<String>> customUnlocks;

    /**
     * Private, so every instance comes from either def (built-ins) or datapack (custom entries).
     */
    private Technology(String key, String display, TechCategory category, int tier, int maxLevel,
                       String description, int baseWood, int baseStone, int baseSand, int baseWool,
                       int baseIngots, int baseResearch, boolean custom, List<String> customPrereqKeys,
                       java.util.Map<Integer, List<String>> customUnlocks) {
        this.key = key;
        this.display = display;
        this.category = category;
        this.tier = tier;
        this.maxLevel = maxLevel;
        this.description = description;
        this.baseWood = baseWood;
        this.baseStone = baseStone;
        this.baseSand = baseSand;
        this.baseWool = baseWool;
        this.baseIngots = baseIngots;
        this.baseResearch = baseResearch;
        this.custom = custom;
        // A null prerequisite list becomes an empty list. Otherwise the list is copied into an
        // unmodifiable list, so later edits by the caller do not reach this object. List.copyOf
        // throws NullPointerException if any key is null.
        this.customPrereqKeys = customPrereqKeys == null ? List.of() : List.copyOf(customPrereqKeys);
        // Likewise, a null unlock map becomes empty, and anything else is copied into an
        // unmodifiable map. Map.copyOf throws NullPointerException on a null level or a null item
        // list.
        this.customUnlocks = customUnlocks == null ? Map.of() : Map.copyOf(customUnlocks);
    }

    /**
     * Builds a non-custom technology with no data-authored prerequisites or unlocks and appends it
     * to BUILTINS. The declaration order of the constants therefore becomes the order of values().
     */
    private static Technology def(String key, String display, TechCategory category, int tier,
                                  int maxLevel, String description, int baseWood, int baseStone,
                                  int baseSand, int baseWool, int baseIngots, int baseResearch) {
        Technology t = new Technology(key, display, category, tier, maxLevel, description,
                baseWood, baseStone, baseSand, baseWool, baseIngots, baseResearch, false, null, null);
        BUILTINS.add(t);
        return t;
    }

    /** Factory for datapack-defined technologies. */
    public static Technology datapack(String key, String display, TechCategory category, int tier,
                                      int maxLevel, String description, int baseWood, int baseStone,
                                      int baseSand, int baseWool, int baseIngots, int baseResearch,
                                      List<String> prereqKeys,
                                      java.util.Map<Integer, List<String>> unlocks) {
        // Does not register the result anywhere: byKey, values and isBuiltIn only see it after it
        // has been passed to setCustom.
        return new Technology(key, display, category, tier, maxLevel, description,
                baseWood, baseStone, baseSand, baseWool, baseIngots, baseResearch, true, prereqKeys, unlocks);
    }

    /**
     * Equality uses the key alone, so a datapack technology that reuses a built-in's key equals
     * that built-in and has the same hash code.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        return o instanceof Technology t && key.equals(t.key);
    }
    @Override public int hashCode() { return key.hashCode(); }

    /**
     * Returns the key, so string concatenation and log output show the key, not the display name.
     */
    @Override public String toString() { return key; }

    /** Prerequisites of the built-in technologies. */
    private static final Map<Technology, List<Technology>> PREREQS = new HashMap<>();

    static {
        // Each line records only direct prerequisites, and chains are not flattened. For example,
        // BATTLE_MEDICS needs ELITE_TRAINING, which needs NAVY_SEALS, which needs FORMATIONS,
        // which needs MILITIA, but prerequisites() on BATTLE_MEDICS returns only ELITE_TRAINING.
        require(CROSSBOW_CHARGE, BOW_CHARGE);
        require(FORMATIONS, MILITIA);
        require(GARRISONS, MILITIA);
        require(DOWNED_REVIVE, MILITIA);
        require(WALLS, GARRISONS);
        require(SIEGE_WEAPONS, FORMATIONS);
        require(TURRETS, WALLS);
        require(NAVY_SEALS, FORMATIONS);
        require(ELITE_TRAINING, NAVY_SEALS);
        require(BATTLE_MEDICS, ELITE_TRAINING);
        require(MERCENARIES, GARRISONS);
        require(LOCKPICKER, CAPACITY);
        require(MUSHROOM_FARMING, CARROT_FARMING);
        require(FLOWER_FARMING, CARROT_FARMING);
        require(GOLDEN_FOODS, CARROT_FARMING);
        require(MUSKETS, GUNS);
        require(FIREARM_MACHINING, GUNS);
        require(PRECISION_FIREARMS, GUNS);
        require(BATTLE_TANKS, GUNS);
        require(AERONAUTICS, GUNS);
        require(ARMOR_PIERCING, MUSKETS);
        require(RIFLING, MUSKETS);
        require(MASTERY, MUSKETS);
        // Initial catalogue and lookup map hold the built-ins only.
        ALL_VIEW = List.copyOf(BUILTINS);
        // ALL_VIEW and BY_KEY are declared further down without initializers, so these assignments
        // made in the static block are not overwritten later in initialisation order.
        BY_KEY = indexOf(BUILTINS);
    }

    private static void require(Technology tech, Technology... needed) {
        // A second require call for the same technology would replace its earlier list rather than
        // extend it.
        PREREQS.put(tech, List.of(needed));
    }

    /** Technologies that must be researched first. A datapack technology's keys are resolved on each
     *  call; unknown keys and the technology itself are skipped. */
    public List<Technology> prerequisites() {
        // Built-ins with no require entry, such as MILITIA or GUNS, get an empty list. Otherwise
        // the shared unmodifiable list stored by require is returned.
        if (!custom) return PREREQS.getOrDefault(this, Collections.emptyList());
        if (customPrereqKeys.isEmpty()) return Collections.emptyList();
        List<Technology> out = new ArrayList<>(customPrereqKeys.size());
        for (String k : customPrereqKeys) {
            // Resolving through byKey means a prerequisite defined by another datapack technology
            // is found once setCustom has installed it. A key missing from the current catalogue
            // is silently dropped. For example, keys ["guns", "unknown", own key] yield just
            // [GUNS].
            Technology t = byKey(k);
            if (t != null && !t.equals(this)) out.add(t);
        }
        // A new list on every call, so the result reflects the catalogue at the time of the call.
        return out;
    }

    // ---- Open catalogue and its lookup map, rebuilt atomically by setCustom ----
    private static Map<String, Technology> indexOf(List<Technology> list) {
        // If two entries share a key, the later one in list order replaces the earlier one in the
        // map.
        Map<String, Technology> map = new HashMap<>();
        for (Technology t : list) map.put(t.key, t);
        return map;
    }

    /** Replaces the datapack technologies, keeping the built-ins. Non-custom entries are ignored. */
    public static synchronized void setCustom(List<Technology> customs) {
        // Starting from the built-ins means each call replaces the whole previous datapack set. A
        // null or empty argument resets the catalogue to built-ins only.
        List<Technology> next = new ArrayList<>(BUILTINS);
        if (customs != null) {
            for (Technology t : customs) {
                if (t == null) continue;
                // Entries that are not custom, including the built-in constants themselves, are
                // skipped, so a built-in cannot appear twice in the catalogue.
                if (t.custom) next.add(t);
            }
        }
        // This method is synchronized, which only serializes writers; readers take no lock. The
        // index is published before the list, so a reader may briefly see the new BY_KEY alongside
        // the previous ALL_VIEW.
        List<Technology> snapshot = List.copyOf(next);
        // A datapack entry that reuses a built-in's key stays in the list next to the built-in,
        // but the index points to the datapack entry because it was added later.
        BY_KEY = indexOf(snapshot);
        ALL_VIEW = snapshot;
    }

    // ---- Lookup helpers ----
    public static List<Technology> values() { return ALL_VIEW; }

    // Volatile and swapped wholesale, like the catalogue it indexes, so a concurrent reader sees
    // the old snapshot or the new one in full, never a partially filled map.
    private static volatile List<Technology> ALL_VIEW;
    private static volatile Map<String, Technology> BY_KEY;

    public static Technology byKey(String s) {
        // The query is trimmed and lowercased with Locale.ROOT, so the result does not depend on
        // the default locale's case rules. Stored keys are used exactly as given. For example, "
        // Militia " finds MILITIA. A null query returns null instead of throwing.
        return s == null ? null : BY_KEY.get(s.trim().toLowerCase(Locale.ROOT));
    }

    /** True for a known technology that is not datapack-defined. */
    public static boolean isBuiltIn(String key) {
        // Returns false for unknown keys and for datapack entries. If a datapack entry reuses a
        // built-in key, the lookup finds the datapack one, so this also returns false for that
        // key.
        Technology t = byKey(key); return t != null && !t.custom;
    }

    /** All technologies in the given category. */
    public static List<Technology> inCategory(TechCategory category) {
        // Filters the current snapshot in catalogue order into an unmodifiable list, which is
        // empty when nothing matches.
        return values().stream().filter(t -> t.category == category).toList();
    }

    // ---- Research-level unlocks ----

    /** Items a single level of this technology unlocks; empty when none. */
    public List<String> unlocksAt(int level) {
        // Built-ins always get an empty list here. The level is not checked against maxLevel, so
        // any level missing from the map also yields an empty list.
        return customUnlocks.getOrDefault(level, java.util.List.of());
    }

    /** Every item this technology unlocks, across all of its levels. */
    public List<String> allUnlocks() {
        // Returns the shared immutable empty list when there are no unlocks, so callers must not
        // add to the result.
        if (customUnlocks.isEmpty()) return java.util.List.of();
        java.util.List<String> out = new java.util.ArrayList<>();
        // Items come out in the iteration order of the copied map, which Map.copyOf leaves
        // unspecified, so levels may not appear in ascending order. An item listed under several
        // levels appears once per level.
        for (java.util.List<String> ids : customUnlocks.values()) out.addAll(ids);
        return out;
    }

    /** The lowest level that unlocks this item, or 0 when no level does. */
    public int levelUnlocking(String itemId) {
        // A null item and a technology without unlocks, which includes every built-in, both give
        // 0.
        if (itemId == null || customUnlocks.isEmpty()) return 0;
        int best = 0;
        for (java.util.Map.Entry<Integer, java.util.List<String>> e : customUnlocks.entrySet()) {
            if (!e.getValue().contains(itemId)) continue;
            // Keeps the smallest level whose list contains the item, because the map's iteration
            // order cannot be relied on to visit low levels first. For example, with {2: [x], 1:
            // [x, y]}, "x" gives 1, "y" gives 1 and "z" gives 0.
            if (best == 0 || e.getKey() < best) best = e.getKey();
        }
        return best;
    }

    /** The base material cost of this technology for {@code family}. */
    public int baseUnits(ResourceFamily family) {
        // A switch expression without default compiles only because it covers every ResourceFamily
        // constant, so adding a family requires a case here. Ingots and research points are read
        // from their fields directly.
        return switch (family) {
            case WOOD -> baseWood;
            case STONE -> baseStone;
            case SAND -> baseSand;
            case WOOL -> baseWool;
        };
    }

    /** True when the technology has at most one level. */
    public boolean isSingleLevel() {
        // A maxLevel of 0 or below also counts as single-level.
        return maxLevel <= 1;
    }
}
