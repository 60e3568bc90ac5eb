/*
 * Declares the common-side Forge config entries that govern how villages are founded, how factions
 * expand, and how distant tower sites are activated. A ForgeConfigSpec.Builder is handed to
 * buildExpansion, which opens an "expansion" section and registers every key with its help text,
 * default and allowed range, then closes the section. Each registration returns a ConfigValue
 * handle, which is stored in a public field of Common, and the rest of the mod reads a setting by
 * calling get() on that field. Every field stays null until buildExpansion has run on a builder,
 * so nothing may read them before the spec is built.
 */
package com.example.villagerecruits.config;

import com.example.villagerecruits.world.RemoteTowerActivation;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Outer holder whose only member is the nested Common group of settings. All of the state sits in
 * Common instances, not in static fields here.
 */
public class VRConfig {

    /**
     * Groups the handles for one config side. The fields are public and non-final so that
     * buildExpansion can assign them after construction. Each field holds a handle, not a number:
     * the current setting is fetched through get(), so it follows the loaded file rather than
     * being copied once.
     */
    public static class Common {
        /**
         * Filled at the very end of buildExpansion, so despite its place here its key is
         * expansion.villageBiomeBlacklist. Each element is a pattern string in one of the three
         * forms listed in its help text, not necessarily a full biome id.
         */
        public ForgeConfigSpec.ConfigValue<List<? extends String>> VILLAGE_BIOME_BLACKLIST;
        /**
         * Also registered inside the expansion section, as its last key. It defaults to false,
         * unlike most of the boolean switches, which default to true.
         */
        public ForgeConfigSpec.BooleanValue RECRUIT_BLOCK_SPAWNS_TOWER;

