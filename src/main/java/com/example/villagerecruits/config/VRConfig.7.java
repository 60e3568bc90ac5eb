/*
 * Declares the common Forge configuration for the village material economy: one public handle per
 * setting, all created by a single private builder method inside one "materials" section. The
 * handles are plain non-final fields that stay null until buildMaterials has run against a
 * ForgeConfigSpec.Builder, so nothing may read them before that. Each handle comes from a
 * comment(...) call chained straight into define or defineInRange, which ties the explanatory text
 * in the generated TOML file to exactly the key that follows it. The range and default given in
 * each call are the only validation these values get here; Forge checks them when the file is
 * loaded.
 */
package com.example.villagerecruits.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Outer holder for the configuration; the shown code places all the settings on the nested Common
 * class rather than here.
 */
public class VRConfig {

    /**
     * Common carries instance fields, not static ones, so every handle belongs to one Common
     * object and is filled in only when that object's buildMaterials runs.
     */
    public static class Common {

        // ----------------------------------------------------------------------
        // MATERIALS - buildings cost REAL materials per family that the
        // village's production buildings (lumber camp / mine / sheep pen)
        // produce. Construction money only buys the free list (glass, terrain,
        // terracotta, iron specials, torches). true = material system;
        // false = legacy money-only buying.
        // ----------------------------------------------------------------------
        public ForgeConfigSpec.BooleanValue MATERIALS_ENABLED;
        // Units of each material family a newly founded village starts with.
        public ForgeConfigSpec.IntValue STARTER_WOOD;
        /**
         * Stone, sand and wool starters work like the wood one: each is its own key under
         * "materials" with a range of 0 to 1,000,000. A 0 there means a new village gets none of
         * that family.
         */
        public ForgeConfigSpec.IntValue STARTER_STONE;
        public ForgeConfigSpec.IntValue STARTER_SAND;
        public ForgeConfigSpec.IntValue STARTER_WOOL;
        // Cap for EACH material family PER OWNED VILLAGE: the effective cap is
        // maxMaterialStock x claimed centers. Once a family is full its
        // production workers REST until stock drops below 90%.
        public ForgeConfigSpec.IntValue MAX_MATERIAL_STOCK;
        // Materials kept as real items in the chests of the village's built
        // structures instead of a pure abstract counter.
        public ForgeConfigSpec.BooleanValue PHYSICAL_STORAGE_ENABLED;
        // Every container inside a player faction's claim counts as storage.
        public ForgeConfigSpec.BooleanValue STORAGE_AUTO_CLAIM_CHESTS;
        // Ticks between physical-storage syncs per level.
        public ForgeConfigSpec.IntValue PHYSICAL_SYNC_INTERVAL_TICKS;
        // Village workers melt down the military loot they pick up (armour,
        // swords, bows, crossbows, shields) and credit it back to their own
        // faction as materials. Work tools, food, building blocks and harvested
        // goods are never touched.
        public ForgeConfigSpec.BooleanValue WORKER_SALVAGE_ENABLED;
        // How much of an item's crafting cost a salvage recovers. BELOW 1:
        // equipment is paid out of the same counters these refund, so a full
        // recovery would make gear free. The special-faction cost multiplier
        // is applied on top.
        public ForgeConfigSpec.DoubleValue WORKER_SALVAGE_RATE;
        // The CAPITAL produces a baseline of every build family out of
        // nothing, so a village without production is never permanently stuck.
        public ForgeConfigSpec.BooleanValue CAPITAL_BASE_PRODUCTION_ENABLED;
        /**
         * Read as a rate but paid in lumps: the builder's text gives one economy cycle as 3000
         * ticks, or 2.5 minutes, so the default of 25 comes to 25 x 2.5 = 62.5 units of each
         * family per cycle. The range of 0 to 100,000 lets 0 turn the trickle off without touching
         * the enabled flag.
         */
        public ForgeConfigSpec.IntValue CAPITAL_BASE_PRODUCTION_PER_MINUTE;
        // Separate, much smaller wool rate: beds are almost the whole of
        // wool's demand, so at the generic rate the stock only grows.
        public ForgeConfigSpec.IntValue CAPITAL_BASE_PRODUCTION_WOOL_PER_MINUTE;
        // food_grain the capital produces per minute out of nothing, so a
        // village without a wheat farm can still feed and heal its people.
        public ForgeConfigSpec.IntValue CAPITAL_BASE_PRODUCTION_FOOD_PER_MINUTE;
        // How often the chests of a loaded production building are converted
        // into stockpile units (ticks).
        public ForgeConfigSpec.IntValue CONVERSION_INTERVAL_TICKS;
        // Sheep kept alive inside each wool pen (respawned while loaded).
        public ForgeConfigSpec.IntValue SHEEP_PER_PEN;

