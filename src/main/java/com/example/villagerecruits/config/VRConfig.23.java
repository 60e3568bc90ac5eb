/*
 * Declares the mod's common settings and registers them all with a Forge config builder under one
 * "claims" section. Each public field holds a typed handle returned by the builder. A handle only
 * gives a value once the finished spec has been built and a config file loaded against it. So
 * buildClaims must run on the builder before the spec is built, and no field may be read before
 * then, since each stays null until its define call returns. Every setting has a default, and
 * every numeric one also has an inclusive range that bounds what the file may hold.
 */
package com.example.villagerecruits.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Outer holder with no state of its own; every setting lives in the nested Common class.
 */
public class VRConfig {

    /**
     * Static nested class, so it can be created without a VRConfig instance. Its fields are
     * instance fields, so each Common object carries its own set of handles, filled in only by its
     * own buildClaims call.
     */
    public static class Common {
        /**
         * Stored in the file under the key fastUndefendedConquest, not under a name built from the
         * field, so searching the saved file for the field name will not find it.
         */
        public ForgeConfigSpec.BooleanValue FAST_CONQUEST_ENABLED;
        /**
         * The range defined below never goes under 1, so an undefended claim with no enemy
         * combatant inside can never meet this threshold.
         */
        public ForgeConfigSpec.IntValue FAST_CONQUEST_MIN_ATTACKERS;
        public ForgeConfigSpec.BooleanValue SIEGE_REQUIRE_GARRISON_CLEARED;
        public ForgeConfigSpec.BooleanValue SIEGE_STUCK_DEFENDER_RESCUE;
        public ForgeConfigSpec.BooleanValue SIEGE_HIGHLIGHT_LAST_DEFENDERS;
        /**
         * Only meaningful together with SIEGE_HIGHLIGHT_LAST_DEFENDERS: this is the garrison size
         * at which the glow starts, while that flag decides whether there is a glow at all.
         */
        public ForgeConfigSpec.IntValue SIEGE_HIGHLIGHT_BELOW;
        /**
         * Measured in game ticks. At 20 ticks per second the lower bound of 100 is 5 seconds and
         * the upper bound of 24000 is 20 minutes.
         */
        public ForgeConfigSpec.IntValue SIEGE_STUCK_DEFENDER_TIMEOUT;
        public ForgeConfigSpec.BooleanValue SIEGE_RECALL_STRAGGLERS;
        /**
         * A garrison-size threshold like SIEGE_HIGHLIGHT_BELOW but a separate entry, so the recall
         * and the glow can begin at different sizes.
         */
        public ForgeConfigSpec.IntValue SIEGE_RECALL_STRAGGLERS_BELOW;
        /**
         * The only floating-point setting in this class, so fractional block distances such as
         * 48.5 are valid; read it as a Double through get(), not as an int.
         */
        public ForgeConfigSpec.DoubleValue SIEGE_RECALL_STRAGGLER_DISTANCE;
        /**
         * Measured in ticks, from 0 up to 720000, which is 10 hours at 20 ticks per second; 0 is
         * the only value that disables the give-up.
         */
        public ForgeConfigSpec.IntValue SIEGE_UNLOADED_GARRISON_GIVEUP;
        public ForgeConfigSpec.BooleanValue SIEGE_STUCK_ATTACKER_RESCUE;
        /**
         * Uses the same bounds and default as SIEGE_STUCK_DEFENDER_TIMEOUT but is its own entry,
         * so the two sides of a siege can be tuned apart while starting equal.
         */
        public ForgeConfigSpec.IntValue SIEGE_STUCK_ATTACKER_TIMEOUT;
        public ForgeConfigSpec.BooleanValue PLAYER_FACTION_ORPHAN_TO_FAKE_OWNER;
        public ForgeConfigSpec.BooleanValue PLAYER_FACTION_SURVIVES_LAST_VILLAGE;
        /**
         * Its comment says it only concerns factions that PLAYER_FACTION_ORPHAN_TO_FAKE_OWNER has
         * already handed to a caretaker owner. With that flag off, no faction reaches the state
         * this one describes.
         */
        public ForgeConfigSpec.BooleanValue ORPHAN_FACTION_ACTS_AS_AI;
        public ForgeConfigSpec.BooleanValue VILLAGE_NAMES_ENABLED;
        public ForgeConfigSpec.BooleanValue VILLAGE_AREA_ANNOUNCE;
        public ForgeConfigSpec.BooleanValue AI_MEMBER_TRUST_ENABLED;
        /**
         * Measured in reputation points, 0 to 10000, and only consulted as described when
         * AI_MEMBER_TRUST_ENABLED is true.
         */
        public ForgeConfigSpec.IntValue AI_MEMBER_TRUST_MIN_REPUTATION;
        public ForgeConfigSpec.BooleanValue HEAL_FOREIGN_CENTERS;
        /**
         * Whole blocks, 0 to 320. The upper bound equals the 320-block founding spacing its
         * comment names, so two centres founded at that spacing never fall inside the radius.
         */
        public ForgeConfigSpec.IntValue SAME_VILLAGE_RADIUS;
        public ForgeConfigSpec.BooleanValue CENTER_BANNERS_FOLLOW_FACTION;
        public ForgeConfigSpec.BooleanValue LEADER_BANNER_ENABLED;
        public ForgeConfigSpec.BooleanValue PHANTOM_CENTER_HEAL;
        /**
         * Whole blocks, 0 to 8192. It is distinct from SAME_VILLAGE_RADIUS: this one spaces
         * villages away from player claims, that one merges centres of one faction.
         */
        public ForgeConfigSpec.IntValue PLAYER_CLAIM_VILLAGE_MIN_DISTANCE;
        public ForgeConfigSpec.BooleanValue CLAIM_TELEPORT_ENABLED;
        /**
         * Whole blocks, 0 to 128. At the maximum the area from which recruits are gathered spans
         * 256 blocks across, centred on the player.
         */
        public ForgeConfigSpec.IntValue CLAIM_TELEPORT_RECRUIT_RADIUS;
        public ForgeConfigSpec.BooleanValue TELEPORT_ESCORT_FOLLOWS;
        /**
         * Stored under the key evacuateOnLoginInConqueredVillage, which does not follow the field
         * name; that key is what appears in the saved file.
         */
        public ForgeConfigSpec.BooleanValue LOGIN_EVACUATION_ENABLED;
        /**
         * Read together with LOGIN_EVACUATION_MIN_VILLAGE_DISTANCE. A retreat ring has to clear
         * that minimum from every village, so the two values jointly decide whether any spot
         * qualifies.
         */
        public ForgeConfigSpec.IntValue LOGIN_EVACUATION_RETREAT_DISTANCE;
        public ForgeConfigSpec.IntValue LOGIN_EVACUATION_MIN_VILLAGE_DISTANCE;

