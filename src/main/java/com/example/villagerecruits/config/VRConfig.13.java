/*
 * Declares the combat settings of a Forge common config. The nested Common class holds one typed
 * handle per setting. Its private buildCombat method fills every handle by walking a
 * ForgeConfigSpec.Builder: it opens a "combat" section, attaches each help text with comment(),
 * and registers each key with define() for on/off switches or defineInRange() for bounded tick
 * counts, distances, multipliers and fractions, then closes the section again. Other code reads a
 * setting through the handle's get() once the finished spec has been loaded. Until buildCombat has
 * run, every handle in Common is still null.
 */
package com.example.villagerecruits.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Serves here only as an outer namespace: Common is a static nested class, so a Common can be
 * created and filled without any VRConfig instance existing.
 */
public class VRConfig {

    /**
     * One Common instance owns one set of handles. The fields are public and non-final so that
     * buildCombat can assign them after construction, and callers reach them directly rather than
     * through getters.
     */
    public static class Common {
        /**
         * Tick-valued and count-valued settings in this class are IntValue and every multiplier,
         * radius or fraction is DoubleValue, matching the literal types passed to defineInRange.
         * This one bounds how long one cached walk-reachability answer is reused before a fresh
         * pathfind.
         */
        public ForgeConfigSpec.IntValue REACH_CACHE_TICKS;
        /**
         * Master switch for the two per-weapon multipliers that follow; the per-hit health cap
         * further down has its own switch, so either mechanism can be turned on without the other.
         */
        public ForgeConfigSpec.BooleanValue PLAYER_DAMAGE_REDUCTION_ENABLED;
        /**
         * Covers melee and bow or crossbow hits, while the next field covers firearms, so the
         * attacking recruit's weapon class decides which of the two multipliers is applied to a
         * hit.
         */
        public ForgeConfigSpec.DoubleValue PLAYER_DAMAGE_FROM_RECRUITS_MULT;
        public ForgeConfigSpec.DoubleValue PLAYER_DAMAGE_FROM_GUN_RECRUITS_MULT;
        /**
         * The cap group: this switch, then the fraction that sets the per-hit ceiling relative to
         * the player's maximum health, then the scale that turns damage above that ceiling into
         * knockback.
         */
        public ForgeConfigSpec.BooleanValue PLAYER_DAMAGE_HP_CAP_ENABLED;
        public ForgeConfigSpec.DoubleValue PLAYER_DAMAGE_HP_CAP_FRACTION;
        public ForgeConfigSpec.DoubleValue PLAYER_DAMAGE_HP_CAP_KNOCKBACK;
        /**
         * A plain BooleanValue with no numeric companion; it affects recruit NPCs only, which is
         * why it sits apart from the player-damage group above.
         */
        public ForgeConfigSpec.BooleanValue RECRUIT_NO_INVULN_FRAMES;
        /**
         * Held in ticks with a floor of 20, so once a player is marked hostile the mark always
         * lasts at least one second.
         */
        public ForgeConfigSpec.IntValue RETALIATION_DURATION_TICKS;
        /**
         * Worker pair: the switch gates WORKER_DAMAGE_MULT, and the multiplier is applied only
         * while the switch is on.
         */
        public ForgeConfigSpec.BooleanValue WORKER_DAMAGE_REDUCTION_ENABLED;
        public ForgeConfigSpec.DoubleValue WORKER_DAMAGE_MULT;

        /**
         * Target-selection and marking group: two switches that narrow whom soldiers go after,
         * then the outline switch and its distance.
         */
        public ForgeConfigSpec.BooleanValue PROTECT_VILLAGERS;
        public ForgeConfigSpec.BooleanValue WORKERS_ONLY_IF_ATTACKED;
        public ForgeConfigSpec.BooleanValue COMBAT_HIGHLIGHT;
        /**
         * An int in blocks, unlike the double-valued distances elsewhere in this class, so it only
         * takes whole-block steps.
         */
        public ForgeConfigSpec.IntValue COMBAT_HIGHLIGHT_RADIUS;

        /**
         * The base distance the three *_FRACTION fields below are multiplied by. Changing it moves
         * all three rings together: at 200 blocks the defaults give 100, 140 and 260 blocks.
         */
        public ForgeConfigSpec.DoubleValue GARRISON_DEFENSE_RADIUS;


        /**
         * Hold-the-line group. The two switches decide whether and against whom the bait posture
         * is used; the three fractions place the engage ring, the rally point and the leash; the
         * give-up timer limits a melee chase.
         */
        public ForgeConfigSpec.BooleanValue HOLD_BAIT_ENABLED;
        public ForgeConfigSpec.BooleanValue HOLD_BAIT_ONLY_VS_RECRUITS;
        public ForgeConfigSpec.DoubleValue ENGAGE_RADIUS_FRACTION;
        public ForgeConfigSpec.DoubleValue HOLD_RADIUS_FRACTION;
        public ForgeConfigSpec.DoubleValue CHASE_LEASH_FRACTION;
        /**
         * Ticks a melee soldier may chase without gaining ground; it applies to melee soldiers,
         * while ranged ones first go through RANGED_LOS_GIVEUP_TICKS.
         */
        public ForgeConfigSpec.IntValue CHASE_GIVEUP_TICKS;


        /**
         * Evacuation pair: the switch plus the speed multiplier used on the run to the center.
         */
        public ForgeConfigSpec.BooleanValue WORKER_EVACUATE_ENABLED;
        public ForgeConfigSpec.DoubleValue WORKER_EVACUATE_SPEED;

        /**
         * Recall pair: the switch plus the radius of the ring that recalled soldiers are placed on
         * around the center.
         */
        public ForgeConfigSpec.BooleanValue RECALL_ON_ATTACK_ENABLED;
        public ForgeConfigSpec.DoubleValue RECALL_RADIUS;

        /**
         * Shield group. The field order here differs from the order in which buildCombat defines
         * them; only the define order affects the generated file, so the fields can be reordered
         * freely.
         */
        public ForgeConfigSpec.BooleanValue SHIELD_FACE_SHOOTER;
        public ForgeConfigSpec.IntValue SHIELD_HOLD_TICKS;
        public ForgeConfigSpec.IntValue SHIELD_FACE_MEMORY_TICKS;

        /**
         * Duty group: SOLDIER_NO_SLEEP removes bed rest, and the regen trio below is how those
         * soldiers recover instead.
         */
        public ForgeConfigSpec.BooleanValue SOLDIER_NO_SLEEP;
        public ForgeConfigSpec.BooleanValue SOLDIER_PASSIVE_REGEN_ENABLED;
        public ForgeConfigSpec.IntValue SOLDIER_REGEN_INTERVAL_TICKS;
        public ForgeConfigSpec.DoubleValue SOLDIER_REGEN_AMOUNT;

        /**
         * Ranged spacing pair: the switch and the preferred distance in blocks.
         */
        public ForgeConfigSpec.BooleanValue RANGED_KEEP_DISTANCE_ENABLED;
        public ForgeConfigSpec.DoubleValue RANGED_KEEP_DISTANCE;

        /**
         * Ticks a ranged soldier spends looking for a clear firing spot before closing in; its
         * wait starts only after the suppression window below has run out.
         */
        public ForgeConfigSpec.IntValue RANGED_LOS_GIVEUP_TICKS;


        /**
         * Two suppression windows, one for ordinary ranged weapons and a longer one for belt-fed
         * weapons, plus the switch that lets firearm holders see through cover their rounds pass
         * through.
         */
        public ForgeConfigSpec.IntValue RANGED_SUPPRESSION_TICKS;
        public ForgeConfigSpec.IntValue RANGED_SUPPRESSION_TICKS_AUTOMATIC;
        public ForgeConfigSpec.BooleanValue BULLET_SIGHT_THROUGH_COVER;

        /**
         * Ticks of uninterrupted friendly fire at one threat before a baited zone turns hot; 0
         * turns the escalation off.
         */
        public ForgeConfigSpec.IntValue RANGED_SUSTAINED_FIRE_TICKS;
        /**
         * Cave/hole rescue trio: the switch, the depth below the surface in blocks, and the time
         * spent stuck in ticks.
         */
        public ForgeConfigSpec.BooleanValue STUCK_RECOVERY_ENABLED;
        public ForgeConfigSpec.IntValue STUCK_BELOW_SURFACE;
        public ForgeConfigSpec.IntValue STUCK_TIMEOUT_TICKS;

        /**
         * Water rescue trio: the time spent in water, the combat grace that blocks a rescue, and
         * whether player-hired recruits are included.
         */
        public ForgeConfigSpec.IntValue STUCK_WATER_TIMEOUT_TICKS;
        public ForgeConfigSpec.IntValue STUCK_WATER_COMBAT_GRACE_TICKS;
        public ForgeConfigSpec.BooleanValue STUCK_WATER_RESCUE_PLAYER_RECRUITS;

        /**
         * Governs only the block damage of creeper explosions that recruits provoked; damage to
         * entities is left to the game.
         */
        public ForgeConfigSpec.BooleanValue CREEPER_BLOCK_DAMAGE_SUPPRESS;

        /**
         * Worker alarm pair: the switch and the radius in blocks used both to spot an enemy and to
         * call the garrison.
         */
        public ForgeConfigSpec.BooleanValue WORKER_ALERT_ENABLED;
        public ForgeConfigSpec.DoubleValue WORKER_ALERT_RADIUS;

