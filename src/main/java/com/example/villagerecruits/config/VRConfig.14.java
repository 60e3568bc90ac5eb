/*
 * Declares the mod's common-side settings as Forge config values. Common holds one public
 * ForgeConfigSpec value per food-supply setting, and buildFood fills them all from a single
 * builder. buildFood opens a "food" section, defines each key with its player-facing text, default
 * and allowed range, and then closes the section. The fields hold null until buildFood has run on
 * a builder, so nothing may read them before then. After the spec is built and loaded, callers
 * read the current setting through each value's get().
 */
package com.example.villagerecruits.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Outer holder class with no state of its own; all settings live on instances of the nested Common
 * class.
 */
public class VRConfig {

    /**
     * Instance fields rather than statics, so each Common object gets its own set of values, bound
     * to whichever builder ran buildFood on it.
     */
    public static class Common {
        // Food supply
        public ForgeConfigSpec.BooleanValue FOOD_MODEL_ENABLED;
        /**
         * On the 0-100 hunger scale: the default 90 is the player's 18 out of 20, multiplied by 5.
         */
        public ForgeConfigSpec.IntValue FOOD_REGEN_HUNGER_GATE;
        /**
         * Worked cost: 6.0 exhaustion divided by 4 per food point is 1.5 food points, and 1.5
         * times 5 hunger per point gives 7.5 hunger per hit point healed.
         */
        public ForgeConfigSpec.DoubleValue FOOD_EXHAUSTION_PER_HEAL;
        /**
         * Charged once for each landed melee hit; the range allows 0 through 100.
         */
        public ForgeConfigSpec.DoubleValue FOOD_EXHAUSTION_ATTACK;
        public ForgeConfigSpec.DoubleValue FOOD_EXHAUSTION_DAMAGE;
        public ForgeConfigSpec.DoubleValue FOOD_EXHAUSTION_JUMP;
        /**
         * A per-block rate, unlike the per-event charges above. For example, 0.01 per block
         * reaches the 4 exhaustion of one food point after 400 blocks.
         */
        public ForgeConfigSpec.DoubleValue FOOD_EXHAUSTION_WALK;
        public ForgeConfigSpec.BooleanValue FOOD_STARVATION_ENABLED;
        /**
         * A count of food items, not hunger points, bounded to 0-64 by the spec. Refilling happens
         * whenever stock is below this number, not only when the pack is empty.
         */
        public ForgeConfigSpec.IntValue FOOD_RATION_FLOOR;
        /**
         * A one-time credit in bread units. The key's comment says it is remembered per faction,
         * so this value only matters when a faction is first founded.
         */
        public ForgeConfigSpec.IntValue FOOD_STARTING_STOCK;
        /**
         * The rate is per ten recruits, not per recruit. Setting 0 switches off offline
         * consumption completely.
         */
        public ForgeConfigSpec.IntValue FOOD_OFFLINE_UPKEEP_PER_RECRUIT;
        public ForgeConfigSpec.BooleanValue FOOD_RETREAT_ENABLED;
        /**
         * A fraction of maximum health from 0.0 to 1.0. It is combined with the hit-point ceilings
         * further down, and the lower result wins.
         */
        public ForgeConfigSpec.DoubleValue FOOD_RETREAT_HEALTH;
        /**
         * The spec checks this value and retreatHealthFraction only against their own 0-1 ranges.
         * The rule that the return fraction must stay above the retreat fraction is kept only by
         * whoever edits the file.
         */
        public ForgeConfigSpec.DoubleValue FOOD_RETREAT_RETURN_HEALTH;
        /**
         * Counted in game ticks at 20 per second. The minimum of 20 means a failed withdrawal
         * always keeps the recruit fighting for at least one second.
         */
        public ForgeConfigSpec.IntValue FOOD_RETREAT_RETRY_TICKS;
        /**
         * A distance in blocks from the enemy, limited to 4-128, so a retreat always covers at
         * least a few blocks.
         */
        public ForgeConfigSpec.DoubleValue FOOD_RETREAT_DISTANCE;
        /**
         * Also in ticks: the default 600 is 30 seconds, and the floor of 20 stops a withdrawal
         * from being capped below one second.
         */
        public ForgeConfigSpec.IntValue FOOD_RETREAT_MAX_TICKS;
        /**
         * Ticks of full-speed running before the slowdown starts. A value of 0 makes the slowdown
         * apply from the very first tick of a withdrawal.
         */
        public ForgeConfigSpec.IntValue FOOD_RETREAT_SLOW_AFTER;
        /**
         * A multiplier, not a subtraction. The lower bound of 0.05 means a tiring runner never
         * drops to zero speed, and 1.0 leaves his speed unchanged.
         */
        public ForgeConfigSpec.DoubleValue FOOD_RETREAT_SLOW_FACTOR;
        /**
         * Reuses the two slowdown values above instead of defining its own, so both kinds of
         * fleeing share a single timing and speed share.
         */
        public ForgeConfigSpec.BooleanValue FOOD_SLOW_ALL_FLIGHT;
        /**
         * Decides whether the meal counts on completion or on the first tick of eating; when true,
         * an interrupted meal goes back into the pack.
         */
        public ForgeConfigSpec.BooleanValue FOOD_MEAL_MUST_FINISH;
        /**
         * A distance in blocks, and 0 is a special case that turns off the turn-and-fight check.
         * It shares its lockout with retreatRetryTicks.
         */
        public ForgeConfigSpec.DoubleValue FOOD_RETREAT_CORNERED_DISTANCE;
        /**
         * Worked example with the defaults (0.25 and 10): a 20 HP soldier leaves at min(5, 10) = 5
         * HP, and a 60 HP soldier leaves at min(15, 10) = 10 HP.
         */
        public ForgeConfigSpec.DoubleValue FOOD_RETREAT_HEALTH_CAP;
        /**
         * Replaces the normal ceiling for tough recruits. Example: a 120 HP recruit leaves at
         * min(0.25 × 120 = 30, 15) = 15 HP.
         */
        public ForgeConfigSpec.DoubleValue FOOD_RETREAT_HEALTH_CAP_TOUGH;
        /**
         * The comparison is strictly "above", so with the default of 100 a recruit whose maximum
         * is exactly 100 still uses the normal 10 HP ceiling.
         */
        public ForgeConfigSpec.DoubleValue FOOD_RETREAT_TOUGH_MAX_HEALTH;
        /**
         * A radius in blocks. The key's own comment says it is measured only while withdrawing and
         * counts at most the four nearest enemies.
         */
        public ForgeConfigSpec.DoubleValue FOOD_COVER_RANGE;
        /**
         * Consecutive failed searches, from 1 to 40. With the default 5 and a search roughly every
         * half second, he gives up after about 2.5 seconds.
         */
        public ForgeConfigSpec.IntValue FOOD_COVER_GIVE_UP_TRIES;
        /**
         * The switch for the shieldman fallback, the first choice once a cover search has given
         * up.
         */
        public ForgeConfigSpec.BooleanValue FOOD_SHELTER_ENABLED;
        /**
         * A search radius in blocks, limited to 1-64.
         */
        public ForgeConfigSpec.DoubleValue FOOD_SHELTER_RANGE;
        /**
         * In ticks, from 20 to 12000 (1 second to 10 minutes); the default of 400 is 20 seconds.
         */
        public ForgeConfigSpec.IntValue FOOD_SHELTER_MAX_TICKS;
        /**
         * Measured from the shieldman, not from the wounded recruit. A value of 0 means he holds
         * his position regardless of who approaches.
         */
        public ForgeConfigSpec.DoubleValue FOOD_SHELTER_BREAK_DISTANCE;
        /**
         * Enables removing the recruit from the world and storing him on the village record. The
         * two distances below must both be clear before that happens.
         */
        public ForgeConfigSpec.BooleanValue FOOD_ABSTRACT_JOIN;
        /**
         * A player-proximity radius in blocks. A value of 0 removes the check, so the recruit may
         * be stored even with players nearby.
         */
        public ForgeConfigSpec.DoubleValue FOOD_ABSTRACT_JOIN_PLAYER_DISTANCE;
        /**
         * An enemy-proximity radius in blocks, up to 256. It is separate from retreatDistance, so
         * breaking contact for eating and for leaving the world can be tuned independently.
         */
        public ForgeConfigSpec.DoubleValue FOOD_ABSTRACT_JOIN_CLEAR_DISTANCE;

