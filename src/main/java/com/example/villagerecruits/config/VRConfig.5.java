/*
 * Declares the addon's common settings as Forge config-spec handles, grouped into a sleep section,
 * an update-notice section and an offline-performance section. Each private build method takes a
 * ForgeConfigSpec.Builder and pushes its section name. It then defines every entry with its
 * comment lines, its default and, for numbers, an inclusive range, and stores the returned handle
 * in a public field before popping back to the root. The fields are the shared state: each stays
 * null until its section's build method has run against the builder, and it is read through the
 * handle after that. Keys nest under the pushed section, so the restless-nights switch lives at
 * sleep.restlessNightsEnabled.
 */
package com.example.villagerecruits.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Outer holder only; every setting sits in the static nested Common class, which can be created
 * without an instance of VRConfig.
 */
public class VRConfig {
    /**
     * The fields are public and non-final so that other code reads them directly. Each one is
     * assigned exactly once, by the build method for its section. A field read before that method
     * has run is still null.
     */
    public static class Common {
        // === Restless nights: murder takes away the dawn =================

        public ForgeConfigSpec.BooleanValue RESTLESS_NIGHTS_ENABLED;
        /**
         * An integer count of days, held between 1 and 30 by defineInRange in buildSleep. Zero is
         * outside the range, so switching the rule off goes through RESTLESS_NIGHTS_ENABLED rather
         * than through this value.
         */
        public ForgeConfigSpec.IntValue RESTLESS_NIGHTS_DAYS;

        // === Garrison sleep: off-duty soldiers sleep in the village =====

        public ForgeConfigSpec.BooleanValue GARRISON_SLEEP_ENABLED;
        /**
         * The share of a garrison that may sleep, bounded to 0.0 through 1.0. Both ends are legal
         * values, so any reader must cope with a fraction that lets nobody sleep and with one that
         * lets everyone sleep.
         */
        public ForgeConfigSpec.DoubleValue GARRISON_SLEEP_FRACTION;
        /**
         * Health restored per sleeping interval, as a double between 0.0 and 20.0. Zero is inside
         * the range, which lets healing be set apart from GARRISON_SLEEP_ENABLED itself.
         */
        public ForgeConfigSpec.DoubleValue GARRISON_SLEEP_REGEN;
        /**
         * A plain boolean with no range. Which entities it governs is left to the food model, not
         * decided here.
         */
        public ForgeConfigSpec.BooleanValue GARRISON_SLEEP_REGEN_COSTS_FOOD;
        /**
         * A boolean that only allows or forbids taking a villager's bed. No count or limit is
         * attached to it here.
         */
        public ForgeConfigSpec.BooleanValue GARRISON_SLEEP_EVICT_VILLAGERS;
        /**
         * Ticks allowed for the walk to a bed, held between 100 and 24000 by buildSleep.
         */
        public ForgeConfigSpec.IntValue GARRISON_SLEEP_WALK_TIMEOUT;

        // === Offline / performance =======================================

        public ForgeConfigSpec.BooleanValue PAUSE_WHEN_NO_PLAYERS_ONLINE;
        /**
         * The master switch for the two concurrency caps, the two spacings and the startup warmup
         * below it. The empty-server pause is a separate entry.
         */
        public ForgeConfigSpec.BooleanValue OFFLINE_THROTTLE_ENABLED;
        /**
         * The cap on force-loads for battles, expansions and rebellions, held between 1 and 64.
         */
        public ForgeConfigSpec.IntValue OFFLINE_MAX_CONCURRENT_ACTIONS;
        /**
         * The gap in ticks between starts of those actions, held between 0 and 12000.
         */
        public ForgeConfigSpec.IntValue OFFLINE_ACTION_SPACING_TICKS;
        /**
         * A cap for build force-loads, separate from the action cap, with the same 1 to 64 range.
         */
        public ForgeConfigSpec.IntValue OFFLINE_MAX_CONCURRENT_BUILDS;
        /**
         * The gap in ticks between offline build starts, held between 0 and 12000.
         */
        public ForgeConfigSpec.IntValue OFFLINE_BUILD_SPACING_TICKS;
        /**
         * The warmup length in ticks after server start, held between 0 and 12000.
         */
        public ForgeConfigSpec.IntValue OFFLINE_THROTTLE_STARTUP_TICKS;
        /**
         * A boolean that defaults to false, unlike the other switches in the offline section.
         */
        public ForgeConfigSpec.BooleanValue OFFLINE_REPAIR_ENABLED;

