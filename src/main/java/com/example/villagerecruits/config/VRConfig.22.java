/*
 * Declares the addon's common config schema as Forge config values, grouped into three sections:
 * diplomacy, fog of war and rebellion. Each private build method pushes its own section name onto
 * the builder, defines that section's keys with their defaults, ranges and help text, and then
 * pops back out. Each public field holds the handle that the define call returns, so a field stays
 * null until its build method has run. Because the fields are public and non-final, other code
 * reads the configured values through them once the spec is built.
 */
package com.example.villagerecruits.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Groups the settings under the Common nested class, which is where the field handles and their
 * build methods live.
 */
public class VRConfig {
    /**
     * All fields here are per-instance, so a caller must read them from the same Common object
     * whose build methods were run on the builder.
     */
    public static class Common {
        // === DIPLOMACY ===
        public ForgeConfigSpec.BooleanValue DIPLOMACY_ENABLED;
        /**
         * The diplomacy doubles are all probabilities or modifiers bounded to 0..1, except
         * ambition, which allows up to 4.0.
         */
        public ForgeConfigSpec.DoubleValue DIPLOMACY_WAR_BIAS;
        public ForgeConfigSpec.DoubleValue DIPLOMACY_ALLY_BIAS;
        public ForgeConfigSpec.DoubleValue DIPLOMACY_SHARED_ENEMY_ALLY_BONUS;
        public ForgeConfigSpec.DoubleValue DIPLOMACY_MULTI_WAR_PENALTY;
        public ForgeConfigSpec.DoubleValue DIPLOMACY_PEACE_BIAS;
        public ForgeConfigSpec.DoubleValue DIPLOMACY_ALLY_BREAK_BIAS;
        public ForgeConfigSpec.DoubleValue DIPLOMACY_AMBITION;
        public ForgeConfigSpec.DoubleValue DIPLOMACY_SURVIVAL_ALLY_BONUS;
        public ForgeConfigSpec.BooleanValue FOG_ENABLED;
        public ForgeConfigSpec.BooleanValue FOG_ALLIES_VISIBLE;
        public ForgeConfigSpec.IntValue FOG_DISCOVERY_RADIUS;
        public ForgeConfigSpec.IntValue FOG_FRESH_TICKS;
        public ForgeConfigSpec.BooleanValue FOG_SELL_INTEL_ENABLED;
        public ForgeConfigSpec.IntValue FOG_SELL_INTEL_COST;
        public ForgeConfigSpec.IntValue FOG_SELL_INTEL_MIN_TIER;
        public ForgeConfigSpec.BooleanValue ALLY_CALL_TO_ARMS_ENABLED;
        public ForgeConfigSpec.BooleanValue ALLY_GARRISON_LOANS;
        public ForgeConfigSpec.IntValue ALLY_GARRISON_LOAN_MEN;
        public ForgeConfigSpec.BooleanValue PLAYER_DIPLOMACY_CONSENT;
        public ForgeConfigSpec.IntValue PLAYER_DIPLOMACY_OFFER_TICKS;
        public ForgeConfigSpec.BooleanValue PLAYER_DIPLOMACY_INITIATE;
        public ForgeConfigSpec.IntValue PLAYER_DIPLOMACY_REQUEST_COOLDOWN;


        // === REBELLION (village internal revolt) ===
        public ForgeConfigSpec.BooleanValue REBELLION_ENABLED;
        /**
         * The rebellion fields are all filled in by buildRebellion, and none of them hold a usable
         * value before it runs.
         */
        public ForgeConfigSpec.IntValue REBELLION_EVAL_INTERVAL;
        public ForgeConfigSpec.DoubleValue REBELLION_THRESHOLD;
        public ForgeConfigSpec.DoubleValue REBELLION_WEIGHT_POVERTY;
        public ForgeConfigSpec.DoubleValue REBELLION_WEIGHT_WAR;
        public ForgeConfigSpec.DoubleValue REBELLION_WEIGHT_FRONTIER;
        public ForgeConfigSpec.DoubleValue REBELLION_POVERTY_W_MONEY;
        public ForgeConfigSpec.DoubleValue REBELLION_POVERTY_W_EQUIP;
        public ForgeConfigSpec.DoubleValue REBELLION_POVERTY_W_FOOD;
        public ForgeConfigSpec.DoubleValue REBELLION_MAX_DEFECTOR_FRACTION;
        public ForgeConfigSpec.IntValue REBELLION_MIN_GARRISON;
        public ForgeConfigSpec.IntValue REBELLION_COOLDOWN_TICKS;
        public ForgeConfigSpec.IntValue REBELLION_LOCAL_RADIUS;

