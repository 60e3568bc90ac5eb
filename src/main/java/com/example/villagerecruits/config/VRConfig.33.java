/*
 * Defines the mod's common Forge configuration: switches and limits for chat announcements, enemy
 * alerts, player hints, the wiki reminder and the recruit travel speed boost. Each public field
 * holds a ForgeConfigSpec value handle, and each handle is assigned when one of the private build
 * methods runs against a ForgeConfigSpec.Builder. Other code reads the current setting through
 * that handle. Each build method opens a named section with push and closes it with pop, so every
 * key is stored under "announcements." or "travel." in the generated file. The handles stay null
 * until a builder has passed through the build methods.
 */
package com.example.villagerecruits.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Holds no settings of its own; they all live in instances of the nested Common class.
 */
public class VRConfig {

    /**
     * The handles are instance fields, not static, and they are not final. Callers must read them
     * from the same Common instance whose build methods filled them. A new instance has only null
     * handles until its own build methods run.
     */
    public static class Common {
        /**
         * Field names and file keys differ: this handle is stored as "announcements.enabled", so
         * look up settings in the file by the string passed to define, not by the field name.
         */
        public ForgeConfigSpec.BooleanValue ANNOUNCE_ENABLED;

        public ForgeConfigSpec.BooleanValue ANNOUNCE_DIPLOMACY;
        public ForgeConfigSpec.BooleanValue ANNOUNCE_ATTACKS;
        public ForgeConfigSpec.BooleanValue ANNOUNCE_CONQUEST;
        public ForgeConfigSpec.BooleanValue ANNOUNCE_VILLAGE_PERISH;
        public ForgeConfigSpec.BooleanValue ANNOUNCE_TRADE;
        /**
         * This field's key is "showDisableHint", not a name derived from the field.
         */
        public ForgeConfigSpec.BooleanValue ANNOUNCE_SHOW_HINT;

        /**
         * Per its option text, this alert goes only to players of the detecting village's faction
         * and ignores ANNOUNCE_ENABLED.
         */
        public ForgeConfigSpec.BooleanValue ANNOUNCE_ENEMY_SPOTTED;
        /**
         * Range 8.0 to 512.0, so the player-to-enemy distance check can be narrowed but never
         * switched off; only the center radius below has 0 as a legal value.
         */
        public ForgeConfigSpec.DoubleValue ENEMY_ALERT_RADIUS;
        /**
         * Range 0.0 to 512.0; its option text makes 0 the off value. It works alongside
         * ENEMY_ALERT_RADIUS as a second way in, so a player qualifies if either distance check
         * passes.
         */
        public ForgeConfigSpec.DoubleValue ENEMY_ALERT_CENTER_RADIUS;
        /**
         * Counted in game ticks at 20 per second. The default of 200 gives one alert per enemy
         * every 10 seconds; the floor of 20 limits it to at most one per second, and the ceiling
         * of 24000 is 20 minutes.
         */
        public ForgeConfigSpec.IntValue ENEMY_ALERT_COOLDOWN_TICKS;
        /**
         * Range 0 to 6000 ticks, which is up to 5 minutes of glowing; 0 keeps the chat alert and
         * drops the glow.
         */
        public ForgeConfigSpec.IntValue ENEMY_ALERT_GLOW_TICKS;

        public ForgeConfigSpec.BooleanValue ANNOUNCE_JOIN_HINT;
        /**
         * The default of 6000 ticks is 5 minutes. The maximum of 1728000 ticks is 86400 seconds,
         * which is 24 hours between hints from the same village to the same player.
         */
        public ForgeConfigSpec.IntValue JOIN_HINT_COOLDOWN_TICKS;

        public ForgeConfigSpec.BooleanValue ANNOUNCE_LEADER_HINT;
        public ForgeConfigSpec.BooleanValue ANNOUNCE_BUILDER_HINT;
        public ForgeConfigSpec.BooleanValue ANNOUNCE_COMMAND_HINT;

        public ForgeConfigSpec.BooleanValue WIKI_REMINDER_ENABLED;
        /**
         * Range 0 to 100. Per the option text, 0 means no limit, so only opening the wiki ends the
         * reminders.
         */
        public ForgeConfigSpec.IntValue WIKI_REMINDER_MAX_TIMES;
        public ForgeConfigSpec.BooleanValue WIKI_BOOK_OPENS_WIKI;

