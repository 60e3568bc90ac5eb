/*
 * Declares the mod's common Forge config values for troop transfers between villages, the AI
 * auto-balancer and its capital-defense bonus, elite recruits, the Reve respawn delay and
 * HEROBRINE's stats. The nested holder keeps one public spec handle per setting, and two private
 * builder methods fill those handles. Each builder pushes a TOML section, then defines every key
 * with its default, its range and the description written into the file, then pops the section.
 * The handles stay null until their builder method has run against a ForgeConfigSpec.Builder. Each
 * builder must pop exactly what it pushed, or later keys land in the wrong section.
 */
package com.example.villagerecruits.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Holds no state of its own; every setting lives in the nested Common instance.
 */
public class VRConfig {

    /**
     * The fields are public and non-final so the builder methods can assign them after
     * construction. Each one is a handle resolved through the built spec, not a number copied at
     * build time.
     */
    public static class Common {
        // ---- Troop move / auto-balancing (intra-faction troop redistribution)
        public ForgeConfigSpec.BooleanValue TROOP_MOVE_ENABLED;
        /**
         * Stored under the key "abstractColumns", which is not derived from the field name.
         * Renaming the field keeps existing config files working, but renaming the key would not.
         */
        public ForgeConfigSpec.BooleanValue TROOP_COLUMNS_ENABLED;
        /**
         * This is a DoubleValue because the literal 80.0 selects the double overload of
         * defineInRange; an int literal would return an IntValue and no longer fit this field.
         * With the default of 80, the hide distance is 120 blocks (1.5 x 80), which leaves a
         * 40-block band where the column keeps its current state.
         */
        public ForgeConfigSpec.DoubleValue TROOP_COLUMN_REVEAL_RADIUS;
        public ForgeConfigSpec.BooleanValue TROOP_COLUMN_WALK;
        /**
         * Measured in whole blocks with a floor of 1, so a re-aim can never be triggered by zero
         * movement of the record.
         */
        public ForgeConfigSpec.IntValue TROOP_COLUMN_RALLY_SLACK;
        /**
         * Multiplies columnRevealRadius. With the defaults, 2.0 x 80 means a walking soldier is
         * teleported once he is more than 160 blocks behind; at the caps, 8.0 x 512, the limit is
         * 4096 blocks. The floor of 1.0 keeps the walking limit from ever being tighter than the
         * reveal radius.
         */
        public ForgeConfigSpec.DoubleValue TROOP_COLUMN_TELEPORT_SLACK;
        /**
         * The leader is counted separately from this number. With the default of 3, a source
         * village keeps at least four members including its leader, and 0 allows every member
         * except the leader to leave.
         */
        public ForgeConfigSpec.IntValue TROOP_MOVE_MIN_GARRISON;
        public ForgeConfigSpec.BooleanValue AUTO_BALANCE_ENABLED;
        /**
         * Measured in ticks at 20 per second. The default 6000 is five minutes, the floor of 200
         * is ten seconds and the ceiling of 1728000 is 24 hours.
         */
        public ForgeConfigSpec.IntValue AUTO_BALANCE_COOLDOWN;
        /**
         * A donor and a recipient further apart than this many blocks (800 by default) are never
         * paired for a move.
         */
        public ForgeConfigSpec.IntValue AUTO_BALANCE_RADIUS;
        /**
         * Applies only to the spare troops above minGarrison. A donor with 10 members and
         * minGarrison 3 has 7 spare, and the default of 0.5 moves about half of those. A value of
         * 0.0 moves none, even with auto-balancing enabled.
         */
        public ForgeConfigSpec.DoubleValue AUTO_BALANCE_FRACTION;
        /**
         * Beyond this distance (700 by default), a foreign village adds nothing to a village's
         * frontline priority. It shares that default with capitalDefenseThreatRadius.
         */
        public ForgeConfigSpec.IntValue AUTO_BALANCE_FRONTLINE_RANGE;
        /**
         * The enemy and neutral weights scale the two proximity terms of the same score. With the
         * defaults of 1.0 and 0.5, a neutral village counts half as much as an enemy village at
         * the same distance. Setting either weight to 0 removes that kind of neighbour from the
         * score.
         */
        public ForgeConfigSpec.DoubleValue AUTO_BALANCE_WEIGHT_ENEMY;
        public ForgeConfigSpec.DoubleValue AUTO_BALANCE_WEIGHT_NEUTRAL;

