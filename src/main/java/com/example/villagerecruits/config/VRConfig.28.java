/*
 * Declares the Forge common-config entries for road laying, terrain grading, plot selection,
 * building placement and doorway upkeep, each as a typed handle on an instance of the nested
 * Common class. The private buildRoads method works through one ForgeConfigSpec.Builder: it opens
 * a "roads" group, attaches a help text to each entry, and defines the entry with its file key,
 * its default and, for integers, an allowed range. It then closes the group. Every handle stays
 * null until that method has run on a builder, so the builder pass must come before any code reads
 * a value through get().
 */
package com.example.villagerecruits.config;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Holds no fields of its own. Its entries live on instances of Common rather than in static
 * fields, so each Common filled from a builder carries its own set of handles.
 */
public class VRConfig {

    /**
     * Static nested class, so it can be created without a VRConfig instance. Its fields are public
     * and non-final, and buildRoads writes each of them once per call. A second call on the same
     * instance would replace every handle with one tied to the new builder. Because buildRoads is
     * private, only code inside Common or the enclosing VRConfig can run it.
     */
    public static class Common {
        public ForgeConfigSpec.BooleanValue CENTER_ROAD_AT_TOWER_FLOOR;
        public ForgeConfigSpec.BooleanValue WHOLE_TREE_REMOVAL;
        public ForgeConfigSpec.BooleanValue STRIPPED_TRUNK_REMOVAL;
        public ForgeConfigSpec.IntValue ROAD_OPS_PER_TICK;
        public ForgeConfigSpec.IntValue BUILDING_GRADE_RADIUS;
        public ForgeConfigSpec.IntValue PLOT_MAX_RELIEF;
        /**
         * The one list-valued entry, typed to match what defineList returns. Its entries are plain
         * strings, and nothing in this class checks that they name real blocks, only that each one
         * is a String.
         */
        public ForgeConfigSpec.ConfigValue<List<? extends String>> PLOT_HAZARD_BLOCKS;
        public ForgeConfigSpec.IntValue MAX_FOUNDATION_DEPTH;
        public ForgeConfigSpec.BooleanValue TOWER_SET_INTO_GROUND;
        public ForgeConfigSpec.IntValue SECOND_BUILDER_MIN_BLOCKS;
        /**
         * Stored under the file key "flattenTerrain", not a name built from this field, so
         * searching a config file for the field name will not find it.
         */
        public ForgeConfigSpec.BooleanValue ROADS_FLATTEN_TERRAIN;
        /**
         * Stored as "maxCutDepth". It is read separately from ROAD_MAX_FILL_HEIGHT, so the cut and
         * fill limits can be set to different numbers, for example 1 and 3.
         */
        public ForgeConfigSpec.IntValue ROAD_MAX_CUT_DEPTH;
        public ForgeConfigSpec.IntValue ROAD_MAX_FILL_HEIGHT;
        /**
         * Stored as "stepStairs", without the road prefix the field name carries.
         */
        public ForgeConfigSpec.BooleanValue ROAD_STEP_STAIRS;
        /**
         * Stored as "flatCrossroads".
         */
        public ForgeConfigSpec.BooleanValue ROAD_FLAT_CROSSROADS;
        /**
         * Stored as "stepFrontageSlideMax", which puts the words in a different order from this
         * field's name.
         */
        public ForgeConfigSpec.IntValue ROAD_STEP_FRONTAGE_SLIDE;
        public ForgeConfigSpec.BooleanValue DOOR_CLEAR_ENABLED;
        public ForgeConfigSpec.IntValue DOOR_CLEAR_DEPTH;
        public ForgeConfigSpec.IntValue DOOR_CLEAR_COLUMNS_PER_PASS;
        public ForgeConfigSpec.BooleanValue BRIDGE_STACK_CLEANUP;
        /**
         * Stored as "viaductEnabled", and its height threshold below as "viaductMinHeight", both
         * without the road prefix of the field names.
         */
        public ForgeConfigSpec.BooleanValue ROAD_VIADUCT_ENABLED;
        public ForgeConfigSpec.IntValue ROAD_VIADUCT_MIN_HEIGHT;
        /**
         * Stored as "sideSafetyStairs".
         */
        public ForgeConfigSpec.BooleanValue ROAD_SIDE_SAFETY_STAIRS;
        /**
         * Stored as "rampExtendMax".
         */
        public ForgeConfigSpec.IntValue ROAD_RAMP_EXTEND_MAX;
        /**
         * Stored as "connectorExtraReach".
         */
        public ForgeConfigSpec.IntValue ROAD_CONNECTOR_EXTRA_REACH;
        public ForgeConfigSpec.BooleanValue PRODUCTION_SET_INTO_GROUND;

