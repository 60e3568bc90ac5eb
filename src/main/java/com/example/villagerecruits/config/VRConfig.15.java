/*
 * Declares the "command" section of a Forge common config. It holds typed value handles, plus the
 * builder calls that register each key with a default and an allowed range. Each handle is null
 * until buildCommand has run against a ForgeConfigSpec.Builder. After that it is the handle
 * through which other code reads the value Forge loads from the config file, by calling its get().
 * In the file, keys take the names passed to define, not the field names, and all of them sit
 * inside the "command" section.
 */
package com.example.villagerecruits.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Outer holder that wraps only the Common section; the config values themselves live in the nested
 * class.
 */
public class VRConfig {

    /**
     * Instance fields rather than static ones, so each Common object gets its own handles when its
     * builder method runs.
     */
    public static class Common {

        // --- Tactical command -------------------------------------------------
        public ForgeConfigSpec.BooleanValue   COMMAND_ENABLED;
        /**
         * Multiplier that the spec never lets fall below 1.0, so a player always counts as at
         * least one soldier.
         */
        public ForgeConfigSpec.DoubleValue    COMMAND_PLAYER_THREAT_WEIGHT;
        /**
         * Both ratios compare own gear-weighted strength with the enemy's; at the default, 9
         * against an enemy of 10 gives 0.9.
         */
        public ForgeConfigSpec.DoubleValue    COMMAND_ENGAGE_RATIO;
        public ForgeConfigSpec.DoubleValue    COMMAND_AVOID_RATIO;
        public ForgeConfigSpec.DoubleValue    COMMAND_SKIRMISH_RANGED_FRACTION;
        public ForgeConfigSpec.DoubleValue    COMMAND_SKIRMISH_STANDOFF;
        /**
         * Measured in server ticks; the default of 200 is ten seconds at the standard 20 ticks per
         * second.
         */
        public ForgeConfigSpec.IntValue       COMMAND_TRANSFER_COOLDOWN_TICKS;
        public ForgeConfigSpec.IntValue       COMMAND_TRANSFER_MAX_PER_PASS;
        /**
         * The four health fields below are fractions of maximum health between 0 and 1, not hit
         * points.
         */
        public ForgeConfigSpec.DoubleValue    COMMAND_ROTATE_HEALTH;
        public ForgeConfigSpec.DoubleValue    COMMAND_PANIC_HEALTH;
        public ForgeConfigSpec.DoubleValue    COMMAND_BREAK_HEALTH;
        public ForgeConfigSpec.DoubleValue    COMMAND_COMMANDER_STANDOFF_HEALTH;
        public ForgeConfigSpec.DoubleValue    COMMAND_COMMANDER_RETREAT_HEALTH;
        /**
         * Strength ratio, the same kind of quantity as the engage and avoid ratios.
         */
        public ForgeConfigSpec.DoubleValue    COMMAND_BREAK_STRENGTH_RATIO;
        public ForgeConfigSpec.DoubleValue    COMMAND_ROUT_STRENGTH_RATIO;
        /**
         * Fraction of the squad already dead; its range runs to 2.0 so that it can be set out of
         * reach.
         */
        public ForgeConfigSpec.DoubleValue    COMMAND_ROUT_LOSS_FRACTION;
        public ForgeConfigSpec.BooleanValue   COMMAND_FIELD_COMMANDER_BODY;
        /**
         * Declared here, but defined after rotateHealth's siblings in buildCommand; the order of
         * the define calls, not of the fields, sets the order of keys in the file.
         */
        public ForgeConfigSpec.IntValue      COMMAND_ROTATE_RETRY_TICKS;
        public ForgeConfigSpec.DoubleValue    COMMAND_BREAK_LOSS_FRACTION;
        public ForgeConfigSpec.DoubleValue    COMMAND_MAX_WITHDRAW_FRACTION;
        public ForgeConfigSpec.BooleanValue   COMMAND_DESERTION_ENABLED;
        public ForgeConfigSpec.IntValue       COMMAND_REFUGE_SEARCH_RADIUS;

