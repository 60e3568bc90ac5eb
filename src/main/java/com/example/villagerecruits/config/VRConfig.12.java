/*
 * Declares the Forge common-config schema for village warfare: a nested holder keeps one public
 * value handle per setting, and one builder routine fills every handle by defining keys with their
 * bounds, defaults and help text. The handles are null until that routine has run against a
 * ForgeConfigSpec.Builder, so the spec must be built and its file loaded before any value is read
 * through get(). The settings cover attack timing and odds, home reserves, party sizing,
 * reinforcements, player invites, deploy exclusions and offline chunk loading, and each key's
 * user-facing explanation is written into the generated TOML as its comment.
 */
package com.example.villagerecruits.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Outer container only; every setting lives in the nested Common holder.
 */
public class VRConfig {

    /**
     * The fields are public and non-final and are assigned inside buildAttack rather than at
     * declaration, so each one stays null until that routine has run on a builder.
     */
    public static class Common {

        // Attack
        public ForgeConfigSpec.BooleanValue ATTACK_ENABLED;
        /**
         * Bound to attack.targetLockTicks, bounded 0 to 1728000; at 20 ticks per second the
         * ceiling is 86400 s, one full day.
         */
        public ForgeConfigSpec.IntValue ATTACK_TARGET_LOCK_TICKS;
        /**
         * Bound to attack.baseCooldownTicks; the lower bound of 200 ticks means the configured
         * base can never be shorter than 10 s.
         */
        public ForgeConfigSpec.IntValue ATTACK_BASE_COOLDOWN;
        public ForgeConfigSpec.IntValue ATTACK_RADIUS;
        /**
         * A share of combined strength, not a plain ratio: attacker 11 against defender 9 gives 11
         * / (11 + 9) = 0.55, just enough at the default.
         */
        public ForgeConfigSpec.DoubleValue ATTACK_MIN_STRENGTH_RATIO;
        /**
         * An absolute head count, read together with ATTACK_MIN_GARRISON_FRACTION; neither setting
         * alone fixes the reserve.
         */
        public ForgeConfigSpec.IntValue ATTACK_MIN_GARRISON;
        /**
         * Following the rule in its help text, a village with 20 deployable troops keeps min(10,
         * 0.4 × 20) = 8 at home; with a fraction of 1.0 it keeps min(10, 20) = 10, so the flat
         * count always wins.
         */
        public ForgeConfigSpec.DoubleValue ATTACK_MIN_GARRISON_FRACTION;
        public ForgeConfigSpec.BooleanValue ATTACK_EQUIP_ON_DEPLOY;
        /**
         * The attack-side invite settings: this switch, the delay before the teleport, and the
         * radius of recruits brought along.
         */
        public ForgeConfigSpec.BooleanValue ATTACK_PLAYER_JOIN_ENABLED;
        public ForgeConfigSpec.IntValue ATTACK_JOIN_DELAY_TICKS;
        public ForgeConfigSpec.IntValue ATTACK_JOIN_RECRUIT_RADIUS;
        // Defense player-join invite
        public ForgeConfigSpec.BooleanValue DEFENSE_PLAYER_JOIN_ENABLED;
        public ForgeConfigSpec.IntValue DEFENSE_JOIN_WINDOW_TICKS;
        public ForgeConfigSpec.IntValue DEFENSE_JOIN_RECRUIT_RADIUS;
        /**
         * Three independent exclusion switches, one per unit kind; the help text ties each to both
         * party picking and the count of sendable soldiers.
         */
        public ForgeConfigSpec.BooleanValue DEPLOY_EXCLUDE_COMMANDERS;
        public ForgeConfigSpec.BooleanValue DEPLOY_EXCLUDE_NOMADS;
        public ForgeConfigSpec.BooleanValue DEPLOY_EXCLUDE_HORSEMEN;
        /**
         * Reinforcement settings: a switch, a reach, an odds gate, and the share each contributing
         * village sends.
         */
        public ForgeConfigSpec.BooleanValue ATTACK_REINFORCE_ENABLED;
        public ForgeConfigSpec.IntValue ATTACK_REINFORCE_RADIUS;
        public ForgeConfigSpec.DoubleValue ATTACK_REINFORCE_ODDS_THRESHOLD;
        public ForgeConfigSpec.DoubleValue ATTACK_REINFORCE_FRACTION;
        /**
         * Both party fractions are bounded 0.0 to 1.0 separately; their relative order is stated
         * only in the help text, not enforced by the spec.
         */
        public ForgeConfigSpec.DoubleValue ATTACK_PARTY_MIN_FRACTION;
        public ForgeConfigSpec.DoubleValue ATTACK_PARTY_MAX_FRACTION;
        public ForgeConfigSpec.IntValue ATTACK_MIN_ATTACKERS;

