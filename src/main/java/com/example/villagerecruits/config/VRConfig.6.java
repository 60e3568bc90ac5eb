/*
 * Declares the Forge common-config entries for the village economy and simulation: money caps and
 * income splits, offline population growth, builder-worker construction, the bed-driven population
 * cap, baby seeding, orphaned job-site repair, conscription and villager food. Each public field
 * in Common holds a typed value handle that buildEconomy assigns by chaining a comment with a
 * define or defineInRange call on a ForgeConfigSpec.Builder. All of the calls sit inside one
 * pushed "economy" section, so every key is stored in that section of the file. The fields stay
 * null until buildEconomy has run. The handles return stored values only after the spec built from
 * that builder has been registered and loaded.
 */
package com.example.villagerecruits.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Central configuration for VillageRecruits.
 */
public class VRConfig {

    /**
     * Holds the handles as instance fields, so each Common instance owns its own set. A build step
     * must run on a builder before any handle is dereferenced, because a field that has not been
     * assigned is still null.
     */
    public static class Common {

        // ------------------------------------------------------------------
        // Economy
        // ------------------------------------------------------------------
        public ForgeConfigSpec.IntValue MAX_ECONOMY_POINTS;
        /**
         * Per-villager income handle. The range set in buildEconomy is 1 to 1000, so this key
         * cannot store 0 to turn villager income off.
         */
        public ForgeConfigSpec.IntValue VILLAGER_INCOME;
        /**
         * Ceiling for the separate expansion war chest. It is distinct from MAX_ECONOMY_POINTS,
         * which caps the ordinary treasury, and may be set from 100 to 1,000,000.
         */
        public ForgeConfigSpec.IntValue MAX_EXPANSION_POINTS;
        /**
         * Share of each payout sent to the expansion chest. At 0.35, a payout of 100 sends 35 to
         * expansion and 65 to the treasury; at 0 everything stays in the treasury.
         */
        public ForgeConfigSpec.DoubleValue EXPANSION_INCOME_FRACTION;
        /**
         * Scales only the purchase price of equipment upgrades. At the default 4.0, the base tier
         * prices 2, 4 and 8 become 8, 16 and 32, while sell and refund values keep the base
         * numbers.
         */
        public ForgeConfigSpec.DoubleValue EQUIPMENT_COST_MULTIPLIER;
        /**
         * Integer factor on each recruit's per-tick equipment budget, which is the treasury
         * divided by the recruit count. A treasury of 1000 with 20 recruits gives 50 per recruit
         * at the default 1, or 150 at 3.
         */
        public ForgeConfigSpec.IntValue EQUIPMENT_BUDGET_MULTIPLIER;
        /**
         * Money held back per recruit before the spenders may draw. With 20 recruits the reserve
         * is 40 x 20 = 800, so a treasury of 1000 leaves 200 to spend; 0 removes the reserve
         * entirely.
         */
        public ForgeConfigSpec.IntValue ECONOMY_RESERVE_PER_RECRUIT;
        /** Allow villagers to breed around the clock instead of only in their night window. */
        public ForgeConfigSpec.BooleanValue BREED_ANYTIME_ENABLED;

        // ------------------------------------------------------------------
        // Hand-delivered food (the wheat-farm farmer brings bread to hungry
        // villagers instead of villagers helping themselves).
        // ------------------------------------------------------------------
        public ForgeConfigSpec.BooleanValue FARMER_FOOD_ENABLED;
        /**
         * Distance is measured from the wheat farm, not from the farmer. The maximum of 63 keeps
         * every delivery inside the 64-block distance at which the anti-stuck watchdog teleports a
         * worker back to his site.
         */
        public ForgeConfigSpec.IntValue FARMER_FOOD_RADIUS;
        /**
         * Bread count below which a villager becomes a delivery target. With 24 here and 12 loaves
         * per delivery, a villager holding 10 ends at 22 and is still hungry, so he can be chosen
         * again after the next interval.
         */
        public ForgeConfigSpec.IntValue FARMER_FOOD_HUNGRY_BELOW;
        /**
         * Loaves per delivery, from 1 to 64, the same upper bound as a full stack of bread.
         */
        public ForgeConfigSpec.IntValue FARMER_FOOD_BREAD_AMOUNT;
        /**
         * Pause between one farmer's deliveries, also used as the retry delay when nobody is
         * hungry. At 200 ticks and 12 loaves, a farmer hands out up to 72 loaves a minute; the
         * baseline gives each villager 6 every 600 ticks, which is 12 a minute.
         */
        public ForgeConfigSpec.IntValue FARMER_FOOD_INTERVAL_TICKS;
        /**
         * Ticks before an unreachable target is given up. The default of 400 is 20 seconds, twice
         * the default delivery interval.
         */
        public ForgeConfigSpec.IntValue FARMER_FOOD_TIMEOUT_TICKS;
        /**
         * Multiplier on the farmer's working pace while he carries bread. 1.1 is ten percent
         * faster, and the allowed range is 0.5 to 3.0.
         */
        public ForgeConfigSpec.DoubleValue FARMER_FOOD_SPEED;

        /**
         * The floor under all of it: a loaded villager who is short of bread
         * gets some whether or not the village has a farmer to bring it. The
         * farmer is a BOOST on top of this, not a requirement.
         */
        public ForgeConfigSpec.BooleanValue VILLAGER_BASE_FOOD_ENABLED;
        /**
         * Loaves per baseline handout. The default 6 is half the farmer's 12, so a village with a
         * working farm still gets more bread.
         */
        public ForgeConfigSpec.IntValue VILLAGER_BASE_FOOD_AMOUNT;
        /**
         * Bread level at which the baseline skips a villager. Because 12 is below the farmer's
         * hunger mark of 24, a villager holding 12 to 23 loaves gets no baseline food but can
         * still receive farmer deliveries.
         */
        public ForgeConfigSpec.IntValue VILLAGER_BASE_FOOD_UP_TO;
        /**
         * Per-villager spacing of baseline handouts. 600 ticks is 30 seconds, three times the
         * farmer's default of 200.
         */
        public ForgeConfigSpec.IntValue VILLAGER_BASE_FOOD_INTERVAL_TICKS;

        /**
         * Multiplier on an offline center's income, which is computed from the population ledger
         * instead of a live entity count. A payout that would be 700 for the same village while
         * loaded becomes 350 at 0.5, and 0 at 0.0.
         */
        public ForgeConfigSpec.DoubleValue OFFLINE_INCOME_SCALE;