        // Capital defense: extra reinforcement priority for an AI faction's capital when
        // hostile strength is nearby.
        public ForgeConfigSpec.BooleanValue CAPITAL_DEFENSE_ENABLED;
        /**
         * The capital's extra score is weight x threatFraction. With the default weight of 1.5 and
         * hostile strength at 40% of the capital's own, the bonus is 0.6. A capital with a threat
         * fraction of 0 gains nothing, whatever the weight.
         */
        public ForgeConfigSpec.DoubleValue CAPITAL_DEFENSE_WEIGHT;
        /**
         * Ranges from 16 to 2000, which is narrower at the top than frontlineRange's cap of 10000,
         * so the two can only be kept equal up to 2000 blocks.
         */
        public ForgeConfigSpec.IntValue CAPITAL_DEFENSE_THREAT_RADIUS;
        /**
         * Capped at 1.0, so neutral strength never counts for more than the same amount of enemy
         * strength. At the default of 0.5, 100 neutral strength weighs the same as 50 enemy
         * strength.
         */
        public ForgeConfigSpec.DoubleValue CAPITAL_DEFENSE_NEUTRAL_WEIGHT;

        // ---- Elite super-recruits (rare, stronger, never a leader, can attack)
        public ForgeConfigSpec.BooleanValue ELITE_ENABLED;
        /**
         * Rolled once for each newly spawned village recruit. A value of 0.05 gives about one
         * elite in twenty recruits, 1.0 makes every new recruit an elite, and 0.0 makes none.
         */
        public ForgeConfigSpec.DoubleValue ELITE_SPAWN_CHANCE;
        /**
         * All four elite stat multipliers have a floor of 1.0, so they can only raise stats. For
         * example, a recruit with 20 max health reaches 50 under the default multiplier of 2.5.
         */
        public ForgeConfigSpec.DoubleValue ELITE_HEALTH_MULT;
        public ForgeConfigSpec.DoubleValue ELITE_DAMAGE_MULT;
        public ForgeConfigSpec.DoubleValue ELITE_ATTACK_SPEED_MULT;
        public ForgeConfigSpec.DoubleValue ELITE_SPEED_MULT;
        /**
         * This is a separate switch, so turning it off puts elites back under the same
         * player-damage reduction as ordinary recruits.
         */
        public ForgeConfigSpec.BooleanValue ELITE_NO_PLAYER_DAMAGE_DEBUFF;
        // false (default) => elites do NOT get special hand-picked gear; they rely on much
        // stronger base stats instead (see below). They still wear any ordinary tier gear
        // the evolution system hands out to any recruit.
        public ForgeConfigSpec.BooleanValue ELITE_GIVE_EQUIPMENT;
        // Permanent base-stat bonuses given to an elite, compensating for the missing
        // netherite set (~20 armor).
        public ForgeConfigSpec.DoubleValue ELITE_ARMOR_BONUS;
        /**
         * Armor and toughness are granted as separate flat bonuses (16 and 8 by default). These
         * bonuses, together with knockback resistance, are what replaces gear when
         * eliteGiveEquipment is false.
         */
        public ForgeConfigSpec.DoubleValue ELITE_ARMOR_TOUGHNESS_BONUS;
        /**
         * The range of 0 to 1 is the scale of the knockback-resistance attribute itself, where 1
         * blocks knockback entirely.
         */
        public ForgeConfigSpec.DoubleValue ELITE_KNOCKBACK_RESIST;
        // Special abilities + permanent minor buffs.
        public ForgeConfigSpec.BooleanValue ELITE_ABILITIES_ENABLED;

        // ---- Reve
        public ForgeConfigSpec.IntValue REVE_RESPAWN_TICKS;

