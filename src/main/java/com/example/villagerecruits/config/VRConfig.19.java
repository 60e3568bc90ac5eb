/*
 * Declares the mod's common settings as ForgeConfigSpec value handles in two sections, "rewards"
 * and "intel". Each builder method opens its section with push and defines every entry with a key,
 * a default and, for numbers, an inclusive range. It stores each returned handle in the matching
 * field and closes the section with pop. The fields stay null until those builder methods have
 * run. A handle only yields the file's value once the spec built from that builder is loaded, so
 * readers should call get() on the field each time instead of copying the value early.
 */
package com.example.villagerecruits.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Mod-tunable values.
 */
public class VRConfig {

    /**
     * The handles are instance fields, not statics, so readers must reach them through the one
     * Common instance whose builder methods ran; a second instance built on another builder would
     * hold its own, separate handles.
     */
    public static class Common {

        /**
         * Intelligence-gathering handles, all assigned in buildIntel; the numeric ones carry
         * ranges that the spec checks when the file is read, and a value outside them is treated
         * as invalid.
         */
        public ForgeConfigSpec.BooleanValue INTEL_ENABLED;
        public ForgeConfigSpec.BooleanValue INTEL_PLAYER_FACTIONS_SCOUT;
        public ForgeConfigSpec.BooleanValue INTEL_CONTRACTOR_DETECTION;
        /**
         * The detection radius, scout range, spawn distance and arrive radius are all in blocks,
         * while every field ending in TICKS is in game ticks at 20 per second, so 1200 ticks is
         * one minute.
         */
        public ForgeConfigSpec.IntValue    INTEL_DETECTION_RADIUS;
        public ForgeConfigSpec.IntValue    INTEL_SCOUT_MAX_RANGE;
        public ForgeConfigSpec.IntValue    INTEL_SPAWN_DISTANCE;
        public ForgeConfigSpec.IntValue    INTEL_ARRIVE_RADIUS;
        /**
         * These two are independent units: SCOUT_SPEED is a multiplier on movement speed,
         * TRAVEL_BLOCKS_PER_SECOND an assumed rate in blocks per second, and changing one does not
         * change the other.
         */
        public ForgeConfigSpec.DoubleValue INTEL_SCOUT_SPEED;
        public ForgeConfigSpec.DoubleValue INTEL_TRAVEL_BLOCKS_PER_SECOND;
        public ForgeConfigSpec.IntValue    INTEL_MISSION_TIMEOUT_TICKS;
        public ForgeConfigSpec.IntValue    INTEL_RETRY_COOLDOWN_TICKS;
        public ForgeConfigSpec.IntValue    INTEL_MAX_MISSIONS_PER_FACTION;
        public ForgeConfigSpec.IntValue    INTEL_EXPIRY_TICKS;
        public ForgeConfigSpec.BooleanValue INTEL_REVEALS_CLAIMS;
        public ForgeConfigSpec.IntValue    INTEL_ORDER_COOLDOWN_TICKS;
        public ForgeConfigSpec.IntValue    INTEL_ORDER_SEARCH_RADIUS;
        public ForgeConfigSpec.BooleanValue INTEL_DESPAWN_PARTY;

        /**
         * Reward handles, assigned in buildRewards inside the "rewards" section, so their file
         * keys are rewards.assaultRewardEnabled and rewards.assaultRewardPerDefender.
         */
        public ForgeConfigSpec.BooleanValue ASSAULT_REWARD_ENABLED;
        public ForgeConfigSpec.IntValue ASSAULT_REWARD_PER_DEFENDER;

        /**
         * push is relative to whatever section is already open on the builder, so this must run
         * while no other section is open, or its entries would nest under that section.
         */
        private void buildRewards(ForgeConfigSpec.Builder b) {
            // Every define up to the matching pop is placed under "rewards"; the pop at the end is
            // what returns later definitions to the outer level.
            b.push("rewards");
            // define returns the handle stored here, and its default true is what the entry holds
            // when the key is absent from the file.
            ASSAULT_REWARD_ENABLED = b
                    .comment("When true, real players who JOINED an assault ([JOIN] invite) and whose",
                             "side WINS (the target village is conquered) are paid emeralds. A failed",
                             "attack pays nothing. Default: true",
                             "")
                    .define("assaultRewardEnabled", true);
            // The range 0 to 64 bounds the per-defender rate, not the total: 0 is valid and pays
            // nothing while the toggle stays on, and by the description an assault that began
            // against 10 defenders at the maximum 64 would come to 640 emeralds per joined player.
            ASSAULT_REWARD_PER_DEFENDER = b
                    .comment("Emeralds paid to each joined player per defender that was present at the",
                             "START of the attack, on a winning assault. Default: 1",
                             "")
                    .defineInRange("assaultRewardPerDefender", 1, 0, 64);
            // Without this pop, a later buildIntel on the same builder would produce keys such as
            // rewards.intel.enabled.
            b.pop();
        }