        // Offline battle simulation (hybrid): the other factions DO wage war
        // and battle while invisible, by force-loading the involved village
        // centers so the battle actually resolves.
        public ForgeConfigSpec.BooleanValue OFFLINE_BATTLE_LOADING_ENABLED;
        /**
         * Offline battle timing, all in ticks: how long the centers stay loaded, the warmup, and
         * the ceiling on the readiness wait after it.
         */
        public ForgeConfigSpec.IntValue OFFLINE_BATTLE_LOAD_TICKS;
        public ForgeConfigSpec.IntValue OFFLINE_BATTLE_WARMUP_TICKS;
        public ForgeConfigSpec.IntValue OFFLINE_BATTLE_READY_TIMEOUT_TICKS;
        /**
         * Two startup and chunk-ticket switches; the help text makes PURGE_ORPHAN_TICKETS_AT_LOAD
         * take effect only when this one is on.
         */
        public ForgeConfigSpec.BooleanValue DISABLE_VILLAGE_CHUNK_LOADING;
        public ForgeConfigSpec.BooleanValue PURGE_ORPHAN_TICKETS_AT_LOAD;

        /**
         * Defines every key in call order between one push and one pop, so all of them, including
         * the defense, deploy and offline groups, share the attack section and are read as
         * attack.<key>. The generated file lists keys in this call order, which is why
         * targetLockTicks appears above enabled.
         */
        private void buildAttack(ForgeConfigSpec.Builder b) {
            // Opens the TOML table; each key defined before the matching pop gets the "attack."
            // prefix.
            b.push("attack");
            // defineInRange sets the default and bounds together, and the spec treats a stored
            // value outside the bounds as invalid; here 3600 ticks is 180 s.
            ATTACK_TARGET_LOCK_TICKS = b.comment(
                "How long (in ticks) a village stays \"claimed\" by the faction that\n" +
                "launched an attack on it. While the lock holds, OTHER factions cannot\n" +
                "attack that same village (only the attacking faction can send more\n" +
                "troops). Also applied while a claim is under siege. 20 ticks = 1s.\n" +
                "Default: 3600 (3 min)\n")
                .defineInRange("targetLockTicks", 3600, 0, 1728000);
            // A plain boolean key; define accepts either value, so no range applies.
            ATTACK_ENABLED = b.comment(
                "Enable situational automatic attacks between enemy villages.\n" +
                "Villages only attack when the odds are favorable and they can\n" +
                "spare troops without leaving home undefended.\n")
                .define("enabled", true);
            // The default of 12000 ticks is 600 s; the bounds allow 200 to 1728000.
            ATTACK_BASE_COOLDOWN = b.comment(
                "Base cooldown (in ticks) between attacks launched by the same\n" +
                "faction. Scaled down when the faction is stronger. Default: 12000 (10 min)\n")
                .defineInRange("baseCooldownTicks", 12000, 200, 1728000);
            // Measured between the two village centers; 700 sits inside the allowed 50 to 5000.
            ATTACK_RADIUS = b.comment(
                "Max distance (blocks) between attacker and defender centers. Default: 700")
                .defineInRange("radius", 700, 50, 5000);
            // Bounds 0.0 to 1.0 match the share form: 0.0 never blocks an attack, and 1.0 can only
            // pass when the defender's strength is zero.
            ATTACK_MIN_STRENGTH_RATIO = b.comment(
                "Minimum local strength ratio attacker/(attacker+defender) required\n" +
                "to launch an attack. 0.5 = even odds. Default: 0.55\n")
                .defineInRange("minStrengthRatio", 0.55, 0.0, 1.0);
            // Bounded 0 to 200; at 0 the flat number imposes no reserve, and the fraction and the
            // floor described next then decide.
            ATTACK_MIN_GARRISON = b.comment(
                "Minimum members that must stay behind to defend the attacking\n" +
                "village (on top of the attack party).\n" +
                "\n" +
                "A village that marches everybody out is a village anyone can walk into,\n" +
                "and it is the ATTACKER who chooses the moment - so the men held back are\n" +
                "the only thing standing between a successful raid and losing the place\n" +
                "that launched it.\n" +
                "\n" +
                "NOTE: this is NOT what a field battle reserves. That is\n" +
                "battles.keepGarrison, deliberately a separate and smaller number,\n" +
                "because a battle is a prelude fought by the field army whose survivors\n" +
                "march home, not a party leaving for a siege. Raising this one used to\n" +
                "make field battles quietly impossible; it no longer does.\n" +
                "Default: 10\n")
                .defineInRange("minGarrison", 10, 0, 200);

            // The help text's own worked case, traced: with 10 deployable, min(10, 0.4 × 10) = 4
            // stay and 6 can march; with 40 deployable, min(10, 16) = 10 stay.
            ATTACK_MIN_GARRISON_FRACTION = b.comment(
                "Cap on the reserve above, as a FRACTION of the village's own deployable\n" +
                "strength. The reserve actually applied is the SMALLER of minGarrison and\n" +
                "this fraction of the garrison, with a floor of 2 men.\n" +
                "\n" +
                "minGarrison on its own is an absolute number, and an absolute number is\n" +
                "a wall for a young village: at the default of 10, plus minAttackers,\n" +
                "nothing could attack anything until it had fifteen deployable troops -\n" +
                "so wars were declared, alliances signed, and the first battle of the\n" +
                "world waited for a village big enough to field an army twice the size\n" +
                "of the one defending against it. This is why the early game had\n" +
                "diplomacy but no fighting. With the fraction, a village of ten keeps\n" +
                "four at home and can march six; a village of forty still keeps only the\n" +
                "flat ten, so nothing changes once a faction is grown.\n" +
                "\n" +
                "1.0 restores the old behaviour exactly (the flat number always wins).\n" +
                "Lower = small villages go to war sooner and defend themselves worse.\n" +
                "Default: 0.4\n" +
                "\n" +
                "NOTE: a default only reaches a config file that does not exist yet -\n" +
                "Forge never rewrites a key it can already read. An established world\n" +
                "keeps whatever is written in military.toml; edit it there, or use\n" +
                "/vrconfig reset military confirm.\n")
                .defineInRange("minGarrisonFraction", 0.4, 0.0, 1.0);

            // Defaults on; the help text limits the preparation to the attack party, because
            // defenders are reached by the ordinary pass once the battle loads them.
            ATTACK_EQUIP_ON_DEPLOY = b.comment(
                "Equip and promote the attack party right before it deploys, paid from\n" +
                "the attacking faction's real materials exactly like the normal evolution\n" +
                "pass. An OFFLINE village never runs that pass (it only walks LOADED\n" +
                "entities), so without this its attackers march with whatever gear they\n" +
                "had the last time a player happened to be nearby, no matter how big the\n" +
                "stockpile they built up meanwhile. Only the attack party is prepared:\n" +
                "the defenders are loaded by the battle itself, so the ordinary pass\n" +
                "reaches them. Default: true\n")
                .define("equipAttackersOnDeploy", true);
            // Only the attacking faction's online players are invited; the delay and recruit
            // radius below govern what happens after someone accepts.
            ATTACK_PLAYER_JOIN_ENABLED = b.comment(
                "When a village launches an assault, send a clickable [JOIN] chat\n" +
                "invite to every real online player of the attacking faction. Players\n" +
                "who join (and their nearby recruits) are teleported to the enemy\n" +
                "village after a delay. Default: true\n")
                .define("playerJoinEnabled", true);
            // Bounds 100 to 72000 ticks, that is 5 s to 3600 s; the default of 900 is 45 s.
            ATTACK_JOIN_DELAY_TICKS = b.comment(
                "Delay (in ticks) between the [JOIN] invite and the teleport of the\n" +
                "players who joined. 20 ticks = 1 second. Default: 900 (45 s)\n")
                .defineInRange("joinDelayTicks", 900, 100, 72000);
            // Bounded 4 to 128 blocks around each joined player, measured from that player rather
            // than from the village.
            ATTACK_JOIN_RECRUIT_RADIUS = b.comment(
                "Radius (in blocks) around a joined player within which their owned\n" +
                "recruits are teleported along with them. Default: 32\n")
                .defineInRange("joinRecruitRadius", 32, 4, 128);

            // The defending counterpart of playerJoinEnabled; the invite carries both sides'
            // recruit counts so a player sees the odds before accepting.
            DEFENSE_PLAYER_JOIN_ENABLED = b.comment(
                "When one of a faction's villages is attacked, send a clickable\n" +
                "[DEFEND] chat invite to every real online player of the DEFENDING\n" +
                "faction. The invite shows the forces in play (attacking vs defending\n" +
                "recruits) before they decide. Players who join (and their nearby\n" +
                "recruits) are teleported to their own village to defend it. Default: true\n")
                .define("defensePlayerJoinEnabled", true);
            // A validity window rather than a delay: 1200 ticks keeps the invite usable for 60 s,
            // and the bounds match the attack join delay.
            DEFENSE_JOIN_WINDOW_TICKS = b.comment(
                "How long (in ticks) the [DEFEND] invite stays valid after a village\n" +
                "is attacked. 20 ticks = 1 second. Default: 1200 (60 s)\n")
                .defineInRange("defenseJoinWindowTicks", 1200, 100, 72000);
            // Same bounds and default as joinRecruitRadius, but kept as a separate key so each
            // side can be tuned on its own.
            DEFENSE_JOIN_RECRUIT_RADIUS = b.comment(
                "Radius (in blocks) around a defending player within which their owned\n" +
                "recruits are teleported along with them. Default: 32\n")
                .defineInRange("defenseJoinRecruitRadius", 32, 4, 128);

            // Excluded commanders are left out of both the picked party and the reported sendable
            // count, so an order's reported strength and the marching party stay equal.
            DEPLOY_EXCLUDE_COMMANDERS = b.comment(
                "Keep a village's road COMMANDERS at home. They are never picked for a\n" +
                "siege, a field battle or a skirmish, an expansion settler party, or a\n" +
                "rebellion, and they are not counted among the soldiers a village can\n" +
                "send — so the number an order reports and the number that marches agree.\n" +
                "They still command their squads and still fight when the village itself\n" +
                "is attacked.\n" +
                "Setting this false restores officers marching with a party, sized by\n" +
                "battles.commandersJoining. Default: true\n" +
                "NOTE: changing a default only affects config files that do not exist\n" +
                "yet; use /vrconfig reset military confirm to take the new value.\n")
                .define("deployExcludeCommanders", true);
            // Same exclusion rule as commanders, applied to nomads; it does not remove them from
            // home defense.
            DEPLOY_EXCLUDE_NOMADS = b.comment(
                "Keep NOMADS at home: never picked for a siege, a field battle or a\n" +
                "skirmish, an expansion settler party, or a rebellion, and not counted\n" +
                "among the soldiers a village can send. They still defend the village.\n" +
                "Default: true\n")
                .define("deployExcludeNomads", true);
            // Same exclusion rule again, applied to horsemen.
            DEPLOY_EXCLUDE_HORSEMEN = b.comment(
                "Keep HORSEMEN at home: never picked for a siege, a field battle or a\n" +
                "skirmish, an expansion settler party, or a rebellion, and not counted\n" +
                "among the soldiers a village can send. They still defend the village.\n" +
                "Default: true\n")
                .define("deployExcludeHorsemen", true);

            // Each contributing village still holds back its own minimum garrison before anything
            // is sent.
            ATTACK_REINFORCE_ENABLED = b.comment(
                "Allow an attacking faction to call in reinforcements from its OTHER\n" +
                "nearby villages when the local odds are not already comfortable.\n" +
                "Each contributing village keeps its minimum garrison. Default: true\n")
                .define("reinforceEnabled", true);
            // Reach from the attacking village to another owned village; bounds 50 to 10000
            // blocks, wider than the attack radius's 5000.
            ATTACK_REINFORCE_RADIUS = b.comment(
                "Max distance (blocks) from the attacking village to another owned\n" +
                "village for it to send reinforcements. Default: 800\n")
                .defineInRange("reinforceRadius", 800, 50, 10000);
            // A strict "below" test against the same share used by minStrengthRatio: at 0.75, a
            // share of 0.70 calls reinforcements and 0.80 does not.
            ATTACK_REINFORCE_ODDS_THRESHOLD = b.comment(
                "Only call reinforcements when the local strength ratio\n" +
                "attacker/(attacker+defender) is BELOW this value. 1.0 = almost\n" +
                "always reinforce, 0.0 = never. Default: 0.75\n")
                .defineInRange("reinforceOddsThreshold", 0.75, 0.0, 1.0);
            // Applied to spare troops only: a village with 16 members and a reserve of 10 has 6
            // spare, and at 0.5 it sends 3.
            ATTACK_REINFORCE_FRACTION = b.comment(
                "Fraction of each contributing village's spare troops (above its\n" +
                "minimum garrison) that join the attack. Default: 0.5\n")
                .defineInRange("reinforceFraction", 0.5, 0.0, 1.0);
            // Rolled fresh for each attack between this and the max; with 20 non-leader members
            // the defaults give a party of 12 to 16.
            ATTACK_PARTY_MIN_FRACTION = b.comment(
                "Minimum fraction of the attacking village's non-leader members that\n" +
                "march out in an attack party. The actual size is rolled randomly\n" +
                "between this and attackPartyMaxFraction each attack. Default: 0.6\n")
                .defineInRange("attackPartyMinFraction", 0.6, 0.0, 1.0);
            // Setting the max equal to the min removes the randomness and fixes the party
            // fraction.
            ATTACK_PARTY_MAX_FRACTION = b.comment(
                "Maximum fraction of the attacking village's non-leader members that\n" +
                "march out in an attack party. Should be >= attackPartyMinFraction.\n" +
                "Default: 0.8\n")
                .defineInRange("attackPartyMaxFraction", 0.8, 0.0, 1.0);
            // Bounded 1 to 500; per its help text this floor applies only while the village
            // actually has that many spare non-leader members.
            ATTACK_MIN_ATTACKERS = b.comment(
                "Smallest attack party the fraction is allowed to shrink to (as long as\n" +
                "the village actually has that many spare non-leader members). Default: 5\n")
                .defineInRange("minAttackers", 5, 1, 500);

            // Both the attacking and the defending centers are force-loaded; the chunks are held
            // for offlineBattleLoadTicks.
            OFFLINE_BATTLE_LOADING_ENABLED = b.comment(
                "HYBRID OFFLINE PLAY: when a village launches an attack, temporarily\n" +
                "force-load (and tick) BOTH the attacking and the defending village\n" +
                "centers, so the battle actually happens even if no player is anywhere\n" +
                "near either village. The chunks are released again after the battle\n" +
                "window (offlineBattleLoadTicks). Without this, an attack on a village\n" +
                "far from every player silently does nothing (no entities are loaded to\n" +
                "teleport or to fight). Default: true\n")
                .define("offlineBattleLoadingEnabled", true);
            // 6000 ticks gives the battle 300 s; the 200 to 1728000 bounds match the attack
            // cooldown and lock ceilings.
            OFFLINE_BATTLE_LOAD_TICKS = b.comment(
                "How long (in ticks) the attacker and defender centers stay force-loaded\n" +
                "after an attack is launched, i.e. how long the battle is given to play\n" +
                "out before the chunks may unload again. 20 ticks = 1 second.\n" +
                "Default: 6000 (5 min)\n")
                .defineInRange("offlineBattleLoadTicks", 6000, 200, 1728000);
            // Used only when offline loading is on and no joined players are awaited; 0 deploys
            // with no warmup, and 1200 caps the warmup at 60 s.
            OFFLINE_BATTLE_WARMUP_TICKS = b.comment(
                "Short delay (in ticks) between force-loading the villages and actually\n" +
                "deploying the attackers, so the freshly loaded chunks and their entities\n" +
                "are ready first. Only used when offlineBattleLoadingEnabled is on and no\n" +
                "players are being waited on (the player [JOIN] delay already covers the\n" +
                "warmup otherwise). 20 ticks = 1 second. Default: 100 (5 s)\n")
                .defineInRange("offlineBattleWarmupTicks", 100, 0, 1200);
            // Follows the warmup and ends early once the defender center ticks and its loaded
            // defender count stops rising; 0 removes the wait and 6000 caps it at 300 s.
            OFFLINE_BATTLE_READY_TIMEOUT_TICKS = b.comment(
                "Hard ceiling (in ticks) for the READINESS wait that follows the warmup.\n" +
                "A force-load asks vanilla for a whole region of chunks and they reach\n" +
                "entity-ticking a few at a time, so the defending garrison materializes\n" +
                "gradually: deploying on the warmup alone dropped the attackers into an\n" +
                "empty village and the defenders then trickled into an already-lost\n" +
                "battle. After the warmup the assault waits until the defender center\n" +
                "ticks AND its loaded defender count stops growing; this is how long it\n" +
                "may wait before deploying anyway. 20 ticks = 1 second. Default: 600 (30 s)\n")
                .defineInRange("offlineBattleReadyTimeoutTicks", 600, 0, 6000);
            // Applies to entities owned by a village or by nobody; as soon as a real player owns a
            // recruit, the base mod's own chunk loading applies to it again.
            DISABLE_VILLAGE_CHUNK_LOADING = b.comment(
                "OFFLINE VILLAGES: stop VILLAGE-OWNED recruits and workers from\n" +
                "force-loading the chunks around themselves.\n" +
                "\n" +
                "The base Recruits mod makes every recruit/worker (workers extend\n" +
                "AbstractChunkLoaderEntity too) force-load a 3x3 of chunks around\n" +
                "itself and keep it ENTITY-TICKING, so a village full of them never\n" +
                "actually goes offline even when it is far outside every player's\n" +
                "simulation distance: it keeps fully simulating (and producing),\n" +
                "which defeats the abstract offline-economy model and costs\n" +
                "performance. When enabled, that self-chunk-loading is cancelled for\n" +
                "entities owned by a village (the internal AI owner) or not owned by\n" +
                "anyone, so those villages truly freeze past the simulation distance\n" +
                "and switch to abstract offline income.\n" +
                "\n" +
                "Recruits HIRED/owned by a real player are NOT affected: the moment a\n" +
                "player owns a recruit it stops being a village recruit and keeps the\n" +
                "base mod's companion chunk-loading (so it can still patrol into\n" +
                "unloaded chunks). Deliberate addon force-loads for battles/expansion\n" +
                "(see offlineBattleLoadingEnabled) are unaffected. Default: true\n")
                .define("disableVillageChunkLoading", true);
            // Acts only on tickets whose owners are in no group; tickets of known village members
            // are dropped at load either way.
            PURGE_ORPHAN_TICKETS_AT_LOAD = b.comment(
                "STARTUP LAG: release leftover chunk tickets IMMEDIATELY at world load\n" +
                "instead of keeping their villages online for up to ~100s to verify them.\n" +
                "\n" +
                "The base Recruits mod persists a per-entity chunk ticket in the world\n" +
                "save for every recruit/worker that was force-loading its chunks. On load\n" +
                "Forge reinstalls them all at once, so a batch of village centers ticks\n" +
                "simultaneously — the startup lag spike. Tickets owned by a known village\n" +
                "member are always dropped at load. This option controls the REST (owners\n" +
                "not currently in any group): with it ON they are released right away, and\n" +
                "the few that were genuine player companions re-create their own ticket on\n" +
                "their next chunk change (base-mod behavior). With it OFF they are held\n" +
                "force-loaded and fully simulated while a deferred sweep verifies each one,\n" +
                "which is what keeps \"most centers online\" for a minute or two after login.\n" +
                "\n" +
                "Only takes effect when disableVillageChunkLoading is on. Default: true\n")
                .define("purgeOrphanTicketsAtLoad", true);
            // Closes the attack table; without it, any key later defined on the same builder would
            // be nested under attack.
            b.pop();
        }
    }

}
