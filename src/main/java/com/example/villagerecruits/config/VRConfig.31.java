package com.example.villagerecruits.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Holds the configuration values as nested types; this class declares no state or behaviour of its
 * own.
 */
public class VRConfig {

    /**
     * Its public value handles are null until buildOfflineBuild has run against a
     * ForgeConfigSpec.Builder, so code that reads one before the spec is built gets a
     * NullPointerException.
     */
    public static class Common {

        /**
         * Read through get() once the spec is loaded; seconds per block times the block count
         * gives a build's duration, for example 1.0 × 200 = 200 s, which is 4000 ticks at 20 ticks
         * per second.
         */
        public ForgeConfigSpec.DoubleValue OFFLINE_BUILD_SECONDS_PER_BLOCK;
        /**
         * Bounded 1 to 64 holds; at about ten chunks per hold, the default of 9 reaches roughly 90
         * chunks at once.
         */
        public ForgeConfigSpec.IntValue OFFLINE_SCAN_MAX_HOLDS;
        /**
         * The half-size is counted from the village centre, so the default of 144 covers about 288
         * × 288 ≈ 83,000 columns, or roughly 330 KB at 4 bytes per column.
         */
        public ForgeConfigSpec.IntValue OFFLINE_SCAN_MAX_RADIUS;
        /**
         * At the default of 512 columns a tick, the 83,000-column maximum area needs about 162
         * ticks, well inside the default 300-tick scan window if the time budget never cuts a tick
         * short.
         */
        public ForgeConfigSpec.IntValue OFFLINE_SCAN_COLUMNS_PER_TICK;
        /**
         * Zero turns off the time limit, which leaves scanColumnsPerTick as the only brake.
         */
        public ForgeConfigSpec.IntValue OFFLINE_SCAN_BUDGET_MICROS;
        /**
         * Measured in ticks, so the default of 12000 is 600 s; zero removes the floor.
         */
        public ForgeConfigSpec.IntValue OFFLINE_SCAN_MIN_RETAKE_TICKS;
        /**
         * Zero turns off periodic refresh of loaded villages; the upper bound of 1728000 ticks is
         * 72 Minecraft days of 24000 ticks.
         */
        public ForgeConfigSpec.IntValue OFFLINE_SCAN_REFRESH_TICKS;
        /**
         * Works together with WATER_BUILD_MAX_DEPTH; that depth limit only matters while this flag
         * is true.
         */
        public ForgeConfigSpec.BooleanValue WATER_BUILD_ENABLED;
        /**
         * When false, the materialize and write values in this section describe a path that, by
         * its own description, is no longer taken.
         */
        public ForgeConfigSpec.BooleanValue OFFLINE_ABSTRACT_BUILDING;
        /**
         * A horizontal distance in blocks; zero is allowed by the range and means no hand-off.
         */
        public ForgeConfigSpec.IntValue BUILDER_HANDOFF_RADIUS;
        /**
         * Added outside the plan's outermost road end and plot before OFFLINE_SCAN_MAX_RADIUS caps
         * the result, so a large margin cannot push the scan past that cap.
         */
        public ForgeConfigSpec.IntValue OFFLINE_SCAN_MARGIN;
        /**
         * Stored in the config file under the key terrainScanEnabled, not under a name that
         * matches this field.
         */
        public ForgeConfigSpec.BooleanValue OFFLINE_TERRAIN_SCAN;
        /**
         * Bounded 1 to 64 blocks measured from the surface down to the bed.
         */
        public ForgeConfigSpec.IntValue WATER_BUILD_MAX_DEPTH;
        /**
         * Ticks the village is held loaded; at 300 ticks the window lasts 15 s.
         */
        public ForgeConfigSpec.IntValue OFFLINE_SCAN_WINDOW_TICKS;
        /**
         * The minimum of 1 guarantees each pass may start at least one building.
         */
        public ForgeConfigSpec.IntValue OFFLINE_MATERIALIZE_PER_PASS;
        /**
         * A value of 2000 µs is 4% of the 50 ms a tick has at 20 ticks per second.
         */
        public ForgeConfigSpec.IntValue OFFLINE_WRITE_BUDGET_MICROS;
        /**
         * Ticks before a refused placement is attempted again; against the default 40-tick pass
         * interval, 100 ticks spans two and a half intervals.
         */
        public ForgeConfigSpec.IntValue OFFLINE_MATERIALIZE_RETRY_TICKS;
        /**
         * The default of 1200 ticks is 60 s, and the maximum of 72000 ticks is one hour.
         */
        public ForgeConfigSpec.IntValue OFFLINE_MATERIALIZE_ROAD_GRACE;
        /**
         * Ticks between materialize passes, bounded 5 to 1200, which is 0.25 s to 60 s.
         */
        public ForgeConfigSpec.IntValue OFFLINE_MATERIALIZE_INTERVAL;
        /**
         * Zero removes the ceiling; the maximum of 50000 µs equals an entire 50 ms tick.
         */
        public ForgeConfigSpec.IntValue OFFLINE_MATERIALIZE_BUDGET_MICROS;
        /**
         * A count of blocks per tick; at the default of 128, a 2000-block structure needs at least
         * 16 ticks, or 0.8 s, even if the time budget never intervenes.
         */
        public ForgeConfigSpec.IntValue OFFLINE_WRITE_BLOCKS_PER_TICK;