        /**
         * Added to a side's strength rating for each soldier carrying a firearm; its file key is
         * firearmStrengthBonus, not a name derived from the field.
         */
        public ForgeConfigSpec.DoubleValue STRENGTH_FIREARM_BONUS;

        /**
         * Registers every combat key, in this exact order, on top of whatever section the builder
         * is already in. Each call assigns fresh handles, so running it on a second builder
         * rebinds every field to that builder's values. Being private, it can only be called from
         * inside Common.
         */
        private void buildCombat(ForgeConfigSpec.Builder b) {
            // Opens the "combat" table, so every key below is stored as combat.<key>. Moving a
            // define outside the push/pop pair changes its path, and a value an existing file
            // holds under the old path is then no longer read.
            b.push("combat");

            // Range 0 to 200 ticks: the default 20 reuses an answer for one second, the ceiling
            // for ten. The int literals select the IntValue overload of defineInRange. Each
            // comment() text is attached to the next value defined, so every comment call must
            // stay directly in front of its own define.
            REACH_CACHE_TICKS = b
                    .comment("ANTI-LAG: for how many ticks a soldier remembers whether he can WALK to\n"
                            + "a particular enemy. 0 disables the cache.\n"
                            + "\n"
                            + "Deciding that costs a full pathfind, and in the profile taken on a real\n"
                            + "world it was this addon's single most expensive line on the server\n"
                            + "thread (~14 ms per second): four different systems each ask it for up to\n"
                            + "8 candidates, on their own cooldowns, and a FAILED path is the dearest\n"
                            + "of all because it searches the whole reachable area before giving up --\n"
                            + "which is precisely what a village shooting at something behind a wall\n"
                            + "does, over and over.\n"
                            + "\n"
                            + "The answer is also thrown away as soon as either body has moved more\n"
                            + "than 3 blocks, so a soldier closing in on an enemy re-tests at once\n"
                            + "instead of waiting for this to expire. Raising it saves more CPU;\n"
                            + "lowering it makes a soldier notice a newly reachable enemy sooner.\n"
                            + "Default: 20 (1s)\n")
                    .defineInRange("reachCacheTicks", 20, 0, 200);
            // The file key is firearmStrengthBonus; renaming the field changes nothing on disk,
            // but renaming the key makes every existing file fall back to the default. Range 0 to
            // 20. Worked: an unarmoured recruit rated 1.4 plus the default 3.0 comes to 4.4, the
            // same as the help text's full-diamond recruit with no weapon; 0 removes the firearm
            // contribution altogether.
            STRENGTH_FIREARM_BONUS = b
                    .comment("How much a soldier holding a FIREARM adds to its side's combat\n"
                            + "strength, when a faction weighs an attack.\n"
                            + "Strength used to count only armour and health, so a garrison armed with\n"
                            + "muskets or rifles was rated exactly the same as the same men with\n"
                            + "nothing in their hands - an AI could not tell a small, superbly\n"
                            + "equipped village from a small, defenceless one, and would march on the\n"
                            + "first quite happily.\n"
                            + "For scale: an unarmoured recruit is worth about 1.4, a full-diamond one\n"
                            + "about 4.4. The default of 3.0 therefore makes a rifle roughly as\n"
                            + "significant as a full set of armour, which is about right for a weapon\n"
                            + "that kills at range before the melee even arrives.\n"
                            + "Covers musketmod, Warium and TACZ - including TACZ gun packs nobody\n"
                            + "has enumerated, because the test is the same one the Armory uses to\n"
                            + "decide whether a weapon needs unlocking. Default: 3.0\n")
                    .defineInRange("firearmStrengthBonus", 3.0D, 0.0D, 20.0D);

            // Range 0 to 5, a multiplier on the weapon's own damage bonus. Worked: a netherite
            // bonus of 4 times 0.35 adds 1.4, as much as an unarmoured recruit's whole rating; at
            // the 5.0 ceiling the same weapon would add 20.
            STRENGTH_MELEE_SCALE = b
                    .comment("Multiplier on the strength a MELEE weapon contributes. Scales off the\n"
                            + "weapon's own damage bonus, so 0 for a wooden sword up to 4 for\n"
                            + "netherite; a bow or crossbow counts as 1.5.\n"
                            + "0 = go back to ignoring melee weapons entirely and judge a garrison on\n"
                            + "armour and health alone. Default: 0.35\n")
                    .defineInRange("meleeStrengthScale", 0.35D, 0.0D, 5.0D);

            // define() with a boolean default produces a BooleanValue with no range. A file value
            // that is not a boolean is replaced when Forge corrects the file on load.
            PLAYER_DAMAGE_REDUCTION_ENABLED = b
                    .comment("Reduce the damage that real players take from recruit NPCs. When\n"
                            + "disabled, players take full damage. Default: true\n")
                    .define("playerDamageReductionEnabled", true);

            // The range stops at 1.0, so this multiplier can only reduce damage, never amplify it.
            // Worked: an 8-damage sword hit becomes 4 at the default; 0.0 removes the damage
            // entirely.
            PLAYER_DAMAGE_FROM_RECRUITS_MULT = b
                    .comment("Multiplier applied to damage dealt to a player by a recruit using a\n"
                            + "melee weapon, bow or crossbow. 0.5 = players take half damage.\n"
                            + "Default: 0.5\n")
                    .defineInRange("playerDamageFromRecruitsMult", 0.5D, 0.0D, 1.0D);

            // Also capped at 1.0. Worked: a 10-damage shot reaches the player as 2.5 at the
            // default of 0.25, half of what the non-firearm multiplier would let through.
            PLAYER_DAMAGE_FROM_GUN_RECRUITS_MULT = b
                    .comment("Multiplier applied to damage dealt to a player by a recruit wielding a\n"
                            + "gun/musket (MusketMod weapons). 0.25 = players take a quarter of the\n"
                            + "damage. Default: 0.25\n")
                    .defineInRange("playerDamageFromGunRecruitsMult", 0.25D, 0.0D, 1.0D);

            // Only a switch; the ceiling itself comes from the fraction below multiplied by the
            // player's current maximum health, so it scales with whatever raises that health.
            PLAYER_DAMAGE_HP_CAP_ENABLED = b
                    .comment("Cap the damage a real player can take from a SINGLE recruit hit to a\n"
                            + "fraction of the player's MAX health, so recruits can't one-shot a\n"
                            + "player (works with mods that raise max HP: the cap scales with the\n"
                            + "player's real max HP). Any damage above the cap is converted into\n"
                            + "knockback instead. This applies to ALL recruits including elites, so\n"
                            + "elites \u2014 which hit players harder \u2014 produce noticeably more knockback.\n"
                            + "Default: true\n")
                    .define("playerDamageHpCapEnabled", true);

            // Range 0.01 to 1.0; the lower bound keeps the ceiling above zero (0.2 damage at 20
            // HP). Worked: a 40 HP player at the default cap of 10 takes 10 from a 16-damage hit,
            // leaving 6 damage of excess for the knockback conversion; at 1.0 the cap equals full
            // health.
            PLAYER_DAMAGE_HP_CAP_FRACTION = b
                    .comment("Maximum damage a single recruit hit may deal to a player, as a\n"
                            + "fraction of the player's MAX health. 0.25 = at most 25% of max HP per\n"
                            + "hit (5 damage at 20 HP, 10 damage at 40 HP). The excess is turned into\n"
                            + "knockback. Default: 0.25\n")
                    .defineInRange("playerDamageHpCapFraction", 0.25D, 0.01D, 1.0D);

            // Range 0 to 1, multiplied by the excess damage. Worked: an excess of 6 times 0.12
            // gives a knockback strength of 0.72 before any clamping where it is applied; at 0.0
            // the excess produces no knockback.
            PLAYER_DAMAGE_HP_CAP_KNOCKBACK = b
                    .comment("How strongly the damage that exceeds the HP cap is converted into\n"
                            + "knockback. This is a scale on the excess damage (excess * scale =\n"
                            + "knockback strength, clamped so it stays noticeable but never launches\n"
                            + "the player). Higher = more knockback per point of blocked damage.\n"
                            + "Default: 0.12\n")
                    .defineInRange("playerDamageHpCapKnockback", 0.12D, 0.0D, 1.0D);

            // When false, WORKER_DAMAGE_MULT is not applied, which makes workers hit at full
            // strength regardless of the multiplier.
            WORKER_DAMAGE_REDUCTION_ENABLED = b
                    .comment("Village workers (builder, miner, farmer, lumberjack, merchant, etc.)\n"
                            + "fight back when attacked, but they are FREE and are NOT counted as\n"
                            + "defenders when the village mounts an attack. To stop them acting like\n"
                            + "free extra soldiers, the damage they deal to recruits and real players\n"
                            + "is scaled down (see workerDamageMult). When disabled, workers deal full\n"
                            + "damage. Default: true\n")
                    .define("workerDamageReductionEnabled", true);

            // Range 0 to 1, so workers can never out-hit their normal damage. Worked: a 5-damage
            // swing lands as 0.5 at the default of 0.1.
            WORKER_DAMAGE_MULT = b
                    .comment("Multiplier applied to the damage a village worker deals to a recruit or\n"
                            + "a real player (melee or, if it ever wields one, ranged). 0.1 = workers\n"
                            + "do a tenth of their normal damage. Default: 0.1\n")
                    .defineInRange("workerDamageMult", 0.1D, 0.0D, 1.0D);

            // A BooleanValue read at targeting time; it covers villagers only, which is why the
            // next key exists separately for workers.
            PROTECT_VILLAGERS = b
                    .comment("Soldiers never attack VILLAGERS. Workers are NOT covered and stay\n"
                            + "killable - a worker is a legitimate target, a shopkeeper is not.\n"
                            + "\n"
                            + "Without this, an assault kills a village's civilians before its\n"
                            + "garrison. The reason is not that anybody aims at them: the base mod puts\n"
                            + "every villager standing in a claim onto the OWNER FACTION'S scoreboard\n"
                            + "team (ClaimEvents.takeOverVillager), and this addon reads an entity's\n"
                            + "faction from exactly that team - so a villager in a village you are at\n"
                            + "war with looks, to the targeting, like an enemy soldier. The base mod\n"
                            + "already excludes villagers in its own attack rules; this restores the\n"
                            + "same rule on the addon's side.\n"
                            + "\n"
                            + "Nothing is lost by it: a siege is decided by the RECRUITS in the claim\n"
                            + "(the defender roster is recruit-only), so a village still falls when its\n"
                            + "soldiers do.\n"
                            + "\n"
                            + "Turn it off only if you want civilian casualties. Default: true\n")
                    .define("protectVillagers", true);

            // Independent of protectVillagers: with both on, villagers are never targeted and
            // workers are targeted only after attacking first.
            WORKERS_ONLY_IF_ATTACKED = b
                    .comment("Soldiers do not HUNT workers - they only fight one that has attacked\n"
                            + "them first.\n"
                            + "\n"
                            + "A lumberjack, a miner or a merchant is still a legitimate casualty of\n"
                            + "war, unlike a villager (protectVillagers above), and one who defends\n"
                            + "himself is treated as the combatant he has just become. What this stops\n"
                            + "is an assault spreading out across the fields to cut down farmhands\n"
                            + "while the garrison holds the walls - neither the fight the attacker\n"
                            + "ordered nor one the defender can lose in any interesting way.\n"
                            + "\n"
                            + "It also keeps the workers' own alarm meaningful: they raise it, and the\n"
                            + "SOLDIERS answer it.\n"
                            + "\n"
                            + "The grudge lasts about five seconds - long enough to finish the exchange\n"
                            + "he started, short enough that one blow does not make him an objective\n"
                            + "for the rest of the war.\n"
                            + "\n"
                            + "Turn it off to have workers hunted like any other enemy. Default: true\n")
                    .define("workersOnlyIfAttacked", true);

            // Only a switch; which soldiers get outlined is bounded by highlightRadius below, and
            // the colour choice is made per client as the help text describes.
            COMBAT_HIGHLIGHT = b
                    .comment("In a battle or a siege, the soldiers around you are OUTLINED - your side\n"
                            + "in one colour, the enemy in another.\n"
                            + "\n"
                            + "A melee between two villages is a crowd of near-identical villagers in\n"
                            + "near-identical gear, and the player standing in it cannot tell who is on\n"
                            + "his side. Your OWN troops are outlined too, which is the case that needs\n"
                            + "it most: an escort you brought yourself, in a fight between two AI\n"
                            + "factions mobbing each other around you.\n"
                            + "\n"
                            + "Ally BLUE, enemy RED. If your own soldiers' UNIT COLOUR is red the two\n"
                            + "swap, so red still means the colour you already think of as yours.\n"
                            + "Villages you are at peace with are not coloured at all - they are not\n"
                            + "your quarrel.\n"
                            + "\n"
                            + "\u26a0\ufe0f Only while a battle or siege is actually being fought, and only for\n"
                            + "soldiers within highlightRadius of a player. Villagers are never\n"
                            + "outlined: they are not combatants (see protectVillagers), and marking\n"
                            + "them would put a target on the people that rule protects.\n"
                            + "\n"
                            + "The COLOUR is chosen on each player's own client, because \"ally\" depends\n"
                            + "on who is looking - two players on opposite sides of the same battle see\n"
                            + "the same soldier differently. That also means this option's colour\n"
                            + "behaviour follows each player's own config file.\n"
                            + "Default: true\n")
                    .define("combatHighlight", true);

            // The file key is highlightRadius, not combatHighlightRadius. Whole blocks, 0 to 256;
            // the default 48 gives a 48-block circle around each player near a fight.
            COMBAT_HIGHLIGHT_RADIUS = b
                    .comment("How far from a player soldiers are outlined during a fight, in blocks.\n"
                            + "\n"
                            + "This bounds the cost: only players near the fighting are looked at, and\n"
                            + "only soldiers near THEM are marked - a battlefield can hold two dozen\n"
                            + "men and a siege far more, and lighting all of them would mark soldiers\n"
                            + "nobody can see.\n"
                            + "\n"
                            + "Raising it does NOT make the outlines cost more to draw: the game only\n"
                            + "renders an outline for what is actually on screen. What it costs is the\n"
                            + "effect being applied to more entities each pass.\n"
                            + "Default: 48\n")
                    .defineInRange("highlightRadius", 48, 0, 256);

            // Players are excluded by rule, so switching this on changes only how often recruits
            // themselves can be damaged.
            RECRUIT_NO_INVULN_FRAMES = b
                    .comment("Remove the post-hit invulnerability (\"i-frames\") for recruit NPCs so\n"
                            + "they can be hit in rapid succession, making battles more realistic and\n"
                            + "lethal. Real players keep their normal i-frames so they are not killed\n"
                            + "instantly. Default: true\n")
                    .define("recruitNoInvulnFrames", true);

            // Range 20 to 20*60*60*24 = 1,728,000 ticks, one day at 20 ticks per second, computed
            // as a compile-time int constant well inside int range. The default of 2400 ticks is
            // two minutes, and every further hit restarts that count.
            RETALIATION_DURATION_TICKS = b
                    .comment("How long (in ticks) a player stays HOSTILE to a village faction after\n"
                            + "hitting one of its recruits OR one of its VILLAGERS. While hostile, that\n"
                            + "faction's recruits retaliate and defend against the player (the whole\n"
                            + "garrison, not just the one that was hit). A player who never attacks is\n"
                            + "NOT engaged, so they can still walk up to the village center to join the\n"
                            + "faction. Hostility is per-faction (attacking village A does not stop you\n"
                            + "joining village B) and refreshes on every further hit. Hitting a\n"
                            + "villager only marks you hostile - it does not call the garrison over,\n"
                            + "so a misclick does not start a battle. Members and allies of the owning\n"
                            + "faction, and players in creative/spectator, are never marked.\n"
                            + "20 ticks = 1 second.\n"
                            + "Default: 2400 (2 min)\n")
                    .defineInRange("retaliationDurationTicks", 2400, 20, 20 * 60 * 60 * 24);

            // Range 24 to 400 blocks, as a double. The three fractions below multiply this value,
            // so at the 400 ceiling the default leash of 1.3 reaches 520 blocks from the center.
            GARRISON_DEFENSE_RADIUS = b
                    .comment("How far (blocks) from a village center its garrison DETECTS and RESPONDS to\n"
                            + "enemies. Used consistently by squad enemy-scanning, the small-village group\n"
                            + "attack coordinator, and worker alerts, so the whole village (roads, plots,\n"
                            + "workers out to this radius) is defended. Should be at least the village's\n"
                            + "radius (see maxCityRadius). Bigger = more responsive big villages but slightly\n"
                            + "larger periodic enemy scans. Default: 120\n")
                    .defineInRange("garrisonDefenseRadius", 120.0D, 24.0D, 400.0D);

            // When false the squad charges any threat inside the leash directly, and the engage
            // and hold fractions then have nothing to place.
            HOLD_BAIT_ENABLED = b
                    .comment("HOLD-THE-LINE: when a squad's threat is out near the village edge (past the\n"
                            + "engage radius but still inside the chase leash), the squad does NOT charge out\n"
                            + "to it. Instead it rallies at a point between the enemy and the village center\n"
                            + "(holdRadiusFraction out) and WAITS, baiting the enemy to come in; it only\n"
                            + "charges once the enemy crosses the engage radius, OR immediately if a held\n"
                            + "soldier is actually taking fire. Combined with the chase leash, this stops a\n"
                            + "fleeing/kiting enemy from dragging the whole garrison out of town. Default: true\n")
                    .define("holdBaitEnabled", true);

            // Takes effect only while holdBaitEnabled is true; a zone holding even one enemy
            // soldier is still treated as a thinking enemy and baited.
            HOLD_BAIT_ONLY_VS_RECRUITS = b
                    .comment("Bait only THINKING enemies. Holding the line and waiting is an answer to\n"
                            + "KITING: an enemy that backs off on purpose to drag the garrison out of town\n"
                            + "\u2014 an enemy faction's recruits (swordsman, shieldman, bowman, ...) or a\n"
                            + "player. A zombie does none of that: it walks at the nearest thing it can see\n"
                            + "and, if it cannot reach it (a drop, water, a wall), it just stands there \u2014\n"
                            + "so the garrison formed up and waited for an approach that was never coming.\n"
                            + "With this on, a threat zone made only of hostile MOBS is charged whatever\n"
                            + "its distance from the center; the chase leash (chaseLeashFraction) still\n"
                            + "caps how far a soldier can be pulled, so nothing is really given up. A MIXED\n"
                            + "zone (a mob standing with enemy soldiers) counts as a thinking enemy \u2014 that\n"
                            + "is precisely the case the bait exists for. Set to false to bait everything,\n"
                            + "mobs included (the old behaviour). Default: true\n")
                    .define("holdBaitOnlyVsRecruits", true);

            // Range 0.1 to 1.0 of the garrison radius. At 120 blocks that is 12 to 120 blocks; the
            // default 0.5 gives 60. The spec checks each fraction on its own, so the ordering
            // between engage, hold and leash holds only as far as the file keeps it.
            ENGAGE_RADIUS_FRACTION = b
                    .comment("Inner engage radius as a FRACTION of garrisonDefenseRadius. An enemy within\n"
                            + "this distance of the center is charged normally; between here and the chase\n"
                            + "leash the squad HOLDS/baits (see holdBaitEnabled). Default: 0.5 (~60 blocks\n"
                            + "at the default garrison radius of 120).\n")
                    .defineInRange("engageRadiusFraction", 0.5D, 0.1D, 1.0D);

            // Range 0.1 to 1.5. At the default radius of 120, 0.7 gives 84 blocks; the 1.5 ceiling
            // gives 180, which lies beyond the default leash of 156, since the two keys are
            // range-checked separately.
            HOLD_RADIUS_FRACTION = b
                    .comment("Where the squad forms up while baiting, as a FRACTION of garrisonDefenseRadius:\n"
                            + "the rally point sits this far out from the center along the line toward the\n"
                            + "enemy (a forward picket). Should be >= engageRadiusFraction and < 1.0.\n"
                            + "Default: 0.7 (~84 blocks at the default garrison radius).\n")
                    .defineInRange("holdRadiusFraction", 0.7D, 0.1D, 1.5D);

            // Range 1.0 to 3.0, so the leash never sits inside the detection radius: at 120 blocks
            // it runs from 120 to 360, with 156 at the default.
            CHASE_LEASH_FRACTION = b
                    .comment("Hard chase leash as a FRACTION of garrisonDefenseRadius: an enemy farther than\n"
                            + "this from the village center is dropped entirely (no threat zone forms, targets\n"
                            + "are cleared) so soldiers can never be kited/lured beyond it. Should be >= 1.0.\n"
                            + "Default: 1.3 (~156 blocks at the default garrison radius).\n")
                    .defineInRange("chaseLeashFraction", 1.3D, 1.0D, 3.0D);

            // Range 20 to 100,000 ticks: the default 100 is five seconds, and the ceiling is 5,000
            // seconds, about 83 minutes.
            CHASE_GIVEUP_TICKS = b
                    .comment("If a MELEE soldier chases the same enemy for this many ticks without ever\n"
                            + "reaching melee range (a kiting ranged enemy, an enemy on a ledge/over water it\n"
                            + "cannot path to) AND without closing the gap, it breaks off and returns to its\n"
                            + "rally/center instead of trailing forever. 20 ticks = 1 second. Default: 100 (5 s)\n")
                    .defineInRange("chaseGiveupTicks", 100, 20, 100000);

            // Triggered only by enemy recruits within garrisonDefenseRadius, so hostile mobs alone
            // never empty the fields, and miners are exempt whatever this is set to.
            WORKER_EVACUATE_ENABLED = b
                    .comment("When an enemy RECRUIT (a hostile faction soldier, NOT a random mob) is detected\n"
                            + "within garrisonDefenseRadius of a village center, all of that village's workers\n"
                            + "EXCEPT miners drop their job and rush to the center (faster than their normal\n"
                            + "work pace), holding there until no enemy recruits remain, then return to work.\n"
                            + "Miners keep working underground. Default: true\n")
                    .define("workerEvacuateEnabled", true);

            // Range 1.0 to 3.0, a speed multiplier. The 1.0 floor keeps evacuation at least at
            // base speed, and the default 1.5 sits above the 0.8 to 1.0 work pace the help text
            // gives.
            WORKER_EVACUATE_SPEED = b
                    .comment("Movement speed multiplier used while a worker is rushing to the center to take\n"
                            + "cover (their normal work pace is ~0.8-1.0, so keep this above that to make the\n"
                            + "evacuation visibly faster than normal). Default: 1.5\n")
                    .defineInRange("workerEvacuateSpeed", 1.5D, 1.0D, 3.0D);

            // Fires when a siege begins on the claim, not on ordinary skirmishes, and it skips
            // members already away on an attack.
            RECALL_ON_ATTACK_ENABLED = b
                    .comment("When a village comes under ATTACK (a siege begins on its claim), instantly\n"
                            + "RECALL its whole NPC garrison to the center: every group member is teleported\n"
                            + "next to the center and DROPS its previous target, so soldiers lured away or\n"
                            + "scattered on patrol snap home to defend the center instead of being picked off\n"
                            + "in the open. Members already sent off to attack another village are not recalled.\n"
                            + "Default: true\n")
                    .define("recallOnAttackEnabled", true);

            // Range 2 to 60 blocks. At the default of 8, a recalled group stands on a ring about
            // 50 blocks around (2 times pi times 8).
            RECALL_RADIUS = b
                    .comment("Radius (blocks) of the ring around the center on which recalled soldiers are\n"
                            + "placed. Small so they hold TIGHT around the center; the normal defense AI then\n"
                            + "re-engages the attackers standing on the claim. Default: 8\n")
                    .defineInRange("recallRadius", 8.0D, 2.0D, 60.0D);

            // A switch for faction soldiers only; player-owned recruits keep bed rest whatever
            // this is set to.
            SOLDIER_NO_SLEEP = b
                    .comment("Village faction soldiers never wander off to sleep in a bed. In the base\n"
                            + "Recruits mod a hurt/low-morale recruit leaves its post at night to find a\n"
                            + "bed (RestGoal); for a standing garrison that means the walls empty out at\n"
                            + "night. With this on, faction SOLDIERS stay on duty 24/7 (nobles/traders and\n"
                            + "player-owned recruits are unaffected). See soldierPassiveRegen for how they\n"
                            + "recover HP/morale instead. Default: true\n")
                    .define("soldierNoSleep", true);

            // The file key is soldierPassiveRegen, without the Enabled suffix the field carries.
            // It drives the interval and amount below.
            SOLDIER_PASSIVE_REGEN_ENABLED = b
                    .comment("Since no-sleep soldiers can no longer heal in a bed, let them slowly heal\n"
                            + "HP and recover morale over time while OUT of combat (no target, not part of\n"
                            + "an attack party). Keeps the garrison battle-ready without beds. Default: true\n")
                    .define("soldierPassiveRegen", true);

            // Range 5 to 100,000 ticks. The floor of 5 allows at most four heals per second; the
            // default 40 heals once every two seconds.
            SOLDIER_REGEN_INTERVAL_TICKS = b
                    .comment("How often (ticks) an out-of-combat soldier heals soldierRegenAmount HP and a\n"
                            + "little morale. 20 ticks = 1 second. Default: 40 (every 2 s)\n")
                    .defineInRange("soldierRegenIntervalTicks", 40, 5, 100000);

            // Range 0 to 100 HP per interval. Worked at the defaults: 1 HP every 40 ticks is 0.5
            // HP per second, so a soldier at 10 of 20 HP is back to full after 20 seconds out of
            // combat.
            SOLDIER_REGEN_AMOUNT = b
                    .comment("HP restored per regen interval to an out-of-combat soldier. Default: 1.0\n")
                    .defineInRange("soldierRegenAmount", 1.0D, 0.0D, 100.0D);

            // Applies only while the squad manager is driving the fight; the ranged attack goal
            // itself still does the shooting.
            RANGED_KEEP_DISTANCE_ENABLED = b
                    .comment("Ranged soldiers (bow/crossbow/musket) fight from afar instead of charging\n"
                            + "into melee. When the squad manager drives a fight, a ranged unit stops\n"
                            + "advancing once it is within rangedKeepDistance of its target (and backs off\n"
                            + "if the enemy closes in), leaving the actual shooting to its own ranged\n"
                            + "attack goal. Default: true\n")
                    .define("rangedKeepDistanceEnabled", true);

            // Range 3 to 40 blocks. At the default of 10, a shooter holds between 5 and 10 blocks
            // and backs off inside 5; at the floor of 3 that band shrinks to 1.5 to 3 blocks.
            RANGED_KEEP_DISTANCE = b
                    .comment("Preferred distance (blocks) a ranged soldier keeps from its target while\n"
                            + "fighting under squad control. It holds ground between about half this and\n"
                            + "this distance, and retreats if the enemy gets closer than half. Default: 10\n")
                    .defineInRange("rangedKeepDistance", 10.0D, 3.0D, 40.0D);

            // Range 20 to 100,000 ticks; the 20-tick floor guarantees at least one second of
            // searching before a blocked shooter closes in.
            RANGED_LOS_GIVEUP_TICKS = b
                    .comment("A ranged soldier whose shot is BLOCKED (a wall, a house corner, a tree, the\n"
                            + "wrong side of a drop) looks for a spot around its target with a clear line of\n"
                            + "fire instead of standing there shooting the wall. If it finds no such spot\n"
                            + "within this many ticks it gives up on shooting and closes in like any other\n"
                            + "soldier (which then falls under chaseGiveupTicks and the return home), so it\n"
                            + "never freezes with a target it cannot hit. 20 ticks = 1 second. Default: 100 (5 s)\n")
                    .defineInRange("rangedLosGiveupTicks", 100, 20, 100000);

            // Range 0 to 20*60*20 = 24,000 ticks, twenty minutes. The waits run back to back, so
            // at the defaults a blocked shooter covers the last spot for 200 ticks and searches
            // for 100 more, 300 ticks or 15 seconds, before closing in.
            RANGED_SUPPRESSION_TICKS = b
                    .comment("SUPPRESSING THE LAST SEEN POSITION. When a ranged soldier loses sight of its\n"
                            + "target it holds its ground and keeps the spot it last saw the enemy in covered,\n"
                            + "for this many ticks, before it starts hunting for a new firing spot (see\n"
                            + "rangedLosGiveupTicks) or gives up and closes in.\n"
                            + "An enemy that ducks behind a corner is usually about to come back out of it, so\n"
                            + "leaving the firing line the instant it disappears is exactly wrong. It also\n"
                            + "matters for TACZ: that addon's suppressive-fire goal only runs WITHOUT line of\n"
                            + "sight and aims at the last known position, and our movement code used to drag\n"
                            + "the shooter away mid-burst.\n"
                            + "The soldier only holds when it really could put rounds on that spot - a\n"
                            + "remembered position behind a wall is skipped immediately - so archers and\n"
                            + "musketeers, which have no blind-fire goal at all, never stand around doing\n"
                            + "nothing.\n"
                            + "The give-up timer starts AFTER this window: the two waits are consecutive, not\n"
                            + "overlapping. 20 ticks = 1 second. 0 disables it. Default: 200 (10 s)\n")
                    .defineInRange("rangedSuppressionTicks", 200, 0, 20 * 60 * 20);

            // Range 0 to 20*60*10 = 12,000 ticks, half the ceiling of the ordinary window. Worked:
            // 600 ticks of suppression plus the 100-tick search gives a machine gunner 700 ticks,
            // 35 seconds, before it closes in.
            RANGED_SUPPRESSION_TICKS_AUTOMATIC = b
                    .comment("The same suppression window, for a soldier holding a SQUAD AUTOMATIC\n"
                            + "(a belt-fed weapon: TACZ's own MG classification).\n"
                            + "\n"
                            + "Keeping a position under fire so nobody can move through it is what a\n"
                            + "machine gun is FOR, so it holds far longer than a rifleman does - ten\n"
                            + "seconds is a burst, thirty is suppression. Everything else about the\n"
                            + "behaviour is identical: it still needs a recent sighting of the SAME\n"
                            + "enemy, a line of fire to the remembered spot, and to be inside the firing\n"
                            + "band, so a gunner never stands blazing at a wall.\n"
                            + "\n"
                            + "Only TACZ ships belt-fed weapons, so this has no effect with Warium or\n"
                            + "musketmod. 0 disables suppression for machine gunners specifically.\n"
                            + "Default: 600 (30 s)\n")
                    .defineInRange("rangedSuppressionTicksAutomatic", 600, 0, 20 * 60 * 10);

            // Only a switch; the set of see-through blocks is read from the gun mod's own tag and
            // config at runtime, so no block list lives here.
            BULLET_SIGHT_THROUGH_COVER = b
                    .comment("A recruit holding a TACZ gun SEES through the cover its bullets go through.\n"
                            + "Every shooting decision in the game asks hasLineOfSight, which is stopped by\n"
                            + "leaves, fences and glass - none of which stop a TACZ bullet. So a rifleman\n"
                            + "behind a tree was judged blind: the aimed-fire goal stood down and the\n"
                            + "INACCURATE suppression burst took over, our squads decided he had no line of\n"
                            + "fire and eventually charged him into melee, and he never acquired targets\n"
                            + "through foliage at all.\n"
                            + "What counts as see-through is asked of TACZ itself, live: its bullet_ignore\n"
                            + "block tag (iron bars, fences, fence gates and leaves as shipped), its\n"
                            + "PassThroughBlocks config list, and glass/panes/bars while its DestroyGlass\n"
                            + "option is on. Editing the TACZ config or a datapack therefore moves this with\n"
                            + "it, and nothing is assumed on our side.\n"
                            + "Only TACZ guns: arrows, muskets and Warium rounds are stopped by leaves like\n"
                            + "anything else, and telling those troops otherwise would leave them shooting a\n"
                            + "hedge forever.\n"
                            + "Costs nothing when the shot is already clear or genuinely walled off.\n"
                            + "false = recruits are as blind as vanilla. Default: true\n")
                    .define("bulletSightThroughCover", true);

            // Range 0 to 24,000 ticks. The default of 60 means three seconds of continuous fire at
            // one threat before the whole group charges; 0 keeps the bait posture until a soldier
            // is hit.
            RANGED_SUSTAINED_FIRE_TICKS = b
                    .comment("HOLD-THE-LINE escalation from SUSTAINED FIRE. With holdBaitEnabled a threat\n"
                            + "sitting between engageRadius and the chase leash is only baited: the squad\n"
                            + "waits and just the archers shoot at it. That posture escalates when a soldier\n"
                            + "is HIT (takingFire) \u2014 but archers plinking from the line are never hit, so an\n"
                            + "enemy that never advances was shot at forever while the rest of the garrison\n"
                            + "stood by and the village never reacted. If our own ranged soldiers have been\n"
                            + "firing at the same threat for this many ticks, the zone turns hot and the\n"
                            + "whole group charges it, exactly as if it had drawn blood. 20 ticks = 1 second.\n"
                            + "Set to 0 to disable the escalation (pure bait posture). Default: 60 (3 s)\n")
                    .defineInRange("rangedSustainedFireTicks", 60, 0, 20 * 60 * 20);

            // Gates both of the keys that follow; the hole rescue tries the climb first and
            // teleports only if the soldier is still stuck.
            STUCK_RECOVERY_ENABLED = b
                    .comment("Rescue soldiers that fall into a cave/hole while patrolling. A managed\n"
                            + "soldier that is stuck (no horizontal progress) AND more than\n"
                            + "stuckBelowSurface blocks below the village surface for stuckTimeoutTicks is\n"
                            + "first given a chance to climb out (see the climb system); if it is still\n"
                            + "stuck it is hard-teleported back to its squad zone. Other soldiers never\n"
                            + "path down toward a fallen member. Default: true\n")
                    .define("stuckRecoveryEnabled", true);

            // Whole blocks, 2 to 64. At the default of 4, a soldier 3 blocks below the surface
            // never counts as fallen however long it stalls.
            STUCK_BELOW_SURFACE = b
                    .comment("How many blocks below the village surface a patrolling soldier must be to\n"
                            + "count as \"fallen into a hole\" for stuck recovery. Default: 4\n")
                    .defineInRange("stuckBelowSurface", 4, 2, 64);

            // Range 20 to 100,000 ticks; the default 200 is ten seconds of being stuck below the
            // surface before the teleport.
            STUCK_TIMEOUT_TICKS = b
                    .comment("How long (ticks) a soldier must be stuck below the surface before it is\n"
                            + "teleported back to its squad. 20 ticks = 1 second. Default: 200 (10 s)\n")
                    .defineInRange("stuckTimeoutTicks", 200, 20, 100000);

            // Range 0 to 100,000 ticks, with 0 turning the water rescue off. Worked with the
            // half-rate drain: 150 ticks in water followed by 100 ticks ashore leaves 150 minus
            // 50, that is 100, still counted toward the 200-tick limit.
            STUCK_WATER_TIMEOUT_TICKS = b
                    .comment("How long (ticks) a soldier must stay in water before it is rescued: a\n"
                            + "soldier swimming in circles in a river or a lake is stuck, not patrolling.\n"
                            + "A patrolling soldier is teleported back to its squad zone / village center;\n"
                            + "a soldier marching to attack another village is instead put on the nearest\n"
                            + "road or bridge (falling back to the nearest dry land), so the assault is not\n"
                            + "cancelled. Having a target does NOT protect a soldier (swimming forever\n"
                            + "after an enemy it never reaches is exactly the case to break) -- only\n"
                            + "actually trading blows does, see 'stuckWaterCombatGraceTicks'. Soldiers\n"
                            + "riding or being carried are never affected.\n"
                            + "On dry land the counter drains at half the rate it fills, so a ford is\n"
                            + "harmless but a soldier bobbing in and out of a lake edge is still rescued.\n"
                            + "20 ticks = 1 second. 0 disables the water rescue. Default: 200 (10 s)\n")
                    .defineInRange("stuckWaterTimeoutTicks", 200, 0, 100000);

            // Range 0 to 100,000 ticks. At the default of 100, a soldier that dealt or took a hit
            // within the last five seconds is left alone; 0 lets the rescue ignore combat.
            STUCK_WATER_COMBAT_GRACE_TICKS = b
                    .comment("How recently (ticks) a soldier must have DEALT or TAKEN a hit for the water\n"
                            + "rescue above to leave it alone. Ranged hits and shield-blocked hits count.\n"
                            + "A soldier really fighting in the water is never pulled out of the fight;\n"
                            + "one that only keeps a target it cannot reach is.\n"
                            + "20 ticks = 1 second. 0 makes the water rescue ignore combat entirely.\n"
                            + "Default: 100 (5 s)\n")
                    .defineInRange("stuckWaterCombatGraceTicks", 100, 0, 100000);

            // Extends only the water rescue; the cave/hole rescue stays limited to village
            // soldiers whatever this is set to.
            STUCK_WATER_RESCUE_PLAYER_RECRUITS = b
                    .comment("Apply the water rescue above to the recruits a PLAYER hired as well, not\n"
                            + "only to village soldiers. Same conditions (stuckWaterTimeoutTicks plus the\n"
                            + "combat grace), but the destination is where that recruit was told to be:\n"
                            + "the position it was ordered to move to, the entity it protects, its owner\n"
                            + "when following, or its hold position -- falling back to the nearest dry\n"
                            + "land. It always lands on dry, standable ground and never inside a block.\n"
                            + "A recruit whose owner (or the entity it protects) is swimming or boating\n"
                            + "nearby is never pulled out: that swim is an order, not a snag.\n"
                            + "The cave/hole rescue is NEVER applied to a player's recruits -- a player\n"
                            + "may legitimately send them down a ravine or a mine.\n"
                            + "Default: true\n")
                    .define("stuckWaterRescuePlayerRecruits", true);

            // Only a switch; the detection and call-out distance is workerAlertRadius below, which
            // is separate from garrisonDefenseRadius.
            WORKER_ALERT_ENABLED = b
                    .comment("Village workers (lumberjack, miner, farmer, shepherd, rancher, builder) raise\n"
                            + "the alarm for their faction when they are attacked or spot an enemy nearby, so\n"
                            + "the garrison/nearest squad converges to defend them. Default: true\n")
                    .define("workerAlertEnabled", true);

            // Range 4 to 128 blocks, as a double; the default of 24 is a fifth of the default
            // garrison radius of 120.
            WORKER_ALERT_RADIUS = b
                    .comment("Radius (blocks) around an attacked/threatened worker in which a faction enemy\n"
                            + "triggers the alarm and within which its own garrison is called to respond.\n"
                            + "Default: 24\n")
                    .defineInRange("workerAlertRadius", 24.0D, 4.0D, 128.0D);

            // Applies in every dimension and location, and it changes only block damage, never the
            // damage taken by entities.
            CREEPER_BLOCK_DAMAGE_SUPPRESS = b
                    .comment("When a recruit is what provoked a creeper (the creeper is targeting a recruit,\n"
                            + "or a recruit was the last mob to hurt it), its explosion does NO block damage\n"
                            + "\u2014 so recruits fighting creepers around a village don't crater the builds and\n"
                            + "terrain. Entity damage is unchanged (the creeper still hurts what it hits).\n"
                            + "Applies everywhere, not only inside claims. Default: true\n")
                    .define("creeperBlockDamageSuppress", true);

            // Gates the two knockback values below; the climbing exception is applied where the
            // reduction runs, not here.
            RECRUIT_KNOCKBACK_REDUCTION_ENABLED = b
                    .comment("Heavily reduce the knockback recruits receive from ALL attacks, so they\n"
                            + "hold their ground in battle. The reduction is skipped while a recruit is\n"
                            + "climbing a wall (so it is not shaken off the ladder). Default: true\n")
                    .define("recruitKnockbackReductionEnabled", true);

            // The file key is recruitKnockbackMultiplier. Range 0 to 1. Worked: a vanilla melee
            // knockback strength of 0.4 shrinks to 0.02 at the default of 0.05, and at 1.0 it
            // stays unchanged.
            RECRUIT_KNOCKBACK_MULT = b
                    .comment("Multiplier applied to knockback strength taken by recruits. 0.05 = they\n"
                            + "only feel 5% of the normal knockback. 1.0 = normal.\n"
                            + "\n"
                            + "Knockback still EXISTS at this value - it is meant to be felt as a small\n"
                            + "stagger rather than as a shove. A line that is pushed apart by every blow\n"
                            + "cannot hold a wall or a gate, and archers behind it end up shooting their\n"
                            + "own men in the back.\n"
                            + "\n"
                            + "\u26a0\ufe0f WAS 0.15 BEFORE 1.0.7.93TC-145. A config file that already exists keeps\n"
                            + "whatever it was given - Forge never rewrites a key that is already there -\n"
                            + "so an established world does NOT pick this up. Set it by hand, or use\n"
                            + "/vrconfig reset military confirm (which resets every other key in\n"
                            + "military.toml too).\n"
                            + "\n"
                            + "Default: 0.05\n")
                    .defineInRange("recruitKnockbackMultiplier", 0.05D, 0.0D, 1.0D);

            // Range 0 to 1, an upward speed given only on the ground. The default 0.05 is one
            // eighth of the 0.4 the help text equates with vanilla's full hop.
            RECRUIT_KNOCKBACK_VERTICAL = b
                    .comment("Upward \"hop\" applied to a recruit when it is hit while standing on the\n"
                            + "ground. The horizontal knockback stays reduced (recruitKnockbackMultiplier)\n"
                            + "so they hold their ground. 0.4 ~= vanilla's full vertical knockback,\n"
                            + "0.0 = no hop at all.\n"
                            + "\n"
                            + "Kept just above zero rather than at zero: a hit that moves a soldier not\n"
                            + "at all reads as the blow having missed, and the tiny lift is the only\n"
                            + "feedback a melee line gives that it is being worked on. It is small\n"
                            + "enough that nobody is lifted out of a formation.\n"
                            + "\n"
                            + "\u26a0\ufe0f WAS 0.4 BEFORE 1.0.7.93TC-145 - a bounce big enough to throw men out of\n"
                            + "a line. A config file that already exists keeps whatever it was given -\n"
                            + "Forge never rewrites a key that is already there - so an established world\n"
                            + "does NOT pick this up. Set it by hand, or use\n"
                            + "/vrconfig reset military confirm (which resets every other key in\n"
                            + "military.toml too).\n"
                            + "\n"
                            + "Default: 0.05\n")
                    .defineInRange("recruitKnockbackVertical", 0.05D, 0.0D, 1.0D);

            // Only handling through the vanilla item-use state is affected, so weapons that reload
            // without that state keep full movement.
            RANGED_DISCIPLINE_ENABLED = b
                    .comment("A ranged recruit STANDS STILL while it draws, charges or reloads, and\n"
                            + "moves at reduced speed for a moment after the shot.\n"
                            + "\n"
                            + "Without it archery costs nothing: a bowman walks, flees and chases at\n"
                            + "full speed with the string back, so there is no moment at which a charge\n"
                            + "can punish him and no reason to bring anything else. The draw is now the\n"
                            + "commitment.\n"
                            + "\n"
                            + "Applies to bows, crossbows and muskets - anything worked through the\n"
                            + "vanilla \"using an item\" state - and so covers a bowman, a crossbowman and\n"
                            + "a nomad alike.\n"
                            + "\n"
                            + "MODERN FIREARMS (TACZ, Warium) are deliberately NOT affected. What this\n"
                            + "models is HANDLING, and the weapons genuinely differ: a longbow needs a\n"
                            + "static stance and the whole body to draw, a musket needs powder, ball and\n"
                            + "ramrod - which is why drill manuals put ranks at a halt to do it - and a\n"
                            + "magazine change is routine on the move. A rifleman keeping his feet while\n"
                            + "reloading is the reason this rule exists, not a hole in it: it is what\n"
                            + "makes a medieval line commit to its ground and a modern one not have to.\n"
                            + "\n"
                            + "false = the old behaviour, shooters move freely at all times.\n"
                            + "Default: true\n")
                    .define("rangedDisciplineEnabled", true);

            // Range 0 to 200 ticks; the default 20 is one second of reduced speed, cut short by a
            // new draw or by a melee weapon, and mounted shooters skip it.
            RANGED_RECOVER_TICKS = b
                    .comment("How long a shooter moves at reduced speed after loosing a shot.\n"
                            + "20 ticks = 1 second.\n"
                            + "\n"
                            + "It ends early when he starts to draw again (by then he is rooted anyway,\n"
                            + "so the two rules never fight) and when he switches to a MELEE weapon - a\n"
                            + "man who has decided to close is no longer an archer and should not be\n"
                            + "walking like one.\n"
                            + "\n"
                            + "MOUNTED shooters are exempt from this part. A nomad is a bowman on a\n"
                            + "horse and the horse is the entire reason the unit exists; slowing him\n"
                            + "after every shot would delete it rather than balance it. He is still\n"
                            + "rooted while actually drawing.\n"
                            + "\n"
                            + "0 = no recovery penalty, only the rooting. Default: 20\n")
                    .defineInRange("rangedRecoverTicks", 20, 0, 200);

            // Range 0 to 1, the share of normal speed kept. Worked: at the default 0.5, a shooter
            // normally at 0.3 moves at 0.15 during recovery; 0.0 roots him.
            RANGED_RECOVER_SPEED = b
                    .comment("Share of its normal speed a shooter keeps during rangedRecoverTicks.\n"
                            + "0.5 = half speed. 1.0 = no penalty. 0.0 = rooted for the whole recovery.\n"
                            + "Default: 0.5\n")
                    .defineInRange("rangedRecoverSpeed", 0.5D, 0.0D, 1.0D);

            // Range 0 to 12,000 ticks (ten minutes). The default 100 is five seconds afloat before
            // the rider dismounts; 0 keeps mounted recruits in the saddle.
            MOUNT_WATER_BAIL_TICKS = b
                    .comment("How long a HORSEMAN or NOMAD stays in water before he gives up the horse.\n"
                            + "20 ticks = 1 second.\n"
                            + "\n"
                            + "A horse is buoyant, so a mounted recruit who walks into deep water is\n"
                            + "pushed up and falls back for ever - the horse visibly bobs - and neither\n"
                            + "the mount nor the rider can get out of it, because a passenger issues no\n"
                            + "movement of his own. The pair floats there for the rest of the save.\n"
                            + "\n"
                            + "When this runs out the rider dismounts, wades to the nearest dry footing\n"
                            + "(see mountWaterBailShoreRadius) and fights on foot. The horse is removed,\n"
                            + "because leaving it behind leaves the bobbing horse this exists to fix -\n"
                            + "EXCEPT a horse belonging to a player, which is only dismounted, never\n"
                            + "deleted.\n"
                            + "\n"
                            + "0 = off: mounted recruits stay on their horses in water. Default: 100 (5 s)\n")
                    .defineInRange("mountWaterBailTicks", 100, 0, 20 * 60 * 10);

            // Whole blocks, 2 to 16. The search cost grows with the cube of the radius: 8 reads at
            // 2, 216 at the default of 6, and 4,096 at 16, paid once per bail.
            MOUNT_WATER_BAIL_SHORE_RADIUS = b
                    .comment("How far (blocks) a recruit dismounting in water looks for dry footing.\n"
                            + "Kept SMALL on purpose: this is wading ashore, not a rescue, and a\n"
                            + "generous radius would teleport a man across the river he was supposed to\n"
                            + "be stopped by. Finding no bank leaves him swimming, which he can do -\n"
                            + "being on the horse is the thing that stopped him.\n"
                            + "\n"
                            + "Cost is the cube of this number in block reads, once, when a mount times\n"
                            + "out. Default: 6\n")
                    .defineInRange("mountWaterBailShoreRadius", 6, 2, 16);

            // The crit uses the player conditions and the 1.5 times damage the help text lists; a
            // worker never crits regardless of this switch.
            RECRUIT_CRITS_ENABLED = b
                    .comment("A recruit that strikes while FALLING lands a critical hit, on the same\n"
                            + "conditions and for the same 1.5x damage a player's crit uses (falling,\n"
                            + "off the ground, not on a ladder, not in water, not blinded, not riding,\n"
                            + "not sprinting).\n"
                            + "\n"
                            + "This is a rule about the world rather than about a unit: a man who drops\n"
                            + "off a wall onto your head has done the thing crits exist to reward, and it\n"
                            + "would be strange for that to work only when a player does it. It also\n"
                            + "gives terrain a say in an assault - attacking downhill or off a rampart is\n"
                            + "worth something.\n"
                            + "\n"
                            + "Workers never crit. Default: true\n")
                    .define("recruitCritsEnabled", true);

            // Depends on recruitCritsEnabled: with that off, the jump gains nothing, since only
            // falling blows are crits.
            RECRUIT_CRIT_JUMP_ENABLED = b
                    .comment("ELITES, village LEADERS and named COMPANIONS (Reve, HEROBRINE) jump in\n"
                            + "melee to earn the falling crit above. HEROBRINE's summons do NOT, and\n"
                            + "neither does any ordinary soldier.\n"
                            + "\n"
                            + "A jump is a real cost - it gives up the ground, and a man in the air is\n"
                            + "not blocking - so handing it to every recruit would turn every melee in\n"
                            + "the world into a hopping match. Giving it to the units that are already\n"
                            + "meant to feel dangerous is what makes an elite read as a better FIGHTER\n"
                            + "rather than as a bigger health bar.\n"
                            + "\n"
                            + "Requires recruitCritsEnabled. Default: true\n")
                    .define("recruitCritJumpEnabled", true);

            // Range 4 to 200 ticks. Worked: at the default of 20 and about six ticks to the apex,
            // a jump started around tick 14 after the last blow lands the next swing on the way
            // down.
            RECRUIT_CRIT_JUMP_INTERVAL = b
                    .comment("The melee swing interval the jump is timed against, in ticks.\n"
                            + "\n"
                            + "There is no \"about to swing\" hook on a mob, so the jump is timed off the\n"
                            + "PREVIOUS landed blow: a jump takes about six ticks to reach its apex, so\n"
                            + "leaving the ground shortly before the next swing is due puts the recruit\n"
                            + "on the way down as it lands. This must match the melee attack interval of\n"
                            + "the recruits mod (20 ticks = 1 second) or the jumps land out of step and\n"
                            + "simply stop producing crits.\n"
                            + "\n"
                            + "Raise it if a content mod slows melee swings down. It changes WHEN they\n"
                            + "jump, never how hard they hit. Default: 20\n")
                    .defineInRange("recruitCritJumpInterval", 20, 4, 200);

            // Applies only to recruits with a sword or axe in the pack; a musket with a bayonet
            // already counts as melee, so it is left as is.
            MELEE_DRAW_ENABLED = b
                    .comment("A recruit armed with a bow, a crossbow or a musket fights hand to hand\n"
                            + "with the SWORD or AXE in its pack instead of clubbing with the gun,\n"
                            + "when an enemy is close enough to hit it.\n"
                            + "\n"
                            + "The base mod already draws the blade - its melee goal does it the\n"
                            + "moment the fight closes - but each of the three ranged goals puts the\n"
                            + "gun back into the hand on the very next tick, from inside the question\n"
                            + "\"should I be shooting?\". They win every tick, so a musketeer with a\n"
                            + "sword AND an axe in his pack still beat people with the musket, and a\n"
                            + "shooter never appeared to draw the shield breaker either. This lets go\n"
                            + "of the hand while the enemy is in reach, and takes it back the moment\n"
                            + "he is not.\n"
                            + "\n"
                            + "Only applies to a recruit that HAS a sword or an axe to draw: an archer\n"
                            + "with nothing else in his pack keeps exactly the behaviour he had, or\n"
                            + "suppressing his bow would take his weapon away and give him nothing. A\n"
                            + "musket WITH A BAYONET needs no rule and is untouched - it is already a\n"
                            + "melee weapon and the melee goal is happy to keep it.\n"
                            + "\n"
                            + "Set false to go back to clubbing.\n"
                            + "Default: true\n")
                    .define("meleeDrawEnabled", true);

            // Covers any breaker in the pack regardless of who supplied it; the draw timing is
            // limited by shieldBreakerSwitchTicks below.
            SHIELD_BREAKER_SWITCH_ENABLED = b
                    .comment("A recruit carrying a shield-breaking weapon (an axe, or anything listed\n"
                            + "in armory.shieldbreakerItems / the village_recruits:shield_breakers tag)\n"
                            + "DRAWS it when its target is blocking with a shield, and puts it away\n"
                            + "again afterwards.\n"
                            + "\n"
                            + "The weapon is carried in the pack, so it costs a soldier nothing in\n"
                            + "fighting strength - unlike the old behaviour, where one recruit in three\n"
                            + "carried an axe as its primary weapon and fought its whole war with the\n"
                            + "worse weapon to be ready for a moment that might never come.\n"
                            + "\n"
                            + "ANY recruit with a breaker in its pack does this, whoever gave it to\n"
                            + "them; only the BUYING of one is a village matter (see\n"
                            + "armory.autoGearShieldbreakerOneIn).\n"
                            + "\n"
                            + "Default: true\n")
                    .define("shieldBreakerSwitchEnabled", true);

            // Range 20 to 20*60 = 1,200 ticks, one minute. At the default of 100, a toggling
            // shield can cost a recruit at most one interrupted swing per five seconds; at the
            // 20-tick floor that rises to one per second.
            SHIELD_BREAKER_SWITCH_TICKS = b
                    .comment("Minimum ticks between drawing the shield breaker, and how long a target\n"
                            + "must go WITHOUT blocking before it is put away again. 20 ticks = 1s.\n"
                            + "\n"
                            + "\u26a0\ufe0f This is the bound on a real exploit, not a tuning knob for feel. A\n"
                            + "shield can be raised and lowered as fast as a player likes, and drawing a\n"
                            + "weapon interrupts the swing it was in the middle of - so without a limit,\n"
                            + "flicking an offhand shield on and off would stop a soldier ever landing a\n"
                            + "blow. At the default a player toggling his shield can cost a recruit at\n"
                            + "most one swing every five seconds.\n"
                            + "\n"
                            + "It is also why the axe is not put away the instant a shield drops: a man\n"
                            + "who toggles keeps meeting the axe (he plainly has a shield), while a man\n"
                            + "whose shield actually broke stops blocking for good and sees the sword\n"
                            + "come back after this long.\n"
                            + "\n"
                            + "Lower it and the switch becomes more responsive AND more abusable.\n"
                            + "Default: 100 (5s)\n")
                    .defineInRange("shieldBreakerSwitchTicks", 100, 20, 20 * 60);

            // Fires only while both conditions hold: the target is blocking and the recruit holds
            // a breaker. The charge below sets how often and how hard.
            SHIELD_BREAKER_FLURRY_ENABLED = b
                    .comment("A recruit holding a shield breaker CHOPS at a raised guard instead of\n"
                            + "waiting for a full swing - the same trade a player makes against a\n"
                            + "shield: many fast blows, each for a fraction of its damage, every one of\n"
                            + "which can still disable the shield.\n"
                            + "\n"
                            + "Without it a mob has no such option at all. It has no attack-strength\n"
                            + "ticker: the melee goal swings on a fixed interval, always at full damage,\n"
                            + "and nothing can make it come sooner - so a recruit facing a shield stood\n"
                            + "hitting it once a second and having the whole blow absorbed. That is what\n"
                            + "made a shield wall feel unanswerable even after the village had bought\n"
                            + "axes for it.\n"
                            + "\n"
                            + "\u26a0\ufe0f It fires ONLY while the target is actually blocking AND the recruit\n"
                            + "holds a shield breaker, and that is load-bearing rather than fussy: a\n"
                            + "partial-charge flurry is a raw damage GAIN against an unarmoured target,\n"
                            + "so letting it happen generally would turn every melee in the world into a\n"
                            + "spam-fest. Against a raised shield nearly all of it is absorbed and what\n"
                            + "it actually buys is the disable.\n"
                            + "\n"
                            + "Default: true\n")
                    .define("shieldBreakerFlurryEnabled", true);

            // Range 0.05 to 1.0. Worked with a 20-tick swing: 0.1 gives a blow every 2 ticks at
            // 0.2 + 0.01 * 0.8 = 0.208 of damage; 0.05 gives a blow every tick at 0.202; 1.0 gives
            // the ordinary swing at full strength.
            SHIELD_BREAKER_FLURRY_CHARGE = b
                    .comment("How far a flurry blow is charged, 0.1 = 10%.\n"
                            + "\n"
                            + "It sets both halves of the trade at once, exactly as it does for a\n"
                            + "player. The blows come one per this share of a normal swing (0.1 = ten\n"
                            + "times as often) and each lands for vanilla's own attack-strength curve,\n"
                            + "0.2 + charge^2 * 0.8 - so at 0.1 a blow does about a fifth of its damage.\n"
                            + "\n"
                            + "1.0 = ordinary full-strength swings, i.e. no flurry.\n"
                            + "Default: 0.1\n")
                    .defineInRange("shieldBreakerFlurryCharge", 0.1D, 0.05D, 1.0D);

            // Gates both the damage divisor and the velocity removal below, and it covers workers
            // as well as soldiers.
            RECRUIT_CRYSTAL_PROTECTION_ENABLED = b
                    .comment("Protect every recruit (Workers included) from player-PvP explosion\n"
                            + "tactics based on end crystals and invalid respawn explosions. Disable\n"
                            + "this to restore vanilla damage and knockback for those sources.\n"
                            + "Default: true\n")
                    .define("recruitCrystalProtectionEnabled", true);

            // Range 1 to 1000. The floor of 1 means the division never amplifies damage and never
            // divides by zero. Worked: a 20-damage blast at the default of 25 lands as 0.8.
            RECRUIT_CRYSTAL_DAMAGE_DIVISOR = b
                    .comment("End-crystal and respawn-anchor damage taken by recruits is divided by\n"
                            + "this number. 25 means 25x less damage; 1 means normal damage. Vanilla\n"
                            + "represents exploding beds and respawn anchors with the same\n"
                            + "bad-respawn-point damage type, so this protection necessarily covers\n"
                            + "both. Default: 25\n")
                    .defineInRange("recruitCrystalDamageDivisor", 25.0D, 1.0D, 1000.0D);

            // Separate from recruitKnockbackMultiplier because these blasts set velocity directly;
            // true removes that velocity entirely instead of scaling it.
            RECRUIT_CRYSTAL_NO_KNOCKBACK = b
                    .comment("Completely remove the velocity imparted to recruits by protected\n"
                            + "end-crystal / bad-respawn-point explosions. This is separate from the\n"
                            + "general recruit knockback multiplier because vanilla explosions write\n"
                            + "velocity directly instead of firing LivingKnockBackEvent. Default: true\n")
                    .define("recruitCrystalNoKnockback", true);

            // Gates the five lifetime and budget keys below; player corpses are excluded whatever
            // they are set to.
            RECRUIT_CORPSE_CLEANUP_ENABLED = b
                    .comment("Clean up Corpse-mod bodies created for dead recruits. Only recruit\n"
                            + "corpses are touched; player corpses are never touched. Default: true\n")
                    .define("recruitCorpseCleanupEnabled", true);

            // Range 20 to 720,000 ticks, the ceiling being ten hours. The default of 3000 is two
            // and a half minutes outside villages and battles.
            RECRUIT_CORPSE_DESPAWN_TICKS = b
                    .comment("Lifetime of a recruit corpse outside this addon's villages and outside\n"
                            + "active battles. 20 ticks = 1 second. Default: 3000 (2 min 30 s)\n")
                    .defineInRange("recruitCorpseDespawnTicks", 3000, 20, 720000);

            // Range 20 to 720,000 ticks, paired with the maximum below. At the defaults each
            // corpse gets a fixed lifetime between 200 and 300 ticks, 10 to 15 seconds, so a
            // massacre expires spread over five seconds rather than in one tick.
            RECRUIT_CORPSE_VILLAGE_MIN_TICKS = b
                    .comment("Minimum lifetime of a recruit corpse inside a Village Recruits Addon\n"
                            + "village while no battle is active. Each corpse receives a stable time\n"
                            + "between this and recruitCorpseVillageMaxTicks, preventing a simultaneous\n"
                            + "cleanup spike. Default: 200 (10 s)\n")
                    .defineInRange("recruitCorpseVillageMinTicks", 200, 20, 720000);

            // Range-checked separately from the minimum, so a file may hold a maximum below the
            // minimum; as the help text states, such a value is raised to the minimum when it is
            // used.
            RECRUIT_CORPSE_VILLAGE_MAX_TICKS = b
                    .comment("Maximum randomized lifetime inside an addon village with no battle.\n"
                            + "Values below recruitCorpseVillageMinTicks are clamped to the minimum at\n"
                            + "runtime. Default: 300 (15 s)\n")
                    .defineInRange("recruitCorpseVillageMaxTicks", 300, 20, 720000);

            // Range 0 to 10,000 corpses per fight; at 0, every corpse in a fight counts as excess
            // and is queued for the staggered cleanup.
            RECRUIT_CORPSE_BATTLE_LIMIT = b
                    .comment("Corpses retained in each active field battle or contested addon village.\n"
                            + "Once a fight exceeds this count, only its oldest excess corpses become\n"
                            + "eligible for staggered cleanup. Default: 100\n")
                    .defineInRange("recruitCorpseBattleLimit", 100, 0, 10_000);

            // Range 1 to 100 removals per level per second, shared by expiry and overflow. Worked:
            // 100 excess corpses at the default of 4 take 25 seconds to clear.
            RECRUIT_CORPSE_CLEANUP_PER_PASS = b
                    .comment("Maximum recruit corpses removed per level per second. This budget covers\n"
                            + "normal expiry and battle overflow together, preventing mass-death cleanup\n"
                            + "from becoming a lag spike. Default: 4\n")
                    .defineInRange("recruitCorpseCleanupPerPass", 4, 1, 100);

            // Only a switch; how long the facing lasts after a hit is shieldFaceMemoryTicks below.
            SHIELD_FACE_SHOOTER = b
                    .comment("Should a recruit holding his shield TURN to face whoever is shooting\n"
                            + "him?\n"
                            + "Minecraft only blocks damage arriving from the direction the blocker is\n"
                            + "facing, so a recruit with his shield up and his back to an archer takes\n"
                            + "every arrow in full - the shield looks raised and does nothing. Turning\n"
                            + "him is what makes it work at all.\n"
                            + "Turn this off only if you want the shield to be purely a matter of\n"
                            + "where his own AI happens to be looking.\n"
                            + "Default: true")
                    .define("shieldFaceShooter", true);

            // Range 1 to 12,000 ticks; the floor keeps a memory of at least one tick, and the
            // default 100 keeps the facing for five seconds after the last hit.
            SHIELD_FACE_MEMORY_TICKS = b
                    .comment("How long after being hit a recruit keeps facing his attacker while\n"
                            + "blocking, in ticks (20 = 1 second).\n"
                            + "Long enough to bridge an archer reload, short enough that he does not\n"
                            + "keep his back to a live fight because somebody shot him once.\n"
                            + "Default: 100 (5 seconds)")
                    .defineInRange("shieldFaceMemoryTicks", 100, 1, 12000);

            // Range 0 to 200 ticks, default 0 meaning off. Worked: 20 ticks holds the guard one
            // second after the draw ends, about the flight time the help text gives for sixty
            // blocks.
            SHIELD_HOLD_TICKS = b
                    .comment("How long a recruit keeps his shield up after the reason for raising\n"
                            + "it went away, in ticks (20 = 1 second).\n"
                            + "This fixes a base-mod behaviour: a recruit raises his shield while an\n"
                            + "enemy is DRAWING a bow, and the archer stops using the bow the very\n"
                            + "instant he shoots - so the shield came down on the same tick the\n"
                            + "arrow left the string. He blocked the draw, which is harmless, and\n"
                            + "stood unguarded for the flight, which is the part that hurts.\n"
                            + "20 covers an arrow crossing about sixty blocks.\n"
                            + "\n"
                            + "DEFAULT 0 (OFF). It is off because holding a shield and eating are the\n"
                            + "same hand: while the guard is up the recruit cannot eat, and a recruit\n"
                            + "who cannot eat cannot heal. In a long fight the base mod raises the\n"
                            + "shield again the moment it wants to and this re-holds each time it\n"
                            + "drops, so a soldier can end up inside a hold nearly all the time. A\n"
                            + "hungry recruit is now released immediately whatever this is set to, but\n"
                            + "the trade is real and the safe side of it is off.\n"
                            + "Default: 0")
                    .defineInRange("shieldHoldTicks", 0, 0, 200);

            // Closes the "combat" table opened at the start. It must pair with that push, or any
            // keys the builder registers afterwards would end up nested under combat and be read
            // from a different path.
            b.pop();
        }

    }

}
