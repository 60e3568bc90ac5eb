/*
 * Declares the common-side Forge configuration for village upkeep and the demolition of deleted
 * villages. Common builds each setting on a ForgeConfigSpec.Builder and keeps the returned value
 * handle in a public field, so other code reads the live setting later through that handle.
 * buildRepair opens a "repair" section and buildDemolition a "demolition" section; each pushes its
 * section, defines its keys, then pops, so the two must not overlap on one builder. Every key has
 * a default, numeric keys have an inclusive range, and the comment text becomes the explanation
 * written into the config file.
 */
package com.example.villagerecruits.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Holds only the nested Common holder. The Forge spec and the handles it produces belong to a
 * Common instance, not to this outer class.
 */
public class VRConfig {

    /**
     * Each field is null until the build method that defines it has run on a builder. Its value is
     * only meaningful once Forge has built the spec and loaded the file. The fields are not final,
     * so running a build method again replaces the handles with ones tied to the newer spec.
     */
    public static class Common {
        /**
         * Off by default. Unlike the road, connector, unfinished-build and tower switches below,
         * which all default to true.
         */
        public ForgeConfigSpec.BooleanValue REPAIR_BUILDER_ENABLED;
        public ForgeConfigSpec.IntValue REPAIR_MAX_DEPTH;
        public ForgeConfigSpec.IntValue REPAIR_MAX_RELIEF;
        public ForgeConfigSpec.IntValue REPAIR_SCAN_MARGIN;
        /**
         * Counted per manager tick, which the key's text puts at every 20 game ticks.
         * DEMOLITION_COLUMNS_PER_TICK below is counted per game tick instead.
         */
        public ForgeConfigSpec.IntValue REPAIR_SCAN_COLUMNS_PER_TICK;
        public ForgeConfigSpec.BooleanValue ROAD_HEAL_ENABLED;
        public ForgeConfigSpec.IntValue ROAD_HEAL_SEGMENTS_PER_PASS;
        /**
         * Spacing between passes on the same village, in game ticks. It is not a global rate.
         */
        public ForgeConfigSpec.IntValue ROAD_HEAL_INTERVAL_TICKS;
        public ForgeConfigSpec.BooleanValue ROAD_AUDIT_ENABLED;
        public ForgeConfigSpec.BooleanValue UNFINISHED_BUILD_HEAL_ENABLED;
        public ForgeConfigSpec.IntValue UNFINISHED_BUILD_HEAL_INTERVAL_TICKS;
        /**
         * A threshold compared against the count of missing blocks. It is not a time or a rate.
         */
        public ForgeConfigSpec.IntValue UNFINISHED_BUILD_MIN_MISSING;
        public ForgeConfigSpec.BooleanValue CONNECTOR_AUDIT_ENABLED;
        public ForgeConfigSpec.IntValue CONNECTOR_AUDIT_PLOTS_PER_PASS;
        public ForgeConfigSpec.BooleanValue STRUCTURE_UNCOVER_ENABLED;
        public ForgeConfigSpec.IntValue STRUCTURE_UNCOVER_PER_PASS;
        public ForgeConfigSpec.BooleanValue TOWER_FOUNDATION_HEAL_ENABLED;
        public ForgeConfigSpec.BooleanValue DEMOLITION_ENABLED;
        /**
         * A per-game-tick budget, so it scales twenty times faster than a per-manager-tick budget
         * with the same number.
         */
        public ForgeConfigSpec.IntValue DEMOLITION_COLUMNS_PER_TICK;