        /**
         * Follows the same push, define, pop pattern as buildRewards; any intel field read before
         * this has run is still null.
         */
        private void buildIntel(ForgeConfigSpec.Builder b) {
            b.push("intel");
            // The key "enabled" is only unique because of the section, so the file entry is
            // intel.enabled. Changing a key string changes the file entry, and a value saved under
            // the old key is no longer read into the field.
            INTEL_ENABLED = b
                    .comment("INTELLIGENCE GATHERING: a faction must FIND a village before it can",
                             "attack it.",
                             "Without this, an AI faction reads a neighbour's exact garrison strength",
                             "the moment they become enemies, from any distance - it always knows",
                             "where everyone lives. With it, a faction that notices a stranger sends",
                             "a scouting party (a Scout plus one melee, one bowman and two",
                             "crossbowmen) which is placed well away from the target and walks in.",
                             "Only when the scout arrives can sieges and attacks against that village",
                             "begin.",
                             "A faction goes looking when it SEES a reason to: enemy soldiers near",
                             "its land, or a factionless mercenary carrying a contract from a village",
                             "it has never heard of. It also goes looking when it wants to attack",
                             "somewhere it does not know - otherwise a war with a neighbour it never",
                             "bumped into would never become a battle.",
                             "ONLY the AI is gated. A player commanding his own troops from the map,",
                             "or forcing an attack by command, is never blocked: the base Recruits",
                             "mod already lets a player reveal the map himself. What is gated is a",
                             "village choosing its own target - an AI village, or a player's village",
                             "running under standing auto-attack orders.",
                             "NOTE for existing worlds: nobody has scouted anything yet, so AI",
                             "attacks will pause until scouts have been out. That is the feature",
                             "working. Set this to false to restore the old behaviour exactly.",
                             "Default: true",
                             "")
                    .define("enabled", true);
            // A plain boolean with no link to INTEL_ENABLED in the spec; each toggle is read on
            // its own.
            INTEL_PLAYER_FACTIONS_SCOUT = b
                    .comment("Player factions send scouting parties of their own.",
                             "Worth having even if you never use auto-attack orders: the reports go",
                             "to the faction leader in chat and the knowledge shows up in /vrintel,",
                             "so it is how a player faction learns what is around it.",
                             "Set to false and a player faction never spawns a party (and, if it uses",
                             "auto-attack orders, never attacks anything it has not been told about).",
                             "That includes a party the LEADER orders by hand from the world map, so",
                             "turning this off takes the Send scouts command away too - it is one",
                             "statement about player factions and scouting, not two.",
                             "Default: true",
                             "")
                    .define("playerFactionsScout", true);
            INTEL_CONTRACTOR_DETECTION = b
                    .comment("A factionless player carrying a CONTRACT from an unknown village makes",
                             "that village worth investigating.",
                             "This is the contract board feeding the war machine: taking work from a",
                             "village and then walking through its neighbour's land is how that",
                             "neighbour finds out the place exists. Set to false to keep contracts",
                             "out of intelligence entirely. Default: true",
                             "")
                    .define("contractorDetection", true);
            // Accepts 16 to 512 blocks, default 96, measured around each of the faction's own
            // village centres.
            INTEL_DETECTION_RADIUS = b
                    .comment("Blocks around one of its own village centres within which a faction",
                             "notices enemy soldiers or mercenaries. Only ONLINE villages notice",
                             "anything - a village nobody is near is not watching its borders.",
                             "Default: 96",
                             "")
                    .defineInRange("detectionRadius", 96, 16, 512);
            // Nothing in the spec ties this to scoutSpawnDistance below, so a spawn distance of
            // 2000 is accepted even with a maximum range of 32.
            INTEL_SCOUT_MAX_RANGE = b
                    .comment("Furthest a scouting party will be sent, measured from the observer's",
                             "nearest village to the target. Defaults to the same 700 as attack.radius",
                             "so anything reachable by an army is reachable by a scout - a shorter",
                             "range here would leave villages permanently unattackable.",
                             "Default: 700",
                             "")
                    .defineInRange("scoutMaxRange", 700, 32, 4000);
            // Worked default: a target 500 blocks from home gets a party placed 200 blocks out,
            // 300 from home; for a target only 150 blocks from home, home is already closer than
            // 200, so by the description the party starts there.
            INTEL_SPAWN_DISTANCE = b
                    .comment("How far from the TARGET the party is placed before it starts walking.",
                             "The party is put on the line back towards its own village, so it",
                             "approaches from the right side.",
                             "Not zero, or scouting would be a formality; not the whole way from",
                             "home, because the party would then be out of simulation range for the",
                             "entire march and any terrain trap would swallow it. If the observer's",
                             "own village is already closer than this, the party simply starts at",
                             "home. Default: 200",
                             "")
                    .defineInRange("scoutSpawnDistance", 200, 16, 2000);
            // The spec does not stop this radius, which goes up to 200, from exceeding
            // scoutSpawnDistance, which goes down to 16, for example 100 against 50.
            INTEL_ARRIVE_RADIUS = b
                    .comment("How close the scout must get to the village centre to have found it.",
                             "Generous on purpose: the last stretch is usually through the target's",
                             "own patrols, and demanding the scout stand on the town square would",
                             "mean almost every mission ends in a fight it cannot win. Default: 40",
                             "")
                    .defineInRange("arriveRadius", 40, 4, 200);
            // A double range from 0.1 to 2.0 inclusive; 1.0 is normal speed, so the default 0.75
            // is three quarters of it.
            INTEL_SCOUT_SPEED = b
                    .comment("Movement speed multiplier while marching. Below 1.0 so a party is",
                             "visibly travelling rather than sprinting across the map, and so a",
                             "defender has time to intercept it. Default: 0.75",
                             "")
                    .defineInRange("scoutSpeed", 0.75, 0.1, 2.0);
            // Worked example: 200 blocks at the default 2.0 blocks per second is 100 seconds, or
            // 2000 ticks of assumed travel.
            INTEL_TRAVEL_BLOCKS_PER_SECOND = b
                    .comment("Assumed travel rate, used ONLY to decide when a party that is out of",
                             "simulation range has arrived.",
                             "A scouting march is mostly spent in unloaded chunks, where there is no",
                             "entity to measure; force-loading a corridor across the map for a",
                             "reconnaissance walk would cost more than the battle it is scouting for.",
                             "Raise it to make offline scouting finish sooner. Default: 2.0",
                             "")
                    .defineInRange("travelBlocksPerSecond", 2.0, 0.1, 20.0);
            // Continuing that example, twice 2000 is 4000 ticks, below the 12000 default, so this
            // floor governs; a 700-block walk at 1.0 block per second is 700 seconds, or 14000
            // ticks, and doubled to 28000 it exceeds the floor. The minimum 600 is 30 seconds.
            INTEL_MISSION_TIMEOUT_TICKS = b
                    .comment("Ticks after which a scouting party is given up on, even if nothing",
                             "visibly went wrong. Acts as a floor: a mission is always allowed at",
                             "least twice its estimated travel time. Default: 12000 (10 minutes)",
                             "")
                    .defineInRange("missionTimeoutTicks", 12000, 600, 720000);
            // Minimum 200 ticks is 10 seconds and the maximum 720000 is 10 hours, so this cooldown
            // can never be switched off.
            INTEL_RETRY_COOLDOWN_TICKS = b
                    .comment("Ticks before a faction will send another party at a village whose last",
                             "mission failed. Stops a faction feeding parties one after another into",
                             "a village that kills them. Default: 6000 (5 minutes)",
                             "")
                    .defineInRange("retryCooldownTicks", 6000, 200, 720000);
            // Range 1 to 8, so at five entities a party, one faction can have 5 to 40 scouting
            // entities out at once.
            INTEL_MAX_MISSIONS_PER_FACTION = b
                    .comment("How many scouting parties one faction may have in the field at once.",
                             "Each party is five entities, so this is the real cost control.",
                             "Default: 1",
                             "")
                    .defineInRange("maxMissionsPerFaction", 1, 1, 8);
            // The file key despawnPartyOnReport differs from the field name, so search by key when
            // matching file entries to fields.
            INTEL_DESPAWN_PARTY = b
                    .comment("Remove the party once it has reported (or failed).",
                             "They are despawned rather than walked home: a party left outside an",
                             "enemy village would be engaged immediately and would need retreat AI, a",
                             "route home and a second arrival to resolve - all to deliver a report",
                             "already delivered. Set to false and the survivors are left standing",
                             "where they finished, which will litter scouted villages with abandoned",
                             "soldiers. Default: true",
                             "")
                    .define("despawnPartyOnReport", true);
            // 0 is a sentinel for never expiring rather than an instant expiry; the minimum of 0
            // rules out negatives, and the maximum of 100,000,000 ticks is about 58 days.
            INTEL_EXPIRY_TICKS = b
                    .comment("Ticks after which knowledge of a village goes stale and it must be",
                             "scouted again. 0 = knowledge never expires.",
                             "This is the knob that turns the fog back on behind you. Left at 0 the",
                             "map is learned once and stays learned, which is the gentler default for",
                             "a long-running server; set it (say 720000 = 10 hours) and a faction has",
                             "to keep looking at a neighbour it means to attack.",
                             "Default: 0",
                             "")
                    .defineInRange("intelExpiryTicks", 0, 0, 100_000_000);
            // By its description this only matters when INTEL_ENABLED is on and the base fog of
            // war is active; the spec itself does not link the two toggles.
            INTEL_REVEALS_CLAIMS = b
                    .comment("A village your faction has SCOUTED stops being hidden by the base mod's",
                             "fog of war: its claim is outlined, filled, named and can be clicked on",
                             "the world map, instead of showing as an unexplored blank.",
                             "",
                             "The TERRAIN under it stays black, and that is not a limitation that can",
                             "be lifted: the base mod decides a chunk is explored by asking whether",
                             "your own client has drawn map pixels for it, which only happens by",
                             "being there. A scout reports a settlement, not a survey of the",
                             "countryside - so you learn that the village exists, who owns it and",
                             "where its borders run, and the ground around it stays unknown until",
                             "somebody walks it.",
                             "",
                             "Does nothing when the base mod's fog of war is off (everything is",
                             "visible already) or when intelligence gathering is off above.",
                             "Default: true",
                             "")
                    .define("intelRevealsClaims", true);
            // Unlike retryCooldownTicks, whose minimum is 200, this one accepts 0, which removes
            // the wait between ordered missions. The default 2400 ticks is two minutes at 20 ticks
            // per second.
            INTEL_ORDER_COOLDOWN_TICKS = b
                    .comment("How long one of YOUR villages must wait between scouting missions you",
                             "order by hand from the world map.",
                             "",
                             "It is the only limit on ordered reconnaissance - the mission itself",
                             "costs nothing and takes nobody out of the garrison, exactly like an AI",
                             "one, so without a cooldown a leader could carpet the map with parties",
                             "and learn the whole world in a minute. Ordering from a DIFFERENT",
                             "village is not blocked by this, so a large faction genuinely does scout",
                             "faster than a small one.",
                             "Default: 2400 (two minutes)",
                             "")
                    .defineInRange("orderCooldownTicks", 2400, 0, 720_000);
            // Measured in blocks from the clicked point, from 16 to 1024, default 128.
            INTEL_ORDER_SEARCH_RADIUS = b
                    .comment("How far from the point you click on the map a scouting order will look",
                             "for a village to investigate.",
                             "",
                             "You order a scout by clicking a PLACE, not a marker, so that you can",
                             "send one into land you have never seen - which is the entire point of",
                             "scouting. This is how close that click has to be to the village you are",
                             "hoping is there. Too small and aiming at an unexplored region is",
                             "guesswork; too large and one click at the edge of the map finds",
                             "something a long way from where you pointed.",
                             "Default: 128",
                             "")
                    .defineInRange("orderSearchRadius", 128, 16, 1024);
            // Closes "intel", returning the builder to the level it had before buildIntel, so
            // further sections or the final build see the original nesting.
            b.pop();
        }
    }

}