        // --- Real mining ---
        // Village miner digs a real vertical shaft under the mine while its
        // village is loaded.
        public ForgeConfigSpec.IntValue MINE_SHAFT_DEPTH;
        // Branch tunnels dug (by the same village miner) horizontally
        // from the bottom of the shaft.
        public ForgeConfigSpec.IntValue MINE_BRANCH_LENGTH;

        // --- Worker automation ---
        // Production workers deposit at this many farmed items
        // instead of the Workers default 128. The miner threshold is 8x this
        // and additionally deposits whenever its inventory is full.
        public ForgeConfigSpec.IntValue WORKER_DEPOSIT_THRESHOLD;
        // Production worker not moving this many ticks (or drifted
        // far from its work area) gets teleported back.
        public ForgeConfigSpec.IntValue WORKER_STUCK_TICKS;

        // Offline village production - materials produced per economy cycle
        // by UNLOADED production buildings only (loaded buildings produce via
        // the real worker NPCs and chest conversion instead).
        public ForgeConfigSpec.IntValue OFFLINE_WOOD_PER_CYCLE;
        /**
         * Stone, sand and wool offline rates mirror the wood one. Sand is credited by unloaded
         * mines, since the builder's text says no building is dedicated to sand.
         */
        public ForgeConfigSpec.IntValue OFFLINE_STONE_PER_CYCLE;
        public ForgeConfigSpec.IntValue OFFLINE_SAND_PER_CYCLE;
        public ForgeConfigSpec.IntValue OFFLINE_WOOL_PER_CYCLE;
        // Multiplier on the small abstract ore trickle an unloaded mine
        // produces; 0 = off.
        public ForgeConfigSpec.DoubleValue OFFLINE_ORE_SCALE;
        // Every mine gets its own seam: coal, iron and copper always, plus a
        // few other ores, drawn once from its position and the world seed.
        public ForgeConfigSpec.BooleanValue MINE_SEAMS_ENABLED;
        /**
         * Fewest extra ores a mine's seam holds beyond the coal, iron and copper backbone; key
         * "mineSeamCountMin", range 0 to 8.
         */
        public ForgeConfigSpec.IntValue MINE_SEAM_MIN;
        /**
         * Most extra ores beyond the backbone; key "mineSeamCountMax", range 0 to 8. The two
         * ranges are defined independently of each other.
         */
        public ForgeConfigSpec.IntValue MINE_SEAM_MAX;

        // A mine that has been DUG OUT keeps earning the abstract yield an
        // unloaded mine earns, scaled by EXHAUSTED_MINE_YIELD.
        public ForgeConfigSpec.BooleanValue EXHAUSTED_MINE_KEEPS_PRODUCING;
        /**
         * Scales the abstract yield of a dug-out mine. At the default offline rates, a value of
         * 0.5 turns 80 stone and 30 sand per cycle into 40 and 15.
         */
        public ForgeConfigSpec.DoubleValue EXHAUSTED_MINE_YIELD;

        // Search radius (blocks) from a planned plot for water to build a
        // fishery on.
        public ForgeConfigSpec.IntValue FISHERY_WATER_RADIUS;
        // How deep the water must be to count. A puddle and the edge of a
        // pond both read as "water" to a naive column scan and neither is
        // somewhere a fisherman casts from.
        public ForgeConfigSpec.IntValue FISHERY_MIN_DEPTH;
        // How many sampled columns must be deep enough before the water counts
        // as a body of water rather than a patch.
        public ForgeConfigSpec.IntValue FISHERY_MIN_WATER_CELLS;
        // How many fishing huts a village may have; 0 disables them.
        public ForgeConfigSpec.IntValue FISHERY_PER_VILLAGE;
        // Fishermen row out to their fishing spot in a vanilla boat.
        public ForgeConfigSpec.BooleanValue FISHERY_BOATS_ENABLED;

