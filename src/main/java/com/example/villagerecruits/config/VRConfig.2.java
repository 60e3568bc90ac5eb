/*
 * Declares the handles through which the rest of the mod reads its common settings. The handles
 * are ForgeConfigSpec integer, boolean, double, string and string-list values, held as public
 * fields of a nested holder. No field has an initializer and nothing here builds a spec, so every
 * handle stays null until some code assigns it, and reading one before then throws
 * NullPointerException. Once a handle is assigned, callers get the current setting through its
 * get() rather than through a copied primitive. The section comments only group fields for
 * readers: declaration order means nothing to Java, and no field depends on another.
 */
package com.example.villagerecruits.config;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.ForgeConfigSpec.BooleanValue;
import net.minecraftforge.common.ForgeConfigSpec.DoubleValue;
import net.minecraftforge.common.ForgeConfigSpec.IntValue;

/**
 * VRConfig declares no fields or methods of its own; it only scopes the nested holder, so other
 * code refers to it as VRConfig.Common.
 */
public class VRConfig {
    /**
     * Common is a static nested class, so it can be created without a VRConfig instance, but its
     * fields are instance fields. Two Common objects therefore hold separate handles, and every
     * reader must reach the one instance whose fields were filled in. The fields are public and
     * not final, so any code can swap a handle at any time, and readers that keep a reference to
     * an old handle will not see the replacement.
     */
    public static class Common {
        /**
         * The qualified ForgeConfigSpec.IntValue used in this first run names the same type as the
         * imported IntValue used further down; the two spellings are interchangeable. An IntValue
         * is a ConfigValue of Integer, so get() hands back a boxed Integer.
         */
        public ForgeConfigSpec.IntValue WILD_ANIMAL_CELL;
        public ForgeConfigSpec.IntValue WILD_ANIMAL_MAX_PER_SPECIES;
        public ForgeConfigSpec.IntValue WILD_ANIMAL_INTERVAL_TICKS;
        public ForgeConfigSpec.IntValue WILD_ANIMAL_CULL_PER_PASS;
        public ForgeConfigSpec.IntValue WILD_ANIMAL_GLOBAL_CAP;
        /**
         * From here most fields use the imported short names. BooleanValue is a ConfigValue of
         * Boolean and DoubleValue a ConfigValue of Double, so their get() calls also return boxed
         * values.
         */
        public BooleanValue GROUND_ITEM_MERGE;
        public IntValue GROUND_ITEM_MERGE_RADIUS;
        public IntValue GROUND_ITEM_INTERVAL_TICKS;
        public IntValue GROUND_ITEM_MERGE_PER_PASS;
        public IntValue GROUND_ARROW_CULL_TICKS;
        public IntValue REACH_CACHE_TICKS;
        public IntValue LOOT_SCAN_INTERVAL_TICKS;
        /**
         * The element type List<? extends String> accepts any list of strings from the spec.
         * Through this type nothing but null can be added, so callers should treat the returned
         * list as read-only and copy it before changing anything.
         */
        public ForgeConfigSpec.ConfigValue<List<? extends String>> STORAGE_BLOCKS_EXTRA;
        /**
         * The two storage lists are separate handles. A string present in both is not resolved
         * here; whichever list a reader checks first decides the outcome.
         */
        public ForgeConfigSpec.ConfigValue<List<? extends String>> STORAGE_DENIED_CONTAINERS;

        // ── Charcoal ──
        public BooleanValue CHARCOAL_ENABLED;
        public IntValue CHARCOAL_COAL_BELOW;
        public IntValue CHARCOAL_WOOD_PER_COAL;
        public IntValue CHARCOAL_PER_CYCLE;
        public IntValue CHARCOAL_MIN_WOOD;
        public IntValue CHARCOAL_KILN_CYCLES;

        // ── Smelting + alloying ──
        public IntValue SMELTS_PER_COAL;
        public IntValue SMELT_IRON_PER_CYCLE;
        public IntValue SMELT_COPPER_PER_CYCLE;
        public IntValue SMELT_GOLD_PER_CYCLE;
        public IntValue SMELT_MODDED_PER_CYCLE;
        public BooleanValue ALLOYING_ENABLED;
        public IntValue ALLOY_PER_CYCLE;
        public BooleanValue ALLOY_FROM_METALS;
        public IntValue ALLOY_KEEP_METAL;
        public BooleanValue MODDED_ORE_ARMORY_SOURCING;

