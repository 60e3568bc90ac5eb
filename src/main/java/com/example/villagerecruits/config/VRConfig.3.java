/*
 * Declares the sky section of a Forge common config. The nested Common class holds one public
 * handle per setting, and its private buildSky method fills every handle by calling define,
 * defineInRange or defineList on a ForgeConfigSpec.Builder, one call after another. The calls
 * depend on their order: push("sky") opens the table, each b.comment(...) attaches to the define
 * that follows it, and b.pop() closes the table at the end. The handles are null until buildSky
 * has run, and their get() yields a value only once Forge has built the spec and loaded the file.
 * Readers go through these fields and never parse the file themselves.
 */
package com.example.villagerecruits.config;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Outer holder for the nested Common settings. Nothing at this level reads or caches a value;
 * every lookup goes through a Common instance's handles.
 */
public class VRConfig {

    /**
     * Static nested, so a Common can be created without a VRConfig instance. Its fields are public
     * and non-final because buildSky assigns them after construction. Swapping a handle for a new
     * one later would leave readers holding a value that no longer belongs to the spec Forge loads
     * and saves.
     */
    public static class Common {
        /**
         * The Java field names exist only in code. What Forge writes and reads is the key string
         * passed to define under the sky table, so this field is the file line sky.enabled. A
         * field can be renamed freely. Renaming a key string makes Forge ignore the old line in an
         * existing file and write the new key at its default.
         */
        public ForgeConfigSpec.BooleanValue SKY_VILLAGES_ENABLED;
        /**
         * Filled by the defineInRange call for minVillageDistance. IntValue.get() returns an int
         * already inside 0..5000, so readers need no range check of their own.
         */
        public ForgeConfigSpec.IntValue SKY_MIN_VILLAGE_DISTANCE;
        /**
         * minY and maxY share the range -64..320, the vanilla overworld limits. Their defaults,
         * 170 and 240, are exactly the worldgen band quoted in the minY text, so at the defaults
         * they narrow nothing.
         */
        public ForgeConfigSpec.IntValue SKY_MIN_Y;
        public ForgeConfigSpec.IntValue SKY_MAX_Y;
        /**
         * islandRadius, islandDepth and groundClearance work together when an island is placed.
         * Radius gives the footprint, and depth plus clearance give how far above the terrain the
         * surface must sit.
         */
        public ForgeConfigSpec.IntValue SKY_ISLAND_RADIUS;
        public ForgeConfigSpec.IntValue SKY_ISLAND_DEPTH;
        public ForgeConfigSpec.IntValue SKY_GROUND_CLEARANCE;
        public ForgeConfigSpec.IntValue SKY_GROUND_SETTLEMENTS_MAX;
        /**
         * aircraftMax is the shed's overall total. The civilian and military caps below are
         * checked inside it, so whichever of the caps is reached first is the one that stops a
         * build.
         */
        public ForgeConfigSpec.IntValue SKY_AIRCRAFT_MAX;
        /**
         * Worked example at the defaults: civilian 8 plus military 4 is 12, but the shed holds 10.
         * A village already holding 8 civilian craft can therefore add only 2 military ones.
         */
        public ForgeConfigSpec.IntValue SKY_CIVILIAN_AIRCRAFT_MAX;
        public ForgeConfigSpec.IntValue SKY_MILITARY_AIRCRAFT_MAX;
        public ForgeConfigSpec.IntValue SKY_TANK_MAX;
        /**
         * Bomber 2 plus interceptor 2 equals the default military cap of 4, so at the defaults the
         * two per-type caps are reached together with the military one.
         */
        public ForgeConfigSpec.IntValue SKY_BOMBER_MAX;
        public ForgeConfigSpec.IntValue SKY_INTERCEPTOR_MAX;
        /**
         * playerFactionsAutoBuild and armedAircraft are separate switches. Auto-building picks the
         * cargo airship first, and armedAircraft separately decides whether any military airframe
         * may be built or deployed at all.
         */
        public ForgeConfigSpec.BooleanValue SKY_PLAYER_AUTO_BUILD;
        public ForgeConfigSpec.BooleanValue SKY_ARMED_AIRCRAFT;
        /**
         * The air-wing group sets how combat aircraft join a field battle: how many per side,
         * spawn height, mission length, search radius, launch speed and terrain floor. None of it
         * applies while armedAircraft is false, because no armed airframe then exists to send.
         */
        public ForgeConfigSpec.IntValue SKY_AIRWING_PER_BATTLE;
        public ForgeConfigSpec.IntValue SKY_AIRWING_ALTITUDE;
        public ForgeConfigSpec.IntValue SKY_AIRWING_MISSION_TICKS;
        public ForgeConfigSpec.IntValue SKY_AIRWING_RADIUS;
        /**
         * The only DoubleValue in the air-wing group. Its unit is blocks per tick, so multiply by
         * 20 for blocks per second.
         */
        public ForgeConfigSpec.DoubleValue SKY_AIRWING_TAKEOFF_SPEED;
        public ForgeConfigSpec.IntValue SKY_AIRWING_TERRAIN_CLEARANCE;
        /**
         * The bridge and islet group is read when an island is raised. bridgesEnabled=false
         * switches off islets and bridges together, so the count, radius, gap and width keys below
         * then shape nothing.
         */
        public ForgeConfigSpec.BooleanValue SKY_BRIDGES_ENABLED;
        public ForgeConfigSpec.IntValue SKY_SATELLITE_ISLETS;
        public ForgeConfigSpec.IntValue SKY_ISLET_RADIUS;
        public ForgeConfigSpec.IntValue SKY_BRIDGE_GAP;
        public ForgeConfigSpec.IntValue SKY_BRIDGE_WIDTH;
        /**
         * Both structure keys are free-form strings with no validator, so any text is accepted
         * here. Whether it names a real structure is decided where the structure is loaded.
         */
        public ForgeConfigSpec.ConfigValue<String> SKY_HALL_STRUCTURE;
        public ForgeConfigSpec.IntValue SKY_HANGAR_FLOOR_Y;
        public ForgeConfigSpec.ConfigValue<String> SKY_HANGAR_STRUCTURE;
        public ForgeConfigSpec.IntValue SKY_INDUSTRY_ISLANDS;
        public ForgeConfigSpec.IntValue SKY_INDUSTRY_ISLAND_RADIUS;
        public ForgeConfigSpec.IntValue SKY_INDUSTRY_ISLAND_SPARE;
        /**
         * Landing pads and launch markers share landingPadVillageRange to decide which village
         * they belong to. Switching either feature off keeps its saved records, so switching it
         * back on brings every pad or marker back.
         */
        public ForgeConfigSpec.BooleanValue LANDING_PADS_ENABLED;
        public ForgeConfigSpec.BooleanValue LAUNCH_MARKERS_ENABLED;
        public ForgeConfigSpec.IntValue LANDING_PAD_HEADROOM;
        public ForgeConfigSpec.IntValue LANDING_PAD_VILLAGE_RANGE;
        /**
         * A DoubleValue radius, not a count. Pads within it of the hangar form the first tier and
         * are ranked least recently used first, rather than by exact distance.
         */
        public ForgeConfigSpec.DoubleValue LANDING_PAD_HANGAR_TIER;
        public ForgeConfigSpec.BooleanValue SKY_GRANT_FIREARM_TECHS;
        public ForgeConfigSpec.BooleanValue SKY_GRANT_MEDIC_TECHS;
        public ForgeConfigSpec.BooleanValue SKY_VILLAGES_BUILD;
        public ForgeConfigSpec.BooleanValue SKY_ISLET_WORKS;
        /**
         * The wildcard type matches what defineList returns. The default passed in is
         * List.of(...), an immutable list, so readers must copy it before changing anything.
         */
        public ForgeConfigSpec.ConfigValue<List<? extends String>> SKY_ISLET_EXCLUDED;
        public ForgeConfigSpec.BooleanValue SKY_CLEAR_OLD_RAMPS;
        public ForgeConfigSpec.BooleanValue SKY_BOMBER_SPARE_OWN_CLAIM;
        public ForgeConfigSpec.BooleanValue SKY_BOMBER_SPARE_ALLY_CLAIMS;
        public ForgeConfigSpec.IntValue SKY_BOMBER_CLAIM_CLEARANCE;
        /**
         * The five economy keys work together. Build ticks set the time per airframe, the two cost
         * keys set the price, and the iron per-cycle and interval keys set the income that pays
         * it.
         */
        public ForgeConfigSpec.IntValue SKY_AIRCRAFT_BUILD_TICKS;
        public ForgeConfigSpec.IntValue SKY_AIRCRAFT_IRON_COST;
        public ForgeConfigSpec.IntValue SKY_AIRCRAFT_GOLD_COST;
        /**
         * Worked example: 15 iron every 1800 ticks (90 s) is 40 cycles an hour, which is 600 iron
         * an hour. A 64-iron transport therefore needs 5 cycles, about 7.5 minutes of forging.
         */
        public ForgeConfigSpec.IntValue SKY_IRON_PER_CYCLE;
        public ForgeConfigSpec.IntValue SKY_IRON_INTERVAL_TICKS;