        /**
         * Registers every material setting on the given builder and stores the returned handles in
         * this object's fields. It is private, so only code inside Common can invoke it. The push
         * at the start and the pop at the end must stay paired: every define between them lands
         * under the "materials" section, so a key such as "starterWood" is stored as
         * materials.starterWood. A call placed after the pop would fall outside that section.
         */
        private void buildMaterials(ForgeConfigSpec.Builder b) {
            // Opens the "materials" section; the pop at the end of this method closes it again, so
            // nothing registered later on the builder is nested inside.
            b.push("materials");
            // Master switch, key "materialsEnabled", default true. The builder's text gives false
            // as the legacy money-only buying of every block.
            MATERIALS_ENABLED = b.comment(
                    "Buildings cost REAL materials (WOOD/STONE/SAND/WOOL family units) produced\n"
                  + "by worker NPCs at production buildings (lumber camp, mine entrance, sheep\n"
                  + "pen) instead of pure construction money. The free list (glass, terrain,\n"
                  + "terracotta, torches, iron specials) is still bought with construction\n"
                  + "points. false = legacy behaviour: every block is bought with money only.\n"
                  + "Default: true\n")
            .define("materialsEnabled", true);
            // Key "starterWood", default 480, range 0 to 1,000,000. Each comment(...) must come
            // immediately before its define, because Forge attaches the comment to the next key
            // registered.
            STARTER_WOOD  = b.comment(
                    "WOOD units a newly founded village starts with. Sized so a fresh village\n"
                  + "can afford its first lumber camp + a small house before production kicks\n"
                  + "in (production buildings are a HARD GATE: no lumber camp = no wood\n"
                  + "income). Default: 480\n")
            .defineInRange("starterWood",  480, 0, 1_000_000);
            // Key "starterStone", default 360, same range as the other starter stocks.
            STARTER_STONE = b.comment(
                    "STONE units a newly founded village starts with. Default: 360\n")
            .defineInRange("starterStone", 360, 0, 1_000_000);
            STARTER_SAND  = b.comment(
                    "SAND units a newly founded village starts with (sandstone villages \u2014\n"
                  + "desert \u2014 are almost entirely sand-family). Default: 180\n")
            .defineInRange("starterSand",  180, 0, 1_000_000);
            // Key "starterWool", default 36. By the 1 wool per bed noted in the text, this covers
            // 36 beds before any sheep pen or capital wool arrives.
            STARTER_WOOL  = b.comment(
                    "WOOL units a newly founded village starts with (beds cost 1 wool + 1\n"
                  + "wood each). Default: 36\n")
            .defineInRange("starterWool",   36, 0, 1_000_000);
            // Key "workerSalvageEnabled", default true. This is a plain on/off define; how much
            // comes back is set separately by the rate below.
            WORKER_SALVAGE_ENABLED = b.comment(
                    "Village workers melt down the military loot they pick up. Workers are loot\n"
                  + "vacuums by design in the Workers mod (they hoover up ANY item dropped within\n"
                  + "5.5 blocks), so after a siege the builder and the farmers end up carrying \u2014\n"
                  + "and sometimes wearing \u2014 the armour, swords and crossbows of the fallen.\n"
                  + "With this on, that gear is stripped from them and credited back to THEIR OWN\n"
                  + "faction as materials, so the village recycles its dead instead of losing its\n"
                  + "arsenal onto a farmer.\n"
                  + "Never touches work TOOLS (axe, pickaxe, hoe, shears, bucket), food, building\n"
                  + "blocks or harvested goods \u2014 only armour, swords, bows, crossbows and shields.\n"
                  + "Player-hired workers are never touched.\n"
                  + "Default: true\n")
            .define("workerSalvageEnabled", true);
            // Key "workerSalvageRate", default 0.5, range 0.0 to 1.0. Worked example: gear whose
            // crafting cost is 8 units returns 8 x 0.5 = 4 before the special-faction multiplier
            // is applied. The range admits 1.0 itself, even though the text asks for values below
            // it.
            WORKER_SALVAGE_RATE = b.comment(
                    "Fraction of an item's crafting cost recovered when a worker melts down looted\n"
                  + "gear. MUST stay below 1.0: equipment is bought with the same counters this\n"
                  + "refunds, so a 100% recovery makes a printing press (evolution buys armour for\n"
                  + "N ingots, the soldier dies at home, a worker salvages it for N ingots back \u2192\n"
                  + "free gear forever). The special-faction cost multiplier is applied on top, so\n"
                  + "a discounted faction also salvages for less and cannot arbitrage itself.\n"
                  + "Default: 0.5\n")
            .defineInRange("workerSalvageRate", 0.5, 0.0, 1.0);
            // Key "maxMaterialStock", default 4000, range 100 to 10,000,000. Worked example: a
            // faction with 3 claimed centers is capped at 4000 x 3 = 12,000 per family. Per the
            // text, workers of a full family rest until stock drops below 90%, which is 10,800
            // there.
            MAX_MATERIAL_STOCK = b.comment(
                    "Maximum units of EACH material family a faction can stockpile PER OWNED\n"
                  + "VILLAGE: the effective cap is maxMaterialStock x claimed centers (1 village\n"
                  + "= 4000, 2 villages = 8000, ...). When a family hits the cap its production\n"
                  + "workers REST until stock drops below 90%. Default: 4000\n")
            .defineInRange("maxMaterialStock", 4000, 100, 10_000_000);
            // Key "autoCountClaimChests", default true. The handle is named
            // STORAGE_AUTO_CLAIM_CHESTS, but the key in the file is "autoCountClaimChests", so
            // anyone searching the TOML must use the key name.
            STORAGE_AUTO_CLAIM_CHESTS = b.comment(
                    "Every container inside a PLAYER faction's CLAIM counts as that village's\n"
                  + "storage automatically.\n"
                  + "Designating each chest by hand with /vrsetstorage add was the only way\n"
                  + "to give a village storage - a chore repeated for every chest in every\n"
                  + "village forever. A faction's claim is its territory, so a chest standing\n"
                  + "in it is that village's storage.\n"
                  + "/vrsetstorage still works and is the fallback for what this cannot see:\n"
                  + "a chest just outside the claim border, or a village whose claim was\n"
                  + "drawn oddly.\n"
                  + "AI villages are deliberately EXCLUDED. Their chests are already found\n"
                  + "through the built-plot and production scans, and their contents are\n"
                  + "locked away from players on purpose (the merchant is the sanctioned way\n"
                  + "to give an AI village resources) - auto-counting every chest in an AI\n"
                  + "claim would fold a player's own chest, left in a village he is standing\n"
                  + "in, into that village's economy.\n"
                  + "Reads each chunk's block-entity map rather than sweeping the volume, and\n"
                  + "never generates a chunk. Default: true\n")
            .define("autoCountClaimChests", true);
            // Key "physicalStorage", default true. The field is PHYSICAL_STORAGE_ENABLED, while
            // the file key drops the "Enabled" suffix.
            PHYSICAL_STORAGE_ENABLED = b.comment(
                    "PHYSICAL storage: materials live as REAL ITEMS randomly distributed in the\n"
                  + "chests of the village's BUILT structures (players can steal them - theft\n"
                  + "really lowers the faction stockpile; items put IN by hand are credited up\n"
                  + "to the cap). Deposit-chest contents are moved there on conversion instead\n"
                  + "of vanishing; abstract income (offline production, refunds, starter stock)\n"
                  + "materializes into the chests on the periodic sync. false = pure abstract\n"
                  + "counter (previous behaviour). Default: true\n")
            .define("physicalStorage", true);
            // Key "physicalSyncIntervalTicks", default 600 ticks, which is 30 s at 20 ticks per
            // second, range 100 to 24,000. The floor of 100 keeps syncs at least 5 s apart; the
            // ceiling of 24,000 allows one sync per 20 minutes.
            PHYSICAL_SYNC_INTERVAL_TICKS = b.comment(
                    "Ticks between physical-storage syncs (theft/donation reconcile, debt burn,\n"
                  + "pending materialization) per level. Default: 600 (30 s)\n")
            .defineInRange("physicalSyncIntervalTicks", 600, 100, 24000);
            // Key "capitalBaseProductionEnabled", default true. The builder's text gives false as
            // a village with no production and no trade building nothing at all.
            CAPITAL_BASE_PRODUCTION_ENABLED = b.comment(
                    "A faction's CAPITAL produces a baseline trickle of every build family\n"
                  + "(WOOD/STONE/SAND/WOOL) out of nothing, on top of whatever its production\n"
                  + "buildings make. This is what stops a village founded on bare stone or on\n"
                  + "an island from being permanently unable to build anything or to re-arm:\n"
                  + "it always has SOMETHING coming in, it just comes in slowly.\n"
                  + "Only the capital earns it \u2014 secondary and conquered villages do not, so\n"
                  + "expansion still has to pay for real lumber camps and mines.\n"
                  + "It replaced the old emergency material import, which conjured the exact\n"
                  + "shortfall of a stalled build for money and so handed out buildings that\n"
                  + "cost no materials at all.\n"
                  + "false = a village with no production and no trade builds nothing, ever.\n"
                  + "Default: true\n")
            .define("capitalBaseProductionEnabled", true);
            // Key "capitalBaseProductionPerMinute", default 25. The text describes payment as
            // perMinute x 2.5 per 3000-tick cycle, so a setting of 40 would credit 100 units of
            // each family per cycle, still clamped by maxMaterialStock.
            CAPITAL_BASE_PRODUCTION_PER_MINUTE = b.comment(
                    "Units of EACH build family the capital produces per real minute. It is\n"
                  + "paid out on the faction's own economy cycle (every 3000 ticks, at a\n"
                  + "per-faction random offset, so factions never all pay at once) as\n"
                  + "perMinute x 2.5 units in one go \u2014 raising this does not cost extra CPU.\n"
                  + "Still clamped by maxMaterialStock like every other credit.\n"
                  + "Default: 25\n")
            .defineInRange("capitalBaseProductionPerMinute", 25, 0, 100_000);
            // Key "capitalBaseProductionWoolPerMinute", default 1, range 0 to 100,000. At 2.5
            // minutes per cycle, that is 2.5 wool per cycle against 62.5 for the other families at
            // their default.
            CAPITAL_BASE_PRODUCTION_WOOL_PER_MINUTE = b.comment(
                    "WOOL the capital produces per real minute, separately from the other\n"
                  + "families above.\n\n"
                  + "Wool is the one build family with almost nothing to spend it on: beds\n"
                  + "cost 1 wool each and effectively nothing else does, so at the same rate as\n"
                  + "wood and stone a capital banks wool it can never use while its actual\n"
                  + "bottlenecks go unfed. It was 25 like everything else and is now a trickle -\n"
                  + "enough that a village on bare rock can still bed its people, and no more.\n\n"
                  + "A sheep pen is now what a village builds if it wants wool for anything\n"
                  + "beyond that, which is the point: the baseline exists to stop a village\n"
                  + "being permanently stuck, not to replace production buildings.\n\n"
                  + "Set it equal to capitalBaseProductionPerMinute to restore the old\n"
                  + "behaviour. Default: 1\n")
            .defineInRange("capitalBaseProductionWoolPerMinute", 1, 0, 100_000);
            // Key "capitalBaseProductionFoodPerMinute", default 5. By the text's 1 unit = 1 bread
            // and 2.5-minute cycles, that is 12.5 bread per cycle. The text sets this against the
            // eighty bread a minute a busy battle can eat.
            CAPITAL_BASE_PRODUCTION_FOOD_PER_MINUTE = b.comment(
                    "food_grain units the CAPITAL produces per minute out of nothing, on top of\n"
                  + "whatever its wheat farms actually grow (1 unit = 1 bread).\n\n"
                  + "Food is the one counter with no baseline at all: it comes only from wheat\n"
                  + "farms and cow/sheep pens. That was harmless while healing was free, and is\n"
                  + "fatal once a soldier's every hit point is paid for in rations - a village\n"
                  + "that has not built a farm yet would arm its first wave, spend its starting\n"
                  + "stock, and then never heal another man for the rest of the game.\n\n"
                  + "This is a peacetime buffer, not a war economy: a busy battle can eat eighty\n"
                  + "bread a minute, so five keeps a quiet village supplied and makes a wheat\n"
                  + "farm the thing that lets it actually campaign. Default: 5\n")
            .defineInRange("capitalBaseProductionFoodPerMinute", 5, 0, 100_000);
            // Key "conversionIntervalTicks", default 200 ticks (10 s), range 20 to 100,000. Worked
            // example from the text's rates: a chest holding 16 logs converts to 16 x 4 = 64 wood
            // on the next pass.
            CONVERSION_INTERVAL_TICKS = b.comment(
                    "How often the chests of a LOADED production building are converted into\n"
                  + "stockpile units (log = 4 wood, stone block = 1 stone, wool = 1 wool...;\n"
                  + "ores go to the faction ore counters). 20 ticks = 1s. Default: 200\n")
            .defineInRange("conversionIntervalTicks", 200, 20, 100_000);
            // Key "sheepPerPen", default 4, range 1 to 32. The minimum of 1 means a pen cannot be
            // configured to hold no sheep.
            SHEEP_PER_PEN = b.comment(
                    "Sheep kept alive inside each wool pen (respawned while the village is\n"
                  + "loaded if they die or wander off). Default: 4\n")
            .defineInRange("sheepPerPen", 4, 1, 32);
            // Key "mineShaftDepth", default 20 blocks, range 3 to 200.
            MINE_SHAFT_DEPTH = b.comment(
                    "Depth (blocks) of the real mining shaft the village miner digs under the\n"
                  + "mine entrance building while the village is loaded. Default: 20\n")
            .defineInRange("mineShaftDepth", 20, 3, 200);
            // Key "mineBranchLength", default 24, range 4 to 48. The text gives 48 as the watchdog
            // radius limit, so the range enforces that limit rather than leaving it to the reader.
            // With four branches, a level at the default opens 4 x 24 = 96 blocks of tunnel.
            MINE_BRANCH_LENGTH = b.comment(
                    "Length (blocks) of each of the 4 horizontal branch tunnels the village\n"
                  + "miner digs from the bottom of its shaft once the shaft is complete.\n"
                  + "When every branch of a level is exhausted the miner deepens the shaft\n"
                  + "and starts a new branch level (down to near bedrock), so the mine keeps\n"
                  + "producing. Capped at 48 to stay inside the site watchdog radius.\n"
                  + "Default: 24\n")
            .defineInRange("mineBranchLength", 24, 4, 48);
            // Key "workerDepositThresholdItems", default 8, range 1 to 128. The miner's threshold
            // is 8x this value, so the default gives 64 and the maximum of 128 gives 1024. That
            // means at the top of the range a miner would rely on its full-inventory deposit
            // instead.
            WORKER_DEPOSIT_THRESHOLD = b.comment(
                    "A production worker (lumberjack/animal farmer) is sent to the deposit\n"
                  + "chest as soon as it carries this many farmed items, instead of the\n"
                  + "Workers default of 128 - deposits become much more frequent. The\n"
                  + "village MINER uses 8x this value (it farms huge amounts of stone) and\n"
                  + "additionally deposits whenever its inventory is full. Default: 8\n"
                  + "(miner threshold: 64 items)\n")
            .defineInRange("workerDepositThresholdItems", 8, 1, 128);
            // Key "workerStuckTicks", default 600 ticks (30 s), range 40 to 1,000,000. The floor
            // of 40 ticks (2 s) stops the watchdog firing on a worker that has merely paused. The
            // 64-block drift distance in the text is fixed and not part of this setting.
            WORKER_STUCK_TICKS = b.comment(
                    "Watchdog: a production worker (lumberjack/miner/animal farmer) that has\n"
                  + "not moved for this many ticks while its work area is unfinished, or that\n"
                  + "drifted >64 blocks from it (out of the Workers mod's area-binding range),\n"
                  + "is teleported back to its building. 20 ticks = 1s. Default: 600 (30s)\n")
            .defineInRange("workerStuckTicks", 600, 40, 1_000_000);
            // Key "offlineWoodPerCycle", default 90, range 0 to 1,000,000. Worked example: two
            // unloaded lumber camps earn 2 x 90 = 180 wood per cycle, subject to the stock cap.
            OFFLINE_WOOD_PER_CYCLE = b.comment(
                    "WOOD units each UNLOADED lumber camp produces per economy cycle (~3000\n"
                  + "ticks / 2.5 min). Loaded camps produce via the real lumberjack instead\n"
                  + "(never both). Default: 90\n")
            .defineInRange("offlineWoodPerCycle", 90, 0, 1_000_000);
            // Key "offlineStonePerCycle", default 80. The exhausted-mine yield below scales this
            // same figure.
            OFFLINE_STONE_PER_CYCLE = b.comment(
                    "STONE units each UNLOADED mine produces per economy cycle. Default: 80\n")
            .defineInRange("offlineStonePerCycle", 80, 0, 1_000_000);
            // Key "offlineSandPerCycle", default 30. It is credited per unloaded mine, like stone.
            OFFLINE_SAND_PER_CYCLE = b.comment(
                    "SAND units each UNLOADED mine produces per economy cycle (there is no\n"
                  + "dedicated sand building \u2014 mines cover the sand family too). Default: 30\n")
            .defineInRange("offlineSandPerCycle", 30, 0, 1_000_000);
            // Key "offlineWoolPerCycle", default 8 per unloaded sheep pen.
            OFFLINE_WOOL_PER_CYCLE = b.comment(
                    "WOOL units each UNLOADED sheep pen produces per economy cycle. Default: 8\n")
            .defineInRange("offlineWoolPerCycle", 8, 0, 1_000_000);
            // Key "offlineOreScale", a double, default 1.0, range 0.0 to 100.0. It multiplies the
            // ore trickle, so 0.0 zeroes it while leaving the offline stone and sand rates
            // untouched.
            OFFLINE_ORE_SCALE = b.comment(
                    "Multiplier on the small abstract ORE trickle each unloaded mine adds to\n"
                  + "the faction ore counters per economy cycle (reserved for the future\n"
                  + "equipment-from-materials system; nothing consumes ores yet).\n"
                  + "0 = offline mines yield no ores. Default: 1.0\n")
            .defineInRange("offlineOreScale", 1.0, 0.0, 100.0);
            // Key "mineSeamsEnabled", default true. The text describes false as a return to the
            // flat vanilla-only list, and the min and max counts below then describe seams that
            // are not drawn.
            MINE_SEAMS_ENABLED = b.comment(
                    "Every mine sits on its OWN deposit, fixed for the life of the world.\n\n"
                  + "The abstract yield of a mine (what it earns while its village is\n"
                  + "unloaded, and what a played-out mine earns at all) used to be one\n"
                  + "hard-coded list of seven vanilla items, identical for every mine\n"
                  + "everywhere and re-rolled every cycle. With this on, each mine instead\n"
                  + "gets a SEAM drawn once from its position and the world seed: coal, iron\n"
                  + "and copper always (at a rate of its own, 0.4x to 1.6x), plus a few other\n"
                  + "ores that this mine has and the next one may not.\n\n"
                  + "Any ore in the modpack can be one of those seams - the candidates come\n"
                  + "from the same index the miner digs by, so a modded ore that generates in\n"
                  + "your world can come out of your villages' mines. How LIKELY an ore is,\n"
                  + "and how much of it comes out, is read from the ore's own worldgen (veins\n"
                  + "per chunk x vein size), so a mod's common ore behaves like a common ore\n"
                  + "and the same mod's rare one stays rare, with nothing to configure.\n\n"
                  + "Set to false to go back to the flat vanilla-only list.\n"
                  + "Default: true\n")
            .define("mineSeamsEnabled", true);
            // Key "mineSeamCountMin", default 2. Together with the maximum of 4, a mine holds
            // between 5 and 7 ores once the three backbone ores are counted.
            MINE_SEAM_MIN = b.comment(
                    "Fewest ores a mine holds BEYOND the coal/iron/copper backbone.\n"
                  + "0 means some mines are plain rock and nothing else. Default: 2\n")
            .defineInRange("mineSeamCountMin", 2, 0, 8);
            // Key "mineSeamCountMax", default 4, range 0 to 8.
            MINE_SEAM_MAX = b.comment(
                    "Most ores a mine holds beyond the backbone. Raising this makes every\n"
                  + "mine richer and more alike; lowering it makes where a village settles\n"
                  + "matter more. Default: 4\n")
            .defineInRange("mineSeamCountMax", 4, 0, 8);
            // Key "exhaustedMineKeepsProducing", default true. With false, the yield fraction
            // below has nothing to scale.
            EXHAUSTED_MINE_KEEPS_PRODUCING = b.comment(
                    "A mine that has been dug out to the bottom of the world keeps producing:\n"
                  + "it earns the same ABSTRACT yield an unloaded mine does, even while the\n"
                  + "village is loaded and its miner is standing in it.\n\n"
                  + "The shaft is finite. The miner sinks it level by level to a few blocks\n"
                  + "above bedrock (he cannot break bedrock and never tries), mines out the\n"
                  + "branches of each level, and when the last one is done there is nothing\n"
                  + "in the ground for him ever again. Before this, that mine simply stopped\n"
                  + "earning - silently, with the miner still walking about, the building\n"
                  + "still standing and nothing anywhere saying why - while the SAME village\n"
                  + "left unloaded went on being paid in the abstract. A played-out mine was\n"
                  + "worth more asleep than awake.\n\n"
                  + "Set to false if you would rather a mined-out village really did run out\n"
                  + "of stone until you build a mine somewhere else.\n"
                  + "Default: true\n")
            .define("exhaustedMineKeepsProducing", true);
            // Key "exhaustedMineYield", a double, default 1.0, range 0.0 to 4.0. The ceiling lets
            // a played-out mine earn up to four times the unloaded yield. Per the text, the same
            // fraction applies to stone, sand and the ore trickle.
            EXHAUSTED_MINE_YIELD = b.comment(
                    "What fraction of the normal abstract yield a played-out mine earns.\n"
                  + "1.0 = exactly what the same mine would earn unloaded; 0.5 = half, which\n"
                  + "makes running out of rock cost something without ending the village's\n"
                  + "stone supply. Applies to stone, sand and the ore trickle alike.\n"
                  + "Default: 1.0\n")
            .defineInRange("exhaustedMineYield", 1.0, 0.0, 4.0);
            // Key "fisheryWaterRadius", default 48 blocks, range 8 to 160.
            FISHERY_WATER_RADIUS = b.comment(
                    "How far from a planned plot the village will look for water before it\n"
                  + "builds a FISHERY there. A fishery is the only production building whose\n"
                  + "site depends on the terrain rather than the plan - a dock with no water\n"
                  + "is a shed - so the draw only proposes one and this decides.\n"
                  + "Kept inside the area the village already builds in, so the fishery is\n"
                  + "part of the village and not a hut on a distant lake. Default: 48\n")
            .defineInRange("fisheryWaterRadius", 48, 8, 160);
            // Key "fisheryMinDepth", default 2 blocks, range 1 to 16. At 1, any single block of
            // water passes the depth test, which is the shallow case the text warns about.
            FISHERY_MIN_DEPTH = b.comment(
                    "How many blocks deep the water must be to count. A stream, a puddle and\n"
                  + "the shallow rim of a pond all read as \"water\" to a naive test and none\n"
                  + "of them is somewhere a fisherman can work. Default: 2\n")
            .defineInRange("fisheryMinDepth", 2, 1, 16);
            // Key "fisheryMinWaterCells", default 8, range 1 to 200. Worked example: on the
            // 4-block stride each cell stands for 4 x 4 = 16 blocks of surface, so 8 cells is
            // about 128 blocks and the maximum of 200 about 3200.
            FISHERY_MIN_WATER_CELLS = b.comment(
                    "How many sampled columns must be deep enough before the water counts as\n"
                  + "a BODY of water rather than a wet patch. Sampling is on a 4-block\n"
                  + "stride, so each one stands for about 16 blocks of surface.\n"
                  + "Default: 8 (roughly 128 blocks of open water)\n")
            .defineInRange("fisheryMinWaterCells", 8, 1, 200);
            // Key "fisheryPerVillage", default 0, range 0 to 8. Because 0 is both the default and
            // the value that disables huts, a fresh config has no fishing huts until someone
            // raises it.
            FISHERY_PER_VILLAGE = b.comment(
                    "How many FISHING HUTS one village may have. 0 disables them entirely.\n\n"
                  + "The hut used to be a 2% draw among the production buildings that then\n"
                  + "ALSO had to pass the water test - two narrow filters in series, and the\n"
                  + "measured result was that it never existed at all: zero huts across 147\n"
                  + "production plots in nine worlds, while every other kind appeared. A\n"
                  + "feature seen once every couple of worlds is indistinguishable from one\n"
                  + "that is missing, which is how it was reported.\n\n"
                  + "Water decides it: the first production plot with fishable water near it\n"
                  + "becomes the village's fishing hut, and an inland village still has none.\n\n"
                  + "\u26a0\ufe0f SUSPENDED - default 0. The hut is off while its behaviour is being\n"
                  + "reworked; an existing config is switched off ONCE (Forge never rewrites a\n"
                  + "key a file already has, so a default change alone would reach only people\n"
                  + "who have not played). Set this back to 1 to re-enable it: the one-shot\n"
                  + "will not undo your choice.\n"
                  + "Default: 0\n")
            .defineInRange("fisheryPerVillage", 0, 0, 8);
            // Key "fisheryBoatsEnabled", default true. It is independent of fisheryPerVillage, so
            // it stays true even while the hut count is 0.
            FISHERY_BOATS_ENABLED = b.comment(
                    "Village fishermen row out to their fishing spot in a vanilla boat.\n\n"
                  + "\u26a0\ufe0f This is driven by this addon, not by vanilla or by the Workers mod.\n"
                  + "A vanilla boat is only steered when its passenger is a PLAYER - a mob\n"
                  + "sitting in one just drifts - and the Workers mod has no boat code at\n"
                  + "all, so the rowing here is custom. The fisherman does NOT need it: his\n"
                  + "own AI walks to the fishing area and casts from wherever he can stand,\n"
                  + "which is what happens with this off.\n"
                  + "Turn it off if you see boats drifting away, fishermen stranded on the\n"
                  + "water, or abandoned boats accumulating. Default: true\n")
            .define("fisheryBoatsEnabled", true);
            // Closes the "materials" section opened by the push at the start of this method; it
            // must be the last builder call here, so that every setting above it stays inside that
            // section.
            b.pop();
        }
    }

}