        // ---- HEROBRINE
        public ForgeConfigSpec.IntValue HEROBRINE_COST_BLOCKS;
        /**
         * The upper bound written as 1E06 is one million. The floor of 1 keeps maximum health
         * positive.
         */
        public ForgeConfigSpec.DoubleValue HEROBRINE_MAX_HEALTH;
        public ForgeConfigSpec.DoubleValue HEROBRINE_DAMAGE_BONUS;
        /**
         * Crit chance and crit multiplier act together. With 0.1 and 5.0, one hit in ten deals
         * five times the damage on average, so expected melee output is 1.4 times that of plain
         * hits (0.9 + 0.1 x 5).
         */
        public ForgeConfigSpec.DoubleValue HEROBRINE_MELEE_CRIT_CHANCE;
        public ForgeConfigSpec.DoubleValue HEROBRINE_MELEE_CRIT_MULT;
        /**
         * The floor of 0.1 lets this value slow HEROBRINE down, unlike the elite multipliers,
         * which have a floor of 1.0.
         */
        public ForgeConfigSpec.DoubleValue HEROBRINE_ATTACK_SPEED_MULT;
        public ForgeConfigSpec.DoubleValue HEROBRINE_MOVEMENT_SPEED_MULT;
        public ForgeConfigSpec.DoubleValue HEROBRINE_NORMAL_LIGHTNING_DAMAGE;
        /**
         * Bolt counts below level 20 and at level 20 are set independently. Both range from 1 to
         * 64, and neither range forces the level-20 count to be the larger one.
         */
        public ForgeConfigSpec.IntValue HEROBRINE_NORMAL_LIGHTNING_BOLTS;
        public ForgeConfigSpec.IntValue HEROBRINE_MAX_LIGHTNING_BOLTS;
        /**
         * Every HEROBRINE cooldown is in ticks from 1 to 72000 (one hour), so none can be zero.
         * The fields named MAX are stored under keys containing "Level20".
         */
        public ForgeConfigSpec.IntValue HEROBRINE_NORMAL_LIGHTNING_COOLDOWN;
        public ForgeConfigSpec.IntValue HEROBRINE_MAX_LIGHTNING_COOLDOWN;
        public ForgeConfigSpec.DoubleValue HEROBRINE_MAJOR_LIGHTNING_DAMAGE;
        public ForgeConfigSpec.IntValue HEROBRINE_MAJOR_LIGHTNING_COOLDOWN;
        public ForgeConfigSpec.IntValue HEROBRINE_MAX_MAJOR_LIGHTNING_COOLDOWN;
        public ForgeConfigSpec.IntValue HEROBRINE_TELEPORT_COOLDOWN;
        public ForgeConfigSpec.IntValue HEROBRINE_MAX_TELEPORT_COOLDOWN;