        /**
         * Registers every sky key on b and stores each returned handle in its field. It has to run
         * before the builder's build(), because the spec is fixed at that point and keys added
         * later are not part of it. The order of the define calls also sets the order of keys in
         * the written file. Each comment(...) must sit directly before its own define, or its text
         * ends up attached to the wrong key.
         */
        private void buildSky(ForgeConfigSpec.Builder b) {
            // push("sky") prefixes every key below with sky., and the three lines passed just
            // before it become the table's own header rather than the first key's comment. The pop
            // at the end of the method returns the builder to the root. Without that pop, anything
            // defined later on the same builder would land inside sky.
            b.comment(
                "SKY VILLAGES: rare floating islands whose centre piece builds aircraft.",
                "Requires the Immersive Aircraft mod AND its Recruits compat addon.",
                "Without both, no sky village is generated and the Aeronautics tech is hidden."
            ).push("sky");

            // define with a boolean default returns a BooleanValue. This switch acts at runtime on
            // sites that already exist: flipping it decides whether they are raised or left idle.
            // It places nothing and deletes nothing, so it is fully reversible.
            SKY_VILLAGES_ENABLED = b.comment(
                "Master switch for sky villages.",
                "false = none are raised. Sites already generated are left DORMANT rather",
                "than destroyed, so turning this back on revives them.",
                "⚠️ THIS IS NOT WHAT MAKES THEM GENERATE. Where a structure is placed is read",
                "from DATAPACKS when the world loads, which no .toml can reach, so the",
                "generation switch is the built-in pack 'VR: Sky Villages'. That pack is now",
                "ON by default, so leaving this true is all an ordinary world needs.",
                "Untick the pack in the Data Packs screen to stop sky sites being placed at",
                "all; a world where you untick it stays that way.",
                "What this key is for is a world that has ALREADY generated sky sites and no",
                "longer wants them - the only question a runtime veto can answer, since",
                "unticking the pack cannot unmake the sites it already placed.",
                "It does NOT govern air convoys, the Aircraft technology, or aircraft built",
                "by a GROUND village that researched it. None of those needs an island."
            ).define("enabled", true);

            // Range 0..5000 blocks, measured horizontally only. An island at y=220 directly above
            // a village at y=64 is therefore distance 0, not 156. At the default 384, a village
            // 300 blocks away blocks a new island and one 400 blocks away does not. The same
            // number governs the ground spawner's check against islands, and 0 disables both
            // sides.
            SKY_MIN_VILLAGE_DISTANCE = b.comment(
                "Minimum distance (in blocks, measured HORIZONTALLY) an island must keep",
                "from a ground village. 0 = disabled.",
                "Default: 384",
                "",
                "Why a key of its own rather than naturalVillageMinDistance: sky sites are",
                "placed on their OWN structure grid with their own salt (sky_villages.json),",
                "deliberately uncorrelated with the village grid, so an island and a village",
                "site can land arbitrarily close to each other - the two grids cannot see one",
                "another the way two entries in one set can. And an island needs MORE room",
                "than a village does: its satellite islets and bridges reach well past the",
                "island's own radius, and its works are stacked directly above whatever is",
                "on the ground under them.",
                "",
                "It is enforced from BOTH sides: an island refuses to be raised this close to",
                "an existing village, and a ground tower spawner refuses to build this close to",
                "an existing island (there it REPLACES naturalVillageMinDistance, which is",
                "shorter - with only the shorter one on the ground side a village could be",
                "founded at a distance the island itself would have refused).",
                "A site refused by this rule is consumed: the spawner removes itself and marks",
                "its chunk done, so it never retries.",
                "",
                "Only NEW generation is affected: villages and islands already placed stay",
                "where they are."
            ).defineInRange("minVillageDistance", 384, 0, 5_000);

            // The key can only narrow the worldgen band, never widen it. With minY=200 and
            // maxY=240, a site proposed at y=185 stays idle, and setting minY back to 170 later
            // raises it without regeneration.
            SKY_MIN_Y = b.comment(
                "Lowest altitude an island may be raised at.",
                "This NARROWS the band worldgen offers (see sky_villages.json, 170-240):",
                "a site outside the band is left DORMANT rather than destroyed, so widening",
                "this again later revives it. It cannot widen the band beyond worldgen's own."
            ).defineInRange("minY", 170, -64, 320);
            // Each defineInRange bounds only its own key. When editing, keep minY at or below
            // maxY, and leave about 10 blocks above maxY for the hall and its hangar deck.
            SKY_MAX_Y = b.comment(
                "Highest altitude an island may be raised at. See minY.",
                "Keep enough room above it for the hall and its hangar deck (about 10 blocks)."
            ).defineInRange("maxY", 240, -64, 320);
            // Range 12..96 blocks. At the default 34 the island spans roughly 68 blocks edge to
            // edge. Islets, bridges and industry islands are all placed outside this radius, so
            // the main island's own size comes from this key alone.
            SKY_ISLAND_RADIUS = b.comment(
                "Radius in blocks of the floating island.",
                "This is the whole of the village: nothing widens it later, because a sky",
                "village has no builder and never grows a city plan."
            ).defineInRange("islandRadius", 34, 12, 96);
            // Range 3..64. Together with groundClearance it sets how far above the terrain an
            // island must float. At the defaults the surface must be at least 12 + 40 = 52 blocks
            // above the ground under it.
            SKY_ISLAND_DEPTH = b.comment(
                "How deep the island's keel hangs below its surface at the middle."
            ).defineInRange("islandDepth", 12, 3, 64);
            // Worked example with ground at y=70 and the defaults: the keel bottom must be at
            // y=110 or higher and the surface at y=122 or higher. The 170-240 band already
            // satisfies that, so this bites over high ground. A mountain top at y=150 would need
            // the surface at y=202 or higher.
            SKY_GROUND_CLEARANCE = b.comment(
                "Blocks of clear air required between the island's keel and the ground below.",
                "Stops an island being lowered into a mountainside, which would leave the",
                "village standing inside rock."
            ).defineInRange("groundClearance", 40, 0, 200);
            // The range allows -1 as its only negative value, which means no limit. 0 means a sky
            // faction founds no ground settlement. At the default 2, a third founding attempt is
            // refused.
            SKY_GROUND_SETTLEMENTS_MAX = b.comment(
                "How many settlements a SKY faction may found on the GROUND.",
                "Those are ordinary villages in every respect - they grow a city plan and",
                "keep a builder. -1 = no limit."
            ).defineInRange("groundSettlementsMax", 2, -1, 64);
            // Range 0..64, counting every airframe kind together. 0 leaves a sky village with no
            // room for any aircraft, and since a freighter is needed for air convoys, it also
            // leaves it unable to fly its cargo.
            SKY_AIRCRAFT_MAX = b.comment(
                "Aircraft a sky village may keep in its hangar, all airframes together.",
                "One cargo airship is enough to run an air convoy, so this is comfortably",
                "more than a working fleet needs - it bounds the extreme, not the norm."
            ).defineInRange("aircraftMax", 10, 0, 64);
            // Range 0..16, sky villages only. 0 means a sky village keeps no tanks at all, while
            // ground villages keep whatever their own limits allow.
            SKY_TANK_MAX = b.comment(
                "Tanks a SKY village may keep. Deliberately far below what a ground village",
                "may build: an island has nowhere for a tank to go, so these are for",
                "defending the island itself and for being flown down to a ground settlement.",
                "Ground villages are unaffected by this key."
            ).defineInRange("tankMax", 2, 0, 16);
            // Range 20..720000 ticks, which is 1 second to 10 hours at 20 ticks a second. At the
            // default 6000 a fully crewed works takes 300 s. An unattended one, at about a quarter
            // of the efficiency, takes roughly 24000 ticks (20 minutes), because the base is
            // divided by the efficiency.
            SKY_AIRCRAFT_BUILD_TICKS = b.comment(
                "Base ticks to assemble one airframe, at a FULLY crewed works.",
                "The elapsed time is this divided by the works' crew efficiency, so an",
                "unattended hangar takes about four times as long. 6000 = 5 minutes."
            ).defineInRange("aircraftBuildTicks", 6000, 20, 720_000);
            // Worked from the multipliers in the text at the default 64: a scout costs about 21
            // iron, a freighter 96, and a warship or any other military airframe 128. 0 makes
            // every airframe free of iron.
            SKY_AIRCRAFT_IRON_COST = b.comment(
                "Iron ('Hardened Steel') for one TRANSPORT airframe. A scout costs a third,",
                "a freighter half again, a warship double."
            ).defineInRange("aircraftIronCost", 64, 0, 4096);
            // At the default 8: transport and freighter cost 8 gold, a scout 0, and a warship 16.
            // Bombers and interceptors are priced as military airframes, so they pay the military
            // rate.
            SKY_AIRCRAFT_GOLD_COST = b.comment(
                "Gold for one transport or freighter airframe - instruments. Scouts need none,",
                "warships need double."
            ).defineInRange("aircraftGoldCost", 8, 0, 1024);
            // Range 0..4096 per cycle. 0 leaves a sky village with no iron income at all, because
            // the island has no mine or miner to replace this source.
            SKY_IRON_PER_CYCLE = b.comment(
                "Iron ('Hardened Steel') a sky village forges each cycle.",
                "This IS the sky economy's mine: an island has no ore and can never have a",
                "miner, so without it the village could never buy armour, shields, promotions",
                "or aircraft. Modest on purpose - a ground village with two miners out-produces it."
            ).defineInRange("ironPerCycle", 15, 0, 4096);
            // Range 20..720000 ticks. The 20-tick floor caps deliveries at one per second. Halving
            // the interval doubles the hourly income in the same way doubling ironPerCycle does.
            SKY_IRON_INTERVAL_TICKS = b.comment(
                "Ticks between those deliveries. 1800 = 1.5 minutes."
            ).defineInRange("ironIntervalTicks", 1800, 20, 720_000);
            // One boolean gates three separate hostile actions against a sky village: targeting,
            // declaring a siege and sending a battle. There is no per-action or per-faction
            // variant in this table.
            SKY_REQUIRE_AERONAUTICS = b.comment(
                "A ground faction must research Aeronautics before it can target, declare a",
                "siege on, or send a battle at a SKY village.",
                "false = sky villages can be attacked by anyone, which in practice means an",
                "army walking in circles underneath one, so leave this on unless testing."
            ).define("requireAeronautics", true);
            // The unattended efficiency used when no Foreman is present is read from the [tanks]
            // table of military.toml. Tuning it there changes aircraft works as well as tank
            // factories.
            SKY_WORKS_CREW = b.comment(
                "Staff the centre piece with the tank factory's crew - a Foreman and three",
                "Machinists, with seniority earned by service. The Foreman GATES: without him",
                "the works runs at the unattended efficiency in military.toml [tanks] rather",
                "than stopping, or one raid would end a faction's air fleet permanently."
            ).define("worksCrew", true);
            // Covers convoys only while they are airborne. A freighter parked on a service pad
            // falls under serviceRaidsEnabled, so the two keys must be read together to know
            // whether a convoy can be attacked at all.
            SKY_AIR_CONVOYS_SAFE = b.comment(
                "Air convoys cannot be intercepted. True for now because nothing else in the",
                "world can fly: raiders and bandits are ground parties, so an ambush roll",
                "would be a die with only one face. Turn this off once flying raiders exist."
            ).define("airConvoysSafe", true);
            // airConvoyGroundChance, airConvoyMinJourney and airConvoyWartimeChance all exclude
            // sky villages. That makes this key the only way to move a sky village's convoys back
            // onto roads.
            SKY_AIR_CONVOYS = b.comment(
                "A sky village sends its convoys by CARGO AIRSHIP, flown by one of its own",
                "recruits, instead of a courier walking. Needs a freighter parked in the hangar:",
                "a village that has spent its airframes is grounded until it builds another.",
                "false = sky villages fall back to ordinary ground convoys."
            ).define("airConvoys", true);
            // The load ceiling is this value times 64. The default 80 gives 5120 units, 1 gives
            // 64, and the maximum 512 gives 32768. airConvoyLoadFactor only raises the road budget
            // toward this ceiling and never past it.
            SKY_AIR_CONVOY_SLOTS = b.comment(
                "Cargo slots on the freighter, used as the load CEILING (slots x 64 units).",
                "The shipped cargo airship has 80 - five 4x4 blocks - which is what this",
                "defaults to. Upgrade, banner, dye and boiler slots are not cargo and are not",
                "counted. Only lower this if a pack ships a smaller freighter."
            ).defineInRange("airConvoySlots", 80, 1, 512);
            // Range 2..64 blocks above the village. The text puts the hall and hangar deck at
            // about 10 blocks, so the default 14 leaves roughly 4 blocks of clear air under a
            // newly spawned hull.
            SKY_AIR_CONVOY_LAUNCH_HEIGHT = b.comment(
                "Blocks above the village that an airship is spawned at.",
                "It must clear the hall's own hangar deck and railing: an airship created",
                "inside that geometry is a physics body wedged in blocks."
            ).defineInRange("airConvoyLaunchHeight", 14, 2, 64);
            // Range 1..64, the size of one item stack. At 16000 ticks per block, the default 64
            // blocks is 1,024,000 ticks of boiler, about 14 hours of burn.
            SKY_AIR_CONVOY_FUEL_STACK = b.comment(
                "COAL BLOCKS handed to a convoy pilot as his fuel reserve.",
                "Blocks and not lumps: one block is 16000 ticks of burn against a lump's 1600,",
                "so a stack outlasts any journey instead of needing micro-management.",
                "⚠️ This is NOT optional plumbing. The Recruits compat only ever ASKS about fuel",
                "and never adds any; the VEHICLE feeds itself from its own boiler slot and",
                "nothing feeds that slot. Without this reserve an airship burns what it has and",
                "stops in mid-air. Free on purpose - the decision worth charging for is whether",
                "to build a freighter, not whether it can finish the trip it was sent on."
            ).defineInRange("airConvoyFuelStack", 64, 1, 64);
            // Compared with a strict "fewer than". At the default 15, a pilot holding 14 blocks is
            // topped back to the full 64, handing over 50 at once. At 0 no count is ever below it,
            // so the reserve is never refilled.
            SKY_AIR_CONVOY_FUEL_REFILL_BELOW = b.comment(
                "Refill the pilot's reserve back to the full stack once he has fewer coal",
                "blocks than this. Topping up to the floor instead of to the full stack would",
                "mean doing it again every minute for the whole journey."
            ).defineInRange("airConvoyFuelRefillBelow", 15, 0, 64);
            // Measured above the ground under the craft. With an island at y=220 over ground at
            // y=64, a 250 cruise puts the craft near y=314, about 94 blocks above the island. The
            // setting only raises the compat's own value and never lowers it. 0 leaves the
            // compat's value untouched.
            SKY_AIR_CONVOY_MIN_ALTITUDE = b.comment(
                "Minimum cruising height of a convoy airship, in blocks ABOVE THE GROUND",
                "under it - not an absolute Y. A fixed height is 50 blocks up over plains",
                "and underground in a mountain range, and mountains are what a freighter has",
                "to clear.",
                "Applied by RAISING the Recruits compat's own baseAltitudeAboveGround at",
                "startup, not by pushing the aircraft upward ourselves.",
                "⚠️ An earlier build did push, and it could not work: the compat re-aims",
                "every tick, so holding a craft above its target meant two authorities",
                "shoving opposite ways on one axis - the aircraft locked at the height where",
                "they balanced and could then neither climb NOR descend.",
                "⚠️ THE COMPAT DECLARES A MAXIMUM OF 64 for that key, and in practice does",
                "NOT enforce it on an in-memory set - measured in a live log:",
                "'raised the aircraft compat's cruise altitude 64.0 -> 100.0'. The value is",
                "read back after setting and the accepted one logged, so if a future version",
                "does clamp, the log says so rather than the code believing a number the",
                "mod never accepted. Raised only, never lowered.",
                "⚠️ RAISED 100 -> 250 so a freighter can REACH A SKY VILLAGE. An island sits",
                "around y=180-220 with ground near y=64, i.e. 120-160 blocks up: at 100 the",
                "aircraft cruised UNDERNEATH its destination and hung there until the",
                "delivery timed out. The descent can now climb as well, so being below is",
                "recoverable rather than fatal - but arriving at the right height to begin",
                "with is the difference between a delivery and a long hover.",
                "It does mean ordinary ground-to-ground convoys also fly this high.",
                "0 = leave the compat's altitude alone entirely."
            ).defineInRange("airConvoyMinAltitude", 250, 0, 5000);

            // An absolute world Y. The range starts at 320, the overworld build limit, so it can
            // never be set inside buildable height. At the default 5000 it sits far above any
            // flight. When exceeded, only upward motion is cut, so a craft above it drifts no
            // higher and is not driven back down.
            SKY_AIRCRAFT_MAX_Y = b.comment(
                "ABSOLUTE ceiling for EVERY aircraft this mod flies, as a world Y.",
                "Distinct from airConvoyMaxAltitude, which is measured ABOVE THE GROUND",
                "under the craft - a relative bound moves with the terrain, so over a",
                "mountain it sits far higher than over plains, and it says nothing at all",
                "about how high a craft may actually get.",
                "This also covers COMBAT aircraft, which had no ceiling of any kind: the",
                "air wing was given a terrain floor and nothing above it.",
                "Deliberately far beyond anything a flight needs - a sky island is around",
                "y=220 - because this is a RUNAWAY GUARD, not a shape for ordinary flight.",
                "A ceiling a legitimate flight can reach is a ceiling that strands a",
                "delivery, which is the fault airConvoyMaxAltitude had at 400.",
                "It bounds only the climb: a craft above it has its upward motion cut and",
                "is never pushed down, because pushing back is what put two authorities on",
                "one axis and locked an aircraft between them."
            ).defineInRange("aircraftMaxY", 5000, 320, 1_000_000);

            // Relative to the ground beneath the craft. Over ground at y=64 the default 5000 sits
            // at y=5064, already above aircraftMaxY's 5000, so at the defaults the absolute
            // ceiling acts first and this one never does.
            SKY_AIR_CONVOY_MAX_ALTITUDE = b.comment(
                "Ceiling of a convoy airship, in blocks above the ground under it.",
                "A RUNAWAY GUARD and nothing else: it exists so a craft that starts",
                "climbing and does not stop is caught, not to shape ordinary flight. The",
                "world height bounds every aircraft long before this does, so at the",
                "default it never fires at all.",
                "It was 400, which is comfortably above anything the compat aims for on",
                "the ground - and NOT comfortably above a floating island plus the",
                "clearance a freighter needs over it. A ceiling that can be reached by a",
                "legitimate flight is a ceiling that stops a delivery."
            ).defineInRange("airConvoyMaxAltitude", 5000, 16, 8192);

            // Range 8..512, measured horizontally. At the defaults the descent begins 12 blocks
            // out (airConvoyApproachRadius), and the flight counts as arrived anywhere within 64
            // blocks whatever its height. Keep this value at or above the approach radius.
            SKY_AIR_CONVOY_DESCEND_RADIUS = b.comment(
                "How close to the destination a flight counts as HAVING ARRIVED, measured",
                "horizontally - height is not part of it, because the crates go into the",
                "village's chests wherever the hull happens to be.",
                "⚠️ This is NOT where the descent begins: that is airConvoyApproachRadius,",
                "and the two were the same number until 1.0.7.92TC-35, which is why a",
                "freighter used to stop dead 64 blocks out and hang there. Keep this the",
                "LARGER of the two - it is the tolerance on the arrival, not the target."
            ).defineInRange("airConvoyDescendRadius", 64, 8, 512);

            // Range 0..16. Each bomber is priced as military: 128 iron and 16 gold at the default
            // costs. Two bombers therefore need 256 iron, about 18 iron cycles or 27 minutes of
            // forging at the default income. 0 means bombers are never built.
            SKY_BOMBER_MAX = b.comment(
                "How many BOMBERS one village keeps in its hangar.",
                "A bomber is a bamboo hopper fitted with a bomb bay and the landing gear",
                "that lets it come down on water. It is priced as a MILITARY airframe",
                "(skyAircraftIronCost x2) and counts against skyAircraftMax like any other.",
                "Kept low on purpose: the bombs are the aircraft mod's own, so a village",
                "with a squadron of these is a village that can empty a battlefield from",
                "out of reach - and nothing in this mod shoots back at aircraft yet.",
                "0 = villages never build bombers."
            ).defineInRange("bomberMax", 2, 0, 16);

            // Range 0..64, counted separately from military aircraft but still inside aircraftMax.
            // Setting it above aircraftMax has no extra effect, because the shed total stops
            // building first.
            SKY_CIVILIAN_AIRCRAFT_MAX = b.comment(
                "How many CIVILIAN aircraft one village may hold - the cargo freighters,",
                "the settler airships, the scouts.",
                "Counted SEPARATELY from military aircraft: one shared cap made them",
                "compete for the same shed, so a village at its limit could not build the",
                "freighter its convoys need because it was holding bombers, and a fleet of",
                "transports left no room for a single fighter. Infrastructure and weapons",
                "are not the same decision and should not come out of the same pot.",
                "Still bounded by skyAircraftMax, the shed's total."
            ).defineInRange("civilianAircraftMax", 8, 0, 64);

            // Range 0..64. At 0 a village builds no warship, bomber or interceptor, whatever
            // bomberMax and interceptorMax say, because their counts sit inside this one.
            SKY_MILITARY_AIRCRAFT_MAX = b.comment(
                "How many MILITARY aircraft one village may hold - warships, bombers,",
                "interceptors. See civilianAircraftMax for why the two are separate.",
                "Kept lower on purpose: nothing in this mod shoots back at aircraft yet.",
                "Still bounded by skyAircraftMax, the shed's total."
            ).defineInRange("militaryAircraftMax", 4, 0, 64);

            // Range 0..16, priced like a bomber. The air wing sends bombers first, so an
            // interceptor joins a battle only when the per-battle cap leaves room after the
            // bombers, or when a bomber is barred over an own or allied claim.
            SKY_INTERCEPTOR_MAX = b.comment(
                "How many INTERCEPTORS one village keeps in its hangar.",
                "A biplane fitted with the rotary cannon - a gun rather than bombs, which",
                "is what makes it the fighter. Priced as a MILITARY airframe.",
                "0 = villages never build interceptors."
            ).defineInRange("interceptorMax", 2, 0, 16);

            // The key string is playerFactionsAutoBuild, not the field's name. It governs player
            // factions only. With it false, a player's hangar starts an airframe only when the
            // leader commissions one.
            SKY_PLAYER_AUTO_BUILD = b.comment(
                "A PLAYER faction's villages build aircraft on their own, as an AI",
                "village does.",
                "",
                "It used to be AI-only, and the reasoning was sound as far as it went:",
                "spending a player's stockpile on something he did not order is a",
                "complaint this mod has had before. But applied to aircraft it meant a",
                "player faction could research Aeronautics, pay for it, build the hangar -",
                "and then never obtain a single airframe, because nothing but a test",
                "command would ever put one on the slipway. A capability you can buy and",
                "cannot use is worse than one you cannot buy.",
                "",
                "The hangar's build queue puts the CARGO airship first either way, so an",
                "unattended faction gets logistics before weapons. Armed airframes are",
                "separately gated by armedAircraft.",
                "",
                "false = a player faction's hangars build nothing on their own, and its",
                "leader commissions each airframe himself.",
                ""
            ).define("playerFactionsAutoBuild", true);

            // Defaults to false and gates both building and deploying military airframes. The
            // military, bomber and interceptor caps and all air-wing keys therefore change nothing
            // until it is true. Cargo and transport airframes are outside this gate.
            SKY_ARMED_AIRCRAFT = b.comment(
                "ARMED AIRCRAFT: bombers, interceptors, warships and biplanes.",
                "",
                "OFF BY DEFAULT while the feature settles. It gates BOTH ends, which is",
                "the point: a village neither BUILDS an armed airframe nor DEPLOYS one.",
                "Gating only the deployment would have villages quietly spending iron and",
                "gold on bombers that then sit in a shed for ever - a cost with nothing on",
                "the other side of it, and invisible unless you go and look at the hangar.",
                "",
                "AIR CONVOYS ARE NOT AFFECTED. The freighter and the transport are CARGO",
                "and TRANSPORT airframes; this only ever refuses MILITARY ones, so a",
                "village still builds its cargo airship, still flies its convoys, and",
                "still researches Aeronautics for them.",
                "",
                "airWingPerBattle remains the per-battle CAP - how many may go to one",
                "fight - which is a different question from whether they exist at all.",
                ""
            ).define("armedAircraft", false);

            // Range 0..8 per side. With the default 1, a village holding one bomber and one
            // interceptor sends only the bomber; at 2 it sends both. 0 keeps combat aircraft at
            // home, where they are still built and stored.
            SKY_AIRWING_PER_BATTLE = b.comment(
                "How many combat aircraft each SIDE may put over one field battle.",
                "Bombers go first (a battlefield is what a bomb bay is for), then",
                "interceptors, so a village holding one of each sends the pair.",
                "WARNING deliberately small. Nothing in this mod shoots back at aircraft",
                "yet, so a flight over a battlefield is very nearly unanswerable - raising",
                "this does not make air power stronger, it makes the ground battle", "decorative.",
                "SIEGES are not covered: a siege keeps no record that a battle does.",
                "0 = combat aircraft never join battles (they are still built and stored)."
            ).defineInRange("airWingPerBattle", 1, 0, 8);

            // Range 10..200 blocks above the battlefield. The sortie is spawned there rather than
            // flown in, so village distance plays no part. Compare with airWingTerrainClearance
            // (12): the spawn height sits well above that floor.
            SKY_AIRWING_ALTITUDE = b.comment(
                "Blocks above the battlefield at which a sortie is put into the air.",
                "It is spawned OVER the battle rather than flown in from the village: a",
                "fight lasts minutes and the journey lasts longer, so an aircraft that",
                "commuted would arrive to a battle already decided."
            ).defineInRange("airWingAltitude", 40, 10, 200);

            // Range 100..12000 ticks, 5 s to 10 minutes. At the default 600 a mission lasts 30 s
            // and is issued again for as long as the battle runs. A large value lets a mission
            // outlast its battle.
            SKY_AIRWING_MISSION_TICKS = b.comment(
                "How long one attack mission stands before it is re-issued.",
                "The aircraft mod's missions are time-boxed and the pilot returns to his",
                "ordinary orders when one lapses, so it is re-asked while the battle runs.",
                "Not simply set enormous: a mission that outlives its battle is an aircraft",
                "still attacking ground its own side now holds."
            ).defineInRange("airWingMissionTicks", 600, 100, 12000);

            // Range 8..256 blocks from the battle's centre. It also serves as the base distance
            // for bomberClaimClearance, so raising it widens the no-bombing zone around claims as
            // well.
            SKY_AIRWING_RADIUS = b.comment(
                "How far from the battle's centre a sortie looks for something to hit."
            ).defineInRange("airWingRadius", 48, 8, 256);

            // A DoubleValue in blocks per tick. The default 0.6 is 12 blocks a second. 0.0
            // launches a fixed-wing craft at rest, where it has no lift and stalls; 3.0 is 60
            // blocks a second.
            SKY_AIRWING_TAKEOFF_SPEED = b.comment(
                "Airspeed, in blocks per tick, a sortie is launched with.",
                "A bomber and an interceptor are FIXED-WING: their lift comes from",
                "airspeed, so one placed in the air at rest is not hovering, it is",
                "stalled - it drops, and the attack order goes to something already on",
                "its way to the ground. Airships hid this, since an envelope holds itself", "up at zero speed.",
                "0.6 is about 12 blocks a second, roughly what a climb-out looks like.",
                "Too low and it sinks before the engine catches; there is no need to go",
                "high, the aircraft mod flies it from here."
            ).defineInRange("airWingTakeoffSpeed", 0.6, 0.0, 3.0);

            // Range 0..64 blocks, including treetops. At the default 12 it sits well under the
            // 40-block spawn height, so it comes into play only during the attack run's descent. 0
            // removes the floor entirely.
            SKY_AIRWING_TERRAIN_CLEARANCE = b.comment(
                "Blocks of clear air a combat aircraft is kept above whatever is under",
                "it - INCLUDING treetops, which is the point.",
                "A collision floor, not a cruising height: it sits far below what an",
                "attack run aims for, so in ordinary flight it never fires. It only acts",
                "when the aircraft is about to hit something. Reported symptom: the bomber",
                "flew, and rammed into trees - a fighting aircraft comes DOWN to its",
                "target, so it meets terrain constantly where a cruising freighter does",
                "not, and it had no bound of any kind.",
                "0 = off (aircraft may then fly into a hillside or a forest)."
            ).defineInRange("airWingTerrainClearance", 12, 0, 64);

            // With false, no islets and no bridges are built, and no road ramps either. The
            // industry islands chain off islets, so none of them appear.
            SKY_BRIDGES_ENABLED = b.comment(
                "An island grows BRIDGES out to smaller satellite ISLETS.",
                "This replaces the founding road cross, which a sky village used to get",
                "like every other village. On the ground that is a road; at y=220 each",
                "arm followed the terrain to the forest floor 150 blocks below and the",
                "placer filled the carriageway behind it - four colossal dirt walls",
                "hanging off the island. New islands no longer lay them at all.",
                "The islets are also the only room a sky village will ever get: it grows",
                "no city plan, because plots would fall off the edge.",
                "false = no bridges and no islets (and still no road ramps)."
            ).define("bridgesEnabled", true);
            // Range 0..8. Bearings are spread evenly, 360/n degrees apart before jitter: 4 islets
            // are about 90° apart, 8 about 45°. Counts 1-4 match the hall's four arches, and the
            // extras from 5 to 8 take diagonals and get doorless bridges. 0 still marks the island
            // as laid out.
            SKY_SATELLITE_ISLETS = b.comment(
                "How many satellite islets an island raises around itself, each with a",
                "bridge to it. Bearings are spread evenly and then jittered, never drawn",
                "at random: random bearings put two islets on top of each other about as",
                "often as not, and two overlapping islets are one lumpy islet with two", "bridges into it.",
                "4 fills every side of the hall, which is what its four arches are for -",
                "a lower number leaves an arch opening onto empty sky. Above 4 the extra",
                "islets take DIAGONAL bearings and get a bridge with no door, since the",
                "hall has only four walls.",
                "0 = bridges are laid out and none are drawn (the island stays bare, but",
                "it is still recorded as laid out, so the pass does not run again)."
            ).defineInRange("satelliteIslets", 4, 0, 8);
            // Range 4..48 blocks, and it is only a minimum: isletWorks grows an islet to fit its
            // building. The keel is half the main island's depth, 6 blocks at the defaults.
            SKY_ISLET_RADIUS = b.comment(
                "Radius of a satellite islet, in blocks. Same generator as the main",
                "island (SkyIsland) at a smaller size, so an islet reads as a piece of",
                "the same sky and the two shapes cannot drift apart when either is tuned.",
                "Its keel is half the main island's depth."
            ).defineInRange("isletRadius", 10, 4, 48);
            // Measured rim to rim. At the defaults the distance from the island's centre to an
            // islet's centre is 34 + 18 + 10 = 62 blocks.
            SKY_BRIDGE_GAP = b.comment(
                "Open air a bridge crosses, in blocks - measured RIM TO RIM, so this",
                "means what it says whatever the two islands' radii are."
            ).defineInRange("bridgeGap", 18, 4, 96);
            // A half-width w gives a deck 2w+1 wide with 2w-1 walkable between the railings. The
            // default 2 gives 5 and 3, and the maximum 6 gives 13 and 11. 0 gives a single block
            // with no railing.
            SKY_BRIDGE_WIDTH = b.comment(
                "Half-width of a bridge deck. 2 = a five-wide deck with a fence railing",
                "on each edge, so three blocks of it are walkable.",
                "The railing is not decoration: an unfenced walkway up here is a fall of",
                "150 blocks, and the villagers using it do not know that.",
                "0 = a single-block deck with no railing at all."
            ).defineInRange("bridgeWidth", 2, 0, 6);

            // A namespace:path structure key. It is read only when an island is raised and written
            // into it then, so changing it affects islands raised afterwards. A structure missing
            // the recruit block is swapped for the generated hall rather than placed.
            SKY_HALL_STRUCTURE = b.comment(
                "Structure key of the hall a sky village raises.",
                "",
                "Defaults to the SHIPPED hall, village_recruits:sky_village_centre - the",
                "one the mod ships with, banners and all. Empty = the generated hall,",
                "which is what every island founded before this build already has.",
                "Changing this does NOT alter an island that already exists: a hall is",
                "written once, when the island is raised.",
                "",
                "How: build the hall you want, capture it with /vrstructure, then run",
                "/vrtest key <your key>. The verifier now prints a SKY HALL readiness",
                "report for whatever it is showing you - the four things a hall must carry",
                "and what breaks without each. Put the key here when it reads all OK.",
                "",
                "THE FOUR INVARIANTS, all of which fail silently:",
                "  recruit_block    - WITHOUT IT NO FACTION IS EVER MINTED. Nothing else",
                "                     mints one: a villager claims that block as a POI, a",
                "                     recruit spawns, and only then does the faction",
                "                     exist. Its position in your structure becomes the",
                "                     village CENTRE, and the island's surface level is",
                "                     read off the centre by the bridges, the approach",
                "                     paths, the ramp sweep and every arrival spot.",
                "  villager spawner - there are no villagers at y=220 and none will walk",
                "                     there.",
                "  bed HEAD halves  - the population cap is bed-driven and counts head",
                "                     halves only, so a hall of foot halves is furnished",
                "                     and capped at zero.",
                "  a container      - the starting stock needs somewhere to materialise.",
                "",
                "A structure with no recruit block is REFUSED and the generated hall is",
                "built instead: a visible downgrade beats an island that never becomes a",
                "village with nothing anywhere saying why.",
                ""
            ).define("hallStructure", "village_recruits:sky_village_centre");
            // Range 0..32. The placement is lowered by this many layers so that this layer meets
            // the island's surface. With the surface at y=200 and the default 2, the structure's
            // bottom layer goes to y=198 and layer 2 lines up with the surface.
            SKY_HANGAR_FLOOR_Y = b.comment(
                "Which layer of the SKY HANGAR structure is its FLOOR, counting from 0.",
                "",
                "The shipped hangar has two layers of foundation under its floor, so the",
                "floor is the third layer - y=2 - and the placement is dropped by this",
                "much to stand the floor on the island's surface. Left at 0 the building",
                "would float two blocks up with its foundation hanging in open air.",
                "",
                "HOW TO READ IT OFF A STRUCTURE: count the full-width solid layers at the",
                "bottom and take the top one. The shipped hangar is solid across y=0, 1",
                "and 2, so the answer is 2.",
                "",
                "⚠️ IT WAS BRIEFLY 3. A rebuild of the hangar came out with an empty layer",
                "under it, which pushed every layer up by one; the structure has since",
                "been cropped back to its own content, so the floor is on layer 2 again.",
                "If you set this to 3 by hand for one of those builds, put it back to 2 -",
                "an existing config file keeps whatever it was given, because Forge never",
                "rewrites a key that is already there. /vrconfig reset sky confirm also",
                "does it.",
                "",
                "Change it only if you replace the structure with one built differently.",
                ""
            ).defineInRange("hangarFloorY", 2, 0, 32);
            // The hangar is registered as a TANK_FACTORY production site, so its crew is the same
            // Foreman-plus-three-Machinists system the tank factory answers to. With worksCrew
            // false, or with no hangar, the build time uses the unattended rate.
            SKY_HANGAR_STRUCTURE = b.comment(
                "Structure key of the SKY HANGAR - the building that houses an island's",
                "aircraft works.",
                "",
                "Empty = the island has no hangar building and therefore NO WORKS CREW.",
                "That is a real consequence rather than a fault: airframes are still",
                "assembled, at the plain unattended rate, because SkyHangar.buildTicks",
                "already falls back when there is no production site to read a crew from.",
                "The island is simply slower until it has a hangar.",
                "",
                "The works used to be the CENTRE PIECE itself, which was the only choice",
                "while the hall was the island's only building - and it made the village",
                "square a factory floor, with a Foreman and three Machinists working in",
                "the middle of the dormitory. It belongs in a building of its own.",
                "",
                "Placed on the main island south-west of the hall, clear of its footprint",
                "and its approach paths, and well inside the island's inscribed radius so",
                "it cannot land over the rim. Registered as a TANK_FACTORY production",
                "site, which is what the Foreman + three Machinists crew system already",
                "answers to - a second crew system would be a second set of answers to",
                "one question.",
                ""
            ).define("hangarStructure", "village_recruits:sky_hangar");
            // Range 0..3. Each industry island hangs off an islet through a second bridge, so it
            // exists only where bridgesEnabled has produced islets. 0 ends every chain at the
            // islets.
            SKY_INDUSTRY_ISLANDS = b.comment(
                "Each satellite islet may bridge onward to a BIGGER island, for industry.",
                "",
                "An islet is sized to the one production building it drew, which is the",
                "right size for a farm and far too small for anything that wants room. A",
                "sky village has no other way to expand - it grows no city plan, because",
                "plots would fall off the edge - so this is the second ring, and it is",
                "where a real works district goes.",
                "",
                "The chain is main island -> bridge -> islet -> bridge -> industry island,",
                "so an industry island is reachable on foot the whole way and a patrol can",
                "walk it, rather than being somewhere only an aircraft can get to.",
                "",
                "0 = the old behaviour, islets are the end of the line.",
                ""
            ).defineInRange("industryIslands", 1, 0, 3);
            // Range 8..64, and only a minimum: an island carrying a large building is grown to fit
            // it. The keel matches the main island's depth, 12 at the defaults, where an islet's
            // keel is half that.
            SKY_INDUSTRY_ISLAND_RADIUS = b.comment(
                "Radius of an industry island, in blocks. Deliberately larger than",
                "isletRadius: this is the one piece of ground a sky village has that is",
                "big enough to put several buildings on.",
                "Its keel matches the main island's, so it reads as a full island rather",
                "than an overgrown islet."
            ).defineInRange("industryIslandRadius", 24, 8, 64);
            // Range 0..48. It is added on top of whatever radius the building demands, so the
            // default 24 minimum binds only for small buildings. 0 leaves just the walking margin
            // around the one building.
            SKY_INDUSTRY_ISLAND_SPARE = b.comment(
                "Spare ground added to an industry island BEYOND what its own building",
                "needs, in blocks of radius.",
                "industryIslandRadius is only a MINIMUM: an island carrying a big",
                "structure is grown to fit it, and that calculation leaves just enough to",
                "walk round the outside. This is the room left over for anything else -",
                "the city plan reaches these islands once there is ground to build on.",
                "It matters most on the SKY HANGAR's island, which is the largest building",
                "a village raises (37x37 as shipped) and would otherwise be an island that",
                "is entirely hangar.",
                "0 = exactly enough for the one building and no more."
            ).defineInRange("industryIslandSpare", 10, 0, 48);
            // A pad's deck is the 3x3 around its block, and each pad is one arrival slot. When
            // every slot is busy, the next flight circles instead of landing beside a pad. Turning
            // the feature off removes pad blocks only in chunks that get loaded, and keeps the
            // saved pad records.
            LANDING_PADS_ENABLED = b.comment(
                "LANDING PADS: an invisible, walk-through block that tells an air convoy",
                "where to put down. One block is one pad and a pad is the 3x3 around it -",
                "no multiblock and no assembly step that can be got wrong.",
                "",
                "Without them every flight bound for a village descends onto the same",
                "column of air over its centre and hovers there until it has unloaded. One",
                "aircraft is fine; a village on a busy trade route ends up with a permanent",
                "stack over its square. A pad moves the arrival somewhere a builder chose -",
                "a dock, a roof, a walled yard - and each one is an arrival SLOT, so a",
                "village has as much capacity as it builds.",
                "",
                "WHEN EVERY PAD IS BUSY THE NEXT FLIGHT WAITS. It keeps flying at the",
                "village and never enters its landing zone, i.e. it circles until a pad",
                "frees. Landing beside them anyway would put back the stack pads exist to",
                "remove.",
                "",
                "A village with NO pads behaves exactly as it always did, which is what",
                "makes this safe to add to an existing world.",
                "",
                "The cargo still goes into that village's own containers: the pad is where",
                "the aircraft parks, never where the delivery is credited.",
                "",
                "SWITCHING THIS OFF TAKES THE PAD BLOCKS OUT OF THE WORLD, the way the",
                "basic villager spawner removes its own block once its job is done. A pad",
                "is invisible and, with the feature off, inert - so leaving it behind means",
                "a block you cannot see, cannot mine, and which no longer does anything.",
                "",
                "The PADS THEMSELVES ARE REMEMBERED. Only the block goes: the saved record",
                "stays, so switching this back on restores every pad without replacing a",
                "single block. That matters here more than almost anywhere, because a pad",
                "was never visible - toggling the setting to see what it did would",
                "otherwise leave a village that had silently forgotten where its arrivals",
                "go, with nothing to show you what you had lost.",
                "",
                "Blocks in chunks nobody is near are left until somebody goes there;",
                "force-loading the world to delete an invisible block is a lot of work for",
                "no urgency.",
                "false = pads are inert; every arrival goes to the village centre.",
                ""
            ).define("landingPadsEnabled", true);
            // A marker is one block plus a heading, with no deck and no queue. Breaking it keeps
            // the heading; only /vrsky launch clear retires one. Ownership uses
            // landingPadVillageRange, the same range as the pads.
            LAUNCH_MARKERS_ENABLED = b.comment(
                "LAUNCH MARKERS: a visible arrow on the ground saying where a village's",
                "aircraft appear and which way they face.",
                "",
                "The other end of the journey from a landing pad, and a separate thing",
                "rather than a pad with a rotation, because it answers a different",
                "question. A pad is a DECK - something lands on it and sits there while it",
                "unloads, so it needs an area and that area is what makes it an arrival",
                "slot. A launch point is a spot and a BEARING: nothing rests on it, so",
                "there is no footprint to reserve and no queue to arbitrate. One block,",
                "one heading, and no 3x3.",
                "",
                "An aerodrome has a runway and a runway has a direction. Without a marker",
                "an aircraft appears over the village square on whatever heading it likes,",
                "which on a village that has built a strip means a freighter standing on",
                "the threshold facing its own hangar.",
                "",
                "BREAKING THE BLOCK KEEPS THE HEADING. That is deliberate and it is the",
                "opposite of every other marker in this mod: place it, look at the arrow,",
                "break it, and the runway keeps its bearing with nothing sticking out of",
                "the tarmac. It is why this block is visible and breakable where a pad is",
                "invisible and unbreakable - a pad has to survive because it IS the",
                "function, a marker only has to survive being aimed.",
                "/vrsky launch clear is how a heading is retired, since breaking no longer",
                "does it.",
                "",
                "Which village a marker belongs to is decided by landingPadVillageRange,",
                "shared with the pads on purpose: an aerodrome is one place, and two",
                "ranges for it would be two answers to one question.",
                "",
                "SWITCHING THIS OFF takes the marker BLOCKS out of the world and keeps",
                "their records, exactly as the pads do - so toggling it cannot lose an",
                "airfield somebody laid out.",
                "false = markers are inert; aircraft appear over the village centre.",
                ""
            ).define("launchMarkersEnabled", true);
            // The effective headroom is the larger of this value and airConvoyLandingClearance +
            // 3. At the default clearance of 6 the floor is 9, so 12 is used. Raising the
            // clearance to 12 makes the effective headroom 15 even while this key still says 12.
            LANDING_PAD_HEADROOM = b.comment(
                "Blocks of clear sky a landing pad needs above it, over its whole 3x3.",
                "",
                "A pad under a roof is a trap, and a silent one: the descent stops",
                "airConvoyLandingClearance above the pad and holds there, so a pad in a",
                "covered hall has the freighter driving itself into the ceiling and",
                "hovering inside it until the delivery times out - while every record says",
                "it arrived exactly where it was sent.",
                "",
                "Checked when the pad is PLACED, so a builder is told at once and the pad",
                "is refused rather than left as an invisible block that does nothing; and",
                "again whenever a flight looks for one, so a pad that is later built over",
                "stops being offered. A village whose pads are all covered falls back to",
                "landing on its centre - losing the pad is a downgrade, losing the convoys",
                "would be a broken village.",
                "",
                "Judged on COLLISION, not on air: a torch, a carpet or grass over a pad",
                "does not stop an aircraft, a pane of glass does. A decorated dock is",
                "still a working dock.",
                "",
                "The effective value is never below airConvoyLandingClearance + 3, since",
                "anything less describes a pad that can never be used.",
                "Default: 12",
                ""
            ).defineInRange("landingPadHeadroom", 12, 1, 64);

            // Example of the least-recently-used order: three apron pads last used 10, 50 and 200
            // ticks ago are offered oldest first, so the 200-tick pad takes the next arrival. A
            // radius of 4 leaves almost no pad in the first tier.
            LANDING_PAD_HANGAR_TIER = b.comment(
                "How close to the hangar a pad counts as being ON its apron.",
                "",
                "Pads inside this radius are offered before any others, and among",
                "themselves the LEAST RECENTLY USED one is chosen - so arrivals spread",
                "across the whole apron instead of piling onto whichever pad happens to",
                "be nearest the door.",
                "",
                "It is a tier and not a distance for exactly that reason: sorting by exact",
                "distance means the nearest pad wins every time and the rest are never",
                "touched, which is how a village with eleven pads used one.",
                "Default: 48",
                ""
            ).defineInRange("landingPadHangarTier", 48.0, 4.0, 256.0);

            // Range 16..512 blocks from a village centre, measured by distance rather than claim
            // membership. A pad on a roof just outside a claim still belongs to the village it is
            // near. Launch markers use the same range.
            LANDING_PAD_VILLAGE_RANGE = b.comment(
                "How far from a village centre a landing pad still counts as that",
                "village's, in blocks.",
                "Ownership is by DISTANCE rather than by claim membership on purpose: a",
                "builder puts a pad on the roof of the warehouse, which may sit just",
                "outside the claim or in a chunk it was never extended to. Asking 'which",
                "village is this near' answers what the builder meant and cannot leave a",
                "pad belonging to nobody."
            ).defineInRange("landingPadVillageRange", 224, 16, 512);

            // Grants the whole gunsmithing branch, trunk included, so no granted technology is
            // left without its prerequisite. With no firearm mod present, a stored level reads as
            // 0 until the mod is added.
            SKY_GRANT_FIREARM_TECHS = b.comment(
                "A sky faction is founded with the whole GUNSMITHING line already",
                "researched, at full level: Basic Firearms, Gunpowder, Musketry, Firearm",
                "Machining, Precision Arms, Armor Piercing, Rifling and Gunsmith Mastery.",
                "",
                "Why it fits: a sky faction is a small, rich, isolated culture that cannot",
                "dig. It has no mine, no lumber camp and no room to grow one, and its whole",
                "metal economy is the passive trickle the island mints because there is no",
                "ore in a floating rock. What it has instead is workshops - so it fields",
                "the best small arms in the world and can barely feed the factories that",
                "make them. Same kind of grant as Aeronautics: a property of what a sky",
                "village IS rather than something it saves up for.",
                "",
                "The whole branch is granted, not just the three leaves: Armor Piercing,",
                "Rifling and Mastery all sit behind Musketry, and handing out a leaf",
                "without its trunk leaves a faction holding techs whose prerequisites it",
                "has not got.",
                "",
                "Harmless with no firearm mod installed: an unavailable technology reads",
                "as level 0 whatever is stored, and becomes real the day the mod is added.",
                "",
                "false = a sky faction researches guns like anyone else.",
                "Default: true",
                ""
            ).define("grantFirearmTechs", true);
            // The grant only ever raises a level. Re-running it on older islands therefore lowers
            // nothing, and setting this to false later stops further grants without taking away
            // levels already granted.
            SKY_GRANT_MEDIC_TECHS = b.comment(
                "A sky village is founded with BATTLE MEDICS researched, and the whole",
                "branch under it maxed: Militia, Formations, Special Forces and Elite",
                "Training.",
                "",
                "Why it fits what a sky village is: it cannot replace losses the way a",
                "ground village does. Its population is capped by an island, it has",
                "nowhere to expand into, and it has no mine or lumber camp to fund a levy",
                "from - so every soldier it puts in the field is one it may not be able to",
                "make again. A culture in that position keeps the men it has alive.",
                "",
                "The whole chain is granted, not just the leaf: Battle Medics sits behind",
                "Elite Training behind Special Forces behind Formations behind Militia,",
                "and handing out a leaf without its trunk leaves a faction holding a tech",
                "whose prerequisites it has not got - a state the tree has no other way to",
                "reach.",
                "",
                "Applies to sky villages that ALREADY EXIST as well: the grant re-runs and",
                "only ever raises a level, so an island founded before this build gets it",
                "without a migration.",
                "",
                "false = a sky faction researches medics like anyone else.",
                "Default: true",
                ""
            ).define("grantMedicTechs", true);

            // Any unbuilt plot with no solid ground under its footprint is removed before the
            // build queue sees it. Without that, the builder would wait for ever on a plot past
            // the rim. The test reads actual blocks, so islets count as buildable ground.
            SKY_VILLAGES_BUILD = b.comment(
                "A sky village grows a CITY PLAN and keeps a BUILDER, like any other.",
                "",
                "It used to be refused one, and that was not squeamishness: a city plan",
                "grows out to 120 blocks, an island is 34 across, and the build queue",
                "returns ONE plot which the builder WAITS on rather than skipping - so the",
                "first plot emitted over the rim stops the whole village building anything,",
                "permanently.",
                "",
                "What changed is that there is now somewhere to build: the island has",
                "bridges and satellite islets. So the plan is BOUNDED to the ground the",
                "village actually has instead of the subsystem being switched off - any",
                "unbuilt plot with no solid ground under its footprint is dropped before",
                "the queue ever sees it, the same device the world border already uses.",
                "The test asks the WORLD, not a radius: an island's rim wobbles, and the",
                "islets are good ground that no radius around the centre contains.",
                "",
                "false = the old behaviour, no plan and no builder on an island (it keeps",
                "its repairman either way).",
                "Default: true",
                ""
            ).define("skyVillagesBuild", true);

            // The islet's size is taken from the building it draws, so isletRadius is only a
            // floor. These buildings are placed before any faction exists, so they appear whatever
            // skyVillagesBuild says, and the city plan is kept off their ground.
            SKY_ISLET_WORKS = b.comment(
                "Each satellite islet gets a PRODUCTION BUILDING on it.",
                "This is the point of the islets: they are the room a sky village was",
                "missing, and an islet with nothing on it is scenery with a walkway to it.",
                "These buildings are written straight from their structure files when the",
                "islands are raised, which is before any faction exists - so they are",
                "there whatever skyVillagesBuild says, and the city plan is kept off the",
                "ground they and their bridges occupy.",
                "The islet is sized from the building it draws, so a structure can never",
                "overhang into the void (isletRadius is a MINIMUM, not the size).",
                "false = bare islets, bridges and all."
            ).define("isletWorks", true);
            // An entry is accepted only if it is a String. The default names four subtypes,
            // leaving wheat_farm, cow_pen, sheep_pen, forge and kitchen for islets. Removing mine
            // from this list lets its shaft be dug through an islet's keel into open air.
            SKY_ISLET_EXCLUDED = b.comment(
                "Production subtypes an islet may NOT be given, by their meta name.",
                "",
                "⛏️ THE MINE IS THE IMPORTANT ONE, and its exclusion is structural rather",
                "than a preference. A mine is not a building that makes stone - it is a",
                "doorway for the miner's shaft goal, which sinks a 1x2 shaft STRAIGHT DOWN",
                "from under the hut, drops a ladder column and cuts branch levels off it.",
                "Under a village that is a mine. Under an islet with a six-block keel it is",
                "a hole punched clean through the bottom, and then a miner standing in open",
                "sky above 150 blocks of nothing, digging at air, for ever. Putting `mine`",
                "back on an islet will do exactly that.",
                "",
                "The other three are excluded because the subtype needs something an island",
                "does not have:",
                "  lumber  - the camp is saplings the lumberjack fells and replants, but he",
                "            ranges for trees, and up there every other tree is on another",
                "            island. A camp that runs dry is a worker walking to the rim.",
                "  fishery - a jetty with no water is a shed. It is already the one subtype",
                "            the ground code refuses to place without water nearby.",
                "  tank_factory - 20x20x31 of authored NBT, bigger than any islet worth",
                "            bridging to, and the sky village registers its own centre",
                "            piece as one already.",
                "",
                "What is left - wheat_farm, cow_pen, sheep_pen, forge, kitchen - are all",
                "self-contained: the work happens inside the building's own walls, on",
                "ground the structure brings with it. That is the property an islet needs.",
                ""
            ).defineList("isletExcludedSubtypes", List.of("mine", "lumber", "fishery", "tank_factory"),
                o -> o instanceof String);
            // Runs once per island and is then recorded as done. It clears only solid blocks
            // between just above the real ground and the island's underside, outside the island's
            // footprint. With ground at y=70 and a keel bottom at y=180, that is roughly y=73 to
            // y=179. Columns in unloaded chunks are skipped.
            SKY_CLEAR_OLD_RAMPS = b.comment(
                "REPAIR EXISTING SAVES: takes down the road ramps an older build left",
                "hanging under a sky island. Runs once per island, the first time it is",
                "awake, and is then recorded as done - a repair that rewrites blocks must",
                "not re-run on every world load.",
                "",
                "It works by HEIGHT, not by material, and that is the only test available:",
                "a ramp is made of dirt, stone and grass and so is the island. But their",
                "positions cannot overlap - an island is only ever placed where the ground",
                "is more than islandDepth + groundClearance below it - so the band between",
                "the real terrain and the island's keel is open air by construction, and",
                "anything solid in it was put there by us.",
                "",
                "It will not touch: any column inside the island's own footprint (that is",
                "the keel), anything at or above the island's underside (that is where the",
                "bridges are), anything within 2 blocks of the real ground below (so a",
                "hill, a tree or a player's house down there is never in range), or any",
                "column whose chunk is not loaded - reading one would generate terrain.",
                "Default: true",
                ""
            ).define("clearOldRamps", true);
            // With no interceptor available for a fight near an own claim, nothing is sent. A
            // bomber is never sent in its place there, so this can leave a battle with no aircraft
            // at all.
            SKY_BOMBER_SPARE_OWN_CLAIM = b.comment(
                "A BOMBER is never sent to a fight that is over, or close to, one of the",
                "launching faction's OWN claims. Only the INTERCEPTOR flies there.",
                "A bomb is an area weapon and the compat picks its own targets, so a",
                "bombing run above your own village craters the village - and the",
                "friendly-fire guard cannot help with that: it spares your recruits and",
                "workers, not your buildings, not an ally's men and not a player standing",
                "underneath. An interceptor has no such problem.",
                "If no interceptor is available the village sends NOTHING rather than", "substitute a bomber.",
                "false = the old behaviour, bombers fly wherever the fight is."
            ).define("bomberSpareOwnClaim", true);
            // Alliance is tested in both directions, as combat and convoys test it. This key
            // widens the bomber ban to ally claims and works independently of bomberSpareOwnClaim.
            SKY_BOMBER_SPARE_ALLY_CLAIMS = b.comment(
                "An ALLY's claim is spared by the bomber as well as the faction's own.",
                "Their buildings burn the same and their men die the same, and an ally's",
                "village is by definition somewhere our own troops are likely to be",
                "standing - the reason for the rule does not stop at our border.",
                "Alliance is the same both-directions test combat and convoys use, so a",
                "one-sided diplomacy row cannot make the two disagree.", "false = only our own claim is spared.",
                "Has no effect where bomberSpareOwnClaim is the only thing switched on;",
                "the two are independent, and turning BOTH off restores the behaviour", "before 1.0.7.92TC-49."
            ).define("bomberSpareAllyClaims", true);
            // Range 0..256. The required distance from a claim is airWingRadius plus this margin:
            // at the defaults 48 + 32 = 80 blocks. A fight 70 blocks from a spared claim gets no
            // bomber; one 90 blocks away may.
            SKY_BOMBER_CLAIM_CLEARANCE = b.comment(
                "Extra blocks, on top of airWingRadius, that a fight must be clear of the",
                "faction's own claim before a BOMBER may be sent to it.",
                "The base figure is airWingRadius itself, because that is how far from",
                "the site the mission looks for something to hit - so a claim inside it is",
                "a claim the bomber may attack. This adds a margin on top for a craft",
                "that overshoots and for a bomb that drifts.",
                "Applies to whichever of bomberSpareOwnClaim / bomberSpareAllyClaims",
                "is switched on; ignored when both are off. 0 = no margin."
            ).defineInRange("bomberClaimClearance", 32, 0, 256);

            // Range 4..128 blocks, horizontal. The default 12 makes the freighter cruise until it
            // is nearly overhead and then come down almost vertically. Keep it at or below
            // airConvoyDescendRadius (64).
            SKY_AIR_CONVOY_APPROACH_RADIUS = b.comment(
                "How close the freighter FLIES before it stops flying and starts coming down.",
                "Small on purpose: this is the point it descends onto, so anything large",
                "lands it short of the village - at 64 it settled outside the claim entirely,",
                "which is what this key was split off to fix. It cruises the whole way in and",
                "then descends more or less vertically onto the centre.",
                "Raise it if aircraft clip the village's own towers on the way down."
            ).defineInRange("airConvoyApproachRadius", 12, 4, 128);
            // A DoubleValue in blocks per tick: the default 0.35 is 7 blocks a second, and the
            // maximum 2.0 is 40. The descent slows over its last stretch whatever this says. 0.0
            // leaves the descent to the aircraft mod.
            SKY_AIR_CONVOY_DESCENT_SPEED = b.comment(
                "How fast a freighter comes down, in blocks per tick (x20 = blocks/second).",
                "0.35 = about 7 blocks a second, so a descent from cruising height takes",
                "roughly fifteen seconds and reads as an airship settling rather than",
                "falling. It eases off over the last stretch regardless of this value.",
                "0 = do not drive the descent at all, and leave it to the aircraft mod's own",
                "idle-landing (which is what happened before TC-35: it did not come down)."
            ).defineInRange("airConvoyDescentSpeed", 0.35, 0.0, 2.0);
            // Range 1..32 blocks. It is measured above the higher of the ground and the village
            // centre, and it applies only when no pad is held. Pads use airConvoyMinHoverOverPad
            // instead, and the pad headroom floor is this value + 3.
            SKY_AIR_CONVOY_LANDING_CLEARANCE = b.comment(
                "Blocks above the ground (or above the village centre, whichever is higher)",
                "at which a descending freighter stops and holds.",
                "It deliberately does NOT touch down: the centre of a village is normally the",
                "tower, and the last few blocks of a vertical descent onto a roofline is where",
                "an aircraft clips a building. It hovers at delivery height, hands the cargo",
                "over, and the airframe returns to its hangar - which is also what stops a",
                "freighter sinking into a roof if the ground under it is misread."
            ).defineInRange("airConvoyLandingClearance", 6, 1, 32);

            // A DoubleValue: 0.08 blocks per tick is 1.6 blocks a second at full strength. The
            // nudge eases off as the craft closes on the pad and stops within half a block. It
            // acts only when a pad is held, so villages without pads are unaffected.
            SKY_AIR_CONVOY_PAD_HOMING = b.comment(
                "How hard a descending freighter steers onto the LANDING PAD it was cleared",
                "for, in blocks per tick. Only ever used when a pad is actually held; a",
                "village with no pads is unaffected.",
                "",
                "Why it is needed: the moment a flight enters its landing zone the pilot's",
                "move order is DROPPED, because holding one makes the aircraft compat keep",
                "its cruising altitude and refuse to come down. From then on nothing is",
                "flying the craft, and the descent only bled its leftover horizontal speed",
                "away - so it sank straight down from wherever it happened to be when it",
                "arrived, which is anywhere inside the approach radius. It came down NEAR",
                "the pad rather than ON it.",
                "",
                "This is a gentle nudge, not a second pilot: it eases off as the craft",
                "closes on the deck and stops entirely within half a block, so it settles",
                "rather than hunting side to side. Nothing else writes X/Z during a",
                "descent, so there is no authority to fight.",
                "0 = off (sink where you are, the old behaviour).",
                "Default: 0.08",
                ""
            ).defineInRange("airConvoyPadHoming", 0.08, 0.0, 1.0);

            // A DoubleValue from 0.0 to 32.0, measured from the pad itself. The default 2.0 is
            // well under the 6 blocks used over a centre. 0.0 puts the hull's hold point level
            // with the deck.
            SKY_AIR_CONVOY_MIN_HOVER = b.comment(
                "How high above a PAD a flight hovers while it is being unloaded or",
                "serviced, in blocks, measured from the pad itself.",
                "⚠️ THIS IS THE HOLD HEIGHT OVER ANY PAD - a service station, a sky",
                "hangar's apron, or a pad a village built. It is deliberately much lower",
                "than airConvoyLandingClearance (6), which applies when there is NO pad and",
                "the craft is holding over the village CENTRE: that number exists because a",
                "centre is normally a tower and the last few blocks of a descent onto a",
                "roofline is where an aircraft clips a building.",
                "A pad is a flat deck somebody built to be landed on, so there is nothing",
                "to clip - and a freighter that unloads or takes on fuel from six blocks up",
                "does not read as having stopped there at all.",
                "It still never touches down: 2 keeps the hull clear of the deck."
            ).defineInRange("airConvoyMinHoverOverPad", 2.0, 0.0, 32.0);

            // With false, the warship is kept out of both the hangar's build queue and /vrsky
            // commission. The large landing pad keeps working either way, because addon craft
            // wider than largePadMinWidth also use it.
            SKY_WARSHIP_ENABLED = b.comment(
                "May a village build or commission the WARSHIP?",
                "",
                "OFF for now. The warship is the military airship and it is not finished:",
                "it is the one airframe large enough to need a large landing pad, and the",
                "rest of its behaviour - what it does at a war, how it is crewed, what it",
                "is worth - is not settled. Building one today gets a village an",
                "expensive aircraft that mostly parks.",
                "",
                "The LARGE LANDING PAD is deliberately left in and working. It is not the",
                "warship's alone: any Immersive Aircraft addon craft wider than",
                "largePadMinWidth uses one, and a builder who has laid a large deck should",
                "keep it whatever this switch says.",
                "",
                "Turning it on restores the warship everywhere - the hangar's build queue",
                "and /vrsky commission alike - with no other change.",
                "Default: false",
                ""
            ).define("warshipEnabled", false);
            // Measured from the aircraft's bounding box width. Large pads are 5x5 and ordinary
            // ones 3x3, so the default 2.6 sends anything that would not fit a 3-wide deck to a
            // large pad. A 3.2-wide craft needs one; a 2.4-wide craft does not.
            SKY_LARGE_PAD_MIN_WIDTH = b.comment(
                "How wide an aircraft must be before it needs a LARGE landing pad.",
                "",
                "Measured off the aircraft's own bounding box, never a list of names: the",
                "warship is the big one this mod ships, but Immersive Aircraft addons ship",
                "their own and a hard-coded list would quietly give one of those the wrong",
                "deck. \"Which aircraft are large\" is a question the aircraft can already",
                "answer, so it is asked.",
                "",
                "An ordinary pad's deck is 3x3 and a large one's is 5x5, so this is",
                "roughly \"wider than a 3x3 deck holds\".",
                "Default: 2.6",
                ""
            ).defineInRange("largePadMinWidth", 2.6, 1.0, 16.0);
            // Only ever loosens the rule for civilian craft, and even then an ordinary pad is
            // tried first. A large aircraft is never placed on an ordinary pad, whatever this
            // says.
            SKY_LARGE_PAD_SERVES_SMALL = b.comment(
                "May a CIVILIAN aircraft use a large landing pad when no ordinary pad is",
                "free?",
                "",
                "Off by default, and that is the point of having two kinds: a large deck",
                "is built for the aircraft that cannot use anything else, and a cargo",
                "airship parked on it while a warship circles is the failure the size",
                "distinction exists to prevent. A large aircraft is NEVER given an",
                "ordinary pad whatever this says - it would sit across the surrounding",
                "blocks with its hull through somebody's roof.",
                "",
                "On, ordinary craft may fall back to a large deck, but still take an",
                "ordinary one first.",
                "Default: false",
                ""
            ).define("largePadServesSmallCraft", false);
            // Range 0..72000 ticks, up to one hour. The default 2400 is 120 s. Usually the glow
            // ends earlier, when the owner comes within commissionGlowNear; the timer covers an
            // owner who never does. 0 disables the glow.
            SKY_COMMISSION_GLOW_TICKS = b.comment(
                "How long a freshly delivered COMMISSIONED airframe glows for the player",
                "who paid for it.",
                "",
                "It is a \"your aircraft is ready, it is over there\" marker: a village is a",
                "big place and the chat line otherwise gives a coordinate to navigate to",
                "by reading numbers. The glow shows through buildings.",
                "",
                "This is the BACKSTOP, not the usual ending - the glow normally stops the",
                "moment its owner walks up to it (commissionGlowNear). The timer is for an",
                "owner who logged off or never went to look.",
                "0 = no glow at all.",
                "Default: 2400 (two minutes)",
                ""
            ).defineInRange("commissionGlowTicks", 2400, 0, 72000);
            // A DoubleValue from 1.0 to 128.0 blocks. Only the paying owner's distance is checked,
            // so a teammate passing by at 10 blocks does not end the glow for him.
            SKY_COMMISSION_GLOW_NEAR = b.comment(
                "How close the OWNER has to get before his commissioned airframe stops",
                "glowing.",
                "",
                "The glow exists to answer \"where is it\", so the moment that question is",
                "answered it has no further job.",
                "",
                "Checked against the owner and nobody else: a teammate walking past would",
                "otherwise put the marker out for a man who has not been near it, which",
                "leaves him with the coordinate and nothing else.",
                "Default: 25",
                ""
            ).defineInRange("commissionGlowNear", 25.0, 1.0, 128.0);

            // A DoubleValue applied to the road budget for flights only. At the default, 320 × 16
            // = 5120, exactly the 80-slot hold, so the hold becomes the limit. At 8 the budget is
            // 2560 and binds before the hold does. A poor village still sends only half its
            // surplus.
            SKY_AIR_CONVOY_LOAD_FACTOR = b.comment(
                "How many times a ROAD convoy's load a FLIGHT carries, before the",
                "freighter's own hold caps it.",
                "",
                "A freighter is not a cart and was being loaded like one: the road budget",
                "(convoyMaxUnits, 320 by default) was the real limit and the hold cap of",
                "slots x 64 - 5,120 on the shipped cargo airship - never bound. An",
                "airship therefore left with 320 units and eighty cargo slots of which",
                "eight were used.",
                "",
                "AIR ONLY. The road budget is a balance decision about carts, ambushes",
                "and escort contracts; scaling the two together would re-tune every",
                "ground convoy in the world as a side effect of filling an airship.",
                "",
                "⚠️ This raises the CEILING, not the load. A convoy still takes only half",
                "of what each resource has spare above convoyKeepAtHome, so a poor",
                "village sends exactly what it sent before and only a village with a real",
                "surplus fills a hold. The true ceiling stays airConvoySlots x 64 - tune",
                "THAT to change how much an airframe can physically carry.",
                "Default: 16 (320 x 16 = 5,120, so the HOLD becomes the limit)",
                ""
            ).defineInRange("airConvoyLoadFactor", 16.0, 1.0, 200.0);
            // With false, airframes keep the fittings they were built with and no counter is
            // charged. With true, the price comes out of the village's iron, copper, gold and coal
            // counters rather than as items.
            SKY_FITTING_WORKS_ENABLED = b.comment(
                "The hangar MAKES aircraft fittings out of the village's own materials and",
                "refits a freighter for the flight it is about to make.",
                "",
                "Off = an airframe keeps whatever it was built with and nothing is charged.",
                "Prices are Immersive Aircraft's own recipes flattened into the counters a",
                "village keeps (iron/copper/gold/coal) - see sky/FittingWorks. The exotic",
                "ingredients of a nether engine (netherite, blaze rods, magma cream) are",
                "PRICED rather than demanded: a village has no way to obtain them, so",
                "requiring the real items would make that engine permanently uncraftable.",
                "Default: true",
                ""
            ).define("fittingWorksEnabled", true);
            // A multiple of airConvoyMinJourney. At the defaults 2.5 × 400 = 1000 blocks: a
            // 1200-block flight gets the eco engine and a 700-block one the nether engine. With
            // airConvoyMinJourney at 0 the threshold is 0, so every journey counts as a long haul.
            SKY_ECO_ENGINE_JOURNEY_FACTOR = b.comment(
                "How many times airConvoyMinJourney counts as a LONG HAUL, for choosing",
                "which engine a freighter is refitted with before a flight.",
                "",
                "At or above it the eco engine goes in - fuel is what limits a long",
                "flight. Below it the nether engine does, because over a short distance",
                "fuel is not the problem and speed is.",
                "",
                "Expressed as a multiple of the distance at which a faction already",
                "decides to fly at all, rather than as its own number of blocks: two",
                "unrelated notions of \"a long journey\" would drift apart the first time",
                "either was tuned.",
                "Default: 2.5",
                ""
            ).defineInRange("ecoEngineJourneyFactor", 2.5, 1.0, 20.0);
            // Range 0..12000 ticks. The default 200 gives 10 s to descend before the cargo is
            // delivered from wherever the craft is. 0 delivers the moment it is overhead.
            SKY_AIR_CONVOY_DESCEND_GRACE_TICKS = b.comment(
                "How long a freighter hovering over its destination is given to come DOWN",
                "before it delivers from where it is.",
                "A flight is over when it is above the claim, not when it has touched the",
                "ground: the crates go into the village's chests either way. Landing is how",
                "an arrival LOOKS, and a landing that never completes must not be able to",
                "hold a paid-for delivery hostage - the aircraft would hang over the village",
                "for ever and the load would eventually be written off as lost.",
                "So the descent is attempted, given this long, and then the delivery happens",
                "regardless. Raise it if you would rather always see a landing; 0 = deliver",
                "the instant it is overhead, with no descent at all."
            ).defineInRange("airConvoyDescendGraceTicks", 200, 0, 12000);
            // A probability from 0.0 to 1.0: the default 0.25 flies about one convoy in four. It
            // applies only to ground villages with Aeronautics, and only for journeys between
            // airConvoyMinJourney and airConvoyAlwaysBeyond.
            SKY_AIR_CONVOY_GROUND_CHANCE = b.comment(
                "Chance that a GROUND village which has researched Aeronautics sends a",
                "given convoy by air instead of by road.",
                "⚠️ Air convoys ADD VARIETY, they do not replace ground ones. A ground",
                "village still has roads and its couriers still work, and flying every",
                "shipment would quietly delete the ground convoy system for that faction -",
                "including the escort contract, the ambush and the raid, none of which an air",
                "convoy has. 0 = ground factions never fly their cargo (they can still build",
                "aircraft); 1 = they always do.",
                "SKY villages are NOT affected by this key: their capital is an island with no",
                "road off it, so they always fly."
            ).defineInRange("airConvoyGroundChance", 0.25, 0.0, 1.0);
            // Stored under the key airConvoyCruiseSpeed. The value is an absolute target in blocks
            // per tick, not a multiplier: the default 0.35 is 7 blocks a second. The assist never
            // slows a craft that is already slower, and moves toward the target by at most 5% a
            // tick.
            SKY_AIR_CONVOY_SPEED = b.comment(
                "Cruise speed of a convoy aircraft, in BLOCKS PER TICK (x20 for blocks",
                "⚠️ RENAMED from airConvoySpeed, which meant a MULTIPLIER. The two cannot",
                "share a key: Forge never rewrites a key an existing file already has, so a",
                "config carrying the old 1.6 would have been read as 1.6 BLOCKS PER TICK -",
                "32 m/s - by the new code. Any leftover airConvoySpeed line is ignored and", "can be deleted.",
                "per second). 0 = no assist, the airframe flies at its own speed.",
                "0.35 is about 7 m/s - a little above a sprinting player, which reads as",
                "purposeful without being silly for an airship.",
                "⚠️ An ABSOLUTE target, deliberately not a multiplier. The vehicle computes",
                "each tick's motion from the previous tick's, so a per-tick multiplier",
                "COMPOUNDS: 1.6x applied sixty times a second does not settle at 1.6x, it runs",
                "away until it hits its cap and sits there. That is what made a 'moderate' 1.6",
                "produce an airship pinned at 18 m/s.",
                "Never brakes a craft already slower by its own choice, and approaches the",
                "target by at most 5% a tick."
            ).defineInRange("airConvoyCruiseSpeed", 0.35, 0.0, 2.0);
            // Worked bands at the defaults for a ground village that can fly: under 400 blocks it
            // always walks, from 400 to 800 the chance keys decide, and beyond 800 it always
            // flies. 0 removes the forced-flight band.
            SKY_AIR_CONVOY_ALWAYS_BEYOND = b.comment(
                "Beyond this distance a village that CAN fly always flies - the",
                "chance rolls stop applying.",
                "At this range a road is not a risk worth taking: a courier walking it is",
                "hours of exposure to everything in between, and stopping that toll is the",
                "whole reason a faction builds a freighter.",
                "Below it the ordinary mix still applies, so short and middling hauls keep",
                "to the road - and keep the escort contract, the ambush and the raid with", "them.",
                "A faction that cannot fly is unaffected: it walks the distance as always.",
                "0 = off, distance never forces a flight."
            ).defineInRange("airConvoyAlwaysBeyond", 800, 0, 16384);
            // A DoubleValue in degrees, used only when the vehicle's forward direction cannot be
            // read. Because thrust follows the forward direction, which is derived from yaw, a
            // nonzero value turns the flown course as well as the drawn model.
            SKY_AIR_CONVOY_MODEL_YAW_OFFSET = b.comment(
                "FALLBACK model-yaw offset, in degrees. Normally unused.",
                "The offset between the entity's yaw and where its MODEL points is derived",
                "automatically from the vehicle's own getForwardDirection(), per airframe,",
                "so no hand calibration is needed. This value is used only if that method",
                "cannot be read - a mod update renaming it degrades to this rather than to",
                "a silently wrong heading.", "The entity's yaw is already correct - measured in flight, yaw 161.9",
                "against a bearing of 161.9 - but an Immersive Aircraft vehicle is a",
                "bbmodel whose forward axis need not be the axis Minecraft calls yaw 0, so",
                "a perfectly-aimed entity can still be DRAWN across its own course. That",
                "offset lives in that mod's model files and cannot be derived here, which",
                "is why this is a setting rather than a fixed number.",
                "NOTE this also rotates the course: thrust is applied along the vehicle's",
                "forward direction, which comes FROM yaw. Use it to make the model lead,", "not to trim the route."
            ).defineInRange("airConvoyModelYawOffset", 0.0, -180.0, 180.0);
            // Worked at the default 25°: a craft 20° off course is left to the compat's own
            // steering, while one 30° off is brought back round at airConvoyTurnRate. 0 corrects
            // every tick; 180 never corrects.
            SKY_AIR_CONVOY_TURN_DEADBAND = b.comment(
                "How far off course, in DEGREES, an aircraft may be before we correct",
                "its heading at all.", "The Recruits compat also steers the vehicle every tick, toward a target",
                "that is close to ours but never identical - so without a deadband the two",
                "tug the heading a degree or two back and forth constantly: correct on",
                "average, visibly unsteady.",
                "Inside this band nothing is written and the compat's own turn runs to",
                "completion; outside it we bring the nose back round.",
                "0 = correct always (unsteady), 180 = never correct."
            ).defineInRange("airConvoyTurnDeadband", 25.0, 0.0, 180.0);
            // At the default 3° per tick (60° a second), a 90° turn takes 30 ticks and a full
            // reversal 60 ticks, 3 s. The text puts the compat's own rate near 5° a tick, which is
            // why the range's upper values are not recommended.
            SKY_AIR_CONVOY_TURN_RATE = b.comment(
                "How fast a convoy aircraft may turn, in DEGREES PER TICK.",
                "3.0 is a wide, deliberate arc - an airship should not pivot.",
                "The Recruits compat turns its own aircraft at about 5 deg/tick, so",
                "anything much above that overwrites a turn already in progress rather",
                "than helping it: two authorities on one axis, which is what made earlier",
                "attempts at this look like no rotation at all."
            ).defineInRange("airConvoyTurnRate", 3.0, 0.5, 15.0);
            // Checked before the wartime roll, so a war does not make a short journey fly. Sky
            // villages skip this check. 0 lets distance play no part, and also brings the
            // eco-engine threshold down to 0.
            SKY_AIR_CONVOY_MIN_JOURNEY = b.comment(
                "Shortest journey, in blocks, that a GROUND village will send by air.",
                "Flying is for distance: a freighter is an expensive, slow-to-build answer to",
                "a long haul, and sending one two villages down the road wastes the airframe",
                "on a trip a courier walks perfectly well - and takes the load out of reach of",
                "the escort contract and the ambush, which are what make a short convoy",
                "interesting to a player.",
                "Checked BEFORE the wartime roll: a war does not make a short journey worth an",
                "aircraft, it only raises how often a LONG one flies.",
                "0 = distance is not considered. SKY villages ignore this entirely - their",
                "capital is an island with no road off it, so they always fly."
            ).defineInRange("airConvoyMinJourney", 400, 0, 8192);
            // Replaces airConvoyGroundChance, not adds to it, while the faction is at war with
            // anyone: 0.85 against 0.25 in peace. It has the same distance bounds, so below
            // airConvoyMinJourney the flight is still refused.
            SKY_AIR_CONVOY_WARTIME_CHANCE = b.comment(
                "As airConvoyGroundChance, but while the faction is AT WAR with anyone.",
                "An air convoy is the one shipment that cannot be intercepted - every",
                "raiding party in this mod is a ground party - so a faction with a war on",
                "and the aircraft to do something about it should not be sending crates down",
                "a road through a warzone at its peacetime odds. This is also what the",
                "freighter is FOR: one cargo airship keeps a faction supplied while its roads", "are unsafe.",
                "Deliberately below 1.0 by default: a faction permanently at war would",
                "otherwise stop using ground convoys entirely, and the ground convoy system -",
                "escort contracts, ambushes, raids - is most of what makes a war visible.",
                "SKY villages are unaffected: their capital always flies."
            ).defineInRange("airConvoyWartimeChance", 0.85, 0.0, 1.0);
            // Range 0..64 blocks above the ground under the craft. It is released inside
            // airConvoyDescendRadius so landings can go under it. 0 removes the floor.
            SKY_AIR_CONVOY_TERRAIN_CLEARANCE = b.comment(
                "Blocks of clear air an aircraft is kept above the ground BENEATH IT.",
                "A collision floor, not a cruising height: the compat is asked to cruise at",
                "airConvoyMinAltitude, so this sits far below what it aims for and never fires",
                "in normal flight. It only acts when the craft is genuinely about to hit",
                "terrain, and is released inside airConvoyDescendRadius so it can still land.",
                "0 = off (an aircraft may then fly into a hillside)."
            ).defineInRange("airConvoyTerrainClearance", 10, 0, 64);
            // The banner is a copy of the faction's and the hull colour is a property, so no item
            // is consumed. A craft with no banner or dye slot is simply skipped.
            SKY_AIRCRAFT_LIVERY = b.comment(
                "A faction's aircraft fly its BANNER (in the banner slot) and its COLOUR",
                "(on the hull), like its towers and its soldiers' shields already do.",
                "An airframe seen from a distance is otherwise anonymous, and an aircraft is",
                "the one thing in this mod normally seen from far away and from underneath.",
                "Costs nothing: the banner is a copy of the faction's own and the hull colour",
                "is a property, so no dye item is consumed. A craft with no banner or dye slot",
                "is simply skipped."
            ).define("aircraftLivery", true);
            // Applies to sky factions only. Because the Aircraft technology is granted at
            // founding, this gate usually passes; it refuses only where that technology is
            // unavailable.
            SKY_GROUND_NEEDS_AIRCRAFT = b.comment(
                "A SKY faction may only found its ground settlements while it can FLY.",
                "The settlers themselves travel exactly as they always have; what the",
                "aircraft buys is the right to plant a colony down there at all - an island",
                "with no aircraft has no way to reach the ground.",
                "A sky faction is granted the Aircraft technology at founding, so this",
                "normally passes; it bites only where the tech genuinely is not available",
                "(banned by an admin, tree switched off, or the aircraft mods absent).",
                "GROUND factions are never affected by this key."
            ).define("groundSettlementsNeedAircraft", true);

            // Covers civilian convoys only. Military sorties get their fuel minted whatever this
            // says, so turning it on cannot ground a war already under way.
            SKY_AVIATION_FUEL_ENABLED = b.comment(
                "Civilian air convoys burn a per-faction fuel reserve.",
                "Off restores the old behaviour exactly: fuel is minted from nothing and",
                "a flight can never run dry. Service stations still work with this off -",
                "they simply top a craft up that was never going to run out.",
                "MILITARY sorties (warships, bombers, interceptors) are NOT affected by",
                "this key at any setting: their fuel is minted as it always was, so a war",
                "already in progress cannot be grounded by turning this on."
            ).define("aviationFuelEnabled", true);
            // Range 0..100000 coal blocks. At 9 coal per block the default 256 equals 2304 coal,
            // which is four full 64-block loads. 0 leaves no room in the reserve at all.
            SKY_AVIATION_FUEL_CAP = b.comment(
                "Largest aviation reserve a faction may hold, in COAL BLOCKS.",
                "The reserve is a buffer between the mine and the aerodrome, not a second",
                "stockpile: a cap this size is roughly four full flights' worth, so a",
                "village that stops mining stops flying within a few journeys."
            ).defineInRange("aviationFuelCap", 256, 0, 100_000);
            // Each block moved costs coalPerFuelBlock coal, so the default 8 draws 72 coal a
            // cycle. Filling an empty reserve to the default 256 takes 32 cycles, with nothing
            // moved once the cap is reached.
            SKY_AVIATION_FUEL_PER_CYCLE = b.comment(
                "Coal BLOCKS moved from the faction's coal counter into the aviation",
                "reserve each economy cycle, while the reserve is below its cap.",
                "Costs coalPerFuelBlock coal per block moved."
            ).defineInRange("aviationFuelPerCycle", 8, 0, 10000);

            // With true, a flight draws from the faction's coal counter when the reserve runs
            // short, still respecting the leader's reserve and the firearm floor. With false, the
            // reserve's fill rate limits how fast aircraft can be fuelled, however much coal has
            // been mined.
            SKY_AVIATION_FUEL_FROM_STORES = b.comment(
                "Let a flight reach THROUGH the aviation reserve into the faction's own",
                "coal when the reserve cannot cover what it needs.",
                "The reserve is a BUFFER in front of the coal counter, filled at",
                "aviationFuelPerCycle blocks per economy cycle. That pace is right for",
                "stockpiling and far too slow to answer a flight that needs fuel now: a",
                "village sitting on hundreds of coal would be told it had none, and its own",
                "aerodrome would advertise itself as shut, until enough cycles had run.",
                "The separation the buffer exists for is unaffected - it is still what a",
                "flight burns, the pull still respects the leader's reserve and the firearm",
                "floor, and the forge still cannot take fuel back out of it. Only the", "timing changes.",
                "Turn this OFF to make the reserve a hard ceiling on how fast a faction can",
                "fuel aircraft, whatever it has mined. Default: true"
            ).define("aviationFuelFromStores", true);

            // A DoubleValue in coal blocks per 1000 blocks flown. At the default 12, an 1835-block
            // flight burns about 22 blocks, and a full 64-block load lasts about 5333 blocks to
            // empty. Fitted upgrades and the urgency fuel factor multiply this figure. 0 turns the
            // charge off.
            SKY_AIR_CONVOY_FUEL_PER_1K = b.comment(
                "Coal BLOCKS a civilian air convoy burns per 1000 blocks flown.",
                "The aircraft mod burns its own fuel and over a journey the amount is",
                "invisible: one coal block is 16,000 ticks of boiler and a 1835-block",
                "flight lasts about 5,200, so a whole delivery consumed about a THIRD of",
                "ONE block out of a 64-block load. Reported as a freighter 'stuck at 52%",
                "fuel' - it was not stuck, its journey cost nothing.",
                "That silently cancelled everything built on a flight running LOW: the",
                "divert threshold could never be reached by flying, so no aircraft ever",
                "went looking for a service station unless it launched short, and no",
                "upgrade that changes fuel consumption changed anything visible.",
                "This is the bill the addon charges instead, and it is what the airframe's",
                "fitted upgrades and the wartime throttle both multiply.",
                "At the default a 64-block load covers about 5300 blocks before dropping",
                "under airConvoyFuelDivertBelow, so a short hop is free and a long haul",
                "needs a station. 0 = off (the old behaviour). Default: 12.0"
            ).defineInRange("airConvoyFuelPerThousandBlocks", 12.0, 0.0, 500.0);

            // Decided once at dispatch and kept for the whole flight. A war at either end picks
            // the war pair of multipliers; a world with no war anywhere picks the peace pair;
            // otherwise both stay at 1.
            SKY_URGENCY_ENABLED = b.comment(
                "Fly convoys harder in wartime and easier in peacetime.",
                "A war at EITHER end - the sender's or the receiver's - buys speed with",
                "fuel, because a convoy that arrives after the siege is decided delivered",
                "nothing. A world with no war anywhere spends hours to save coal instead.",
                "The throttle multiplies with the airframe's fitted upgrades, because it",
                "is the same trade made by the pilot rather than by the workshop.",
                "Decided ONCE at dispatch: the estimate becomes the deadline, so a treaty",
                "signed mid-flight must not retroactively lengthen a journey the convoy",
                "was never flown to. Default: true"
            ).define("urgencyEnabled", true);

            // Range 0..100000 blocks. At the default 600, a 500-block hop flies at 1.0 speed and
            // 1.0 fuel even in wartime. 0 lets every journey be throttled.
            SKY_URGENCY_SHORT_HAUL = b.comment(
                "Journeys SHORTER than this (blocks) are always flown normally, whatever",
                "the diplomacy says.", "A throttle is a trade and a short hop has nothing to trade for: 30% more",
                "fuel to arrive a few seconds earlier buys nothing, and a leisurely cruise",
                "over the same hop saves a fraction of one coal block and delays a",
                "delivery for it. Default: 600"
            ).defineInRange("urgencyShortHaulBlocks", 600, 0, 100_000);

            // A DoubleValue from 1.0 to 4.0. At 1.35 the journey takes 1/1.35, about 74% of the
            // normal time. A 2000-block wartime flight paired with the 1.5 fuel factor burns 36
            // blocks instead of 24.
            SKY_URGENCY_WAR_SPEED = b.comment(
                "Speed multiplier for a wartime flight. 1.35 = arrives in about 74% of",
                "the normal time. Default: 1.35"
            ).defineInRange("urgencyWarSpeed", 1.35, 1.0, 4.0);

            // The fuel multiplier that comes with the war speed, range 1.0..8.0. It multiplies
            // airConvoyFuelPerThousandBlocks: at the defaults 12 × 1.5 = 18 blocks per 1000.
            SKY_URGENCY_WAR_FUEL = b.comment(
                "What that speed costs, as a fuel multiplier. Default: 1.5"
            ).defineInRange("urgencyWarFuel", 1.5, 1.0, 8.0);

            // A DoubleValue from 0.25 to 1.0. At 0.85 a journey takes about 1/0.85, roughly 118%
            // of the normal time. This applies only when no faction in the world is at war.
            SKY_URGENCY_PEACE_SPEED = b.comment(
                "Speed multiplier when NOTHING in the world is at war. Below 1 = slower.",
                "Default: 0.85"
            ).defineInRange("urgencyPeaceSpeed", 0.85, 0.25, 1.0);

            // The peacetime fuel multiplier, range 0.1..1.0. At the defaults 12 × 0.8 = 9.6 blocks
            // per 1000, so a full 64-block load lasts about 6667 blocks instead of 5333.
            SKY_URGENCY_PEACE_FUEL = b.comment(
                "What that saves, as a fuel multiplier. Default: 0.8"
            ).defineInRange("urgencyPeaceFuel", 0.8, 0.1, 1.0);
            // Range 1..64. The same rate converts both ways: moving reserve fuel in, and valuing
            // loose coal against a block. At 9, 180 loose coal counts as 20 blocks.
            SKY_COAL_PER_FUEL_BLOCK = b.comment(
                "Coal spent per coal BLOCK of aviation fuel. 9 is the vanilla recipe and",
                "the same conversion the merchant already uses for coal blocks."
            ).defineInRange("coalPerFuelBlock", 9, 1, 64);
            // Only whole blocks are formed. With 9 per block, 20 loose coal becomes 2 blocks with
            // 2 coal left loose; 8 coal stays as it is.
            SKY_COMPACT_COAL_ON_LANDING = b.comment(
                "When an air convoy lands, loose COAL is packed into coal BLOCKS - in the",
                "station's chests where it puts down, and in the pilot's own pack when it", "gets home.",
                "Everything in this system is counted in blocks: the boiler burns them, the",
                "reserve holds them, a station's price is quoted against them. Loose coal",
                "still counts, at coalPerFuelBlock, but it takes nine slots to say what one",
                "could - so a station stocked by hand with lumps fills up with its own", "stock.",
                "Only WHOLE blocks are made and the remainder is left alone: rounding up",
                "would mint fuel out of eight lumps, and discarding it would destroy a", "player's coal."
            ).define("compactCoalOnLanding", true);

            // Range 0..1000 coal blocks. It acts as an absolute floor next to the percentage band
            // below, so a deliberately high value here is not overruled by the percentages.
            SKY_AIR_CONVOY_FUEL_DIVERT_BELOW = b.comment(
                "A civilian flight goes looking for a service station when its reserve",
                "falls below this many COAL BLOCKS (a lump of coal counts as a ninth of",
                "one, so 20 blocks is also 'about 180 coal').",
                "Below airConvoyFuelRefillBelow it will take the faction reserve instead",
                "rather than come down somewhere it cannot be served."
            ).defineInRange("airConvoyFuelDivertBelow", 20, 0, 1000);
            // A percentage of airConvoyFuelStack, picked per flight from within the Min..Max band
            // using the convoy's id. At the defaults, 30-40% of 64 gives a divert point between
            // about 19 and 26 blocks that stays fixed for each flight.
            SKY_AIR_CONVOY_DIVERT_PCT_MIN = b.comment(
                "A flight goes looking for a service station once its fuel falls below",
                "this PERCENTAGE of a full load (airConvoyFuelStack).",
                "A range rather than one number, for two reasons. Expressed against a full",
                "load it keeps meaning what it says if the stack size is ever retuned; and",
                "every flight picking the same instant to divert would send a whole",
                "aerodrome's worth of freighters onto one deck at once, which is a queue",
                "rather than an economy.", "The share is fixed per flight, taken from the convoy's own id, so a",
                "freighter sitting exactly on the boundary cannot flicker between", "diverting and turning back.",
                "airConvoyFuelDivertBelow above stays an absolute FLOOR in blocks, so",
                "raising it deliberately is not overruled by a percentage. Default: 30"
            ).defineInRange("airConvoyDivertPercentMin", 30, 1, 100);
            // Upper edge of the divert band, range 1..100. Keep it at or above
            // airConvoyDivertPercentMin and above the reserve band, so that stations are tried
            // before the reserve.
            SKY_AIR_CONVOY_DIVERT_PCT_MAX = b.comment(
                "The top of that range. Default: 40"
            ).defineInRange("airConvoyDivertPercentMax", 40, 1, 100);
            // Also picked per flight from the convoy's id. At the defaults, 5-10% of 64 gives
            // between about 3 and 6 blocks, far under the divert point, so a low flight looks for
            // a station first.
            SKY_AIR_CONVOY_RESERVE_PCT_MIN = b.comment(
                "The LAST RESORT: once a flight is below this percentage of a full load",
                "it draws on the faction's AVIATION RESERVE instead of waiting", "for a station.",
                "Deliberately far below airConvoyDivertPercentMin, and that ordering is",
                "the whole design. A flight goes SHOPPING first, and only reaches into",
                "its faction's own fuel when nowhere would sell to it - so a village with",
                "stations on its routes lives off them and keeps its reserve, and one",
                "without burns through what it has mined.",
                "Reversing the two would mean no flight ever visited a station: it would",
                "always be topped up out of the reserve before it ever read as low.",
                "Like the divert band this is a RANGE fixed per flight from the convoy's",
                "own id, so freighters do not all dip into the reserve on the same tick.", "Default: 5"
            ).defineInRange("airConvoyReservePercentMin", 5, 1, 100);
            // Upper edge of the reserve band, range 1..100. Keep it at or above
            // airConvoyReservePercentMin and below airConvoyDivertPercentMin.
            SKY_AIR_CONVOY_RESERVE_PCT_MAX = b.comment(
                "The top of that range. Default: 10"
            ).defineInRange("airConvoyReservePercentMax", 10, 1, 100);
            // Range 1..99. The default 15% of a 64-block load leaves about 9.6 blocks, under the
            // 30% divert minimum, so the test flight starts looking for a station at once. Keep it
            // above the reserve band if the test is meant to reach a station rather than the
            // reserve.
            SKY_TEST_LOW_FUEL_PCT = b.comment(
                "What percentage of a full load the /vrsky TEST dispatch leaves a flight",
                "with.", "The test exists to watch a freighter find a player's service station, and",
                "for that it has to actually BE low - emptying the faction's reserve stopped",
                "being enough once a flight could fuel from the village's coal on the",
                "ground. So the tanks are trimmed to this directly, after everything else", "has filled them.",
                "Kept well under airConvoyDivertPercentMin so the flight is looking for a",
                "station on its very first pass. Default: 15"
            ).defineInRange("testLowFuelPercent", 15, 1, 99);
            // With false, registrations stay in the save and are simply not offered to flights.
            // Switching back on restores every station with nothing lost.
            SKY_SERVICE_STATIONS_ENABLED = b.comment(
                "Landing pads may be registered as SERVICE STATIONS with a Service Marker",
                "(a stick with the debug stick's glint). A registered pad refuels civilian",
                "air convoys for a fee its owner sets, and a registered LARGE pad displays", "as a Service Pad.",
                "Off leaves every registration in the save untouched and simply stops them",
                "being offered, so switching it back on loses nothing."
            ).define("serviceStationsEnabled", true);
            // Range 16..4000 blocks, measured horizontally from the aircraft's current position. A
            // station right below a craft cruising 250 blocks up is at distance 0. An existing
            // config file keeps its old value when this default changes.
            SKY_SERVICE_DIVERT_RANGE = b.comment(
                "How far off its course a low flight will divert to reach a station, in",
                "blocks. Measured HORIZONTALLY from the aircraft - not from either end of",
                "the journey, and not through the air: a convoy cruises 250+ blocks up,",
                "so counting height would put a station directly beneath it out of range.",
                "The NEAREST usable station within this radius wins.",
                "1000 is deliberately generous. A convoy only diverts when it is actually",
                "low, an air route is well over a thousand blocks long, and a station the",
                "flight cannot reach is a station that never trades - so the failure mode",
                "of too small a number is an economy that silently does nothing, while the",
                "failure mode of too large a one is merely a longer detour.",
                "CHANGING THIS DEFAULT DOES NOT AFFECT AN EXISTING WORLD - Forge never",
                "rewrites a key a config file already has. Edit sky.toml, or use", "/vrconfig reset sky confirm."
            ).defineInRange("serviceDivertRange", 1000, 16, 4000);

            // Range 1..128 blocks around the clicked spot. The bound keeps a stray shift-click
            // from removing a pad across the village. The nearest pad within it is the one
            // cleared.
            SKY_MARKER_CLEAR_RANGE = b.comment(
                "How far a Service Marker looks when SHIFT-clicking away from a pad to",
                "clear the nearest one.", "A pad is an invisible property of a position - it may have no block at",
                "all, and even when it does the deck is nine blocks of ordinary floor",
                "with an unmarked centre. It cannot be aimed at and cannot be mined, so",
                "proximity is the only handle a player has on a misplaced one.",
                "Bounded so a stray shift-click on a fence post cannot delete a pad on",
                "the far side of the village - a deletion the player would only discover",
                "the next time a freighter failed to arrive. Default: 16"
            ).defineInRange("markerClearRange", 16, 1, 128);

            // Each station is scored as fee plus detour/100 × this rate. Worked at 2.0: a
            // 20-emerald station 300 blocks off scores 26, while a 30-emerald one 50 blocks off
            // scores 31, so the cheaper one wins. 0 picks the cheapest whatever the distance.
            SKY_SERVICE_DETOUR_COST_PER_100 = b.comment(
                "What 100 blocks of detour is worth, in emeralds, when a flight chooses",
                "between service stations.", "A flight used to take the NEAREST usable deck and never look at the",
                "price, so with two open stations on one route it flew past a 20-emerald",
                "pad to a 30-emerald one every time because it was a few blocks closer.",
                "Price alone would be just as wrong - a stop far off the route burns fuel",
                "and eats the delivery deadline - so both are counted in the same unit:",
                "the fee, plus the distance valued at this rate. A cheaper station wins",
                "unless it is far enough away to cost more to reach than it saves.",
                "Higher = flights care more about staying on course and will pay to do",
                "it. 0 = always take the cheapest, however far. Default: 2.0"
            ).defineInRange("serviceDetourCostPer100", 2.0, 0.0, 1000.0);
            // Range 1..32 blocks from the pad. Fuel is taken from and payment put into these
            // containers, so a station with none in range cannot trade and is skipped.
            SKY_SERVICE_CHEST_RANGE = b.comment(
                "How far from the pad the station's chest may stand, in blocks.",
                "The chest is where the fuel comes OUT of and the payment goes IN to, so a",
                "station with no chest in range cannot trade and is skipped."
            ).defineInRange("serviceChestRange", 6, 1, 32);
            // Range 1..32 containers, picked automatically on registration, nearest first with
            // ties broken by position. That keeps the same containers chosen on every pass.
            SKY_SERVICE_CHEST_MAX = b.comment(
                "How many containers one station may connect to. Any container counts -",
                "chest, barrel, hopper, a modded crate.",
                "Connected AUTOMATICALLY on registration: whatever is standing on the",
                "forecourt is part of it, and pointing at them would be a second setup",
                "step for something already said by putting them there.",
                "Nearest first, ties broken by position so the same ones are chosen every",
                "pass. The cap is what stops a station in a warehouse district quietly",
                "adopting somebody else's storage."
            ).defineInRange("serviceChestMax", 4, 1, 32);
            // Range 1..1000 coal blocks per visit. At the default 32, a flight arriving with 20
            // blocks leaves with 52. A station holding only 10 hands over those 10, and the flight
            // moves on.
            SKY_SERVICE_FUEL_PER_VISIT = b.comment(
                "Coal BLOCKS a station hands over in one visit, if it has them.",
                "A station with fewer serves what it has and the flight moves on."
            ).defineInRange("serviceFuelPerVisit", 32, 1, 1000);
            // Routing may use the stock last seen while a station's chunks are unloaded. On
            // arrival the containers are loaded and read for real, which also updates the
            // remembered figure. With false, only stations in loaded chunks can be chosen.
            SKY_SERVICE_REMEMBER_STOCK = b.comment(
                "A service station stays visible to flight routing while nobody is near it,",
                "using the stock last SEEN in its chests.",
                "",
                "A station's stock lives in chests in the world, and chests can only be",
                "read while their chunk is loaded - but convoys fly over unloaded land by",
                "design. Without this, a station is offered to flights only while somebody",
                "is standing near it, so in multiplayer another player's station is",
                "invisible most of the time and silently never trades. Single player",
                "barely shows the problem, because you are always near your own.",
                "",
                "It decides only which station is worth flying TO. The arrival re-checks",
                "the chests for real - the aircraft is standing on the deck, so they are",
                "loaded - and a flight sent to a station that has since been emptied is",
                "refused and carries on, which is what already happened when a chest was",
                "emptied mid-journey. That arrival check also updates the remembered",
                "figure, so an emptied station stops attracting flights after one of them",
                "rather than for ever.",
                "false = only stations whose chunks are loaded right now can be chosen.",
                "Default: true",
                ""
            ).define("serviceRememberStock", true);
            // Range 0..1024 emeralds. The default 8 is below the default maximum of 64. The
            // owner's own price, set later with the Service Marker, replaces it.
            SKY_SERVICE_DEFAULT_FEE = b.comment(
                "Emeralds a newly registered station charges per visit, before its owner",
                "sets its own price with the Service Marker."
            ).defineInRange("serviceDefaultFee", 8, 0, 1024);
            // Range 0..4096 emeralds. A station priced above what a faction will pay is simply
            // never chosen, so this bounds typing mistakes rather than balance.
            SKY_SERVICE_MAX_FEE = b.comment(
                "Highest flat emerald fee a station owner may set. A station that asks",
                "more than a faction will pay is simply never used, so this is a guard",
                "against a typo rather than a balance lever."
            ).defineInRange("serviceMaxFee", 64, 0, 4096);
            // Range 0..100 percent of the cargo, taken in whole items. At 25%, 10 items pay 2 and
            // 3 items pay nothing, because a share under one item is not taken.
            SKY_SERVICE_MAX_GOODS_TAX = b.comment(
                "Highest goods tax a station owner may set, as a PERCENT of the cargo",
                "aboard. Taken in whole items, so a small load may pay nothing."
            ).defineInRange("serviceMaxGoodsTax", 25, 0, 100);
            // Range 0..24000 ticks, up to 20 minutes. The default 600 is 30 s. Fuel and payment
            // move only when the clock completes, and any damage restarts it from the beginning. 0
            // makes servicing instant and removes the raid window.
            SKY_SERVICE_DWELL_TICKS = b.comment(
                "How long a flight sits on a service pad while it refuels, in ticks.",
                "600 = 30 seconds. THE FUEL AND THE PAYMENT MOVE AT THE END of it, not",
                "on touchdown: the wait IS the refuelling, so a flight driven off before",
                "it finishes leaves with nothing and the owner is paid nothing.",
                "The wait is the point rather than a cost: a parked freighter is the ONLY",
                "moment an air convoy is reachable by anything, so this is the window in",
                "which a station can be robbed and a raiding party can arrive.",
                "TAKING DAMAGE RESTARTS THE CLOCK, in full. Nobody goes on pumping fuel",
                "while they are being shot at, and without it an attacker only had to",
                "survive the remainder of a timer that was already running - so a raid",
                "arriving late was no raid at all. It also means a crew that is kept under",
                "fire never leaves, which is what makes a sustained attack on a station",
                "worth mounting rather than a nuisance.",
                "0 makes servicing instant and closes the window entirely."
            ).defineInRange("serviceDwellTicks", 600, 0, 24000);
            // Covers flights parked at a service pad only; airConvoysSafe still covers them in the
            // air. With false, a parked flight is as untouchable as a flying one.
            SKY_SERVICE_RAIDS = b.comment(
                "A flight PARKED at a service pad may be ambushed, even though",
                "airConvoysSafe keeps it safe in the air.",
                "Those two are not in conflict. airConvoysSafe exists because every raiding",
                "party in this mod is a GROUND party, so an ambush on something a thousand",
                "blocks up would be soldiers spawned under an airship they can neither reach",
                "nor see - a die with one face. A freighter standing on a deck is exactly",
                "the case that reasoning does not cover, and it is the first time raiders",
                "and bandits have anywhere to meet an air convoy at all.",
                "false = a parked flight is as untouchable as a flying one."
            ).define("serviceRaidsEnabled", true);
            // Rolled once when fuelling begins, and it needs a faction at war with the customer
            // nearby. When both rolls can fire, raiders first at 0.3 and bandits at 0.2, the
            // chance of some attack is 1 − 0.7 × 0.8 = 0.44. With no war nearby only the bandit
            // roll is left.
            SKY_SERVICE_RAID_CHANCE = b.comment(
                "Chance that ONE refuelling stop is jumped, rolled when the fuelling",
                "begins.", "A roll of its own, because the periodic one cannot do this job:",
                "convoyRaidIntervalTicks is 600 and the dwell is 600, so a station visit",
                "saw at most one ordinary roll and usually none, depending on where in the",
                "cycle the flight happened to arrive. A window that exists to be dangerous",
                "must not have its danger decided by whether a shared timer lined up.",
                "This is the RAIDER roll only: a faction at war with the customer and",
                "near enough to have sent somebody, which is the version with a motive and",
                "somewhere to take the cargo. It needs a war nearby to fire at all.",
                "BANDITS are a separate, independent roll - see serviceBanditChance -",
                "because they need neither."
            ).defineInRange("serviceRaidChance", 0.3, 0.0, 1.0);
            // A direct probability from 0.0 to 1.0, rolled on its own. It needs neither a war nor
            // a nearby village, so at the default a peaceful station is jumped about one stop in
            // five.
            SKY_SERVICE_BANDIT_CHANCE = b.comment(
                "Chance that BANDITS jump a refuelling stop. 0.20 = 20%.",
                "Intended band: 0.15 - 0.25.",
                "⚠️ This is the DIRECT probability, not a share of serviceRaidChance. It",
                "was briefly the latter, which meant the effective odds were the product of two",
                "keys (0.30 x 0.60 = 18%) and could not be read off either of them - so",
                "nobody could set 'bandits raid one stop in five' without doing the",
                "arithmetic first. Rolled independently, exactly as the road's own ambush",
                "does with convoyBanditChance.",
                "Bandits need no war and no nearby village, which is what keeps refuelling",
                "risky for a faction at peace with the world: without them a station on a",
                "quiet continent would be perfectly safe and an escort would never be", "worth paying for.",
                "Raiders are tried FIRST and are a separate roll - see serviceRaidChance."
            ).defineInRange("serviceBanditChance", 0.2, 0.0, 1.0);
            // Range 0..8000 blocks, applied to worldgen towers, colony founding and centres placed
            // by hand alike. The default 500 is above minVillageDistance's 384, so stations are
            // kept farther from villages than islands are.
            SKY_SERVICE_VILLAGE_KEEPOUT = b.comment(
                "How far a new VILLAGE must stay from a service station, in blocks.",
                "Applies to worldgen towers, to settlers founding a colony, and to a",
                "player planting a centre by hand.",
                "A station is a place somebody chose and built: a village appearing on top",
                "of it takes the pad into a claim, makes the deck the village's own",
                "aerodrome (so it serves that faction for nothing), and can demolish the",
                "chests the business runs on. None of that is recoverable by the owner.",
                "500 is deliberately larger than a village's own spacing - a claim only",
                "has to not overlap another claim, while a station has to stay out of the",
                "way of everything a village GROWS into."
            ).defineInRange("serviceStationVillageKeepout", 500, 0, 8000);
            // Range 1..256 blocks from the player. A pad drops nothing, cannot be mined and is
            // invisible, so this command is how one in the wrong place is removed.
            SKY_PAD_CLEAR_RANGE = b.comment(
                "How far /vrsky pad clear looks for a pad to remove, in blocks.",
                "A landing pad drops nothing, cannot be mined and removes its own block",
                "once registered, so without that command a pad in the wrong place is",
                "permanent for anyone without creative - and it is invisible, so he",
                "cannot even point at the mistake."
            ).defineInRange("padClearRange", 24, 1, 256);
            // Range 1..64 blocks. A parked flight within this distance of a station's pad counts
            // as being on that deck, so an attack there counts as robbing that station.
            SKY_SERVICE_DECK_RADIUS = b.comment(
                "How near a station's pad a parked flight counts as being ON that",
                "station's deck - which is what makes robbing it a robbery of THAT",
                "station rather than an ordinary attack in the countryside."
            ).defineInRange("serviceDeckRadius", 12, 1, 64);
            // Range 0..512 emeralds, paid only when a delivery arrives. At the default 8, a pilot
            // reaches the 360 purse cap after 45 deliveries.
            SKY_PILOT_PAY_PER_DELIVERY = b.comment(
                "Emeralds a convoy pilot earns for a delivery that arrives.",
                "Paid on ARRIVAL only: a flight that is lost pays nobody."
            ).defineInRange("pilotPayPerDelivery", 8, 0, 512);
            // Range 0..2304 emeralds; 2304 is 36 stacks of 64. Past the cap, earnings are banked
            // into the treasury when the pilot gets home. The purse is kept on the convoy record,
            // so the pilot's body being discarded loses nothing.
            SKY_PILOT_PURSE_CAP = b.comment(
                "Most a pilot will carry. Earnings past this are banked into the faction",
                "treasury when he gets home, so he keeps flying and keeps earning - and",
                "what he carries stays worth robbing without ever becoming a fortune.",
                "360 is a little under six stacks: enough that intercepting a flight at a",
                "service station is worth the trouble and the standing it costs, which is",
                "the whole point of the purse being carried rather than banked.",
                "Held on the convoy record and transferred onto the",
                "pilot while he is loaded - a pilot's body is discarded every time the",
                "convoy leaves simulation distance, so money kept only as items would be",
                "destroyed on every crossing."
            ).defineInRange("pilotPurseCap", 360, 0, 2304);
            // Range 0..100. The first robbery always bans the station where it happened. At the
            // default 3, the third robbery bans every station the robber owns. 0 leaves only the
            // per-station ban.
            SKY_SERVICE_DISTRUST_AFTER = b.comment(
                "Robberies before a faction stops dealing with the robber ANYWHERE.",
                "The first robbery always blacklists the station it happened at; this is",
                "how many it takes before every station that player owns is refused too.",
                "0 disables the faction-wide step and leaves only the per-station ban."
            ).defineInRange("serviceDistrustAfter", 3, 0, 100);
            // Range 0..10000 standing per robbery, added to whatever the killings cost. A pardon
            // through /vrcontracts also restores station trust; AI villages do not pardon.
            SKY_SERVICE_ROBBERY_REP_LOSS = b.comment(
                "Standing lost with the robbed faction per robbery, on top of whatever",
                "killing its people already costs. A faction leader can forgive this with",
                "/vrcontracts pardon, which also restores station trust; an AI village", "never forgets."
            ).defineInRange("serviceRobberyRepLoss", 40, 0, 10000);
            // Range 0..1440 minutes, up to one day. At the default 10, the marker disappears from
            // the inventory ten minutes after it is handed out. 0 makes it permanent.
            SKY_SERVICE_MARKER_MINUTES = b.comment(
                "How long a Service Marker handed out by /vrsky marker lasts, in",
                "minutes, before it disappears from the player's inventory.",
                "The marker is a creative item, so without the command a SURVIVAL player",
                "cannot open a station at all. It is lent rather than given: the tool is",
                "needed for the half-minute it takes to mark a deck, and a permanent one",
                "would sit in a hotbar forever after.", "0 means it never expires - the loan becomes a gift."
            ).defineInRange("serviceMarkerMinutes", 10, 0, 1440);
            // Range 0..1000 stations per player. Closing a station frees its slot. 0 means no
            // limit.
            SKY_SERVICE_STATIONS_PER_PLAYER = b.comment(
                "How many service stations one player may have open at once.",
                "The Service Marker PLACES the landing pad as well as marking it, which",
                "is what makes a station reachable in survival at all - and also what",
                "makes it cheap to litter a map with them. This is the limit on that.",
                "Closing one (sneak + right-click) frees the slot again.", "0 means no limit."
            ).defineInRange("serviceStationsPerPlayer", 3, 0, 1000);
            // Closes the table opened by push("sky"). It must stay the last call in buildSky so
            // that every key above belongs to sky and nothing defined later does.
            b.pop();
        }
    }
}