        // === Update notice ===============================================

        public ForgeConfigSpec.BooleanValue UPDATE_CHECK_ENABLED;
        /**
         * Typed as ConfigValue<String> because it is defined with plain define instead of
         * defineInRange. It therefore carries no range or format check beyond holding a string.
         */
        public ForgeConfigSpec.ConfigValue<String> UPDATE_CHECK_URL;
        /**
         * Held between 0 and 4, the span of vanilla operator permission levels.
         */
        public ForgeConfigSpec.IntValue UPDATE_NOTIFY_PERMISSION_LEVEL;
        /**
         * An interval in hours, held between 0 and 24 * 7.
         */
        public ForgeConfigSpec.IntValue UPDATE_CHECK_INTERVAL_HOURS;






        // ==========================================================
        // ✅ SLEEP
        // ==========================================================
        private void buildSleep(ForgeConfigSpec.Builder b) {
            // Opens the sleep section, and every define until the pop at the end of this method is
            // stored under it. The push and pop must stay paired, or the sections defined next
            // would nest inside sleep.
            b.push("sleep");

            // b.comment takes its lines as varargs and returns the builder, so the comment
            // attaches to whichever define follows it. The empty strings become blank comment
            // lines that separate paragraphs in the generated file.
            RESTLESS_NIGHTS_ENABLED = b.comment(
                            "Kill a villager or a recruit belonging to a village and you cannot sleep",
                            "for the rest of that day. The bed refuses you and says why.",
                            "",
                            "This is what makes a war cost something between the battles. Night is",
                            "when a player least wants to be outside - mobs on every road, and",
                            "phantoms once you have been awake long enough - so a campaign fought",
                            "without pause becomes genuinely punishing and PEACE becomes worth",
                            "making. Every village counts, including another player's: a villager is",
                            "a villager whoever owns the place.",
                            "",
                            "It applies in a declared war exactly as it does in peace. That is the",
                            "point rather than an oversight - if war suspended it, it would only ever",
                            "punish murder, and murder is not the thing that needs a cost.",
                            "",
                            "CREATIVE and SPECTATOR are exempt at both ends: the kill is not",
                            "remembered and the bed never refuses. Building and clearing a site are",
                            "not crimes of conscience.",
                            "Default: true",
                            "")
                    .define("restlessNightsEnabled", true);

            // defineInRange with a default of 1 and bounds of 1 and 30 makes both bounds
            // inclusive, so 30 is the heaviest legal setting. By the entry's own counting, a
            // setting of 3 after a kill covers the day of the kill and the two days after it.
            RESTLESS_NIGHTS_DAYS = b.comment(
                            "How many days of sleeplessness one kill costs, counting the day of the",
                            "kill itself. 1 = you lose that night only.",
                            "",
                            "Raising it makes a war much heavier: at 3, a week of fighting is a week",
                            "of phantoms. Note that the count is in DAYS and not in kills - a battle",
                            "in which you cut down thirty men costs exactly what one ambush does,",
                            "because it is remorse and not a tally.",
                            "Default: 1",
                            "")
                    .defineInRange("restlessNightsDays", 1, 1, 30);

            // A boolean with no range. The fraction, regen, food, eviction and timeout entries
            // that follow all refine this one switch.
            GARRISON_SLEEP_ENABLED = b.comment(
                            "A village's off-duty SOLDIERS sleep in its beds.",
                            "",
                            "This is a PERFORMANCE setting first. Nearly everything a loaded recruit",
                            "costs the server is his AI - sensing, goals, targeting, navigation - and",
                            "a sleeping one runs none of it, so a village that is not fighting stops",
                            "paying for an army that is not doing anything. On a busy world with",
                            "several hundred recruits loaded it is the single biggest saving this",
                            "addon can make.",
                            "",
                            "The rules: only while the village is NOT under attack (a wandering",
                            "zombie is not an attack), never more than garrisonSleepFraction of the",
                            "garrison, never an officer, never a worker, and never a man who is away",
                            "on a convoy, a column, a battle or an escort. One bed, one sleeper - so",
                            "a village sleeps as many men as it has beds and no more.",
                            "They are woken instantly by a blow, by a player talking to them, and by",
                            "the village being attacked.",
                            "Turn this off if you would rather every soldier stayed on his feet.",
                            "Default: true",
                            "")
                    .define("garrisonSleepEnabled", true);

            // The bounds 0.0 and 1.0 are inclusive, and the default 0.75 sits between them.
            GARRISON_SLEEP_FRACTION = b.comment(
                            "The largest share of a village's soldiers that may be asleep at once.",
                            "The rest are the watch. It is what keeps a village looking manned rather",
                            "than abandoned, and it is why a raid never arrives to find every",
                            "defender lying down.",
                            "0.75 = three men in four. 1.0 lets the whole garrison sleep, which is the",
                            "fastest and the least defensible. Default: 0.75",
                            "")
                    .defineInRange("garrisonSleepFraction", 0.75, 0.0, 1.0);

            // Five seconds is 100 ticks at the standard 20 ticks per second. At the default of 1.0
            // that is 12 health a minute, because 60 seconds divided by 5 gives 12 intervals. The
            // ceiling of 20.0 would be 240 health a minute.
            GARRISON_SLEEP_REGEN = b.comment(
                            "Health a sleeping soldier recovers every 5 seconds.",
                            "Resting is how a garrison heals between wars without a player doing",
                            "anything about it. 0 disables the healing and keeps the performance",
                            "saving. Default: 1.0",
                            "")
                    .defineInRange("garrisonSleepRegen", 1.0, 0.0, 20.0);

            // Defined right after the regen amount because it decides how that amount is paid for.
            // It is a plain boolean, so it has no partial setting.
            GARRISON_SLEEP_REGEN_COSTS_FOOD = b.comment(
                            "Sleeping healing is paid for out of the man's own rations, like every",
                            "other point of health in this mod.",
                            "⚠️ Leave this ON unless you know you want the other thing. The food",
                            "model exists because healing costs something - all three of the base",
                            "mod's free heals were removed for it - and a heal in bed that cost",
                            "nothing would immediately be the best one in the game: no food, no",
                            "withdrawal, no shieldman. With it on, a fed soldier who lies down",
                            "recovers and a starving one does not, which is also a reason to keep the",
                            "granary full.",
                            "Ignored for anything the food model does not govern (nobles, or the",
                            "model switched off) - those heal free either way.",
                            "Default: true",
                            "")
                    .define("garrisonSleepRegenCostsFood", true);

            // The last boolean in the section. Only the walk timeout follows it.
            GARRISON_SLEEP_EVICT_VILLAGERS = b.comment(
                            "A soldier with nowhere to sleep may turn a VILLAGER out of his bed.",
                            "He may never take another soldier's - a garrison that could would spend",
                            "every pass shuffling the same men between the same mattresses.",
                            "⚠️ The villager whose bed is taken keeps his claim on it (the mod does",
                            "not touch bed ownership, which is what villager housing and breeding hang",
                            "off), so he will stand about instead of finding another. Turn this off if",
                            "you would rather your villagers always got a night's sleep and your",
                            "soldiers only used spare beds.",
                            "Default: true",
                            "")
                    .define("garrisonSleepEvictVillagers", true);

            // The inclusive range of 100 to 24000 ticks is 5 seconds up to 20 minutes at 20 ticks
            // per second, and 24000 ticks is one full Minecraft day. The default of 600 ticks is
            // 30 seconds.
            GARRISON_SLEEP_WALK_TIMEOUT = b.comment(
                            "How long a soldier sent to a bed has to reach it, in ticks, before he",
                            "gives up and the bed goes to somebody else.",
                            "The give-up is not a nicety: a bed across a river, behind a door his",
                            "pathfinding will not open, or in a house that has since been demolished",
                            "would otherwise leave him walking towards it for the rest of the save,",
                            "holding a sleeping slot nobody else can use.",
                            "Default: 600 (30 s)",
                            "")
                    .defineInRange("garrisonSleepWalkTimeoutTicks", 600, 100, 24000);

            // Closes the sleep section, so the next build method starts defining from the root
            // again.
            b.pop();
        }