        /** Road and terrain settings, registered under the "roads" group. */
        private void buildRoads(ForgeConfigSpec.Builder b) {
            // Opens the "roads" group, so every key defined until the matching pop is written
            // inside a roads table of the TOML file and addressed as roads.<key>. The pop at the
            // end of this method must stay paired with this push. Moving an entry in or out of
            // this group changes its path, and an existing file then no longer supplies its value.
            b.push("roads");
            // comment() attaches its text to the very next define call only, which is why each
            // entry chains comment() straight into define(). Each help string is joined from
            // literals ending in \n, so the written file comment keeps these line breaks. define
            // with a boolean default yields a BooleanValue whose file entry must be true or false.
            // Renaming the key "centerRoadAtTowerFloor" would leave any value saved under the old
            // key unread.
            CENTER_ROAD_AT_TOWER_FLOOR = b
                    .comment("The roads leaving the village centre start level with the centre\n" +
                             "structure's own floor, instead of one block below it.\n" +
                             "\n" +
                             "The founding cross has always been laid at the tower's floor; the CITY\n" +
                             "PLAN's arteries were anchored one block lower, so every village's main\n" +
                             "roads began underneath the building they lead out of - you stepped down\n" +
                             "out of the tower onto them, and everything that reads a road's height\n" +
                             "(branch roads, the plot connectors, the buildings themselves) inherited\n" +
                             "the drop. It shows most on a wide centre structure, where the road runs\n" +
                             "under the floor for many blocks before it emerges.\n" +
                             "\n" +
                             "⚠️ On an EXISTING village the arteries are already in the ground one\n" +
                             "block low. This does not move them - nothing rebuilds a road that is\n" +
                             "already laid - but a stretch that is later RE-LAID (a road recorded as\n" +
                             "built with no blocks in the world, which the repairman heals) comes back\n" +
                             "at the corrected height and may leave a one-block step where it meets an\n" +
                             "older neighbouring stretch. Set false to keep every road exactly where\n" +
                             "it is.\n" +
                             "Default: true\n")
                    .define("centerRoadAtTowerFloor", true);
            // Registered as an independent boolean under "wholeTreeRemoval". Nothing in this class
            // ties strippedTrunkRemoval to it, so the two switches can be set in any combination
            // in the file.
            WHOLE_TREE_REMOVAL = b
                    .comment("A road or a building that touches a tree fells the WHOLE tree, instead of\n" +
                             "only the part standing in the way.\n" +
                             "\n" +
                             "Every terrain pass used to clear trees cell by cell, inside whatever\n" +
                             "volume it owned - the road corridor, the plot's box, a few blocks of\n" +
                             "headroom. That is right for terrain and wrong for a tree, which is one\n" +
                             "object whose canopy reaches well past its trunk: what was left behind was\n" +
                             "a trunk cut off at road height with its crown still hanging in the air,\n" +
                             "and canopies floating over a street with nothing under them. Nothing ever\n" +
                             "tidied either one - an offline village never repairs, and the works are\n" +
                             "grief-protected, so the player cannot take them down by hand.\n" +
                             "\n" +
                             "The tree is found by flood fill through the LOGS and LEAVES tags, so a\n" +
                             "modded tree is felled exactly like an oak. A wall of logs is NOT a tree\n" +
                             "and is left standing (a log is only followed when there is canopy above\n" +
                             "it and no roof), leaves you placed yourself (persistent) are never taken,\n" +
                             "and the felling never loads a chunk - a crown reaching into sleeping\n" +
                             "ground is left alone rather than paged in.\n" +
                             "\n" +
                             "Nothing drops: clearing a tree in the way is terraforming, not\n" +
                             "harvesting, and a forest's worth of items dropped into a village is its\n" +
                             "own performance problem.\n" +
                             "\n" +
                             "Set false to go back to clearing only the cells in the way.\n" +
                             "Default: true\n")
                    .define("wholeTreeRemoval", true);
            // The thresholds in this help text are fixed numbers inside the prose: at most 4 logs
            // across the 25 cells of a 5x5 square, ground beneath and no persistent leaves beside
            // it. None of them is defined as an entry here, so the file can only switch the whole
            // test on or off under "strippedTrunkRemoval".
            STRIPPED_TRUNK_REMOVAL = b
                    .comment("A bare trunk with open sky above it - a tree whose canopy is already\n" +
                             "gone - still counts as a tree and is felled.\n" +
                             "\n" +
                             "A log is normally recognised as a tree by the CANOPY above it, and that\n" +
                             "test cannot see a trunk that has already lost its leaves: to it, open sky\n" +
                             "reads exactly like a roofless wooden structure, so the trunk was\n" +
                             "preserved forever. Nothing else takes it down either - an offline village\n" +
                             "never repairs, and the works are grief-protected, so the player cannot\n" +
                             "break it by hand. Result: bare wooden poles standing in the middle of a\n" +
                             "village. This heals the ones already in a world.\n" +
                             "\n" +
                             "Three conditions have to hold together, so this is not a licence to\n" +
                             "delete anybody's wood: the log has AT MOST 4 logs in the 5x5 around it\n" +
                             "(a trunk, up to a 2x2 spruce - a wall of logs has more), it rests on\n" +
                             "real GROUND (dirt/sand/stone or a modded ground block, never on planks,\n" +
                             "a foundation, a block with an inventory, or thin air), and there are no\n" +
                             "hand-placed (persistent) leaves next to it. Anything with a roof over it\n" +
                             "is still refused before this test is ever reached.\n" +
                             "\n" +
                             "Set false if you build roofless 1x1 or 2x2 log pillars near villages and\n" +
                             "want them left alone.\n" +
                             "Default: true\n")
                    .define("strippedTrunkRemoval", true);
            // defineInRange(key, default, min, max) yields an IntValue. A file value outside 250
            // to 64000 fails the spec's check and is corrected by Forge when the config loads, and
            // Forge adds the allowed range to the written comment. Taking the help text's budget
            // at its word, 40000 units of work take 5 ticks at the default of 8000, 160 ticks at
            // the floor of 250, and fit in one tick at the ceiling.
            ROAD_OPS_PER_TICK = b
                    .comment("How much terrain work a road plan may do in a single server tick. One\n" +
                             "unit is one block written or one cell examined; the plan is spread over\n" +
                             "as many ticks as it needs.\n" +
                             "\n" +
                             "Road blocks used to be written STRAIGHT INTO THE CHUNK, skipping the\n" +
                             "notification every other block placement in the game performs. That was\n" +
                             "cheap and it is why this budget could be this high - but it also left the\n" +
                             "finished area behaving as if it were frozen: leaves that never decayed,\n" +
                             "gravel and sand hanging in the air, water that never flowed back, fences\n" +
                             "born unconnected. Roads are now laid like any other block placement, so\n" +
                             "the world around them behaves again and each unit of this budget costs\n" +
                             "more than it used to.\n" +
                             "\n" +
                             "Lower it if a village laying a large road network produces a visible\n" +
                             "hitch; the roads simply take proportionally longer to appear.\n" +
                             "Default: 8000\n")
                    .defineInRange("roadOpsPerTick", 8000, 250, 64000);
            // Range 0 to 16, with 0 as the off value. Worked through the help text's rule: a floor
            // 3 blocks below the natural ground at radius 4 gives rings cut to floor, floor+1 and
            // floor+2, and the fourth ring meets the surface at floor+3. At radius 2 the rings
            // stop at floor+1 and leave a 2-block step up to the meadow.
            BUILDING_GRADE_RADIUS = b
                    .comment("How far out the ground is CUT BACK around a finished building, in blocks.\n" +
                             "\n" +
                             "A building is placed at the height of the ROAD it faces, so that its\n" +
                             "doorstep and the street agree, and a plot's own ground can be several\n" +
                             "blocks off that road. Where the road runs below the plot, the terrain\n" +
                             "clear removes everything above the floor for the footprint and its\n" +
                             "margin and stops dead there: a pit with sheer walls and the meadow still\n" +
                             "at eye level around the roof.\n" +
                             "\n" +
                             "This is the ground in between. The first ring is taken down flush with\n" +
                             "the floor and each ring after it rises one block back toward the natural\n" +
                             "surface, until they meet or this many rings have been used - a slope, or\n" +
                             "a short flight of one-block terraces, the way a player cuts back around\n" +
                             "a house dug into a hill by hand.\n" +
                             "\n" +
                             "It only ever cuts, never fills: a building standing ABOVE the ground\n" +
                             "around it is left standing, because the plot's connector already joins\n" +
                             "its door to the road and a skirt of earth around the walls would be\n" +
                             "hiding a plinth with a mound.\n" +
                             "\n" +
                             "Bigger is gentler and costs more block writes once, when the building is\n" +
                             "finished. 0 turns it off and restores the bare footprint edge.\n" +
                             "Default: 4\n")
                    .defineInRange("buildingGradeRadius", 4, 0, 16);
            // Range 0 to 64. Using the five-column measure in the help text, samples of 64, 66,
            // 70, 71 and 77 give a relief of 77 - 64 = 13. That exceeds the default of 12 and
            // refuses the plot, while a setting of 13 or more would accept it.
            PLOT_MAX_RELIEF = b
                    .comment("A plot is REFUSED if the ground across it rises and falls by more than\n" +
                             "this many blocks, and a different slot is used instead.\n" +
                             "\n" +
                             "This is a rule about CLIFFS, not about slopes. An uneven plot is not a\n" +
                             "problem: the site is graded (buildingGradeRadius above) and the building\n" +
                             "set into the levelled ground, which is why villages can be built on hilly\n" +
                             "terrain at all. What this catches is a footprint split by a cliff face,\n" +
                             "where the grading would have to shift a wall of earth and the house ends\n" +
                             "up standing in a quarry whichever way it is placed.\n" +
                             "\n" +
                             "⚠️ KEEP IT HIGH. Lowering it does not make buildings sit better - it\n" +
                             "makes a village in the mountains or the badlands fail to find any plot it\n" +
                             "is allowed to use, and simply stop building. The default is far above\n" +
                             "anything the grading cannot cope with.\n" +
                             "\n" +
                             "Measured as highest minus lowest over five columns - the middle of the\n" +
                             "plot and its four corners. 0 turns the test off entirely.\n" +
                             "Default: 12\n")
                    .defineInRange("plotMaxRelief", 12, 0, 64);
            // defineList takes the key, a default list and a per-element validator. The validator
            // here accepts any String, so a non-string entry such as a bare number fails the
            // element check. An empty list has no element to fail and passes, which matches the
            // off setting the help text describes. List.of supplies the ten default ids as an
            // unmodifiable list.
            PLOT_HAZARD_BLOCKS = b
                    .comment("Blocks a village refuses to put a building on. A plot holding any of\n" +
                             "them is skipped and a different slot is used.\n" +
                             "\n" +
                             "Full block ids, one per entry. Blocks from other mods work - the id is\n" +
                             "resolved against the registry, so anything installed can be listed. An\n" +
                             "id that does not resolve is written to the log by name at startup and\n" +
                             "otherwise ignored; check there if an entry seems to do nothing (the\n" +
                             "classic being 'minecraft:cacti', which is not a block - it is\n" +
                             "'minecraft:cactus').\n" +
                             "\n" +
                             "⚠️ Only ground somebody can SEE is tested. A village plans while nobody\n" +
                             "is near it, and reading a block in an ungenerated chunk would generate\n" +
                             "the chunk - so an unloaded plot is allowed through rather than\n" +
                             "force-loading a region to judge it. The other plot rules (water, relief)\n" +
                             "are answered from the terrain photograph and do not have this limit;\n" +
                             "block identity cannot be, because the photograph stores heights.\n" +
                             "\n" +
                             "Empty list turns the test off.\n")
                    .defineList("plotHazardBlocks", List.of(
                            "minecraft:lava",
                            "minecraft:fire",
                            "minecraft:soul_fire",
                            "minecraft:magma_block",
                            "minecraft:cactus",
                            "minecraft:sweet_berry_bush",
                            "minecraft:wither_rose",
                            "minecraft:powder_snow",
                            "minecraft:campfire",
                            "minecraft:soul_campfire"), o -> o instanceof String);
            // Range 1 to 64. The lower bound of 1 means a depth of zero cannot be set from the
            // file. Following the help text, a corner floor standing 10 above the ground under it
            // is reached at the default of 24, while a setting of 8 would stop 2 blocks short and
            // leave a gap.
            MAX_FOUNDATION_DEPTH = b
                    .comment("How deep the foundation under a building may be filled in.\n" +
                             "\n" +
                             "It exists for a building whose floor is above the ground under part of\n" +
                             "its footprint - a corner overhanging a dip, or a plot whose road runs\n" +
                             "well above it - and it has to be deep enough to reach the ground in\n" +
                             "those cases, or the building is left hanging over a gap.\n" +
                             "\n" +
                             "It was lowered to 8 when maxBuildingRise still bounded how far a floor\n" +
                             "could sit above its own ground. That bound is gone: the floor now always\n" +
                             "matches the road, and buildingGradeRadius answers the look of it by\n" +
                             "grading the land instead of by moving the building. So this is back to\n" +
                             "the depth that actually reaches the ground.\n" +
                             "Default: 24\n")
                    .defineInRange("maxFoundationDepth", 24, 1, 64);
            // Plain boolean under "towerSetIntoGround". Per its own help text, it only changes
            // where a centre structure is placed, so flipping it on a running world has no effect
            // on a tower that already stands.
            TOWER_SET_INTO_GROUND = b
                    .comment("The centre structure is set INTO the ground rather than standing on it.\n" +
                             "\n" +
                             "The ground search stops at the lowest cell that still has air in it, so\n" +
                             "the structure's bottom layer was laid ON the surface: its floor ended up\n" +
                             "one block above the meadow around it, and since the roads leave the\n" +
                             "centre at the floor's height they inherited the same step - a village on\n" +
                             "a low kerb, most obvious where the land is flat.\n" +
                             "\n" +
                             "Set into the ground, the bottom layer REPLACES the surface block, so the\n" +
                             "floor and the grass outside are the same height to walk on, and a road\n" +
                             "leaving the centre lies in the ground instead of on top of it.\n" +
                             "\n" +
                             "⚠️ Only affects centres placed FROM NOW ON - nothing rebuilds a tower\n" +
                             "that is already standing.\n" +
                             "Default: true\n")
                    .define("towerSetIntoGround", true);
            // Range 0 to 1000000; the underscore in the bound is only a digit separator. With the
            // default of 1200, the 2101-block example in the help text qualifies for a second
            // builder and a house of a few hundred does not. Raising the setting to 2102 would
            // exclude that example too, and 0 switches the feature off rather than matching every
            // site.
            SECOND_BUILDER_MIN_BLOCKS = b
                    .comment("A SECOND builder joins a worksite this many blocks or larger, and leaves\n" +
                             "when that building is finished. 0 disables it.\n" +
                             "\n" +
                             "One builder is right for a house. It is not right for the tank factory,\n" +
                             "which is twelve thousand cells against a cottage's few hundred - one man\n" +
                             "carrying nine blocks at a time takes a very long time over it, and the\n" +
                             "village builds nothing else while he does.\n" +
                             "\n" +
                             "The assistant is hired for the job and let go at the end of it. It never\n" +
                             "despawns mid-building: the check is made when a worksite finishes, so\n" +
                             "what it is carrying always ends up in the wall.\n" +
                             "\n" +
                             "⚠️ Counted in blocks the builder actually PLACES, which is not the\n" +
                             "structure's volume: the Workers NBT has air stripped out, so the tank\n" +
                             "factory is 2101 blocks and not the 12400 cells of its bounding box. A\n" +
                             "threshold picked from the volume would never be met by anything and the\n" +
                             "assistant would simply never appear.\n" +
                             "Default: 1200 (the factory is 2101; a house is a few hundred)\n")
                    .defineInRange("secondBuilderMinBlocks", 1200, 0, 1_000_000);
            // One of two booleans in this group that default to false, the other being
            // sideSafetyStairs. Here true brings back the plateau layout.
            ROADS_FLATTEN_TERRAIN = b
                    .comment("How a village's MAIN roads (the central cross of arteries) are laid out\n" +
                             "when the village is founded.\n" +
                             "\n" +
                             "false (default): the main roads FOLLOW THE NATURAL TERRAIN, just like the\n" +
                             "  secondary/branch roads already do — a mostly flat road that cuts small\n" +
                             "  bumps and steps ±1 over sustained slopes, bridges water, and blends into\n" +
                             "  the landscape. No plateau is carved and no ring hill is raised, so the\n" +
                             "  village sits on the land as it is.\n" +
                             "\n" +
                             "true: restore the OLD behaviour — carve a flat plateau under the village\n" +
                             "  and raise a graded ring hill around it, then draw the main cross flat on\n" +
                             "  top of that plateau.\n" +
                             "\n" +
                             "Only affects NEWLY generated villages; villages whose roads were already\n" +
                             "  generated keep whatever terrain they were built on.\n")
                    .define("flattenTerrain", false);
            // Range 0 to 8, with 0 allowed below the default of 1. Per the help text, a larger
            // value lets the road stay level through deeper ground before it steps up.
            ROAD_MAX_CUT_DEPTH = b
                    .comment("How deep a road will CUT into rising ground before it gives up and steps\n" +
                             "up a block to follow the slope instead.\n" +
                             "\n" +
                             "This and maxFillHeight used to be ONE number, and that is what made roads\n" +
                             "carve mountains: a road crossing a hillside stayed level until the ground\n" +
                             "was three blocks above it, so it sliced a three-deep slot through the\n" +
                             "slope, stepped up one, and sliced another - a stepped trench with\n" +
                             "near-vertical walls, worst exactly where the terrain was most worth\n" +
                             "looking at.\n" +
                             "\n" +
                             "They are not the same thing in the world. A FILL is an embankment: the\n" +
                             "road rides over a dip on made ground, and it already gets shoulders and a\n" +
                             "fence, so it reads as built on purpose. A CUT is a hole with the\n" +
                             "hillside's insides showing. At 1 the road hugs a rising slope in\n" +
                             "single-block steps instead of carving along it.\n" +
                             "\n" +
                             "Set to 3 to restore the old shape exactly. Default: 1\n")
                    .defineInRange("maxCutDepth", 1, 0, 8);
            // Range 0 to 8. Worked through the help text at the default of 1: a road at y 70 over
            // ground at 69 holds its level on one block of fill, while ground at 68 is two below
            // it, so the road steps down to 69. That step is where stepStairs lays its stair.
            ROAD_MAX_FILL_HEIGHT = b
                    .comment("How high a road will FILL over falling ground before it steps down a\n" +
                             "block to follow it.\n" +
                             "\n" +
                             "This was 3, on the reasoning that an embankment reads as built on\n" +
                             "purpose while a cut does not. In the world it does not: a road holding\n" +
                             "its level over three blocks of falling ground is a dirt wall with a path\n" +
                             "on top, standing over the grass beside it, and that is the single most\n" +
                             "common complaint about how villages look. At 1 the road sits ON the\n" +
                             "ground - it steps down as soon as the ground is two below it - and every\n" +
                             "one of those steps is a flight of STAIRS (see stepStairs), so following\n" +
                             "the terrain reads as deliberate instead of as a wobble.\n" +
                             "\n" +
                             "Set to 3 to restore the old embankments. Default: 1\n" +
                             "\n" +
                             "NOTE: changing a default only reaches config files that do not exist\n" +
                             "  yet. A world that already has building.toml keeps whatever value is\n" +
                             "  written there - use /vrconfig reset building confirm to take the new\n" +
                             "  defaults, or edit maxFillHeight by hand.\n")
                    .defineInRange("maxFillHeight", 1, 0, 8);
            // Stored as "stepStairs". This switch only decides what is laid at a one-block height
            // change; how often such changes happen depends on maxCutDepth and maxFillHeight, per
            // their help texts.
            ROAD_STEP_STAIRS = b
                    .comment("Lay STAIRS wherever a road changes height by one block, instead of a\n" +
                             "bare one-block ledge in the path.\n" +
                             "\n" +
                             "The stair always goes on the HIGHER of the two columns and faces\n" +
                             "UPHILL (in vanilla the full-height half of a stair is on the side it\n" +
                             "faces), across the full width of the carriageway - so a sustained slope\n" +
                             "becomes a real staircase rather than three separate ledges. Bridge\n" +
                             "decks that meet at different heights use the same rule.\n" +
                             "\n" +
                             "Material follows the ground: the biome's wood normally, sandstone in\n" +
                             "the desert and red sandstone in badlands, matching what the road itself\n" +
                             "is paved over.\n" +
                             "\n" +
                             "Default: true (false = the old bare ledges)\n")
                    .define("stepStairs", true);
            // Plain boolean under "flatCrossroads". Its help text describes two complementary
            // rules behind one switch, so neither can be turned off alone from the file.
            ROAD_FLAT_CROSSROADS = b
                    .comment("Keep a CROSSROADS flat: no road ever leaves a staircase where another\n" +
                             "road crosses it.\n" +
                             "\n" +
                             "A branch is already refused a junction that sits on a step, but nothing\n" +
                             "stopped a road from running straight THROUGH the staircase of another\n" +
                             "one - which is where the two stop meeting at the same height and stop\n" +
                             "looking like a crossroads at all.\n" +
                             "\n" +
                             "Two rules, and both are needed because either road can be laid first:\n" +
                             "  - a road holds its height across another road's carriageway and takes\n" +
                             "    its step on the first column past it, so the situation is never\n" +
                             "    created again;\n" +
                             "  - a road that meets a staircase ALREADY built levels the junction to\n" +
                             "    the higher of the two sides and re-lays the crossed road's step one\n" +
                             "    column clear of the carriageway, so both roads keep their full\n" +
                             "    length and cross properly.\n" +
                             "\n" +
                             "The rework only happens when the arriving road actually reaches the\n" +
                             "junction's height (it ramps toward it over the last few blocks); if it\n" +
                             "cannot, the crossing is left exactly as it is rather than half-done.\n" +
                             "\n" +
                             "Default: true (false = roads cross each other's staircases as before)\n")
                    .define("flatCrossroads", true);
            // Range 0 to 16. Worked through the help text: if the nearest run of three flat road
            // columns begins 5 columns along from where a plot lands, the default of 4 drops the
            // plot and a setting of 5 lets it slide there. At 0, anything landing on a step is
            // dropped at once.
            ROAD_STEP_FRONTAGE_SLIDE = b
                    .comment("How far (in blocks) a building - or the junction of a new branch road -\n" +
                             "may SLIDE along its street to get off a staircase.\n" +
                             "\n" +
                             "Nothing may face a step. A building takes its floor height from the road\n" +
                             "column it faces, and a stair is half a block below the carriageway\n" +
                             "arriving from the high side and a block above the one arriving from the\n" +
                             "low side, so the doorstep cannot meet the street from either - the\n" +
                             "building that \"expects to connect to the stairs, ends up not connected,\n" +
                             "and sits at the wrong height\". A branch road grafting onto a step has the\n" +
                             "same problem at its junction.\n" +
                             "\n" +
                             "So a frontage needs THREE flat road columns in a row, and whatever wants\n" +
                             "one slides along the road until it finds them - the building moves with\n" +
                             "its connection point, a branch moves with everything grafted onto it.\n" +
                             "Past this distance the stretch is simply a staircase: the plot is dropped\n" +
                             "from the plan (a plot that can never be built would stall the whole\n" +
                             "village's build queue), and a branch that cannot graft loses its plots\n" +
                             "and is never laid.\n" +
                             "\n" +
                             "0 disables sliding - anything that lands on a step is dropped outright.\n" +
                             "Default: 4\n")
                    .defineInRange("stepFrontageSlideMax", 4, 0, 16);
            // Master switch under "doorClearEnabled". Per their help texts, doorClearDepth and
            // doorClearColumnsPerPass describe how the sweep this enables behaves, so they only
            // matter while this is true.
            DOOR_CLEAR_ENABLED = b
                    .comment("Keep village DOORWAYS clear of road material.\n" +
                             "\n" +
                             "Roads never break a BUILT block, so the tower's door always survives -\n" +
                             "but the ground in front of it does not: a road passing close to a\n" +
                             "building raises the terrain (or its bridge railing) right up against the\n" +
                             "threshold, and the door ends up walled in. Nobody gets out, nobody gets\n" +
                             "in.\n" +
                             "\n" +
                             "With this on, every ONLINE village (a player within simulation distance)\n" +
                             "is swept a few columns at a time: every door and fence gate found gets\n" +
                             "the 2-block-tall opening on both of its sides cleared - but ONLY of road\n" +
                             "material (dirt path, natural terrain/vegetation, bridge railings). A\n" +
                             "built block in front of a door stops the cleanup instead of being\n" +
                             "removed, so player walls and decorations are never touched.\n" +
                             "Default: true\n")
                    .define("doorClearEnabled", true);
            // Range 1 to 6, and it acts as a ceiling. Following the help text, a door facing an
            // embankment 3 cells thick is dug out 2 cells at the default and still stays blocked,
            // while a setting of 3 breaks through. A door whose first cell is already free is left
            // untouched at any setting.
            DOOR_CLEAR_DEPTH = b
                    .comment("How many blocks OUT from a door the cleanup may dig, at most, to break\n" +
                             "through an embankment. This is a CEILING, not a corridor length: the\n" +
                             "moment a cell is already free the cleanup stops there, so a door that\n" +
                             "opens onto open ground is left exactly as it is. Raise it only if roads\n" +
                             "bury your doors under thick embankments. Default: 2\n")
                    .defineInRange("doorClearDepth", 2, 1, 6);
            // Range 4 to 512. At the help text's rate of one pass every 100 ticks, the default of
            // 32 covers a village of 1600 columns in 50 passes, or 5000 ticks, which is about 250
            // seconds at 20 ticks per second. At 512 the same village takes 4 passes.
            DOOR_CLEAR_COLUMNS_PER_PASS = b
                    .comment("Terrain columns examined per pass (every 100 game ticks) while\n" +
                             "sweeping a village's buildings for doors. The sweep is incremental and\n" +
                             "loops forever, so this only sets how QUICKLY a newly buried door is\n" +
                             "found. Higher = sooner, more CPU. Default: 32\n")
                    .defineInRange("doorClearColumnsPerPass", 32, 4, 512);
            // Plain boolean under "bridgeStackCleanup". Worked through the signature in the help
            // text: plank decks at y 70, 73 and 76 form three layers exactly 3 apart and qualify.
            // Decks at 70 and 73 alone, or at 70, 73 and 77, do not.
            BRIDGE_STACK_CLEANUP = b
                    .comment("Take down a TOWER OF BRIDGES left behind by an older version.\n" +
                             "\n" +
                             "Up to 1.0.7.22 a bridge decided its height by reading the HIGHEST deck\n" +
                             "already standing in the column and laying itself 3 blocks above it - and\n" +
                             "that deck was very often the one the same road had laid on its previous\n" +
                             "pass. Since a span with even one step on an unloaded chunk never becomes\n" +
                             "'complete', the road healer re-laid it every 600 ticks forever, so the\n" +
                             "bridge climbed 3 blocks per pass: a stack of evenly spaced decks growing\n" +
                             "into the sky, about two a minute.\n" +
                             "\n" +
                             "The height rules are fixed, so no new stack can form. This option deals\n" +
                             "with the ones already in a save, which a player cannot clear by hand\n" +
                             "because village roads are grief-protected. When a bridge is re-laid at\n" +
                             "its proper height and finds wood far above it, the column is checked for\n" +
                             "the runaway's SIGNATURE - three or more plank layers at an exact 3-block\n" +
                             "spacing - and only then are those decks, their railings and their stairs\n" +
                             "removed. One deck above a bridge is a legitimate overpass and is left\n" +
                             "alone, and nothing but planks, fences and stairs is ever removed.\n" +
                             "Default: true\n")
                    .define("bridgeStackCleanup", true);
            // Stored as "viaductEnabled". Its help text makes viaductMinHeight depend on it, so
            // that threshold has no effect while this is false.
            ROAD_VIADUCT_ENABLED = b
                    .comment("Carry a road across a deep drop on a BRIDGE instead of on an embankment\n" +
                             "of earth.\n" +
                             "\n" +
                             "A road holds its height and lets the ground fall away under it, filling\n" +
                             "the difference in - which is right for a dip and wrong for a cliff, a\n" +
                             "ravine or a quarry, where the fill becomes a wall of dirt as tall as a\n" +
                             "house with a path on top and the landscape buried underneath. Past\n" +
                             "viaductMinHeight the road spans the gap the same way it spans water: a\n" +
                             "plank deck at road height, a railing on both sides, and fence pillars\n" +
                             "down to the ground every 8 blocks.\n" +
                             "\n" +
                             "Turning this off restores the earth embankment at any height.\n" +
                             "Default: true\n")
                    .define("viaductEnabled", true);
            // Range 3 to 64. Worked through the help text's two thresholds: at the default of 10,
            // a span becomes a bridge once the drop reaches 10 and returns to fill only when it is
            // down to 7. At the lower bound of 3, the exit point is a drop of 0.
            ROAD_VIADUCT_MIN_HEIGHT = b
                    .comment("How far the ground has to fall below a road before the road becomes a\n" +
                             "BRIDGE instead of an embankment (needs viaductEnabled).\n" +
                             "\n" +
                             "Below this the road fills as it always did - a short embankment gets\n" +
                             "shoulders and a fence and reads as built on purpose. Above it, the fill\n" +
                             "is a rampart. Once a span is in the air it stays there until the drop is\n" +
                             "3 blocks less than this value: with a single threshold, ground wobbling\n" +
                             "either side of it would break one span into an alternation of deck and\n" +
                             "rampart, which looks worse than either.\n" +
                             "\n" +
                             "This also decides where a WATER bridge comes down: a shore still far\n" +
                             "below the deck now keeps the deck instead of landing on a new rampart.\n" +
                             "Default: 10\n")
                    .defineInRange("viaductMinHeight", 10, 3, 64);
            // Defaults to false, the opposite of most booleans in this group, so an absent entry
            // leaves the side ramps off.
            ROAD_SIDE_SAFETY_STAIRS = b
                    .comment("Lay a flight of stairs down the SIDE of a road every 10 blocks, wherever\n" +
                             "the ground beside it drops but not far enough to earn a fenced shoulder.\n" +
                             "\n" +
                             "It was meant as a way down off a low embankment. In practice it is a\n" +
                             "staircase attached to the flank of a road that nobody asked for, on\n" +
                             "terrain a villager can already walk off, and it puts stair blocks exactly\n" +
                             "where a building or a branch road wants a flat frontage - so the ramps\n" +
                             "were also, indirectly, costing the village plots.\n" +
                             "\n" +
                             "This does NOT affect the access ramp a building's connector lays at its\n" +
                             "own doorway (that one exists to reach a door and is placed against a\n" +
                             "frontage that is known to be flat), nor the stairs on the carriageway\n" +
                             "itself where the road changes height (see stepStairs).\n" +
                             "\n" +
                             "Set true to bring the periodic side ramps back. Default: false\n")
                    .define("sideSafetyStairs", false);
            // Range 0 to 256. Following the help text, a climbing branch that first finds three
            // level columns 40 blocks past its planned end is extended by 40 at the default of 64.
            // At a setting of 32 it is dropped instead.
            ROAD_RAMP_EXTEND_MAX = b
                    .comment("How far (in blocks) a road that is climbing may be LENGTHENED past its\n" +
                             "planned end, looking for ground flat enough to host a side street.\n" +
                             "0 disables it.\n" +
                             "\n" +
                             "A road that rises a block every column is a staircase for its whole\n" +
                             "length, and nothing can face a staircase: a branch road needs three flat\n" +
                             "columns in a row to graft onto and a building needs the same to put its\n" +
                             "door on. So a road that spends its whole length climbing a hillside ends\n" +
                             "at a tip where nothing may be built - a ramp that leads nowhere, which is\n" +
                             "what the village paid for it.\n" +
                             "\n" +
                             "Rather than give up, the ramp CARRIES ON in the same direction, the road\n" +
                             "being simulated column by column exactly as it will be laid, until it\n" +
                             "finds a run of level ground long enough for a junction - and it stops\n" +
                             "there, at the first place that is of any use, not at some fixed distance.\n" +
                             "The branch (and everything hanging off it) moves up to that junction.\n" +
                             "\n" +
                             "Past this distance the slope is a mountain face and the branch is dropped\n" +
                             "as before. Bigger costs a longer road and a longer patrol route on it;\n" +
                             "the extension is never laid beyond the world border.\n" +
                             "Default: 64\n")
                    .defineInRange("rampExtendMax", 64, 0, 256);
            // Range 0 to 4. Following the help text, at 0 the path's last cell stops one block
            // short of the building's near face and leaves a strip of grass. At the default of 1
            // it lands on the face itself.
            ROAD_CONNECTOR_EXTRA_REACH = b
                    .comment("How many blocks FURTHER the path from a road to a building's door runs\n" +
                             "than the strict geometry calls for.\n" +
                             "\n" +
                             "The connector is laid from the edge of the road to one block short of the\n" +
                             "building's near face, so that it never writes into the building's own\n" +
                             "footprint. Read from the ground that block short is a visible strip of\n" +
                             "grass between the path and the doorstep - the path \"not quite arriving\".\n" +
                             "At 1 the last cell lands on the face itself; the builder lays its wall or\n" +
                             "its own doorstep over it afterwards, and cells the structure owns are\n" +
                             "skipped anyway.\n" +
                             "\n" +
                             "0 restores the old gap.\n" +
                             "Default: 1\n")
                    .defineInRange("connectorExtraReach", 1, 0, 4);
            // Plain boolean under "productionSetIntoGround". The list of building kinds in the
            // help text is prose only; nothing here checks which buildings the switch is applied
            // to.
            PRODUCTION_SET_INTO_GROUND = b
                    .comment("Production buildings (lumber camp, mine, sheep pen, wheat farm, cow pen,\n" +
                             "forge, kitchen) are set ONE BLOCK INTO the ground rather than standing on\n" +
                             "it.\n" +
                             "\n" +
                             "Each of them is generated with a walkable dirt apron around its\n" +
                             "perimeter at floor level. Placed at ground level that apron - and the\n" +
                             "floor with it - sits a block above the grass around it, so the whole\n" +
                             "site stands on a low kerb and the path that arrives from the street\n" +
                             "meets it at a step. A block lower the apron is flush with the ground\n" +
                             "outside and the road runs straight onto it.\n" +
                             "\n" +
                             "⚠️ Applies to the buildings this mod generates, not to production\n" +
                             "buildings shipped by a DATAPACK - those state their own placement height\n" +
                             "and it is left alone.\n" +
                             "\n" +
                             "⚠️ Only affects production buildings put up FROM NOW ON; nothing moves\n" +
                             "one that is already standing.\n" +
                             "Default: true\n")
                    .define("productionSetIntoGround", true);
            // Closes the group opened by the push at the start, so anything the caller defines
            // afterwards goes back to the builder's outer level. Building the spec from this
            // builder is left to the caller.
            b.pop();
        }
    }
}