        // ----------------------------------------------------------------------
        // Tactical command
        // ----------------------------------------------------------------------
        private void buildCommand(ForgeConfigSpec.Builder b) {
            // Every key defined until the matching pop lands inside this section, so "enabled" is
            // stored as command.enabled.
            b.push("command");

            // The comment strings become the comment text written above each key in the config
            // file; an empty string adds a blank comment line at the end.
            COMMAND_ENABLED = b.comment(
                "THE CHAIN OF COMMAND. A village leader reads what his commanders can see -",
                "how many enemies, and WHAT THEY ARE CARRYING - and tells each commander what",
                "to do: close with them, stand off and shoot, hold the line, or keep away",
                "because that group cannot win. He also moves soldiers between commanders, so",
                "a captain in the back line can reinforce one at the front.",
                "",
                "Under that, every soldier looks after himself. He is pulled out of the line",
                "to heal while he is still obeying orders; below that he withdraws whether he",
                "was told to or not; and if he is nearly dead in a fight that is already lost",
                "he leaves the village for good.",
                "",
                "Turning this OFF returns to the previous behaviour: squads charge or hold on",
                "geometry alone and nobody ever retreats.",
                "")
                    .define("enabled", true);

            // The upper bound of 20 is the most a player can be made to count for.
            COMMAND_PLAYER_THREAT_WEIGHT = b.comment(
                "How many ordinary soldiers a PLAYER is worth when a leader sizes up a threat.",
                "Above 1 on purpose: a player heals, retreats, comes back, brings friends and",
                "does not stop at nightfall, so weighing him as one body sends garrisons into",
                "fights they cannot win. Set to 1 to weigh a player purely on his gear.",
                "")
                    .defineInRange("playerThreatWeight", 3.0, 1.0, 20.0);

            // The spec checks this range on its own and does not tie it to avoidRatio, so an avoid
            // ratio above the engage ratio is still accepted.
            COMMAND_ENGAGE_RATIO = b.comment(
                "How much stronger than the enemy a group must be before its leader tells it to",
                "CLOSE with them. Strength is gear-weighted (armour, health, weapon), not a head",
                "count. Below this it holds or skirmishes instead.",
                "")
                    .defineInRange("engageRatio", 0.9, 0.1, 10.0);

            // With the defaults, a ratio of 0.2 falls below 0.35 and means keep away, 0.6 lies
            // between the two thresholds, and 1.0 meets 0.9 and means close.
            COMMAND_AVOID_RATIO = b.comment(
                "Below this strength ratio the leader tells a group to KEEP AWAY entirely - it",
                "falls back toward the village and does not fight. This is what stops four",
                "soldiers being fed one at a time into a raid they cannot stop.",
                "")
                    .defineInRange("avoidRatio", 0.35, 0.0, 5.0);

            // Compared with the share of ranged carriers; in a squad of 6 with 3 bows, the share
            // is 0.5 and meets the default.
            COMMAND_SKIRMISH_RANGED_FRACTION = b.comment(
                "A group with at least this fraction of its men carrying ranged weapons is told",
                "to SKIRMISH - keep its distance and shoot - instead of closing, when it is not",
                "strong enough to charge outright.",
                "")
                    .defineInRange("skirmishRangedFraction", 0.5, 0.0, 1.0);

            // Distance in blocks, allowed from 4 to 48.
            COMMAND_SKIRMISH_STANDOFF = b.comment(
                "How far, in blocks, a skirmishing group tries to stay from the enemy it is",
                "shooting at.",
                "")
                    .defineInRange("skirmishStandoff", 14.0, 4.0, 48.0);

            // The lower bound of 20 ticks means a soldier can change captain at most once per
            // second.
            COMMAND_TRANSFER_COOLDOWN_TICKS = b.comment(
                "Minimum ticks between two changes of captain for the SAME soldier. A man who is",
                "reassigned every few seconds spends the battle walking between commanders and",
                "fights nobody.",
                "")
                    .defineInRange("transferCooldownTicks", 200, 20, 12000);

            // A whole number of soldiers, at least 1, so every decision can move someone.
            COMMAND_TRANSFER_MAX_PER_PASS = b.comment(
                "How many soldiers the leader may move between commanders in one decision. Kept",
                "small so reinforcement looks like a trickle of men rather than a whole line",
                "teleporting sideways.",
                "")
                    .defineInRange("transferMaxPerPass", 3, 1, 32);

            // Highest of the default soldier health thresholds; at 0.55 a soldier with 20 maximum
            // health is rotated out at 11.
            COMMAND_ROTATE_HEALTH = b.comment(
                "Fraction of his maximum health at which a commander ORDERS a soldier out of the",
                "line to eat and heal. He is still obeying orders here - this is the difference",
                "between a fighting retreat and a rout - and he comes back when he is patched up.",
                "")
                    .defineInRange("rotateHealth", 0.55, 0.0, 1.0);

            // At the default, that same 20-health soldier withdraws at 6.
            COMMAND_PANIC_HEALTH = b.comment(
                "Fraction of maximum health at which a soldier withdraws WHETHER OR NOT he was",
                "told to. His life is worth more to him than his orders. A man under an explicit",
                "hold-the-line order still holds.",
                "")
                    .defineInRange("panicHealth", 0.30, 0.0, 1.0);

            // Lowest threshold: 3 health out of 20 at the default. The spec does not enforce the
            // order rotate > panic > break, which holds only for the defaults.
            COMMAND_BREAK_HEALTH = b.comment(
                "Fraction of maximum health below which a soldier may DESERT - leave the village",
                "for good and join a neighbouring one as a refugee. Health alone is not enough:",
                "the fight also has to be lost (see breakStrengthRatio and breakLossFraction). A",
                "man losing a fight he is winning does not run.",
                "")
                    .defineInRange("breakHealth", 0.15, 0.0, 1.0);

            // Commander thresholds are separate from the soldier ones; the defaults, 0.50 for
            // standoff and 0.30 for retreat, keep standoff first.
            COMMAND_COMMANDER_STANDOFF_HEALTH = b.comment(
                "Fraction of maximum health at which a COMMANDER stops leading from the front. He",
                "keeps commanding - his men fight on - he simply stops being the one in reach of",
                "the enemy. He is not disobeying anybody here.",
                "")
                    .defineInRange("commanderStandoffHealth", 0.50, 0.0, 1.0);

            // Shares breakLossFraction with the desertion test, so changing that key moves both
            // behaviours.
            COMMAND_COMMANDER_RETREAT_HEALTH = b.comment(
                "Fraction of maximum health at which a COMMANDER pulls his whole squad back,",
                "ignoring what the leader told him. He also does this when his squad has taken",
                "more than breakLossFraction casualties, however healthy he is himself.",
                "")
                    .defineInRange("commanderRetreatHealth", 0.30, 0.0, 1.0);

            // Allowed up to 2.0, while the default of 0.40 means own strength 4 against enemy 10.
            COMMAND_BREAK_STRENGTH_RATIO = b.comment(
                "Half of the test for \"this fight is lost\": own gear-weighted strength below this",
                "fraction of the enemy's.",
                "")
                    .defineInRange("breakStrengthRatio", 0.40, 0.0, 2.0);

            // In a 10-man squad, the default 0.60 is reached once 6 are dead.
            COMMAND_BREAK_LOSS_FRACTION = b.comment(
                "The other half of \"this fight is lost\": this fraction of the squad already dead.",
                "Also what makes a commander retreat regardless of his own health.",
                "")
                    .defineInRange("breakLossFraction", 0.60, 0.0, 1.0);

            // Because a dead fraction can never exceed 1.0, the extra headroom up to 2.0 in the
            // range is what allows this test to be switched off.
            COMMAND_ROUT_LOSS_FRACTION = b.comment(
                "THE THIRD DOOR OUT, and the only one that does not look at the enemy at all:",
                "this fraction of a squad dead means the survivors break, whatever the odds",
                "were supposed to be.",
                "",
                "It exists because the other two weigh the enemy by his GEAR, and gear does not",
                "predict what somebody actually does. A player in no armour with one very good",
                "weapon scores about as much as a single soldier, so a garrison being taken",
                "apart by him was measured as winning comfortably right up to the last man. What",
                "a soldier can actually see is not the enemy's armour rating - it is that his",
                "own squad is dead and he is the only one left.",
                "",
                "Set to 1.0 to require literally everybody else to be dead, or above 1.0 to",
                "close this door.",
                "")
                    .defineInRange("routLossFraction", 0.75, 0.0, 2.0);

            // A plain on/off switch, so it needs no range.
            COMMAND_FIELD_COMMANDER_BODY = b.comment(
                "Whether the man who commands a war party is given the base mod's own",
                "commander body, with the faction banner on his back, when the party is sent",
                "out. Appearance only: he gets no buffs, no better gear and no leader powers,",
                "and he obeys the same morale thresholds as everybody else.",
                "",
                "Turn this off to leave attack forces looking like an undifferentiated crowd.",
                "")
                    .define("fieldCommanderBody", true);

            // Uses the same kind of ratio as breakStrengthRatio, but its default is lower: 0.35
            // against 0.40.
            COMMAND_ROUT_STRENGTH_RATIO = b.comment(
                "THE SECOND DOOR OUT. A man breaks and deserts when the odds are this hopeless,",
                "HOWEVER healthy he is: own gear-weighted strength below this fraction of the",
                "enemy's, AND breakLossFraction of his own side already dead. Both halves are",
                "needed, so this never fires in a fight that is merely going badly.",
                "",
                "It exists because the first door needs him to be nearly dead as well, and the",
                "case that made no sense was the untouched last survivor of a five-a-side that",
                "the other team won without a casualty. He stood and fought. Nobody would.",
                "",
                "Set to 0 to close this door and keep only the nearly-dead one.",
                "")
                    .defineInRange("routStrengthRatio", 0.35, 0.0, 2.0);

            // Ticks again; the upper bound of 24000 is one full Minecraft day.
            COMMAND_ROTATE_RETRY_TICKS = b.comment(
                "How long a soldier is passed over for rotation after an ordered withdrawal did",
                "not actually happen - almost always because he had no rations to go and eat.",
                "",
                "Without this the cap on simultaneous withdrawals is spent every pass on the same",
                "men, who never leave the line, and nobody who COULD be rotated ever is.",
                "")
                    .defineInRange("rotateRetryTicks", 200, 20, 24000);

            // Applies per squad; at the default, a 10-man squad may have 4 withdrawing at once,
            // and a value of 0 allows none.
            COMMAND_MAX_WITHDRAW_FRACTION = b.comment(
                "At most this fraction of a squad may be withdrawing to heal at any one moment.",
                "",
                "This exists because without it the feature destroys itself: a whole line crosses",
                "the rotate threshold within a few seconds of each other, everybody leaves at",
                "once, and what should look like a fighting retreat looks like the garrison",
                "vanishing. Men over the cap fight on and rotate out as slots free up. Panic and",
                "desertion are NOT capped - a man who is about to die does not wait his turn.",
                "")
                    .defineInRange("maxWithdrawFraction", 0.40, 0.0, 1.0);

            // Another simple switch, with no range.
            COMMAND_DESERTION_ENABLED = b.comment(
                "Whether a broken soldier may leave his village for good and join the nearest",
                "village that is not at war with him, as an ordinary recruit. He keeps his gear",
                "and his old faction never gets him back; a COMMANDER who deserts arrives demoted",
                "to a basic recruit.",
                "",
                "Applies to AI villages and to a PLAYER FACTION's village garrison alike. It",
                "never applies to recruits a player owns personally - those only ever fall back",
                "to heal, exactly as they do today.",
                "",
                "Turn this off to keep retreating and healing but never lose anybody.",
                "")
                    .define("desertionEnabled", true);

            // Radius in blocks, bounded from 64 to 4096, with 700 as the default.
            COMMAND_REFUGE_SEARCH_RADIUS = b.comment(
                "How far, in blocks, a deserter will look for a village that will take him. If",
                "there is none he simply flees the field instead - he is never deleted.",
                "",
                "700 matches the range this mod uses for the other things a village does at a",
                "distance, an attack expedition included, and it is deliberately not a walking",
                "distance: a deserter travels as an ABSTRACT one-man troop column, so the",
                "journey costs the server nothing whether it is 80 blocks or 700. The old 512",
                "was picked before that was true of him and only made isolated villages unable",
                "to lose anybody.",
                "")
                    .defineInRange("refugeSearchRadius", 700, 64, 4096);

            // Closes the "command" section; without it, keys defined afterwards on the same
            // builder would also nest under it.
            b.pop();

        }
    }
}
