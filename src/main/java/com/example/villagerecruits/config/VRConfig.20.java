/*
 * Declares the handles for every setting in the tanks section of a Forge common config: battle
 * tanks, the tank factory, its guards, its crew, theft recovery and threat assessment. Each public
 * field starts out null. buildTanks fills it by calling the builder in a fixed order, and that
 * order is also the order the keys appear in the written TOML. Code elsewhere reads a setting
 * through the handle's get(), which works only once Forge has loaded the file built from this
 * spec. All keys sit under the "tanks" path, so the full names look like tanks.enabled or
 * tanks.engageRange.
 */
package com.example.villagerecruits.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Outer holder for the mod's config types. Only the nested Common class is shown, so everything
 * here belongs to the common, not client, config.
 */
public class VRConfig {

    /**
     * Instance fields rather than statics. Each Common object owns its own set of handles, and a
     * handle is usable only after buildTanks has run against the same builder that produced the
     * registered spec.
     */
    public static class Common {
        /**
         * These fields are typed value handles, not plain booleans, ints and doubles. Holding one
         * keeps a live link to the loaded file, so a reader that calls get() at use time sees the
         * value currently on disk after Forge reloads the config, where a number copied out once
         * would not.
         */
        public ForgeConfigSpec.BooleanValue TANKS_ENABLED;
        public ForgeConfigSpec.IntValue TANK_MAX_PER_VILLAGE;
        public ForgeConfigSpec.IntValue TANK_COST_IRON;
        public ForgeConfigSpec.IntValue TANK_COST_GOLD;
        public ForgeConfigSpec.IntValue TANK_PER_BATTLE;
        public ForgeConfigSpec.IntValue TANK_PER_SIEGE;
        public ForgeConfigSpec.IntValue TANK_PER_SKIRMISH;
        /**
         * Distance, radius, fraction and range settings are DoubleValue handles defined with
         * double bounds. The file therefore accepts fractional values such as 7.5 for these keys,
         * while the IntValue keys only accept whole numbers.
         */
        public ForgeConfigSpec.DoubleValue TANK_DEPLOY_DISTANCE;
        public ForgeConfigSpec.BooleanValue TANK_FREE_FUEL;
        public ForgeConfigSpec.BooleanValue TANK_BLAST_PROOF;
        public ForgeConfigSpec.DoubleValue TANK_BLAST_SAFE_RADIUS;
        public ForgeConfigSpec.DoubleValue TANK_FALL_DAMAGE_REDUCTION;
        public ForgeConfigSpec.BooleanValue TANK_PATHFIND;
        public ForgeConfigSpec.BooleanValue TANK_CREW_PROTECTED;
        public ForgeConfigSpec.BooleanValue TANK_REQUIRE_LINE_OF_SIGHT;
        public ForgeConfigSpec.DoubleValue TANK_ENGAGE_RANGE;
        public ForgeConfigSpec.IntValue TANK_STALL_TICKS;
        public ForgeConfigSpec.DoubleValue TANK_STALL_ADVANCE_MIN;
        public ForgeConfigSpec.DoubleValue TANK_STALL_ADVANCE_MAX;
        /**
         * Tick-based settings are IntValue. At the standard 20 ticks per second, 20 ticks is one
         * second and 24000 is one Minecraft day. That is how the tick defaults further down
         * convert to the seconds and days their descriptions give.
         */
        public ForgeConfigSpec.IntValue TANK_FIRE_COOLDOWN;
        public ForgeConfigSpec.BooleanValue TANK_MUSKET_PROOF;
        public ForgeConfigSpec.BooleanValue TANK_SHELL_SPARES_BLOCKS;
        public ForgeConfigSpec.BooleanValue TANK_RAM_DESTROYS_BLOCKS;
        public ForgeConfigSpec.BooleanValue TANK_SPARE_FRIENDLY_RAM;
        public ForgeConfigSpec.DoubleValue TANK_STEP_HEIGHT;
        public ForgeConfigSpec.BooleanValue TANK_CAN_JUMP;
        public ForgeConfigSpec.BooleanValue TANK_PURSUE_UNSEEN;
        /**
         * These five handles work together as one ammunition economy. They cover iron and
         * gunpowder per batch, shells per batch, the stock ceiling, and how many shells one tank
         * draws when loaded. They are separate keys with independent ranges, so no single key
         * decides the cost of one shell.
         */
        public ForgeConfigSpec.IntValue TANK_AMMO_IRON_PER_BATCH;
        public ForgeConfigSpec.IntValue TANK_AMMO_POWDER_PER_BATCH;
        public ForgeConfigSpec.IntValue TANK_AMMO_PER_BATCH;
        public ForgeConfigSpec.IntValue TANK_AMMO_CAP;
        public ForgeConfigSpec.IntValue TANK_AMMO_PER_LOAD;
        public ForgeConfigSpec.IntValue TANK_ASSEMBLY_TICKS;
        /**
         * The factory-access handles from here to the end of the list are read as a group. They
         * cover guards, four reputation thresholds, the trespass timers, crew evacuation and the
         * war rule. Each is validated on its own, so the spec never checks that the thresholds are
         * in any particular order relative to each other.
         */
        public ForgeConfigSpec.BooleanValue FOREMAN_ORDERS_ENABLED;
        public ForgeConfigSpec.BooleanValue FACTORY_GUARDS_ENABLED;
        public ForgeConfigSpec.IntValue FACTORY_GUARD_COUNT;
        public ForgeConfigSpec.IntValue FACTORY_ENTRY_MIN_REP;
        public ForgeConfigSpec.IntValue FACTORY_HOSTILE_AT_REP;
        public ForgeConfigSpec.IntValue FACTORY_SECRETS_MIN_REP;
        public ForgeConfigSpec.IntValue FACTORY_SILENT_BELOW_REP;
        /**
         * The only string-valued handle in the section. ConfigValue<String> carries no range or
         * pattern check, so whatever text the file holds is handed through as-is. Turning it into
         * a block is left to whoever reads it.
         */
        public ForgeConfigSpec.ConfigValue<String> FACTORY_GUARD_POST_MARKER;
        public ForgeConfigSpec.IntValue FACTORY_TRESPASS_GRACE_TICKS;
        public ForgeConfigSpec.IntValue FACTORY_TRESPASS_REENTRY_TICKS;
        public ForgeConfigSpec.BooleanValue FACTORY_CREW_FLEE_ENABLED;
        public ForgeConfigSpec.IntValue FACTORY_EVAC_STUCK_TICKS;
        public ForgeConfigSpec.BooleanValue FACTORY_TRESPASS_DECLARES_WAR;
        /**
         * Declared among the factory settings but defined late in buildTanks, after
         * factoryTrespassDeclaresWar. Its key therefore sits near the end of the TOML section, not
         * beside the other reputation keys.
         */
        public ForgeConfigSpec.BooleanValue PLAYER_FACTION_REPUTATION;
        public ForgeConfigSpec.BooleanValue TANK_FACTORY_REQUIRED;
        public ForgeConfigSpec.BooleanValue TANK_FACTORY_HEAL_MISSING;
        public ForgeConfigSpec.IntValue TANK_FACTORY_HEAL_GRACE_TICKS;
        public ForgeConfigSpec.IntValue TANK_FACTORY_KEEPOUT;
        public ForgeConfigSpec.BooleanValue TANK_INVENTORY_FACTION_ONLY;
        public ForgeConfigSpec.BooleanValue FACTORY_LOOTABLE;
        /**
         * Enables theft recovery. The two fractions that size the recovery are assigned later in
         * buildTanks, next to this key's definition, and they only matter when this flag is on.
         */
        public ForgeConfigSpec.BooleanValue FACTORY_THEFT_RECOVERY;

