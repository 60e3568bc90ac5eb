/*
 * Declares the village leader's entries in the Forge common config: whether leaders get gear,
 * powers and the chat or screen menu, how long investiture waits, food handouts, how long the
 * leader waits before answering a war request, bulk hiring and per-troop emerald prices, and the
 * player-started rebellion gates. Each value is a ForgeConfigSpec handle that buildLeader assigns
 * while a builder is assembling the spec. Until that call every field is null, so reads through
 * get() only work once the spec is built and loaded. All keys land under one "leader" section,
 * framed by a push and its matching pop.
 */
package com.example.villagerecruits.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Only a container for the nested Common section; it has no state of its own.
 */
public class VRConfig {

    /**
     * Public, non-final fields let other code read values through get() without accessors, but it
     * also means nothing stops a field being read before buildLeader has filled it.
     */
    public static class Common {

        // --- Village Leader ---
        public ForgeConfigSpec.IntValue LEADER_HIRE_MAX_PER_PURCHASE;
        public ForgeConfigSpec.IntValue LEADER_FOOD_AMOUNT;
        /**
         * Per-player gap between handouts; the upper bound 20*60*60*24 = 1,728,000 ticks is one
         * day at 20 ticks per second.
         */
        public ForgeConfigSpec.IntValue LEADER_FOOD_COOLDOWN_TICKS;
        /**
         * Capped at 60*20 = 1200 ticks, so a war answer can be delayed by at most one minute.
         */
        public ForgeConfigSpec.IntValue LEADER_WAR_THINK_TICKS;
        public ForgeConfigSpec.BooleanValue LEADER_INTERACTION_ENABLED;
        /**
         * Chooses between the screen and the chat menu; it only matters when the interaction flag
         * is true.
         */
        public ForgeConfigSpec.BooleanValue LEADER_PANEL_UI;
        public ForgeConfigSpec.BooleanValue LEADER_GEAR_ENABLED;
        public ForgeConfigSpec.BooleanValue LEADER_POWERS_ENABLED;
        /**
         * Delay bounded to 0..72000 ticks, i.e. up to one hour; 0 means no wait.
         */
        public ForgeConfigSpec.IntValue LEADER_INVEST_DELAY_TICKS;

        /**
         * Master switch for buying troops; the eight cost fields below are prices only and have no
         * effect of their own.
         */
        public ForgeConfigSpec.BooleanValue LEADER_HIRE_ENABLED;
        /**
         * Each cost ranges 0..1024 emeralds, so 0 is accepted and makes that troop free.
         */
        public ForgeConfigSpec.IntValue LEADER_HIRE_COST_RECRUIT;
        public ForgeConfigSpec.IntValue LEADER_HIRE_COST_SHIELDMAN;
        public ForgeConfigSpec.IntValue LEADER_HIRE_COST_BOWMAN;
        public ForgeConfigSpec.IntValue LEADER_HIRE_COST_CROSSBOWMAN;
        public ForgeConfigSpec.IntValue LEADER_HIRE_COST_NOMAD;
        public ForgeConfigSpec.IntValue LEADER_HIRE_COST_HORSEMAN;
        /**
         * The captain and siege engineer prices are stored whether or not the named companion mod
         * is present.
         */
        public ForgeConfigSpec.IntValue LEADER_HIRE_COST_CAPTAIN;
        public ForgeConfigSpec.IntValue LEADER_HIRE_COST_SIEGE_ENGINEER;

        // --- Player-started rebellion ---
        public ForgeConfigSpec.BooleanValue LEADER_REBEL_ENABLED;
        /**
         * An absolute head count, 0..500; at 0 the player needs no recruits of their own.
         */
        public ForgeConfigSpec.IntValue PLAYER_REBEL_MIN_RECRUITS;
        /**
         * A fraction in 0.0..1.0 compared against village discontent; 0.0 would let any village
         * accept and 1.0 only a fully discontent one.
         */
        public ForgeConfigSpec.DoubleValue PLAYER_REBEL_THRESHOLD;
        /**
         * Also 0.0..1.0; at 0.0 only the leader changes side.
         */
        public ForgeConfigSpec.DoubleValue PLAYER_REBEL_MAX_DEFECTOR_FRACTION;
        /**
         * Same one-day upper bound as the food cooldown, 1,728,000 ticks, but counted per parent
         * faction rather than per player.
         */
        public ForgeConfigSpec.IntValue PLAYER_REBEL_COOLDOWN_TICKS;
        /**
         * The only tick setting with a non-zero floor, 100 ticks (5 s), so an accepted offer can
         * never expire instantly; the ceiling 20*60*60 = 72000 ticks is one hour.
         */
        public ForgeConfigSpec.IntValue PLAYER_REBEL_ACCEPT_EXPIRY_TICKS;