        /**
         * Fills the fog handles under a "fog" section, so each key here is stored as fog.<key>,
         * for example fog.enabled.
         */
        private void buildFog(ForgeConfigSpec.Builder builder) {
            // This push must be balanced by the pop at the end of the method; if it were not,
            // every key defined afterwards would nest under "fog".
            builder.push("fog");
            // The key name "enabled" is reused in the diplomacy section, and only the pushed
            // section keeps the two keys apart in the file. The help text describes the setting as
            // ANDed with the base mod's fog switch.
            FOG_ENABLED = builder.comment(
                "FOG OF WAR on this addon's own map markers.\n\n"
                + "TURNING THE BASE MOD'S FOG OFF TURNS THIS OFF TOO. A server owner who\n"
                + "sets RecruitsServerConfig.FogOfWarEnabled = false has said what he wants,\n"
                + "and from where he stands there is ONE map with ONE fog on it - that the\n"
                + "village markers belong to an addon is our implementation detail, not a\n"
                + "second policy he should have to go and find. Before, turning it off\n"
                + "un-hid the base mod's claims and left every village marker still hidden,\n"
                + "which reads as broken rather than as switched off.\n\n"
                + "This key can still be turned off ON ITS OWN, which is the case the base\n"
                + "switch cannot express: keep the base mod's claim fog, but show this\n"
                + "addon's villages. The two are ANDed - fog is on only if nobody has\n"
                + "switched it off.\n\n"
                + "The base Recruits mod already hides CLAIMS in chunks you have not\n"
                + "explored (RecruitsServerConfig.FogOfWarEnabled). This addon's village\n"
                + "markers went straight past that: every village in the world, with live\n"
                + "garrison counts, was sent to every client. Our markers were the leak.\n"
                + "With this on, a village you have never seen is not sent at all, and one\n"
                + "you have seen but are not near travels as a frozen MEMORY - the numbers,\n"
                + "and the OWNER, as of the last time you looked. A village conquered while\n"
                + "you were away is therefore not announced to you by the map.\n"
                + "Four ways to see a village: your own and allied villages (always, live),\n"
                + "walking near one, your faction's scouts finding it, and buying what a\n"
                + "village knows from its Noble.\n"
                + "Diplomatic relations are NEVER fogged - who you are at war with is\n"
                + "decided by your own faction, not discovered by looking at a map.\n"
                + "EXISTING WORLDS: every village that already exists when this first runs\n"
                + "is remembered as it is at that moment, so nobody loses a map he has\n"
                + "already filled in; fog applies to villages founded afterwards.\n"
                + "Default: true\n")
                .define("enabled", true);

            // A plain boolean with no range. Setting it to false makes allies' villages fog over
            // like anyone else's.
            FOG_ALLIES_VISIBLE = builder.comment(
                "Allied factions' villages are never hidden and always show live\n"
                + "numbers. Set to false and an ally's territory fogs over like anyone\n"
                + "else's - you would then have to scout your own allies, which is\n"
                + "consistent but not usually what an alliance is for. Default: true\n")
                .define("alliesAlwaysVisible", true);

            // Bounded to 16..512 blocks, with a default of 128. Values outside those bounds are
            // not taken as loaded.
            FOG_DISCOVERY_RADIUS = builder.comment(
                "Blocks from a village centre within which a player discovers it, and\n"
                + "within which his memory of it is kept current.\n"
                + "Generous by design: a village's fields and roads reach a long way out,\n"
                + "and a player who has walked through the outskirts has plainly seen the\n"
                + "place. Default: 128\n")
                .defineInRange("discoveryRadius", 128, 16, 512);

            // Bounded to 40..24000 ticks, which is 2 seconds to 20 minutes at 20 ticks per second.
            // The default of 200 is 10 seconds.
            FOG_FRESH_TICKS = builder.comment(
                "How long a sighting still counts as CURRENT before the marker starts\n"
                + "being drawn as a memory (faded, with its age beside it).\n"
                + "Only needs to outlast the gap between two discovery passes, so the\n"
                + "marker of a village you are standing in does not flicker between live\n"
                + "and remembered. Default: 200 (10 seconds)\n")
                .defineInRange("freshTicks", 200, 40, 24000);

            // Turns on the option of buying intelligence from a village Noble. The price and the
            // standing gate are the next two keys.
            FOG_SELL_INTEL_ENABLED = builder.comment(
                "A village Noble will SELL what its faction knows about its neighbours.\n"
                + "Buying reveals every village that faction has actually scouted (plus\n"
                + "its own), at the age and garrison figures ITS scouts recorded - buying\n"
                + "a rumour does not make it fresh. A village that has never sent a scout\n"
                + "anywhere has nothing to sell.\n"
                + "This is the main reason for a factionless player to care about the\n"
                + "intelligence system at all. Default: true\n")
                .define("nobleSellsIntel", true);

            // A cost of 0 is allowed, which makes the intelligence free. The upper bound is 4096
            // emeralds.
            FOG_SELL_INTEL_COST = builder.comment(
                "Emeralds a Noble charges for what it knows. Default: 24\n")
                .defineInRange("nobleIntelCost", 24, 0, 4096);

            // The range 1..3 matches the three tiers named in the help text. For example, a value
            // of 3 means only Honoured standing can buy.
            FOG_SELL_INTEL_MIN_TIER = builder.comment(
                "Minimum contract tier (i.e. standing band) before a village will sell\n"
                + "you its intelligence at all: 1 = Neutral, 2 = Trusted, 3 = Honoured.\n"
                + "Set above 1 so that standing buys something a stranger cannot simply\n"
                + "pay for - a village does not tell the first passer-by where its\n"
                + "neighbours' garrisons are. Default: 2 (Trusted)\n")
                .defineInRange("nobleIntelMinTier", 2, 1, 3);
            // Closes the "fog" section that was opened at the start of this method.
            builder.pop();
        }

