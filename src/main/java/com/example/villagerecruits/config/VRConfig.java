/*
 * Gathers the mod's tunable settings into seven Forge config specs and one shared holder of
 * handles to their values. When the class is first used, its static initializer makes seven
 * builders and hands all of them to a single Common instance, so that each setting is defined on
 * one of them. Only after that does it build every builder into its spec. Game code reads settings
 * through the public fields of COMMON, while the seven specs are what Forge uses to load, save and
 * correct the files on disk. Forge rejects a read of a value whose spec has not been loaded yet.
 */
package com.example.villagerecruits.config;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Acts as a static registry: everything it exposes lives in static final fields, set once during
 * class initialization in the order the static block fixes.
 */
public class VRConfig {
    /**
     * Single shared holder of every setting handle. It is created inside the static block, so it
     * is already non-null by the time any other code can see VRConfig, and this one instance
     * serves all seven specs.
     */
    public static final Common COMMON;

    /**
     * Each spec covers only the values defined on its own builder. Defining a setting on another
     * builder therefore moves it into another spec, and so into another file once registered. A
     * field's position in Common says nothing about which spec owns it.
     */
    public static final ForgeConfigSpec ECONOMY_SPEC;
    public static final ForgeConfigSpec MILITARY_SPEC;
    public static final ForgeConfigSpec POLITICS_SPEC;
    public static final ForgeConfigSpec BUILDING_SPEC;
    public static final ForgeConfigSpec GENERAL_SPEC;
    public static final ForgeConfigSpec TECHNOLOGY_SPEC;
    public static final ForgeConfigSpec SKY_SPEC;

    static {
        // One builder per spec; sharing a builder would merge two groups into one spec, because
        // everything defined on a builder ends up in the spec it builds.
        ForgeConfigSpec.Builder econB = new ForgeConfigSpec.Builder();
        ForgeConfigSpec.Builder milB  = new ForgeConfigSpec.Builder();
        ForgeConfigSpec.Builder polB  = new ForgeConfigSpec.Builder();
        ForgeConfigSpec.Builder bldB  = new ForgeConfigSpec.Builder();
        ForgeConfigSpec.Builder genB  = new ForgeConfigSpec.Builder();
        ForgeConfigSpec.Builder techB = new ForgeConfigSpec.Builder();
        // All seven builders share one type, so the compiler cannot catch two of them being
        // swapped in the Common call below; a swap would quietly move a whole group of settings
        // into another spec.
        ForgeConfigSpec.Builder skyB  = new ForgeConfigSpec.Builder();
        // Common defines its values on these builders before each spec is built.
        COMMON = new Common(econB, milB, polB, bldB, genB, techB, skyB);
        // A ForgeConfigSpec only holds the definitions present on its builder when build() runs,
        // so a value defined after these calls would belong to no built spec. The seven builds do
        // not depend on one another, so their order among themselves does not matter.
        ECONOMY_SPEC     = econB.build();
        MILITARY_SPEC    = milB.build();
        POLITICS_SPEC    = polB.build();
        BUILDING_SPEC    = bldB.build();
        GENERAL_SPEC     = genB.build();
        TECHNOLOGY_SPEC  = techB.build();
        SKY_SPEC         = skyB.build();
    }