        /**
         * Must be called exactly once on a builder before that builder's build(). Each define call
         * both registers a key and returns the live value stored into the field, so calling it on
         * a second builder would overwrite the fields and bind them to that builder's spec.
         */
        private void buildFood(ForgeConfigSpec.Builder b) {
            // Every key defined until the matching pop is placed in the "food" section, so the
            // full path of the first key is food.foodModelEnabled.
            b.push("food");
            // A define with no range: the value is a plain boolean and the default is true.
            FOOD_MODEL_ENABLED = b
                    .comment("RECRUITS EAT LIKE PLAYERS.\n" +
                            "\n" +
                            "The base mod gives a recruit one number, hunger (0-100), which drains on a\n" +
                            "clock and above 70 grants a free 0.4 HP/s trickle. Food therefore buys\n" +
                            "PERMISSION to heal rather than the healing itself, and permission is nearly\n" +
                            "free: one loaf holds a man over the line for thirteen minutes, which is\n" +
                            "some three hundred hit points out of a single piece of bread. Nothing an\n" +
                            "army could do would run it out of supplies, so nothing it did needed\n" +
                            "supplying.\n" +
                            "\n" +
                            "With this on, food is a CURRENCY SPENT PER HIT POINT, exactly as it is for\n" +
                            "a player: healing costs exhaustion, exhaustion drains saturation and then\n" +
                            "hunger, and one HP costs about 7.5 hunger. A loaf is worth roughly seven\n" +
                            "hit points. Nobody heals from a quarter health to full on one full belly,\n" +
                            "and an army at war eats.\n" +
                            "\n" +
                            "Turning this OFF restores the base mod's model completely - the free\n" +
                            "trickle, the clock drain and the morale Regeneration all come back.\n" +
                            "Default: true\n")
                    .define("foodModelEnabled", true);
            // defineInRange pairs the default with inclusive bounds; here 90 sits inside 0-100,
            // the same scale as the recruit's hunger.
            FOOD_REGEN_HUNGER_GATE = b
                    .comment("Hunger needed for SLOW regeneration (1 HP per 4 s). Vanilla's 18/20 on the\n" +
                            "recruit's 0-100 scale. FAST regeneration (1 HP per 0.5 s) additionally\n" +
                            "needs a completely full belly and some saturation left, which is vanilla's\n" +
                            "rule and is why a well-fed soldier recovers so much faster than a fed one.\n" +
                            "Default: 90\n")
                    .defineInRange("regenHungerGate", 90, 0, 100);
            // The upper bound of 100 allows a cost of up to 100 / 4 × 5 = 125 hunger per hit
            // point, which is more than a full belly.
            FOOD_EXHAUSTION_PER_HEAL = b
                    .comment("Exhaustion charged per HP regenerated. Vanilla's 6.0; at 4 exhaustion per\n" +
                            "food point and 5 hunger per point that is 7.5 hunger per hit point.\n" +
                            "LOWER = food goes further and battles cost less. Default: 6.0\n")
                    .defineInRange("exhaustionPerHeal", 6.0, 0.0, 100.0);
            FOOD_EXHAUSTION_ATTACK = b
                    .comment("Exhaustion per landed melee blow. Vanilla's 0.1. Default: 0.1")
                    .defineInRange("exhaustionPerAttack", 0.1, 0.0, 100.0);
            FOOD_EXHAUSTION_DAMAGE = b
                    .comment("Exhaustion per wound taken. Vanilla's 0.1. Default: 0.1")
                    .defineInRange("exhaustionPerDamage", 0.1, 0.0, 100.0);
            FOOD_EXHAUSTION_JUMP = b
                    .comment("Exhaustion per jump. Vanilla's 0.05. Default: 0.05")
                    .defineInRange("exhaustionPerJump", 0.05, 0.0, 100.0);
            // The bound here is 10 rather than the 100 used by the other exhaustion rates, because
            // this rate is charged for every block instead of once per event.
            FOOD_EXHAUSTION_WALK = b
                    .comment("Exhaustion per block WALKED. Vanilla charges a player nothing for walking\n" +
                            "(only sprinting, and nothing in this mod sets a recruit sprinting), so the\n" +
                            "default is 0 and an army only eats when it FIGHTS: a garrison at peace\n" +
                            "costs nothing forever, and an offline village needs no marching accounts.\n" +
                            "\n" +
                            "Raise it if you want supply lines to matter - at 0.01 a recruit spends one\n" +
                            "food point every 400 blocks marched, so a long campaign has a cost.\n" +
                            "Default: 0.0 (marching is free)\n")
                    .defineInRange("exhaustionPerBlockWalked", 0.0, 0.0, 10.0);
            FOOD_STARVATION_ENABLED = b
                    .comment("A recruit at zero hunger takes starvation damage, as a player does. It will\n" +
                            "not kill outright - damage stops at half a heart, so a starving soldier is\n" +
                            "crippled and useless rather than dead, and feeding him brings him back.\n" +
                            "Default: true\n")
                    .define("starvationEnabled", true);
            // Bounded to 0-64, one full item stack; 0 means the refill condition "below the floor"
            // is never true.
            FOOD_RATION_FLOOR = b
                    .comment("How many food items a soldier is kept topped up to. Under the player model\n" +
                            "a ration is real: roughly 2 bread per retreat-and-heal, so 5 is about two\n" +
                            "and a half recoveries before he needs resupply.\n" +
                            "\n" +
                            "WARNING: every top-up in the mod used to fire only when a pack was\n" +
                            "COMPLETELY EMPTY and then hand over a single item, which under paid healing\n" +
                            "leaves every soldier permanently one bite from nothing. They now top up\n" +
                            "whenever they are BELOW this floor. Default: 5\n")
                    .defineInRange("rationFloor", 5, 0, 64);
            // The upper bound of 100000 is much larger than the per-cycle values, because this is
            // a one-time lump sum rather than a recurring rate.
            FOOD_STARTING_STOCK = b
                    .comment("Food units a NEW village is founded with, credited once to its food_grain\n" +
                            "stock (1 unit = 1 bread). A starting village of 16 villagers that arms 8 of\n" +
                            "them spends 40 on first rations alone, so two stacks give it a war or two\n" +
                            "of margin while its wheat farm gets built.\n" +
                            "\n" +
                            "Granted ONCE per faction and remembered on the faction record, so a world\n" +
                            "reload does not re-gift it. Default: 128\n")
                    .defineInRange("startingFoodStock", 128, 0, 100000);
            FOOD_OFFLINE_UPKEEP_PER_RECRUIT = b
                    .comment("Food units an OFFLINE village spends per economy cycle for every 10 recruits\n" +
                            "it has. An unloaded village has no entities to hand bread to, so this is the\n" +
                            "abstract stand-in for the ration top-ups a loaded one actually pays - both\n" +
                            "scale with the size of the army.\n" +
                            "\n" +
                            "WARNING: without it the drain inverts. A loaded recruit only spends food\n" +
                            "when he FIGHTS, so a village would eat nothing while you are away and start\n" +
                            "eating the moment you arrived. Set to 0 for that behaviour.\n" +
                            "Default: 1\n")
                    .defineInRange("offlineUpkeepPerTenRecruits", 1, 0, 1000);
            // Only recruits that have food can enter the retreat state, which is why the ration
            // floor above directly affects how often withdrawals can happen.
            FOOD_RETREAT_ENABLED = b
                    .comment("A badly wounded recruit that HAS food breaks off the fight, gets clear,\n" +
                            "eats, and goes back in once he has recovered. What a player does.\n" +
                            "\n" +
                            "He ignores every order while withdrawing and resumes them the moment he is\n" +
                            "done. A recruit with an empty pack never enters the state at all, or he\n" +
                            "would disengage every few seconds for the whole battle and never land a\n" +
                            "blow. Player-owned recruits can be told never to retreat, per recruit, from\n" +
                            "the recruit screen. Default: true\n")
                    .define("retreatToEatEnabled", true);
            FOOD_RETREAT_HEALTH = b
                    .comment("Fraction of max health at or below which a recruit tries to withdraw.\n" +
                            "Default: 0.25\n")
                    .defineInRange("retreatHealthFraction", 0.25, 0.0, 1.0);
            FOOD_RETREAT_RETURN_HEALTH = b
                    .comment("Fraction of max health at which he considers himself fit and rejoins the\n" +
                            "fight. Must be above retreatHealthFraction or he would return still\n" +
                            "wounded and immediately withdraw again. Default: 0.6\n")
                    .defineInRange("retreatReturnHealthFraction", 0.6, 0.0, 1.0);
            // The lower bound of 20 ticks stops a zero retry delay, which would let a cornered
            // recruit try to withdraw again on every tick.
            FOOD_RETREAT_RETRY_TICKS = b
                    .comment("How long a recruit who FAILED to get clear - cornered, cut off, or caught\n" +
                            "before he could eat - fights on before trying again. 20 ticks = 1 second.\n" +
                            "This is what stops a whole line evaporating at once: men who cannot break\n" +
                            "contact go back to fighting, so some make it out and some do not.\n" +
                            "Default: 300 (15 s)\n")
                    .defineInRange("retreatRetryTicks", 300, 20, 100000);
            FOOD_RETREAT_DISTANCE = b
                    .comment("How far from the enemy he tries to get before eating. Default: 16.0\n")
                    .defineInRange("retreatDistance", 16.0, 4.0, 128.0);
            FOOD_RETREAT_MAX_TICKS = b
                    .comment("Hard ceiling on one withdrawal, after which he rejoins whatever his health.\n" +
                            "A retreating recruit ignores his orders, so this is the guarantee that no\n" +
                            "recruit can be lost to the state for ever if something goes wrong reaching\n" +
                            "safety. Default: 600 (30 s)\n")
                    .defineInRange("retreatMaxTicks", 600, 20, 100000);
            FOOD_RETREAT_SLOW_AFTER = b
                    .comment("How long a withdrawal stays at full speed before he begins to tire, in ticks.\n" +
                            "The first seconds are meant to be a clean break - that is the behaviour\n" +
                            "working. After this he keeps running with his back turned at\n" +
                            "retreatSlowSpeedKept of his speed, so a player or an enemy who commits to\n" +
                            "the chase can run him down. Without it a retreat is a guaranteed escape,\n" +
                            "and a guaranteed escape is not a decision anybody has to make.\n" +
                            "Raise it to make withdrawing safer, lower it to make it a gamble.\n" +
                            "Default: 60 (3 s)\n")
                    .defineInRange("retreatSlowAfterTicks", 60, 0, 100000);
            // Worked example: a recruit with movement speed 0.3 slows to 0.3 × 0.5 = 0.15 after 60
            // ticks, and mounted or foot speeds are scaled by the same share.
            FOOD_RETREAT_SLOW_FACTOR = b
                    .comment("The share of his speed a tiring runner keeps, after retreatSlowAfterTicks.\n" +
                            "0.5 = half speed, which is comfortably catchable on foot. 1.0 disables the\n" +
                            "slowdown entirely and restores a guaranteed escape.\n" +
                            "Applied as a share rather than a flat amount, so it means the same thing\n" +
                            "for a mounted horseman as for a footsoldier.\n" +
                            "Default: 0.5\n")
                    .defineInRange("retreatSlowSpeedKept", 0.5, 0.05, 1.0);
            FOOD_SLOW_ALL_FLIGHT = b
                    .comment("Apply the same tiring slowdown to ANY recruit running away, not only to\n" +
                            "one withdrawing to eat.\n" +
                            "A man who breaks and runs (panic, or the base mod's own flee state) used\n" +
                            "to keep every point of his speed for as long as he liked, so chasing him\n" +
                            "down on foot was impossible and a rout was a guaranteed escape - the very\n" +
                            "thing retreatSlowAfterTicks exists to prevent for the OTHER kind of\n" +
                            "running away. Uses retreatSlowAfterTicks and retreatSlowSpeedKept, so\n" +
                            "there is one answer to \"how fast does a fleeing soldier move\" instead of\n" +
                            "two that disagree.\n" +
                            "Workers are not covered: the food model does not govern them at all.\n" +
                            "Default: true\n")
                    .define("slowAllFlight", true);
            FOOD_MEAL_MUST_FINISH = b
                    .comment("A meal only counts once the recruit has actually FINISHED eating it.\n" +
                            "The base mod grants the whole meal - the healing and the hunger - on the\n" +
                            "first tick of the eating animation, so a recruit who started eating and\n" +
                            "was interrupted a tick later had already eaten. Fed properly, the food is\n" +
                            "put back in his pack and he gets nothing until he eats it through.\n" +
                            "Set false to restore the base mod's instant meal.\n" +
                            "Default: true\n")
                    .define("mealMustFinish", true);
            FOOD_RETREAT_CORNERED_DISTANCE = b
                    .comment("How close an enemy has to get before a withdrawing recruit gives up on\n" +
                            "escaping and turns to fight, in blocks.\n" +
                            "A man who cannot shake his pursuer is better off fighting than being cut\n" +
                            "down from behind at half speed, and a soldier who keeps jogging away\n" +
                            "while an enemy hits him looks broken. When this triggers he goes back to\n" +
                            "fighting and may not try to withdraw again for retreatRetryTicks.\n" +
                            "0 = never turn and fight; he keeps running until he is safe or\n" +
                            "retreatMaxTicks expires.\n" +
                            "Default: 4.0\n")
                    .defineInRange("retreatCorneredDistance", 4.0, 0.0, 64.0);
            // Together with retreatHealthFraction, this sets the retreat threshold as the lower of
            // fraction × maximum health and this cap.
            FOOD_RETREAT_HEALTH_CAP = b
                    .comment("Hard CEILING, in hit points, on the health at which a recruit falls back\n" +
                            "to eat. He leaves at whichever is LOWER of retreatHealth (a fraction of\n" +
                            "his maximum) and this.\n" +
                            "The fraction alone is right for an ordinary 20 HP soldier and wrong for\n" +
                            "a tough one: a quarter of a 60 HP elite is 15 HP, so the strongest men\n" +
                            "in the army would be the first to walk out of the fight.\n" +
                            "Default: 10.0")
                    .defineInRange("retreatHealthCap", 10.0, 0.5, 1024.0);
            FOOD_RETREAT_HEALTH_CAP_TOUGH = b
                    .comment("The same ceiling for a recruit whose MAXIMUM health is above\n" +
                            "retreatToughMaxHealth. A heavier man may absorb a little more before\n" +
                            "pulling out - but not proportionally more, which is the whole point of\n" +
                            "capping it at all.\n" +
                            "Default: 15.0")
                    .defineInRange("retreatHealthCapTough", 15.0, 0.5, 1024.0);
            // Chooses between the two caps above by looking at the recruit's maximum health, not
            // his current health.
            FOOD_RETREAT_TOUGH_MAX_HEALTH = b
                    .comment("Maximum health above which a recruit counts as TOUGH and uses\n" +
                            "retreatHealthCapTough instead of retreatHealthCap.\n" +
                            "Default: 100.0")
                    .defineInRange("retreatToughMaxHealth", 100.0, 1.0, 4096.0);
            FOOD_COVER_RANGE = b
                    .comment("How far a withdrawing recruit looks for enemies he should break line of\n" +
                            "sight with, in blocks.\n" +
                            "He will not settle down to eat while an archer still has a clear shot at\n" +
                            "him - standing still is the point of the retreat, so doing it in the\n" +
                            "open makes him a better target than he was in the line.\n" +
                            "Only ever measured for a recruit who is actively withdrawing, and at\n" +
                            "most the four nearest count.\n" +
                            "Default: 24.0")
                    .defineInRange("coverRange", 24.0, 0.0, 128.0);
            FOOD_COVER_GIVE_UP_TRIES = b
                    .comment("How many times in a row a withdrawing recruit may look for cover and\n" +
                            "find none before he gives up on hiding.\n" +
                            "Giving up means, in order: get behind a shieldman, run home, or turn\n" +
                            "round and fight. He searches again roughly every half second and\n" +
                            "keeps running away between attempts, so the default is about two and\n" +
                            "a half seconds of looking.\n" +
                            "Set to 1 to make him give up on the first failed search - which is\n" +
                            "how it behaved before, and which made a retreat end almost the\n" +
                            "instant it started on open ground.\n" +
                            "Default: 5")
                    .defineInRange("coverGiveUpTries", 5, 1, 40);
            // The key's comment orders the fallbacks as a shieldman first, then running home, then
            // turning to fight; disabling this skips the first one.
            FOOD_SHELTER_ENABLED = b
                    .comment("May a wounded recruit who can find NO cover take shelter behind a\n" +
                            "friendly shieldman instead?\n" +
                            "The shieldman plants himself, raises his shield and faces the shooters\n" +
                            "until the wounded man is fed. On open ground - a desert, a plain - a\n" +
                            "shield is the only cover there is.\n" +
                            "Costs the shieldman a few seconds out of the fight. Turn off if you\n" +
                            "would rather nobody ever left the line for somebody else.\n" +
                            "Default: true")
                    .define("shelterEnabled", true);
            FOOD_SHELTER_RANGE = b
                    .comment("How far a wounded recruit will look for a shieldman to shelter behind,\n" +
                            "in blocks. Default: 16.0")
                    .defineInRange("shelterRange", 16.0, 1.0, 64.0);
            FOOD_SHELTER_MAX_TICKS = b
                    .comment("Hard ceiling on how long a shieldman stays planted covering somebody,\n" +
                            "in ticks (20 = 1 second).\n" +
                            "No soldier may be taken out of a battle indefinitely by somebody else\n" +
                            "lunch, however well the arrangement is going.\n" +
                            "Default: 400 (20 seconds)")
                    .defineInRange("shelterMaxTicks", 400, 20, 12000);
            FOOD_SHELTER_BREAK_DISTANCE = b
                    .comment("How close an enemy must get to the SHIELDMAN before he abandons the\n" +
                            "shelter and fights, in blocks.\n" +
                            "Standing still with a shield up is cover against arrows and suicide\n" +
                            "against a man with an axe - the shield-breaker system exists to punish\n" +
                            "exactly that.\n" +
                            "0 = he holds regardless.\n" +
                            "Default: 5.0")
                    .defineInRange("shelterBreakDistance", 5.0, 0.0, 32.0);
            // Both distance keys that follow only matter while this switch is on.
            FOOD_ABSTRACT_JOIN = b
                    .comment("May a wounded recruit who has broken contact join his village ON PAPER\n" +
                            "when that village is too far away to be simulated?\n" +
                            "He is stored whole - name, experience, kills, gear, everything - and put\n" +
                            "back as the same man when a player brings the village back into the\n" +
                            "world. Without this he has nowhere to go and simply eats in the open.\n" +
                            "He is never removed while a player could see it happen, and never while\n" +
                            "an enemy is near: see the two distances below.\n" +
                            "Default: true")
                    .define("abstractJoinEnabled", true);
            FOOD_ABSTRACT_JOIN_PLAYER_DISTANCE = b
                    .comment("A recruit will not join his village on paper while any player is within\n" +
                            "this many blocks of him.\n" +
                            "Removing an entity is instant and looks it: a soldier vanishing in front\n" +
                            "of a player is indistinguishable from a despawn bug, whatever is\n" +
                            "happening underneath. Raise it if you still see one go.\n" +
                            "0 = never mind who is watching (not recommended).\n" +
                            "Default: 96.0")
                    .defineInRange("abstractJoinPlayerDistance", 96.0, 0.0, 512.0);
            FOOD_ABSTRACT_JOIN_CLEAR_DISTANCE = b
                    .comment("A recruit will not join his village on paper while an enemy is within\n" +
                            "this many blocks.\n" +
                            "Leaving the world is the ultimate escape, so it must not become a way\n" +
                            "out of a fight he is losing - he has to have genuinely broken contact.\n" +
                            "Default: 32.0")
                    .defineInRange("abstractJoinClearDistance", 32.0, 0.0, 256.0);
            // Closes the "food" section opened at the start of the method. Without it, any keys
            // defined on this builder afterwards would be nested under "food".
            b.pop();
        }
    }
}