        // Registers the settings of the "claims" section
        private void buildClaims(ForgeConfigSpec.Builder builder) {
            // push opens a nested path, so every key defined until the matching pop is stored as
            // claims.<key>. Push and pop must stay balanced, or later definitions on the same
            // builder would land inside this section.
            builder.push("claims");
            // comment(...) attaches its text to the next value defined, so it must stay directly
            // before its define call in each chain. defineInRange(key, default, min, max) returns
            // the IntValue stored in the field, and its bounds are inclusive. Worked example: with
            // the default of 200, a new village centre 150 blocks from a claimed chunk's edge
            // falls short, while one 250 blocks away clears it.
            PLAYER_CLAIM_VILLAGE_MIN_DISTANCE = builder
                .comment("Minimum horizontal distance in blocks from any player-claimed chunk edge\n"
                         + "to an addon village centre or a funded settlement site. Applies to NEW\n"
                         + "player claims, and to new natural/expansion villages near player claims.\n"
                         + "Existing claims are not moved or removed. Buying chunks for an existing\n"
                         + "claim retains the base Recruits validation rules.\n"
                         + "This is edge-to-CENTRE clearance, not distance between territory borders.\n"
                         + "Does not change village-to-village spacing, the 600-block AI aggression\n"
                         + "bonus threshold, or the 1,000-block player-claim scouting/attack range.\n"
                         + "0 disables this clearance only; claim overlap protection still applies.\n"
                         + "This new key defaults to 200 in existing worlds too. Once saved, future\n"
                         + "default changes do not replace your tuning. To reset this file to its\n"
                         + "defaults use /vrconfig reset politics confirm. Default: 200\n")
                .defineInRange("playerClaimVillageMinDistance", 200, 0, 8192);
            // Worked example with the default of 64: two centres of one faction 60 blocks apart
            // count as one village, while two 70 blocks apart stay separate. A different faction's
            // centre at any distance is not affected, because the rule compares only centres of
            // the same faction.
            SAME_VILLAGE_RADIUS = builder
                .comment("How close two registered centres of the SAME faction have to be before\n"
                         + "they are treated as one village, in blocks.\n"
                         + "\n"
                         + "Villages are meant to be founded at least 320 blocks apart, and almost\n"
                         + "everything is keyed by centre on that assumption: one merchant, one NPC\n"
                         + "group (so one elected leader), one commander roster, one builder. A\n"
                         + "second centre registered a few blocks inside the first one's streets is\n"
                         + "therefore not seen as a misplaced centre - it is seen as TWO OF\n"
                         + "EVERYTHING standing in the same village square, which is how it gets\n"
                         + "noticed.\n"
                         + "\n"
                         + "Within this radius one centre speaks for the village and the others\n"
                         + "field no merchant, group or officers of their own. Nothing is deleted:\n"
                         + "production sites and roads already keyed to the extra centre keep\n"
                         + "working, so an existing world tidies itself up without losing anything.\n"
                         + "\n"
                         + "64 matches the distance at which a village's NPC group is already\n"
                         + "looked up elsewhere in the mod, so the same question has one answer.\n"
                         + "Set to 0 to switch the rule off and go back to one of everything per\n"
                         + "registered centre. Default: 64\n")
                .defineInRange("sameVillageRadius", 64, 0, 320);
            // define(key, default) with a boolean default yields a BooleanValue with no range; the
            // file entry accepts only true or false.
            CENTER_BANNERS_FOLLOW_FACTION = builder
                .comment("Banners inside the village's centre tower fly the owning faction's\n"
                         + "banner — the same one shown on the map and in the diplomacy screen —\n"
                         + "instead of the plain ones baked into the tower's structure file.\n"
                         + "Applied when the village is founded and again whenever the centre\n"
                         + "changes hands (conquest, rebellion, a capital lost and split up), so\n"
                         + "a captured village stops flying the loser's colours.\n"
                         + "Only banners INSIDE the tower's own measured footprint are repainted:\n"
                         + "decorative banners a player put up in the square or on the houses are\n"
                         + "never touched. Default: true\n")
                .define("centerBannersFollowFaction", true);
            // A single entry that gates the server's leader signal, and through it what clients
            // draw. Clients render nothing for a leader once the signal stops being sent.
            LEADER_BANNER_ENABLED = builder
                .comment("The elected village leader carries his faction's banner on his back,\n"
                         + "raised above his shoulders so it stays visible when you look at him\n"
                         + "face-on — the same banner shown on the map and in the diplomacy screen.\n"
                         + "Purely cosmetic and client-rendered: the server only tells nearby\n"
                         + "clients WHICH recruit is a leader; turning this off stops that signal\n"
                         + "so no banner is drawn. Only the one elected leader per village carries\n"
                         + "it (road commanders and ordinary soldiers do not). Default: true\n")
                .define("leaderBannerEnabled", true);
            // Only the on/off switch can be configured. The 24-block table search and the
            // loaded-chunk condition in its comment have no entries of their own in this section.
            PHANTOM_CENTER_HEAL = builder
                .comment("Repair worlds where claiming land created villages.\n"
                         + "Until now every claim a faction owned was read as one of its\n"
                         + "villages. That is true for AI villages (the mod makes one claim per\n"
                         + "village) but not for a PLAYER faction, whose claims are all drawn by\n"
                         + "hand: every extra chunk claimed around the capital turned into a\n"
                         + "village centre of its own, with a garrison, a builder, a merchant and\n"
                         + "a square on the map. New ones can no longer appear; this cleans up the\n"
                         + "ones already saved.\n"
                         + "A registered centre is dropped only when its chunk is LOADED (so the\n"
                         + "check can actually look) and nothing physical is there: no city plan,\n"
                         + "no measured centre tower and no recruit table within 24 blocks. A\n"
                         + "village founded by hand always has the table, so it is never touched.\n"
                         + "Only the bookkeeping is removed - the centre leaves the faction record\n"
                         + "and the map and its NPC group is dissolved (the soldiers live on and\n"
                         + "join the nearest village). NO block is broken and NO claim is deleted:\n"
                         + "the claim came first, the player drew it, and deleting a claim is what\n"
                         + "demolishes a village. The land stays claimed exactly as it was.\n"
                         + "Default: true\n")
                .define("phantomCenterHeal", true);
            // This flag and fastConquestMinAttackers, defined next, decide together when an empty
            // claim falls. Example: with the defaults true and 1, a single enemy recruit standing
            // in an undefended claim is enough to capture it.
            FAST_CONQUEST_ENABLED = builder
                .comment("Instantly conquer an enemy claim that has NO defenders left.\n"
                         + "The base Recruits mod requires ~10 attackers and a long siege to\n"
                         + "take a claim. With this enabled, a claim with no defending recruits\n"
                         + "or players inside is captured almost immediately as soon as at\n"
                         + "least 'minAttackers' enemy combatants (recruits OR real players of\n"
                         + "an enemy faction) stand inside it. Defended claims are unaffected\n"
                         + "and still use the normal base-mod siege. Default: true\n")
                .define("fastUndefendedConquest", true);
            // Range 1 to 100. Example: a value of 3 needs three enemy combatants inside, in any
            // mix of recruits and players, while two are not enough.
            FAST_CONQUEST_MIN_ATTACKERS = builder
                .comment("How many enemy combatants (recruits or real players) must be inside\n"
                         + "an undefended claim to instantly capture it. Default: 1\n")
                .defineInRange("fastConquestMinAttackers", 1, 1, 100);
            // The stuck-defender rescue, the last-defender glow, the straggler recall and the
            // unloaded-garrison give-up are all described in their comments as remedies for a
            // timer this rule holds still. Their meaning depends on this flag being on.
            SIEGE_REQUIRE_GARRISON_CLEARED = builder
                .comment("While a claim is under the base-mod SIEGE, do NOT let its capture\n"
                         + "timer advance as long as the defending village's NPC group still has\n"
                         + "a real recruit present (alive, loaded, not marched off to attack).\n"
                         + "The base mod only counts defenders physically inside the claim chunk,\n"
                         + "so a village whose garrison was patrolling just outside could still\n"
                         + "fall on the timer; this blocks the timer until the garrison is\n"
                         + "actually cleared. Default: true\n"
                         + "Note: this only applies to claims that ARE a village (a village\n"
                         + "center sits in the claim's center chunk). A claim a player made\n"
                         + "around their own base has no village center and no garrison, so\n"
                         + "its siege timer always advances, defenders inside or not.\n")
                .define("siegeRequireGarrisonCleared", true);
            // Paired with SIEGE_STUCK_DEFENDER_TIMEOUT further down, which sets how long a
            // defender may go without a hit before this rescue moves it.
            SIEGE_STUCK_DEFENDER_RESCUE = builder
                .comment("During a siege, teleport a defending recruit that the attackers can\n"
                         + "NEITHER reach NOR hurt straight to the nearest attacker, so it has\n"
                         + "to fight. A defender sealed in blocks, dropped down a cave or walled\n"
                         + "in still counts as garrison, which freezes the capture timer (see\n"
                         + "'siegeRequireGarrisonCleared') forever: the village could never be\n"
                         + "taken. Being \"in the fight\" is measured by HITS, not by line of\n"
                         + "sight, pathing or targeting: a defender that took damage from a\n"
                         + "besieger, or dealt damage to one (ranged and blocked hits count),\n"
                         + "is never touched. Default: true\n")
                .define("siegeStuckDefenderRescue", true);

            // The glow is driven by two entries: this switch and SIEGE_HIGHLIGHT_BELOW, defined
            // next, which sets how few defenders must remain.
            SIEGE_HIGHLIGHT_LAST_DEFENDERS = builder
                .comment("The last defenders of a besieged village glow, so an assault can find\n"
                         + "them.\n"
                         + "\n"
                         + "The end of a siege is the part that stalls: once the garrison is down to\n"
                         + "a handful, the survivors are exactly the ones nobody can find - in a\n"
                         + "cellar, on a roof, wedged behind a haystack at the far end of the claim -\n"
                         + "and the assault stands around while the timer runs. The stuck-defender\n"
                         + "teleport below handles a defender who can neither reach nor be reached;\n"
                         + "this handles one who is perfectly reachable and simply has not been\n"
                         + "spotted. Default: true\n")
                .define("siegeHighlightLastDefenders", true);
            // Read as "this many or fewer". With the default of 5, a garrison of 6 shows no glow,
            // while a garrison of 5 lights up all five of them.
            SIEGE_HIGHLIGHT_BELOW = builder
                .comment("Glow only once this many defenders or fewer are left, so it marks the\n"
                         + "STRAGGLERS instead of lighting up a whole garrison and turning every\n"
                         + "siege into a wallhack. Attackers are never marked - the defender is the\n"
                         + "one who is hard to find. Default: 5\n")
                .defineInRange("siegeHighlightBelow", 5, 0, 64);

            // Ticks, 100 to 24000. The floor of 100 matches the once-per-100-ticks check its
            // comment describes, so no shorter timeout is accepted. Example: 250 would only take
            // effect at the 300-tick check, which is 15 seconds.
            SIEGE_STUCK_DEFENDER_TIMEOUT = builder
                .comment("How long (ticks) a defender must go without dealing OR taking a hit\n"
                         + "from a besieger, while attackers are inside its claim, before it is\n"
                         + "teleported to them.\n"
                         + "Checked once per base-mod siege tick (every 100 ticks), so values\n"
                         + "are rounded up to a multiple of 100. Default: 600 (30s)\n")
                .defineInRange("siegeStuckDefenderTimeoutTicks", 600, 100, 24000);

            // Its threshold and its distance are the two entries defined next; all three work
            // together, and the recall needs this flag on.
            SIEGE_RECALL_STRAGGLERS = builder
                .comment("Once a besieged village is down to its last defenders, keep pulling the\n"
                         + "STRAGGLERS back to the centre for as long as the siege lasts.\n"
                         + "The garrison is already recalled once, when the siege STARTS - but that\n"
                         + "describes one instant and says nothing about the minutes that follow. In\n"
                         + "those minutes a defender walks back out on patrol, chases an enemy and\n"
                         + "loses it, gets teleported away by an anti-stuck rescue, or was simply not\n"
                         + "LOADED when the siege began (the start recall skips those and never comes\n"
                         + "back). What is left is the tail of every siege: two or three men at the\n"
                         + "edges of the claim, the besiegers walking in circles, and the capture\n"
                         + "timer frozen by defenders nobody can find.\n"
                         + "A defender that has dealt or taken a hit recently is never moved - it is\n"
                         + "already in the fight, which is what the recall is for. Default: true\n")
                .define("siegeRecallStragglers", true);
            // Same 0 to 64 range and default of 5 as siegeHighlightBelow. With both left at 5, the
            // glow and the recall start at the same garrison size.
            SIEGE_RECALL_STRAGGLERS_BELOW = builder
                .comment("Only recall stragglers once this many defenders or fewer are left. At\n"
                         + "full strength the stragglers are not the problem yet, and dragging the\n"
                         + "whole garrison to the centre every pass would dismantle a working defence\n"
                         + "- patrols, commander formations, archers on their positions - to fix\n"
                         + "something that is not happening. Default: 5\n")
                .defineInRange("siegeRecallStragglersBelow", 5, 0, 64);
            // The D suffixes keep the default and the bounds as doubles, so the double overload is
            // chosen and a DoubleValue is returned. Example with the default of 48: a defender 50
            // blocks from the centre counts as a straggler, while one 40 blocks away does not.
            SIEGE_RECALL_STRAGGLER_DISTANCE = builder
                .comment("How far (blocks) from the village centre a defender must be to count as\n"
                         + "a straggler worth recalling. Default: 48\n")
                .defineInRange("siegeRecallStragglerDistance", 48.0D, 8.0D, 256.0D);

            // Worked numbers: the default 2400 ticks is 2 minutes, and the cap of 720000 is 10
            // hours at 20 ticks per second. Any positive value is a duration of all-unloaded time
            // that must pass before the timer runs.
            SIEGE_UNLOADED_GARRISON_GIVEUP = builder
                .comment("How long (ticks) a siege may be frozen by a garrison whose every\n"
                         + "remaining member is UNLOADED before the capture timer is allowed to run\n"
                         + "anyway. 0 disables the give-up (the old behaviour: an unloaded member\n"
                         + "freezes a siege for ever).\n"
                         + "'siegeRequireGarrisonCleared' counts members that are merely unloaded, on\n"
                         + "the deliberate rule that unloaded is not dead. That rule is right, but it\n"
                         + "has no exit: a member whose chunk never comes back - it wandered past the\n"
                         + "besiegers' force-load bubble, or its record outlived a body nothing can\n"
                         + "resolve - cannot be found by the attackers, cannot be lit up by the\n"
                         + "last-defender glow, and cannot be teleported in by the stuck-defender\n"
                         + "rescue, because all three need an entity that exists. The village then\n"
                         + "becomes untakeable and the war never ends.\n"
                         + "The clock only runs while NOT ONE member is loaded, and resets the moment\n"
                         + "any of them turns up, so a normal siege - where the assault force-loads\n"
                         + "the village and the garrison is right there - never comes near it.\n"
                         + "Default: 2400 (2 minutes)\n")
                .defineInRange("siegeUnloadedGarrisonGiveupTicks", 2400, 0, 720000);

            // Paired with siegeStuckAttackerTimeoutTicks, defined next, which sets how long an
            // attacker may go without a hit before it is moved.
            SIEGE_STUCK_ATTACKER_RESCUE = builder
                .comment("The same rescue for the OTHER side: during a siege, teleport an\n"
                         + "attacking village recruit that has neither hit nor been hit by the\n"
                         + "defending side straight to the nearest defender, so it has to fight.\n"
                         + "An attacker walled out, dropped in a hole or stranded on a roof never\n"
                         + "clears the garrison and never dies: the assault never resolves, and\n"
                         + "while its troops stand on the claim the wartime peace lock keeps the\n"
                         + "two factions at war (see WartimePeaceLock). If no defending recruit\n"
                         + "is left loaded, it is sent to a PLAYER of the defending faction\n"
                         + "inside the claim instead - at that point he is the last defender.\n"
                         + "Only recruits deployed by a village assault are moved; recruits hired\n"
                         + "by a player are left to their owner's orders. Default: true\n")
                .define("siegeStuckAttackerRescue", true);
            // Independent of the defender timeout but with the same bounds. Example: 1200 ticks
            // gives an attacker 60 seconds without a hit before it is teleported.
            SIEGE_STUCK_ATTACKER_TIMEOUT = builder
                .comment("How long (ticks) an attacker inside the besieged claim must go\n"
                         + "without dealing OR taking a hit from the defending side before it is\n"
                         + "teleported onto it.\n"
                         + "Checked once per base-mod siege tick (every 100 ticks), so values\n"
                         + "are rounded up to a multiple of 100. Default: 600 (30s)\n")
                .defineInRange("siegeStuckAttackerTimeoutTicks", 600, 100, 24000);

            // Covers a faction that loses its leader. siegeStuck* settings don't touch it;
            // playerFactionSurvivesLastVillage, defined next, covers the opposite case of a
            // faction that keeps its leader but loses its land.
            PLAYER_FACTION_ORPHAN_TO_FAKE_OWNER = builder
                .comment("When a PLAYER faction's LEADER leaves the team, the base Recruits\n"
                         + "mod always disbands the whole faction (deletes the team, its\n"
                         + "claims, and its RecruitsFaction record) even if the faction still\n"
                         + "owns conquered villages. When enabled, if the faction owns at\n"
                         + "least one village (claim) at that moment, it is NOT disbanded:\n"
                         + "ownership instead passes to a fake/AI owner (like an\n"
                         + "auto-generated village faction) and the faction keeps existing\n"
                         + "with its claims, recruits and remaining members intact. Factions\n"
                         + "with no villages are still disbanded as before. Default: true\n")
                .define("playerFactionOrphanToFakeOwner", true);

            // Unlike the other entries here, part of the behaviour it describes, the removal
            // ladder, has no switch. Only the choice between exile and dissolution is
            // configurable.
            PLAYER_FACTION_SURVIVES_LAST_VILLAGE = builder
                .comment("The mirror case of playerFactionOrphanToFakeOwner: a PLAYER faction\n"
                         + "keeps its LEADER but loses its LAST village. When enabled the faction\n"
                         + "is NOT disbanded - it goes into EXILE. Name, banner, leader, every\n"
                         + "member, the surviving soldiers, the treasury and the research all stay;\n"
                         + "only the territory is gone, and it holds no land until it takes a\n"
                         + "village back or founds a new one. A faction is a team, a roster and an\n"
                         + "army in the field, none of which is territory.\n"
                         + "When disabled, a player faction that loses its last village is\n"
                         + "dissolved instead.\n"
                         + "Either way the LADDER below it still applies and cannot be turned off:\n"
                         + "a faction with nobody left to keep it for is removed, and if the\n"
                         + "removal does not take, its remaining members are made FACTIONLESS by\n"
                         + "hand. A player stranded on a team whose faction no longer exists cannot\n"
                         + "leave it, cannot be recruited by anyone else, and fails every faction\n"
                         + "check he passes through - so that outcome is never allowed to stand.\n"
                         + "Default: true\n")
                .define("playerFactionSurvivesLastVillage", true);

            // Only matters for a faction already handed over by playerFactionOrphanToFakeOwner.
            // With that flag off, no faction reaches the caretaker state this setting describes.
            ORPHAN_FACTION_ACTS_AS_AI = builder
                .comment("Once a rescued player faction has passed to the fake/AI caretaker\n"
                         + "owner (see playerFactionOrphanToFakeOwner) because its LAST player\n"
                         + "left, treat it as a full AI village faction: it then builds itself,\n"
                         + "auto-expands, auto-attacks / declares wars, has its secondary\n"
                         + "villages rebel, and takes part in AI diplomacy, trade and\n"
                         + "conscription — exactly like a naturally-founded village_ faction.\n"
                         + "When disabled, such a caretaker faction stays passive: it still\n"
                         + "exists, defends and is a valid target, but never takes offensive\n"
                         + "initiative and its builders wait for a (non-existent) leader's\n"
                         + "consent. Default: true\n")
                .define("orphanFactionActsAsAi", true);

            // A center is dropped only when its claim can be read and names a different existing
            // faction. An unreadable claim leaves the record as it is, so turning this on never
            // acts on an unloaded village.
            HEAL_FOREIGN_CENTERS = builder
                .comment("Repair faction records that still list a village they no longer own.\n"
                         + "Older versions removed a conquered village from the LOSER's record with\n"
                         + "an exact position match, which failed whenever the two copies of the\n"
                         + "center disagreed on Y — so the previous owner kept the village in its\n"
                         + "record forever. That stale entry makes the OLD owner keep building (and\n"
                         + "spawning a builder) inside a village that now belongs to someone else:\n"
                         + "for a player-owned village the construction then ignores the leader's\n"
                         + "build consent entirely, because the consent is asked of the right\n"
                         + "faction while a different record is the one building.\n"
                         + "Conquest itself was fixed, but records already saved in an existing\n"
                         + "world are not — hence this heal, which only affects worlds created\n"
                         + "before the fix. A center is dropped only when the village's CLAIM names\n"
                         + "a DIFFERENT, existing faction; an unloaded village (no claim readable)\n"
                         + "is never touched. Default: true\n")
                .define("healForeignCenters", true);

            // Only a switch: the set of names and how a name is derived from chunk coordinates
            // cannot be configured here. The faction ID, and so every check on its prefix, stays
            // the same whichever value is chosen.
            VILLAGE_NAMES_ENABLED = builder
                .comment("AI villages get a NAME instead of a coordinate: Ashbrook, Ravenhollow,\n"
                         + "Stonewatch rather than village_128_65_-320.\n"
                         + "The faction ID is unchanged - half this mod gates on that prefix, and\n"
                         + "the id doubles as the scoreboard team name. What changes is the DISPLAY\n"
                         + "name, which is what you actually read on the map, in diplomacy messages\n"
                         + "and in conquest announcements, and where one string of numbers is\n"
                         + "indistinguishable from the next. Same mechanism the boss archetypes\n"
                         + "already use for their proper names.\n"
                         + "The name is DERIVED from the village's chunk coordinates, so the same\n"
                         + "village is always called the same thing, nothing has to be persisted or\n"
                         + "migrated, and villages founded before this feature are named on load.\n"
                         + "Turning it off leaves new villages named by id; villages already named\n"
                         + "keep their names, since the name lives on the scoreboard team.\n"
                         + "Default: true\n")
                .define("villageNamesEnabled", true);

            // Depends on villageNamesEnabled for something to show; with names off, its comment
            // implies the announcement would only carry an id.
            VILLAGE_AREA_ANNOUNCE = builder
                .comment("Crossing into a village's claim shows its NAME on the action bar,\n"
                         + "coloured by your relation with it (green your own, aqua an ally, red at\n"
                         + "war, yellow neutral).\n"
                         + "Naming villages is only half the point of naming them: a name nobody is\n"
                         + "ever told is still a coordinate. This is what makes the names mean\n"
                         + "something on the ground instead of only on the map.\n"
                         + "Fires on the CHANGE, never on the state, so standing still inside a\n"
                         + "village does not repeat it; leaving is silent. Default: true\n")
                .define("villageAreaAnnounce", true);

            // Works with aiMemberTrustMinReputation, defined next. This flag decides whether
            // standing grants building at all, and that entry sets how much standing is needed.
            AI_MEMBER_TRUST_ENABLED = builder
                .comment("A member of an AI faction may BUILD in its villages once he has earned\n"
                         + "that faction's regard (see aiMemberTrustMinReputation).\n"
                         + "Breaking and placing blocks is granted per-player by the faction LEADER\n"
                         + "from his menu - but an AI faction has no human leader, so in an AI\n"
                         + "village no member could EVER be granted it: the door was shut and\n"
                         + "nobody existed who could open it. Standing opens it.\n"
                         + "This used to be a plain 5-minute clock, which meant joining a faction\n"
                         + "and walking off to chop wood was enough: you came back to a village\n"
                         + "with no protection left, which reads as the protection breaking. Time\n"
                         + "proves nothing. Reputation is already the record of what you have done\n"
                         + "FOR that faction (contracts finished) and TO it (its dead), so it is\n"
                         + "the one measure a faction with nobody at the helm can use.\n"
                         + "This covers BLOCKS ONLY. An AI village's chests are never opened by\n"
                         + "standing, however high: its storage is the faction's wealth and the\n"
                         + "MERCHANT is the intended way to move resources in or out. Breaking a\n"
                         + "container is refused for the same reason, so building rights are not a\n"
                         + "way to empty a chest without opening it.\n"
                         + "PLAYER factions are untouched - their leader is right there, and\n"
                         + "granting permissions automatically would override the decision that\n"
                         + "menu exists to make. Default: true\n")
                .define("aiMemberTrustEnabled", true);
            // Worked example with the default of 20: a member at reputation 19, still Neutral,
            // cannot build, while one at 20 can. Any value above the highest standing a member
            // ever reaches leaves building closed to every member.
            AI_MEMBER_TRUST_MIN_REPUTATION = builder
                .comment("Standing a member must have with an AI faction before it lets him build\n"
                         + "in its villages. The bands are Neutral 0..19, Trusted 20..49,\n"
                         + "Honoured 50..79, Champion 80+, so the default is the first band in\n"
                         + "which a village genuinely thinks well of you.\n"
                         + "Standing is earned by finishing that faction's contracts, which are\n"
                         + "offered to players who belong to NO faction - so the intended path is\n"
                         + "to work for a village as a free agent first and enlist afterwards.\n"
                         + "0 trusts every member the moment he joins (the old behaviour, minus\n"
                         + "the wait). Default: 20\n")
                .defineInRange("aiMemberTrustMinReputation", 20, 0, 10000);

            // Works with claimTeleportRecruitRadius, defined next, which sets how many recruits
            // come along on each teleport.
            CLAIM_TELEPORT_ENABLED = builder
                .comment("Let any faction member right-click one of their own villages on the world\n"
                         + "map (interactive mode) and pick \"Teleport\" to warp themselves — and their\n"
                         + "nearby owned recruits — to that village center, without needing creative\n"
                         + "mode or admin rights. Default: true\n")
                .define("claimTeleportEnabled", true);
            // Range 0 to 128 blocks, with a default of 32. Example: a recruit standing 30 blocks
            // from the player is taken along, while one standing 40 blocks away is left behind.
            CLAIM_TELEPORT_RECRUIT_RADIUS = builder
                .comment("Radius (in blocks) around a teleporting player within which their owned\n"
                         + "recruits are teleported along with them. Default: 32\n")
                .defineInRange("claimTeleportRecruitRadius", 32, 0, 128);

            // Applies to recruits carried by the teleports its comment lists. claimTeleportEnabled
            // and claimTeleportRecruitRadius decide whether a map teleport happens and who comes
            // along; this decides their order on arrival.
            TELEPORT_ESCORT_FOLLOWS = builder
                .comment("Recruits carried along by one of YOUR teleports (travel to your own\n"
                         + "village, answer a defence call, join an assault) are set to FOLLOW you on\n"
                         + "arrival.\n"
                         + "\n"
                         + "Without this they keep whatever order they had before the jump, which is\n"
                         + "almost never what you want at the other end: a recruit that was holding a\n"
                         + "position walks back towards the spot it was holding - hundreds of blocks\n"
                         + "away, in another village - so the escort you brought with you scatters\n"
                         + "the moment it lands. Following is also what the escort was already doing\n"
                         + "in practice, since it was standing next to you when you left.\n"
                         + "\n"
                         + "Recruits that were already following you are unaffected, and the rally\n"
                         + "button has its own rules (it deliberately preserves standing orders).\n"
                         + "Default: true\n")
                .define("teleportEscortFollows", true);

            // The field name and the stored key differ: the file holds this as
            // evacuateOnLoginInConqueredVillage. The two entries defined next only matter when
            // this flag is on.
            LOGIN_EVACUATION_ENABLED = builder
                .comment("Move a player who logs back in inside a village that was CONQUERED\n"
                         + "while they were offline. Logging out in your own village and finding\n"
                         + "it in enemy hands at login used to drop you in the middle of the new\n"
                         + "garrison, unarmed (your own recruits fought and died offline), and\n"
                         + "you were killed before you could react. The player is sent to the\n"
                         + "nearest village of their own faction, else the nearest ALLIED\n"
                         + "village, else open ground away from the lost village, and is told in\n"
                         + "chat why they moved.\n"
                         + "Only fires when the claim CHANGED OWNER while the player was away\n"
                         + "and the new owner is at war with them. Logging out inside an enemy\n"
                         + "village on purpose (an ambush at login) is a real tactic and is left\n"
                         + "alone: nothing changed there while you were gone. Creative and\n"
                         + "spectator players are never moved. Default: true\n")
                .define("evacuateOnLoginInConqueredVillage", true);
            // Range 64 to 4000 blocks, default 300. This sets the first ring searched, and larger
            // rings are only tried when it yields no usable spot.
            LOGIN_EVACUATION_RETREAT_DISTANCE = builder
                .comment("When the evacuated player has NO village of their own and no allied\n"
                         + "village left, how far (in blocks) from the lost village to look for\n"
                         + "open ground. Rings further out are tried if the first is unusable.\n"
                         + "The spot is always on the surface under open sky, never in a cave and\n"
                         + "never in water or lava. Default: 300\n")
                .defineInRange("loginEvacuationRetreatDistance", 300, 64, 4000);
            // Worked example: if villages stand 320 blocks apart, the midpoint between two of them
            // is 160 blocks from each, so a minimum of 160 still admits it while 200 rules it out.
            LOGIN_EVACUATION_MIN_VILLAGE_DISTANCE = builder
                .comment("Minimum distance (in blocks) an evacuation retreat spot must keep\n"
                         + "from EVERY other village/claim in the world, so a player fleeing one\n"
                         + "village is not dropped on the doorstep of the next one. Raising this\n"
                         + "above the spacing between your villages can leave no valid spot, in\n"
                         + "which case the player is simply not moved. Default: 160\n")
                .defineInRange("loginEvacuationMinVillageDistance", 160, 0, 2000);

            // Closes the claims path opened by push; anything defined on this builder afterwards
            // sits back at the level it was at before this method ran.
            builder.pop();
        }
    }

}