        /**
         * Pushing "troopmove" first makes every key below resolve as troopmove.<key>, for example
         * troopmove.minGarrison, which is the path the capital-defense description points users
         * to.
         */
        private void buildTroopMove(final ForgeConfigSpec.Builder b) {
            b.push("troopmove");
            // Each description ends with an empty string, which leaves a blank comment line after
            // it in the generated file. The same pattern repeats through both builders.
            TROOP_MOVE_ENABLED = b
                    .comment("Enable moving troops between two villages of the SAME faction.",
                            "Used both by the player command (map menu \"Move troops\") and by",
                            "the AI frontline auto-balancing below. Default: true",
                            "")
                    .define("enabled", true);
            TROOP_COLUMNS_ENABLED = b
                    .comment("Moved troops WALK. Instead of being teleported, they leave their village",
                            "as a column that travels the map and only joins the destination when it",
                            "gets there - so distance costs time, a march can be met on the road, and",
                            "reinforcements that are beaten never arrive.",
                            "",
                            "It also lets an OFFLINE village send and receive troops at all, which",
                            "the teleport could not: it needed both ends loaded, so most villages,",
                            "most of the time, could do neither.",
                            "",
                            "Turn this off to go back to the instant transfer. Default: true",
                            "")
                    .define("abstractColumns", true);
            TROOP_COLUMN_REVEAL_RADIUS = b
                    .comment("How close a player must be for a marching column to put real soldiers on",
                            "the ground. Beyond 1.5x this they go back to being a record.",
                            "",
                            "The gap between the two is deliberate: with a single threshold, a player",
                            "standing exactly on it spawns and despawns the whole column every pass.",
                            "Default: 80",
                            "")
                    .defineInRange("columnRevealRadius", 80.0, 16.0, 512.0);
            TROOP_COLUMN_WALK = b
                    .comment("Soldiers marching with a column WALK with it.",
                            "The column's position is a record that advances on a timer, and the men",
                            "standing on it were never told to go anywhere - so they stood still,",
                            "fell behind, and were teleported forward the moment they were more than",
                            "columnRevealRadius out. What a player saw was a line of statues jumping",
                            "along the road.",
                            "They are now given the record's position as somewhere to march to, which",
                            "they re-aim at as it moves. A man in a fight is not marched - his own",
                            "combat AI outranks it - and the teleport stays as the recovery for a man",
                            "who is genuinely STUCK rather than as the way the column travels.",
                            "Default: true",
                            "")
                    .define("columnWalk", true);
            TROOP_COLUMN_RALLY_SLACK = b
                    .comment("How far the column's position has to move before the men are re-aimed at",
                            "it, in blocks.",
                            "Re-aiming makes each soldier recompute his route, so re-aiming every pass",
                            "would be pathfinding paid for nothing - the record only advances a few",
                            "blocks a second. Default: 6",
                            "")
                    .defineInRange("columnRallySlack", 6, 1, 128);
            TROOP_COLUMN_TELEPORT_SLACK = b
                    .comment("How many times columnRevealRadius a man who is STILL WALKING may fall",
                            "behind before he is teleported to the column anyway.",
                            "Inside this, a soldier who is on his feet and closing the gap is left to",
                            "close it. Beyond it he is snapped up regardless: he is on the wrong side",
                            "of a lake or a cliff and no amount of walking is going to fix it.",
                            "A man who is not walking at all, or who failed to get any closer since",
                            "the last pass, is teleported as soon as he is outside the radius - that",
                            "is the stuck case the teleport exists for.",
                            "1.0 = teleport as soon as he is outside the radius, walking or not (the",
                            "behaviour before columnWalk existed). Default: 2.0",
                            "")
                    .defineInRange("columnTeleportSlack", 2.0, 1.0, 8.0);
            TROOP_MOVE_MIN_GARRISON = b
                    .comment("Minimum members that must always stay behind in the SOURCE village",
                            "when troops are moved away from it (the leader is never moved and is",
                            "counted on top of this). Default: 3",
                            "")
                    .defineInRange("minGarrison", 3, 0, 200);
            AUTO_BALANCE_ENABLED = b
                    .comment("Let AI (village_) factions automatically redistribute their troops",
                            "between their own villages, draining quiet interior villages to",
                            "reinforce the ones closest to enemy and neutral villages (the",
                            "frontline). Default: true",
                            "")
                    .define("autoBalanceEnabled", true);
            AUTO_BALANCE_COOLDOWN = b
                    .comment("Cooldown (in ticks) between auto-balancing moves by the same",
                            "faction. 20 ticks = 1 second. Default: 6000 (5 min)",
                            "")
                    .defineInRange("autoBalanceCooldownTicks", 6000, 200, 1728000);
            AUTO_BALANCE_RADIUS = b
                    .comment("Max distance (blocks) between a donor village and a recipient village",
                            "for the AI to move troops between them. Default: 800",
                            "")
                    .defineInRange("autoBalanceRadius", 800, 50, 10000);
            AUTO_BALANCE_FRACTION = b
                    .comment("Fraction of a donor village's spare troops (above the minimum",
                            "garrison) that are moved to the frontline in a single balancing",
                            "step. Default: 0.5",
                            "")
                    .defineInRange("autoBalanceFraction", 0.5, 0.0, 1.0);
            AUTO_BALANCE_FRONTLINE_RANGE = b
                    .comment("Distance (blocks) at which a foreign (enemy/neutral) village stops",
                            "contributing to a village's frontline priority. Closer foreign",
                            "villages = higher priority = more reinforcements. Default: 700",
                            "")
                    .defineInRange("frontlineRange", 700, 50, 10000);
            AUTO_BALANCE_WEIGHT_ENEMY = b
                    .comment("Weight of proximity to the nearest ENEMY village in the frontline score. Default: 1.0")
                    .defineInRange("weightEnemy", 1.0, 0.0, 100.0);
            AUTO_BALANCE_WEIGHT_NEUTRAL = b
                    .comment("Weight of proximity to the nearest NEUTRAL village in the frontline score. Default: 0.5")
                    .defineInRange("weightNeutral", 0.5, 0.0, 100.0);

            // The capital-defense keys are defined before the pop, so they live in the troopmove
            // section beside the balancer they modify rather than in a section of their own.
            CAPITAL_DEFENSE_ENABLED = b
                    .comment("When an AI faction's CAPITAL (its main center) has enemy/neutral",
                            "villages with real strength nearby, give it EXTRA reinforcement",
                            "priority in the auto-balancer above, so more troops flow to the",
                            "capital. Losing a capital shatters a faction, so it is worth defending",
                            "harder. A safe interior capital gets no bonus; secondary villages still",
                            "keep their minimum garrison (troopmove.minGarrison). Default: true",
                            "")
                    .define("capitalDefenseEnabled", true);
            CAPITAL_DEFENSE_WEIGHT = b
                    .comment("Strength of the capital's extra priority. The bonus added to the",
                            "capital's frontline score is weight x threatFraction, where",
                            "threatFraction (0..1) is nearby hostile strength relative to own",
                            "strength around the capital. Higher = more troops pulled to a",
                            "threatened capital. Default: 1.5",
                            "")
                    .defineInRange("capitalDefenseWeight", 1.5, 0.0, 100.0);
            CAPITAL_DEFENSE_THREAT_RADIUS = b
                    .comment("Radius (blocks) around the capital within which enemy/neutral strength",
                            "is measured to decide how threatened the capital is. Matches the attack/",
                            "frontline range (attack.radius / autoBalance.frontlineRange) so an enemy",
                            "village within striking distance counts as a threat, not only one almost",
                            "touching the capital. Default: 700",
                            "")
                    .defineInRange("capitalDefenseThreatRadius", 700, 16, 2000);
            CAPITAL_DEFENSE_NEUTRAL_WEIGHT = b
                    .comment("How much NEUTRAL (non-enemy, non-ally) strength near the capital counts",
                            "toward the threat, relative to enemy strength (1.0). Default: 0.5",
                            "")
                    .defineInRange("capitalDefenseNeutralWeight", 0.5, 0.0, 1.0);
            // Closes troopmove. Without this pop, the push in buildElites would nest the elites
            // section inside troopmove and change every elite key's path.
            b.pop();
        }

