/*
 * Declares the Forge common-config entries that govern the noble fallback, the contract board,
 * per-faction standing, bounties, hunts and the reputation shop. A builder passed to
 * buildContracts opens one "contracts" section, attaches a comment and then a boolean or bounded
 * definition to each handle in turn, and closes the section again, so every key lands under that
 * section in the config file. The handles are public fields that hold null until that method has
 * run. Other code reads current values through them once the finished spec has been built and
 * loaded. The ranges passed to defineInRange bound what a loaded file may hold for each key.
 */
package com.example.villagerecruits.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Outer holder for the config groups; it holds no state of its own, only the nested Common type.
 */
public class VRConfig {

    /**
     * Holds value handles as instance fields rather than static ones, so each Common object
     * carries its own set, filled in by whichever builder pass it was given.
     */
    public static class Common {
        /**
         * Each handle is only a reference into the spec; it stores no value itself, and its reads
         * reflect whatever the loaded file holds.
         */
        public ForgeConfigSpec.BooleanValue NOBLE_SOURCE_RESTRICT;
        public ForgeConfigSpec.BooleanValue NOBLE_FALLBACK_ENABLED;
        /**
         * Stored in game ticks, like every *_TICKS handle here; at 20 ticks per second, divide by
         * 20 for seconds.
         */
        public ForgeConfigSpec.IntValue NOBLE_FALLBACK_DELAY_TICKS;
        public ForgeConfigSpec.BooleanValue NOBLE_FROM_NITWITS;
        public ForgeConfigSpec.BooleanValue NOBLE_FROM_UNTRADED;
        public ForgeConfigSpec.BooleanValue CONTRACTS_ENABLED;
        /**
         * An IntValue rather than a BooleanValue or DoubleValue, so the range set at its
         * definition applies as whole numbers.
         */
        public ForgeConfigSpec.IntValue CONTRACT_BOARD_SIZE;
        public ForgeConfigSpec.IntValue CONTRACT_BOARD_REFRESH_TICKS;
        public ForgeConfigSpec.IntValue CONTRACT_MANUAL_REFRESH_COOLDOWN;
        public ForgeConfigSpec.IntValue CONTRACT_OFFER_LIFETIME_TICKS;
        public ForgeConfigSpec.IntValue CONTRACT_DURATION_TICKS;
        public ForgeConfigSpec.IntValue CONTRACT_MAX_ACTIVE;
        /**
         * DoubleValue handles such as this one must be defined with double literals; the handle
         * type follows from the defineInRange overload the literals select.
         */
        public ForgeConfigSpec.DoubleValue CONTRACT_EMERALD_SCALE;
        public ForgeConfigSpec.DoubleValue CONTRACT_REP_SCALE;
        public ForgeConfigSpec.IntValue CONTRACT_ABANDON_REP_PENALTY;
        public ForgeConfigSpec.IntValue CONTRACT_MOB_RADIUS;
        public ForgeConfigSpec.IntValue CONTRACT_SIEGE_RADIUS;
        public ForgeConfigSpec.IntValue CONTRACT_WATCH_RADIUS;
        public ForgeConfigSpec.IntValue CONTRACT_NIGHT_WATCH_TICKS;
        public ForgeConfigSpec.IntValue CONTRACT_MOB_PRESSURE_CAP;
        public ForgeConfigSpec.IntValue CONTRACT_MOB_PRESSURE_DECAY;
        public ForgeConfigSpec.IntValue CONTRACT_PRESSURE_PER_CASUALTY;
        public ForgeConfigSpec.IntValue CONTRACT_MOB_PRESSURE_FOR_CULL;
        public ForgeConfigSpec.IntValue CONTRACT_MOB_PRESSURE_FOR_WATCH;
        public ForgeConfigSpec.DoubleValue CONTRACT_SHORTAGE_BUILD_FRACTION;
        public ForgeConfigSpec.IntValue CONTRACT_SHORTAGE_WEAPON_UNITS;
        public ForgeConfigSpec.IntValue CONTRACT_HINT_COOLDOWN_TICKS;
        public ForgeConfigSpec.BooleanValue REPUTATION_HOSTILITY_ENABLED;
        /**
         * Together with REPUTATION_MAX, this bounds standing from both sides; their two ranges are
         * set so the floor can never rise above the ceiling.
         */
        public ForgeConfigSpec.IntValue REPUTATION_MIN;
        public ForgeConfigSpec.IntValue REPUTATION_MAX;
        public ForgeConfigSpec.IntValue REPUTATION_LOSS_VILLAGER;
        public ForgeConfigSpec.IntValue REPUTATION_LOSS_SOLDIER;
        public ForgeConfigSpec.IntValue REPUTATION_LOSS_ASSASSINATION;
        public ForgeConfigSpec.BooleanValue BOUNTY_ENABLED;
        /**
         * A separate key from the hostility threshold, even though the two share the same default.
         */
        public ForgeConfigSpec.IntValue BOUNTY_BELOW;
        public ForgeConfigSpec.IntValue BOUNTY_REWARD_EMERALDS;
        public ForgeConfigSpec.IntValue BOUNTY_REWARD_REP;
        public ForgeConfigSpec.IntValue BOUNTY_LIFETIME_TICKS;
        public ForgeConfigSpec.BooleanValue BOUNTY_HUNTING_PARTY;
        public ForgeConfigSpec.IntValue BOUNTY_SPOT_RADIUS;
        public ForgeConfigSpec.IntValue BOUNTY_PARTY_SIZE;
        public ForgeConfigSpec.IntValue BOUNTY_PARTY_DISTANCE;
        public ForgeConfigSpec.IntValue BOUNTY_PARTY_COOLDOWN_TICKS;
        public ForgeConfigSpec.BooleanValue HUNT_SCOUT_FIRST;
        public ForgeConfigSpec.IntValue HUNT_SCOUT_TRAVEL_TICKS;
        /**
         * A distance in blocks held as a double, unlike the whole-number radii used by the
         * contract settings.
         */
        public ForgeConfigSpec.DoubleValue HUNT_SCOUT_STANDOFF;
        public ForgeConfigSpec.IntValue HUNT_REPORT_LIFETIME_TICKS;
        /**
         * A ratio rather than a count, which is why it is one of the few double-valued hunt
         * settings.
         */
        public ForgeConfigSpec.DoubleValue HUNT_STRENGTH_PER_MAN;
        public ForgeConfigSpec.IntValue HUNT_PARTY_MAX;
        public ForgeConfigSpec.IntValue HUNT_GARRISON_KEEP;
        public ForgeConfigSpec.IntValue HUNT_LIFETIME_TICKS;
        /**
         * The last handle declared here; the builder defines it near the end of the section.
         */
        public ForgeConfigSpec.DoubleValue HUNT_ESCORT_SCAN_RADIUS;