    /**
     * Holds handles, not values: each field is a ForgeConfigSpec value object whose get() returns
     * the current setting. Code that wants to see a reloaded file should call get() when it needs
     * the value rather than keep an earlier result.
     */
    public static class Common {
        /**
         * Each field starts as null by Java's default and becomes usable only once it has been
         * assigned a handle defined on one of the builders; calling get() on a field still null
         * throws NullPointerException.
         */
        public net.minecraftforge.common.ForgeConfigSpec.IntValue MAX_TIER;
        public net.minecraftforge.common.ForgeConfigSpec.IntValue PROMOTION_COST_TIER1;
        public net.minecraftforge.common.ForgeConfigSpec.IntValue PROMOTION_COST_TIER2;
        public net.minecraftforge.common.ForgeConfigSpec.IntValue PROMOTION_COST_TIER3;
        /**
         * String settings come back from get() as the text stored in the file; any meaning given
         * to that text is up to the code that reads it.
         */
        public net.minecraftforge.common.ForgeConfigSpec.ConfigValue<String> TIER1_WEAPON;
        public net.minecraftforge.common.ForgeConfigSpec.ConfigValue<String> TIER1_ARMOR;
        public net.minecraftforge.common.ForgeConfigSpec.ConfigValue<String> TIER2_WEAPON;
        public net.minecraftforge.common.ForgeConfigSpec.ConfigValue<String> TIER2_ARMOR;
        public net.minecraftforge.common.ForgeConfigSpec.ConfigValue<String> TIER3_WEAPON;
        public net.minecraftforge.common.ForgeConfigSpec.ConfigValue<String> TIER3_ARMOR;
        /**
         * IntValue and DoubleValue handles return boxed Integer and Double from get(). Mixed
         * arithmetic, such as an integer cap times a double fraction, is therefore done in double
         * and needs an explicit cast to get an int back.
         */
        public net.minecraftforge.common.ForgeConfigSpec.IntValue MAX_ECONOMY_POINTS;
        public net.minecraftforge.common.ForgeConfigSpec.IntValue VILLAGER_INCOME;
        public net.minecraftforge.common.ForgeConfigSpec.IntValue MAX_EXPANSION_POINTS;
        public net.minecraftforge.common.ForgeConfigSpec.DoubleValue EXPANSION_INCOME_FRACTION;
        public net.minecraftforge.common.ForgeConfigSpec.DoubleValue EQUIPMENT_COST_MULTIPLIER;
        public net.minecraftforge.common.ForgeConfigSpec.IntValue EQUIPMENT_BUDGET_MULTIPLIER;
        public net.minecraftforge.common.ForgeConfigSpec.IntValue ECONOMY_RESERVE_PER_RECRUIT;
        /**
         * BooleanValue handles return a boxed Boolean from get(), which unboxes directly in a
         * condition once the field has been assigned.
         */
        public net.minecraftforge.common.ForgeConfigSpec.BooleanValue BREED_ANYTIME_ENABLED;
        public net.minecraftforge.common.ForgeConfigSpec.BooleanValue FARMER_FOOD_ENABLED;
        public net.minecraftforge.common.ForgeConfigSpec.IntValue FARMER_FOOD_RADIUS;
        public net.minecraftforge.common.ForgeConfigSpec.IntValue FARMER_FOOD_HUNGRY_BELOW;
        public net.minecraftforge.common.ForgeConfigSpec.IntValue FARMER_FOOD_BREAD_AMOUNT;
        /**
         * If these _TICKS fields count game ticks, then at Minecraft's normal 20 ticks per second,
         * 200 ticks is 10 seconds and 1200 ticks is one minute.
         */
        public net.minecraftforge.common.ForgeConfigSpec.IntValue FARMER_FOOD_INTERVAL_TICKS;
        public net.minecraftforge.common.ForgeConfigSpec.IntValue FARMER_FOOD_TIMEOUT_TICKS;
        public net.minecraftforge.common.ForgeConfigSpec.DoubleValue FARMER_FOOD_SPEED;
        /**
         * From here on most fields use the imported short name ForgeConfigSpec. It is the same
         * net.minecraftforge.common.ForgeConfigSpec type as the fully qualified spellings above
         * and below, so the two forms can be used interchangeably.
         */
        public ForgeConfigSpec.BooleanValue VILLAGER_BASE_FOOD_ENABLED;
        public ForgeConfigSpec.IntValue VILLAGER_BASE_FOOD_AMOUNT;
        public ForgeConfigSpec.IntValue VILLAGER_BASE_FOOD_UP_TO;
        public ForgeConfigSpec.IntValue VILLAGER_BASE_FOOD_INTERVAL_TICKS;
        public ForgeConfigSpec.DoubleValue OFFLINE_INCOME_SCALE;
        public ForgeConfigSpec.BooleanValue OFFLINE_POPULATION_ENABLED;
        public ForgeConfigSpec.IntValue OFFLINE_POPULATION_GROWTH_PER_CYCLE;
        public ForgeConfigSpec.IntValue OFFLINE_POPULATION_FOOD_COST;
        public ForgeConfigSpec.IntValue OFFLINE_VILLAGER_SPAWN_PER_PASS;
        public ForgeConfigSpec.BooleanValue CONSTRUCTION_ENABLED;
        public ForgeConfigSpec.DoubleValue CONSTRUCTION_INCOME_FRACTION;
        public ForgeConfigSpec.IntValue MAX_CONSTRUCTION_POINTS;
        public ForgeConfigSpec.DoubleValue BLOCK_BASE_COST;
        public ForgeConfigSpec.IntValue BUILDER_RESPAWN_TICKS;
        public ForgeConfigSpec.IntValue BUILDER_STALL_TICKS;
        public ForgeConfigSpec.BooleanValue BUILDER_RUSH_WHEN_OFFLINE;
        public ForgeConfigSpec.IntValue BUILDER_OFFLINE_RUSH_GRACE_TICKS;
        public ForgeConfigSpec.IntValue BUILDER_TURBO_STEPS;
        /**
         * This budget carries MS in its name, while later budgets carry MICROS. If those units
         * hold, 2 milliseconds equals 2000 microseconds, so a figure moved between the two kinds
         * needs scaling by 1000.
         */
        public ForgeConfigSpec.IntValue BUILDER_TURBO_BUDGET_MS;
        public ForgeConfigSpec.IntValue BUILDER_TURBO_DURATION_TICKS;
        public ForgeConfigSpec.BooleanValue CONVOY_ENABLED;
        public ForgeConfigSpec.BooleanValue MAP_SHOW_FOREIGN_CONVOYS;
        public ForgeConfigSpec.IntValue CONVOY_MAX_ACTIVE;
        public ForgeConfigSpec.IntValue CONVOY_ADOPT_GIVEUP_TICKS;
        public ForgeConfigSpec.IntValue CONVOY_COOLDOWN_TICKS;
        public ForgeConfigSpec.DoubleValue CONVOY_MIN_DISTANCE;
        public ForgeConfigSpec.IntValue CONVOY_MAX_UNITS;
        public ForgeConfigSpec.IntValue CONVOY_BASE_UNITS;
        public ForgeConfigSpec.IntValue CONVOY_UNITS_PER_WEALTH_STEP;
        public ForgeConfigSpec.IntValue CONVOY_KEEP_AT_HOME;
        public ForgeConfigSpec.DoubleValue CONVOY_BLOCKS_PER_SECOND;
        public ForgeConfigSpec.DoubleValue CONVOY_PACE;
        public ForgeConfigSpec.IntValue CONVOY_GRACE_TICKS;
        public ForgeConfigSpec.IntValue CONVOY_MAX_AGE_TICKS;
        public ForgeConfigSpec.BooleanValue CONVOY_ESCORT_FROM_GARRISON;
        public ForgeConfigSpec.IntValue CONVOY_INTERNAL_TROOPS;
        public ForgeConfigSpec.BooleanValue CONVOY_RAIDERS_FROM_VILLAGE;
        public ForgeConfigSpec.IntValue CONVOY_ESCORT_GARRISON_KEEP;
        public ForgeConfigSpec.IntValue CONVOY_GUARDS_MIN;
        public ForgeConfigSpec.IntValue CONVOY_GUARDS_MAX;
        public ForgeConfigSpec.DoubleValue CONVOY_GUARD_WEALTH_PER_STEP;
        public ForgeConfigSpec.DoubleValue CONVOY_GUARD_RESCUE_DISTANCE;
        public ForgeConfigSpec.DoubleValue CONVOY_ANNOUNCE_RADIUS;
        public ForgeConfigSpec.BooleanValue CONVOY_ALLY_SUPPORT;
        public ForgeConfigSpec.DoubleValue CONVOY_ALLY_RANGE;
        public ForgeConfigSpec.BooleanValue CONVOY_ALLY_ONLY_AT_WAR;
        public ForgeConfigSpec.BooleanValue CONVOY_RAIDS_ENABLED;
        public ForgeConfigSpec.IntValue CONVOY_RAID_INTERVAL_TICKS;
        public ForgeConfigSpec.DoubleValue CONVOY_RAID_CHANCE;
        public ForgeConfigSpec.DoubleValue CONVOY_BANDIT_CHANCE;
        public ForgeConfigSpec.DoubleValue CONVOY_RAID_RANGE;
        public ForgeConfigSpec.IntValue CONVOY_RAID_PARTY_SIZE;
        public ForgeConfigSpec.DoubleValue CONVOY_RAID_SPAWN_DISTANCE;
        public ForgeConfigSpec.DoubleValue CONVOY_RAIDER_FIREARM_CHANCE;
        public ForgeConfigSpec.IntValue CONVOY_GUARD_RATIONS;
        public ForgeConfigSpec.IntValue CONVOY_RAIDER_LIFETIME_TICKS;
        public ForgeConfigSpec.IntValue CONVOY_ROBBERY_REP_LOSS;
        public ForgeConfigSpec.DoubleValue CONVOY_ESCORT_ARRIVAL_RADIUS;
        public ForgeConfigSpec.IntValue CONVOY_ESCORT_KILL_BONUS;
        public ForgeConfigSpec.IntValue CONVOY_ESCORT_REP;
        public ForgeConfigSpec.BooleanValue REPAIR_BUILDER_ENABLED;
        public ForgeConfigSpec.IntValue REPAIR_MAX_DEPTH;
        public ForgeConfigSpec.IntValue REPAIR_MAX_RELIEF;
        public ForgeConfigSpec.IntValue REPAIR_SCAN_MARGIN;
        public ForgeConfigSpec.IntValue REPAIR_SCAN_COLUMNS_PER_TICK;
        public ForgeConfigSpec.BooleanValue ROAD_HEAL_ENABLED;
        public ForgeConfigSpec.IntValue ROAD_HEAL_SEGMENTS_PER_PASS;
        public ForgeConfigSpec.IntValue ROAD_HEAL_INTERVAL_TICKS;
        public ForgeConfigSpec.BooleanValue ROAD_AUDIT_ENABLED;
        public ForgeConfigSpec.BooleanValue UNFINISHED_BUILD_HEAL_ENABLED;
        public ForgeConfigSpec.IntValue UNFINISHED_BUILD_HEAL_INTERVAL_TICKS;
        public ForgeConfigSpec.IntValue UNFINISHED_BUILD_MIN_MISSING;
        public ForgeConfigSpec.BooleanValue CONNECTOR_AUDIT_ENABLED;
        public ForgeConfigSpec.IntValue CONNECTOR_AUDIT_PLOTS_PER_PASS;
        public ForgeConfigSpec.BooleanValue STRUCTURE_UNCOVER_ENABLED;
        public ForgeConfigSpec.IntValue STRUCTURE_UNCOVER_PER_PASS;
        public ForgeConfigSpec.BooleanValue TOWER_FOUNDATION_HEAL_ENABLED;
        public net.minecraftforge.common.ForgeConfigSpec.BooleanValue DEMOLITION_ENABLED;
        public net.minecraftforge.common.ForgeConfigSpec.IntValue DEMOLITION_COLUMNS_PER_TICK;
        public ForgeConfigSpec.BooleanValue OFFLINE_ABSTRACT_BUILDING;
        public ForgeConfigSpec.DoubleValue OFFLINE_BUILD_SECONDS_PER_BLOCK;
        public net.minecraftforge.common.ForgeConfigSpec.IntValue OFFLINE_MATERIALIZE_PER_PASS;
        public net.minecraftforge.common.ForgeConfigSpec.IntValue OFFLINE_WRITE_BLOCKS_PER_TICK;
        /**
         * At 20 ticks per second one tick lasts 50,000 microseconds, so a microsecond budget of
         * 5000 would amount to a tenth of a single tick.
         */
        public net.minecraftforge.common.ForgeConfigSpec.IntValue OFFLINE_WRITE_BUDGET_MICROS;
        public net.minecraftforge.common.ForgeConfigSpec.IntValue OFFLINE_MATERIALIZE_BUDGET_MICROS;
        public net.minecraftforge.common.ForgeConfigSpec.IntValue OFFLINE_MATERIALIZE_ROAD_GRACE;
        public net.minecraftforge.common.ForgeConfigSpec.IntValue BUILDER_HANDOFF_RADIUS;
        public net.minecraftforge.common.ForgeConfigSpec.IntValue OFFLINE_MATERIALIZE_RETRY_TICKS;
        public net.minecraftforge.common.ForgeConfigSpec.IntValue OFFLINE_MATERIALIZE_INTERVAL;
        public net.minecraftforge.common.ForgeConfigSpec.BooleanValue OFFLINE_TERRAIN_SCAN;
        public net.minecraftforge.common.ForgeConfigSpec.IntValue OFFLINE_SCAN_COLUMNS_PER_TICK;
        public net.minecraftforge.common.ForgeConfigSpec.IntValue OFFLINE_SCAN_BUDGET_MICROS;
        public net.minecraftforge.common.ForgeConfigSpec.IntValue OFFLINE_SCAN_WINDOW_TICKS;
        public net.minecraftforge.common.ForgeConfigSpec.IntValue OFFLINE_SCAN_MARGIN;
        public net.minecraftforge.common.ForgeConfigSpec.IntValue OFFLINE_SCAN_MAX_RADIUS;
        public ForgeConfigSpec.IntValue OFFLINE_SCAN_MAX_HOLDS;
        public net.minecraftforge.common.ForgeConfigSpec.IntValue OFFLINE_SCAN_REFRESH_TICKS;
        public ForgeConfigSpec.IntValue OFFLINE_SCAN_MIN_RETAKE_TICKS;
        public net.minecraftforge.common.ForgeConfigSpec.BooleanValue WATER_BUILD_ENABLED;
        public net.minecraftforge.common.ForgeConfigSpec.IntValue WATER_BUILD_MAX_DEPTH;
        public ForgeConfigSpec.BooleanValue MATERIALS_ENABLED;
        public ForgeConfigSpec.IntValue STARTER_WOOD;
        public ForgeConfigSpec.IntValue STARTER_STONE;
        public ForgeConfigSpec.IntValue STARTER_SAND;
        public ForgeConfigSpec.IntValue STARTER_WOOL;
        public ForgeConfigSpec.IntValue MAX_MATERIAL_STOCK;
        public ForgeConfigSpec.BooleanValue PHYSICAL_STORAGE_ENABLED;
        public ForgeConfigSpec.BooleanValue STORAGE_AUTO_CLAIM_CHESTS;
        public ForgeConfigSpec.IntValue PHYSICAL_SYNC_INTERVAL_TICKS;
        public ForgeConfigSpec.BooleanValue WORKER_SALVAGE_ENABLED;
        public ForgeConfigSpec.DoubleValue WORKER_SALVAGE_RATE;
        public ForgeConfigSpec.BooleanValue CAPITAL_BASE_PRODUCTION_ENABLED;
        /**
         * At 20 ticks per second a minute is 1200 ticks, so a per-minute figure of 60 works out to
         * one unit every 20 ticks.
         */
        public ForgeConfigSpec.IntValue CAPITAL_BASE_PRODUCTION_PER_MINUTE;
        public ForgeConfigSpec.IntValue CAPITAL_BASE_PRODUCTION_WOOL_PER_MINUTE;
        public ForgeConfigSpec.IntValue CAPITAL_BASE_PRODUCTION_FOOD_PER_MINUTE;
        public net.minecraftforge.common.ForgeConfigSpec.IntValue CONVERSION_INTERVAL_TICKS;
        public net.minecraftforge.common.ForgeConfigSpec.IntValue SHEEP_PER_PEN;
        public net.minecraftforge.common.ForgeConfigSpec.IntValue MINE_SHAFT_DEPTH;
        public net.minecraftforge.common.ForgeConfigSpec.IntValue MINE_BRANCH_LENGTH;
        public net.minecraftforge.common.ForgeConfigSpec.IntValue WORKER_DEPOSIT_THRESHOLD;
        public net.minecraftforge.common.ForgeConfigSpec.IntValue WORKER_STUCK_TICKS;
        public net.minecraftforge.common.ForgeConfigSpec.IntValue OFFLINE_WOOD_PER_CYCLE;
        public ForgeConfigSpec.IntValue OFFLINE_STONE_PER_CYCLE;
        public ForgeConfigSpec.IntValue OFFLINE_SAND_PER_CYCLE;
        public net.minecraftforge.common.ForgeConfigSpec.IntValue OFFLINE_WOOL_PER_CYCLE;
        public ForgeConfigSpec.DoubleValue OFFLINE_ORE_SCALE;
        public ForgeConfigSpec.BooleanValue AUTO_GEAR_ENABLED;
        public ForgeConfigSpec.DoubleValue AUTO_GEAR_MARGIN;
        public ForgeConfigSpec.IntValue AUTO_GEAR_SUSTAIN_CYCLES;
        public ForgeConfigSpec.BooleanValue AUTO_GEAR_RESPECT_RESEARCH;
        public ForgeConfigSpec.IntValue AUTO_GEAR_SHIELDBREAKER_ONE_IN;
        /**
         * List settings use the wildcard type List<? extends String>, which matches the type
         * Forge's defineList returns. Elements can be read as String, but nothing except null can
         * be added through this reference, so code that needs to change the list must copy it
         * first.
         */
        public ForgeConfigSpec.ConfigValue<List<? extends String>> SHIELDBREAKER_ITEMS;
        public ForgeConfigSpec.IntValue AUTO_REARM_PER_PASS;
        public net.minecraftforge.common.ForgeConfigSpec.BooleanValue MINE_SEAMS_ENABLED;
        public net.minecraftforge.common.ForgeConfigSpec.IntValue MINE_SEAM_MIN;
        public ForgeConfigSpec.IntValue MINE_SEAM_MAX;
        public net.minecraftforge.common.ForgeConfigSpec.BooleanValue EXHAUSTED_MINE_KEEPS_PRODUCING;
        public net.minecraftforge.common.ForgeConfigSpec.DoubleValue EXHAUSTED_MINE_YIELD;
        public net.minecraftforge.common.ForgeConfigSpec.BooleanValue MERCHANT_ENABLED;
        public net.minecraftforge.common.ForgeConfigSpec.IntValue MERCHANT_TRADE_SLOTS;
        public net.minecraftforge.common.ForgeConfigSpec.IntValue MERCHANT_BUILD_BASE_UNITS_PER_EMERALD;
        public net.minecraftforge.common.ForgeConfigSpec.IntValue MERCHANT_EQUIP_BASE_UNITS_PER_EMERALD;
        public net.minecraftforge.common.ForgeConfigSpec.DoubleValue MERCHANT_MIN_NEED_FACTOR;
        public net.minecraftforge.common.ForgeConfigSpec.IntValue MERCHANT_EQUIP_NEED_TARGET;
        public net.minecraftforge.common.ForgeConfigSpec.IntValue MERCHANT_PLAYER_DEFAULT_UNITS_PER_EMERALD;
        public ForgeConfigSpec.IntValue MERCHANT_POST_RANGE;
        public ForgeConfigSpec.IntValue MERCHANT_WANDER_RADIUS;
        public ForgeConfigSpec.IntValue MERCHANT_WARN_COOLDOWN_TICKS;
        public net.minecraftforge.common.ForgeConfigSpec.BooleanValue MERCHANT_LEADER_STOCK_ACCESS;
        public net.minecraftforge.common.ForgeConfigSpec.BooleanValue MERCHANT_SHOP_ENABLED;
        public ForgeConfigSpec.IntValue MERCHANT_ORDER_MAX_CAP;
        public ForgeConfigSpec.IntValue MERCHANT_ORDER_INTERVAL_TICKS;
        public ForgeConfigSpec.BooleanValue MERCHANT_AI_SELLS_SURPLUS;
        public ForgeConfigSpec.DoubleValue MERCHANT_SELL_SPREAD;
        public ForgeConfigSpec.BooleanValue MERCHANT_AUTOSELL_ENABLED;
        public ForgeConfigSpec.IntValue MERCHANT_AUTOSELL_MAX_UNITS_PER_PASS;
        public ForgeConfigSpec.IntValue MERCHANT_AUTOSELL_INTERVAL_TICKS;
        public ForgeConfigSpec.BooleanValue MERCHANT_GLOBAL_TRADE_ENABLED;
        public net.minecraftforge.common.ForgeConfigSpec.IntValue MERCHANT_GLOBAL_TRADE_COOLDOWN_TICKS;
        public net.minecraftforge.common.ForgeConfigSpec.BooleanValue RECRUIT_BUY_TAX_ENABLED;
        public ForgeConfigSpec.IntValue RECRUIT_TAX_MAX;
        public net.minecraftforge.common.ForgeConfigSpec.BooleanValue ARMORY_PIN_COST;
        public ForgeConfigSpec.BooleanValue ARMORY_PIN_EXCLUSIVE;
        public ForgeConfigSpec.BooleanValue ARMORY_CURIOS;
        public net.minecraftforge.common.ForgeConfigSpec.BooleanValue ARMORY_OWNED_TROOPS;
        public ForgeConfigSpec.BooleanValue ARMORY_MODERN_UNIFORM;
        public net.minecraftforge.common.ForgeConfigSpec.DoubleValue ARMORY_COST_SCALE;
        public net.minecraftforge.common.ForgeConfigSpec.IntValue ARMORY_MOB_DROP_PRICE;
        public net.minecraftforge.common.ForgeConfigSpec.IntValue ARMORY_MAX_RECIPE_DEPTH;
        /**
         * The three armory lists share the wildcard list type; an empty list is a valid value and
         * just gives no entries to iterate over.
         */
        public ForgeConfigSpec.ConfigValue<List<? extends String>> ARMORY_WORLD_ONLY;
        public net.minecraftforge.common.ForgeConfigSpec.ConfigValue<java.util.List<? extends String>> ARMORY_MOB_DROPS;
        public ForgeConfigSpec.ConfigValue<List<? extends String>> ARMORY_CONVERSIONS;
        public ForgeConfigSpec.BooleanValue EQUIPMENT_MATERIALS_ENABLED;
        public ForgeConfigSpec.IntValue COWS_PER_PEN;
        public ForgeConfigSpec.IntValue SHEEP_MAX_BEFORE_SLAUGHTER;
        public net.minecraftforge.common.ForgeConfigSpec.IntValue ANIMAL_HARD_CAP;
        public ForgeConfigSpec.BooleanValue PEN_RESTOCK_BABIES;
        /**
         * Last handle in the holder; as with the rest, its current setting is whatever get()
         * returns at the moment it is called.
         */
        public ForgeConfigSpec.BooleanValue WILD_ANIMAL_OPTIMIZE;
    }
}
