/*
 * Builds the [convoy] section of the mod's common Forge configuration. buildConvoy pushes a
 * "convoy" section onto a ForgeConfigSpec.Builder, then defines each entry in turn with its file
 * comment, key, default and allowed range, and pops back out. Every define call returns a live
 * handle, stored in one of Common's public fields, and other code reads the current value through
 * that handle. The fields stay null until buildConvoy has run against the builder that later
 * produces the spec, so that call has to come before any read. The settings cover dispatch limits,
 * cargo size, escorts and guards, travel timing, ambushes and payments.
 */
package com.example.villagerecruits.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Holder for the config groups; VRConfig itself keeps no state, and the convoy handles live on
 * instances of the nested Common class.
 */
public class VRConfig {

	/**
	 * The handles are instance fields, not static ones, so whoever reads them must hold the same
	 * Common instance whose buildConvoy filled them.
	 */
	public static class Common {

		/**
		 * Master switch for convoys. Like every field below, it is public and non-final and is
		 * assigned inside buildConvoy; Forge only serves a value through get() once the built spec
		 * has been loaded.
		 */
		public ForgeConfigSpec.BooleanValue CONVOY_ENABLED;
		public ForgeConfigSpec.BooleanValue MAP_SHOW_FOREIGN_CONVOYS;
		/**
		 * World-wide cap on live convoys. Its range floor is 1, so this setting can never reach
		 * zero; turning convoys off is left to convoyEnabled.
		 */
		public ForgeConfigSpec.IntValue CONVOY_MAX_ACTIVE;
		/**
		 * Ticks to wait before a convoy gives up on its escort. The range allows 0, and the upper
		 * bound of 24000 ticks is 20 minutes at 20 ticks a second.
		 */
		public ForgeConfigSpec.IntValue CONVOY_ADOPT_GIVEUP_TICKS;
		public ForgeConfigSpec.IntValue CONVOY_COOLDOWN_TICKS;
		/**
		 * A trip length in blocks, held as a double. Accepted values run from 16 to 4096 around
		 * the default of 160.
		 */
		public ForgeConfigSpec.DoubleValue CONVOY_MIN_DISTANCE;
		/**
		 * Cargo sizing uses three entries: CONVOY_BASE_UNITS is the floor,
		 * CONVOY_UNITS_PER_WEALTH_STEP is added per wealth rung, and CONVOY_MAX_UNITS is the
		 * ceiling. The spec checks each one against its own range only, so it does not relate the
		 * base to the maximum.
		 */
		public ForgeConfigSpec.IntValue CONVOY_MAX_UNITS;
		public ForgeConfigSpec.IntValue CONVOY_BASE_UNITS;
		public ForgeConfigSpec.IntValue CONVOY_UNITS_PER_WEALTH_STEP;
		public ForgeConfigSpec.IntValue CONVOY_KEEP_AT_HOME;
		/**
		 * Off-screen travel rate. At the default 2.5 blocks a second, a straight 900-block trip
		 * lasts 360 seconds, which is 7200 ticks, before convoyGraceTicks is added on top.
		 */
		public ForgeConfigSpec.DoubleValue CONVOY_BLOCKS_PER_SECOND;
		/**
		 * Speed multiplier whose range floor equals its default of 1.0, so it can only make the
		 * courier faster than a worker, never slower.
		 */
		public ForgeConfigSpec.DoubleValue CONVOY_PACE;
		/**
		 * Slack added to the estimated journey. Its floor of 200 ticks means at least 10 seconds
		 * of slack is always given.
		 */
		public ForgeConfigSpec.IntValue CONVOY_GRACE_TICKS;
		/**
		 * Absolute lifetime ceiling. The range reaches 0, which the file comment reserves for no
		 * ceiling, and its top of 1728000 ticks is 24 hours.
		 */
		public ForgeConfigSpec.IntValue CONVOY_MAX_AGE_TICKS;
		/**
		 * Whether escorts are drawn from the real garrison. It works together with
		 * CONVOY_ESCORT_GARRISON_KEEP, which sets how many soldiers are never taken.
		 */
		public ForgeConfigSpec.BooleanValue CONVOY_ESCORT_FROM_GARRISON;
		public ForgeConfigSpec.IntValue CONVOY_INTERNAL_TROOPS;
		public ForgeConfigSpec.BooleanValue CONVOY_RAIDERS_FROM_VILLAGE;
		public ForgeConfigSpec.IntValue CONVOY_ESCORT_GARRISON_KEEP;
		public ForgeConfigSpec.IntValue CONVOY_GUARDS_MIN;
		/**
		 * The guard count runs between CONVOY_GUARDS_MIN and this value. As with cargo, each bound
		 * is range-checked separately.
		 */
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
		public ForgeConfigSpec.IntValue CONVOY_FREIGHT_PAY_PER_100;
		public ForgeConfigSpec.IntValue CONVOY_FREIGHT_PAY_CAP;