        /**
         * Must run before the spec is built, because it fills the repair handles. It leaves the
         * builder at the level it found it, since every push here has a matching pop.
         */
        private void buildRepair(ForgeConfigSpec.Builder b) {
            // Every define up to the matching pop lands under this section. For example, the first
            // key is stored as repair.repairBuilderEnabled.
            b.push("repair");
            // The second argument, false, only seeds a file that lacks this key. A file that
            // already holds the key keeps its stored value, as the text itself warns.
            REPAIR_BUILDER_ENABLED = b.comment("Give every village a REPAIRMAN: a second builder worker whose only job\n" +
                            "is to fill holes in the terrain around the village (creeper craters,\n" +
                            "abandoned digs, vertical cave mouths) with dirt/sand/red sand depending\n" +
                            "on the biome. With a player nearby he physically walks to the hole and\n" +
                            "places the blocks; far/offline villages fill instantly. Filling is free.\n\n" +
                            "\u26a0\ufe0f OFF by default. It is a second worker per village whose passes\n" +
                            "REMOVE and PLACE terrain, and the mistakes of a repair are the ones a\n" +
                            "player cannot repair back - it has twice taken ground it should not have.\n" +
                            "The judgement it rests on (\"is this column a hole?\") is a heuristic about\n" +
                            "terrain, and a village is full of things that look like holes from\n" +
                            "underneath. Turn it on if craters left in your villages bother you more\n" +
                            "than the risk does.\n\n" +
                            "Two repairs are DELIBERATELY not gated on this switch, because they are\n" +
                            "faults rather than an optional extra worker: the ghost-road heal (a road\n" +
                            "recorded as laid with no blocks in the world) and the tower foundation\n" +
                            "heal (a centre tower left standing on air).\n\n" +
                            "NOTE: this is the default for a config file that does not exist yet.\n" +
                            "Forge never rewrites a key an existing file already has, so a world set\n" +
                            "up before this changed keeps its stored value - either flip this line in\n" +
                            "building.toml or run /vrconfig reset building confirm.\n" +
                            "Default: false\n")
                    .define("repairBuilderEnabled", false);
            // The range is 2 to 24 inclusive. The lower bound of 2 equals the plug height the text
            // gives for deeper voids, so full filling never covers less than a plug would. Forge
            // treats a stored value outside the range as invalid and corrects it when the file is
            // loaded.
            REPAIR_MAX_DEPTH = b.comment("Maximum hole depth (blocks below the surrounding ground level) that gets\n" +
                            "filled completely. Deeper voids (cave shafts, ravines) only get a 2-block\n" +
                            "PLUG at ground level - the cave below stays intact. Default: 6\n")
                    .defineInRange("repairMaxDepth", 6, 2, 24);
            // Runs from 2 to 64. The text names 64 as effectively off, so the top of the range
            // doubles as the way to disable this check without a separate switch. The default of 8
            // sits between the two.
            REPAIR_MAX_RELIEF = b.comment("How uneven the ground around a hole may be before the repairman leaves it\n" +
                            "alone entirely, in blocks.\n\n" +
                            "This is what keeps him off CLIFFS and MOUNTAINSIDES. A hole is judged\n" +
                            "against the level the water would stand at if you poured it in, so a\n" +
                            "slope - which drains downhill instead of holding water - already fills\n" +
                            "nothing. This is the second line: even where a genuine dip exists, if the\n" +
                            "land around it is not reasonably flat then it is a mountain feature and\n" +
                            "not damage, and a patch of dirt cut into a hillside looks far worse than\n" +
                            "the dip did. Village works are grief-protected, so nobody can take it\n" +
                            "back out by hand either.\n\n" +
                            "Measured on the terrain with the hole itself removed, so a deep cave\n" +
                            "shaft in flat ground is still plugged - its own depth does not count\n" +
                            "against it. Raise it to let him work rougher ground; 64 is effectively\n" +
                            "off. Default: 8\n")
                    .defineInRange("repairMaxRelief", 8, 2, 64);
            // A value of 0 is allowed. The scan then covers only the roads and plots themselves,
            // with no border around them.
            REPAIR_SCAN_MARGIN = b.comment("Extra margin (blocks) around the village's road network and plots within\n" +
                            "which the repairman also scans for holes. Default: 16\n")
                    .defineInRange("repairScanMargin", 16, 0, 64);
            // At the default of 64 per manager tick, the scan covers about 64 columns a second. A
            // 100 by 100 area is 10,000 columns, so one full sweep takes about 157 seconds. The
            // maximum of 1024 makes that about 10 seconds.
            REPAIR_SCAN_COLUMNS_PER_TICK = b.comment("Terrain columns examined per manager tick (every 20 game ticks) while\n" +
                            "sweeping the village area for holes. Higher = holes found sooner, more\n" +
                            "CPU. Default: 64\n")
                    .defineInRange("repairScanColumnsPerTick", 64, 4, 1024);
            // Defaults to true and is stored apart from repairBuilderEnabled, so turning the
            // repairman off leaves this heal running.
            ROAD_HEAL_ENABLED = b.comment("Re-lay village roads that the city plan records as built but that were\n" +
                            "never actually placed in the world. A road is skipped wherever its chunks\n" +
                            "were not loaded at the time, and until now only a village that still had\n" +
                            "a building left to erect ever retried: a village that finished its plots\n" +
                            "kept the gaps forever. This checks every village a player is near and\n" +
                            "lays the missing stretches a few at a time. It never loads a chunk, so a\n" +
                            "sleeping village is repaired when somebody visits it. Independent of\n" +
                            "repairBuilderEnabled. Default: true\n")
                    .define("roadHealEnabled", true);
            // Works together with ROAD_HEAL_INTERVAL_TICKS. Take a village with 10 missing
            // stretches at the defaults of 2 per pass and 600 ticks. It needs 5 passes, with 4
            // gaps of 600 ticks between them: 2,400 ticks, or about two minutes.
            ROAD_HEAL_SEGMENTS_PER_PASS = b.comment("How many missing road stretches are re-laid per pass. Higher = a\n" +
                            "neglected village is repaired sooner, at the cost of more terrain work\n" +
                            "in one go. Default: 2\n")
                    .defineInRange("roadHealSegmentsPerPass", 2, 1, 16);
            // The range of 20 to 24,000 ticks runs from 1 second to 20 minutes. The default of 600
            // is 30 seconds.
            ROAD_HEAL_INTERVAL_TICKS = b.comment("Game ticks between two road-repair passes on the SAME village (20 ticks\n" +
                            "= 1 second). Only villages that still have missing roads pay anything at\n" +
                            "all. Default: 600\n")
                    .defineInRange("roadHealIntervalTicks", 600, 20, 24000);
            // The spec stores this as a boolean of its own. The dependency on roadHealEnabled that
            // the text states is not checked anywhere in this spec.
            ROAD_AUDIT_ENABLED = b.comment("ASK THE WORLD whether a road the city plan calls finished is really\n" +
                            "there, and re-lay it if it is not.\n\n" +
                            "A road's blocks are QUEUED, not written: the placer spreads them over\n" +
                            "many ticks so a village does not freeze the server. The plan, however,\n" +
                            "recorded 'laid' the moment they were queued - and that queue lives only\n" +
                            "in memory, so a restart, a world change or a server stop threw away\n" +
                            "whatever was still in it. That road was then missing from the world and\n" +
                            "declared complete in the save, which is the one state no repair pass\n" +
                            "could see: a permanent gap in the network. It happened where the queue\n" +
                            "was longest - a village building while the server was lagging.\n\n" +
                            "New builds no longer lie (the plan is marked laid only once the blocks\n" +
                            "are written), but a world that already lost a queue has nothing left to\n" +
                            "tell it apart from a healthy one except the ground itself. This samples\n" +
                            "the carriageway of each road ONCE per village and, where there is no\n" +
                            "trace of a road at all, hands it to the road healer.\n\n" +
                            "Costs a handful of block reads per village per pass and stops for good\n" +
                            "once every road has been looked at. Needs roadHealEnabled. Default: true\n")
                    .define("roadAuditEnabled", true);
            // Like the road audit, this is a separate boolean in the spec. The stated need for
            // roadHealEnabled is not tied to it here.
            CONNECTOR_AUDIT_ENABLED = b.comment("ASK THE WORLD whether the short path from the road to a building's door\n" +
                            "is really there, and lay it again if it is not.\n\n" +
                            "That spur used to be laid the moment a building site OPENED, when the\n" +
                            "building itself was still a patch of grass - and then the builder\n" +
                            "levelled the ground, cleared what was left inside the footprint, and the\n" +
                            "path went with it. The cells where the structure lays paving of its own\n" +
                            "are skipped on purpose (a builder handed a cell that is already correct\n" +
                            "never finishes it), so an interrupted site left a hole nothing came back\n" +
                            "to close. Either way the plot was already marked as connected, so it\n" +
                            "stayed that way for ever: the house with no way in.\n\n" +
                            "New buildings lay the spur when the site CLOSES instead, which cannot\n" +
                            "hit any of that. This pass is for the ones already standing in your\n" +
                            "world - it walks out from the road and, where a whole step of the way is\n" +
                            "bare ground, lays the connector again. Loads nothing: a village is\n" +
                            "checked when somebody is near it. Needs roadHealEnabled. Default: true\n")
                    .define("connectorAuditEnabled", true);
            // Limited to 1 to 16 buildings per pass. Even at the maximum, a village with 48
            // buildings needs three passes to look at all of them.
            CONNECTOR_AUDIT_PLOTS_PER_PASS = b.comment("How many buildings are checked per pass on the same village. Each check\n" +
                            "is a handful of block reads; re-laying one is the expensive part, and\n" +
                            "never happens twice for the same building in one session. Default: 2\n")
                    .defineInRange("connectorAuditPlotsPerPass", 2, 1, 16);
            // Defaults to true. It is independent of repairBuilderEnabled, so a world with the
            // repairman off still gets its half-built shells finished.
            UNFINISHED_BUILD_HEAL_ENABLED = b.comment("FINISH the buildings a village left half-built.\n\n" +
                            "A building site does not survive closing the world by itself: the marker\n" +
                            "keeps the structure it was given but not the list of blocks it still had\n" +
                            "to lay, so a site that was running when you quit comes back with nothing\n" +
                            "to do. The village eventually gives up on it and starts the next plot,\n" +
                            "and the shell stays exactly as it was - for ever, because as far as the\n" +
                            "plan is concerned that plot is built. Leaving and rejoining a few times\n" +
                            "while a village is building leaves several.\n\n" +
                            "This finds those and re-opens construction, laying only the blocks that\n" +
                            "are missing. It does NOT charge for them: a village pays for a building\n" +
                            "when the site opens, so a shell has already been paid for in full.\n\n" +
                            "Costs one structure scan per building, once, and only while you are near\n" +
                            "the village. A village whose buildings are whole pays that once each and\n" +
                            "then nothing. Default: true\n")
                    .define("unfinishedBuildHealEnabled", true);
            // Its minimum is 100 ticks, or 5 seconds, where the road heal allows 20. So this check
            // can never run more often than once every 5 seconds per village.
            UNFINISHED_BUILD_HEAL_INTERVAL_TICKS = b.comment("Game ticks between two such checks on the SAME village (20 ticks = 1\n" +
                            "second). One building is measured per check. Default: 600\n")
                    .defineInRange("unfinishedBuildHealIntervalTicks", 600, 100, 24000);
            // The count of missing blocks must reach this number. At the default of 12, a house
            // missing 11 blocks is left alone and one missing 12 is re-opened. Setting it to 1
            // re-opens a building for any single missing block.
            UNFINISHED_BUILD_MIN_MISSING = b.comment("How many blocks must be missing before construction is re-opened.\n\n" +
                            "Low values make a village rebuild anything a player has taken out of one\n" +
                            "of its houses, which is the hole-filling repairman's job and not this\n" +
                            "one. Default: 12\n")
                    .defineInRange("unfinishedBuildMinMissing", 12, 1, 4096);
            // Off by default. This is the other switch, besides repairBuilderEnabled, whose pass
            // removes blocks from the world.
            STRUCTURE_UNCOVER_ENABLED = b.comment("EXPERIMENTAL - OFF by default. Dig a village building back out when\n" +
                            "terrain has BURIED its interior.\n\n" +
                            "Turn this on only if you have buildings whose insides are full of earth\n" +
                            "and you would rather risk the sweep than leave them buried. It has taken\n" +
                            "ground it should not have twice: once out from under a wheat field, and\n" +
                            "once terracing away the terrain around a pen. Both causes are fixed and\n" +
                            "it now peels a column from the top and stops at the first floor, wall or\n" +
                            "foundation it meets, so it cannot undercut anything - but a pass that\n" +
                            "REMOVES blocks in a village is the one kind of repair whose mistakes are\n" +
                            "not repairable, and it has not yet earned the benefit of the doubt.\n\n" +
                            "What it is for: the hole filler decides what a hole is from the ground\n" +
                            "surface, and that reading deliberately looks THROUGH logs and leaves so a\n" +
                            "forest floor is not mistaken for a crater. Half a village house is built\n" +
                            "out of logs, so it once looked straight through a beamed roof, read the\n" +
                            "room's floor as the ground, and filled the room with dirt. The filler no\n" +
                            "longer does that, so no NEW building should get buried; this only undoes\n" +
                            "what an older version already walled in.\n\n" +
                            "Removal is narrow: only the blocks the filler itself places (dirt / sand\n" +
                            "/ red sand / sandstone) plus the grass and podzol that grow on them, only\n" +
                            "in a column with something solid overhead, and only ABOVE the building's\n" +
                            "floor line.\n" +
                            "Default: false\n")
                    .define("structureUncoverEnabled", false);
            // This caps removals for one building in one pass, not for the whole village. Take 640
            // filled blocks in a building alone in the rotation, at the default of 64 and one pass
            // every 20 ticks. It needs 10 passes, about 10 seconds. More built plots in the
            // rotation lengthen this, because each pass visits a single plot.
            STRUCTURE_UNCOVER_PER_PASS = b.comment("Blocks the uncover sweep may remove from ONE building per pass (a pass\n" +
                            "runs every 20 ticks and looks at one built plot, round-robin). This only\n" +
                            "sets how fast a buried building comes back, not whether it does.\n" +
                            "Default: 64\n")
                    .defineInRange("structureUncoverPerPass", 64, 1, 4096);
            // Defaults to true. It is separate from repairBuilderEnabled, so a tower's foundation
            // is still filled when the repairman is off.
            TOWER_FOUNDATION_HEAL_ENABLED = b.comment("Fill the empty space left UNDER a village's centre tower.\n\n" +
                            "The tower is anchored to the ground found under one column, so on a\n" +
                            "slope, a hollow or a cliff edge its outer columns stand over air. That\n" +
                            "void is filled when the tower is placed, but the fill used to skip any\n" +
                            "column whose lowest block is not a full cube - a step, a slab floor, a\n" +
                            "fence, a window - which is most of a tower's edge, and it never ran at\n" +
                            "all for towers built by an older version. The result is air pockets under\n" +
                            "the middle of the village that read as ordinary open ground to every\n" +
                            "search in the mod, which is how a player travelling to his own village\n" +
                            "could arrive UNDERNEATH the centre.\n\n" +
                            "One pass per village per server session, only for villages a player is\n" +
                            "near, and only under columns the tower really occupies - a gateway arch\n" +
                            "or an open courtyard is never walled up. Independent of\n" +
                            "repairBuilderEnabled: a floating building is a fault, not an extra\n" +
                            "worker. Default: true\n")
                    .define("towerFoundationHealEnabled", true);
            // Closes the section opened above. Without this pop, anything defined afterwards on
            // the same builder would nest under repair, giving paths such as repair.demolition.
            b.pop();
        }