        public IntValue OFFLINE_FOOD_GRAIN_PER_CYCLE;
        public IntValue OFFLINE_LEATHER_PER_CYCLE;
        public IntValue OFFLINE_MEAT_PER_CYCLE;

        public IntValue PROMOTION_FOOD_NOMAD;
        public IntValue PROMOTION_FOOD_HORSEMAN;

        // ── Recruit rebellion ──
        public BooleanValue REBELLION_ENABLED;
        public IntValue REBELLION_EVAL_INTERVAL;
        /**
         * The rebellion doubles are independent handles. Nothing in this class keeps the three
         * weights or the three poverty weights summing to any total, or keeps the threshold within
         * a given range. Any such rule lives only in the spec's declared bounds or in the code
         * that reads them.
         */
        public DoubleValue REBELLION_THRESHOLD;
        public DoubleValue REBELLION_WEIGHT_POVERTY;
        public DoubleValue REBELLION_WEIGHT_WAR;
        public DoubleValue REBELLION_WEIGHT_FRONTIER;
        public DoubleValue REBELLION_POVERTY_W_MONEY;
        public DoubleValue REBELLION_POVERTY_W_EQUIP;
        public DoubleValue REBELLION_POVERTY_W_FOOD;
        /**
         * A DoubleValue admits any double the spec allows, so a field used as a fraction is not
         * held between 0 and 1 by its type alone.
         */
        public DoubleValue REBELLION_MAX_DEFECTOR_FRACTION;
        public IntValue REBELLION_MIN_GARRISON;
        public IntValue REBELLION_COOLDOWN_TICKS;
        public IntValue REBELLION_LOCAL_RADIUS;

        // ── Population cap ──
        public BooleanValue POPULATION_CAP_ENABLED;
        /**
         * POPULATION_CAP_START and POPULATION_CAP_MAX are separate IntValues, so nothing at this
         * level keeps the start at or below the max. A reader that depends on that order has to
         * compare the two values itself.
         */
        public IntValue POPULATION_CAP_START;
        public IntValue POPULATION_CAP_MAX;
        public IntValue POPULATION_CULL_PER_PASS;
        public DoubleValue POPULATION_PER_BED;
        public IntValue POPULATION_SELL_VALUE;
        public DoubleValue POPULATION_VILLAGER_FRACTION;

        public BooleanValue BABY_SPAWN_ENABLED;
        public IntValue BABY_SPAWN_INTERVAL_TICKS;
        public IntValue BABY_SPAWN_PER_CYCLE;

        // ── POI-ticket healing ──
        public BooleanValue POI_TICKET_HEAL_ENABLED;
        public IntValue POI_TICKET_HEAL_INTERVAL_TICKS;
        public IntValue POI_TICKET_HEAL_RADIUS;
        public BooleanValue POI_TICKET_HEAL_BEDS;

        // ── Recruit conscription ──
        public BooleanValue CONSCRIPTION_ENABLED;
        public IntValue CONSCRIPTION_MIN_RECRUITS;
        public IntValue CONSCRIPTION_KEEP_VILLAGERS;
        public IntValue CONSCRIPTION_PER_PASS;
        public BooleanValue OFFLINE_CONSCRIPTION_ENABLED;
        public DoubleValue OFFLINE_CONSCRIPTION_FRACTION;
        // ── Inter-village diplomacy ──
        public BooleanValue DIPLOMACY_ENABLED;
        public DoubleValue DIPLOMACY_WAR_BIAS;
        public DoubleValue DIPLOMACY_ALLY_BIAS;
        public DoubleValue DIPLOMACY_SHARED_ENEMY_ALLY_BONUS;
        public DoubleValue DIPLOMACY_MULTI_WAR_PENALTY;
        public DoubleValue DIPLOMACY_PEACE_BIAS;
        public DoubleValue DIPLOMACY_ALLY_BREAK_BIAS;
        public DoubleValue DIPLOMACY_AMBITION;
        public DoubleValue DIPLOMACY_SURVIVAL_ALLY_BONUS;