		// Defines every entry of the [convoy] section on the given builder.
		private void buildConvoy(ForgeConfigSpec.Builder b) {
			// Opens the convoy table. Every define until the matching pop lands inside it, so the
			// keys in the file sit under convoy, for example convoy.convoyEnabled.
			b.push("convoy");

			// comment() attaches its text to the next define only. Each comment must therefore
			// stay chained directly to its own define, or it would describe the wrong key.
			CONVOY_ENABLED = b
				.comment("Villages send physical SUPPLY CONVOYS: a Workers courier and a guard\n" +
						"escort carrying building materials, metals, hides and food between a\n" +
						"faction's own villages, and to an ALLY that is at war.\n\n" +
						"Deliberately not everyday trade - auto-sell and AI-to-AI barter still\n" +
						"move goods instantly and invisibly, because nobody would ride out to\n" +
						"protect a routine sale. A convoy is the load worth ambushing: it can be\n" +
						"raided, robbed and escorted, and what it carries only arrives if it\n" +
						"gets there. Default: true\n")
				.define("convoyEnabled", true);

			// A plain boolean with no range. The default of false limits the map to the player's
			// own and allied moving columns, apart from the exceptions the text names.
			MAP_SHOW_FOREIGN_CONVOYS = b
				.comment("THE MAP SHOWS EVERY CONVOY AND TROOP COLUMN IN THE WORLD, including\n" +
						"those of factions you have never met.\n\n" +
						"false (default) = you see only your OWN and your ALLIES' - the same\n" +
						"answer the rest of the map gives. Three things are never hidden by it:\n" +
						"a player in CREATIVE sees everything (he is inspecting the world, not\n" +
						"playing against it), a player with NO FACTION sees everything (the rule\n" +
						"read literally would leave him a blank map for ever, and unaligned is a\n" +
						"way to play), and a convoy you are ESCORTING is always drawn, whoever\n" +
						"owns it.\n\n" +
						"true = the old behaviour. Set it on a server where hunting caravans is\n" +
						"meant to be something you do from the map rather than from the road:\n" +
						"with it off, an enemy convoy is found by meeting one.\n\n" +
						"Villages are hidden by the fog of war instead (see the [fog] section);\n" +
						"this key is only about the things that MOVE, which were never fogged\n" +
						"because they are outside every claim and live for minutes.\n" +
						"Default: false\n")
				.define("mapShowForeignConvoys", false);

			// The range of 1 to 64 is enforced by the spec. The key string, not the field name, is
			// what an existing config file is matched against, so renaming a key orphans a saved
			// value.
			CONVOY_MAX_ACTIVE = b
				.comment("How many convoys may be on the road in the whole world at once.\n\n" +
						"World-wide, not per faction: with several factions each supplying their\n" +
						"own outposts, 6 was a ceiling the world sat against permanently, so\n" +
						"whichever faction happened to ask first took every slot and the rest\n" +
						"never shipped anything. An unwatched convoy costs a die roll rather than\n" +
						"entities (see the convoy notes), so the real cost of raising this is the\n" +
						"ones a player is actually standing next to. Default: 12\n")
				.defineInRange("convoyMaxActive", 12, 1, 64);

			// Default 60 ticks, which is 3 seconds. The 0 end of the range is the no-wait setting
			// the file comment warns against.
			CONVOY_ADOPT_GIVEUP_TICKS = b
				.comment("How long a convoy waits for its own escort to load before giving it up\n" +
						"and building a replacement, in ticks. 0 = never wait (the old behaviour,\n" +
						"which BRED convoys - do not).\n\n" +
						"A convoy's bodies are despawned when nobody can see them and re-adopted\n" +
						"when somebody can. Adoption can only find entities the level currently\n" +
						"sees, so it answers \"none\" both for a party that is merely unloaded and\n" +
						"for one whose chunk has just started ticking while its entities are not\n" +
						"visible yet. Treating that answer as \"there is no party\" is what built a\n" +
						"second one on every crossing of the simulation edge: measured at 6\n" +
						"convoys holding 1340 NPCs.\n\n" +
						"A recorded id is the authority - a body that cannot be found is unloaded,\n" +
						"not gone - so this waits. The bound exists only so that an escort really\n" +
						"destroyed without clearing the record cannot strand the convoy for ever.\n" +
						"KEEP IT SHORT. The gap it has to absorb is an entity section becoming\n" +
						"visible, which takes ticks - but the same wait is paid by a convoy whose\n" +
						"old bodies are somewhere else entirely (it despawned while unloaded and\n" +
						"then travelled on), and that one has nothing to adopt and simply sits\n" +
						"there with NO LEAD until the clock expires. Thirty seconds of a\n" +
						"leaderless convoy was worse than the race it closed.\n" +
						"Default: 60 (3 seconds)\n")
				.defineInRange("convoyAdoptGiveupTicks", 60, 0, 24000);

			// The range runs from 200 ticks (10 seconds) to 432000 ticks (6 hours) between two
			// convoys from the same village.
			CONVOY_COOLDOWN_TICKS = b
				.comment("Game ticks a village waits between sending one convoy and the next\n" +
						"(20 ticks = 1 second). Default: 12000 (10 minutes)\n")
				.defineInRange("convoyCooldownTicks", 12000, 200, 432000);

			// The floor of 16 blocks keeps even a lowered threshold above zero. The sky-village
			// exemption described in the text is not expressed by the range; it is a rule for
			// whatever reads this value.
			CONVOY_MIN_DISTANCE = b
				.comment("The shortest trip that counts as a convoy, in blocks. A destination\n" +
						"closer than this is not a different village at all, so nothing is sent\n" +
						"there.\n\n" +
						"A faction's village centres are often only a few blocks apart, and the\n" +
						"receiver is simply the nearest other one - so without this a convoy was\n" +
						"dispatched to a point inside the village it left, ran out its clock in\n" +
						"a couple of seconds and *arrived* without ever leaving the town square.\n\n" +
						"The number is anchored to the city radius (120): two centres closer than\n" +
						"that have overlapping city plans, which is this mod's own definition of\n" +
						"one settlement rather than two. The default sits a margin beyond it and\n" +
						"well under the 320 minimum spacing between properly founded villages, so\n" +
						"real neighbours always qualify and clustered centres never do.\n\n" +
						"DOES NOT APPLY when a SKY village is at either end. An island grows no\n" +
						"city plan, so it can never be \"one settlement\" with the ground below it,\n" +
						"and air is the only link the two have - applying the threshold there was\n" +
						"refusing the one delivery that cannot be made any other way. Such a pair\n" +
						"always flies, at any distance.\n" +
						"Default: 160\n")
				.defineInRange("convoyMinDistance", 160.0, 16.0, 4096.0);

			// The ceiling shares its upper bound of 4096 with the base units, so a configuration
			// may set the two to the same number.
			CONVOY_MAX_UNITS = b
				.comment("The most a single convoy will carry, counting every resource together -\n" +
						"the ceiling a RICH village reaches. A shipment, not a warehouse.\n" +
						"Default: 320\n")
				.defineInRange("convoyMaxUnits", 320, 8, 4096);

			// The floor of 8 matches the floor of the maximum, so the smallest legal base and the
			// smallest legal ceiling coincide.
			CONVOY_BASE_UNITS = b
				.comment("What the POOREST village's convoy carries in total.\n\n" +
						"The load is split across every resource worth sending, so a flat\n" +
						"allowance was the whole problem: eleven commodities out of 96 is eight\n" +
						"of each, which is a gesture rather than a shipment - and a capital with\n" +
						"full warehouses sent exactly what a hamlet did. This is the floor, and\n" +
						"wealth carries it up towards convoyMaxUnits. Default: 96\n")
				.defineInRange("convoyBaseUnits", 96, 8, 4096);

			// A value of 0 is allowed and flattens every convoy to the base load. The upper bound
			// is 1024 units per rung.
			CONVOY_UNITS_PER_WEALTH_STEP = b
				.comment("Extra units carried per rung of the wealth ladder, up to convoyMaxUnits.\n\n" +
						"The rung is the same one that decides how many guards ride along\n" +
						"(convoyGuardWealthPerStep): a bigger escort around the same eight ingots\n" +
						"would be two different opinions of how well-off a village is. 0 = every\n" +
						"convoy carries convoyBaseUnits whatever the faction is worth.\n" +
						"Default: 32\n")
				.defineInRange("convoyUnitsPerWealthStep", 32, 0, 1024);

			// By the rule stated in the text, with the default floor of 256, a resource holding
			// 356 has 100 above the floor and could send at most 50; one holding 256 or less sends
			// nothing.
			CONVOY_KEEP_AT_HOME = b
				.comment("A village never ships a resource down below this, and never more than\n" +
						"HALF of what sits above it.\n\n" +
						"Stockpiles are per FACTION, not per village, so a resupply run between\n" +
						"two of a faction's own villages takes a resource out of the pot and puts\n" +
						"it back into the same pot on arrival - it moves nothing, it only makes\n" +
						"those materials missing for the length of the journey. A low floor\n" +
						"therefore empties the faction's working balance into the road, and the\n" +
						"first thing to go is anything that has to be SAVED UP for: research\n" +
						"stops being affordable long before anyone connects it to the caravans.\n" +
						"Default: 256\n")
				.defineInRange("convoyKeepAtHome", 256, 0, 4096);

			// Accepted from 0.2 to 20 blocks a second. At the 0.2 floor, a 160-block minimum trip
			// takes 800 seconds.
			CONVOY_BLOCKS_PER_SECOND = b
				.comment("How fast a convoy travels while nobody is watching it, in blocks per\n" +
						"second. Loaded convoys walk for real; this is what the journey costs\n" +
						"when it is only a line on a map. Default: 2.5\n")
				.defineInRange("convoyBlocksPerSecond", 2.5, 0.2, 20.0);

			// The upper bound of 4.0 caps the multiplier at four times a worker's pace.
			CONVOY_PACE = b
				.comment("How much faster than an ordinary village worker the courier walks.\n\n" +
						"A Workers body moves at the speed of something pottering round a village,\n" +
						"which is right for a farmer and wrong for a column crossing a continent:\n" +
						"at roughly a block a second it reads as shuffling rather than travelling,\n" +
						"and every path recalculation shows as a hitch because so little ground is\n" +
						"covered in between.\n\n" +
						"\u26a0 Default 1.0 - NO change. A faster courier was tried and made things\n" +
						"worse: the Workers navigation pathfinds asynchronously, so covering ground\n" +
						"faster than a path can be computed means outrunning it, and the walk\n" +
						"stutters harder rather than smoother. Raise this only if async pathfinding\n" +
						"is off in the Recruits config. Default: 1.0\n")
				.defineInRange("convoyPace", 1.0, 1.0, 4.0);

			// Added to the straight-line estimate. With defaults, a 900-block trip gets 7200 plus
			// 6000, so 13200 ticks, which is 11 minutes, before it counts as lost.
			CONVOY_GRACE_TICKS = b
				.comment("Extra ticks on top of the estimated journey before a convoy that has\n" +
						"not arrived is written off as lost. Walking around terrain takes longer\n" +
						"than the straight line it is estimated from. Default: 6000\n")
				.defineInRange("convoyGraceTicks", 6000, 200, 432000);

			// Default 36000 ticks, which is 30 minutes. The text says the cargo goes back to the
			// sender when this ceiling fires.
			CONVOY_MAX_AGE_TICKS = b
				.comment("The longest a convoy may exist at all, whatever else is happening\n" +
						"(20 ticks = 1 second). Its cargo is returned to the village that sent it.\n\n" +
						"This is a ceiling, not the ordinary timeout - convoyGraceTicks is that.\n" +
						"It exists because a convoy's deadline is pushed back for as long as it is\n" +
						"FIGHTING, so one that never gets clear - pinned between an ambush and a\n" +
						"village, or endlessly re-raided on a hostile route - would otherwise\n" +
						"extend its own life for ever and walk the world until the save ended.\n" +
						"0 disables the ceiling. Default: 36000 (30 minutes)\n")
				.defineInRange("convoyMaxAgeTicks", 36000, 0, 1728000);

			// Defined in a different order from the field list. The order of the define calls, not
			// of the fields, decides where each entry sits in the written file.
			CONVOY_RAIDERS_FROM_VILLAGE = b
				.comment("Convoy raiders are REAL SOLDIERS taken out of the raiding village, and\n" +
						"they lie in wait ON THE ROUTE ahead of the convoy instead of appearing\n" +
						"in a ring around it.\n\n" +
						"So a raid costs the raider something - a village that throws a party at\n" +
						"every caravan on its border thins its own garrison - and the party is\n" +
						"only as good as the men that village actually has. A village with nobody\n" +
						"to spare simply does not raid.\n\n" +
						"BANDITS are unaffected: they belong to no village, so they are conjured\n" +
						"wherever they lie in wait, which is the whole point of them.\n\n" +
						"Turn this off for the old behaviour, where a raiding party was created\n" +
						"out of nothing at a gear tier. Default: true\n")
				.define("convoyRaidersFromVillage", true);

			// Range 0 to 60, and 0 stops internal convoys. As a margin, the default of 6 lets a
			// 14-soldier village send to an 8-soldier one (a difference of 6), but a 13-soldier
			// village may not.
			CONVOY_INTERNAL_TROOPS = b
				.comment("How many soldiers a convoy to one of your OWN villages carries.\n\n" +
						"A faction has a single stockpile, so carting wood between two of its own\n" +
						"villages moves nothing - it leaves the same pile it arrives in. The one\n" +
						"thing a village genuinely cannot share with itself over distance is MEN,\n" +
						"so an internal convoy is a troop transfer: this many soldiers on top of\n" +
						"the escort, who join the receiving village's garrison on arrival.\n" +
						"Resources are only ever sent to an ALLY, who has a stockpile of their\n" +
						"own and therefore something to receive.\n\n" +
						"It is also the MARGIN: an internal convoy is only sent when the sending\n" +
						"village has at least this many more soldiers than the receiving one, or\n" +
						"a faction would shuttle the same men back and forth for ever.\n\n" +
						"Set to 0 to stop internal convoys entirely. Default: 6\n")
				.defineInRange("convoyInternalTroops", 6, 0, 60);

			// When this is true, CONVOY_ESCORT_GARRISON_KEEP decides how many men stay behind.
			// When it is false, escorts come from a gear recipe instead.
			CONVOY_ESCORT_FROM_GARRISON = b
				.comment("Convoy guards are REAL SOLDIERS taken out of the sending village's\n" +
						"garrison, instead of anonymous men conjured for the journey.\n\n" +
						"This is what makes an ambush nobody watches an actual fight: the escort\n" +
						"has the armour, health and weapons those men really own, so equipping a\n" +
						"village's troops protects its shipments. With this off, escorts are\n" +
						"spawned from a gear recipe as they were before and a raid out of sight is\n" +
						"settled by a flat die.\n\n" +
						"A village that cannot spare anybody still sends its goods - it just gets\n" +
						"the old anonymous guards. Default: true\n")
				.define("convoyEscortFromGarrison", true);

			// Range 0 to 64. With the default of 4, a village with 6 soldiers has at most 2
			// available to ride out.
			CONVOY_ESCORT_GARRISON_KEEP = b
				.comment("Soldiers a village keeps at home whatever happens, before any may ride\n" +
						"with a convoy. A village ships constantly, so without a floor it would\n" +
						"escort its own defence away one caravan at a time. Default: 4\n")
				.defineInRange("convoyEscortGarrisonKeep", 4, 0, 64);

			// Range 0 to 16. A value of 0 allows a convoy of a courier alone.
			CONVOY_GUARDS_MIN = b
				.comment("Guards riding with the poorest village's convoy. Default: 1")
				.defineInRange("convoyGuardsMin", 1, 0, 16);

			// Range 0 to 32, wider than the minimum's range of 0 to 16.
			CONVOY_GUARDS_MAX = b
				.comment("Guards riding with the richest village's convoy. Default: 8")
				.defineInRange("convoyGuardsMax", 8, 0, 32);

			// Per the text, with the default of 400 an economy of 1200 earns three extra guards
			// above a minimum of 1, giving 4; at 3200 or more the default maximum of 8 is reached.
			// A value of 0 pins the count to the minimum.
			CONVOY_GUARD_WEALTH_PER_STEP = b
				.comment("Treasury per extra guard: a village fields one more guard for every this\n" +
						"many points of economy, between the min and the max above. This is what\n" +
						"makes an escort contract read the sender's means - a poor village sends\n" +
						"a courier and a spear, a rich one sends a column. 0 = always the minimum.\n" +
						"Default: 400\n")
				.defineInRange("convoyGuardWealthPerStep", 400.0, 0.0, 100000.0);

			// A distance in blocks, from 0 (rescue off) to 512. The default of 64 sits well past
			// the 28-block follow reach described in the text.
			CONVOY_GUARD_RESCUE_DISTANCE = b
				.comment("How far a guard may fall behind the courier before it is TELEPORTED back\n" +
						"beside it instead of walking. 0 disables the rescue.\n\n" +
						"Walking is always tried first: past 28 blocks a guard is out of the\n" +
						"reach of the follow goal, which never re-acquires its subject from\n" +
						"further out, so it is pushed back on foot. That fixes a guard that is\n" +
						"merely slow. It does not fix one on the wrong side of a lake, stuck under\n" +
						"a ledge, or left behind by a fight - the courier keeps going and the\n" +
						"guard never rejoins.\n\n" +
						"Deliberately well ABOVE the walking distance: a rescue threshold close to\n" +
						"it would teleport the escort instead of marching it, which is the one\n" +
						"thing an escort is there to look like. Default: 64\n")
				.defineInRange("convoyGuardRescueDistance", 64.0, 0.0, 512.0);

			// A radius of 0 is allowed, which leaves only a player standing on the convoy's exact
			// position within range.
			CONVOY_ANNOUNCE_RADIUS = b
				.comment("How close a player must be to be told about a convoy setting out,\n" +
						"arriving, being ambushed or being lost. Local, like a battle: caravans\n" +
						"on the far side of the world are not news. Default: 160\n")
				.defineInRange("convoyAnnounceRadius", 160.0, 0.0, 2048.0);

			// Without this, a faction with only one village has no destination and sends no
			// convoys at all.
			CONVOY_ALLY_SUPPORT = b
				.comment("Factions send supplies to ALLIES as well as to their own villages. This\n" +
						"is the only convoy a one-village faction ever sends, and the one that\n" +
						"makes escorting feel like taking a side. Default: true\n")
				.define("convoyAllySupport", true);

			// From 100 to 8000 blocks. At the default travel rate of 2.5 blocks a second, the
			// default 900-block limit is six minutes of off-screen walking.
			CONVOY_ALLY_RANGE = b
				.comment("How far a convoy will travel to reach an ally. A convoy walks, so a\n" +
						"caravan sent across the world would spend a whole session on the road\n" +
						"and arrive at a war that is over. Default: 900\n")
				.defineInRange("convoyAllyRange", 900.0, 100.0, 8000.0);

			// Only consulted for ally deliveries, so it has no bearing on transfers between a
			// faction's own villages.
			CONVOY_ALLY_ONLY_AT_WAR = b
				.comment("Only supply an ally that is actually fighting someone. Supplies sent to\n" +
						"an ally at peace are just a transfer, and transfers already happen\n" +
						"without needing a courier to survive an ambush. Default: true\n")
				.define("convoyAllyOnlyAtWar", true);

			// When this is false, the raid interval, chances, range and party settings below go
			// unused by the ambush logic the text describes.
			CONVOY_RAIDS_ENABLED = b
				.comment("Convoys can be ambushed - by soldiers of a faction at war with the\n" +
						"sender, and by factionless BANDITS. Turning this off leaves convoys as\n" +
						"pure logistics with nothing to escort them against. Default: true\n")
				.define("convoyRaidsEnabled", true);

			// From 20 to 24000 ticks, which is 1 second to 20 minutes. The default of 600 gives
			// one roll every 30 seconds.
			CONVOY_RAID_INTERVAL_TICKS = b
				.comment("Game ticks between two ambush rolls on the same convoy. Default: 600")
				.defineInRange("convoyRaidIntervalTicks", 600, 20, 24000);

			// A probability from 0 to 1. At 0.25 and one roll every 30 seconds, about one roll in
			// four succeeds, so a convoy in enemy range is hit roughly every two minutes on
			// average.
			CONVOY_RAID_CHANCE = b
				.comment("Chance per roll that an enemy faction within convoyRaidRange ambushes\n" +
						"the convoy. What they seize goes into THEIR storage. Default: 0.25\n")
				.defineInRange("convoyRaidChance", 0.25, 0.0, 1.0);

			// A probability from 0 to 1, rolled with the same interval as enemy raids. The default
			// of 0.10 means about one bandit ambush per five minutes at the default interval.
			CONVOY_BANDIT_CHANCE = b
				.comment("Chance per roll of a BANDIT ambush - factionless, hostile to everyone,\n" +
						"and the reason a faction at peace still has to guard its own supplies.\n" +
						"Bandits destroy what they take: there is no stockpile behind them.\n" +
						"Default: 0.10\n")
				.defineInRange("convoyBanditChance", 0.10, 0.0, 1.0);

			// Measured from the convoy to an enemy village, from 32 to 8000 blocks.
			CONVOY_RAID_RANGE = b
				.comment("How close a village of an enemy faction must be to the convoy for that\n" +
						"faction to have sent raiders. A convoy crossing enemy country is in\n" +
						"danger; one crossing an empty continent is not. Default: 700\n")
				.defineInRange("convoyRaidRange", 700.0, 32.0, 8000.0);

			// From 1 to 24. The floor of 1 keeps a raid from ever being an empty party.
			CONVOY_RAID_PARTY_SIZE = b
				.comment("How many raiders come. Default: 3")
				.defineInRange("convoyRaidPartySize", 3, 1, 24);

			// From 8 to 128 blocks. It works alongside convoyRaidersFromVillage, which places
			// village raiders on the route ahead instead.
			CONVOY_RAID_SPAWN_DISTANCE = b
				.comment("How far from the convoy an ambush appears. Spawned around it rather than\n" +
						"marched at it: raiders setting off from home would arrive at a convoy\n" +
						"that has moved on. Default: 24\n")
				.defineInRange("convoyRaidSpawnDistance", 24.0, 8.0, 128.0);

			// Uses the varargs form of comment(), where each string becomes its own comment line,
			// unlike the entries above, which embed \n in one string. The key has no "convoy"
			// prefix, so it differs from its field name. At the default of 8, a 300-unit delivery
			// earns 24 emeralds.
			CONVOY_FREIGHT_PAY_PER_100 = b
				.comment("Emeralds the RECEIVER pays the SENDER per 100 units of cargo actually",
						"delivered.",
						"Until this existed a convoy was pure cost to whoever sent it: it spends",
						"the goods, pays the courier's wage, buys the fuel and risks the cargo to",
						"bandits, while the receiver gets everything and pays nothing. A village",
						"had every reason to keep its surplus at home, which is the opposite of",
						"what a trade system is for.",
						"Only between DIFFERENT factions. A resupply between two of one faction's",
						"own villages is moving your own crate across your own yard, and paying",
						"yourself for it would mint emeralds out of the act of walking.",
						"Billed through the same purse as every other faction-to-faction payment,",
						"so an AI village mints it and a player faction pays emeralds. A",
						"receiver who cannot pay still keeps the goods - they changed hands before",
						"the bill - and both sides are told. 0 = off. Default: 8")
				.defineInRange("freightPayPer100Units", 8, 0, 10000);

			// At the default 8 emeralds per 100 units, the cap of 256 is only reached at 3200
			// units, ten times the default convoyMaxUnits of 320, so under defaults it never
			// binds.
			CONVOY_FREIGHT_PAY_CAP = b
				.comment("Most a single delivery may earn, whatever its size. Stops one enormous",
						"load being worth more than a war. Default: 256")
				.defineInRange("freightPayCap", 256, 0, 100000);

			// A probability from 0 to 1, applied to raiders and bandits alike. The text ties it to
			// a firearm mod being present.
			CONVOY_RAIDER_FIREARM_CHANCE = b
				.comment("Chance that a convoy raider or bandit spawns carrying a FIREARM, when a\n" +
						"firearm mod is installed.\n\n" +
						"Gated on the mod existing, not on anyone's research: research decides\n" +
						"what a FACTION may equip its own troops with out of its own industry,\n" +
						"and a bandit has neither. A chance rather than a rule, so meeting an\n" +
						"armed raider is a bad day - an ambush where every man has a rifle stops\n" +
						"being an ambush and becomes a wall. 0 = never. Default: 0.10\n")
				.defineInRange("convoyRaiderFirearmChance", 0.10, 0.0, 1.0);

			// Loaves per marching soldier, from 0 to 64. The text notes that a changed default
			// does not rewrite an existing file, which is how Forge keeps saved values.
			CONVOY_GUARD_RATIONS = b
				.comment("Loaves of bread a convoy guard (or a raider) marches out with.\n\n" +
						"A convoy walks away from every resupply its village has, so whatever\n" +
						"it carries out is all it will ever have. Under the food model a\n" +
						"recruit spends hunger to HEAL, so this is really \"how many wounds can\n" +
						"this escort afford on the road\" - the old value of 8 was set before\n" +
						"that model existed and left guards starving after a single ambush.\n\n" +
						"NOTE: raising this only affects convoys sent from now on, and a\n" +
						"changed default never reaches a config file that already exists -\n" +
						"see /vrconfig reset. Default: 16")
				.defineInRange("convoyGuardRations", 16, 0, 64);

			// From 200 ticks (10 seconds) to 432000 ticks (6 hours). The default of 6000 ticks is
			// 5 minutes.
			CONVOY_RAIDER_LIFETIME_TICKS = b
				.comment("How long a convoy raider or bandit lives before it is removed, if its\n" +
						"convoy has not already ended (20 ticks = 1 second).\n\n" +
						"Raiders are spawned persistence-required - an ambush that evaporated the\n" +
						"moment you stepped away mid-fight would be no ambush - so something has\n" +
						"to end them. A leftover raider is not litter: it is an armed enemy next\n" +
						"to a village, so the village reads a blow exchanged and behaves as if\n" +
						"besieged, suspending worker respawn and holding its workers in cover\n" +
						"while the garrison stays engaged. Default: 6000 (5 minutes)\n")
				.defineInRange("convoyRaiderLifetimeTicks", 6000, 200, 432000);

			// Standing lost, from 0 to 1000. At 0, killing a courier costs nothing with the robbed
			// faction.
			CONVOY_ROBBERY_REP_LOSS = b
				.comment("Standing lost with the robbed faction for killing a convoy's courier -\n" +
						"weighted with assassinating an officer, not with a brawl. It is what\n" +
						"stops robbing convoys being free money. Default: 25\n")
				.defineInRange("convoyRobberyRepLoss", 25, 0, 1000);

			// Measured in blocks at arrival time, from 8 to 1024. The default of 96 is three
			// quarters of the 128-block top of the raid spawn range.
			CONVOY_ESCORT_ARRIVAL_RADIUS = b
				.comment("How close the contracted escort must be when the convoy arrives, to be\n" +
						"paid. Generous - he has to have travelled with it, not kept it in melee\n" +
						"range - but not absent, or the contract pays for accepting it.\n" +
						"Default: 96\n")
				.defineInRange("convoyEscortArrivalRadius", 96.0, 8.0, 1024.0);

			// Paid per raider killed, on top of the arrival fee. An escort who kills 3 raiders at
			// the default of 4 gains 12 extra emeralds.
			CONVOY_ESCORT_KILL_BONUS = b
				.comment("Extra emeralds per raider the escort kills, on top of the flat arrival\n" +
						"fee. Standing next to a convoy and running when it is attacked is not\n" +
						"escorting it. Default: 4\n")
				.defineInRange("convoyEscortKillBonus", 4, 0, 256);

			// Standing gained per delivered convoy, from 0 to 200.
			CONVOY_ESCORT_REP = b
				.comment("Standing gained with the faction for delivering its convoy. Default: 8")
				.defineInRange("convoyEscortRep", 8, 0, 200);

			// Closes the convoy table opened by the push. Without it, any later definitions on the
			// same builder would nest under convoy.
			b.pop();
		}
	}
}