        /**
         * Fills the two demolition handles. It leaves the builder at the level it found it, the
         * same as buildRepair.
         */
        private void buildDemolition(ForgeConfigSpec.Builder b) {
            // Opens its own section, so these keys are stored as demolition.demolitionEnabled and
            // demolition.demolitionColumnsPerTick.
            b.push("demolition");
            // Defaults to true. The text ties this switch both to starting demolition and to
            // cancelling a crumble already under way, so reading it false has to stop existing
            // work as well as new work.
            DEMOLITION_ENABLED = b.comment("When a village's claim is DELETED (from the world map), slowly demolish\n" +
                            "all of its works - the center tower, buildings, roads, bridges and the\n" +
                            "stairs/railings along them - a bit at a time, dropping no items. Only the\n" +
                            "BUILT blocks are removed; the natural ground under and around them is left\n" +
                            "intact, so no craters. While it is still crumbling the site keeps counting\n" +
                            "as a village (no other village can expand onto the rubble); once it is\n" +
                            "fully gone the land is free to be settled again. Turning this OFF leaves a\n" +
                            "deleted village's buildings standing (and cancels any crumble in progress).\n" +
                            "Default: true\n")
                    .define("demolitionEnabled", true);
            // At the default of 16 columns per game tick, about 320 columns are removed each
            // second. Take a village whose works cover 20,000 columns: it is gone in roughly a
            // minute. The maximum of 4096 turns that into a few ticks.
            DEMOLITION_COLUMNS_PER_TICK = b.comment("How many terrain COLUMNS are demolished each game tick. Lower = the\n" +
                            "village crumbles more slowly (and more cheaply); higher = it disappears\n" +
                            "faster. Default: 16\n")
                    .defineInRange("demolitionColumnsPerTick", 16, 1, 4096);
            // Closes the demolition section. This returns the builder to the level it had when
            // buildDemolition was called.
            b.pop();
        }
    }
}