        // Noble, contract board, reputation, bounty, hunt and reputation shop settings.
        private void buildContracts(ForgeConfigSpec.Builder b) {
            // Opens the "contracts" section; every define until the matching pop below is nested
            // under it, so keys only need to be unique within this section. The push and pop must
            // stay balanced, or later definitions on the same builder would land at the wrong
            // level.
            b.push("contracts");
            // comment() attaches text only to the definition that follows it, so each comment call
            // must come directly before its own define. The boolean default true is written to a
            // new file and used when the key is absent.
            NOBLE_SOURCE_RESTRICT = b.comment("WHICH VILLAGERS may be turned into a Noble Villager.\n" +
                            "Becoming a Noble is a ONE-WAY conversion: the villager is replaced by a\n" +
                            "Noble, which has no profession and no trades, and nothing in the game\n" +
                            "gives it back. That is fine for a villager nobody minds losing and very\n" +
                            "much not fine for one you spent a stack of emeralds levelling.\n" +
                            "With this on, only these may be converted:\n" +
                            "  - the JOBLESS (this is the base mod's own rule);\n" +
                            "  - NITWITS, if nobleFromNitwits is on;\n" +
                            "  - villagers still at LEVEL 1 that have never been traded with, if\n" +
                            "    nobleFromUntradedVillagers is on.\n" +
                            "The \"never traded with\" test is vanilla's own - it is exactly the test\n" +
                            "vanilla uses to decide whether a villager may lose its profession - so a\n" +
                            "villager you have invested in is protected by the same rule that already\n" +
                            "protects its job.\n" +
                            "The check is also repeated when the conversion timer runs out, not only\n" +
                            "when it starts, so a villager that found work in the meantime is left\n" +
                            "alone.\n" +
                            "Off = the base mod's behaviour, untouched. Default: true\n")
                    .define("nobleSourceRestrict", true);
            // A plain boolean key; the text written to the file ties its meaning to
            // nobleSourceRestrict, but nothing in the builder links the two values.
            NOBLE_FROM_NITWITS = b.comment("May a NITWIT become the village Noble? A nitwit never takes a job and\n" +
                            "never offers a trade, so it costs the village nothing. Default: true\n")
                    .define("nobleFromNitwits", true);
            // Also a plain boolean defaulting to true; switching it off is left to the operator,
            // as the file text warns.
            NOBLE_FROM_UNTRADED = b.comment("May an EMPLOYED but never-traded-with villager (level 1, no trades made)\n" +
                            "become the village Noble?\n" +
                            "WARNING: a level-1 librarian nobody has traded with is exactly a\n" +
                            "librarian you have been rerolling for Mending. It has a profession and\n" +
                            "an offer, it just has not been used yet - and this setting cannot tell\n" +
                            "that apart from a spare farmer. Turn it OFF if you keep librarians\n" +
                            "waiting to be traded with. Default: true\n")
                    .define("nobleFromUntradedVillagers", true);
            // Defaults to true; the builder does not tie it to any other switch, so any dependency
            // has to be checked where the value is read.
            NOBLE_FALLBACK_ENABLED = b.comment("If a village has gone this long with NO Noble Villager, spawn one at its\n" +
                            "recruit table instead of waiting for a villager to become one.\n" +
                            "\n" +
                            "The base mod only ever makes a Noble by CONVERTING a villager, and only\n" +
                            "one that qualifies (jobless, or the narrower cases above) with enough\n" +
                            "others nearby. A village whose villagers are all employed, or that has\n" +
                            "very few, or that just lost its Noble to a raid, therefore waits\n" +
                            "forever - and a village with no Noble offers factionless players no\n" +
                            "contracts at all, with nothing on screen to say why.\n" +
                            "\n" +
                            "Nothing is consumed: the case this exists for is a village with no\n" +
                            "villager to spare, so taking one would either fail for the same reason\n" +
                            "or cost a worker it needed. A Noble neither fights nor trades.\n" +
                            "\n" +
                            "Ignored entirely when the base mod's own NobleVillagerSpawns is off -\n" +
                            "that switch means the server does not want Nobles, and this must not\n" +
                            "reverse it. Default: true\n")
                    .define("nobleFallbackEnabled", true);
            // Accepted range is 200 to 1_728_000 ticks, that is 10 seconds to 86_400 seconds (24
            // hours). The default of 3600 ticks works out to 3600 / 20 = 180 seconds, the three
            // minutes the text names.
            NOBLE_FALLBACK_DELAY_TICKS = b.comment("Ticks a village must be awake with no Noble before one is spawned at its\n" +
                            "recruit table. The clock only runs while the village is loaded, and is\n" +
                            "reset the moment a Noble appears - including one the base mod's own\n" +
                            "conversion produces, which is given the chance to happen first.\n" +
                            "Default: 3600 (three minutes)\n")
                    .defineInRange("nobleFallbackDelayTicks", 3600, 200, 1_728_000);
            // The master boolean for the board and standing; the other contract keys are still
            // defined and loaded whatever it holds.
            CONTRACTS_ENABLED = b.comment("The Noble Villager's CONTRACT BOARD, and the per-faction standing\n" +
                            "(\"reputation\") that goes with it.\n" +
                            "A player who belongs to no faction can sneak-click a village's Noble\n" +
                            "Villager and take paid work from it: cull the monsters pressing on the\n" +
                            "village, stand watch through the night, haul it a material it has run\n" +
                            "out of, hunt the soldiers of a faction it is at war with, or break a\n" +
                            "siege while one is actually happening. Finishing a contract pays\n" +
                            "emeralds and STANDING with that faction; killing its people costs\n" +
                            "standing.\n" +
                            "Standing is tracked per player and per FACTION (not globally, and not\n" +
                            "per village), and it decides which tier of work a village will offer:\n" +
                            "Disliked or worse gets nothing, Neutral gets everyday jobs, Trusted\n" +
                            "gets bounties, Honoured gets the dangerous work.\n" +
                            "Contracts are offered ONLY by AI villages and ONLY to players with no\n" +
                            "faction - a faction member already has the Leader menu, and a village\n" +
                            "paying its own citizens to defend it would be a money loop.\n" +
                            "Turning this off hides the board, stops all standing changes and stops\n" +
                            "the boards being generated. Contracts already accepted stay in the save\n" +
                            "and come back if it is turned on again. Default: true\n")
                    .define("contractsEnabled", true);
            // Range 1 to 8 with a default of 3; zero is outside the range, so the ceiling on
            // offers can never be set to nothing.
            CONTRACT_BOARD_SIZE = b.comment("How many offers a village keeps on its board at once.\n" +
                            "A village only posts work it actually needs done, so a peaceful,\n" +
                            "well-supplied village will sit below this number - this is a ceiling,\n" +
                            "not a quota. Default: 3\n")
                    .defineInRange("boardSize", 3, 1, 8);
            // Range 200 to 720_000 ticks, that is 10 seconds to 36_000 seconds (10 hours). The
            // default of 6000 ticks is 6000 / 20 = 300 seconds, the five minutes given.
            CONTRACT_BOARD_REFRESH_TICKS = b.comment("Ticks between one village's board being reconsidered (20 ticks = 1s).\n" +
                            "This is also how often that village's monster pressure is sampled, so\n" +
                            "lowering it makes the board react faster AND costs more entity scans.\n" +
                            "Default: 6000 (5 minutes)\n")
                    .defineInRange("boardRefreshTicks", 6000, 200, 720000);
            // Range 0 to 24_000 ticks. Zero is admitted, meaning no wait between requests, and the
            // top of 24_000 ticks is 1200 seconds (20 minutes). The default of 600 ticks is the 30
            // seconds given.
            CONTRACT_MANUAL_REFRESH_COOLDOWN = b.comment("How long a village waits before a player may ask it for work again\n" +
                            "(the \"Look for work\" button at the Noble), in ticks.\n" +
                            "\n" +
                            "The board otherwise fills on its own timer, which is right for a world\n" +
                            "ticking along and wrong for the player standing in front of the Noble\n" +
                            "with an empty board and no way to know whether waiting will produce\n" +
                            "anything. Asking posts whatever the village qualifies for right now.\n" +
                            "\n" +
                            "It only ever fills EMPTY slots and never rerolls an offer already\n" +
                            "posted, so asking twice cannot improve on asking once - there is\n" +
                            "nothing to farm, and this cooldown only bounds the cost of the\n" +
                            "generation pass. Per VILLAGE, not per player: the cost belongs to the\n" +
                            "village, and two players asking in turn should not cost twice what one\n" +
                            "asking twice does. Default: 600 (30 seconds)\n")
                    .defineInRange("boardManualRefreshCooldown", 600, 0, 24000);
            // Range 1200 to 1_728_000 ticks, that is one minute to 24 hours. The default of 36_000
            // ticks is 1800 seconds, the 30 minutes given.
            CONTRACT_OFFER_LIFETIME_TICKS = b.comment("How long an untaken offer stays on the board before it lapses.\n" +
                            "Keeps a board honest: work posted because the village was besieged\n" +
                            "should not still be on offer an hour after the battle ended.\n" +
                            "Default: 36000 (30 minutes)\n")
                    .defineInRange("offerLifetimeTicks", 36_000, 1200, 1_728_000);
            // The default of 24_000 ticks is both one full in-game day and 1200 real seconds (20
            // minutes); the 1200-tick minimum allows a one-minute limit.
            CONTRACT_DURATION_TICKS = b.comment("How long a player has to finish a contract once accepted.\n" +
                            "A contract whose objective is already MET is never taken away for\n" +
                            "lateness - the work is done and the pay is owed, the player just has\n" +
                            "not walked back to the Noble yet.\n" +
                            "Default: 24000 (one full Minecraft day)\n")
                    .defineInRange("contractDurationTicks", 24_000, 1200, 1_728_000);
            // Range 1 to 10, so a player can always hold at least one contract while the feature
            // is on.
            CONTRACT_MAX_ACTIVE = b.comment("How many contracts one player may carry at once, across all factions.\n" +
                            "Default: 2\n")
                    .defineInRange("maxActivePerPlayer", 2, 1, 10);
            // A double range of 0.0 to 10.0; the floor of 0.0 is admitted, unlike the shop price
            // scale below, whose floor is 0.1.
            CONTRACT_EMERALD_SCALE = b.comment("Multiplier on every contract's emerald payout.\n" +
                            "The emeralds are MINTED by the AI village, exactly as an AI village\n" +
                            "mints the emeralds its merchant pays walk-up sellers with - so this is\n" +
                            "a pure faucet into the world economy. Lower it on a server where\n" +
                            "emeralds are already plentiful. Default: 1.0\n")
                    .defineInRange("rewardEmeraldScale", 1.0, 0.0, 10.0);
            // Same 0.0 to 10.0 range and default as the emerald multiplier, but a separate key, so
            // money and standing can be scaled independently.
            CONTRACT_REP_SCALE = b.comment("Multiplier on the STANDING each contract pays.\n" +
                            "Raise it to make a faction's trust quick to earn, lower it for a long\n" +
                            "mercenary career. Losses are NOT scaled by this - see\n" +
                            "reputationLossPerVillager/Soldier. Default: 1.0\n")
                    .defineInRange("rewardRepScale", 1.0, 0.0, 10.0);
            // Range 0 to 100 with a default of 2; the text names 0 as free abandonment.
            CONTRACT_ABANDON_REP_PENALTY = b.comment("Standing lost for handing a contract back unfinished.\n" +
                            "Small on purpose: walking away should sting without making it safer to\n" +
                            "let a contract silently expire than to say so. 0 = free to abandon.\n" +
                            "Default: 2\n")
                    .defineInRange("abandonRepPenalty", 2, 0, 100);
            // Range 16 to 256 blocks, default 64. It is one key shared by two uses in the text, so
            // changing it moves both the pressure sample area and the cull kill area together.
            CONTRACT_MOB_RADIUS = b.comment("Blocks from the village centre within which monsters count - both for\n" +
                            "measuring how harassed a village is and for a monster kill counting\n" +
                            "towards a cull contract. Default: 64\n")
                    .defineInRange("mobRadius", 64, 16, 256);
            // Range 16 to 400 with a default of 96, a wider range and a larger default than the
            // mob and watch radii, whose top is 256.
            CONTRACT_SIEGE_RADIUS = b.comment("Blocks from the village centre within which killing a besieger counts\n" +
                            "towards a Break the Siege contract. Chasing the routed survivors home\n" +
                            "is deliberately not part of the job. Default: 96\n")
                    .defineInRange("siegeRadius", 96, 16, 400);
            // Same 16 to 256 range and default of 64 as mobRadius, but held as its own key, so the
            // two can be set apart.
            CONTRACT_WATCH_RADIUS = b.comment("Blocks from the village centre a player must stay within to be\n" +
                            "standing watch. Default: 64\n")
                    .defineInRange("watchRadius", 64, 16, 256);
            // Range 200 to 24_000 ticks; the top equals a whole day cycle. The default of 6000
            // ticks is 300 real seconds, against the roughly 10_000-tick night the text cites.
            CONTRACT_NIGHT_WATCH_TICKS = b.comment("Ticks a player must spend inside the village during darkness for a\n" +
                            "Long Watch contract to count.\n" +
                            "A Minecraft night is about 10000 ticks, so the default leaves slack for\n" +
                            "a player who steps out briefly - but not for one who arrives at 4am.\n" +
                            "The count resets at dawn if it was not met: the deal is a whole night.\n" +
                            "Default: 6000\n")
                    .defineInRange("nightWatchTicks", 6_000, 200, 24_000);
            // Range 1 to 10_000; the floor of 1 keeps the cap positive.
            CONTRACT_MOB_PRESSURE_CAP = b.comment("Ceiling on a village's stored monster-pressure score, so one very bad\n" +
                            "night cannot fund a month of monster contracts. Default: 60\n")
                    .defineInRange("mobPressureCap", 60, 1, 10_000);
            // Range 0 to 1000; 0 is admitted, which per the text means a quiet sample sheds
            // nothing.
            CONTRACT_MOB_PRESSURE_DECAY = b.comment("How much pressure a village sheds each time it is sampled and found\n" +
                            "quiet. This is what makes a village that has had a peaceful week stop\n" +
                            "advertising for monster hunters. Default: 2\n")
                    .defineInRange("mobPressureDecay", 2, 0, 1000);
            // Range 0 to 1000 with a default of 10, five times the default decay of 2. One
            // casualty therefore takes five quiet samples to shed, assuming nothing else is added
            // meanwhile.
            CONTRACT_PRESSURE_PER_CASUALTY = b.comment("Pressure added when a villager, worker or Noble is actually KILLED by a\n" +
                            "monster. Weighted far above a monster merely standing nearby, because\n" +
                            "it is the difference between a village being near monsters and a\n" +
                            "village losing people to them. Default: 10\n")
                    .defineInRange("pressurePerCasualty", 10, 0, 1000);
            // Range 0 to 10_000. It is checked on its own, not against mobPressureCap, so nothing
            // here stops a threshold being set above the cap.
            CONTRACT_MOB_PRESSURE_FOR_CULL = b.comment("Pressure at or above which a village will post monster-culling work.\n" +
                            "Default: 8\n")
                    .defineInRange("mobPressureForCull", 8, 0, 10_000);
            // Range 0 to 10_000 with a default of 4. No rule in the builder keeps it below the
            // cull threshold; the defaults run watch 4, cull 8, cap 60.
            CONTRACT_MOB_PRESSURE_FOR_WATCH = b.comment("Pressure at or above which a village will post a night watch. Lower\n" +
                            "than the cull threshold: a village gets nervous before it gets\n" +
                            "overrun. Default: 4\n")
                    .defineInRange("mobPressureForWatch", 4, 0, 10_000);
            // A fraction in the 0.0 to 1.0 range. For example, a village whose capacity for a
            // material is 400 counts as short at the default 0.25 while it holds fewer than 0.25 ×
            // 400 = 100.
            CONTRACT_SHORTAGE_BUILD_FRACTION = b.comment("A building material (wood/stone/sand/wool) counts as SHORT when the\n" +
                            "village holds less than this fraction of its own storage capacity.\n" +
                            "Judged against capacity rather than a flat number because a large\n" +
                            "village needs more wood to feel comfortable than a hamlet.\n" +
                            "Default: 0.25\n")
                    .defineInRange("shortageBuildFraction", 0.25, 0.0, 1.0);
            // Range 0 to 100_000 units with a flat default of 32, which does not scale with
            // village size as the build fraction above does.
            CONTRACT_SHORTAGE_WEAPON_UNITS = b.comment("An equipment counter (iron, gold, coal, leather, grain...) counts as\n" +
                            "SHORT below this many units. Flat, because these have no storage\n" +
                            "capacity to measure against. Default: 32\n")
                    .defineInRange("shortageWeaponUnits", 32, 0, 100_000);
            // Range 0 to 1_728_000 ticks. The default of 6000 ticks is five minutes, and 0 is
            // admitted.
            CONTRACT_HINT_COOLDOWN_TICKS = b.comment("Ticks before the \"this village has work\" hint is shown to the same\n" +
                            "player again. The hint only ever appears for a player with no faction\n" +
                            "who right-clicks a Noble normally. Default: 6000 (5 minutes)\n")
                    .defineInRange("hintCooldownTicks", 6_000, 0, 1_728_000);
            // Range -10_000 to 0, so the floor is never positive, while the ceiling below has a
            // range of 1 to 10_000. Any pair of loaded values therefore keeps min ≤ 0 < max, and
            // the standing band is never empty.
            REPUTATION_MIN = b.comment("Floor on a player's standing with one faction. Reaching it does not\n" +
                            "make the faction attack on sight - it only closes the contract board.\n" +
                            "Default: -100\n")
                    .defineInRange("reputationMin", -100, -10_000, 0);
            // The ceiling's range starts at 1, so it always stays strictly above the floor, whose
            // range stops at 0.
            REPUTATION_MAX = b.comment("Ceiling on a player's standing with one faction. Default: 100\n")
                    .defineInRange("reputationMax", 100, 1, 10_000);
            // Range 0 to 1000 with a default of 4. Losses are separate keys from the gain
            // multiplier above, so rewardRepScale leaves them alone.
            REPUTATION_LOSS_VILLAGER = b.comment("Standing lost for killing one of a village's CIVILIANS - a villager\n" +
                            "inside its claim, one of its workers, or its Noble.\n" +
                            "This is what stops the board being farmed by a player who takes work in\n" +
                            "the morning and raids the village in the afternoon. Default: 4\n")
                    .defineInRange("reputationLossPerVillager", 4, 0, 1000);
            // Range 0 to 1000 with a default of 6, so one soldier costs 1.5 times a civilian at
            // default settings.
            REPUTATION_LOSS_SOLDIER = b.comment("Standing lost for killing one of a village's SOLDIERS. Higher than a\n" +
                            "civilian: a village forgives a brawl less easily than an accident.\n" +
                            "Recruits a player has HIRED are never counted - they belong to that\n" +
                            "player, not to the village that raised them. Default: 6\n")
                    .defineInRange("reputationLossPerSoldier", 6, 0, 1000);
            // Range 0 to 10_000 with a default of 25, a wider range than the other losses. Two
            // kills at the default cost 2 × 25 = 50, the same distance as from 0 down to the
            // default hostileBelow of -50.
            REPUTATION_LOSS_ASSASSINATION = b.comment("Standing lost for killing an OFFICER - a village commander, or the\n" +
                            "village's elected leader. Counted as an ASSASSINATION.\n" +
                            "Weighted far above an ordinary soldier because it is not a brawl that\n" +
                            "got out of hand: a village can replace a spearman, and it notices when\n" +
                            "somebody goes after the man giving the orders. Two of these is enough\n" +
                            "to take a stranger from Neutral to refused at the gate.\n" +
                            "Unlike other losses this one is announced the moment it happens, since\n" +
                            "a tier crossing may be several kills away and by then the player would\n" +
                            "not know which kill was the one that mattered. Default: 25\n")
                    .defineInRange("reputationLossPerAssassination", 25, 0, 10_000);
            // A boolean defaulting to true; the two threshold keys that follow are still defined
            // whatever it holds.
            REPUTATION_HOSTILITY_ENABLED = b.comment("Standing has CONSEQUENCES beyond the contract board: a faction that\n" +
                            "dislikes you refuses to let you enlist, and one that hates you attacks\n" +
                            "you on sight.\n" +
                            "Set to false and reputation only ever gates contracts - a player can\n" +
                            "still walk into a village he has been raiding all week and join it.\n" +
                            "Default: true\n")
                    .define("reputationHostilityEnabled", true);
            // Range -10_000 to 0 with a default of -10. The range is independent of reputationMin,
            // so a value below the standing floor is accepted and could never be reached.
            REPUTATION_JOIN_DENIED_BELOW = b.comment("Standing at or below which an AI faction REFUSES to enlist you. The\n" +
                            "village still tolerates you - it simply will not have you in its army.\n" +
                            "Defaults to the top of the \"Disliked\" band, so the refusal lines up\n" +
                            "with the standing the player is shown rather than being an invisible\n" +
                            "second threshold. The proximity invitation stops appearing at the same\n" +
                            "point, so the mod never offers an enlistment it will then refuse.\n" +
                            "Default: -10\n")
                    .defineInRange("joinDeniedBelow", -10, -10_000, 0);
            // Range -10_000 to 0 with a default of -50. The defaults are ordered floor -100 ≤
            // hostile -50 ≤ join-denied -10 ≤ 0, but the builder enforces no order between these
            // keys.
            REPUTATION_HOSTILE_BELOW = b.comment("Standing at or below which a faction BARS you for good and attacks on\n" +
                            "sight - its soldiers treat you as an enemy wherever they find you, with\n" +
                            "no declaration of war needed (a factionless player has no faction id\n" +
                            "for the diplomacy system to hold a relation with, which is exactly why\n" +
                            "this lives in targeting instead).\n" +
                            "Their escort troops are hostile too: whoever is hostile to the master\n" +
                            "makes no exception for his guards.\n" +
                            "Defaults to the top of the \"Hated\" band. Players in creative or\n" +
                            "spectator are never targeted, as everywhere else.\n" +
                            "Must be at or below joinDeniedBelow to make sense; it is not clamped,\n" +
                            "so an operator can invert them deliberately if they want hostility\n" +
                            "without a refusal stage. Default: -50\n")
                    .defineInRange("hostileBelow", -50, -10_000, 0);
            // A boolean defaulting to true; the bounty and hunt keys below are defined whatever it
            // holds.
            BOUNTY_ENABLED = b.comment("A village that has been wronged badly enough puts a PRICE ON THE HEAD\n" +
                            "of the one player who did it.\n" +
                            "Two consequences: a HUNT contract on that village's board that any\n" +
                            "other free agent may take, and - if one of its own patrols SEES him -\n" +
                            "its soldiers coming for him in person.\n" +
                            "STRICTLY PERSONAL: the bounty names one player. His faction-mates are\n" +
                            "never on it and are never hunted for what he did.\n" +
                            "The wanted man is told when somebody ACCEPTS the contract, but never\n" +
                            "WHO took it: being warned is what makes it a rivalry he can act on\n" +
                            "rather than an ambush, and not knowing the hunter is what keeps it\n" +
                            "dangerous. Default: true\n")
                    .define("bountyEnabled", true);
            // Range -10_000 to 0. It shares its default of -50 with hostileBelow, but as a
            // separate key, so editing one does not move the other.
            BOUNTY_BELOW = b.comment("Standing at or below which a village posts a bounty. Defaults to the\n" +
                            "same point at which it starts attacking on sight, so \"they want me\n" +
                            "dead\" and \"they have put a price on me\" are one event rather than two\n" +
                            "thresholds a player has to learn separately. Default: -50\n")
                    .defineInRange("bountyBelow", -50, -10_000, 0);
            // Range 0 to 10_000 with a default of 96, one and a half stacks of 64. Whether the
            // emerald scale also applies is decided where the value is read, not here.
            BOUNTY_REWARD_EMERALDS = b.comment("Emeralds a bounty pays. Far above ordinary work on purpose: this is the\n" +
                            "village spending real money to be rid of somebody. Default: 96\n")
                    .defineInRange("bountyRewardEmeralds", 96, 0, 10_000);
            // Range 0 to 10_000 with a default of 40, which is 40% of the default standing ceiling
            // of 100.
            BOUNTY_REWARD_REP = b.comment("Standing a bounty pays. Large, because standing is the currency of the\n" +
                            "reputation shop - collecting one bounty should be a real step towards\n" +
                            "the gear on the top shelf. Default: 40\n")
                    .defineInRange("bountyRewardRep", 40, 0, 10_000);
            // Range 1200 to 17_280_000 ticks, ten times the upper bound of the other lifetimes.
            // The top is 864_000 seconds (240 hours), and the default of 216_000 ticks is 10_800
            // seconds, the three hours given.
            BOUNTY_LIFETIME_TICKS = b.comment("How long a bounty stays on the board before it lapses. Much longer than\n" +
                            "ordinary work: a grudge outlasts a wheat delivery.\n" +
                            "Default: 216000 (3 hours)\n")
                    .defineInRange("bountyLifetimeTicks", 216_000, 1200, 17_280_000);
            // A boolean defaulting to true; the spot, party and cooldown keys after it are still
            // defined when it is off.
            BOUNTY_HUNTING_PARTY = b.comment("The village also sends its OWN soldiers after the wanted man.\n" +
                            "This is what makes bounties work in single player, where there is\n" +
                            "nobody to take the contract.\n" +
                            "It starts only when one of the village's patrols actually SPOTS him -\n" +
                            "same faction, alive, with line of sight - and only while the village is\n" +
                            "near enough to answer (attack.radius). There is NO timer: a village\n" +
                            "does not dispatch a posse across the world after somebody it cannot\n" +
                            "see. Default: true\n")
                    .define("bountyHuntingParty", true);
            // Range 4 to 128 blocks with a default of 32.
            BOUNTY_SPOT_RADIUS = b.comment("How close a village soldier must be to SPOT the wanted man and raise\n" +
                            "the manhunt. Line of sight is also required, so this is a maximum\n" +
                            "rather than a guarantee. Default: 32\n")
                    .defineInRange("bountySpotRadius", 32, 4, 128);
            // Range 1 to 20 soldiers with a default of 4; the text ties this fixed size to the
            // behaviour with scouting off.
            BOUNTY_PARTY_SIZE = b.comment("How many soldiers a manhunt sends. Default: 4\n")
                    .defineInRange("bountyPartySize", 4, 1, 20);
            // Range 8 to 128 blocks with a default of 24, larger than nothing but the spot radius
            // and well under the pursuit range's 160.
            BOUNTY_PARTY_DISTANCE = b.comment("How far from the wanted man the party appears.\n" +
                            "They are placed AROUND him rather than marched out of the village:\n" +
                            "marching would cross mostly-unloaded terrain (the problem the scouting\n" +
                            "system needed an abstract travel timer for), and unlike a scout,\n" +
                            "soldiers that arrive late arrive at nothing because he has moved.\n" +
                            "Far enough to be seen coming. Default: 24\n")
                    .defineInRange("bountyPartyDistance", 24, 8, 128);
            // Range 200 to 720_000 ticks (10 seconds to 10 hours). The default of 6000 ticks is
            // five minutes; the 200 floor keeps a cooldown in place however low it is set.
            BOUNTY_PARTY_COOLDOWN_TICKS = b.comment("Ticks before the same village will send another party after the same\n" +
                            "player. Without it, standing in sight of a patrol would spawn soldiers\n" +
                            "continuously. Default: 6000 (5 minutes)\n")
                    .defineInRange("bountyPartyCooldownTicks", 6_000, 200, 720_000);
            // A boolean defaulting to true; the scout-specific keys below are defined either way.
            HUNT_SCOUT_FIRST = b.comment("A village SCOUTS a wanted man before it sends anybody to kill him.\n" +
                            "\n" +
                            "With this on, the first answer to a sighting is one scout, not a party.\n" +
                            "He takes time to arrive, he looks at what the man is wearing and how many\n" +
                            "recruits stand with him, and only then does the village decide how many\n" +
                            "soldiers the job is worth - so an armoured player with an escort is\n" +
                            "answered by a real force and an unarmed wanderer is not.\n" +
                            "\n" +
                            "A scout will NOT approach a man standing inside a village that is not the\n" +
                            "scouting faction's own. He waits outside until you come out, which means\n" +
                            "living behind somebody else's walls genuinely hides you.\n" +
                            "\n" +
                            "Turn this off for the old behaviour: one fixed party of bountyPartySize,\n" +
                            "sent the instant you are seen, whatever you are carrying. Default: true\n")
                    .define("huntScoutFirst", true);
            // Range 20 to 72_000 ticks, one second to one hour. The default of 600 ticks is 30
            // seconds, and per the text the same value serves as the re-wait period.
            HUNT_SCOUT_TRAVEL_TICKS = b.comment("How long a scout takes to reach the man he was sent to look at.\n" +
                            "\n" +
                            "He travels ABSTRACTLY - the ground between a village and a wanted man is\n" +
                            "mostly unloaded, and a body walking it would be a body standing still.\n" +
                            "This is also how long he keeps waiting each time he finds you inside\n" +
                            "somebody else's village. Default: 600 (30 seconds)\n")
                    .defineInRange("huntScoutTravelTicks", 600, 20, 72_000);
            // Written with double literals so the DoubleValue overload of defineInRange is chosen.
            // An int default such as 40 would give an IntValue that cannot be assigned to this
            // field. Range 8.0 to 128.0 blocks.
            HUNT_SCOUT_STANDOFF = b.comment("How far away the scout stands when he arrives.\n" +
                            "\n" +
                            "He is put down as a real soldier so that being found is something you can\n" +
                            "SEE, but far enough out that he is a warning rather than an attack.\n" +
                            "Default: 40\n")
                    .defineInRange("huntScoutStandoff", 40.0, 8.0, 128.0);
            // Range 200 to 720_000 ticks. The default of 12_000 ticks is 600 seconds, the ten
            // minutes given.
            HUNT_REPORT_LIFETIME_TICKS = b.comment("How long a scout's report is worth acting on before the village has to\n" +
                            "look again. Gear changes. Default: 12000 (10 minutes)\n")
                    .defineInRange("huntReportLifetimeTicks", 12_000, 200, 720_000);
            // Range 0.1 to 20.0, so it always stays above zero. At the default of 1.5, a measured
            // strength of 6 is reckoned as 6 / 1.5 = 4 soldiers' worth, before any escort recruits
            // are added.
            HUNT_STRENGTH_PER_MAN = b.comment("How much of a player's measured combat strength one soldier is reckoned\n" +
                            "to be worth when the village decides how many to send.\n" +
                            "\n" +
                            "LOWER means bigger hunting parties. The strength scale is the same one\n" +
                            "every other decision in this mod uses, so a bare-handed player is around\n" +
                            "1 and a fully armoured one with a good weapon is several times that.\n" +
                            "Every recruit standing with him adds a man on top. Default: 1.5\n")
                    .defineInRange("huntStrengthPerMan", 1.5, 0.1, 20.0);
            // Range 1 to 60 with a default of 12; this caps the party after the strength
            // reckoning, whatever that produces.
            HUNT_PARTY_MAX = b.comment("The most men a village will ever send after one player, however well\n" +
                            "equipped he is. A village that empties itself over a single man has lost\n" +
                            "more than it can win. Default: 12\n")
                    .defineInRange("huntPartyMax", 12, 1, 60);
            // Range 0 to 60 with a default of 4. It is checked separately from huntPartyMax, so
            // both may be set high at once.
            HUNT_GARRISON_KEEP = b.comment("How many soldiers a village keeps at home no matter what when it drafts a\n" +
                            "hunting party.\n" +
                            "\n" +
                            "Hunters are REAL men out of the garrison now, not bodies conjured for the\n" +
                            "job, so hunting costs the village something and a village with nobody to\n" +
                            "spare simply does not hunt. Default: 4\n")
                    .defineInRange("huntGarrisonKeep", 4, 0, 60);
            // Range 0 to 720_000 ticks. The default of 24_000 ticks is 1200 seconds (20 minutes);
            // 0 is admitted and given a special meaning in the text.
            HUNT_LIFETIME_TICKS = b.comment("How long a hunting party stays in the field before its survivors go home.\n" +
                            "\n" +
                            "They are filed straight back onto their village's books - wounds, kit and\n" +
                            "whatever they picked up - so a hunt is a loan of soldiers rather than a\n" +
                            "permanent loss. Set to 0 to leave them out there for ever (not\n" +
                            "recommended: nothing else will ever remove them).\n" +
                            "Default: 24000 (20 minutes)\n")
                    .defineInRange("huntLifetimeTicks", 24_000, 0, 720_000);
            // A double range of 16.0 to 512.0 blocks with a default of 160.0; the decimal literals
            // select the DoubleValue overload, as for the standoff distance.
            HUNT_PURSUIT_RANGE = b.comment("How far a hunting party will CHASE you.\n" +
                            "\n" +
                            "The men are re-aimed at wherever you are while you stay inside this\n" +
                            "range, so running does not simply lose them - you have to actually get\n" +
                            "away. Beyond it they stop following and go home.\n" +
                            "\n" +
                            "RAISE it for relentless hunters. LOWER it if you would rather be able to\n" +
                            "shake them off by crossing a valley. Setting it very high is not\n" +
                            "recommended: a party that follows you across continents holds chunks\n" +
                            "doing it, and makes being wanted a permanent condition of play.\n" +
                            "Default: 160\n")
                    .defineInRange("huntPursuitRange", 160.0, 16.0, 512.0);
            // Range 4.0 to 128.0 with a default of 24.0. It matches bountyPartyDistance's default
            // only by value; the two are independent keys.
            HUNT_ESCORT_SCAN_RADIUS = b.comment("How far around the player a scout counts the recruits that belong to him.\n" +
                            "Default: 24\n")
                    .defineInRange("huntEscortScanRadius", 24.0, 4.0, 128.0);
            // A boolean defaulting to true; the firearm and price keys below are defined either
            // way.
            REP_SHOP_ENABLED = b.comment("The REPUTATION SHOP on the Noble's contract board: gear a village will\n" +
                            "part with for someone who has earned its trust, paid for in STANDING.\n" +
                            "Reputation is the CURRENCY, not a key - buying a diamond set drops you\n" +
                            "back down the bands and can close the contracts that earned it. That\n" +
                            "trade (gear now against access later) is the feature: it stops standing\n" +
                            "being a one-way ratchet, and a player who kits himself out has spent\n" +
                            "his welcome and has to work it back.\n" +
                            "Stock is a built-in vanilla list plus whatever firearms the installed\n" +
                            "mods can actually produce. Default: true\n")
                    .define("repShopEnabled", true);
            // A boolean defaulting to true. Per the text, detection and the deny list are handled
            // where the shop is stocked, not in this builder.
            REP_SHOP_FIREARMS = b.comment("Stock the shop with firearms from whichever gun mods are installed\n" +
                            "(musketmod / Warium / TACZ), with the ammunition that makes them work.\n" +
                            "Auto-detected rather than configured, which is the only way to cover\n" +
                            "TACZ: its guns are DATA-DRIVEN, so a whole gun pack is a handful of\n" +
                            "item types carrying NBT and no list could enumerate them.\n" +
                            "Unlike a faction equipping its own troops, this is NOT gated on\n" +
                            "researching the firearm technology - a village selling a weapon to an\n" +
                            "outsider for a favour owed is a different transaction from a faction\n" +
                            "building guns out of its own industry, and the price is standing that\n" +
                            "took real work to earn. The [firearms] deny list is still honoured.\n" +
                            "Default: true\n")
                    .define("repShopFirearms", true);
            // Range 0.1 to 10.0, a floor above zero, unlike the 0.0 floor on the contract reward
            // scales. At 0.5, the 60-standing diamond set from the text would cost 60 × 0.5 = 30.
            REP_SHOP_PRICE_SCALE = b.comment("Multiplier on every shop price, in standing.\n" +
                            "For scale at 1.0: a shield is 10, a Sharpness V diamond sword 30, a\n" +
                            "full Protection IV diamond set 60, a rifle 40. The reputation ceiling\n" +
                            "is 100 by default, so the top shelf really does cost most of what a\n" +
                            "player has. Default: 1.0\n")
                    .defineInRange("repShopPriceScale", 1.0, 0.1, 10.0);
            // Closes the "contracts" section opened by the push above; removing it would leave the
            // builder nested and misplace any later definitions.
            b.pop();
        }

    }
}