        public ForgeConfigSpec.BooleanValue TRAVEL_BOOST_ENABLED;
        public ForgeConfigSpec.IntValue TRAVEL_BOOST_MIN_DISTANCE;
        public ForgeConfigSpec.IntValue TRAVEL_BOOST_SPEED_AMPLIFIER;
        /**
         * A double measured in hunger points per second, from 0.0 to 10.0. At the default of 0.15,
         * a recruit boosted for 20 seconds loses an extra 3 points.
         */
        public ForgeConfigSpec.DoubleValue TRAVEL_BOOST_HUNGER_DRAIN;

        /**
         * Assigns every announcement, alert, hint and wiki handle inside one "announcements"
         * section. The push and pop must stay paired: if the pop were dropped, the "travel"
         * section opened later would nest as "announcements.travel" and its keys would move in the
         * file.
         */
        private void buildAnnouncements(ForgeConfigSpec.Builder builder) {
            builder.push("announcements");
            
            // Each chained comment call attaches its text to the next define only. The embedded
            // newlines break the text into several comment lines in the written file.
            ANNOUNCE_ENABLED = builder
                .comment("Master switch for global chat announcements. When a notable event\n"
                       + "happens in the world (diplomacy change, an assault being launched, a\n"
                       + "village being conquered) a message is broadcast to EVERY online\n"
                       + "player. Turn this off to silence all of the messages below at once.\n"
                       + "Default: true\n")
                .define("enabled", true);

            ANNOUNCE_DIPLOMACY = builder
                .comment("Announce in chat every time two factions change their relationship\n"
                       + "(declare war, form an alliance or make peace). Default: true\n")
                .define("announceDiplomacy", true);

            ANNOUNCE_ATTACKS = builder
                .comment("Announce in chat every time a village launches an assault on an enemy\n"
                       + "village. Default: true\n")
                .define("announceAttacks", true);

            ANNOUNCE_CONQUEST = builder
                .comment("Announce in chat every time a village is conquered and changes owner.\n"
                       + "Default: true\n")
                .define("announceConquest", true);

            // This comment string is built without newlines, unlike its neighbours, so it is
            // written as one long comment line.
            ANNOUNCE_VILLAGE_PERISH = builder
                .comment("Announce severe village population loss (at least 75%) and villages with no surviving residents. "
                       + "Requires confirmed deaths; never removes claims or factions. Default: true")
                .define("announceVillagePerish", true);

            ANNOUNCE_TRADE = builder
                .comment("Announce in chat every time two AI villages complete a trade.\n"
                       + "Default: true\n")
                .define("announceTrade", true);

            ANNOUNCE_SHOW_HINT = builder
                .comment("Append a small greyed-out hint (\"you can disable these messages in\n"
                       + "the config\") to every announcement above, so players know the\n"
                       + "messages can be turned off. Default: true\n")
                .define("showDisableHint", true);

            ANNOUNCE_ENEMY_SPOTTED = builder
                .comment("Warn players in chat when a village of THEIR OWN faction spots an\n"
                       + "enemy nearby: what the enemy is, which faction it belongs to (if any)\n"
                       + "and where it is. The enemy also starts glowing for a few seconds so it\n"
                       + "can be picked out at a glance.\n\n"
                       + "The village only reports what its own soldiers/workers actually ran\n"
                       + "into -- there is no omniscient scan around the village center. This is\n"
                       + "a targeted message to nearby faction members, NOT a global broadcast,\n"
                       + "so it is not affected by the \"enabled\" master switch above.\n"
                       + "Default: true\n")
                .define("announceEnemySpotted", true);

            // A value outside a defineInRange range is corrected by Forge when the file is loaded.
            // For example, an enemyAlertRadius of 4 in the file is not passed through as 4.
            ENEMY_ALERT_RADIUS = builder
                .comment("How close (blocks) a player must be to the spotted enemy to receive the\n"
                       + "alert above. Only players in the SAME faction as the village that made\n"
                       + "the detection are told. Default: 96.0\n")
                .defineInRange("enemyAlertRadius", 96.0, 8.0, 512.0);

            ENEMY_ALERT_CENTER_RADIUS = builder
                .comment("SECOND way to receive the alert above: a player of the village's OWN faction\n"
                       + "standing this close to the VILLAGE CENTER is told too, however far the enemy\n"
                       + "is. Without this the alert was measured only player-to-enemy, so a contact\n"
                       + "made by the ranged soldiers at the far end of a patrol road (archers spot and\n"
                       + "shoot at up to ~40 blocks from a picket that already sits ~84 blocks out) was\n"
                       + "silent for the player standing in his own village \u2014 exactly the report you\n"
                       + "most want. Set to 0 to disable and keep the old player-to-enemy rule only.\n"
                       + "Default: 128.0\n")
                .defineInRange("enemyAlertCenterRadius", 128.0, 0.0, 512.0);

            // The minimum of 20 is enforced by the spec, so code reading this handle can rely on a
            // positive cooldown and never sees 0.
            ENEMY_ALERT_COOLDOWN_TICKS = builder
                .comment("Minimum ticks before the SAME enemy can raise the alert again, so a\n"
                       + "long fight does not spam the chat. 20 ticks = 1 second.\n"
                       + "Default: 200 (10 seconds)\n")
                .defineInRange("enemyAlertCooldownTicks", 200, 20, 24000);

            // Unlike the cooldown above, this range starts at 0. Readers must treat 0 as a real
            // value that disables the glow.
            ENEMY_ALERT_GLOW_TICKS = builder
                .comment("How long (ticks) a spotted enemy glows after the alert. 20 ticks = 1\n"
                       + "second. Set to 0 to disable the glow and keep only the chat message.\n"
                       + "Default: 200 (10 seconds)\n")
                .defineInRange("enemyAlertGlowTicks", 200, 0, 6000);

            ANNOUNCE_JOIN_HINT = builder
                .comment("Tell a player who belongs to NO faction how to enlist, when they walk\n"
                       + "into the territory of a village that would accept them. The message\n"
                       + "names the village and the exact phrase to say in chat.\n\n"
                       + "This is a targeted message to one player, NOT a global broadcast, so it\n"
                       + "is not affected by the \"enabled\" master switch above. Default: true\n")
                .define("announceJoinHint", true);

            // The lower bound of 20 ticks keeps the cooldown at 1 second or more, even when the
            // file asks for less.
            JOIN_HINT_COOLDOWN_TICKS = builder
                .comment("Minimum ticks before the SAME village can offer the enlistment hint to\n"
                       + "the SAME player again, so walking in and out of the border does not spam\n"
                       + "the chat. 20 ticks = 1 second. Default: 6000 (5 minutes)\n")
                .defineInRange("joinHintCooldownTicks", 6000, 20, 1728000);

            ANNOUNCE_LEADER_HINT = builder
                .comment("Tell a player who BELONGS to a village faction, when they get close to one\n"
                       + "of their OWN faction's villages, that they can right-click the village\n"
                       + "leader to talk to them (open the leader menu). Works for both AI-run and\n"
                       + "player-run village factions. Shown once per village per player.\n\n"
                       + "This is a targeted message to one player, NOT a global broadcast, so it\n"
                       + "is not affected by the \"enabled\" master switch above. Default: true\n")
                .define("announceLeaderHint", true);

            ANNOUNCE_BUILDER_HINT = builder
                .comment("Tell the LEADER of a PLAYER faction, when they get close to one of their\n"
                       + "villages that has a builder, that they can right-click the builder to\n"
                       + "turn automatic construction on or off. Shown once per village per leader.\n\n"
                       + "This is a targeted message to one player, NOT a global broadcast, so it\n"
                       + "is not affected by the \"enabled\" master switch above. Default: true\n")
                .define("announceBuilderHint", true);

            ANNOUNCE_COMMAND_HINT = builder
                .comment("Tell the LEADER of a PLAYER faction, the first time they own a village\n"
                       + "capital and get close to one of their villages, that they can now command\n"
                       + "their villages from the faction menu via the new \"Command\" button. Shown\n"
                       + "once per leader.\n\n"
                       + "This is a targeted message to one player, NOT a global broadcast, so it\n"
                       + "is not affected by the \"enabled\" master switch above. Default: true\n")
                .define("announceCommandHint", true);

            WIKI_REMINDER_ENABLED = builder
                .comment("Remind a player, a few seconds after they log in, that the in-game wiki\n"
                       + "exists and can be opened three ways: the keybind, the /vrwiki command,\n"
                       + "or the manual they were given. A help system nobody knows about is the\n"
                       + "same as no help system.\n\n"
                       + "This is a targeted message to ONE player on their OWN login, never a\n"
                       + "server-wide broadcast, so it is not affected by the \"enabled\" master\n"
                       + "switch above - and forty veterans are not told something only the\n"
                       + "newcomer needed every time somebody joins.\n"
                       + "It STOPS FOR GOOD the first time that player opens the wiki by any\n"
                       + "route, and gives up on its own after wikiReminderMaxTimes below.\n"
                       + "The key it names is read on the CLIENT, so a player who rebound it is\n"
                       + "told the key they actually use. Default: true\n")
                .define("wikiReminderEnabled", true);

            // An integer handle. The meaning of 0 as unlimited is carried only by the option text,
            // so whatever reads this value has to apply that rule itself.
            WIKI_REMINDER_MAX_TIMES = builder
                .comment("How many logins a player who never opens the wiki is reminded, before\n"
                       + "the reminder gives up on them permanently. Somebody who is simply not\n"
                       + "interested should not be nagged for the life of the world.\n"
                       + "0 = no limit (only opening the wiki stops it). Default: 3\n")
                .defineInRange("wikiReminderMaxTimes", 3, 0, 100);

            WIKI_BOOK_OPENS_WIKI = builder
                .comment("Right-clicking the Village Recruits Manual opens the in-game WIKI\n"
                       + "directly, instead of opening the written book and making the player\n"
                       + "left-click the [ Open the Wiki ] link inside it.\n\n"
                       + "The book is four pages of introduction; the wiki is the actual\n"
                       + "documentation, with pictures. Right-click is the shortest route to the\n"
                       + "thing worth reading, and the link inside the book stays where it is\n"
                       + "either way.\n"
                       + "SNEAK + right-click always opens the book itself to be READ, whatever\n"
                       + "this is set to - so the four pages are never unreachable. That is the\n"
                       + "same sneak-is-the-other-action rule the Service Marker uses.\n"
                       + "false = the book behaves like any written book. Default: true\n")
                .define("wikiBookOpensWiki", true);

            // Closes the "announcements" section opened by the push above, so that whatever the
            // builder defines next starts back at the top level.
            builder.pop();
        }