        /**
         * Fills every diplomacy handle under a "diplomacy" section. This includes the
         * alliance-bloc, garrison-loan and player-consent keys, not only the bias probabilities.
         */
        private void buildDiplomacy(ForgeConfigSpec.Builder builder) {
            // Opens the "diplomacy" section, so the keys below are stored as diplomacy.<key>.
            builder.push("diplomacy");
            // The master switch for automatic diplomacy. It is stored as diplomacy.enabled, which
            // is separate from fog.enabled.
            DIPLOMACY_ENABLED = builder.comment("Enable situational automatic diplomacy between villages.\n"
                + "Weak factions seek allies and avoid wars, strong ones bully weaker\n"
                + "neighbors, and overextended factions sue for peace.\n").define("enabled", true);
            // The war and alliance biases are base chances for each cycle, before any modifiers
            // are applied. With the defaults, a neutral pair starts at 0.30 for war against 0.06
            // for an alliance.
            DIPLOMACY_WAR_BIAS = builder.comment("Base probability a NEUTRAL pair of neighbors declares war each\n"
                + "diplomacy cycle, before situational modifiers. Higher = more wars.\n"
                + "War-heavy default: 0.30\n").defineInRange("warBias", 0.30D, 0.0D, 1.0D);
            DIPLOMACY_ALLY_BIAS = builder.comment("Base probability a NEUTRAL pair of neighbors forms an alliance each\n"
                + "diplomacy cycle, before situational modifiers. Lower = fewer alliances.\n"
                + "War-heavy default: 0.06\n").defineInRange("allyBias", 0.06D, 0.0D, 1.0D);
            DIPLOMACY_SHARED_ENEMY_ALLY_BONUS = builder.comment("Extra alliance chance when two neutral neighbors share a common enemy.\n"
                + "This is the main driver of \"everyone allies\" cascades, so keep it low\n"
                + "for a war-heavy world. War-heavy default: 0.10\n").defineInRange("sharedEnemyAllyBonus", 0.10D, 0.0D, 1.0D);
            // The help text describes this as a reduction for each war the aggressor already has.
            // With the defaults, an aggressor already in two wars goes from 0.30 to 0.30 − 2×0.03
            // = 0.24.
            DIPLOMACY_MULTI_WAR_PENALTY = builder.comment("War-chance reduction per existing war the aggressor already has.\n"
                + "Strong factions (ratio > 0.6) ignore this and can fight on multiple\n"
                + "fronts. War-heavy default: 0.03\n").defineInRange("multiWarPenalty", 0.03D, 0.0D, 1.0D);
            // A low default of 0.015 means that, per cycle, an enemy pair is about twenty times
            // less likely to start peace than a neutral pair is to start a war.
            DIPLOMACY_PEACE_BIAS = builder.comment("Base probability an ENEMY pair sues for peace each diplomacy cycle,\n"
                + "before situational modifiers. Lower = wars last longer.\n"
                + "War-heavy default: 0.015\n").defineInRange("peaceBias", 0.015D, 0.0D, 1.0D);
            DIPLOMACY_ALLY_BREAK_BIAS = builder.comment("Base probability an alliance breaks each diplomacy cycle. Higher =\n"
                + "more fragile, shifting alliances. War-heavy default: 0.06\n").defineInRange("allyBreakBias", 0.06D, 0.0D, 1.0D);
            // This is the only bias allowed above 1.0, with a range of 0..4, because it scales
            // other chances rather than being a probability itself. A value of 0 disables it.
            DIPLOMACY_AMBITION = builder.comment("How strongly a dominant faction is driven to conquer. Scales the\n"
                + "war chance a much-stronger faction has against weaker neighbors and\n"
                + "its tendency to betray weaker allies. 0 = off. War-heavy default: 1.0\n").defineInRange("ambition", 1.0D, 0.0D, 4.0D);

            // Adds to the alliance chance only for the case of a shared expanding neighbour. A
            // value of 0 disables the bonus.
            DIPLOMACY_SURVIVAL_ALLY_BONUS = builder.comment("Extra alliance chance for two small/weaker neutral neighbors that\n"
                + "share a nearby EXPANDING faction (a neighbor that already owns more\n"
                + "than one village and is bigger than both of them). Lets the little\n"
                + "factions band together to survive an expanding power. 0 = off.\n"
                + "Default: 0.35\n").defineInRange("survivalAllyBonus", 0.35D, 0.0D, 1.0D);

            // Boolean switch for alliance blocs. Turning it off leaves wars and peace purely
            // between the two factions involved.
            ALLY_CALL_TO_ARMS_ENABLED = builder.comment(
                "ALLIANCE BLOCS. A war is fought by whole alliances, not by two factions:\n"
                + "when anybody declares war, every faction allied to the declarer - and\n"
                + "every faction allied to THOSE, all the way down the chain - goes to war\n"
                + "with every faction allied to the victim.\n\n"
                + "Peace works the same way round. You cannot sign with one member of a bloc\n"
                + "and keep fighting the rest: making peace makes it with the whole alliance.\n\n"
                + "Nobody is asked and no dice are rolled. An ally who wants no part of a\n"
                + "war gets out by BREAKING THE ALLIANCE, which is a decision rather than a\n"
                + "coin toss - and a player faction dragged in is told in chat exactly which\n"
                + "war it is in and which ally caused it.\n\n"
                + "Turn this off for purely bilateral wars, where an alliance obliges\n"
                + "nobody. Default: true\n").define("allyCallToArmsEnabled", true);
            // Boolean switch for lending soldiers to a beaten ally. The size of each loan is set
            // by the next key.
            ALLY_GARRISON_LOANS = builder.comment(
                "ALLY GARRISON LOANS. When an allied village loses a fight, its allies\n"
                + "send it a contingent of their own soldiers - who march there like any\n"
                + "other column, then STAY.\n\n"
                + "Lent men keep their own faction: their banner, their team and their name\n"
                + "all still say who they belong to. They garrison and defend the host, and\n"
                + "while any of them is alive the host village cannot be conquered - the\n"
                + "same rule that applies to any living defender.\n\n"
                + "Only AI factions lend on their own. A player faction's troops are the\n"
                + "player's to send. Default: true\n").define("allyGarrisonLoans", true);
            // Bounded to 0..64 soldiers. A value of 0 leaves loans enabled but sends no men.
            ALLY_GARRISON_LOAN_MEN = builder.comment(
                "How many soldiers one ally lends per call. Each lending village keeps\n"
                + "attack.minGarrison at home whatever happens. Default: 3\n")
                .defineInRange("allyGarrisonLoanMen", 3, 0, 64);
            // When this is true, AI-initiated alliances, peace offers and calls to arms toward a
            // player faction wait for the leader's answer. An AI declaring war on a player faction
            // is not gated.
            PLAYER_DIPLOMACY_CONSENT = builder.comment(
                "A PLAYER faction never changes its relations on its own: when the AI wants\n"
                + "an alliance, a peace, or to call it into an ally's war, the faction LEADER\n"
                + "gets a clickable offer and decides. An AI DECLARING WAR on a player faction\n"
                + "is never gated \u2014 that is the AI's own decision to make. Turn this off to\n"
                + "let the automatic diplomacy rewrite player relations as it does for the AI.\n"
                + "Default: true\n").define("playerDiplomacyConsent", true);
            // The answer window runs from 200 to 24000 ticks, which is 10 seconds to 20 minutes.
            // The default of 2400 ticks is 2 minutes.
            PLAYER_DIPLOMACY_OFFER_TICKS = builder.comment(
                "How long the leader has to answer a diplomatic offer before it lapses.\n"
                + "Default: 2400 ticks (2 minutes)\n")
                .defineInRange("playerDiplomacyOfferTicks", 2400, 200, 24000);
            // When this is false, the help text says the base mod's one-sided relation writes are
            // used instead of the mutual handling.
            PLAYER_DIPLOMACY_INITIATE = builder.comment(
                "Let a player faction leader drive diplomacy from the base mod's diplomacy\n"
                + "screen with proper two-sided meaning:\n"
                + "  - DECLARING WAR is immediate and MUTUAL (the target goes to war back, and\n"
                + "    both sides' allies are called to arms);\n"
                + "  - LEAVING AN ALLIANCE (set an ally to neutral) is immediate and mutual, the\n"
                + "    war-declaration equivalent for alliances;\n"
                + "  - SUING FOR PEACE or OFFERING AN ALLIANCE is a REQUEST: an AI target decides\n"
                + "    situationally (a winning AI refuses peace, a weak one accepts an alliance),\n"
                + "    a player target's leader gets a clickable accept/refuse offer.\n"
                + "Player<->player peace/alliance only work when BOTH factions own at least one\n"
                + "village. Actions toward a faction with no village (a 'ghost' record) do nothing.\n"
                + "Turn off to restore the vanilla base-mod behaviour (one-sided writes).\n"
                + "Default: true\n").define("playerDiplomacyInitiate", true);
            // Applies only to peace and alliance requests to the same faction, within a range of
            // 200 to 72000 ticks. The default of 3600 ticks is 3 minutes.
            PLAYER_DIPLOMACY_REQUEST_COOLDOWN = builder.comment(
                "Minimum ticks between a player's peace/alliance REQUESTS to the same faction\n"
                + "(war and leaving an alliance are immediate and not gated). Matches the AI's own\n"
                + "per-pair diplomacy cooldown. Default: 3600 ticks (3 minutes)\n")
                .defineInRange("playerDiplomacyRequestCooldown", 3600, 200, 72000);
            // Closes the "diplomacy" section. Without this, the next build method's keys would
            // land under diplomacy.
            builder.pop();
        }