        // Offline building
        private void buildOfflineBuild(ForgeConfigSpec.Builder b) {
            // Every key defined from here on is nested under the offlinebuild section until the
            // matching pop; the push and pop must stay paired, or later definitions elsewhere in
            // the builder would land inside this section.
            b.push("offlinebuild");

            // Each comment(...) call attaches its lines to the next define; the trailing empty
            // string adds a blank comment line before the key in the file.
            OFFLINE_ABSTRACT_BUILDING = b
                .comment("A village nobody is near builds ABSTRACTLY: it pays, books the plot and",
                        "runs a construction timer, writing no blocks and force-loading no chunk.",
                        "The building appears in the world later, when a player's VIEW distance",
                        "reaches the site (or is handed to a real builder if the village comes",
                        "back into simulation range while the timer runs).",
                        "OFF = the old behaviour: an offline village force-loads its plot and",
                        "slams the whole structure in at once.",
                        "Default: true",
                        "")
                .define("offlineAbstractBuilding", true);

            // The range allows 0.0, and because the duration is seconds per block times the block
            // count, any structure then takes zero time.
            OFFLINE_BUILD_SECONDS_PER_BLOCK = b
                .comment("How long an abstract build takes, in SECONDS per block of the structure.",
                        "1.0 means a 200-block house takes 200 seconds. A village that is on a",
                        "big structure gets a second, parallel abstract worksite exactly as a",
                        "loaded one hires an assistant builder (see repair/second builder).",
                        "Default: 1.0",
                        "")
                .defineInRange("offlineBuildSecondsPerBlock", 1.0D, 0.0D, 60.0D);

            // Values outside 0 to 50000 are outside the spec's range, and Forge corrects such
            // entries in the file back to the default of 2500.
            OFFLINE_MATERIALIZE_BUDGET_MICROS = b
                .comment("How much server time (in MICROSECONDS, 1000 = 1 ms) one pass of finished",
                        "offline buildings may spend writing them into the world.",
                        "",
                        "offlineMaterializePerPass limits how MANY buildings a pass places. It",
                        "says nothing about how long one costs, and a large building costs far",
                        "more than a small one - so the same count could be a comfortable pass or",
                        "a visible stutter depending on what was queued.",
                        "",
                        "A pass always places at least one building however small this is set, so",
                        "it can never stall the queue; everything left waits for the next pass.",
                        "",
                        "LOWER it if flying into new land makes buildings appear in a stutter.",
                        "Set to 0 to remove the ceiling. Default: 2500 (2.5 ms)",
                        "")
                .defineInRange("offlineMaterializeBudgetMicros", 2500, 0, 50000);

            // The lower bound of 1 rather than 0 is what keeps a pass from ever placing nothing.
            OFFLINE_MATERIALIZE_PER_PASS = b
                .comment("How many finished abstract buildings may be written into the world in one",
                        "pass. A player flying into unexplored land can bring several villages'",
                        "worth of finished buildings into view at once; this keeps that off the",
                        "server tick. Default: 2",
                        "")
                .defineInRange("offlineMaterializePerPass", 2, 1, 32);

            // Bounded 8 to 4096; even the floor of 8 places a 2000-block building in 250 ticks,
            // which is 12.5 s.
            OFFLINE_WRITE_BLOCKS_PER_TICK = b
                .comment("How many BLOCKS of a finished offline building are written into the world",
                        "per tick. The building is no longer written all at once: measured at 376 ms",
                        "for a single large structure, which is a third of a second in which the",
                        "server does not tick at all.",
                        "",
                        "offlineMaterializePerPass bounds how many BUILDINGS a pass starts and can",
                        "do nothing about the cost of one; this bounds the building itself. Raise it",
                        "to see structures appear faster, lower it if placement still causes a hitch.",
                        "Default: 128",
                        "")
                .defineInRange("offlineWriteBlocksPerTick", 128, 8, 4096);

            // The time ceiling is checked together with OFFLINE_WRITE_BLOCKS_PER_TICK, and
            // whichever limit is reached first ends that tick's writing.
            OFFLINE_WRITE_BUDGET_MICROS = b
                .comment("Wall-clock ceiling (microseconds) for one tick of that block writing, as a",
                        "second brake: a block write costs whatever the terrain around it costs, so a",
                        "fixed count is not a fixed time. Checked between blocks, and at least one",
                        "block is always written, so a value too small slows the queue down rather",
                        "than stalling it.",
                        "",
                        "Set to 0 to remove the ceiling and rely on the count alone. Default: 2000",
                        "")
                .defineInRange("offlineWriteBudgetMicros", 2000, 0, 50000);

            // The key is still defined and range-checked, so an existing file entry for it is kept
            // and validated like any other.
            OFFLINE_MATERIALIZE_ROAD_GRACE = b
                .comment("Legacy compatibility key. Abstract buildings now always wait until their",
                        "complete road chain has been written, because using this timeout produced",
                        "permanently disconnected buildings and allowed terrain to be measured",
                        "before the asynchronous road placer had reached it. The value is ignored.",
                        "")
                .defineInRange("offlineMaterializeRoadGrace", 1200, 0, 72000);

            // At the default of 48 blocks, a player 50 blocks away horizontally is outside the
            // radius whatever their height, so the building simply appears.
            BUILDER_HANDOFF_RADIUS = b
                .comment("How close a player must be to a village centre, in BLOCKS, before a",
                        "finished offline building is handed to a REAL builder to be constructed",
                        "in front of you, instead of simply appearing.",
                        "",
                        "Why this exists. Handing a building to a physical builder is the",
                        "EXPENSIVE path: while that worksite is active the village force-loads",
                        "itself every pass - full entities, AI and pathfinding - so you can watch",
                        "the house go up. Abstract placement costs almost nothing and needs only",
                        "the chunk to be in VIEW distance, no entity ticking at all.",
                        "Before this option the hand-off happened for any village inside the",
                        "simulation distance, which is up to ~200 blocks away - i.e. villages you",
                        "were nowhere near paid the full price for an animation nobody watched.",
                        "",
                        "Set it to roughly the size of a village, so the animation happens where",
                        "you would actually see it and everything further away appears instead.",
                        "0 = never hand off; buildings always just appear (cheapest).",
                        "Measured horizontally, so being underground below a village still counts.",
                        "Default: 48",
                        "")
                .defineInRange("builderHandoffRadius", 48, 0, 512);

            // The floor of 1 tick means a refused building can never be retried within the same
            // tick it was refused.
            OFFLINE_MATERIALIZE_RETRY_TICKS = b
                .comment("How long a finished building waits before its placement is ATTEMPTED",
                        "again, after an attempt was refused, in ticks. 100 = 5s.",
                        "",
                        "Why this exists. Deciding that a building cannot be placed yet costs",
                        "almost as much as placing it: the structure has to be resolved and",
                        "rotated, its roads probed and its materials priced before anything can",
                        "say no. Without a back-off, every blocked booking paid all of that on",
                        "every pass - measured at 17.39 ms/s, 85% of the whole addon's tick cost,",
                        "for work that was thrown away each time.",
                        "Nothing is lost by waiting: the things a placement waits on (a road",
                        "being re-laid, a chunk coming into view) take seconds, not ticks.",
                        "Lower = buildings appear a little sooner after their blocker clears.",
                        "Default: 100",
                        "")
                .defineInRange("offlineMaterializeRetryTicks", 100, 1, 12000);

            // The defaults give two passes a second at 40-tick spacing, each allowed up to 2
            // buildings and 2.5 ms.
            OFFLINE_MATERIALIZE_INTERVAL = b
                .comment("Ticks between two passes that look for finished abstract buildings to",
                        "write into the world. Default: 40",
                        "")
                .defineInRange("offlineMaterializeIntervalTicks", 40, 5, 1200);

            // This switch governs the whole scan group defined below it; when false, those scan
            // values have nothing to limit.
            OFFLINE_TERRAIN_SCAN = b
                .comment("When a village stops being simulated it is held loaded for a few more",
                        "seconds and its ground is photographed (one surface height and one water",
                        "height per column). Offline planning then knows where its roads will",
                        "step, where its plots may face a street and where a bridge is needed -",
                        "none of which can be asked of an unloaded chunk. The photograph is",
                        "retaken every time the village goes offline again.",
                        "OFF = offline planning falls back to \"unknown ground\", the pre-1.0.7.93",
                        "behaviour: roads laid with a broken height profile and plots planned",
                        "against stairs nobody could see. Default: true",
                        "")
                .define("terrainScanEnabled", true);
            // The minimum of 16 columns keeps a scan progressing even when this is set as low as
            // allowed.
            OFFLINE_SCAN_COLUMNS_PER_TICK = b
                .comment("Columns read per tick while photographing. Lower = gentler on the server",
                        "and a longer scan. Default: 512",
                        "")
                .defineInRange("scanColumnsPerTick", 512, 16, 8192);
            // Zero is allowed and means the column count alone ends each tick's work.
            OFFLINE_SCAN_BUDGET_MICROS = b
                .comment("Wall-clock budget for terrain photograph work in one server tick,",
                        "in microseconds. The scanner also obeys scanColumnsPerTick; whichever",
                        "limit is reached first yields to the next tick. 0 disables the time",
                        "limit. Default: 1500 (1.5 ms)",
                        "")
                .defineInRange("scanBudgetMicros", 1500, 0, 50000);
            // The minimum of 20 ticks gives at least one second of loaded time.
            OFFLINE_SCAN_WINDOW_TICKS = b
                .comment("How long a village is kept loaded for its photograph, in ticks. When the",
                        "window runs out the scan keeps whatever it managed to read. 300 = 15s.",
                        "Default: 300",
                        "")
                .defineInRange("scanWindowTicks", 300, 20, 6000);
            // The range allows 0, which scans only out to the plan's outermost road end and plot.
            OFFLINE_SCAN_MARGIN = b
                .comment("Blocks of ground photographed BEYOND the outermost road end and plot of",
                        "the city plan - room for the roads and plots the village has not planned",
                        "yet. Default: 24",
                        "")
                .defineInRange("scanMargin", 24, 0, 128);
            // Because memory grows with the square of this value, raising it from 144 to 288
            // roughly quadruples the 330 KB per village.
            OFFLINE_SCAN_MAX_RADIUS = b
                .comment("Hard cap on the photograph's half-size, in blocks from the village",
                        "centre. Ground beyond it is never photographed, so an offline village",
                        "plans nothing out there. Raising this raises both the save size and the",
                        "memory a village's photograph costs (4 bytes per column). Default: 144",
                        "")
                .defineInRange("scanMaxRadius", 144, 32, 512);
            // A scan needing more chunks than this many holds reach works through them at most
            // this many holds at a time.
            OFFLINE_SCAN_MAX_HOLDS = b
                .comment("How many chunk holds one scan may take at once. A hold reaches about ten",
                        "chunks, so a wide village needs several; this is what stops a grown",
                        "village from force-loading its whole plan in one go. Default: 9",
                        "")
                .defineInRange("scanMaxHolds", 9, 1, 64);
            // Ticks, so the default of 24000 is 20 minutes at 20 ticks per second.
            OFFLINE_SCAN_REFRESH_TICKS = b
                .comment("A LOADED village whose photograph is older than this has a fresh one",
                        "taken for free (no hold: its chunks are already there). 24000 = one",
                        "Minecraft day. 0 = only ever photograph on the way offline.",
                        "Default: 24000",
                        "")
                .defineInRange("scanRefreshTicks", 24000, 0, 1728000);
            // Unlike the other comments in this section, its lines end without a trailing empty
            // string, so no blank comment line follows them.
            OFFLINE_SCAN_MIN_RETAKE_TICKS = b
                .comment("Shortest gap between two terrain photographs of the SAME village,",
                        "in ticks. 12000 = 10 minutes.",
                        "A village is re-photographed when it goes quiet, because the ground may",
                        "have changed while a player was standing on it - but nothing bounded how",
                        "OFTEN that could happen, and a village flips online/offline every time",
                        "somebody walks past it. On a busy map that meant a full-area rescan per",
                        "village per crossing, which the profiler reported as the single most",
                        "expensive thing this addon does.",
                        "This is the floor: within it, a village that goes quiet keeps the",
                        "photograph it already has. Raise it if scanning still shows up in",
                        "/vrprofiler; lower it if villages plan against stale ground.",
                        "0 restores the old behaviour - retake on every transition.")
                .defineInRange("scanMinRetakeTicks", 12000, 0, 1728000);
            // The same flag is read for both the real builder and abstract building, so turning it
            // off affects both paths together.
            WATER_BUILD_ENABLED = b
                .comment("A village may build on WATER: the build volume is drained and a",
                        "foundation is poured from the bed up to the floor, so the building",
                        "stands on a small island of its own instead of the plot being thrown",
                        "away. Applies to the real builder and to abstract offline building",
                        "alike. OFF = a plot that would place a block in water is refused and",
                        "its materials refunded (the old behaviour). Default: true",
                        "")
                .define("waterBuildEnabled", true);
            // With the default of 6, water measured at 7 blocks from surface to bed is over the
            // limit.
            WATER_BUILD_MAX_DEPTH = b
                .comment("The deepest water a village will build in, in blocks from the surface to",
                        "the bed. Deeper than this the plot is refused and refunded: a plot in open",
                        "ocean would otherwise be a tower of foundation blocks nobody asked for.",
                        "Default: 6",
                        "")
                .defineInRange("waterBuildMaxDepth", 6, 1, 64);

            // Closes the offlinebuild section opened by the push at the start of this method.
            b.pop();
        }
    }
}