        // Defines the "tanks" section: battle tanks, tank factories, factory guards,
        // theft recovery and threat assessment.
        private void buildTanks(ForgeConfigSpec.Builder b) {

            // Opens the "tanks" table. Every define call up to the matching pop() at the end of
            // the method lands under it. The string passed to comment() here becomes the table's
            // own header comment, not a comment on the first key. Builder calls chain because each
            // comment() or push() returns the builder, and a comment() stays pending until the
            // next define or push consumes it.
            b.comment("Battle tanks: Laendli armoured vehicles crewed by a village.").push("tanks");
            // Master switch, key "enabled". Each b.comment(...) takes varargs strings, and each
            // argument becomes its own comment line in the file. The trailing "\n" in the last
            // argument adds the blank line that separates this entry from the next.
            TANKS_ENABLED = b.comment(
                    "Villages build and crew armoured vehicles once they have researched",
                    "Battle Tanks. Needs Laendli Transportation; without it the technology is",
                    "hidden and none of this applies. Default: true\n"
            ).define("enabled", true);

            // Key "maxPerVillage", an int from 0 to 16, default 2. Forge treats a value outside
            // the range as invalid and corrects it back to the default, so writing 20 in the file
            // yields 2, not 16.
            TANK_MAX_PER_VILLAGE = b.comment(
                    "How many tanks ONE village may keep. They are an abstract count in the",
                    "village rather than parked entities - Laendli has no storage structure",
                    "for a vehicle, and a parked entity would have to be kept loaded, which is",
                    "exactly what the offline village model refuses to do. Default: 2\n"
            ).defineInRange("maxPerVillage", 2, 0, 16);

            // Key "costIron", 0 to 1024, default 48. Together with costGold below, one tank at the
            // defaults costs 48 iron ingots plus 16 gold ingots, which is 64 ingots in all.
            TANK_COST_IRON = b.comment(
                    "Iron ingots one tank costs to build. Default: 48"
            ).defineInRange("costIron", 48, 0, 1024);

            // Key "costGold", 0 to 1024, default 16. Zero is inside the range, so gold can be
            // dropped from the price entirely without falling outside the range.
            TANK_COST_GOLD = b.comment(
                    "Gold ingots one tank costs to build. Default: 16"
            ).defineInRange("costGold", 16, 0, 1024);

            // Key "perBattle", range 0 to 6. The default passed to defineInRange is 6, which sits
            // at the top of the range. The default written into a freshly generated file is that
            // argument, not the figure quoted in the text above it.
            TANK_PER_BATTLE = b.comment(
                    "How many tanks one side may commit to a single FIELD BATTLE.",
                    "Kept low deliberately: a tank is meant to be the thing that decides a",
                    "fight, not the thing that replaces the men in it. Default: 1\n"
            ).defineInRange("perBattle", 6, 0, 6);

            // Key "perSkirmish", range 0 to 6, default 2. Its upper bound matches perBattle's,
            // while perSiege below allows up to 8. So a server can raise sieges above either of
            // the other two kinds of fight, but cannot raise skirmishes above battles by range
            // alone.
            TANK_PER_SKIRMISH = b.comment(
                    "Most tanks one side may bring to a SKIRMISH, as opposed to a pitched",
                    "battlefield.",
                    "",
                    "A skirmish is a raid on a garrison near its own village whose whole",
                    "effect is casualties - it is not the set-piece a battlefield is, and an",
                    "armoured column turning up to one is out of proportion to what is being",
                    "decided. The battlefield keeps the larger allowance because that is the",
                    "fight the walls and the guns are for. Default: 2\n"
            ).defineInRange("perSkirmish", 2, 0, 6);

            // Key "withdrawWhenOutOfAmmo", a boolean defaulting to true. The text itself makes the
            // setting depend on requireMagazine, which is not defined anywhere in this section.
            // Setting this key alone does not show whether it will take effect.
            TANK_WITHDRAW_WHEN_DRY = b.comment(
                    "A tank that has fired its last shell drives home instead of staying in",
                    "the fight.",
                    "",
                    "An empty tank is not a weakened tank - it is a crewed vehicle with",
                    "nothing to shoot. Its rounds were withdrawn from a REAL crate when it",
                    "deployed, so leaving it parked in a battle keeps the factory's magazine",
                    "spent on something that can no longer fight. Withdrawing credits the",
                    "shed, and the shed is what the next deployment draws from: the armour",
                    "comes back instead of being abandoned.",
                    "",
                    "One vehicle at a time, not the whole column - the tanks that still have",
                    "ammunition keep fighting.",
                    "",
                    "Does nothing when requireMagazine is off: with the rounds minted rather",
                    "than withdrawn the slots are refilled every pass, so \"empty\" is a state",
                    "that never lasts a tick. Default: true\n"
            ).define("withdrawWhenOutOfAmmo", true);

            // Key "perSiege", 0 to 8, default 2. It is defined after withdrawWhenOutOfAmmo even
            // though its field is declared before it, which shows that the file order follows the
            // sequence of define calls, not the order the fields are declared in.
            TANK_PER_SIEGE = b.comment(
                    "How many tanks one side may commit to a single SIEGE.",
                    "",
                    "Higher than a field battle because a siege is the bigger commitment of",
                    "the two - the walls are what an armoured vehicle is actually for, and a",
                    "skirmish in the open is not worth emptying the shed over. Default: 2\n"
            ).defineInRange("perSiege", 2, 0, 8);

            // Key "deployDistance", 0.0 to 256.0 blocks, default 56.0. Using the 40-block
            // battleDeployDistance quoted in the text, a tank arrives 56 − 40 = 16 blocks behind
            // its own infantry. Any value of 40 or less puts it level with or ahead of that line.
            TANK_DEPLOY_DISTANCE = b.comment(
                    "How far BEHIND the battlefield a tank arrives, in blocks, measured from",
                    "the site along the line back to its own village.",
                    "",
                    "It used to arrive AT the site - which is no-man's-land, 40 blocks",
                    "(battleDeployDistance) in FRONT of its own infantry and right on top of",
                    "the enemy's. A crewmember materialising there is in melee before it has",
                    "finished mounting, so the tank was routinely left standing empty with its",
                    "driver dead or knocked out of the seat beside it.",
                    "",
                    "Keep this ABOVE battleDeployDistance or the tank spawns among the enemy",
                    "line rather than behind its own. Default: 56\n"
            ).defineInRange("deployDistance", 56.0, 0.0, 256.0);

            // Key "freeFuel", default true. Per its own text it also affects how the vehicle
            // applies Slowness to itself. Turning it off therefore changes more than the fuel
            // counters.
            TANK_FREE_FUEL = b.comment(
                    "A village tank never runs out of fuel, water or ammunition.",
                    "",
                    "A player's tank runs dry because a player can refuel it. A village's tank",
                    "has nobody to do that, so \"out of fuel\" is not a state it recovers from -",
                    "it is a vehicle immobilised for the rest of the battle and then",
                    "despawned. The decision worth charging for is whether to BUILD one, which",
                    "the iron and gold already charge for.",
                    "",
                    "With this on, the vehicle's slots and burn timers are kept topped up AND",
                    "the Slowness it applies to itself when the boiler is empty is refused",
                    "outright. That last part also costs the vehicle's OTHER use of Slowness",
                    "(it slows itself grinding against stone) - accepted deliberately, because",
                    "a rule written in terms of another mod's effect amplitudes is a rule that",
                    "breaks silently the next time that mod is updated.",
                    "",
                    "Only tanks this addon deployed are affected; a player's own Laendli",
                    "vehicle keeps every fuel rule the mod gives it. Default: true\n"
            ).define("freeFuel", true);

            // Key "blastProof", default true. Only the text ties this to attacker-less damage.
            // Nothing in the spec links it to blastSafeRadius, so the two can be set
            // independently, including one on and the other off.
            TANK_BLAST_PROOF = b.comment(
                    "A tank ignores explosion damage.",
                    "",
                    "Its own shell cannot be recognised as its own: the blast is raised by a",
                    "generated procedure that takes no entity, so the damage arrives with no",
                    "attacker on it at all, and a tank was destroying itself with its only",
                    "weapon. Armour-vs-blast is the only rule that can actually be",
                    "implemented.",
                    "",
                    "This covers BOTH halves of that shell: the real explosion, and the",
                    "hand-rolled splash it applies afterwards as plain GENERIC damage with no",
                    "attacker - which is neither tagged an explosion nor attributable, and so",
                    "was invisible to every earlier rule. Anything with nobody behind it is",
                    "ignored, since a source with no attacker cannot be judged friend or foe",
                    "by anything downstream. Falls still hurt (see fallDamageReduction) and",
                    "the void and /kill still work.",
                    "",
                    "Tank against tank still works - a DIRECT hit is attributed to the",
                    "shooter and passes straight through this. Default: true\n"
            ).define("blastProof", true);

            // Key "blastSafeRadius", 0.0 to 32.0, default 8.0, where 0 is the documented off
            // value. The default leaves half a block of margin over the 7.5 shell radius the text
            // gives, since 8.0 − 7.5 = 0.5.
            TANK_BLAST_SAFE_RADIUS = b.comment(
                    "A tank holds fire when one of its own is within this many blocks of the",
                    "target (or of itself).",
                    "",
                    "The shell's blast carries no attacker, so nothing downstream can spare a",
                    "friendly caught in it - the only place the question is answerable is",
                    "before the trigger is pulled. Seen in testing: one shell killed seven of",
                    "the tank's own crossbowmen and an officer. The shell's own damage radius",
                    "is 7.5, hence 8. 0 disables the check and restores blind firing.",
                    "Default: 8.0\n"
            ).defineInRange("blastSafeRadius", 8.0, 0.0, 32.0);

            // Key "fallDamageReduction", a fraction from 0.0 to 1.0, default 0.9. Worked through:
            // a 15-point fall becomes 15 × (1 − 0.9) = 1.5. At the upper bound of 1.0 the tank
            // takes no fall damage at all, which the range permits even though the text describes
            // a reduction, not immunity.
            TANK_FALL_DAMAGE_REDUCTION = b.comment(
                    "How much fall damage a tank ignores, as a fraction. 0.9 = it takes a",
                    "tenth of what it otherwise would.",
                    "",
                    "A reduction and not immunity on purpose: driving one off a cliff should",
                    "still cost something, it just should not destroy an armoured vehicle that",
                    "a village spent iron and gold on. Default: 0.9\n"
            ).defineInRange("fallDamageReduction", 0.9, 0.0, 1.0);

            // Key "pathfind", default true. It interacts with ramDestroysBlocks and stepHeight
            // below: with ramming off, a tank relies on this route to get around obstacles. The
            // route can only use climbs up to the configured step height.
            TANK_PATHFIND = b.comment(
                    "A tank steers around obstacles instead of driving into them.",
                    "",
                    "Without this it heads straight at whatever it is aiming for and stops",
                    "dead against the first wall, tree or hillside in the way. With it on, the",
                    "route is a real path computed by the vehicle's own navigation, and the",
                    "tank is steered from node to node - the navigation cannot drive it",
                    "itself, because the vehicle only reads its rider's input.",
                    "",
                    "If no path exists at all (across a ravine, say) it falls back to heading",
                    "straight for the objective, which is what it always did. Default: true\n"
            ).define("pathfind", true);

            // Key "crewProtected", default true. A plain boolean with no further bounds. It sits
            // after the vehicle-damage keys and before the targeting keys, because that is where
            // the builder call is made.
            TANK_CREW_PROTECTED = b.comment(
                    "The crewmember cannot be hurt while it is sitting in its tank.",
                    "",
                    "A crew that dies in its seat makes the vehicle pointless: the tank",
                    "survives, the driver does not, and an intact machine standing still is",
                    "worse than losing it outright because it also looks like a bug. The",
                    "crewmember is spawned with the vehicle, destroyed with it, carries",
                    "nothing and cannot be recovered - being armour crew is its whole",
                    "existence. Outside the tank it is an ordinary recruit again.",
                    "",
                    "The void and /kill still work, so an operator is never left unable to",
                    "remove one. Default: true\n"
            ).define("crewProtected", true);

            // Key "requireLineOfSight", default true. It governs firing. pursueUnseen further down
            // governs movement toward hidden enemies, and the two are meant to be read together.
            TANK_REQUIRE_LINE_OF_SIGHT = b.comment(
                    "A tank only shoots at what it can actually see.",
                    "",
                    "Its gun fires along the hull's facing, so a target picked purely by",
                    "distance means shelling the hillside between them - the round detonates",
                    "on the slope and the tank keeps reloading at it. With this on it picks",
                    "the nearest VISIBLE enemy instead, and while it has no shot it keeps",
                    "ADVANCING rather than holding its firing distance, so it crests the rise",
                    "and engages from there. Default: true\n"
            ).define("requireLineOfSight", true);

            // Key "engageRange", 8.0 to 256.0, default 120.0. The lower bound of 8 stops the
            // search radius from shrinking to nothing. The upper bound of 256 is twice the
            // 128-block limit the text attributes to the vanilla sight test.
            TANK_ENGAGE_RANGE = b.comment(
                    "How far a tank looks for something to shoot at, in blocks.",
                    "",
                    "A tank gun outranges every infantry weapon in the game, and at 40 it was",
                    "engaging from inside musket range - which is the one place armour has no",
                    "advantage. Standing off and shelling is what the vehicle is for.",
                    "",
                    "NOTE: the line-of-sight test is this addon's own raycast precisely so this",
                    "can exceed 128. Vanilla's hasLineOfSight refuses beyond 128 blocks",
                    "whatever it is asked, so a range set past that with the vanilla test would",
                    "find targets and never be allowed to fire at one.",
                    "",
                    "WARNING: raising this default does NOT reach a config file that already",
                    "exists - Forge never rewrites a key it can already read. An established",
                    "world keeps whatever is written in military.toml; edit it there, or use",
                    "/vrconfig reset military confirm. Default: 120\n"
            ).defineInRange("engageRange", 120.0, 8.0, 256.0);

            // Key "stalledEngagementTicks", 0 to 24000, default 400, with 0 turning the behaviour
            // off. 400 ticks ÷ 20 per second = 20 s. The 24000 ceiling is one full day of shelling
            // a single target before the tank advances.
            TANK_STALL_TICKS = b.comment(
                    "How long a tank may shell ONE target without killing it before it drives",
                    "closer, in ticks.",
                    "",
                    "A tank gun fires along the hull and the shell drops, so at long range the",
                    "round can land short, on a lip of terrain, or splash where the target no",
                    "longer is - and none of that reads as failure to the code: the target is",
                    "visible, the gun is loaded, the shot goes off. The vehicle would happily",
                    "reload at the same enemy for ever. Advancing a few blocks is how a gunner",
                    "walks fire onto a target, and it is self-limiting: it eventually gets",
                    "close enough to connect, and the moment the target dies the clock resets",
                    "for the next one.",
                    "",
                    "0 disables it - the tank then holds its firing band indefinitely.",
                    "Default: 400 (20 s)\n"
            ).defineInRange("stalledEngagementTicks", 400, 0, 24_000);

            // Key "stalledAdvanceMinBlocks", 1.0 to 64.0, default 5.0. The minimum is 1, not 0, so
            // an advance can never be configured to cover no ground at all.
            TANK_STALL_ADVANCE_MIN = b.comment(
                    "Shortest distance a stalled tank drives closer, in blocks. Default: 5"
            ).defineInRange("stalledAdvanceMinBlocks", 5.0, 1.0, 64.0);

            // Key "stalledAdvanceMaxBlocks", 1.0 to 64.0, default 10.0. The spec checks each key
            // only against its own range, so a file with min 12 and max 8 loads without
            // correction. Any ordering between the two is left to the code that rolls the
            // distance.
            TANK_STALL_ADVANCE_MAX = b.comment(
                    "Longest distance a stalled tank drives closer, in blocks. Rolled fresh",
                    "each time so armour creeps in rather than stepping the same measured",
                    "distance over and over. Clamped to at least the minimum. Default: 10\n"
            ).defineInRange("stalledAdvanceMaxBlocks", 10.0, 1.0, 64.0);

            // Key "fireCooldownTicks", 5 to 1200, default 60. That is 60 ÷ 20 = 3 s between shots.
            // The bounds allow anything from a quarter second (5 ticks) to one minute (1200
            // ticks).
            TANK_FIRE_COOLDOWN = b.comment(
                    "Ticks between shots. A tank gun is not a rifle - the delay is most of",
                    "what keeps one from simply erasing a garrison. Default: 60 (3 s)\n"
            ).defineInRange("fireCooldownTicks", 60, 5, 1200);

            // Key "musketProof", default true. Its exemption is written in terms of the damage
            // event. The Armor Piercing research named under threatHelplessMultiplier further down
            // is the other half of how musket fire against armour is judged.
            TANK_MUSKET_PROOF = b.comment(
                    "A musket ball cannot hurt a tank.",
                    "",
                    "Armour plate is the entire point of the vehicle, and a village that can",
                    "field one has out-teched a line of musketeers by a whole era. Blocked at",
                    "the damage event, so it covers every musket-mod weapon rather than a list",
                    "of items. Cannon, explosives, other tanks and anything that is not a",
                    "musket still damage it normally. Default: true\n"
            ).define("musketProof", true);

            // Key "shellSparesBlocks", default true. By its own text it protects only blocks, and
            // it applies to any explosion with no source entity. Turning it off therefore changes
            // cratering for every unattributed blast, not just for tank shells.
            TANK_SHELL_SPARES_BLOCKS = b.comment(
                    "A tank shell never destroys a container or a village centre marker.",
                    "",
                    "The shell leaves a crater like any explosive, and that is fine for",
                    "terrain. It is not fine for a chest - the village's stores or yours, and",
                    "neither is replaceable out of a hole - and it is much worse for the",
                    "recruit_block, which IS the village centre: the same block the demolition",
                    "system breaks first when wiping a village out. One lucky round could end",
                    "a settlement for good.",
                    "",
                    "The protected sets are shared, not written twice: village markers come",
                    "from the list the road layer already refuses to pave over, and storage is",
                    "the same container test the rest of the storage system uses (so modded",
                    "chests are covered without naming any).",
                    "",
                    "NOTE: the shell is raised with no source entity, so there is nothing on",
                    "it to identify a tank by. This therefore applies to any explosion that",
                    "nobody can be blamed for. In practice that is narrow - vanilla names the",
                    "responsible entity for TNT, creepers, fireballs, end crystals and withers,",
                    "so ordinary creeper and TNT griefing is untouched.",
                    "",
                    "Only the BLOCKS are spared; anything standing in the blast still takes it",
                    "in full. Default: true\n"
            ).define("shellSparesBlocks", true);

            // Key "ramDestroysBlocks", default false, the only tank-behaviour flag here that
            // defaults to off. Leaving it off makes pathfind the mechanism that gets a village
            // tank past walls.
            TANK_RAM_DESTROYS_BLOCKS = b.comment(
                    "Let a village tank break blocks by driving into them.",
                    "",
                    "The vehicle's own tick destroys the cell in front of the hull every tick",
                    "and drops it as items, so a tank crossing a village tunnels through walls,",
                    "fences, houses and chests on its way to the fight - and an offline village",
                    "never repairs any of it. That is fine for a vehicle a player is steering",
                    "and choosing a route for; it is not fine for one the AI sends across its",
                    "own settlement.",
                    "",
                    "OFF by default, so a village tank drives around obstacles (see",
                    "pathfindObstacles) instead of through them. A player's own Laendli tank is",
                    "never affected either way - only vehicles this addon is driving.",
                    "",
                    "Turn it on to restore the vehicle mod's own behaviour. Default: false\n"
            ).define("ramDestroysBlocks", false);

            // Key "spareFriendlyRam", default true. Its text says it is scoped by position notes
            // shared with the block-ram guard, so its results depend on the same bookkeeping
            // ramDestroysBlocks works with.
            TANK_SPARE_FRIENDLY_RAM = b.comment(
                    "A village tank cannot kill its OWN side by driving over them.",
                    "",
                    "A tank crossing its own village square, or pushing through the line it is",
                    "fighting alongside, killed the soldiers it was sent to help - and from",
                    "outside that is indistinguishable from the vehicle being broken, because",
                    "nothing announces it and the victims simply die.",
                    "",
                    "The vehicle hurts what it drives into with a damage source that carries",
                    "NO attacker, so the culprit cannot be read off the damage and is",
                    "identified by position instead, from the same notes the block-ram guard",
                    "keeps. Scoped to unattributable damage, a victim that is not an enemy of",
                    "that tank, and only vehicles this addon is driving - a player's own",
                    "Laendli tank is untouched, and an enemy is still run over. Default: true\n"
            ).define("spareFriendlyRam", true);

            // Key "stepHeight", 0.5 to 4.0 blocks, default 2.0. The 1.1 constructor value quoted
            // in the text is inside this range, so a server can set it back explicitly. The 4.0
            // ceiling is the highest single step the file can grant.
            TANK_STEP_HEIGHT = b.comment(
                    "How high a step a village tank can drive up, in blocks.",
                    "",
                    "At 2.0 it climbs a two-block wall or ledge - which most terrain is full",
                    "of, and a tank that stopped at every one of them never reached the fight.",
                    "Laendli's own constructor sets 1.1, so this is a deliberate raise.",
                    "",
                    "\u26a0\ufe0f This is the ONLY way a tank gets up anything, because jumping is",
                    "refused (canJump below). That is the point: a step is bounded and",
                    "predictable, whereas a jump carries momentum and gets a vehicle onto",
                    "things nobody intended. Whatever you set here is genuinely the limit.",
                    "",
                    "WalkNodeEvaluator reads the mob's own step height when it decides whether",
                    "a node is reachable, so this also tells the route planner what the",
                    "vehicle can cross - without which a tank would repeatedly drive at a wall",
                    "it had been told it could climb.",
                    "",
                    "Re-asserted every pass, because it is a plain field on the entity and the",
                    "constructor's value comes back on every tank loaded from a save.",
                    "Default: 2.0\n"
            ).defineInRange("stepHeight", 2.0, 0.5, 4.0);

            // Key "canJump", default false. Read together with stepHeight: with jumping off,
            // stepHeight alone bounds what a tank can climb. With it on, that bound no longer
            // holds, because the jump path described in the text comes back into play.
            TANK_CAN_JUMP = b.comment(
                    "Let a village tank JUMP. A tracked vehicle has no legs, and with this",
                    "off the ONLY way it gets up anything is stepHeight - which is then",
                    "genuinely the limit, instead of a floor a jump can add to.",
                    "",
                    "This is the setting that actually stops a tank climbing. The step height",
                    "never permitted two blocks; what did is that a tank is a PathfinderMob",
                    "and vanilla jumps it - MoveControl calls jump() the instant the mob",
                    "reports a horizontal collision, so a tank bumping a wall simply hopped",
                    "over it. This addon overrides where the vehicle steers, not whether it is",
                    "a mob, so that path ran untouched.",
                    "",
                    "true = the vehicle mod's behaviour, tanks climb by hopping.",
                    "Default: false\n"
            ).define("canJump", false);

            // Key "pursueUnseen", default true. Target choice described in its text runs in a set
            // order: a visible enemy first, then a glowing unseen one, then any other unseen one.
            // Turning it off leaves only the visible case.
            TANK_PURSUE_UNSEEN = b.comment(
                    "A tank goes after enemies it cannot currently SEE, pathfinding to them",
                    "instead of standing still.",
                    "",
                    "Line of sight decides whether the gun may fire - it is re-checked before",
                    "every round - and it used to decide something it had no business",
                    "deciding: whether there was anyone to go and find. With nothing visible",
                    "the tank had no target at all, drove to its objective, arrived, and then",
                    "sat there while enemies stood a few blocks away behind a rise or a wall.",
                    "That is the \"tank stopped fighting\" you see.",
                    "",
                    "A HIGHLIGHTED (glowing) enemy is pursued first among the unseen. Glowing",
                    "is this mod pointing everyone at somebody - a routed survivor, the last",
                    "defender of a besieged village - and those are exactly the ones nobody",
                    "can find, which is what the glow is for. The tank should be helping look,",
                    "not the one unit ignoring the signal.",
                    "",
                    "An enemy it CAN see always wins over one it cannot, whatever is glowing:",
                    "shooting something now beats driving off after something else.",
                    "Default: true\n"
            ).define("pursueUnseen", true);

            // Key "factoryKeepOut", 0 to 64 blocks, default 6, where 0 means off. The distance is
            // added to each side of the footprint. At the default, a factory 20 blocks wide claims
            // 6 + 20 + 6 = 32 blocks of clear ground across.
            TANK_FACTORY_KEEPOUT = b.comment(
                    "NO-BUILD ZONE, in blocks, around a tank factory.",
                    "Measured outward from the factory's own footprint, so this is clear",
                    "ground either side of the building and not a total radius.",
                    "Reported symptom it exists for: other buildings put up INSIDE the",
                    "factory. The city plan's spacing could not prevent that, because it",
                    "protects PLOTS and a factory is not always one - a sky village registers",
                    "its centre piece as a factory directly, and /vrtanks can place one - so a",
                    "plan drawn afterwards saw empty ground there. This is asked of the",
                    "factory's SITE record instead, which every factory has however it was",
                    "made, and it reads nothing from the world so it holds for an OFFLINE",
                    "village too.",
                    "0 = off (buildings may again be laid over a factory)."
            ).defineInRange("factoryKeepOut", 6, 0, 64);

            // Key "factoryHealMissing", default true. The last comment argument is built with + so
            // that "\nDefault: true\n" shares one string. The newline inside that string still
            // splits into a separate comment line in the written file.
            TANK_FACTORY_HEAL_MISSING = b.comment(
                    "REPAIR EXISTING SAVES: a village whose city plan says it built a tank",
                    "factory, on a plot where there is nothing standing, puts that plot back in",
                    "the build queue.",
                    "",
                    "Why a save can be in that state at all: the physical builder marks a plot",
                    "BUILT when the job is dispatched, not when the building is finished, on the",
                    "grounds that the job is saved to disk. That holds only while the job",
                    "survives - a builder that died and was never re-bought, or an abandoned",
                    "site, leaves the plot marked built over empty ground, and the build queue",
                    "skips every plot already marked built. So the village never tries again.",
                    "",
                    "For a house that is one missing house. For the factory it is the whole",
                    "tank subsystem: with factoryRequired the village can then never build a",
                    "tank or a shell, its crew is never hired, the order board never appears,",
                    "and nothing says why - every record insists the building is there.",
                    "",
                    "It will NOT touch: a plot with a registered production site on it (that",
                    "building was finished at least once, so an empty one was destroyed, which",
                    "is a different event); a plot whose village has a build job running right",
                    "now; a plot holding water, which the builder marks built on purpose so the",
                    "queue can move past ground it can never build on; a plot in an unloaded",
                    "chunk; or the same plot twice in one server session."
                    + "\nDefault: true\n"
            ).define("factoryHealMissing", true);

            // Key "factoryHealGraceTicks", 0 to 432000, default 6000. 6000 ÷ 20 = 300 s, or five
            // minutes. The 432000 ceiling is 432000 ÷ 24000 = 18 Minecraft days. It only has an
            // effect while factoryHealMissing is on.
            TANK_FACTORY_HEAL_GRACE_TICKS = b.comment(
                    "How long a works plot must be CONTINUOUSLY empty before factoryHealMissing",
                    "treats it as an abandoned job and puts it back in the queue.",
                    "",
                    "This exists because the heal above duplicated buildings. A plot is marked",
                    "BUILT at dispatch, and the building then takes minutes to appear - it has",
                    "to be paid for in materials first, and the builder lays it block by block.",
                    "For that whole window the plot looks exactly like an abandoned job: marked",
                    "built, nothing standing yet. The heal reset one, the queue handed it out a",
                    "second time, the second dispatch re-derived its anchor a few blocks off its",
                    "street, and the village built the same works TWICE, side by side.",
                    "",
                    "Seen in a log as two opposite verdicts on one anchor about two minutes",
                    "apart: \"claims a tank factory ... that was never built (0 blocks)\" and then",
                    "\"has a works standing ... (39 blocks)\".",
                    "",
                    "The plot must now be seen empty on separate passes spanning this long, and",
                    "ANY sign of life - blocks appearing, a job taking the plot, a site being",
                    "registered - clears the timer. Raising it makes the heal safer and slower;",
                    "lowering it risks the duplicate coming back. 0 disables the wait, which is",
                    "the old behaviour and is not recommended."
                    + "\nDefault: 6000 (five minutes)\n"
            ).defineInRange("factoryHealGraceTicks", 6000, 0, 432_000);

            // Key "factoryRequired", default true. Because the default is on, an existing world
            // that gains this key starts out requiring factories, so the warning in its text
            // applies without any change by the operator.
            TANK_FACTORY_REQUIRED = b.comment(
                    "A village needs a TANK FACTORY to build tanks and to make shells for",
                    "them. Researching Battle Tanks earns the right to build the factory; the",
                    "factory is what actually produces.",
                    "",
                    "Without it, armour was something a village conjured out of its stockpile",
                    "anywhere, with nothing to show for it in the world - and the ammunition",
                    "was free on top. With it, a faction's armour has a PLACE: a building that",
                    "can be seen, walked into, besieged and burnt.",
                    "",
                    "\u26a0\ufe0f On an existing world this STOPS villages that were already building",
                    "tanks until each has a factory. Set false to keep the old behaviour,",
                    "where any village with the research builds tanks anywhere."
                    + "\nDefault: true\n"
            ).define("factoryRequired", true);

            // Key "ammoIronPerBatch", 0 to 512, default 6. At the defaults one batch costs 6 iron
            // and 2 gunpowder and yields 8 shells. That works out to 0.75 iron and 0.25 gunpowder
            // per shell.
            TANK_AMMO_IRON_PER_BATCH = b.comment(
                    "Iron ingots one batch of tank shells costs. Default: 6"
            ).defineInRange("ammoIronPerBatch", 6, 0, 512);

            // Key "ammoPowderPerBatch", 0 to 512, default 2. Zero is inside the range, which is
            // how the text's purely-metal option is expressed.
            TANK_AMMO_POWDER_PER_BATCH = b.comment(
                    "Gunpowder one batch of tank shells costs.",
                    "",
                    "\u26a0\ufe0f Gunpowder is NOT something a village worker produces - no miner digs",
                    "it and no forge smelts it - so in practice this is what a faction BUYS",
                    "from a merchant or is given. That is deliberate: it makes ammunition a",
                    "supply line rather than a by-product of mining, and it is the one thing",
                    "that can leave a well-armoured faction unable to shoot. Set it to 0 to",
                    "make shells purely a metal cost. Default: 2\n"
            ).defineInRange("ammoPowderPerBatch", 2, 0, 512);

            // Key "ammoPerBatch", 1 to 512, default 8. It is the only ammunition quantity whose
            // minimum is 1, so a batch always yields at least one shell however the two cost keys
            // are set.
            TANK_AMMO_PER_BATCH = b.comment(
                    "How many shells one batch yields. Default: 8"
            ).defineInRange("ammoPerBatch", 8, 1, 512);

            // Key "ammoCap", 0 to 100000, default 0. Here 0 does not mean zero shells: per the
            // text it hands the limit to the live crate capacity. Any positive number is a
            // separate ceiling laid over that capacity.
            TANK_AMMO_CAP = b.comment(
                    "A hard ceiling on how many shells a faction may hold. 0 (the default)",
                    "means THE CRATES DECIDE.",
                    "",
                    "A number here was the wrong kind of limit: the factory's storage is a",
                    "room full of chests and barrels that a player can see, count and extend,",
                    "and a config value silently overruled it - build twenty more barrels and",
                    "production still stopped at the same figure, for a reason nothing in the",
                    "world could show you. With 0 the limit is the shelf itself, measured",
                    "live, so adding a barrel raises it the moment the block is placed and",
                    "filling one lowers it again.",
                    "",
                    "Set a number only if you want a ceiling BELOW what the building can",
                    "hold - as a balance lever, not as the storage rule."
                    + "\nDefault: 0 (the crates)\n"
            ).defineInRange("ammoCap", 0, 0, 100_000);

            // Key "ammoPerLoad", 1 to 512, default 16. At the batch defaults one full load is 16 ÷
            // 8 = 2 batches, costing 2 × 6 = 12 iron and 2 × 2 = 4 gunpowder.
            TANK_AMMO_PER_LOAD = b.comment(
                    "Shells taken from the stockpile to fill one tank when it deploys or is",
                    "topped up in the field.",
                    "",
                    "The vehicle's slots are filled from this rather than out of nothing: a",
                    "tank's gun used to be the only weapon in the mod that cost nothing to",
                    "use, which put it outside the economy the rest of the game is about.",
                    "With an empty stockpile the tank still deploys - it simply cannot fire,",
                    "which is a state a village answers by producing more. Default: 16\n"
            ).defineInRange("ammoPerLoad", 16, 1, 512);

            // Key "assemblyTicks", 0 to 2,000,000,000, default 12000. The ceiling stays below the
            // int maximum of 2,147,483,647, so it fits in an IntValue. 12000 ticks is half a day
            // at full crew; the text's four-times figure for an unsupervised line makes that 48000
            // ticks, or two days.
            TANK_ASSEMBLY_TICKS = b.comment(
                    "How long a tank takes to ASSEMBLE once its materials are paid for.",
                    "24000 ticks is one Minecraft day. 0 finishes it instantly, as before.",
                    "",
                    "A tank appearing the moment the metal was affordable made the factory a",
                    "vending machine: the building did nothing the stockpile check had not",
                    "already done. With a build time it is a place where something is under",
                    "way - you can walk in and see how far along it is, and losing the crew",
                    "mid-assembly costs you the wait and not just the rate.",
                    "",
                    "Scaled by the crew's EFFICIENCY: a fully manned line assembles in this",
                    "time, an unsupervised one takes four times as long. Counted on the DAY",
                    "clock, so sleeping through a night advances it - the same clock",
                    "seniority uses, and for the same reason."
                    + "\nDefault: 12000 (half a Minecraft day at full strength)\n"
            ).defineInRange("assemblyTicks", 12_000, 0, 2_000_000_000);

            // Key "foremanOrdersEnabled", default true. It relies on the Foreman post described
            // under factoryCrewEnabled, so with the crew system off the foreman these orders come
            // from is not part of the staffing model.
            FOREMAN_ORDERS_ENABLED = b.comment(
                    "The Machinist Foreman ORDERS the materials his factory has run out of,",
                    "and the village merchant pays for them out of its emeralds.",
                    "",
                    "The factory can already buy gunpowder straight from the treasury when it",
                    "is short, which works and is invisible: money vanishes, powder appears,",
                    "and nobody can see it happening or stop it. An order goes through the",
                    "MERCHANT instead - the faction's actual purse, with the leader's own",
                    "emerald floor in front of it - so the buying is something you can watch,",
                    "budget for and switch off.",
                    "",
                    "The goods arrive in the factory's CHESTS, where its materials live and",
                    "where you would have put them yourself. Only what a batch or a hull",
                    "actually costs is ordered, and only for a material the factory is short",
                    "of, so it cannot hoard."
                    + "\nDefault: true\n"
            ).define("foremanOrdersEnabled", true);

            // Key "factoryGuardsEnabled", default true. It is separate from factoryGuardCount:
            // this flag switches posting on and off, and the count says how many soldiers are
            // posted.
            FACTORY_GUARDS_ENABLED = b.comment(
                    "Two soldiers are posted at a tank factory's door.",
                    "",
                    "They are POSTED, not recruited: a guard is an existing soldier of the",
                    "village given a name and a place to stand, so a village that guards its",
                    "factory has two fewer men on patrol. That is the cost, and it is why the",
                    "count is small. A guard is only renamed and moved - never given gear it",
                    "did not have, never healed - so losing one costs nothing that was not",
                    "already spent."
                    + "\nDefault: true\n"
            ).define("factoryGuardsEnabled", true);

            // Key "factoryGuardCount", 0 to 8, default 2. A count of 0 with factoryGuardsEnabled
            // on is accepted by the spec, because each key is validated on its own.
            FACTORY_GUARD_COUNT = b.comment(
                    "How many soldiers stand at the door. Default: 2"
            ).defineInRange("factoryGuardCount", 2, 0, 8);

            // Key "factoryEntryMinRep", -1000 to 1000, default 40. It is the upper edge of the
            // turned-away band that factoryHostileAtRep starts. At the defaults, an outsider with
            // standing from 0 up to 39 is turned away, and one with 40 or more may enter.
            FACTORY_ENTRY_MIN_REP = b.comment(
                    "Standing an outsider needs before he may walk into a factory and stock",
                    "its chests.",
                    "",
                    "Members of the faction are always welcome - standing is how OUTSIDERS",
                    "are measured, and refusing a citizen his own factory would be absurd."
                    + "\nDefault: 40\n"
            ).defineInRange("factoryEntryMinRep", 40, -1000, 1000);

            // Key "factoryHostileAtRep", -1000 to 1000, default 0. Per its text the comparison is
            // strictly below, so standing exactly 0 is still a trespasser with a grace period,
            // while -1 is fired on at once.
            FACTORY_HOSTILE_AT_REP = b.comment(
                    "BELOW this standing the guards do not turn you away - they shoot, with",
                    "no warning and no time to leave. AT this value you are still an",
                    "ordinary trespasser: told to go, and given factoryTrespassGraceTicks.",
                    "",
                    "A faction that has decided you are an enemy does not politely bar the",
                    "door of the building where it makes its armour. From this value up to",
                    "factoryEntryMinRep you are simply turned away, which is the ordinary",
                    "case for a stranger - including one who has never met this faction at",
                    "all, since no record reads as 0.",
                    "",
                    "Standing at or below contracts.hostileBelow, and any faction you are at",
                    "WAR with, skip the wait regardless of this setting: the village is",
                    "already shooting at you in the street."
                    + "\nDefault: 0\n"
            ).defineInRange("factoryHostileAtRep", 0, -1000, 1000);

            // Key "factorySecretsMinRep", -1000 to 1000, default 80. The four reputation keys
            // share one scale and default to -20, 0, 40 and 80 in rising order. The spec would
            // accept them in any order.
            FACTORY_SECRETS_MIN_REP = b.comment(
                    "Standing needed before the factory says what your materials are FOR.",
                    "",
                    "A supplier at the entry threshold is told what to bring and nothing",
                    "else - which is how anybody buying material for a war effort is",
                    "treated. Well above it, the faction stops pretending the crates are for",
                    "fence posts."
                    + "\nDefault: 80\n"
            ).defineInRange("factorySecretsMinRep", 80, -1000, 1000);

            // Key "factorySilentBelowRep", -1000 to 1000, default -20. The default sits below
            // factoryHostileAtRep. Per the two texts, a standing of -10 is therefore fired on
            // without a grace period yet still gets the chat warning, while -21 gets no warning at
            // all.
            FACTORY_SILENT_BELOW_REP = b.comment(
                    "Below this standing a trespasser is not warned at all - the guards",
                    "simply open fire. AT this value he is still told he is trespassing.",
                    "",
                    "A faction does not warn a man it has already condemned: being fired on",
                    "without a word IS the message, and a chat line would only tell him to",
                    "run before the guards reach him. Above it the warning is worth giving,",
                    "because somebody at -5 may simply have wandered in."
                    + "\nDefault: -20 (warned down to -20, shot in silence below it)\n"
            ).defineInRange("factorySilentBelowRep", -20, -1000, 1000);

            // Key "factoryGuardPostMarker", a free-text string whose default is a namespaced block
            // id. Unlike the int and double keys it has no validator. A misspelled id loads
            // without correction and is left to the reading code.
            FACTORY_GUARD_POST_MARKER = b.comment(
                    "A block that DECLARES where a factory guard stands. Put one on the floor",
                    "inside a tank factory and a guard will hold that spot; put two and they",
                    "take one each, in a stable order, so a builder decides the posts instead",
                    "of the mod guessing at them.",
                    "",
                    "Without any, the posts are worked out from the building itself - the",
                    "widest gap in the outer wall for the door, the middle of the chests and",
                    "barrels for the stores - which is right often enough but cannot know",
                    "about a mezzanine, a side door or where the sight lines actually are.",
                    "",
                    "Read from the WORLD, so one placed by hand works at once with no need to",
                    "re-capture the structure, and from the structure's own NBT, so a captured",
                    "or datapack factory carries its posts with it.",
                    "",
                    "Set to an empty string to turn markers off entirely."
                    + "\nDefault: minecraft:diamond_block\n"
            ).define("factoryGuardPostMarker", "minecraft:diamond_block");

            // Key "factoryTrespassGraceTicks", -1 to 24000, default 300, which is 15 s. The lower
            // bound is -1, not 0, only so that the text's never-escalate value fits inside the
            // range. 0 and -1 therefore mean two different things.
            FACTORY_TRESPASS_GRACE_TICKS = b.comment(
                    "How long somebody who is not welcome may stand inside a factory after",
                    "being told to leave, before the guards open fire.",
                    "",
                    "A warning that is never followed by anything is not a warning: a",
                    "stranger told to get out could stand in the middle of the shop floor",
                    "indefinitely and read the same line every ten seconds. This is the time",
                    "he has to walk out.",
                    "",
                    "Opening one of the factory's chests or barrels skips the wait entirely -",
                    "at that point he is not loitering, he is helping himself.",
                    "",
                    "Set to 0 to open fire the moment he is spotted; -1 to never escalate",
                    "(the old behaviour: warnings for ever)."
                    + "\nDefault: 300 ticks (15 seconds)\n"
            ).defineInRange("factoryTrespassGraceTicks", 300, -1, 24_000);

            // Key "factoryTrespassReentryTicks", 0 to 24000, default 600, which is 30 s. It is
            // twice the default grace period, so a person fired on who steps out and back within
            // half a minute is shot on sight instead of getting a fresh 300 ticks.
            FACTORY_TRESPASS_REENTRY_TICKS = b.comment(
                    "After the guards have opened fire on somebody, how long he is shot at on",
                    "sight if he comes back into the SAME factory.",
                    "",
                    "Without this, stepping out of the door and back in hands him a fresh",
                    "grace period every time - the clock resets faster than the guards can",
                    "cross the floor, so the wait becomes a way to work through the crates",
                    "indefinitely. With it, leaving and returning later gets the ordinary",
                    "warning again, which is what makes the grace a warning rather than a",
                    "permanent sentence.",
                    "",
                    "Set to 0 to always warn afresh on re-entry."
                    + "\nDefault: 600 ticks (30 seconds)\n"
            ).defineInRange("factoryTrespassReentryTicks", 600, 0, 24_000);

            // Key "factoryCrewFleeEnabled", default true. factoryEvacStuckTicks below only matters
            // while this is on, since it times the teleport fallback for a crew that is fleeing.
            FACTORY_CREW_FLEE_ENABLED = b.comment(
                    "The factory crew walks out when somebody unwelcome is on the shop floor.",
                    "",
                    "They are unarmed couriers, the stranger is usually armed, and the guards",
                    "are about to open fire in the room they work in. The village-wide worker",
                    "evacuation does not cover this: it triggers on the VILLAGE being under",
                    "attack, and one trespasser among the crates is not that.",
                    "",
                    "They WALK out, and walk back by themselves once he is gone. A teleport",
                    "is used only if one is genuinely stuck - see factoryEvacStuckTicks."
                    + "\nDefault: true\n"
            ).define("factoryCrewFleeEnabled", true);

            // Key "factoryEvacStuckTicks", 20 to 6000, default 100, which is 5 s. The minimum of
            // 20 ticks means a fleeing crew member always gets at least one second of no headway
            // before the teleport can fire.
            FACTORY_EVAC_STUCK_TICKS = b.comment(
                    "How long a fleeing crew member may make no headway before it is",
                    "teleported the rest of the way out.",
                    "",
                    "\"No headway\" is measured in ground COVERED, not in time alone: a",
                    "machinist picking its way around a tank hull is slow and is not stuck,",
                    "while one wedged behind a crate covers nothing at all. The teleport only",
                    "ever finishes the journey it was already making - it lands on the muster",
                    "point the crew was walking to, never anywhere else."
                    + "\nDefault: 100 ticks (5 seconds)\n"
            ).defineInRange("factoryEvacStuckTicks", 100, 20, 6000);

            // Key "factoryTrespassDeclaresWar", default true. Its text lays out an order of
            // checks: owning or allied faction, then neutral faction, then a faction already at
            // war, then no faction. Only the neutral case is changed by this key.
            FACTORY_TRESPASS_DECLARES_WAR = b.comment(
                    "A member of ANOTHER faction who IGNORES the order to leave a tank",
                    "factory is a matter between the two factions, not between him and a",
                    "doorman: his faction is declared war on.",
                    "",
                    "He is warned first, exactly like any other outsider - only a faction",
                    "already at war skips the wait. War for walking through a door before",
                    "anybody has said a word would be a declaration nobody could avoid.",
                    "",
                    "Who is affected, in order: a member of the OWNING faction and a member",
                    "of an ALLIED one walk in freely, whatever their standing - an ally is",
                    "exempt by treaty and asking him for a reputation score would be asking",
                    "the wrong question. Anyone from a faction that is merely NEUTRAL is",
                    "treated as hostile and shot, and it is that case this option answers.",
                    "A faction already AT WAR is shot anyway and nothing is declared, there",
                    "being nothing left to declare.",
                    "",
                    "A player who belongs to NO faction is untouched by any of this and goes",
                    "on being judged by his standing, which is the whole mercenary path.",
                    "",
                    "Turn this off to have neutral trespassers shot without the war."
                    + "\nDefault: true\n"
            ).define("factoryTrespassDeclaresWar", true);

            // Key "playerFactionReputation", default true. The factory thresholds above are all
            // read against standing, so turning this off changes how those thresholds apply to
            // player-led factions.
            PLAYER_FACTION_REPUTATION = b.comment(
                    "Standing is kept with PLAYER factions too, not only with AI villages.",
                    "",
                    "It was AI-only because the standing system grew up around contracts,",
                    "which only AI villages post - but the thing standing actually measures",
                    "is \"what has this person done to us\", and that question does not stop",
                    "meaning anything because the village has a human leader. Killing a",
                    "player faction's soldiers now costs standing with it, and its factory",
                    "door reads that standing exactly as an AI one does.",
                    "",
                    "\u26a0\ufe0f A player faction also has somebody who can FORGIVE: its leader may",
                    "pardon a player with /vrcontracts pardon, which an AI village can never",
                    "do. That is the compensation for being judged."
                    + "\nDefault: true\n"
            ).define("playerFactionReputation", true);

            // Key "factoryLootable", default true. Its text ties opening a container to skipping
            // the factoryTrespassGraceTicks wait, so the two keys together decide how quickly a
            // looter is fired on.
            FACTORY_LOOTABLE = b.comment(
                    "An outsider can OPEN the tank factory's chests and barrels - and the",
                    "guards answer for it.",
                    "",
                    "The shells are real items in real containers precisely so that raiding a",
                    "factory is something a player can do. Refusing the click made that a",
                    "promise the mod did not keep: the crates could be seen and never",
                    "touched, and the one crime the guards exist to punish could not be",
                    "committed at all.",
                    "",
                    "A tank factory is not a safe. It is a building full of ammunition with",
                    "two armed men in it, and what stops you emptying it is that they open",
                    "fire immediately - no fifteen-second grace, since at that point you are",
                    "not loitering, you are helping yourself - and that your faction has war",
                    "declared on it.",
                    "",
                    "Set to false for a hard refusal instead."
                    + "\nDefault: true\n"
            ).define("factoryLootable", true);

            // Key "tankInventoryFactionOnly", default true. Its text exempts creative-mode
            // operators only, so game mode decides an operator's access, not operator status on
            // its own.
            TANK_INVENTORY_FACTION_ONLY = b.comment(
                    "Only the tank's own faction may open a village tank (and its crew).",
                    "",
                    "A deployed tank carries free fuel, free water and the shells the faction",
                    "paid for, in slots any passer-by could reach: without this, the cheapest",
                    "way to arm yourself was to walk up to somebody else's armour mid-battle",
                    "and empty it - and the same click takes the driver's seat. Members of the",
                    "owning faction still have full access, and an operator in CREATIVE is",
                    "never blocked (in survival an op follows the same rule as everyone else,",
                    "exactly as with village chests)."
                    + "\nDefault: true\n"
            ).define("tankInventoryFactionOnly", true);

            // Key "factoryCrewEnabled", default true. The text's shares add up to 0.5 + 0.25 +
            // 0.25 = 1.0 across the three machinists, with the foreman counted separately. Those
            // shares come from the three share keys defined below.
            TANK_FACTORY_CREW_ENABLED = b.comment(
                    "A tank factory employs FOUR machinists, and how many of the posts are",
                    "filled decides how fast it works.",
                    "",
                    "One Machinist Foreman, answerable for the place - the tanks and the",
                    "ammunition are made under his oversight - and three machinists who set",
                    "the pace: a Senior Machinist worth half the output on his own, and two",
                    "Machinists worth a quarter each. Fully staffed, 100%.",
                    "",
                    "Turn this off for the old behaviour: one machinist, and the factory",
                    "always at full speed."
                    + "\nDefault: true\n"
            ).define("factoryCrewEnabled", true);

            // Key "factoryTheftRecovery", default true. It acts as the switch for the two
            // fractions that follow, which say how much is recovered depending on where the thief
            // dies.
            FACTORY_THEFT_RECOVERY = b.comment(
                    "Goods taken from a tank factory come back if the thief is killed before",
                    "he gets away with them.",
                    "",
                    "The factory is the one building in a village worth robbing - the shells",
                    "it makes and the metal it makes them from - and it is guarded, so a",
                    "thief is usually shot at. Until now killing him achieved nothing: his",
                    "loot dropped on the floor of a village whose own people cannot pick it",
                    "up, so the guards could punish the theft but never undo it.",
                    "",
                    "The recovered share is taken OFF HIS BODY, never created: refunding the",
                    "factory while his drops still landed would print items, and a factory is",
                    "a production building - the one place free material compounds. So what",
                    "is left over really is still his. Default: true\n"
            ).define("factoryTheftRecovery", true);

            // Key "factoryTheftRecoveryInVillage", 0.0 to 1.0, default 0.75. As a worked number,
            // 0.75 of 16 stolen shells is 12, leaving 4 with the body. At 0.0 a death anywhere
            // outside the factory recovers nothing.
            FACTORY_THEFT_RECOVERY_VILLAGE = b.comment(
                    "Fraction recovered when the thief dies anywhere in the robbed faction's",
                    "own territory - he got clear of the building but not off their land.",
                    "The rest counts as scattered in the chase and stays with his body.",
                    "Dying somewhere else recovers nothing, which is what makes running for",
                    "it worth attempting. Default: 0.75\n"
            ).defineInRange("factoryTheftRecoveryInVillage", 0.75, 0.0, 1.0);

            // Key "factoryTheftRecoveryInside", 0.0 to 1.0, default 1.0. The spec does not require
            // it to be at least the in-village fraction, so a file may make dying inside the
            // factory recover less than dying merely on the faction's land.
            FACTORY_THEFT_RECOVERY_INSIDE = b.comment(
                    "Fraction recovered when the thief dies INSIDE the factory itself: he",
                    "never got out with it, so it all goes back on the shelf. Default: 1.0\n"
            ).defineInRange("factoryTheftRecoveryInside", 1.0, 0.0, 1.0);

            // Key "factorySeniorShare", 0.0 to 1.0, default 0.5. With the machinist share at 0.25,
            // a fully staffed line sums to 0.5 + 2 × 0.25 = 1.0. Raising either key can push that
            // sum past 1.0, since nothing in the spec caps the total.
            TANK_FACTORY_SENIOR_SHARE = b.comment(
                    "Share of the factory's output the Senior Machinist is worth. Default: 0.5"
            ).defineInRange("factorySeniorShare", 0.5, 0.0, 1.0);

            // Key "factorySeniorServiceTicks", 0 to 2,000,000,000, default 60000. That is 60000 ÷
            // 24000 = 2.5 days, and 60000 ÷ 20 = 3000 s, or 50 minutes. At 0, any serving
            // machinist qualifies at once.
            TANK_FACTORY_SENIOR_SERVICE_TICKS = b.comment(
                    "How long a machinist must work in the factory before he counts as its",
                    "SENIOR. 24000 ticks is one Minecraft day; the default is three.",
                    "",
                    "A veteran is earned, never hired. There is no senior post to fill: the",
                    "longest-serving man past this mark is the one the factory counts on. So",
                    "killing the crew does more than open vacancies - it destroys the",
                    "experience in the building, and the replacements walk in as quarter-share",
                    "machinists. The factory returns to 75% quickly and to 100% only after",
                    "somebody has put the time in.",
                    "",
                    "It began at three days, which is long enough that a player watching a",
                    "fresh factory sees 75% for an entire session and reasonably concludes the",
                    "feature is broken, and long enough that one raid costs a quarter of the",
                    "output for the rest of the evening. One day proved too short at the other",
                    "end: a veteran that arrives within a single session is not experience, it",
                    "is a delay. Two and a half days is a wait you have to live through and one",
                    "you can still watch happen."
                    + "\nDefault: 60000 (TWO AND A HALF Minecraft days - about fifty real minutes)\n"
            ).defineInRange("factorySeniorServiceTicks", 60_000, 0, 2_000_000_000);

            // Key "factoryMachinistShare", 0.0 to 1.0, default 0.25. Fresh hires each count at
            // this value until one passes the service mark. At the defaults, a line of three new
            // machinists sums to 3 × 0.25 = 0.75, which is the 75% the senior-service text refers
            // to.
            TANK_FACTORY_MACHINIST_SHARE = b.comment(
                    "Share each ordinary Machinist is worth. Default: 0.25"
            ).defineInRange("factoryMachinistShare", 0.25, 0.0, 1.0);

            // Key "factoryUnattendedEfficiency", 0.0 to 1.0, default 0.25. At 0.25 the factory
            // runs at a quarter of full speed, which matches the four-times-slower assembly quoted
            // under assemblyTicks. With the 12000-tick default, one tank takes 12000 ÷ 0.25 =
            // 48000 ticks.
            TANK_FACTORY_UNATTENDED_EFFICIENCY = b.comment(
                    "How fast a factory runs with no FOREMAN on the books.",
                    "",
                    "Deliberately not zero. A factory whose crew has been killed producing",
                    "nothing at all would mean one raid ends a faction's armour permanently,",
                    "with no way back - and the village's own economy is what pays to hire",
                    "replacements. It runs slowly and badly until somebody is hired, which is",
                    "a setback rather than an ending. 0 to stop it dead instead."
                    + "\nDefault: 0.25\n"
            ).defineInRange("factoryUnattendedEfficiency", 0.25, 0.0, 1.0);

            // Key "siegeUnloadedGiveupTicks", 0 to 72000, default 2400, with 0 meaning wait for
            // ever. 2400 ÷ 20 = 120 s, or two minutes. The 72000 ceiling is one hour, or three
            // Minecraft days.
            TANK_SIEGE_UNLOADED_GIVEUP_TICKS = b.comment(
                    "How long a tank sent to a SIEGE waits when its village has gone to sleep",
                    "before the deployment is called off.",
                    "",
                    "A siege is judged physically - attackers still standing on the claim -",
                    "and a village nobody is near cannot be asked, so \"asleep\" is deliberately",
                    "NOT read as \"over\". That is right and it needed a bound: a besieged",
                    "village only ticks because the assault force-loads it, and when the siege",
                    "resolves that hold lapses within a couple of minutes. Unless a player",
                    "happens to be standing there the answer became \"still fighting\" for ever,",
                    "the vehicle and its crew were never removed, and the village never got",
                    "its tank back - so every AI-vs-AI siege that ended out of sight left an",
                    "undriveable hulk in the world until the next world load.",
                    "",
                    "Nothing is lost by giving up: the tank is credited back to its shed the",
                    "moment its chunk comes round again.",
                    "",
                    "0 = the old behaviour, wait for ever. Default: 2400 ticks (2 minutes)\n"
            ).defineInRange("siegeUnloadedGiveupTicks", 2400, 0, 72_000);

            // Key "threatAssessment", default true. It works together with tankStrength below:
            // either this set to false or tankStrength set to 0 removes tanks from strength
            // figures. The text describes the second as leaving the rest of the section untouched.
            TANK_THREAT_ENABLED = b.comment(
                    "Count a faction's tanks in its military strength.",
                    "",
                    "Without this, tanks are invisible to every strategic decision in the",
                    "mod: a village can build an armoured column and still read as exactly as",
                    "strong as the day it had none. Its neighbours weigh it as easy prey, it",
                    "weighs ITSELF as too weak to attack anyone, and the rebellion scorer sees",
                    "a faction that cannot defend its own outposts - so the one thing it spent",
                    "45,000 research points and its whole metal industry on appears in no",
                    "number anybody consults.",
                    "",
                    "Counts tanks parked in a village's shed AND any currently out at a",
                    "fight, since a vehicle leaves the shed the moment it rolls out and a",
                    "faction should not read as weaker for the minutes it is using its",
                    "armour. Default: true\n"
            ).define("threatAssessment", true);

            // Key "tankStrength", 0.0 to 500.0, default 12.0. Against the text's scale of about 5
            // to 7 for a well-armed soldier, 12 is roughly 12 ÷ 6 = 2 such soldiers, or about 4
            // ordinary ones at 3.
            TANK_STRENGTH = b.comment(
                    "What ONE tank is worth in military strength, on the same scale a soldier",
                    "is measured with (assessment/CombatStrength).",
                    "",
                    "For reference on that scale: an unloaded or paper recruit is 1.0, an",
                    "ordinary armoured soldier lands around 2-4, and a well-armoured one",
                    "carrying a firearm around 5-7. So the default of 12 makes a tank worth",
                    "roughly two to four good soldiers before the multiplier below - a",
                    "significant asset, not one that makes a village unattackable.",
                    "",
                    "0 = tanks are not counted at all (the same as turning threatAssessment",
                    "off, but leaves the rest of this section alone).\n"
            ).defineInRange("tankStrength", 12.0, 0.0, 500.0);

            // Key "threatHelplessMultiplier", 1.0 to 10.0, default 2.0. The minimum of 1.0 means
            // armour can never be weighed at less than its base worth. At the defaults, a faction
            // with no answer to armour counts each enemy tank as 12 × 2 = 24.
            TANK_THREAT_HELPLESS_MULTIPLIER = b.comment(
                    "How much MORE an enemy's tank is worth to a faction that has no way of",
                    "shooting back at it.",
                    "",
                    "A tank is immune to arrows outright and to musket balls unless the",
                    "shooter's faction has researched Armor Piercing, so the same vehicle is a",
                    "serious problem to a faction of bowmen and an ordinary target to one",
                    "fielding TACZ rifles. A faction counts as able to answer armour if it has",
                    "Armor Piercing, or Warium/TACZ firearms (with their Recruits bridge",
                    "installed - the guns do nothing in a recruit's hands without it), or",
                    "tanks of its own.",
                    "",
                    "Applied only where an observer exists: the threat a faction feels from a",
                    "hostile neighbour. It is symmetric by construction - everyone weighs",
                    "everyone else's armour by what they can themselves do about it - so two",
                    "equally-equipped factions still read each other identically.",
                    "",
                    "1.0 = no surcharge; armour is worth the same to everybody. Default: 2.0\n"
            ).defineInRange("threatHelplessMultiplier", 2.0, 1.0, 10.0);

            // Closes the "tanks" table opened by push at the start of the method. Every push needs
            // a matching pop; without this one, any keys a caller defines on the same builder
            // afterwards would nest under tanks instead of at their own level.
            b.pop();
        }
    }
}