        // ------------------------------------------------------------------
        // Offline population growth (simulated / abstract population)
        // ------------------------------------------------------------------
        public ForgeConfigSpec.BooleanValue OFFLINE_POPULATION_ENABLED;
        /**
         * Ledger villagers added per economy cycle of about 3000 ticks. At 1 per 2.5-minute cycle
         * that is 60 / 2.5 = 24 villagers an hour, still limited by the bed-driven cap and the
         * food cost.
         */
        public ForgeConfigSpec.IntValue OFFLINE_POPULATION_GROWTH_PER_CYCLE;
        /**
         * Food units per offline birth, taken from food_grain first and then from food_meat. At 4,
         * a cycle with one birth needs 4 units; at 0, births cost nothing and only the cap limits
         * growth.
         */
        public ForgeConfigSpec.IntValue OFFLINE_POPULATION_FOOD_COST;
        /**
         * Per-pass limit on turning ledger villagers into real entities when a center loads again.
         * A backlog of 20 at the default 8 arrives as 8, 8 and 4 over three passes.
         */
        public ForgeConfigSpec.IntValue OFFLINE_VILLAGER_SPAWN_PER_PASS;

        // ------------------------------------------------------------------
        // Village construction (Workers-mod builder worker)
        // ------------------------------------------------------------------
        public ForgeConfigSpec.BooleanValue CONSTRUCTION_ENABLED;
        /**
         * Share of each payout credited to the construction chest on top of the treasury and
         * expansion split, not taken out of it. A payout of 100 at 0.30, with the 0.35 expansion
         * split, gives 65 to the treasury, 35 to expansion and 30 to construction.
         */
        public ForgeConfigSpec.DoubleValue CONSTRUCTION_INCOME_FRACTION;
        /**
         * Ceiling for the construction war chest, which pays for the builder's blocks. It may be
         * set from 100 to 1,000,000.
         */
        public ForgeConfigSpec.IntValue MAX_CONSTRUCTION_POINTS;
        /**
         * A 400-block bill of materials at 0.25 costs 400 x 0.25 = 100, paid from the construction
         * chest before the builder starts; 0 makes buildings free.
         */
        public ForgeConfigSpec.DoubleValue BLOCK_BASE_COST; // money cost per block
        /**
         * Delay before a dead builder respawns. The minimum of 20 ticks is one second, and the
         * default of 1200 is one minute.
         */
        public ForgeConfigSpec.IntValue BUILDER_RESPAWN_TICKS;
        /**
         * Watchdog threshold for a site where no new block has been placed. At 300, the builder is
         * teleported back at 300 ticks, the current layer is instant-placed at 600, and the rest
         * of the structure at 900; any real placement restarts the count.
         */
        public ForgeConfigSpec.IntValue BUILDER_STALL_TICKS;
        public ForgeConfigSpec.BooleanValue BUILDER_RUSH_WHEN_OFFLINE;
        /** Legacy compatibility key; no longer used. */
        public ForgeConfigSpec.IntValue BUILDER_OFFLINE_RUSH_GRACE_TICKS;
        /**
         * Extra builder-AI steps per tick while /vrbuildturbo is active. At about one block per
         * five steps, the default 20 adds roughly 4 blocks per tick, and BUILDER_TURBO_BUDGET_MS
         * can stop the steps sooner on large structures.
         */
        public ForgeConfigSpec.IntValue BUILDER_TURBO_STEPS;
        /** Real-time budget, in milliseconds per tick, that /vrbuildturbo may spend on one builder. */
        public ForgeConfigSpec.IntValue BUILDER_TURBO_BUDGET_MS;
        /**
         * Lifetime of a turbo boost. 6000 ticks at 20 per second is 5 minutes, and running the
         * command again refreshes it.
         */
        public ForgeConfigSpec.IntValue BUILDER_TURBO_DURATION_TICKS;

        // ------------------------------------------------------------------
        // Village population cap
        // ------------------------------------------------------------------
        public ForgeConfigSpec.BooleanValue POPULATION_CAP_ENABLED;
        /**
         * Cap of a newly founded village and the lower clamp of the bed-derived cap. It also sets
         * how many building plots are laid out, one per cap point.
         */
        public ForgeConfigSpec.IntValue POPULATION_CAP_START;
        /**
         * Upper clamp of the bed-derived cap. Villagers and recruits of merged nearby centers are
         * counted together, and personal recruits are left out.
         */
        public ForgeConfigSpec.IntValue POPULATION_CAP_MAX;
        /**
         * Most villagers or recruits removed from one village per pass. An overflow of 20 at the
         * default 4 takes five 60-second passes; 0 removes the limit.
         */
        public ForgeConfigSpec.IntValue POPULATION_CULL_PER_PASS;
        /**
         * Cap points per bed within the mob-spawn-block radius. The cap is round(beds x value)
         * clamped between the start and max values: 45 beds give 45, 10 beds give 10 raised to 30,
         * and 200 beds give 200 lowered to 120.
         */
        public ForgeConfigSpec.DoubleValue POPULATION_PER_BED;
        /**
         * Money paid for a surplus villager that no other faction village can take. It is split
         * between treasury and expansion chest using the same expansion fraction as income.
         */
        public ForgeConfigSpec.IntValue POPULATION_SELL_VALUE;
        /**
         * Share of the cap reserved for civilians. With a cap of 120 at 0.25, villagers are
         * removed only down to round(120 x 0.25) = 30, and any overflow left after that is taken
         * from recruits; babies are not counted.
         */
        public ForgeConfigSpec.DoubleValue POPULATION_VILLAGER_FRACTION;

        // ------------------------------------------------------------------
        // Baby seeding (free population growth while free beds remain)
        // ------------------------------------------------------------------
        public ForgeConfigSpec.BooleanValue BABY_SPAWN_ENABLED;
        /**
         * How often each online village is considered for seeding. The range runs from 200 ticks
         * (10 seconds) to 720,000 ticks (10 hours).
         */
        public ForgeConfigSpec.IntValue BABY_SPAWN_INTERVAL_TICKS;
        /**
         * Ceiling on babies queued per village per cycle, further clamped by free beds and by the
         * room left under the cap. With 5 here, 3 free beds and room for 10, only 3 are queued,
         * and the queue then spawns one baby per tick.
         */
        public ForgeConfigSpec.IntValue BABY_SPAWN_PER_CYCLE;

        // ------------------------------------------------------------------
        // Orphaned job-site reservations (tickets no villager claims).
        //
        // Vanilla frees a workstation only when its villager DIES, so a villager
        // removed by conscription or the population cap used to keep it
        // reserved forever. This cleans up the reservations already stuck in an
        // existing world, because those live in the save and never heal by
        // themselves.
        // ------------------------------------------------------------------
        /** Repair leaked tickets at all. */
        public ForgeConfigSpec.BooleanValue POI_TICKET_HEAL_ENABLED;
        /** Ticks between passes over the online village centers (1200 = 60s). */
        public ForgeConfigSpec.IntValue POI_TICKET_HEAL_INTERVAL_TICKS;
        /** Scan radius around each center; only blocks inside it are repaired. */
        public ForgeConfigSpec.IntValue POI_TICKET_HEAL_RADIUS;
        /**
         * BED tickets too? Off by default: freeing a bed can erase a villager's
         * HOME memory while a sleep attempt reads it, which can crash the server.
         */
        public ForgeConfigSpec.BooleanValue POI_TICKET_HEAL_BEDS;