        /**
         * Besides the elite keys, this method also defines the Reve and HEROBRINE keys before its
         * single pop. All of them therefore sit in the elites section, for example
         * elites.reveRespawnTicks.
         */
        private void buildElites(final ForgeConfigSpec.Builder b) {
            b.push("elites");
            ELITE_ENABLED = b
                    .comment("Enable rare \"elite\" super-recruits that spawn randomly among village",
                            "recruits. They are stronger than leaders (more health, damage and attack",
                            "speed) and carry special names, but can NEVER be elected village leader,",
                            "so they are free to march out and attack. Default: true",
                            "")
                    .define("eliteEnabled", true);
            ELITE_SPAWN_CHANCE = b
                    .comment("Probability that a newly spawned village recruit becomes an elite. Keep",
                            "it low — elites are meant to be rare champions. Default: 0.05 (5%)",
                            "")
                    .defineInRange("eliteSpawnChance", 0.05, 0.0, 1.0);
            ELITE_HEALTH_MULT = b
                    .comment("Max-health multiplier applied to elite recruits. Default: 2.5")
                    .defineInRange("eliteHealthMultiplier", 2.5, 1.0, 20.0);
            ELITE_DAMAGE_MULT = b
                    .comment("Attack-damage multiplier applied to elite recruits. Default: 2.0")
                    .defineInRange("eliteDamageMultiplier", 2.0, 1.0, 20.0);
            ELITE_ATTACK_SPEED_MULT = b
                    .comment("Attack-speed multiplier applied to elite recruits. Default: 1.5")
                    .defineInRange("eliteAttackSpeedMultiplier", 1.5, 1.0, 10.0);
            ELITE_SPEED_MULT = b
                    .comment("Movement-speed multiplier applied to elite recruits. Default: 1.15")
                    .defineInRange("eliteMovementSpeedMultiplier", 1.15, 1.0, 5.0);
            ELITE_NO_PLAYER_DAMAGE_DEBUFF = b
                    .comment("When true, elite recruits ignore the player-damage-reduction debuff:",
                            "they deal FULL damage to real players (unlike ordinary recruits, whose",
                            "damage to players is reduced by the combat settings). Default: true",
                            "")
                    .define("eliteNoPlayerDamageDebuff", true);
            // When this is false, the armor, toughness and knockback bonuses below are the elite's
            // substitute for the netherite set, and they are applied either way.
            ELITE_GIVE_EQUIPMENT = b
                    .comment("Give elites a strong hand-crafted netherite armor+sword set on spawn.",
                            "When FALSE (the default), elites do NOT get special gear: instead they",
                            "rely on much higher stats (see eliteArmorBonus / eliteKnockbackResistance",
                            "below) and on their special abilities (eliteAbilitiesEnabled), while still",
                            "picking up ordinary tier gear from the evolution system like any recruit.",
                            "Default: false",
                            "")
                    .define("eliteGiveEquipment", false);
            // Ranges from 0 to 30. The default of 16 sits below the roughly 20 armor of a full
            // netherite set, so an elite without gear stays slightly under a geared one on armor
            // alone.
            ELITE_ARMOR_BONUS = b
                    .comment("Flat ARMOR points permanently added to an elite (on top of any armor it",
                            "wears). Compensates for not handing elites special gear: a full netherite",
                            "set is ~20 armor. Default: 16.0",
                            "")
                    .defineInRange("eliteArmorBonus", 16.0, 0.0, 30.0);
            ELITE_ARMOR_TOUGHNESS_BONUS = b
                    .comment("Flat ARMOR TOUGHNESS points permanently added to an elite (reduces damage",
                            "from heavy hits, like netherite armor does). Default: 8.0",
                            "")
                    .defineInRange("eliteArmorToughnessBonus", 8.0, 0.0, 20.0);
            ELITE_KNOCKBACK_RESIST = b
                    .comment("Flat KNOCKBACK RESISTANCE permanently added to an elite (0 = none, 1 =",
                            "cannot be knocked back at all). Makes a champion hold its ground.",
                            "Default: 0.6",
                            "")
                    .defineInRange("eliteKnockbackResistance", 0.6, 0.0, 1.0);
            ELITE_ABILITIES_ENABLED = b
                    .comment("Give elites special abilities and permanent minor buffs (fire resistance,",
                            "and a \"second wind\" that heals them with Regeneration + Resistance when",
                            "they drop below 40% health in combat). Default: true",
                            "")
                    .define("eliteAbilitiesEnabled", true);
            // A value of 0 is allowed, meaning no delay. The ceiling of 72000 ticks is one hour,
            // and the default of 3000 is 150 seconds.
            REVE_RESPAWN_TICKS = b
                    .comment("Reve respawn delay after death, in ticks. Default: 3000 (2:30)")
                    .defineInRange("reveRespawnTicks", 3000, 0, 72000);
            // Counted in emerald blocks, not emeralds. A value of 0 makes the purchase free.
            HEROBRINE_COST_BLOCKS = b
                    .comment("Emerald BLOCKS taken from the player to buy HEROBRINE. Default: 150")
                    .defineInRange("herobrineCostEmeraldBlocks", 150, 0, 100000);
            // Only the level-1 value is configured here, and the per-level growth stated in the
            // description is not a setting.
            HEROBRINE_MAX_HEALTH = b
                    .comment("HEROBRINE's exact level-1 maximum health. He gains 2 HP per level. Default: 500")
                    .defineInRange("herobrineMaxHealth", 500.0, 1.0, 1E06);
            HEROBRINE_DAMAGE_BONUS = b
                    .comment("Flat attack-damage bonus added to HEROBRINE. Default: 20")
                    .defineInRange("herobrineDamageBonus", 20.0, 0.0, 10000.0);
            HEROBRINE_MELEE_CRIT_CHANCE = b
                    .comment("Chance for each HEROBRINE melee hit to become a critical hit. Default: 0.10 (10%)")
                    .defineInRange("herobrineMeleeCriticalChance", 0.1, 0.0, 1.0);
            HEROBRINE_MELEE_CRIT_MULT = b
                    .comment("Total damage multiplier of a HEROBRINE melee critical hit. Default: 5.0")
                    .defineInRange("herobrineMeleeCriticalMultiplier", 5.0, 1.0, 100.0);
            HEROBRINE_ATTACK_SPEED_MULT = b
                    .comment("Attack-speed multiplier for HEROBRINE. Default: 4.0")
                    .defineInRange("herobrineAttackSpeedMultiplier", 4.0, 0.1, 100.0);
            HEROBRINE_MOVEMENT_SPEED_MULT = b
                    .comment("Movement-speed multiplier for HEROBRINE. Stacks with long-distance running. Default: 2.0")
                    .defineInRange("herobrineMovementSpeedMultiplier", 2.0, 0.1, 100.0);
            HEROBRINE_NORMAL_LIGHTNING_DAMAGE = b
                    .comment("Damage dealt by each normal HEROBRINE lightning strike. Default: 25")
                    .defineInRange("herobrineNormalLightningDamage", 25.0, 0.0, 10000.0);
            HEROBRINE_NORMAL_LIGHTNING_BOLTS = b
                    .comment("Targets struck by normal lightning before level 20. Default: 2")
                    .defineInRange("herobrineNormalLightningBolts", 2, 1, 64);
            HEROBRINE_MAX_LIGHTNING_BOLTS = b
                    .comment("Targets struck by normal lightning at level 20. Default: 4")
                    .defineInRange("herobrineLevel20LightningBolts", 4, 1, 64);
            HEROBRINE_NORMAL_LIGHTNING_COOLDOWN = b
                    .comment("Normal lightning cooldown in ticks. Default: 200 (10 seconds)")
                    .defineInRange("herobrineNormalLightningCooldownTicks", 200, 1, 72000);
            HEROBRINE_MAX_LIGHTNING_COOLDOWN = b
                    .comment("Level-20 normal lightning cooldown. Default: 150 (7.5 seconds)")
                    .defineInRange("herobrineLevel20LightningCooldownTicks", 150, 1, 72000);
            HEROBRINE_MAJOR_LIGHTNING_DAMAGE = b
                    .comment("Damage dealt by level-15 major lightning. Default: 40")
                    .defineInRange("herobrineMajorLightningDamage", 40.0, 0.0, 10000.0);
            HEROBRINE_MAJOR_LIGHTNING_COOLDOWN = b
                    .comment("Major lightning cooldown in ticks. Default: 600 (30 seconds)")
                    .defineInRange("herobrineMajorLightningCooldownTicks", 600, 1, 72000);
            HEROBRINE_MAX_MAJOR_LIGHTNING_COOLDOWN = b
                    .comment("Level-20 major lightning cooldown. Default: 400 (20 seconds)")
                    .defineInRange("herobrineLevel20MajorLightningCooldownTicks", 400, 1, 72000);
            HEROBRINE_TELEPORT_COOLDOWN = b
                    .comment("Level-10 combat teleport cooldown. Default: 100 ticks (5 seconds)")
                    .defineInRange("herobrineTeleportCooldownTicks", 100, 1, 72000);
            HEROBRINE_MAX_TELEPORT_COOLDOWN = b
                    .comment("Level-20 combat teleport cooldown. Default: 50 ticks (2.5 seconds)")
                    .defineInRange("herobrineLevel20TeleportCooldownTicks", 50, 1, 72000);
            HEROBRINE_CRATER_RADIUS = b
                    .comment("Horizontal radius of major-lightning craters. Village-protected blocks are never changed. Default: 3")
                    .defineInRange("herobrineCraterRadius", 3, 0, 16);
            HEROBRINE_CRATER_DEPTH = b
                    .comment("Depth of major-lightning craters. Village-protected blocks are never changed. Default: 2")
                    .defineInRange("herobrineCraterDepth", 2, 0, 16);
            HEROBRINE_SUMMON_CAP = b
                    .comment("Maximum personal soldiers from levels 5-19. Default: 7")
                    .defineInRange("herobrineSummonCap", 7, 0, 256);
            HEROBRINE_MAX_SUMMON_CAP = b
                    .comment("Maximum personal soldiers at level 20. Default: 15")
                    .defineInRange("herobrineLevel20SummonCap", 15, 0, 256);
            // Closes elites, so everything from eliteEnabled through the HEROBRINE keys sits under
            // that one push.
            b.pop();
        }

    }
}