        // ── Attacks ──
        public BooleanValue ATTACK_ENABLED;
        public IntValue ATTACK_TARGET_LOCK_TICKS;
        public IntValue ATTACK_BASE_COOLDOWN;
        public IntValue ATTACK_RADIUS;
        public DoubleValue ATTACK_MIN_STRENGTH_RATIO;
        public IntValue ATTACK_MIN_GARRISON;
        public BooleanValue RESTLESS_NIGHTS_ENABLED;
        public IntValue RESTLESS_NIGHTS_DAYS;
        public BooleanValue GARRISON_SLEEP_ENABLED;
        public DoubleValue GARRISON_SLEEP_FRACTION;
        public DoubleValue GARRISON_SLEEP_REGEN;
        public BooleanValue GARRISON_SLEEP_REGEN_COSTS_FOOD;
        public BooleanValue GARRISON_SLEEP_EVICT_VILLAGERS;
        public IntValue GARRISON_SLEEP_WALK_TIMEOUT;
        public DoubleValue ATTACK_MIN_GARRISON_FRACTION;

        public BooleanValue WAR_REACTION_ENABLED;
        public IntValue WAR_REACTION_TICKS;
        public BooleanValue WAR_REACTION_ANNOUNCE;
        public DoubleValue WAR_REACTION_WIN_COOLDOWN_SCALE;
        public DoubleValue WAR_REACTION_RESEARCH_BONUS;
        public BooleanValue WAR_REACTION_REINFORCE;
        public IntValue WAR_REACTION_REINFORCE_PER_VILLAGE;
        public IntValue WAR_REACTION_REINFORCE_MAX;
        public DoubleValue WAR_REACTION_REINFORCE_RADIUS;
        public BooleanValue ATTACK_EQUIP_ON_DEPLOY;
        public BooleanValue ATTACK_PLAYER_JOIN_ENABLED;
        public IntValue ATTACK_JOIN_DELAY_TICKS;
        public IntValue ATTACK_JOIN_RECRUIT_RADIUS;
        public BooleanValue DEFENSE_PLAYER_JOIN_ENABLED;
        public IntValue DEFENSE_JOIN_WINDOW_TICKS;
        public IntValue DEFENSE_JOIN_RECRUIT_RADIUS;
        public BooleanValue DEPLOY_EXCLUDE_COMMANDERS;
        public BooleanValue DEPLOY_EXCLUDE_NOMADS;
        public BooleanValue DEPLOY_EXCLUDE_HORSEMEN;
        public BooleanValue ATTACK_REINFORCE_ENABLED;
        public IntValue ATTACK_REINFORCE_RADIUS;
        public DoubleValue ATTACK_REINFORCE_ODDS_THRESHOLD;
        public DoubleValue ATTACK_REINFORCE_FRACTION;
        /**
         * ATTACK_PARTY_MIN_FRACTION and ATTACK_PARTY_MAX_FRACTION form another unchecked pair. If
         * the spec lets the min exceed the max, readers receive them in that order.
         */
        public DoubleValue ATTACK_PARTY_MIN_FRACTION;
        public DoubleValue ATTACK_PARTY_MAX_FRACTION;
        public IntValue ATTACK_MIN_ATTACKERS;

        // ── Squads ──
        public BooleanValue SQUADS_ENABLED;
        /**
         * SQUAD_MIN_SOLDIERS_TO_SPLIT and SQUAD_MIN_SIZE are likewise unrelated at declaration.
         * Neither type nor field ties the split count to the minimum squad size.
         */
        public IntValue SQUAD_MIN_SOLDIERS_TO_SPLIT;
        public IntValue SQUAD_MIN_SIZE;
        public IntValue SQUAD_PLOTS_PER_ZONE;
        public DoubleValue SQUAD_ZONE_RADIUS;
        public BooleanValue SQUAD_ZONE_SCALE_WITH_SIZE;
        public DoubleValue SQUAD_ZONE_SIZE_FRACTION;
        public IntValue SQUAD_REBUILD_INTERVAL;
        public DoubleValue SQUAD_PEACE_PATROL_PLAYER_RANGE;
        public BooleanValue SQUAD_DEBUG;