        /**
         * Assigns the four travel-boost handles under their own "travel" section. It has no
         * dependency on buildAnnouncements apart from the builder's section stack being balanced
         * when it starts.
         */
        private void buildTravel(ForgeConfigSpec.Builder builder) {
            builder.push("travel");

            TRAVEL_BOOST_ENABLED = builder
                .comment("Give recruits a temporary speed boost while they still have a long way\n"
                       + "to travel toward their destination (following the leader, a move order,\n"
                       + "a combat target, ...). While boosted their hunger drains faster.\n"
                       + "Default: true\n")
                .define("travelBoostEnabled", true);

            // Measured in blocks, from 2 to 128. The boost starts only when the destination is at
            // least this far away; the default is 10.
            TRAVEL_BOOST_MIN_DISTANCE = builder
                .comment("How far (in blocks) a recruit's destination must be before the travel\n"
                       + "speed boost kicks in. Default: 10\n")
                .defineInRange("travelBoostMinDistance", 10, 2, 128);

            // The amplifier is zero-based: 0 gives Speed I, the default of 1 gives Speed II, and
            // the ceiling of 5 gives Speed VI.
            TRAVEL_BOOST_SPEED_AMPLIFIER = builder
                .comment("Amplifier of the Speed effect applied while travelling. 0 = Speed I,\n"
                       + "1 = Speed II, ... Default: 1\n")
                .defineInRange("travelBoostSpeedAmplifier", 1, 0, 5);

            // The file key is "travelBoostHungerDrainPerSecond", which is longer than the field
            // name. Per the option text, a recruit with empty hunger gets no boost at all.
            TRAVEL_BOOST_HUNGER_DRAIN = builder
                .comment("Extra hunger points drained per second while a recruit is enjoying the\n"
                       + "travel speed boost (on top of the base-mod drain). A recruit whose\n"
                       + "hunger is already empty gets no boost. Default: 0.15\n")
                .defineInRange("travelBoostHungerDrainPerSecond", 0.15, 0.0, 10.0);

            // Pops the "travel" section so the builder's section stack ends where it started.
            builder.pop();
        }
    }
}