        // ==========================================================
        // ✅ UPDATE NOTICE
        // ==========================================================
        private void buildUpdate(ForgeConfigSpec.Builder b) {
            // Opens the update section, so its four keys become update.updateCheckEnabled,
            // update.updateCheckUrl and so on.
            b.push("update");

            // Defined first in the section, ahead of the address, permission level and interval
            // that it switches on or off as a group.
            UPDATE_CHECK_ENABLED = b.comment(
                    "UPDATE NOTICE: check once at server start whether a newer release of",
                    "this addon is out, and tell the server owner in game.",
                    "",
                    "A server owner has no reason to look at the mod's page every day, so an",
                    "addon that ships a crash fix can sit unnoticed for weeks. The check is a",
                    "single HTTPS GET of a small version file, done on a background thread",
                    "with a short timeout: it never blocks world load, and if it fails (no",
                    "internet, file moved, rate limit) it is silently forgotten -- the game",
                    "is never affected by the outcome.",
                    "",
                    "Nothing about the world or the players is sent; the request only asks",
                    "for the file. Turn this off to make the addon never touch the network.",
                    "Default: true",
                    ""
            ).define("updateCheckEnabled", true);

            // The default address is passed as the second argument of define. Only the type of a
            // stored value is checked here, so a malformed address in the file reaches the code
            // that reads it unchanged.
            UPDATE_CHECK_URL = b.comment(
                    "Where to read the version file from. This is the SAME file Forge's own",
                    "mod-list update indicator uses (the 'updateJSONURL' format), so one file",
                    "serves both.",
                    "",
                    "Point this at your own fork if you host your own builds. An empty",
                    "string disables the check just like updateCheckEnabled=false.",
                    ""
            ).define("updateCheckUrl",
                    "https://raw.githubusercontent.com/example-author/Village-Recruits/master/update.json");

            // The range 0 to 4 covers every vanilla operator level. A value of 1 or 3 is accepted
            // even though the comment describes only 0, 2 and 4.
            UPDATE_NOTIFY_PERMISSION_LEVEL = b.comment(
                    "WHO gets told, as a minimum permission level (the /op level):",
                    "  0 = every player who joins,",
                    "  2 = ops / server owner only (default),",
                    "  4 = server operator with full permissions only.",
                    "",
                    "Ordinary players cannot act on an update -- only whoever installs the",
                    "jar can -- so telling everyone is noise. In single player the host",
                    "always qualifies (they hold permission level 4 in their own world).",
                    ""
            ).defineInRange("updateNotifyPermissionLevel", 2, 0, 4);

            // 24 * 7 is a constant expression equal to 168, so the largest interval accepted is
            // one week. At the default of 6, a join 6 or more hours after the last check is the
            // earliest that could start another one.
            UPDATE_CHECK_INTERVAL_HOURS = b.comment(
                    "How stale a result may get before the next JOIN triggers a fresh check,",
                    "in hours. There is no timer: the check is re-run at most once per this",
                    "interval, and only when someone actually logs in, so an idle server",
                    "makes no requests at all.",
                    "",
                    "0 = check only once, at server start.",
                    "Default: 6",
                    ""
            ).defineInRange("updateCheckIntervalHours", 6, 0, 24 * 7);

            // Closes the update section; the next push starts again from the root.
            b.pop();
        }