        // ── Commanders ──
        public BooleanValue COMMANDERS_ENABLED;
        public IntValue COMMANDER_MIN_SOLDIERS_EACH;
        /**
         * COMMANDER_MAX_PER_VILLAGE is declared before COMMANDER_MIN_PER_VILLAGE, and no ordering
         * between them is enforced here; a reader needing min not above max must check that
         * itself.
         */
        public IntValue COMMANDER_MAX_PER_VILLAGE;
        public IntValue COMMANDER_MIN_PER_VILLAGE;
        public IntValue COMMANDER_FULL_SIZE_PLOTS;
        public IntValue COMMANDER_ENEMY_ACTION;
        public BooleanValue COMMANDER_ARMOR_TRIMS;
        public BooleanValue COMMANDER_PROMOTE_LEADER;
        public DoubleValue COMMANDER_LEADER_SOLDIER_SHARE;
        public IntValue COMMANDER_PATROL_SPEED;
        public BooleanValue COMMANDER_RANGED;
        public BooleanValue COMMANDER_RANGED_SHIELD;
        public BooleanValue ADOPT_STRAY_RECRUITS;
        public IntValue ADOPT_STRAY_RADIUS;

        // ── Trading ──
        public BooleanValue TRADE_ENABLED;
        public IntValue TRADE_EVAL_INTERVAL_TICKS;
        public IntValue TRADE_COOLDOWN_TICKS;
        /**
         * TRADE_LOW_FRACTION and TRADE_SURPLUS_FRACTION are independent doubles. Any rule that the
         * low mark sits below the surplus mark is not kept by these fields.
         */
        public DoubleValue TRADE_LOW_FRACTION;
        public DoubleValue TRADE_SURPLUS_FRACTION;
        public IntValue TRADE_MAX_UNITS_PER_TRADE;

        // ── Equipment-aware trading ──
        public IntValue TRADE_EQUIPMENT_LOW_THRESHOLD;
        /**
         * The equipment thresholds are IntValues, unlike the fractional trade marks above. Code
         * comparing the two groups must not treat them as the same kind of quantity.
         */
        public IntValue TRADE_EQUIPMENT_SURPLUS_THRESHOLD;
        public IntValue TRADE_EQUIPMENT_MAX_UNITS_PER_TRADE;

        // ── Offline battle loading ──
        public BooleanValue OFFLINE_BATTLE_LOADING_ENABLED;
        public IntValue OFFLINE_BATTLE_LOAD_TICKS;
        public IntValue OFFLINE_BATTLE_WARMUP_TICKS;
        public IntValue OFFLINE_BATTLE_READY_TIMEOUT_TICKS;
        public BooleanValue DISABLE_VILLAGE_CHUNK_LOADING;
        public BooleanValue PURGE_ORPHAN_TICKETS_AT_LOAD;
        public BooleanValue PAUSE_WHEN_NO_PLAYERS_ONLINE;
        // ── Offline throttle ──
        public BooleanValue OFFLINE_THROTTLE_ENABLED;
        public IntValue OFFLINE_MAX_CONCURRENT_ACTIONS;
        public IntValue OFFLINE_ACTION_SPACING_TICKS;
        public IntValue OFFLINE_MAX_CONCURRENT_BUILDS;
        public IntValue OFFLINE_BUILD_SPACING_TICKS;
        public IntValue OFFLINE_THROTTLE_STARTUP_TICKS;

        public BooleanValue OFFLINE_REPAIR_ENABLED;

        // ── Recruit firearms AI ──
        public BooleanValue FIREARMS_AI_ENABLED;
        public BooleanValue FIREARMS_ALL_RECRUIT_TYPES;
        /**
         * FIREARMS_DENY and the three lists after it are separate string-list handles with the
         * same read-only element type as the storage lists. An entry appearing in both the deny
         * list and the allow list is not settled by this class.
         */
        public ForgeConfigSpec.ConfigValue<List<? extends String>> FIREARMS_DENY;
        public ForgeConfigSpec.ConfigValue<List<? extends String>> FIREARMS_ALLOW_EXTRA;
        public ForgeConfigSpec.ConfigValue<List<? extends String>> FIREARMS_TIER2;
        public ForgeConfigSpec.ConfigValue<List<? extends String>> FIREARMS_SNIPER_SCOPES;
        public IntValue FIREARM_COST_IRON;
        public IntValue FIREARM_IRON_RESERVE_GUNS;
        public IntValue FIREARM_COST_GOLD;
        public IntValue FIREARM_COST_DIAMOND;
        public IntValue FIREARM_COST_MONEY;
        public BooleanValue FIREARM_RECIPE_PRICING;