        // ------------------------------------------------------------------
        // Villager -> recruit conscription (AI factions only)
        // ------------------------------------------------------------------
        public ForgeConfigSpec.BooleanValue CONSCRIPTION_ENABLED;
        /**
         * Conscription runs only while the center's recruit count is strictly below this value. At
         * 0 no count can be below it, so the center never conscripts.
         */
        public ForgeConfigSpec.IntValue CONSCRIPTION_MIN_RECRUITS;
        /**
         * Villagers kept out of the draft. A center with 14 villagers and a keep of 10 has 4
         * spare; at 2 per pass they are drafted over two passes, provided the recruit count stays
         * below the minimum.
         */
        public ForgeConfigSpec.IntValue CONSCRIPTION_KEEP_VILLAGERS;

        /**
         * Defines every economy key inside one section. Each b.comment(...) applies to the define
         * call chained after it, so a comment and its define must stay together. The push at the
         * start and the pop at the end must stay paired; otherwise keys defined later on the same
         * builder land inside this section.
         */
        private void buildEconomy(ForgeConfigSpec.Builder b) {

            // Sets the path prefix for every key below, so maxEconomyPoints is stored as
            // economy.maxEconomyPoints.
            b.push("economy");

            // Treasury ceiling with an integer range of 1,000 to 100,000. defineInRange records
            // the bounds, so a file value outside them is corrected when the config is validated.
            MAX_ECONOMY_POINTS = b
                    .comment("Maximum amount of money a faction can store.\nDefault: 10000\nRecommended range: 1000 - 100000\n")
                    .defineInRange("maxEconomyPoints", 10_000, 1_000, 100_000);

            VILLAGER_INCOME = b
                    .comment("Money produced by each normal villager (not recruits).\nDefault: 10\n")
                    .defineInRange("villagerIncome", 35, 1, 1000);

            // The range of 0.0 to 1.0 means this key can never make an offline village earn more
            // than a loaded one.
            OFFLINE_INCOME_SCALE = b
                    .comment("Income multiplier for a village center that is OFFLINE (outside the\n"
                            + "entity-ticking simulation distance) at payout time.\n"
                            + "\n"
                            + "An offline center has no loaded villager entities, so its income is\n"
                            + "computed from the abstract POPULATION LEDGER (the villager count last\n"
                            + "observed while it was loaded, kept up to date by offline growth and\n"
                            + "conscription) instead of a live entity count. Without this the count\n"
                            + "reads 0 and a far-away village earns NOTHING at all \u2014 no treasury, no\n"
                            + "expansion war chest, no construction budget \u2014 so it can never build or\n"
                            + "expand on its own.\n"
                            + "\n"
                            + "1.0 = an offline village earns exactly as much as a loaded one.\n"
                            + "0.0 = offline villages earn nothing (the old behaviour).\n"
                            + "Default: 0.5\n")
                    .defineInRange("offlineIncomeScale", 0.5, 0.0, 1.0);

            // Growth on paper only adds to the ledger. The villagers are spawned when the center
            // loads, at most OFFLINE_VILLAGER_SPAWN_PER_PASS at a time.
            OFFLINE_POPULATION_ENABLED = b
                    .comment("Let OFFLINE village centers grow their population on paper. Vanilla\n"
                            + "breeding needs loaded entities, so without this a village outside the\n"
                            + "simulation distance is demographically frozen forever.\n"
                            + "\n"
                            + "Growth is written to the abstract population ledger and the villagers\n"
                            + "are MATERIALIZED (spawned for real) the moment the center loads again.\n"
                            + "Growth is capped by the center's bed-driven population cap and costs\n"
                            + "food, so a village with no farm/pen does not grow. Default: true\n")
                    .define("offlinePopulationEnabled", true);

            // Range 0 to 20. Setting 0 stops ledger growth while leaving offlinePopulationEnabled
            // itself switched on.
            OFFLINE_POPULATION_GROWTH_PER_CYCLE = b
                    .comment("Villagers an offline center adds to its ledger per economy cycle\n"
                            + "(~3000 ticks / 2.5 min), while under its population cap and able to\n"
                            + "pay the food cost. Default: 1 (~24 villagers per real-time hour)\n")
                    .defineInRange("offlinePopulationGrowthPerCycle", 1, 0, 20);

            // Up to 128 units per birth are allowed. At 0 every center passes the food check, and
            // Forge keeps any value an existing file already holds for this key.
            OFFLINE_POPULATION_FOOD_COST = b
                    .comment("Food units (food_grain, then food_meat) consumed per villager born\n"
                            + "offline \u2014 the same counters a wheat farm / cow pen / sheep pen fills.\n"
                            + "A center that cannot pay does not grow that cycle, so offline growth\n"
                            + "stays tied to the production chain instead of being free.\n"
                            + "0 = free growth (bed cap is then the only limit).\n"
                            + "\n"
                            + "WARNING: this DEFAULTED TO 4 before the player food model arrived, and now\n"
                            + "defaults to 0 - villagers are born free. Rations and babies were drawing on\n"
                            + "the same counter, and once healing is paid for in food that is a spiral\n"
                            + "with no floor: a war drains the grain, no grain means no births, fewer\n"
                            + "births means fewer recruits and less income, which loses the war. Food is\n"
                            + "now a purely MILITARY resource. Growth is still paced by\n"
                            + "offlinePopulationGrowthPerCycle and capped by beds, so nothing grows\n"
                            + "instantly - the gate is gone, not the clock.\n"
                            + "\n"
                            + "An existing world keeps whatever its economy.toml already says: Forge never\n"
                            + "rewrites a key a file already has. Use /vrconfig reset economy confirm, or\n"
                            + "set it to 0 by hand. Default: 0\n")
                    .defineInRange("offlinePopulationFoodCost", 0, 0, 128);

            // The lower bound of 1 means a reloaded center with a backlog always materializes at
            // least one villager per pass.
            OFFLINE_VILLAGER_SPAWN_PER_PASS = b
                    .comment("Maximum villagers materialized in a single pass when a center that grew\n"
                            + "offline comes back into simulation range. The rest are spawned on later\n"
                            + "passes, so walking into a long-abandoned village does not dump its whole\n"
                            + "population growth in one tick. Default: 8\n")
                    .defineInRange("offlineVillagerSpawnPerPass", 8, 1, 64);

            // The 0.0 to 1.0 range keeps the split a true fraction of the payout. At 1.0 the whole
            // payout goes to expansion and the treasury gets nothing.
            EXPANSION_INCOME_FRACTION = b
                    .comment("Fraction of every income payout that is diverted into the faction's\n"
                            + "separate EXPANSION war chest instead of its normal treasury. This\n"
                            + "pool can ONLY be spent founding new villages, so expansion always\n"
                            + "saves up even while the army keeps buying equipment. The rest funds\n"
                            + "equipment / promotions / food. 0 = disable the split (old behaviour,\n"
                            + "one shared pool). Default: 0.35\n")
                    .defineInRange("expansionIncomeFraction", 0.35, 0.0, 1.0);

            MAX_EXPANSION_POINTS = b
                    .comment("Maximum amount of money the separate expansion war chest can store.\n"
                            + "Default: 8000\n")
                    .defineInRange("maxExpansionPoints", 8_000, 100, 1_000_000);

            // When true, loaded villages build physically and offline ones place the structure
            // instantly but still pay for it; false selects direct placement.
            CONSTRUCTION_ENABLED = b
                    .comment("Build village structures with the Workers mod's builder worker instead of\n"
                            + "placing them directly. Each village keeps one persistent builder that buys\n"
                            + "blocks (from the CONSTRUCTION war chest) and physically constructs buildings;\n"
                            + "offline/unloaded villages instant-place the structure but still pay for it.\n"
                            + "false = fall back to the old direct-placement builder. Default: true\n")
                    .define("constructionEnabled", true);

            // Because this share is added on top of the payout, the total credited across
            // treasury, expansion and construction reaches twice the payout when it is set to 1.0.
            CONSTRUCTION_INCOME_FRACTION = b
                    .comment("Fraction of every income payout credited into the faction's separate\n"
                            + "CONSTRUCTION war chest, used to buy the blocks the builder worker places.\n"
                            + "This is an EXTRA generated ON TOP of the income \u2014 it is NOT taken out of the\n"
                            + "army/treasury share, so it does NOT slow down army upgrades. Treasury (troops)\n"
                            + "and expansion keep their full split (65% / 35% by default); construction\n"
                            + "simply gets this fraction of the payout in addition. 0 = disable construction\n"
                            + "funding. Default: 0.30\n")
                    .defineInRange("constructionIncomeFraction", 0.30, 0.0, 1.0);

            MAX_CONSTRUCTION_POINTS = b
                    .comment("Maximum amount of money the separate construction war chest can store.\n"
                            + "Default: 8000\n")
                    .defineInRange("maxConstructionPoints", 30_000, 100, 1_000_000);

            // A DoubleValue, unlike the integer money caps, so fractional per-block prices such as
            // 0.25 are stored exactly as written. The range is 0.0 to 10,000.0.
            BLOCK_BASE_COST = b
                    .comment("Money cost per block a structure requires. A building's total cost is\n"
                            + "(number of blocks in its bill of materials) x this value, paid from the\n"
                            + "construction war chest before the builder starts. May be fractional to make\n"
                            + "buildings cheaper (e.g. 0.25 = a quarter of a point per block). Default: 0.25\n")
                    .defineInRange("blockBaseCost", 0.25, 0.0, 10_000.0);

            // The minimum of 20 ticks means a dead builder never comes back in under one second.
            BUILDER_RESPAWN_TICKS = b
                    .comment("Ticks before a village's builder worker respawns after it dies. 20 ticks = 1s.\n"
                            + "Default: 1200 (60 seconds)\n")
                    .defineInRange("builderRespawnTicks", 1200, 20, 1_000_000);

            // With the minimum of 40, the three rescue stages fall no earlier than 40, 80 and 120
            // ticks, which is 2, 4 and 6 seconds.
            BUILDER_STALL_TICKS = b
                    .comment("Watchdog: how many ticks a village build site may go WITHOUT the builder placing a\n"
                            + "new block (the FIRST block, or any block mid-build) before escalating fallbacks kick\n"
                            + "in so a stuck build never freezes forever. 20 ticks = 1s. At this threshold the\n"
                            + "builder is teleported back onto the site; at 2x it instant-places the current layer;\n"
                            + "at 3x it instant-completes the whole remaining structure (materials already paid).\n"
                            + "Any real block placement resets the timer, so a normally-working builder never\n"
                            + "triggers it. Lower = quicker rescue but less time for the builder to sort itself out.\n"
                            + "Default: 300 (15 seconds)\n")
                    .defineInRange("builderStallTicks", 300, 40, 1_000_000);

            BUILDER_RUSH_WHEN_OFFLINE = b
                    .comment("LEGACY COMPATIBILITY KEY. Physical builds now always finish their already-paid\n"
                            + "remaining blocks when every player leaves simulation distance. Pausing would occupy\n"
                            + "the village's builder slot indefinitely; force-loading would defeat simulation\n"
                            + "distance. The key remains so established config files do not become invalid.\n")
                    .define("builderRushWhenOffline", true);

            BUILDER_OFFLINE_RUSH_GRACE_TICKS = b
                    .comment("LEGACY COMPATIBILITY KEY. Remote physical builds now finish immediately so their\n"
                            + "builder slot cannot block later abstract construction. This value is no longer used.\n")
                    .defineInRange("builderOfflineRushGraceTicks", 200, 0, 1_000_000);

            // Range 1 to 200. At one block per five steps, 200 steps would add about 40 blocks per
            // tick.
            BUILDER_TURBO_STEPS = b
                    .comment("/vrbuildturbo speed: how many EXTRA builder-AI steps to run per game tick for a\n"
                            + "turbo'd village. The builder places ~1 block every 5 AI steps, so N steps \u2248 N/5\n"
                            + "extra blocks placed per tick (on top of the normal 1). Higher = faster building\n"
                            + "but a bit more CPU per turbo'd village and jerkier builder movement.\n"
                            + "Default: 20 (\u22484 extra blocks/tick)\n")
                    .defineInRange("builderTurboSteps", 20, 1, 200);

            // Bounds real time per tick whatever the step count is. Each step costs more on a
            // larger building, so on big structures this time limit, not the step count, is what
            // applies. The maximum of 200 ms equals four full 50 ms ticks at 20 ticks per second.
            BUILDER_TURBO_BUDGET_MS = b
                    .comment("Milliseconds of real time per tick that /vrbuildturbo may spend on one\n"
                            + "village's builder, whatever builderTurboSteps says.\n"
                            + "\n"
                            + "A \"step\" is not a fixed cost. Each one runs the builder's work goal, and\n"
                            + "that goal removes each placed block by scanning the whole list of blocks\n"
                            + "still to place - so a step costs roughly as much as the building is BIG.\n"
                            + "Twenty steps on a cottage is nothing; twenty on the tank factory\n"
                            + "(~12,000 cells) was measured at 3.8 seconds of server stall.\n"
                            + "\n"
                            + "Time is what a player actually notices, and unlike a step count it means\n"
                            + "the same thing on every structure. At least one step always runs, so\n"
                            + "turbo still makes progress on a huge building - it just cannot freeze the\n"
                            + "server to do it. 10 is half a tick. Default: 10\n")
                    .defineInRange("builderTurboBudgetMs", 10, 1, 200);

            // Range 20 ticks (1 second) to 1,000,000 ticks, about 13.9 hours.
            BUILDER_TURBO_DURATION_TICKS = b
                    .comment("How long a /vrbuildturbo boost stays active on a village before expiring, in\n"
                            + "ticks. 20 ticks = 1s. While active, whatever the village's builder is (or starts)\n"
                            + "constructing is accelerated. Re-run the command to refresh it.\n"
                            + "Default: 6000 (5 minutes)\n")
                    .defineInRange("builderTurboDurationTicks", 6000, 20, 1_000_000);

            // Range 0.1 to 100.0. Values below 1.0 make equipment cheaper than the base prices.
            EQUIPMENT_COST_MULTIPLIER = b
                    .comment("Multiplier applied to the money cost of every equipment upgrade the\n"
                            + "evolution system buys (weapons, armor pieces, bow enchants, firearms).\n"
                            + "Higher = arming an army is a bigger, slower investment. Sell/refund\n"
                            + "values of old gear are NOT affected. 1.0 = old prices. Default: 4.0\n")
                    .defineInRange("equipmentCostMultiplier", 4.0, 0.1, 100.0);

            // Integer multiplier from 1 to 20. The minimum of 1 keeps each recruit's budget at
            // least equal to the plain treasury share.
            EQUIPMENT_BUDGET_MULTIPLIER = b
                    .comment("Per-tick equipment budget each recruit gets is (treasury / recruitCount)\n"
                            + "times this multiplier. Lower = the army drains the treasury more slowly,\n"
                            + "leaving money for other things. The old hard-coded value was 3.\n"
                            + "Default: 1\n")
                    .defineInRange("equipmentBudgetMultiplier", 1, 1, 20);

            // When true, surplus moves first to a faction village that is below its cap and is
            // sold only when none has room. When false, POPULATION_CAP_MAX still limits growth but
            // nothing is trimmed.
            POPULATION_CAP_ENABLED = b
                    .comment("Cap the population of each village center (villagers + recruits counted\n"
                            + "together). When a village goes over the cap, surplus villagers are first\n"
                            + "relocated to another of the faction's villages that is still below the cap;\n"
                            + "if none has room, they are \"sold\" for money instead (see\n"
                            + "populationSellValue). Default: true\n")
                    .define("populationCapEnabled", true);

            // Because one plot is laid out per cap point, the default of 30 gives a new village 30
            // building plots.
            POPULATION_CAP_START = b
                    .comment("Starting combined population cap (villagers + recruits) of a newly\n"
                            + "founded village. Its cap grows with its beds, up to populationCapMax.\n"
                            + "This also drives how many building plots the\n"
                            + "city lays out (one plot per cap point), so a young village is a hamlet\n"
                            + "and a mature one is a full town. Default: 30\n")
                    .defineInRange("populationCapStart", 30, 1, 100_000);

            // Trimming happens only outside sieges, at most POPULATION_CULL_PER_PASS per 60-second
            // pass.
            POPULATION_CAP_MAX = b
                    .comment("Maximum combined village population (villagers + recruits), including\n"
                            + "nearby centers merged into the same village. Personal recruits are\n"
                            + "excluded. Existing excess is trimmed gradually by populationCullPerPass\n"
                            + "every 60 seconds outside sieges. With populationCapEnabled=false,\n"
                            + "growth uses this flat cap but surplus trimming is disabled. Default: 120\n")
                    .defineInRange("populationCapMax", 120, 1, 100_000);

            // Range 0 to 10,000, where 0 means no limit rather than no removal.
            POPULATION_CULL_PER_PASS = b
                    .comment("Most villagers or recruits a single village may lose to the population\n"
                            + "cap in one pass. 0 = no limit (the old behaviour).\n"
                            + "\n"
                            + "A cap should TRIM, not liquidate. Without this the entire overflow went\n"
                            + "in one pass, so any error in the count - or any drop in the cap - was\n"
                            + "not a slow drift but an immediate massacre: 84 and 93 recruits gone from\n"
                            + "one village in a single second, which from the outside is simply \"my\n"
                            + "troops are being deleted\".\n"
                            + "\n"
                            + "It costs nothing when the number is right: a village genuinely over cap\n"
                            + "is trimmed over the next few cycles instead of in one. Default: 4\n")
                    .defineInRange("populationCullPerPass", 4, 0, 10_000);

            // At 0.0 every village sits at populationCapStart, because the rounded product is 0
            // and the clamp raises it to the start value.
            POPULATION_PER_BED = b
                    .comment("How many population-cap points each BED near a village center is worth. Every\n"
                            + "population-cap pass (60s) the live cap is recomputed as\n"
                            + "round(beds x populationPerBed), counting beds within the SAME radius as\n"
                            + "the hostile no-spawn zone (features.mobSpawnBlockRadius, which itself\n"
                            + "grows as the town builds more houses). The result is clamped to\n"
                            + "[populationCapStart, populationCapMax]. Fully simulated villages can\n"
                            + "also shrink their cap when beds are removed. Default: 1.0\n")
                    .defineInRange("populationPerBed", 1.0, 0.0, 1000.0);

            // Range 0 to 1,000,000. At 0 a surplus villager is still removed but earns nothing.
            POPULATION_SELL_VALUE = b
                    .comment("Money gained from selling one surplus villager that cannot be relocated to\n"
                            + "another village. The amount is split between the normal treasury and the\n"
                            + "expansion war chest using economy.expansionIncomeFraction, exactly like\n"
                            + "normal income. Default: 50\n")
                    .defineInRange("populationSellValue", 50, 0, 1_000_000);

            // At 0 no civilian reserve is kept. At 1.0 villagers are removed only while they alone
            // exceed the cap, and the rest of any overflow always comes from recruits.
            POPULATION_VILLAGER_FRACTION = b
                    .comment("Share of each village's population cap RESERVED for civilian villagers, so\n"
                            + "recruits can't crowd them out. When a center is over its cap, surplus is\n"
                            + "taken from villagers only DOWN TO this reserve (round(cap x this)); any\n"
                            + "remaining overflow is then taken from RECRUITS instead (relocated to another\n"
                            + "faction village first, sold for money only if none has room). This keeps a\n"
                            + "civilian base alive \u2014 villagers are what generate construction and expansion\n"
                            + "income and breed new population \u2014 targeting roughly this fraction villagers /\n"
                            + "the rest recruits (default 0.25 = about 25% villagers, 75% recruits). BABY\n"
                            + "villagers are never counted toward the cap nor sold, so the town can always\n"
                            + "grow its own population. Set to 0 for the old behavior (villagers sold first,\n"
                            + "recruits fill the whole cap). Default: 0.25\n")
                    .defineInRange("populationVillagerFraction", 0.25, 0.0, 1.0);

            // Needs at least one free bed (an unclaimed minecraft:home POI) within the population
            // radius, so a site with no beds never receives seeded babies.
            BABY_SPAWN_ENABLED = b
                    .comment("Seed BABY villagers into an online village that still has room to grow.\n"
                            + "This is a free spawn on top of normal vanilla breeding: it exists so a\n"
                            + "village that lost its civilians (siege, conscription, a player killing\n"
                            + "them) can restart, without waiting for two surviving adults to find each\n"
                            + "other.\n"
                            + "It only ever fires where a real village would breed anyway: the center\n"
                            + "must have at least one FREE bed (an unclaimed minecraft:home POI) within\n"
                            + "the population radius, and the babies queued never exceed the number of\n"
                            + "free beds. A bedless site (a claimed pillager outpost, a bare road-only\n"
                            + "expansion village) therefore produces nothing at all \u2014 before this rule\n"
                            + "existed it produced a permanent stream of villagers that the population\n"
                            + "cap then sold off again, minute after minute.\n"
                            + "Set to false to leave population growth entirely to vanilla breeding and\n"
                            + "the offline ledger. Default: true\n")
                    .define("babySpawnEnabled", true);

            // The minimum of 200 ticks limits even the most frequent setting to one check per
            // village every 10 seconds.
            BABY_SPAWN_INTERVAL_TICKS = b
                    .comment("How often (in ticks) each online village is considered for the baby\n"
                            + "seeding above. 20 ticks = 1 second. Default: 6000 (5 minutes)\n")
                    .defineInRange("babySpawnIntervalTicks", 6000, 200, 720_000);

            // Range 1 to 64, with no 0 allowed, so seeding is switched off through
            // babySpawnEnabled instead.
            BABY_SPAWN_PER_CYCLE = b
                    .comment("Maximum babies queued per village per cycle. The real spawn is drained\n"
                            + "one baby per tick from a global queue, and is additionally clamped by the\n"
                            + "free beds and by the room left under the village population cap, so this\n"
                            + "is a ceiling and not a guarantee. Default: 5\n")
                    .defineInRange("babySpawnPerCycle", 5, 1, 64);

            // Only online villages are scanned, and a reservation is freed only when no loaded
            // villager within the scan radius plus 64 blocks claims it. At the default radius of
            // 64, that search reaches 128 blocks.
            POI_TICKET_HEAL_ENABLED = b
                    .comment("Repair ORPHANED job-site reservations. A workstation (or a Recruits\n"
                            + "recruit/bowman/... table) is not \"free when nobody stands on it\": the game\n"
                            + "tracks a ticket in the POI manager, and vanilla only gives it back when the\n"
                            + "villager DIES. A villager removed by conscription or by the population cap\n"
                            + "used to keep its workstation reserved forever, so no other villager could\n"
                            + "ever take that job (mass unemployment) and a recruit table \u2014 which has room\n"
                            + "for exactly ONE ticket \u2014 stopped working entirely. Newly removed villagers\n"
                            + "now release their POIs properly; this option additionally cleans up the\n"
                            + "reservations ALREADY stuck in an existing world, which persist in the save\n"
                            + "and would otherwise never come back.\n"
                            + "Only ONLINE villages are scanned (in an offline village the villagers are\n"
                            + "not loaded, so a real owner would be indistinguishable from a ghost), and a\n"
                            + "reservation is freed only when no loaded villager within the scan radius\n"
                            + "plus 64 blocks claims it. Default: true\n")
                    .define("poiTicketHealEnabled", true);

            // Range 20 ticks (1 second) to 72,000 ticks (1 hour).
            POI_TICKET_HEAL_INTERVAL_TICKS = b
                    .comment("How often (in ticks) the orphaned-reservation repair pass runs over every\n"
                            + "online village. It is a cheap POI-manager query, but there is nothing to\n"
                            + "gain from running it often: leaks are rare once the release fix is in.\n"
                            + "Default: 1200 (60 s)\n")
                    .defineInRange("poiTicketHealIntervalTicks", 1200, 20, 72_000);

            // Defaults to false. When on, the pass can also release a bed whose holder is merely
            // beyond the scan reach or unloaded, which is the case the key's own comment warns
            // about.
            POI_TICKET_HEAL_BEDS = b
                    .comment("Free leaked BED tickets as well as workstation ones.\n"
                            + "\n"
                            + "\u26a0\ufe0f OFF by default, and the reason is a server crash. Unlike a\n"
                            + "workstation, a bed's ticket is read back by vanilla's ValidateNearbyPoi,\n"
                            + "which ERASES the villager's HOME memory when the POI no longer agrees he\n"
                            + "holds it - and SleepInBed then calls .get() on that memory. Vanilla is\n"
                            + "safe because its entry condition demands HOME be present; Lithium's\n"
                            + "ai.task.launch optimisation evaluates those conditions differently, so\n"
                            + "an erase landing in the same brain tick as a sleep attempt throws\n"
                            + "NoSuchElementException and takes the server down.\n"
                            + "\n"
                            + "This pass frees a bed no LOADED villager claims, and a villager can\n"
                            + "easily be further from its bed than the scan reaches - working, fleeing,\n"
                            + "or simply unloaded - so it can take a bed that is genuinely held.\n"
                            + "\n"
                            + "Turn it on only if leaked bed tickets are actually stopping your\n"
                            + "villagers breeding, and preferably without Lithium.\n"
                            + "Default: false\n")
                    .define("poiTicketHealBeds", false);

            // Range 16 to 256 blocks. The claimant search reaches 64 blocks further, so a radius
            // of 256 searches out to 320.
            POI_TICKET_HEAL_RADIUS = b
                    .comment("Radius (in blocks) around each village center scanned for orphaned job-site\n"
                            + "reservations. Should cover the built-up area of a village; larger values\n"
                            + "only make the periodic query slightly heavier. Default: 64\n")
                    .defineInRange("poiTicketHealRadius", 64, 16, 256);

            // Covers AI factions whose ids start with village_ and loaded villagers only; drafting
            // in offline centers is governed by offlineConscriptionEnabled.
            CONSCRIPTION_ENABLED = b
                    .comment("When a village runs low on soldiers but still has plenty of villagers,\n"
                            + "draft (conscript) some villagers by turning them into BASIC recruits \u2014\n"
                            + "like a promotion, but starting from a villager instead of a recruit.\n"
                            + "The new recruit joins the village's faction/group automatically. Only\n"
                            + "AI (village_) factions conscript; loaded villagers only. Default: true\n")
                    .define("conscriptionEnabled", true);

            // A plain count threshold compared against the center's current recruits.
            CONSCRIPTION_MIN_RECRUITS = b
                    .comment("A village center conscripts villagers only while its recruit count is\n"
                            + "BELOW this value. Above it, villagers are left alone. Default: 10\n")
                    .defineInRange("conscriptionMinRecruits", 10, 0, 100_000);

            // Only villagers above this number are eligible. With 10, an 11-villager center has
            // exactly one spare.
            CONSCRIPTION_KEEP_VILLAGERS = b
                    .comment("Minimum villagers a center always keeps: conscription only draws from\n"
                            + "the villagers ABOVE this number (so a village needs more than this many\n"
                            + "villagers before any are drafted). Default: 10\n")
                    .defineInRange("conscriptionKeepVillagers", 10, 0, 100_000);

            // The minimum of 1 means an enabled, eligible center drafts at least one villager per
            // pass. With 4 spare villagers at 2 per pass, drafting them takes two passes.
            CONSCRIPTION_PER_PASS = b
                    .comment("Maximum villagers converted into recruits per village center on each\n"
                            + "conscription pass (~60s), so a village ramps up gradually rather than\n"
                            + "flipping its whole population at once. Default: 2\n")
                    .defineInRange("conscriptionPerPass", 2, 1, 100);

            // An offline draft moves villagers from the ledger into recruits that spawn when the
            // center loads. They count toward the garrison at once, so the next pass already sees
            // the higher recruit count.
            OFFLINE_CONSCRIPTION_ENABLED = b
                    .comment("Let OFFLINE village centers conscript too. A loaded village drafts real\n"
                            + "villager entities; an offline one has none, so it drafts ON PAPER instead:\n"
                            + "the villagers are taken from the abstract population ledger and the\n"
                            + "recruits are spawned for real the moment the center loads again. They\n"
                            + "count as garrison immediately (including on the map marker), so the\n"
                            + "village does not re-draft itself empty while away.\n"
                            + "\n"
                            + "No chunk is force-loaded for this. Without it a village far from every\n"
                            + "player would never raise another soldier, and conscription is the only\n"
                            + "way an AI village makes new troops. Default: true\n")
                    .define("offlineConscriptionEnabled", true);

            // Fraction of spare villagers drafted per offline pass, still limited by the recruit
            // deficit. With 30 ledger villagers, a keep of 10 and 0.75, 20 x 0.75 = 15 are
            // eligible; a center with 4 recruits against a minimum of 10 drafts only 6.
            OFFLINE_CONSCRIPTION_FRACTION = b
                    .comment("Fraction of the spare villagers (those above conscriptionKeepVillagers)\n"
                            + "an OFFLINE center drafts in ONE pass, instead of the slow\n"
                            + "conscriptionPerPass drip a loaded village gets every ~60s \u2014 an offline\n"
                            + "village is never watched, so drip-feeding it would never build an army.\n"
                            + "Still capped by the center's recruit deficit (conscriptionMinRecruits).\n"
                            + "Default: 0.75\n")
                    .defineInRange("offlineConscriptionFraction", 0.75, 0.0, 1.0);

            // Range 0 to 100,000 per recruit. The reserve grows with the army, so each new recruit
            // raises the floor that the spenders cannot touch.
            ECONOMY_RESERVE_PER_RECRUIT = b
                    .comment("Money a faction keeps in reserve PER RECRUIT. The equipment/promotion/food\n"
                            + "spenders only ever draw the SURPLUS above this reserve (reservePerRecruit \u00d7\n"
                            + "number of recruits), so a well-run faction accumulates a treasury while an\n"
                            + "over-recruited / under-worked one stays broke. This is what makes a faction's\n"
                            + "money a meaningful \"poverty\" signal (used by the rebellion system). Set to 0\n"
                            + "to restore the old spend-to-zero behaviour. Default: 40\n")
                    .defineInRange("economyReservePerRecruit", 40, 0, 100_000);

            // Defaults to false. When on, the LAST_SLEPT and LAST_WOKEN memories of every villager
            // in every dimension are cleared every five seconds.
            BREED_ANYTIME_ENABLED = b
                    .comment("Let villagers breed without waiting for the vanilla day/night rhythm.\n"
                            + "OFF by default, and it used to be ON with no way to turn it off.\n"
                            + "It works by ERASING each villager's LAST_SLEPT and LAST_WOKEN brain\n"
                            + "memories - the state vanilla's own rest schedule reads - every five\n"
                            + "seconds, for every villager in every dimension. That is a very blunt\n"
                            + "instrument, and a plausible cause of villagers behaving oddly around\n"
                            + "their beds and workstations.\n"
                            + "The mod does not need it: population growth already has systems that do\n"
                            + "not touch vanilla brain state (the offline population ledger, the free\n"
                            + "baby seeder, and the faster growth in VillagerGrowthAndBreedingTweaks),\n"
                            + "so leaving this off costs a village nothing except that natural\n"
                            + "breeding follows vanilla's clock.\n"
                            + "Turn it on only if you specifically want round-the-clock natural\n"
                            + "breeding and are satisfied that villager sleep still looks right.\n"
                            + "Default: false\n")
                    .define("breedAnytimeEnabled", false);

            // Stored under the key farmerFoodDeliveryEnabled, not a name matching the field, so
            // files and commands must use that key. Delivered food stays free: nothing is taken
            // from food_grain.
            FARMER_FOOD_ENABLED = b
                    .comment("The wheat-farm FARMER hand-delivers bread to the villagers: he stops\n"
                            + "ploughing, walks up to a hungry villager and gives him the loaves (and with\n"
                            + "them the willingness to breed). Food is still FREE - nothing is deducted\n"
                            + "from the food_grain stock - this only changes WHO hands it over.\n"
                            + "\n"
                            + "Only ever happens in villages that are already loaded (the farmer and the\n"
                            + "villagers must both exist as entities); nothing is force-loaded for it.\n"
                            + "A village with no wheat farm, or whose farmer has been killed, therefore\n"
                            + "gets no bread from the mod at all and falls back to vanilla villager\n"
                            + "farming/breeding speed until it builds one.\n"
                            + "\n"
                            + "Set to false to restore the old behaviour: bread/carrots/potatoes appear\n"
                            + "directly in every loaded villager's inventory, with no farmer involved.\n"
                            + "Default: true\n")
                    .define("farmerFoodDeliveryEnabled", true);

            // Stored as farmerFoodDeliveryRadius, with a range of 8 to 63 blocks.
            FARMER_FOOD_RADIUS = b
                    .comment("How far (blocks) from the WHEAT FARM a farmer will walk to feed a villager.\n"
                            + "Measured from the farm building, not from the farmer, so he cannot be towed\n"
                            + "across the map one step at a time by a wandering villager.\n"
                            + "Keep this comfortably below 64: past that distance the anti-stuck watchdog\n"
                            + "considers a worker lost and teleports him back to his site.\n"
                            + "Default: 48\n")
                    .defineInRange("farmerFoodDeliveryRadius", 48, 8, 63);

            // Range 1 to 64 bread.
            FARMER_FOOD_HUNGRY_BELOW = b
                    .comment("A villager counts as HUNGRY (worth a delivery) while he holds fewer than\n"
                            + "this many bread. Default: 24\n")
                    .defineInRange("farmerFoodHungryBelow", 24, 1, 64);

            FARMER_FOOD_BREAD_AMOUNT = b
                    .comment("Loaves handed over per delivery. Together with farmerFoodDeliveryInterval\n"
                            + "this sets the village's growth rate. Default: 12\n")
                    .defineInRange("farmerFoodBreadAmount", 12, 1, 64);

            // Stored as farmerFoodDeliveryInterval, without a Ticks suffix. The range is 20 to
            // 24,000 ticks, and 24,000 is one Minecraft day.
            FARMER_FOOD_INTERVAL_TICKS = b
                    .comment("Ticks a farmer waits between deliveries (also the retry delay when nobody\n"
                            + "is hungry). 200 = 10s, matching the old code-granted food pace.\n"
                            + "Default: 200\n")
                    .defineInRange("farmerFoodDeliveryInterval", 200, 20, 24000);

            // Stored as farmerFoodDeliveryTimeout, with a range of 100 to 12,000 ticks, which is 5
            // seconds to 10 minutes.
            FARMER_FOOD_TIMEOUT_TICKS = b
                    .comment("Give up on a delivery after this many ticks. Guards against a villager the\n"
                            + "farmer can never reach (behind a door, up a tower, across a ravine): he\n"
                            + "drops the errand and goes back to farming instead of walking forever.\n"
                            + "Default: 400\n")
                    .defineInRange("farmerFoodDeliveryTimeout", 400, 100, 12000);

            // Stored as farmerFoodDeliverySpeed.
            FARMER_FOOD_SPEED = b
                    .comment("Movement speed multiplier of a farmer while carrying bread to a villager\n"
                            + "(1.0 = his normal working pace). Default: 1.1\n")
                    .defineInRange("farmerFoodDeliverySpeed", 1.1, 0.5, 3.0);

            // Works independently of farmer delivery. When both are on, the farmer tops villagers
            // up above the level the baseline maintains.
            VILLAGER_BASE_FOOD_ENABLED = b
                    .comment("BASELINE FOOD: a loaded villager who is short of bread gets some, whether\n"
                            + "or not the village has a farmer to bring it.\n"
                            + "\n"
                            + "This is the floor under village growth. When the farmer delivery was\n"
                            + "introduced it REPLACED this instead of sitting on top of it, so a village\n"
                            + "with no wheat farm - or whose farmer was dead, busy, walled off or simply\n"
                            + "out of range - fed nobody at all and grew at bare vanilla speed, which in\n"
                            + "practice is not at all. The farmer is now a BOOST, not a requirement: he\n"
                            + "brings more bread, faster (farmerFoodBreadAmount every\n"
                            + "farmerFoodDeliveryInterval) and hands over the willingness to breed with\n"
                            + "it, while this keeps every other village ticking over.\n"
                            + "\n"
                            + "Set to false to make the farmer the only source of food again.\n"
                            + "Default: true\n")
                    .define("villagerBaseFoodEnabled", true);

            VILLAGER_BASE_FOOD_AMOUNT = b
                    .comment("Loaves given per baseline handout. Deliberately smaller than\n"
                            + "farmerFoodBreadAmount so a village with a working wheat farm still grows\n"
                            + "faster than one without. Default: 6\n")
                    .defineInRange("villagerBaseFoodAmount", 6, 1, 64);

            VILLAGER_BASE_FOOD_UP_TO = b
                    .comment("Baseline food stops at this many bread. A villager holding this much is\n"
                            + "skipped entirely (this is also what keeps the check cheap). Lower than\n"
                            + "farmerFoodHungryBelow on purpose: the farmer tops villagers up past the\n"
                            + "level decree food maintains. Default: 12\n")
                    .defineInRange("villagerBaseFoodUpTo", 12, 1, 64);

            // Range 20 to 24,000 ticks, the same bounds as the farmer's delivery interval.
            VILLAGER_BASE_FOOD_INTERVAL_TICKS = b
                    .comment("Ticks between baseline handouts to the same villager. 600 = 30s, three\n"
                            + "times slower than the farmer's default pace. Default: 600\n")
                    .defineInRange("villagerBaseFoodIntervalTicks", 600, 20, 24000);

            // Holds no setting: its value is the fixed string info, and its comment is a price
            // table written into the file for readers. The figures are plain text, so changing
            // promotionCostTier1 or equipmentCostMultiplier does not update them.
            b.comment(
                    "\n"
                            + "============================\n"
                            + "PRICE LIST (READ-ONLY)\n"
                            + "============================\n"
                            + "\n"
                            + "PROMOTION COSTS (configurable in the 'promotion' category):\n"
                            + "- Tier 1 promotion: promotionCostTier1 (default 120)\n"
                            + "- Tier 2 promotion: promotionCostTier2 (default 350)\n"
                            + "- Tier 3 promotion: promotionCostTier3 (default 750)\n"
                            + "\n"
                            + "EQUIPMENT COSTS:\n"
                            + "- Base weapon/armor cost per piece: Tier1 2 / Tier2 4 / Tier3 8,\n"
                            + "  then multiplied by 'equipmentCostMultiplier' (default 4.0).\n"
                            + "\n"
                            + "SELL / REFUND VALUES (old gear, not affected by the multiplier):\n"
                            + "- Tier1: 2   Tier2: 4   Tier3: 8\n"
                            + "\n"
                            + "FIREARMS (MusketMod), before the equipment multiplier:\n"
                            + "- Musket: 10   Blunderbuss: 15   Scoped Musket: 20\n")
                    .define("priceList_readOnly_doNotEdit", "info");

            // Multiplier on forge and kitchen yield while a worker is present. The floor of 1.0
            // means a worker's presence never lowers output.
            WORKER_PRESENCE_BONUS = b
                    .comment("Yield multiplier while a live worker is actually standing at a FORGE or\n"
                            + "a KITCHEN.\n"
                            + "\n"
                            + "Both processes are passive and keep running while the village is\n"
                            + "unloaded - taking that away would stop every unattended village making\n"
                            + "ingots or food - so the worker is not what makes them happen. This is\n"
                            + "what makes him worth having anyway: the forge and the kitchen produce\n"
                            + "more when somebody is really there working them. Set to 1.0 for no\n"
                            + "difference. Default: 1.5\n")
                    .defineInRange("workerPresenceBonus", 1.5, 1.0, 5.0);

            // Kitchen batches per economy cycle. At the default 2, a cycle with enough raw food
            // and coal spends 2 coal for 4 food units; 0 turns cooking off.
            COOK_FOOD_PER_CYCLE = b
                    .comment("Batches the KITCHEN cooks per economy cycle. Each batch costs 1 coal and\n"
                            + "adds 2 units of food, and only runs when the village actually has raw\n"
                            + "food to cook - a kitchen improves a harvest, it does not create one.\n"
                            + "\n"
                            + "The food counter does not distinguish raw from cooked, so \"cooked food\n"
                            + "is worth more\" becomes the only thing that counter can express: more\n"
                            + "food. Population growth already runs on the food stock, so a village\n"
                            + "with a kitchen grows faster - the effect you want, with no second growth\n"
                            + "mechanism to keep in step with the first. The coal cost is what stops it\n"
                            + "being a printing press. Default: 2\n")
                    .defineInRange("cookFoodPerCycle", 2, 0, 100);

            // Closes the section opened by the push at the start of the method. Keys defined on
            // this builder afterwards go back to the outer level.
            b.pop();
        }
    }

}