        public ForgeConfigSpec.BooleanValue EXPANSION_ENABLED;
        /**
         * Base price in the range 1 to 1,000,000. EXPANSION_COST_GROWTH scales it into the actual
         * price of each later expansion.
         */
        public ForgeConfigSpec.IntValue     EXPANSION_COST;
        /**
         * Multiplier in the range 1.0 to 4.0. With the help text's formula and the defaults, a
         * faction owning three villages pays 3000 * 1.6^2 = 7680 for its fourth. At 1.0 every
         * power is 1, so the price stays at the flat cost.
         */
        public ForgeConfigSpec.DoubleValue  EXPANSION_COST_GROWTH;
        /**
         * Written to the file as minDistanceFromOtherCenters, not under the field's name. Its
         * lower bound is 16, so unlike the natural and manual distances it cannot be set to 0 to
         * switch it off.
         */
        public ForgeConfigSpec.IntValue     EXPANSION_MIN_DISTANCE;
        public ForgeConfigSpec.BooleanValue NATURAL_VILLAGES_ENABLED;
        /**
         * Key name nightFoundingNudge. Code that looks the setting up by key must use that string,
         * not the field name.
         */
        public ForgeConfigSpec.BooleanValue FOUNDING_NUDGE_ENABLED;
        public ForgeConfigSpec.BooleanValue ALLOW_VILLAGES_OVER_WATER;
        public ForgeConfigSpec.BooleanValue RESPECT_WORLD_BORDER;
        /**
         * Key name worldBorderMargin, in blocks, from 0 to 2000. It only has an effect together
         * with RESPECT_WORLD_BORDER, as its help text states.
         */
        public ForgeConfigSpec.IntValue     WORLD_BORDER_VILLAGE_MARGIN;
        public ForgeConfigSpec.BooleanValue SECONDARY_VILLAGES_BUILD;
        public ForgeConfigSpec.BooleanValue AVOID_WORLD_SPAWN_CHUNKS;
        /**
         * Half-side in chunks, so the square spans 2n+1 chunks per side. At the default 9 that is
         * 19 chunks, or 304 blocks. At 17 it is 35 chunks. A value of 0 switches the check off.
         */
        public ForgeConfigSpec.IntValue     WORLD_SPAWN_KEEPOUT_CHUNKS;
        /**
         * Separate from EXPANSION_MIN_DISTANCE and from MANUAL_VILLAGE_MIN_DISTANCE. Each of the
         * three distance rules has its own key, so tuning one leaves the other two unchanged.
         */
        public ForgeConfigSpec.IntValue     NATURAL_VILLAGE_MIN_DISTANCE;
        public ForgeConfigSpec.IntValue     MANUAL_VILLAGE_MIN_DISTANCE;
        /**
         * Chat radius for refused hand-built sites, from 0 to 512 blocks. A value of 0 means no
         * player is told.
         */
        public ForgeConfigSpec.IntValue     MANUAL_VILLAGE_NOTIFY_RADIUS;
        public ForgeConfigSpec.IntValue     EXPANSION_SEARCH_RADIUS;
        /**
         * Measured in server ticks. The default of 12000 divided by 20 ticks per second gives 600
         * s, or 10 minutes. The bounds run from 200 ticks (10 s) to 1,728,000 ticks (24 hours).
         */
        public ForgeConfigSpec.IntValue     EXPANSION_DELAY_TICKS;
        public ForgeConfigSpec.IntValue     EXPANSION_MIN_MEMBERS;
        /**
         * A fraction between 0.0 and 1.0 of the members excluding the leader.
         * EXPANSION_MIN_SETTLERS sets a head-count floor beside it, so a small fraction does not
         * shrink a party below that minimum.
         */
        public ForgeConfigSpec.DoubleValue  EXPANSION_SETTLER_FRACTION;
        public ForgeConfigSpec.IntValue     EXPANSION_MIN_SETTLERS;
        public ForgeConfigSpec.BooleanValue EXPANSION_ABSTRACT_SETTLERS;
        /**
         * Distance at which settlers appear. Per its help text they vanish again at 1.5 times this
         * value, which is 120 blocks at the default 80. The gap between the two thresholds stops a
         * player standing at the edge from toggling the party every pass.
         */
        public ForgeConfigSpec.DoubleValue  EXPANSION_SETTLER_REVEAL_RADIUS;
        public ForgeConfigSpec.BooleanValue EXPANSION_SETTLERS_FROM_GARRISON;
        /**
         * Floor on soldiers left behind, from 0 to 1000. At 0 the whole garrison may be sent as
         * settlers.
         */
        public ForgeConfigSpec.IntValue     EXPANSION_SETTLER_GARRISON_KEEP;
        /**
         * Written as maxCentersPerFaction. A value of 0 means no cap, not "no centers allowed".
         */
        public ForgeConfigSpec.IntValue     EXPANSION_MAX_CENTERS;
        public ForgeConfigSpec.BooleanValue EXPANSION_REQUIRE_SAFE;
        /**
         * Written as maxThreatLevel. Its range reaches -100000, and with threat defined as enemy
         * strength minus own strength, a negative limit such as -50 allows expansion only when the
         * faction is ahead by at least 50.
         */
        public ForgeConfigSpec.DoubleValue  EXPANSION_MAX_THREAT;
        public ForgeConfigSpec.IntValue     EXPANSION_INTERRUPT_NOTIFY_RADIUS;
        /**
         * Built with defineEnum, so the file accepts only names of RemoteTowerActivation.Mode
         * constants. The default is BOOTSTRAP. The key is remoteTowerActivation, not the field
         * name.
         */
        public ForgeConfigSpec.EnumValue<RemoteTowerActivation.Mode> REMOTE_TOWER_MODE;
        /**
         * Radius in chunks around each player. The square it describes holds (2*64+1)^2 = 16,641
         * chunks at the default, which is the total quoted in its help text. 64 chunks * 16 blocks
         * gives the 1024 blocks it mentions.
         */
        public ForgeConfigSpec.IntValue     REMOTE_TOWER_DISCOVERY_RADIUS_CHUNKS;
        /**
         * At most 8 candidate chunks per pass. With one pass per second, that limits discovery to
         * 8 chunk requests per second.
         */
        public ForgeConfigSpec.IntValue     REMOTE_TOWER_DISCOVERY_LOADS_PER_PASS;
        /**
         * Still registered with the range 1 to 16. Per its own help text, the remote placement
         * path does not read it.
         */
        public ForgeConfigSpec.IntValue     REMOTE_TOWER_PLACEMENT_LAYERS_PER_TICK;
        public ForgeConfigSpec.IntValue     REMOTE_TOWER_PLACEMENT_BLOCKS_PER_TICK;
        /**
         * Time budget in microseconds, from 0 to 50000. The upper bound of 50 ms is the length of
         * a whole tick at 20 ticks per second. A value of 0 means no time ceiling.
         */
        public ForgeConfigSpec.IntValue     REMOTE_TOWER_PLACEMENT_BUDGET_MICROS;
        /**
         * Hold time in ticks, from 100 (5 s) to 12000 (10 minutes). The default of 600 ticks is 30
         * seconds.
         */
        public ForgeConfigSpec.IntValue     REMOTE_TOWER_BOOTSTRAP_TICKS;
        /**
         * Foundings per drain pass, from 1 to 20. With one drain per second, the default allows at
         * most 60 foundings per minute.
         */
        public ForgeConfigSpec.IntValue     REMOTE_TOWER_MAX_PER_TICK;
        /**
         * Cap on queued tower chunks, from 1 to 4096. Entries past the cap are dropped, not
         * delayed.
         */
        public ForgeConfigSpec.IntValue     REMOTE_TOWER_QUEUE_LIMIT;