        // ==========================================================
        // ✅ OFFLINE
        // ==========================================================
        private void buildOffline(ForgeConfigSpec.Builder b) {
            // Opens the offline section for the empty-server pause and the throttle entries that
            // follow it.
            b.push("offline");
            // === Empty-server idle ===

            PAUSE_WHEN_NO_PLAYERS_ONLINE = b.comment(
                    "EMPTY-SERVER IDLE: when NO player is online anywhere on the server,",
                    "freeze the whole village simulation — no growth, no building, no",
                    "economy, no diplomacy, no attacks, no expansions, no rebellions, no",
                    "offline force-loading. The server truly idles until someone logs in.",
                    "",
                    "With no player online there is nobody to witness or be affected by AI",
                    "village activity, yet the offline model keeps force-loading villages to",
                    "run battles/expansions/rebellions and abstract growth in the background,",
                    "burning CPU on a world nobody is in. This stops all of it and lets those",
                    "force-load holds expire, so an unattended server sits at near-zero load.",
                    "",
                    "Everything resumes automatically the moment a player joins; nothing is",
                    "lost, each manager just re-evaluates on its next cycle.",
                    "",
                    "Turn this off to keep AI villages living their lives on an empty server",
                    "(the old behavior). Default: true",
                    ""
            ).define("pauseWhenNoPlayersOnline", true);

            // The throttle switch comes right after the empty-server pause, which is a separate
            // boolean defined above it. The cap, spacing and warmup entries below all describe
            // this throttle.
            OFFLINE_THROTTLE_ENABLED = b.comment(
                    "PERFORMANCE ON BIG WORLDS: limit how many villages the AI may",
                    "force-load AT THE SAME TIME.",
                    "",
                    "Sleeping villages are nearly free: with no player nearby there are no",
                    "entities, no AI and no pathfinding, so a world with 100+ villages costs",
                    "almost nothing while they idle. The cost comes from ACTIONS: every",
                    "battle, expansion or rebellion force-loads a ~8-chunk entity-ticking",
                    "radius around a village center, with real entities, squad AI and",
                    "pathfinding. Each faction decides on its own, so nothing stopped 20 of",
                    "them from attacking within the same minute and keeping 40 villages",
                    "awake at once. The server does not lag from the NUMBER of villages, it",
                    "lags from how many are ACTIVE at once — this is the ceiling on that.",
                    "",
                    "Actions in villages that are already loaded (a player is standing",
                    "there) are never throttled: they force-load nothing, so they cost",
                    "nothing extra. Actions already in flight are never interrupted either",
                    "— only their START goes through the throttle.",
                    "",
                    "Turn this off to restore the old unlimited behavior. Default: true",
                    ""
            ).define("offlineThrottleEnabled", true);

            // The lower bound of 1 means the cap can never be set to zero, so it cannot block
            // these actions outright. It can only be tightened to one or loosened up to 64.
            OFFLINE_MAX_CONCURRENT_ACTIONS = b.comment(
                    "Maximum number of offline villages that may be force-loaded at once for",
                    "BATTLES, EXPANSIONS and REBELLIONS (the expensive actions: whole",
                    "villages loaded and fighting).",
                    "",
                    "This is the setting that actually caps the load. A spacing rule alone",
                    "does not: with a 5-minute battle window (offlineBattleLoadTicks) and one",
                    "attack every 30s you still pile up ~10 concurrent battles. When the cap",
                    "is full, further attacks/expansions/rebellions are simply skipped and",
                    "re-evaluated on their next cycle (nothing is lost or queued).",
                    "",
                    "Raise it if your server has CPU headroom and you want a busier world,",
                    "lower it if AI wars cause lag spikes. Default: 4",
                    ""
            ).defineInRange("offlineMaxConcurrentActions", 4, 1, 64);

            // 0 to 12000 ticks is no gap at all up to 10 minutes, and the default of 600 ticks is
            // 30 seconds. By the entry's own arithmetic, a 5-minute battle window is 6000 ticks.
            // Starting one battle every 600 ticks would then keep 6000 / 600 = 10 battles running
            // together, which is why the cap of 4 and not this spacing bounds the load.
            OFFLINE_ACTION_SPACING_TICKS = b.comment(
                    "Minimum delay (in ticks) between two offline BATTLE/EXPANSION/REBELLION",
                    "starts. Stops several of them from firing on the very same tick (a load",
                    "spike followed by silence) and spreads the chunk loading out instead.",
                    "",
                    "This smooths the load; offlineMaxConcurrentActions is what bounds it.",
                    "20 ticks = 1 second. Set to 0 to disable the spacing and rely on the cap",
                    "alone. Default: 600 (30 s)",
                    ""
            ).defineInRange("offlineActionSpacingTicks", 600, 0, 12000);

            // Given its own 1 to 64 range and a default of 8, twice the default of 4 for battles,
            // expansions and rebellions.
            OFFLINE_MAX_CONCURRENT_BUILDS = b.comment(
                    "Maximum number of offline villages that may be force-loaded at once for",
                    "BUILDING (instant structure placement in villages far from any player).",
                    "",
                    "Separate from offlineMaxConcurrentActions, and higher, because an",
                    "offline build only slams blocks into the world — no combat, no squad AI,",
                    "no pathfinding — so it costs far less than a battle. Sharing one budget",
                    "would starve construction across the whole map every time a war broke",
                    "out, and villages would visibly stop growing. Default: 8",
                    ""
            ).defineInRange("offlineMaxConcurrentBuilds", 8, 1, 64);

            // Uses the same 0 to 12000 range as the action spacing. Its default of 100 ticks, or 5
            // seconds, is one sixth of the 600-tick action default.
            OFFLINE_BUILD_SPACING_TICKS = b.comment(
                    "Minimum delay (in ticks) between two offline BUILD starts. Kept short:",
                    "building is cheap and every village does it, so a long gap here would",
                    "noticeably slow down how fast the world's villages grow.",
                    "20 ticks = 1 second. Set to 0 to disable. Default: 100 (5 s)",
                    ""
            ).defineInRange("offlineBuildSpacingTicks", 100, 0, 12000);

            // The default of 1200 ticks is 60 seconds at 20 ticks per second, and the ceiling of
            // 12000 ticks is 10 minutes. A value of 0 turns the warmup off.
            OFFLINE_THROTTLE_STARTUP_TICKS = b.comment(
                    "STARTUP WARMUP: for this many ticks after the server has started, block",
                    "the AI from STARTING new offline force-loads (battles, expansions,",
                    "rebellions, offline builds).",
                    "",
                    "When a world loads, chunk tickets persisted in the save are reinstalled",
                    "and a batch of village centers briefly ticks at once — a load spike that",
                    "settles after a few seconds as those villages go back offline. Without",
                    "this window the AI would pile fresh force-loaded battles/builds on top of",
                    "that spike the moment the first tick runs. This does NOT touch villages a",
                    "player is standing in (those are never throttled) nor actions already in",
                    "flight — only NEW offline starts wait until the world has settled.",
                    "",
                    "20 ticks = 1 second. Set to 0 to disable the warmup. Default: 1200 (60 s)",
                    ""
            ).defineInRange("offlineThrottleStartupTicks", 1200, 0, 12000);

            // The only entry in this section that defaults to false, so repair during force-loads
            // must be switched on deliberately.
            OFFLINE_REPAIR_ENABLED = b.comment(
                    "Let the hole-filling REPAIRMAN work in villages that are not really",
                    "online, i.e. villages that only tick because WE are force-loading them",
                    "for a battle/expansion.",
                    "",
                    "Off by default: repairing craters is pure cosmetics that nobody is",
                    "around to see, and doing it during a force-load window adds terrain",
                    "scanning and block placement on top of the battle that the window was",
                    "actually opened for. With this off, the repairman only runs when a real",
                    "player is within simulation distance. Default: false",
                    ""
            ).define("offlineRepairEnabled", false);
            // Closes the offline section. Without this pop, any section defined later on the same
            // builder would nest under offline.
            b.pop();
        }
    }
}