        // ── Update notification ──
        public BooleanValue UPDATE_CHECK_ENABLED;
        /**
         * UPDATE_CHECK_URL is the only plain-string handle. It returns whatever text the spec
         * holds, and nothing here checks that the text is well formed or non-empty.
         */
        public ForgeConfigSpec.ConfigValue<String> UPDATE_CHECK_URL;
        public IntValue UPDATE_NOTIFY_PERMISSION_LEVEL;
        public IntValue UPDATE_CHECK_INTERVAL_HOURS;

        // ── Leader ──
        public BooleanValue LEADER_GEAR_ENABLED;
        public BooleanValue LEADER_POWERS_ENABLED;
        public IntValue LEADER_INVEST_DELAY_TICKS;
        public BooleanValue LEADER_INTERACTION_ENABLED;
        public BooleanValue LEADER_PANEL_UI;
        public IntValue LEADER_HIRE_MAX_PER_PURCHASE;
        public IntValue LEADER_FOOD_AMOUNT;
        public IntValue LEADER_FOOD_COOLDOWN_TICKS;
        public IntValue LEADER_WAR_THINK_TICKS;
        public BooleanValue LEADER_HIRE_ENABLED;
        public IntValue LEADER_HIRE_COST_RECRUIT;
        public IntValue LEADER_HIRE_COST_SHIELDMAN;
        public IntValue LEADER_HIRE_COST_BOWMAN;
        public IntValue LEADER_HIRE_COST_CROSSBOWMAN;
        public IntValue LEADER_HIRE_COST_NOMAD;
        public IntValue LEADER_HIRE_COST_HORSEMAN;
        public IntValue LEADER_HIRE_COST_CAPTAIN;
        public IntValue LEADER_HIRE_COST_SIEGE_ENGINEER;
        public BooleanValue LEADER_REBEL_ENABLED;
        public IntValue PLAYER_REBEL_MIN_RECRUITS;
        public DoubleValue PLAYER_REBEL_THRESHOLD;
        public DoubleValue PLAYER_REBEL_MAX_DEFECTOR_FRACTION;
        public IntValue PLAYER_REBEL_COOLDOWN_TICKS;
        public IntValue PLAYER_REBEL_ACCEPT_EXPIRY_TICKS;

        // ── Player damage reduction ──
        public BooleanValue PLAYER_DAMAGE_REDUCTION_ENABLED;
        public DoubleValue PLAYER_DAMAGE_FROM_RECRUITS_MULT;
        public DoubleValue PLAYER_DAMAGE_FROM_GUN_RECRUITS_MULT;
        public BooleanValue PLAYER_DAMAGE_HP_CAP_ENABLED;
        public DoubleValue PLAYER_DAMAGE_HP_CAP_FRACTION;
        public DoubleValue PLAYER_DAMAGE_HP_CAP_KNOCKBACK;
        /**
         * RECRUIT_NO_INVULN_FRAMES sits in the damage section but is a plain boolean handle, read
         * independently of the multiplier and cap values above it.
         */
        public BooleanValue RECRUIT_NO_INVULN_FRAMES;

        public IntValue RETALIATION_DURATION_TICKS;

        // ── Worker damage ──
        public BooleanValue WORKER_DAMAGE_REDUCTION_ENABLED;
        public DoubleValue WORKER_DAMAGE_MULT;

        /**
         * PROTECT_VILLAGERS follows the worker damage section without a heading of its own. It is
         * declared and read exactly like the other boolean handles, and it is the last field of
         * the holder.
         */
        public BooleanValue PROTECT_VILLAGERS;
    }
}