        /**
         * Fills the rebellion handles under a "rebellion" section. Unlike the other sections, its
         * keys carry a "rebellion" prefix inside the section as well.
         */
        private void buildRebellion(ForgeConfigSpec.Builder builder) {
            builder.push("rebellion");
            // The help text restricts rebellion to secondary villages of factions that own more
            // than one village.
            REBELLION_ENABLED = builder.comment("Enable village rebellions. A SECONDARY village (never the capital) of a\n"
                + "faction that owns more than one village can break away when it is badly\n"
                + "supplied, its faction is losing wars, or it sits exposed near enemy\n"
                + "villages with a thin garrison. Its leader (always) plus a score-scaled\n"
                + "number of its recruits defect into a new rebel faction that is instantly\n"
                + "at war with the parent and immediately besieges its own village.\n"
                + "Default: true\n").define("rebellionEnabled", true);
            // Bounded to 100..1000000 ticks. The default of 2400 ticks is about 2 minutes between
            // evaluations.
            REBELLION_EVAL_INTERVAL = builder.comment("How often (in ticks) each faction's secondary villages are evaluated for\n"
                + "rebellion. Default: 2400 (~2 minutes)\n").defineInRange("rebellionEvalInterval", 2400, 100, 1000000);
            // Compared against a score on a 0..1 scale. A value of 0 lets any scored village
            // qualify, while 1.0 requires the maximum score.
            REBELLION_THRESHOLD = builder.comment("Rebellion score (0..1) a village must reach to rebel. Higher = rarer,\n"
                + "angrier rebellions. Default: 0.7\n").defineInRange("rebellionThreshold", 0.70D, 0.0D, 1.0D);
            // The three factor weights default to 0.4, 0.35 and 0.25, which sum to 1.0 and so fit
            // the 0..1 score scale. Each weight is capped at 1.0 separately, however, so a
            // configured total can exceed 1.0.
            REBELLION_WEIGHT_POVERTY = builder.comment("Weight of the poverty/poor-supply factor in the rebellion score. Default: 0.4").defineInRange("rebellionWeightPoverty", 0.40D, 0.0D, 1.0D);
            REBELLION_WEIGHT_WAR = builder.comment("Weight of the losing-wars factor in the rebellion score. Default: 0.35").defineInRange("rebellionWeightWar", 0.35D, 0.0D, 1.0D);
            REBELLION_WEIGHT_FRONTIER = builder.comment("Weight of the exposed-frontier factor in the rebellion score. Default: 0.25").defineInRange("rebellionWeightFrontier", 0.25D, 0.0D, 1.0D);
            // The money, equipment and food sub-weights default to 0.4, 0.3 and 0.3, which also
            // sum to 1.0 inside the poverty factor. As with the outer weights, nothing here forces
            // that sum.
            REBELLION_POVERTY_W_MONEY = builder.comment("Sub-weight (inside the poverty factor) of low treasury reserve. Default: 0.4\n").defineInRange("rebellionPovertyWeightMoney", 0.40D, 0.0D, 1.0D);
            REBELLION_POVERTY_W_EQUIP = builder.comment("Sub-weight (inside the poverty factor) of poorly-equipped recruits. Default: 0.3").defineInRange("rebellionPovertyWeightEquip", 0.30D, 0.0D, 1.0D);
            REBELLION_POVERTY_W_FOOD = builder.comment("Sub-weight (inside the poverty factor) of starving / low-morale recruits. Default: 0.3").defineInRange("rebellionPovertyWeightFood", 0.30D, 0.0D, 1.0D);
            // Worked example of the stated formula: with a score of 0.8, a garrison of 11 and a
            // fraction of 0.7, the defectors are round(0.8×10×0.7) = round(5.6) = 6, plus the
            // leader, so 7 leave.
            REBELLION_MAX_DEFECTOR_FRACTION = builder.comment("At the maximum rebellion score, this fraction of the village's NON-leader\n"
                + "garrison defects (the leader always defects on top). Actual defectors =\n"
                + "round(score \u00d7 (garrison-1) \u00d7 this). Default: 0.7\n").defineInRange("rebellionMaxDefectorFraction", 0.7D, 0.0D, 1.0D);
            // The lower bound of 2 guarantees at least one non-leader in any eligible garrison, so
            // the garrison−1 term in the defector formula is never zero or negative.
            REBELLION_MIN_GARRISON = builder.comment("A village needs at least this many recruits in its garrison to bother\n"
                + "rebelling. Default: 6\n").defineInRange("rebellionMinGarrison", 6, 2, 100000);
            // Bounded to 100..100000000 ticks. The default of 24000 ticks is about 20 minutes,
            // counted whether the revolt wins or loses.
            REBELLION_COOLDOWN_TICKS = builder.comment("After a village rebels (win or lose) it cannot rebel again for this many\n"
                + "ticks. Default: 24000 (~20 minutes)\n").defineInRange("rebellionCooldownTicks", 24000, 100, 100000000);
            // The help text says this radius is meant to match attack.radius and
            // autoBalance.frontlineRange. Nothing here links them, so changing one does not change
            // the others.
            REBELLION_LOCAL_RADIUS = builder.comment("Radius (blocks) used to weigh nearby enemy strength vs the village's own\n"
                + "garrison for the exposed-frontier factor. Matches the attack/frontline\n"
                + "range (attack.radius / autoBalance.frontlineRange) so a village counts\n"
                + "as exposed to any enemy village actually within striking distance, not\n"
                + "only ones almost touching it. Default: 700\n").defineInRange("rebellionLocalRadius", 700, 16, 100000);
            // Closes the "rebellion" section that was opened at the start of this method.
            builder.pop();
        }

    }
}