        /**
         * Assigns every Common field in a single pass over the builder; each define call returns
         * the handle that later reads go through. The order of the calls fixes the order in which
         * the keys appear in the generated file.
         */
        private void buildLeader(ForgeConfigSpec.Builder builder) {
            // Opens the "leader" section so each key below becomes leader.<name>, for example
            // leader.diamondGearEnabled; it must stay paired with the pop at the end, or later
            // sections would nest inside this one.
            builder.push("leader");

            // A plain boolean with no range; the text passed to comment is written into the config
            // file above the key, with \n breaking it into lines.
            LEADER_GEAR_ENABLED = builder
                    .comment("When a recruit is promoted to village leader, equip it with a full set\n"
                            + "of enchanted DIAMOND gear (helmet, chestplate, leggings, boots, sword,\n"
                            + "shield). Set to false to leave leaders in their normal troop equipment\n"
                            + "(they keep whatever gear their tier grants). Existing leaders keep any\n"
                            + "gear already granted until they are re-elected. Default: true\n")
                    .define("diamondGearEnabled", true);

            // Also a bare boolean; the key name powersEnabled is what users edit, not the field
            // name.
            LEADER_POWERS_ENABLED = builder
                    .comment("Give village leaders their special powers: the combat buff aura (self\n"
                            + "and nearby group members get Resistance/Strength/Speed), the initial\n"
                            + "promotion buffs (Resistance/Strength/Health Boost) and the three active\n"
                            + "abilities (no-friendly-fire explosion, upward \"sky throw\", and a\n"
                            + "self Resistance+Regeneration when low on health). Set to false to make\n"
                            + "leaders ordinary soldiers with no auras or abilities. Default: true\n")
                    .define("powersEnabled", true);

            // Default 1200 ticks, i.e. 60 seconds at 20 ticks per second, inside the 0..72000
            // range declared here.
            LEADER_INVEST_DELAY_TICKS = builder
                    .comment("How long a newly elected village leader waits before he comes into his\n"
                            + "diamond gear, his buff aura and his three abilities, in ticks.\n"
                            + "\n"
                            + "He IS the leader from the moment he is elected - he gives the orders and\n"
                            + "wears the banner - he is simply an ordinary soldier in the fight for this\n"
                            + "long. Without the delay, killing a leader produced a fully armoured,\n"
                            + "buffed replacement on the same tick, so cutting the head off a village\n"
                            + "achieved nothing whatever: there was no moment at which the village was\n"
                            + "leaderless in the only sense that matters while you are standing in it.\n"
                            + "\n"
                            + "The clock keeps running while the village is asleep and across a server\n"
                            + "restart (it is an absolute world tick stored on the recruit), so a\n"
                            + "village cannot be kept permanently unled by unloading it, and reloading\n"
                            + "cannot re-arm a leader early.\n"
                            + "\n"
                            + "Set to 0 to arm a leader the instant he is elected (the old behaviour).\n"
                            + "Leaders already standing in a saved world are unaffected - they keep the\n"
                            + "gear they have and are never stripped by this.\n"
                            + "Default: 1200 (one minute)\n")
                    .defineInRange("investitureDelayTicks", 1200, 0, 72000);

            // Governs whether the leader can be right-clicked at all; the menu style chosen below
            // only matters when this is true.
            LEADER_INTERACTION_ENABLED = builder
                    .comment("Allow players who joined a village (village_) faction to right-click\n"
                            + "their village leader and open a chat menu offering free food and the\n"
                            + "option to request a war against another faction. Default: true\n")
                    .define("interactionEnabled", true);

            // Default true, so a fresh config uses the screen and false falls back to chat.
            LEADER_PANEL_UI = builder
                    .comment("Right-clicking your village leader opens a SCREEN instead of printing a\n"
                            + "menu into chat. The same options, in a window styled on the base mod's\n"
                            + "own panels, plus a scrolling roster for the village permissions - a\n"
                            + "member list printed as chat lines scrolls away the moment anything else\n"
                            + "is said.\n"
                            + "\n"
                            + "It can also be opened from the world map: right-click one of your own\n"
                            + "claims and choose \"Village leader\", so you do not have to walk there.\n"
                            + "\n"
                            + "Hiring troops and choosing who to attack are pages of the same window:\n"
                            + "the troop list with your own price, the destination groups with bulk\n"
                            + "buttons, and the war list with each village's banner, your relation to\n"
                            + "it and whether you have scouted it.\n"
                            + "\n"
                            + "Only a REBELLION still answers in chat, and food is a single action -\n"
                            + "neither is a menu, so there is nothing to draw. The screen closes for\n"
                            + "the rebellion so the leader's reply is not hidden behind it.\n"
                            + "\n"
                            + "false restores the chat menu everywhere. Default: true\n")
                    .define("leaderPanelUi", true);

            // Range 1..256 with default 25; the lower bound 1 keeps at least single-unit buying
            // possible, so a value of 0 cannot turn hiring off through this key.
            LEADER_HIRE_MAX_PER_PURCHASE = builder
                    .comment("The largest number of troops that may be bought from a leader in one\n"
                            + "order.\n"
                            + "\n"
                            + "Raising an army one click at a time was the complaint: each purchase\n"
                            + "reprinted the menu, so twenty soldiers meant forty interactions. The\n"
                            + "group list now carries [x5] [x10] [x25] buttons beside each destination,\n"
                            + "and only the ones at or below this value are shown.\n"
                            + "\n"
                            + "The order stops at the first refusal - the base mod owns both the\n"
                            + "emerald payment and your recruit limit - so buying ten when you can\n"
                            + "afford six gives you six and says so. Nothing is refunded or rolled\n"
                            + "back, because nothing was overcharged.\n"
                            + "\n"
                            + "Set to 1 to remove the bulk buttons and restore one-at-a-time buying.\n"
                            + "Default: 25\n")
                    .defineInRange("hireMaxPerPurchase", 25, 1, 256);

            // 1..1024 loaves per handout; the floor 1 means a handout always gives something.
            LEADER_FOOD_AMOUNT = builder
                    .comment("How many loaves of bread the leader hands out each time a faction\n"
                            + "member asks for food. Default: 32\n")
                    .defineInRange("foodAmount", 32, 1, 1024);

            // Floor 0 allows no cooldown at all, so a player could ask again on the very next
            // request.
            LEADER_FOOD_COOLDOWN_TICKS = builder
                    .comment("Cooldown (in ticks) between food handouts, per player. 20 ticks = 1\n"
                            + "second. Default: 600 (30 s)\n")
                    .defineInRange("foodCooldownTicks", 600, 0, 20 * 60 * 60 * 24);

            // Default 60 ticks is 3 seconds; 0 gives an immediate answer.
            LEADER_WAR_THINK_TICKS = builder
                    .comment("How long (in ticks) the leader \"thinks\" before answering a war\n"
                            + "request. 20 ticks = 1 second. Default: 60 (3 s)\n")
                    .defineInRange("warThinkTicks", 60, 0, 60 * 20);

            // The text says captain and siege engineer are offered only with their companion mods;
            // that gate is not enforced here, since both prices are still defined unconditionally
            // below.
            LEADER_HIRE_ENABLED = builder
                    .comment("Allow village (village_) faction members to right-click their leader\n"
                            + "and buy, for emeralds, the elite troop types that in the base mod can\n"
                            + "only be obtained by PROMOTING recruits. The bought troops are owned by\n"
                            + "and follow the buyer. Captain/Siege Engineer are only offered when the\n"
                            + "required mod (smallships / siegeweapons) is installed. Default: true\n")
                    .define("hireEnabled", true);

            // The prices follow one pattern (default, 0, 1024), differing only in key name and
            // default: 6, 15, 9, 12, 30, 30, 64, 64.
            LEADER_HIRE_COST_RECRUIT = builder
                    .comment("Emerald cost to hire a base Recruit from the leader. Default: 6")
                    .defineInRange("hireCostRecruit", 6, 0, 1024);
            LEADER_HIRE_COST_SHIELDMAN = builder
                    .comment("Emerald cost to hire a Shieldman from the leader. Default: 15")
                    .defineInRange("hireCostShieldman", 15, 0, 1024);
            LEADER_HIRE_COST_BOWMAN = builder
                    .comment("Emerald cost to hire a Bowman from the leader. Default: 9")
                    .defineInRange("hireCostBowman", 9, 0, 1024);
            LEADER_HIRE_COST_CROSSBOWMAN = builder
                    .comment("Emerald cost to hire a Crossbowman from the leader. Default: 12")
                    .defineInRange("hireCostCrossbowman", 12, 0, 1024);
            LEADER_HIRE_COST_NOMAD = builder
                    .comment("Emerald cost to hire a Nomad from the leader. Default: 30")
                    .defineInRange("hireCostNomad", 30, 0, 1024);
            LEADER_HIRE_COST_HORSEMAN = builder
                    .comment("Emerald cost to hire a Horseman from the leader. Default: 30")
                    .defineInRange("hireCostHorseman", 30, 0, 1024);
            // Key hireCostCaptain, default 64, the highest default price alongside the siege
            // engineer.
            LEADER_HIRE_COST_CAPTAIN = builder
                    .comment("Emerald cost to hire a Captain from the leader (only available when\n"
                            + "the smallships mod is installed). Default: 64\n")
                    .defineInRange("hireCostCaptain", 64, 0, 1024);
            LEADER_HIRE_COST_SIEGE_ENGINEER = builder
                    .comment("Emerald cost to hire a Siege Engineer from the leader (only available\n"
                            + "when the siegeweapons mod is installed). Default: 64\n")
                    .defineInRange("hireCostSiegeEngineer", 64, 0, 1024);

            // Master switch for player-started rebellion; the five values after it are thresholds
            // and timers for that feature.
            LEADER_REBEL_ENABLED = builder
                    .comment("Allow a MEMBER of a village (village_) faction to right-click that\n"
                            + "village's leader and incite a rebellion that founds the PLAYER'S OWN\n"
                            + "faction. The leader accepts only if the village is discontent enough\n"
                            + "(same RebellionScore as AI rebellions) AND the player brings enough of\n"
                            + "their own recruits. On accept the player founds a faction the normal\n"
                            + "base-mod way (banner -> name/claim color/troop color); then the leader\n"
                            + "+ a fraction of the garrison defect to the player and besiege the\n"
                            + "village. Default: true\n")
                    .define("playerRebelEnabled", true);
            // Key playerRebelMinRecruits, default 3.
            PLAYER_REBEL_MIN_RECRUITS = builder
                    .comment("Minimum number of the player's OWN recruits (nearby, owned by the\n"
                            + "player) required for the leader to take a player-started rebellion\n"
                            + "seriously. Below this the leader refuses (\"too few soldiers of your\n"
                            + "own\"). Default: 3\n")
                    .defineInRange("playerRebelMinRecruits", 3, 0, 500);
            // Defined as a double range, so the file accepts fractional values such as 0.35, not
            // just whole numbers.
            PLAYER_REBEL_THRESHOLD = builder
                    .comment("Minimum village discontent (0..1, same RebellionScore as AI rebellions)\n"
                            + "for the leader to accept a player-started rebellion. Lower than the AI\n"
                            + "rebellion threshold since the player is actively pushing. Default: 0.5\n")
                    .defineInRange("playerRebelThreshold", 0.5, 0.0, 1.0);
            // Default 0.6: with a 20-soldier garrison and the cap reached, 0.6 * 20 = 12 soldiers
            // join besides the leader.
            PLAYER_REBEL_MAX_DEFECTOR_FRACTION = builder
                    .comment("Cap on the fraction of the village garrison (excluding the leader, who\n"
                            + "always defects) that joins the player. Actual defectors scale with the\n"
                            + "village's discontent up to this cap. Default: 0.6\n")
                    .defineInRange("playerRebelMaxDefectorFraction", 0.6, 0.0, 1.0);
            // Default 6000 ticks is 5 minutes at 20 ticks per second.
            PLAYER_REBEL_COOLDOWN_TICKS = builder
                    .comment("Cooldown (ticks) before the same parent faction can be hit by another\n"
                            + "player-started rebellion. 20 ticks = 1 second. Default: 6000 (5 min)\n")
                    .defineInRange("playerRebelCooldownTicks", 6000, 0, 20 * 60 * 60 * 24);
            // Default 1200 ticks gives the player 60 seconds to raise their banner.
            PLAYER_REBEL_ACCEPT_EXPIRY_TICKS = builder
                    .comment("After the leader accepts, how long (ticks) the player has to found their\n"
                            + "faction (raise their banner) before the offer lapses. 20 ticks = 1\n"
                            + "second. Default: 1200 (60 s)\n")
                    .defineInRange("playerRebelAcceptExpiryTicks", 1200, 100, 20 * 60 * 60);

            // Closes the "leader" section opened at the start, returning the builder to the level
            // it was at before buildLeader ran.
            builder.pop();
        }
    }
}