        // Each comment ends with an empty line so the joined text keeps its trailing newline.
        private void buildExpansion(ForgeConfigSpec.Builder b) {
            // Opens the "expansion" section, so every key below gets the prefix expansion. (for
            // example expansion.cost). Renaming a key string makes an existing file's entry
            // unknown to the spec, so that setting falls back to its default.
            b.push("expansion");
            // A boolean key created with define has no range. Only true and false pass validation.
            EXPANSION_ENABLED = b.comment(
                    "Enable the village expansion mechanic.",
                    "When a faction has enough money it will pick one of its",
                    "villages, send some settlers to a far empty spot and, after",
                    "a delay, found a brand new village belonging to that faction.",
                    "")
                    .define("enabled", true);
            // In defineInRange the arguments are key, default, minimum and maximum, and the bounds
            // are inclusive. Values below 1 are rejected, so a free expansion cannot be configured
            // here.
            EXPANSION_COST = b.comment(
                    "Money a faction must spend to found a new village. Paid from the",
                    "SEPARATE expansion war chest (see economy.expansionIncomeFraction),",
                    "not the normal treasury. This is the price of the faction's FIRST",
                    "expansion; every later one is dearer (see costGrowth). Default: 3000",
                    "")
                    .defineInRange("cost", 3000, 1, 1_000_000);
            // Bounded at 4.0. At that setting a faction owning three villages would pay 3000 * 16
            // = 48000 for its fourth.
            EXPANSION_COST_GROWTH = b.comment(
                    "EXPONENTIAL EXPANSION COST: each village a faction already owns",
                    "multiplies the price of the NEXT one.",
                    "",
                    "    price = cost * costGrowth ^ (villages already owned - 1)",
                    "",
                    "At the default 1.6 and cost 3000 a faction pays 3000 for its second",
                    "village, ~7.7k for its fourth, ~31k for its sixth, ~201k for its",
                    "ninth. A flat price meant a faction that could afford one expansion",
                    "could afford them ALL: income scales with the villages you own, so",
                    "expansion paid for more expansion and a successful faction (or a",
                    "fresh rebel one that inherited a working economy) sprawled across the",
                    "map. Every village founded is permanent server load -- chunks to",
                    "force-load, entities, builders, its own AI -- so the runaway case is",
                    "also the laggy one.",
                    "",
                    "1.0 = OFF, the old flat price at every step. Above ~2.0 most factions",
                    "stall at four or five villages. Default: 1.6",
                    "")
                    .defineInRange("costGrowth", 1.6D, 1.0D, 4.0D);
            // The default of 320 is 2 * 120 + 80 blocks. Each defineInRange checks only its own
            // key, so the spec does not enforce the requirement in EXPANSION_SEARCH_RADIUS's help
            // text that the search radius be larger than this.
            EXPANSION_MIN_DISTANCE = b.comment(
                    "Minimum distance (in blocks) the new village must be from every",
                    "other existing village center. Lower = villages can pack closer",
                    "together (easier to find a spot). Default: 320",
                    "",
                    "Where the number comes from: a fully grown village reaches",
                    "CityPlanGenerator.MAX_CITY_RADIUS = 120 blocks from its center, so",
                    "two villages need 240 blocks between centers just to stop their",
                    "plots physically overlapping -- that is edge-to-edge with ZERO gap.",
                    "320 = 2x120 + 80 blocks of breathing room. The old 240 default was",
                    "exactly the touching minimum, and the one before it (120) had the",
                    "two cities building on the same ground.",
                    "",
                    "This also gates NEW settle spots against natural tower spawners",
                    "that have not generated yet, so an expansion can no longer be",
                    "founded next to a village that simply had not woken up.",
                    "")
                    .defineInRange("minDistanceFromOtherCenters", 320, 16, 5000);
            // Runtime switch only. Per its text, turning it off leaves spawners dormant rather
            // than removing them, so switching it back on is enough to undo it.
            NATURAL_VILLAGES_ENABLED = b.comment(
                    "Do naturally generated tower spawners found a village?",
                    "Default: true",
                    "",
                    "Set to false if you want the world's villages to be YOURS: no",
                    "addon village is ever founded by world generation, so the only",
                    "way a village comes into existence is a player building one.",
                    "(A player-founded village outside any claim still mints an AI",
                    "faction -- that is intended and unchanged.)",
                    "",
                    "What is and is not blocked:",
                    "  - naturally generated tower spawners: BLOCKED;",
                    "  - a tower spawner a PLAYER placed by hand: still works;",
                    "  - a tower spawner placed by an AI faction's expansion: still",
                    "    works (an existing faction growing is not world generation);",
                    "  - vanilla villages: untouched, they keep generating.",
                    "",
                    "The spawner is left in the ground, dormant, instead of being",
                    "destroyed: flip this back to true and the villages it would have",
                    "founded come back. Nothing is lost permanently.",
                    "",
                    "IMPORTANT -- pair this with the built-in datapack",
                    "'VR: No Natural Villages'. This option is a RUNTIME veto: the",
                    "world generator has already decided that this site belongs to the",
                    "tower instead of a vanilla village, so vetoing it here leaves the",
                    "site EMPTY (no village of any kind). The datapack removes the",
                    "tower from the village structure set altogether, so every site",
                    "goes back to a real vanilla village -- but it only applies to",
                    "chunks generated after you enable it, which is why this runtime",
                    "option exists as well (it works on an already generated world,",
                    "and can be toggled at any time).",
                    "")
                    .define("naturalVillagesEnabled", true);
            // Defaults to true. The key string written to the file is nightFoundingNudge.
            FOUNDING_NUDGE_ENABLED = b.comment(
                    "May a village founded at NIGHT come into existence without waiting",
                    "for dawn? Default: true",
                    "",
                    "A tower does not create the faction: a villager has to claim the",
                    "recruit table, become a recruit, and THAT spawn is what mints the",
                    "village. Vanilla only lets a villager walk to a reserved job site",
                    "while it is idle, working or playing -- at night (and at dusk) it",
                    "reserves the table and then stands still until morning, and because",
                    "a recruit table accepts a single reservation, nobody else can try",
                    "either.",
                    "",
                    "That is not merely a delay for a village founded far from you: it is",
                    "kept loaded for remoteTowerBootstrapTicks and that hold is never",
                    "renewed, so the whole window can elapse with the villagers standing",
                    "around, leaving a tower with no faction that nothing ever retries.",
                    "",
                    "When true, a tower that is still factionless after a few seconds",
                    "converts ONE nearby adult villager itself -- the same thing the",
                    "villager would have done, same head count, same place. It stands",
                    "down entirely whenever a villager could do it the vanilla way, so",
                    "in daylight it changes nothing, and it spends at most one villager",
                    "per tower.",
                    "",
                    "Set to false to restore the old behaviour: villages founded at night",
                    "wait for morning, and remotely founded ones may not appear at all.",
                    "")
                    .define("nightFoundingNudge", true);
            // The ocean exclusion described in the text does not depend on this key. This switch
            // only decides whether non-ocean water vetoes a site.
            ALLOW_VILLAGES_OVER_WATER = b.comment(
                    "May a tower spawner found its village ON WATER (a lake, a river, a",
                    "pond) instead of being vetoed? Default: true",
                    "",
                    "When true, a spawner whose ground is water is placed at the water",
                    "surface and the tower's foundation fills the water beneath it (the",
                    "same dirt/sand fill every building already gets on a slope), so the",
                    "village floats on a solid platform instead of the site being lost.",
                    "",
                    "TRUE OCEANS are ALWAYS excluded regardless of this setting: an ocean",
                    "is deep and open, so a village there would drop a huge column of fill",
                    "and sit alone at sea. The exclusion is by biome (the vanilla",
                    "#minecraft:is_ocean tag), so only real ocean biomes are blocked --",
                    "lakes and rivers inside a land biome are still allowed.",
                    "",
                    "Set to false to restore the old behaviour: any water below the",
                    "spawner vetoes the village (the spawner is removed and its chunk",
                    "marked done).",
                    "")
                    .define("allowVillagesOverWater", true);
            // Master switch for every border rule. WORLD_BORDER_VILLAGE_MARGIN only has an effect
            // while this is true.
            RESPECT_WORLD_BORDER = b.comment(
                    "Does the addon respect the WORLD BORDER? Default: true",
                    "",
                    "When true, nothing the addon does crosses the border:",
                    "  - no new village is founded outside it (expansion spots, the",
                    "    leader's build-here map command, and natural tower spawners --",
                    "    a vetoed natural spawner is left dormant, so widening the",
                    "    border later lets it found its village after all);",
                    "  - a village claim never includes a chunk that is not fully",
                    "    inside it (the claim just ends at the border);",
                    "  - no block is ever placed outside it: roads and bridges stop at",
                    "    the border, and city plots that would straddle it are not laid",
                    "    out (existing plans drop their still-unbuilt outside plots).",
                    "",
                    "Villages that already exist outside the border are NOT removed --",
                    "they simply stop growing past it.",
                    "",
                    "Set to false to restore the old behaviour (the addon ignored the",
                    "border completely).",
                    "")
                    .define("respectWorldBorder", true);
            // The range starts at 0, and 0 still requires the center block itself to be inside the
            // border.
            WORLD_BORDER_VILLAGE_MARGIN = b.comment(
                    "How much room INSIDE the world border a new village center needs,",
                    "in blocks. Default: 120",
                    "",
                    "A grown village reaches CityPlanGenerator.MAX_CITY_RADIUS = 120",
                    "blocks from its center, so a center closer than that to the border",
                    "would be a village cut in half forever: roads ending in nothing,",
                    "plots that can never be built, half the claim unusable. This",
                    "margin is what a new center must keep from the border.",
                    "",
                    "0 = only the center block itself has to be inside (villages may be",
                    "founded right against the border and will simply build inwards).",
                    "Ignored entirely when respectWorldBorder is false.",
                    "")
                    .defineInRange("worldBorderMargin", 120, 0, 2000);
            // Affects only villages that have a measured tower. Annexed vanilla villages are
            // excluded regardless of this value.
            SECONDARY_VILLAGES_BUILD = b.comment(
                    "Do SECONDARY villages build themselves up, or do they stay road-only?",
                    "Default: true",
                    "",
                    "A faction's capital lays out a city plan and erects buildings on it.",
                    "A village founded by EXPANSION used to get a claim, a tower and the",
                    "starting road cross but never a city plan -- and since the persistent",
                    "village BUILDER is spawned only for a center that has a plan, such a",
                    "village had no builder either and stayed four empty streets forever.",
                    "With this on, a secondary center gets its own plan, sized by its OWN",
                    "beds, and grows like any other village.",
                    "",
                    "Only villages WE founded are affected: the plan is created only where a",
                    "village_recruits tower has been placed and measured. A plain vanilla",
                    "village that a faction merely annexed into its claim is never given a",
                    "plan, so no building is ever erected on top of the houses it already",
                    "has.",
                    "",
                    "Set to false for the old behaviour (only the capital and conquered",
                    "ex-capitals build).",
                    "")
                    .define("secondaryVillagesBuild", true);
            // Paired with WORLD_SPAWN_KEEPOUT_CHUNKS. A village is kept out of the spawn area only
            // while this is true and that size is above 0.
            AVOID_WORLD_SPAWN_CHUNKS = b.comment(
                    "Forbid founding a village inside the chunks vanilla keeps loaded",
                    "around WORLD SPAWN. Default: true",
                    "",
                    "Those chunks never unload, so a village there is ONLINE for ever:",
                    "its economy, builder, squads and merchant tick with nobody near",
                    "them for the whole life of the server, and none of the addon's",
                    "offline/abstract savings can ever apply to it. It is also the one",
                    "place every player passes through, so a faction claiming it takes",
                    "the communal base into its territory -- build protection, roads",
                    "and demolition included.",
                    "",
                    "Applies to every way a village is born: a naturally generated",
                    "tower spawner, a sky island, an AI expansion, and a recruit table",
                    "placed by hand (the player is told in chat why nothing was",
                    "founded). Only the OVERWORLD has spawn chunks, so a modded",
                    "dimension is never affected.",
                    "",
                    "Existing worlds are safe: this only refuses to CREATE a center.",
                    "A village already standing in the spawn chunks keeps working and",
                    "is never dismantled.",
                    "",
                    "NOTE: changing a default only affects config files that do not",
                    "exist yet -- an existing world keeps its written value. Use",
                    "/vrconfig reset politics confirm to go back to defaults.",
                    "")
                    .define("avoidWorldSpawnChunks", true);
            // Capped at 64 chunks, which gives a square of 129 chunks per side around spawn.
            WORLD_SPAWN_KEEPOUT_CHUNKS = b.comment(
                    "Half-side, in CHUNKS, of the square around world spawn where no",
                    "village center may be founded. 0 = disabled. Default: 9",
                    "",
                    "9 is the real reach of the vanilla spawn ticket in 1.20.1: the",
                    "level places a START region ticket of radius 11 on the spawn",
                    "chunk (chunk level 33-11 = 22) and entity ticking is level <= 31,",
                    "so 31-22 = 9 chunks around spawn tick for ever. 1.20.1 has no",
                    "spawnChunkRadius gamerule to read instead.",
                    "",
                    "Raise it if you also want a GROWN village's works kept out: a",
                    "center just outside the square still lays roads and lots up to",
                    "120 blocks (7-8 chunks) into it, so about 17 covers that too.",
                    "")
                    .defineInRange("worldSpawnKeepoutChunks", 9, 0, 64);
            // The lower bound of 0 is the documented way to disable this check. The default of 320
            // matches minDistanceFromOtherCenters but is read from its own key.
            NATURAL_VILLAGE_MIN_DISTANCE = b.comment(
                    "Minimum distance (in blocks) a NATURALLY generated tower spawner",
                    "must keep from an already existing village center before it is",
                    "allowed to build its village. 0 = disabled (old behaviour).",
                    "Default: 320",
                    "",
                    "Why this is separate from minDistanceFromOtherCenters: that one",
                    "decides where the AI CHOOSES to settle and you may want it large,",
                    "while this one decides how much of the naturally generated world",
                    "gets suppressed. Sharing a single value would mean that spacing",
                    "out the AI also deletes natural villages.",
                    "",
                    "A spawner vetoed by this rule removes itself and marks its chunk",
                    "as done, so it never retries. This check runs when the spawner",
                    "activates -- the moment at which every village is registered --",
                    "which is why it also repairs EXISTING worlds: spawners already",
                    "sitting in the ground near a village will now refuse to build.",
                    "")
                    .defineInRange("naturalVillageMinDistance", 320, 0, 5000);
            // The default of 275 sits between 240, where two villages of radius 120 touch, and the
            // 320 used by the natural and expansion rules.
            MANUAL_VILLAGE_MIN_DISTANCE = b.comment(
                    "Minimum distance (in blocks) a village founded BY HAND -- a player",
                    "(or a villager) using a recruit table, which turns that block into a",
                    "new village center -- must keep from an already existing village",
                    "center. Too close and no village is created: the recruits are still",
                    "enlisted into the nearest faction, they simply do not found a",
                    "settlement of their own. 0 = disabled (old behaviour).",
                    "Default: 275",
                    "",
                    "Why a separate key from naturalVillageMinDistance: that one is",
                    "checked when a naturally generated TOWER SPAWNER activates, this one",
                    "when a bare recruit table mints a center -- a path that had no",
                    "distance check at all, so two villages could end up 40 blocks apart.",
                    "A center that sits inside a measured tower is exempt here: it was",
                    "already judged by the tower rules when the tower was placed.",
                    "",
                    "The number comes from CityPlanGenerator.MAX_CITY_RADIUS = 120: a",
                    "grown village is 240 blocks across, so 240 is \"touching with zero",
                    "gap\" and 275 leaves a little breathing room. It is deliberately a",
                    "bit SHORTER than the 320 of the natural/expansion rule: those two",
                    "CHOOSE where to put a village and can afford to be picky, while this",
                    "one REFUSES what a player deliberately tried to build -- at a full",
                    "320 a site the AI itself would have settled could be denied to him.",
                    "")
                    .defineInRange("manualVillageMinDistance", 275, 0, 5000);
            // The bound stops at 512 blocks, well below the interrupt radius's cap of 1000.
            MANUAL_VILLAGE_NOTIFY_RADIUS = b.comment(
                    "Radius (in blocks) around a refused village site within which online",
                    "players are told, in chat, that the new village would be too close to",
                    "an existing one. 0 = never tell anyone. Default: 64",
                    "")
                    .defineInRange("manualVillageNotifyRadius", 64, 0, 512);
            // The range is 100 to 10000 blocks, and the default of 700 is more than twice the
            // default minimum distance of 320.
            EXPANSION_SEARCH_RADIUS = b.comment(
                    "How far (in blocks) from the chosen village the game looks for a",
                    "valid settle spot. Must be larger than minDistance. Default: 700",
                    "")
                    .defineInRange("searchRadius", 700, 100, 10000);
            // The help text's conversion of 12000 ticks to 10 min assumes 20 ticks per second. A
            // server running slower reaches the delay later in real time.
            EXPANSION_DELAY_TICKS = b.comment(
                    "Delay (in ticks) between sending the settlers and the new village",
                    "actually being built. 20 ticks = 1 second. Default: 12000 (10 min)",
                    "")
                    .defineInRange("delayTicks", 12000, 200, 1728000);
            // The lower bound of 2 means at least one member remains besides any leader.
            EXPANSION_MIN_MEMBERS = b.comment(
                    "A village group must have at least this many members before it can",
                    "spare settlers for an expansion. Default: 8",
                    "")
                    .defineInRange("minMembersToExpand", 8, 2, 200);
            // The bounds are 0.0 and 1.0 inclusive, so a value of 1.0 offers every non-leader
            // member.
            EXPANSION_SETTLER_FRACTION = b.comment(
                    "Fraction of a village's members (excluding the leader) that are sent",
                    "out as settlers to found a new village. Default: 0.5 (about half)",
                    "")
                    .defineInRange("settlerFraction", 0.5D, 0.0D, 1.0D);
            // Boolean default true. EXPANSION_SETTLER_REVEAL_RADIUS only matters while this is on.
            EXPANSION_ABSTRACT_SETTLERS = b.comment(
                    "Settlers travel ON PAPER instead of being teleported to the building",
                    "site as real entities.",
                    "",
                    "Expansion used to force-load TWO places for the whole job: the origin,",
                    "because settlers could only be picked from LOADED entities, and the",
                    "building site, because otherwise the men unloaded and the expansion",
                    "stalled. A village expanding on the far side of the world kept both",
                    "areas simulated for minutes, for an event no player could see.",
                    "",
                    "With this on, a settler is a record. He becomes a real recruit only",
                    "while a player is within settlerRevealRadius, and goes back to being a",
                    "record when nobody is near - so you can still walk up to a building",
                    "site, find the settlers and kill them to stop it, and an expansion",
                    "nobody is watching costs nothing to run.",
                    "",
                    "Off = the old behaviour: settlers are always physically present.",
                    "Default: true",
                    "")
                    .define("abstractSettlers", true);
            // Bounded at 16 to 256 blocks. At the maximum, settlers hide again only beyond 384
            // blocks.
            EXPANSION_SETTLER_REVEAL_RADIUS = b.comment(
                    "How close (blocks) a player must be for a building site's settlers to",
                    "appear as real recruits.",
                    "",
                    "They stop being real again at 1.5x this distance, never at the same",
                    "one: with a single threshold a player standing exactly on it would",
                    "spawn and despawn the whole party every pass.",
                    "",
                    "Only meaningful with abstractSettlers on. Default: 80.0",
                    "")
                    .defineInRange("settlerRevealRadius", 80.0D, 16.0D, 256.0D);
            // When this is on, garrison soldiers are used first and drafting civilians is only a
            // fallback. The text notes that without it a village needs 10 kept plus 4 sent, so 14
            // villagers, before it can expand.
            EXPANSION_SETTLERS_FROM_GARRISON = b.comment(
                    "Raise settlers from the village's own GARRISON - the weakest soldiers",
                    "first - instead of drafting new civilians.",
                    "",
                    "This is how expansion has always really worked: the old physical path",
                    "took soldiers out of the village group and never looked at the civilian",
                    "population at all. Turning it off makes a colony cost civilians instead,",
                    "which sounds reasonable and in practice stops expansion dead: a village",
                    "must keep conscriptionKeepVillagers (10) civilians and send minSettlers",
                    "(4), so it needs FOURTEEN villagers before it can found anything, and",
                    "real villages sit well below that.",
                    "",
                    "Drafting still happens as a FALLBACK whenever the garrison cannot spare",
                    "enough men, so a village with soldiers to spare sends them and one",
                    "without still expands if it has the people.",
                    "",
                    "Weakest-first is measured by assessment/MusterRoll, which weighs a",
                    "soldier from his stored record - armour, health, weapon, elite - so an",
                    "offline village ranks its men exactly as a loaded one does.",
                    "Default: true",
                    "")
                    .define("settlersFromGarrison", true);
            // Registered before EXPANSION_MIN_SETTLERS even though its field is declared after it.
            // The order of the define calls, not the order of the field declarations, decides the
            // order of the keys.
            EXPANSION_SETTLER_GARRISON_KEEP = b.comment(
                    "How many soldiers a village keeps for itself when raising settlers from",
                    "its garrison. It will never send men below this number.",
                    "",
                    "Founding a colony must not be a way to disarm yourself: without a floor",
                    "a village would happily march its whole defence off to a building site",
                    "and then be taken by the first raiding party that arrived.",
                    "Default: 4",
                    "")
                    .defineInRange("settlerGarrisonKeep", 4, 0, 1000);
            // The minimum is 1, so an expansion always sends at least one settler whatever the
            // fraction. The default of 4 is the same number as the default garrison keep.
            EXPANSION_MIN_SETTLERS = b.comment(
                    "Minimum number of (loaded) settlers actually sent to found a new",
                    "village, regardless of settlerFraction. Default: 4",
                    "")
                    .defineInRange("minSettlers", 4, 1, 200);
            // Checked only against expansion, per its text. A value of 0 is read as no limit.
            EXPANSION_MAX_CENTERS = b.comment(
                    "Maximum number of village centers a single faction may own (via",
                    "expansion). 0 = unlimited. Default: 0",
                    "")
                    .defineInRange("maxCentersPerFaction", 0, 0, 1000);
            // EXPANSION_MAX_THREAT is consulted only while this is true.
            EXPANSION_REQUIRE_SAFE = b.comment(
                    "Only expand when the faction is not under net military threat.",
                    "Prevents factions from founding new villages while losing wars.",
                    "Default: true",
                    "")
                    .define("requireSafe", true);
            // The default of 0.0 means expansion is allowed only when own strength is at least
            // equal to the nearby enemy strength.
            EXPANSION_MAX_THREAT = b.comment(
                    "Max allowed threat level to still expand when requireSafe is on.",
                    "threat = nearby enemy strength - own strength. 0 = expand only when",
                    "not outmatched nearby. Higher = bolder. Default: 0",
                    "")
                    .defineInRange("maxThreatLevel", 0.0D, -100000.0D, 100000.0D);
            // Warning radius, from 0 to 1000 blocks. Per its text the same value also selects who
            // is told when a build fails.
            EXPANSION_INTERRUPT_NOTIFY_RADIUS = b.comment(
                    "While a faction is building a new village, players within this many",
                    "blocks of the construction site are warned (which faction, where, and",
                    "how much time is left) so they can rush in and kill the settlers to",
                    "stop it. Set the same radius decides who is told when a build fails.",
                    "Default: 100",
                    "")
                    .defineInRange("interruptNotifyRadius", 100, 0, 1000);
            // The second argument is the default constant. Its enum type also fixes which names
            // are accepted when the file is read back.
            REMOTE_TOWER_MODE = b.comment(
                    "Should naturally generated villages be founded OUTSIDE your",
                    "simulation and render distance? Default: BOOTSTRAP",
                    "",
                    "The tower spawner block runs on a block-entity ticker, and block",
                    "entities only tick inside the SIMULATION distance. Chunks between",
                    "simulation and render distance (e.g. sim 15, render 32) are fully",
                    "loaded but never ticked, so the spawner sits there dormant and the",
                    "village only appears once you walk close to it. The separate",
                    "remoteTowerDiscoveryRadiusChunks option can also discover tower",
                    "sites beyond render distance without loading the intervening chunks.",
                    "",
                    "  OFF            = old behaviour. Villages are founded only inside",
                    "                   the simulation distance.",
                    "  STRUCTURE_ONLY = the tower is BUILT as soon as the chunk loads,",
                    "                   but nothing else happens. Cheapest option, and",
                    "                   it pre-generates the skyline -- but note it does",
                    "                   NOT give you a village: the faction, center,",
                    "                   claim and name are all created by a recruit",
                    "                   SPAWNING near the tower, which needs ticking.",
                    "                   You get an empty building until you visit.",
                    "  BOOTSTRAP      = the tower is built and then kept loaded for",
                    "                   remoteTowerBootstrapTicks, so villagers spawn,",
                    "                   the faction is minted and the population ledger",
                    "                   is seeded. The village then drops offline and",
                    "                   keeps growing through the normal offline model.",
                    "",
                    "BOOTSTRAP is the only mode that actually populates your world with",
                    "factions you have never visited. It is also the only one that costs",
                    "server time: each founding briefly force-loads a 128-block bubble.",
                    "If your server starts to lag while exploring, lower",
                    "remoteTowerMaxPerTick first, then switch to STRUCTURE_ONLY or OFF.",
                    "")
                    .defineEnum("remoteTowerActivation", RemoteTowerActivation.Mode.BOOTSTRAP);
            // At 0, the discovery of candidates beyond render distance stops, while chunks that
            // are already loaded are still handled by the mode above.
            REMOTE_TOWER_DISCOVERY_RADIUS_CHUNKS = b.comment(
                    "Radius, in chunks around every player, in which deterministic",
                    "natural tower sites are discovered even beyond render distance.",
                    "Default: 64 chunks (1024 blocks)",
                    "",
                    "This does NOT load the whole square. At the default village",
                    "spacing, a 64-chunk radius contains roughly 16 candidate chunks",
                    "out of 16,641 total chunks. Only those candidates are briefly",
                    "loaded and inspected for the actual tower-spawner block.",
                    "",
                    "0 disables proactive loading beyond render distance; already",
                    "loaded chunks are still handled by remoteTowerActivation.",
                    "Lower this if distant terrain generation is too expensive.",
                    "")
                    .defineInRange("remoteTowerDiscoveryRadiusChunks", 64, 0, 256);
            // The minimum of 1 means at least one candidate is requested per pass while discovery
            // is enabled.
            REMOTE_TOWER_DISCOVERY_LOADS_PER_PASS = b.comment(
                    "Maximum candidate tower chunks requested each remote-tower pass.",
                    "The pass runs once per second. Default: 1",
                    "",
                    "Candidate loading may generate new terrain, so keeping this at 1",
                    "spreads the work out instead of generating every possible tower",
                    "site in the same tick. This is separate from",
                    "remoteTowerMaxPerTick, which limits actual village founding.",
                    "")
                    .defineInRange("remoteTowerDiscoveryLoadsPerPass", 1, 1, 8);
            // Kept as a ranged key with its old bounds, so existing files that contain it still
            // validate.
            REMOTE_TOWER_PLACEMENT_LAYERS_PER_TICK = b.comment(
                    "Legacy compatibility key. Remote towers are now streamed by block rather",
                    "than by horizontal template layer, because vanilla rescans the entire",
                    "template for every layer and one layer could still freeze a tick. Ignored.",
                    "")
                    .defineInRange("remoteTowerPlacementLayersPerTick", 1, 1, 16);
            // Bounded from 8 to 4096 blocks per tick. Per its text, the time budget below can end
            // a tick's streaming before this count is reached.
            REMOTE_TOWER_PLACEMENT_BLOCKS_PER_TICK = b.comment(
                    "BOOTSTRAP/STRUCTURE_ONLY remote discovery: maximum tower blocks written",
                    "per server tick. The template palette is selected once and each block is",
                    "visited once, so this is a real spike bound rather than a layer cadence.",
                    "",
                    "Raise it to finish remote towers sooner; lower it if block updates still",
                    "cause visible stutter. A deliberately player-placed tower remains atomic.",
                    "Default: 128",
                    "")
                    .defineInRange("remoteTowerPlacementBlocksPerTick", 128, 8, 4096);
            // Per its text, at least one block is always written per tick, so even a very small
            // budget still makes progress.
            REMOTE_TOWER_PLACEMENT_BUDGET_MICROS = b.comment(
                    "Wall-clock ceiling in MICROSECONDS (1000 = 1 ms) for one tick of remote",
                    "tower block streaming. Checked between blocks, with at least one block",
                    "always written so an unusually expensive block slows rather than stalls.",
                    "",
                    "RAISE it to finish towers sooner on a machine with headroom. LOWER it if",
                    "exploring new land makes the world stutter. Set to 0 to remove the",
                    "ceiling entirely (the behaviour of every build before this one).",
                    "Default: 1500 (1.5 ms)",
                    "")
                    .defineInRange("remoteTowerPlacementBudgetMicros", 1500, 0, 50000);
            // The minimum of 100 ticks is 5 seconds. Per its text, the hold is taken once, so
            // raising this lengthens each founding's load time but never renews it.
            REMOTE_TOWER_BOOTSTRAP_TICKS = b.comment(
                    "BOOTSTRAP mode only: how long (in ticks) a freshly founded remote",
                    "village is kept loaded so it can actually come into existence.",
                    "20 ticks = 1 second. Default: 600 (30 seconds)",
                    "",
                    "It must cover the whole chain villager spawn -> faction minted ->",
                    "claim created -> population ledger seeded. Too short and you get a",
                    "tower with no faction, which nothing will ever retry. Longer is",
                    "safer but every extra second is a force-loaded chunk bubble.",
                    "",
                    "This hold is taken ONCE and never renewed, so it always expires and",
                    "the village always goes offline afterwards.",
                    "")
                    .defineInRange("remoteTowerBootstrapTicks", 600, 100, 12000);
            // Distinct from REMOTE_TOWER_DISCOVERY_LOADS_PER_PASS: that key limits chunk requests,
            // this one limits actual foundings.
            REMOTE_TOWER_MAX_PER_TICK = b.comment(
                    "How many remote villages may be founded per drain pass (the queue is",
                    "drained once per second). Default: 1",
                    "",
                    "This is the main lag dial for the feature. Flying over unexplored",
                    "terrain can queue up many tower chunks at once; without a cap they",
                    "would all place their structure and take their chunk bubble in the",
                    "same tick. Founding them one at a time spreads the cost out and",
                    "nothing is lost -- the queue just drains a little more slowly.",
                    "")
                    .defineInRange("remoteTowerMaxPerTick", 1, 1, 20);
            // Queue bound, from 1 to 4096. Per its text, a dropped chunk is queued again the next
            // time it loads.
            REMOTE_TOWER_QUEUE_LIMIT = b.comment(
                    "Maximum number of tower chunks waiting to be founded. Beyond this,",
                    "newly loaded tower chunks are ignored. Default: 64",
                    "",
                    "A safety valve, not a tuning knob: it only matters if the offline",
                    "action throttle stays saturated while you keep exploring. Dropping a",
                    "queued chunk is harmless -- it will be picked up again the next time",
                    "that chunk loads.",
                    "")
                    .defineInRange("remoteTowerQueueLimit", 64, 1, 4096);
            // defineList takes the key, a default list and a per-element check. The check accepts
            // only strings, so a number or table inside the TOML list fails validation. The
            // List.of default is an immutable list of four pattern entries.
            VILLAGE_BIOME_BLACKLIST = b.comment(
                    "Biomes in which a village CENTRE may not be founded.",
                    "",
                    "Ice above all: an ice sheet is not ground - the \"surface\" is a slab",
                    "floating on open water, and everything the village then builds sits on",
                    "it. Matched by biome id, because there is no vanilla tag meaning \"icy\"",
                    "and a tag invented here would not cover a modded biome anyway.",
                    "",
                    "Three forms are accepted:",
                    "  \"minecraft:ice_spikes\"  exact id",
                    "  \"somemod:*\"             every biome of that mod",
                    "  \"frozen\"                any id CONTAINING that word, so one entry",
                    "                          covers frozen_ocean, deep_frozen_ocean and",
                    "                          frozen_river",
                    "",
                    "Only the CENTRE is checked - a village on solid ground may still run a",
                    "road out over ice. Empty the list to allow villages anywhere.",
                    "")
                    .defineList("villageBiomeBlacklist",
                            List.of("frozen", "ice_spikes", "snowy_slopes", "jagged_peaks"),
                            o -> o instanceof String);
            // Last key of the section, and it defaults to false. Per its text it never fires where
            // a tower already stands.
            RECRUIT_BLOCK_SPAWNS_TOWER = b.comment(
                    "A village founded by hand - a player puts down a recruit table, a",
                    "villager uses it, a recruit spawns and the place becomes a village -",
                    "also raises the centre TOWER, the way a village from worldgen or from",
                    "expansion already does. Without it such a village gets roads, a claim",
                    "and a name, and stands on an empty field.",
                    "",
                    "OFF by default on purpose: a 48-block tower appearing around a block",
                    "somebody just placed is a large and irreversible surprise, and plenty of",
                    "players put a recruit table down meaning to build their own base around",
                    "it. Turn it on if you want hand-founded villages to look like the",
                    "others.",
                    "",
                    "The shipped tower carries its own recruit table, so the block being",
                    "replaced comes back inside the building. Never fires where a tower",
                    "already stands. Default: false",
                    "")
                    .define("recruitBlockSpawnsTower", false);
            // Closes the section opened by push("expansion"). Without this call, any key the
            // caller defines afterwards would also be nested under expansion.
            b.pop();
        }
    }
}
