/*
 * Defines the tech-tree options of a Forge common config. The nested Common class holds one
 * ForgeConfigSpec value handle per option. Its private buildTechnology registers each option with
 * a ForgeConfigSpec.Builder inside a "technology" section and stores the returned handle in the
 * matching field. The handles are null until that method has run, and the builder must then be
 * built into a spec and loaded by Forge before other code reads values through get(). Each
 * option's key, default and allowed range live only in these calls, and the key string, not the
 * Java field name, is what appears in the config file.
 */
package com.example.villagerecruits.config;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Outer holder for the config types with no state of its own; the options live on instances of the
 * nested Common class.
 */
public class VRConfig {

    /**
     * Being static, Common can be created without a VRConfig instance. Its handles are instance
     * fields, though, so code reading an option needs the same Common object whose buildTechnology
     * filled them.
     */
    public static class Common {

        /**
         * Every handle below is public, non-final and null at first. buildTechnology assigns each
         * one exactly once, and get() on it later returns the value loaded from the file rather
         * than the default written here.
         */
        public ForgeConfigSpec.BooleanValue TECH_ENABLED;
        public ForgeConfigSpec.BooleanValue STARTER_TECH_ENABLED;
        public ForgeConfigSpec.BooleanValue TECH_PARALLEL_RESEARCH_ENABLED;
        /**
         * Read together with TECH_PARALLEL_RESEARCH_ENABLED. According to the option text, this
         * threshold is ignored when that switch is false.
         */
        public ForgeConfigSpec.IntValue TECH_SECOND_SLOT_MIN_POPULATION;
        public ForgeConfigSpec.DoubleValue TECH_COST_MULTIPLIER;
        public ForgeConfigSpec.DoubleValue TECH_RESEARCH_MULTIPLIER;
        public ForgeConfigSpec.DoubleValue TECH_LEVEL_GROWTH;
        public ForgeConfigSpec.IntValue TECH_RESEARCH_INTERVAL_TICKS;
        public ForgeConfigSpec.DoubleValue TECH_RESEARCH_BASE_RATE;
        public ForgeConfigSpec.DoubleValue TECH_RESEARCH_PER_VILLAGER;
        public ForgeConfigSpec.DoubleValue TECH_RESEARCH_PER_WORKER;
        public ForgeConfigSpec.BooleanValue TECH_AI_RESEARCH_ENABLED;
        public ForgeConfigSpec.IntValue TECH_AI_COOLDOWN_TICKS;
        /**
         * The wildcard list type is the one Builder.defineList returns, so the field must be
         * declared this way to accept that assignment.
         */
        public ForgeConfigSpec.ConfigValue<List<? extends String>> TECH_DISABLED_LIST;
        public ForgeConfigSpec.DoubleValue TECH_AI_FIREARM_PRIORITY;
        public ForgeConfigSpec.BooleanValue TECH_ARMOUR_ALARM_ENABLED;
        public ForgeConfigSpec.IntValue TECH_ARMOUR_ALARM_TICKS;
        public ForgeConfigSpec.DoubleValue TECH_ARMOUR_RESEARCH_PRIORITY;
        public ForgeConfigSpec.BooleanValue TECH_ARMOUR_ALARM_ALLIES;
        public ForgeConfigSpec.BooleanValue TECH_ARMOUR_ALARM_ANNOUNCE;
        public ForgeConfigSpec.DoubleValue TECH_CAPACITY_BONUS_PER_LEVEL;
        public ForgeConfigSpec.DoubleValue TECH_SPECIAL_FORCES_CHANCE;
        public ForgeConfigSpec.BooleanValue TECH_PLAYER_AUTO_RESEARCH;
        public ForgeConfigSpec.IntValue TECH_PLAYER_AUTO_RESEARCH_GRACE_TICKS;
        public ForgeConfigSpec.DoubleValue TECH_ELITE_TRAINING_CHANCE;
        public ForgeConfigSpec.IntValue TECH_ELITE_TRAINING_INTERVAL_TICKS;
        public ForgeConfigSpec.BooleanValue TECH_COMBAT_MEDIC_ENABLED;
        public ForgeConfigSpec.DoubleValue TECH_COMBAT_MEDIC_CHANCE;
        public ForgeConfigSpec.IntValue TECH_COMBAT_MEDIC_PER_SOLDIERS;
        public ForgeConfigSpec.IntValue TECH_COMBAT_MEDIC_COOLDOWN_TICKS;
        public ForgeConfigSpec.DoubleValue TECH_COMBAT_MEDIC_RANGE;
        public ForgeConfigSpec.DoubleValue TECH_COMBAT_MEDIC_SAFE_RADIUS;
        public ForgeConfigSpec.DoubleValue TECH_COMBAT_MEDIC_HEAL_BELOW;
        public ForgeConfigSpec.IntValue TECH_BATTLE_MEDIC_CHARGES;
        public ForgeConfigSpec.IntValue TECH_BATTLE_MEDIC_COOLDOWN_TICKS;
        public ForgeConfigSpec.DoubleValue TECH_BATTLE_MEDIC_RANGE;
        public ForgeConfigSpec.DoubleValue TECH_BATTLE_MEDIC_SAFE_RADIUS;
        /**
         * The only plain string handle in the class. It has no range or validator, so whatever
         * text the file holds reaches readers as written.
         */
        public ForgeConfigSpec.ConfigValue<String> TECH_BATTLE_MEDIC_SYMBOL;
        public ForgeConfigSpec.DoubleValue TECH_BATTLE_MEDIC_HEAL_BELOW;
        public ForgeConfigSpec.BooleanValue TECH_COMBAT_MEDIC_HEALING_FIRST;
        public ForgeConfigSpec.BooleanValue TECH_BATTLE_MEDIC_HEALING_FIRST;
        public ForgeConfigSpec.DoubleValue TECH_SHIELD_BREAK_CHANCE;

        /**
         * Registers every technology option on the given builder and keeps each returned handle.
         * Being private, it can only be called from inside Common. It must run before the builder
         * is built into a spec, because options defined afterwards are not part of that spec. The
         * order of the calls is the order of keys in the written file.
         */
        private void buildTechnology(ForgeConfigSpec.Builder b) {
            // The comment call attaches to the push that follows, so this text documents the
            // section itself. Every define up to the pop below is stored as technology.<key>.
            b.comment("Tech tree: research costs, research pace, AI research, admin bans.")
                .push("technology");

            // Keys are relative to the section, so "enabled" here cannot collide with an "enabled"
            // key in another section. A boolean default makes define return a BooleanValue.
            TECH_ENABLED = b.comment(
                "Master switch. false = the whole tech tree stops existing:",
                "nothing can be researched and every already-researched technology",
                "stops applying (levels are KEPT, so turning this back on restores them).")
                .define("enabled", true);
            // The key string is the link between the file entry and this field. Renaming
            // starterTechEnabled would leave an existing file's entry under the old name feeding
            // nothing.
            STARTER_TECH_ENABLED = b.comment(
                "STARTER TECHNOLOGY: every faction opens with ONE free technology,",
                "granted instantly and costing nothing.",
                "A new faction starts with an empty tree and a long climb to anything",
                "that changes how it fights, so every faction's first hour is the same.",
                "The starter pick is the opening move - muskets early, a bigger",
                "warehouse, horsemen - and it is the first thing about a faction that",
                "is a CHOICE rather than an outcome.",
                "The pool is every TIER-1 technology that is implemented and whose mod",
                "is installed; it is derived, not listed, so it can never offer a pick",
                "that does nothing.",
                "It is a HEAD START, not a lock: everything in the pool stays in the",
                "tree and can still be researched normally afterwards.",
                "An AI faction picks for itself; a player faction's leader picks from",
                "the Research screen. Default: true")
                .define("starterTechEnabled", true);
            // Works together with secondSlotMinPopulation: a faction gets two slots only when this
            // is true and its population meets that threshold.
            TECH_PARALLEL_RESEARCH_ENABLED = b.comment(
                "SECOND RESEARCH SLOT: a faction large enough runs TWO research jobs",
                "at the same time, each advancing at the faction's full rate.",
                "Research is otherwise one job at a time no matter how big a faction",
                "grows, so a capital of eighty villagers advances down the tree in the",
                "same single file as a two-house hamlet. The second slot is what a",
                "grown village is FOR.",
                "Both jobs are still paid for separately and in full up front, so the",
                "second slot buys parallelism, never a discount.",
                "false = one job per faction, whatever its size. Default: true")
                .define("parallelResearchEnabled", true);
            // The range 0 to 100000 bounds what a loaded file may set. The lower bound 0 is the
            // setting the option text describes as two slots from the start.
            TECH_SECOND_SLOT_MIN_POPULATION = b.comment(
                "Villagers a faction needs before its SECOND research slot opens,",
                "counted from the population ledger across every village it owns (so",
                "offline villages count, exactly as they do for research speed).",
                "A job already running is never cancelled if the population later",
                "falls below this: the materials were already paid.",
                "0 = two slots from the start. Ignored when parallelResearchEnabled",
                "is false.")
                .defineInRange("secondSlotMinPopulation", 30, 0, 100000);
            // The floor is 0.0, so material costs can be removed entirely. For example, a 40-ingot
            // cost stays 40 at the default 1.0 and becomes 100 at 2.5.
            TECH_COST_MULTIPLIER = b.comment(
                "Global multiplier on every MATERIAL and INGOT research cost.",
                "2.0 = everything costs twice as much. Retunes the whole tree at once.")
                .defineInRange("costMultiplier", 1.0, 0.0, 100.0);
            // Unlike costMultiplier, the floor here is 0.01 rather than zero. Research time can be
            // cut to a hundredth but never removed: a 500-point requirement becomes 5 at 0.01.
            TECH_RESEARCH_MULTIPLIER = b.comment(
                "Global multiplier on every RESEARCH POINT requirement, i.e. on how",
                "long research takes once it has been paid for.")
                .defineInRange("researchMultiplier", 1.0, 0.01, 100.0);
            // Applying the stated formula with the default 1.6: level 1 costs base, level 2 costs
            // 1.6 times base, and level 3 costs 1.6^2 = 2.56 times base. The 1.0 floor means a
            // later level never costs less than the first.
            TECH_LEVEL_GROWTH = b.comment(
                "Cost growth per level of a multi-level technology: level N costs",
                "base x growth^(N-1), for materials and research time alike.",
                "1.0 = every level costs the same as the first.")
                .defineInRange("levelCostGrowth", 1.6, 1.0, 10.0);
            // Ticks run at 20 per second. The default 200 is 10 seconds, the floor 20 is one
            // second, and the ceiling 12000 is ten minutes.
            TECH_RESEARCH_INTERVAL_TICKS = b.comment(
                "How often research progress is added, in ticks (200 = 10s).",
                "The per-second rates below are scaled to this, so changing the",
                "interval changes the CPU cost of research, not its speed.")
                .defineInRange("researchIntervalTicks", 200, 20, 12000);
            // Combined as the three rate descriptions state, a faction with 30 villagers and 10
            // workers earns 0.5 + 30 x 0.08 + 10 x 0.25 = 5.4 points a second. At the 200-tick
            // interval that is 54 points per update.
            TECH_RESEARCH_BASE_RATE = b.comment(
                "Research points per SECOND a faction earns regardless of size.",
                "This is the floor that stops a devastated village researching at 0.")
                .defineInRange("researchBaseRate", 0.5, 0.0, 1000.0);
            // A per-head rate bounded between 0 and 100. Setting it to 0 leaves research
            // independent of plain population.
            TECH_RESEARCH_PER_VILLAGER = b.comment(
                "Extra research points per second per VILLAGER (from the population",
                "ledger, so offline villages still count).")
                .defineInRange("researchPerVillager", 0.08, 0.0, 100.0);
            // A per-worker rate with the same 0 to 100 bounds. At the defaults one worker adds as
            // much as about three villagers (0.25 against 0.08).
            TECH_RESEARCH_PER_WORKER = b.comment(
                "Extra research points per second per WORKER. Workers are worth more",
                "than plain villagers: they are the ones actually producing.")
                .defineInRange("researchPerWorker", 0.25, 0.0, 100.0);
            // This switch affects only AI factions. Player-faction research, including the steward
            // option further down, is governed by its own keys.
            TECH_AI_RESEARCH_ENABLED = b.comment(
                "Let AI village factions choose and start their own research.",
                "false = only player factions ever research, and AI villages stay",
                "at whatever level an admin granted them.")
                .define("aiResearchEnabled", true);
            // The 20-tick floor lets one AI faction decide at most once a second. The default 6000
            // is five minutes and the ceiling 720000 is ten hours.
            TECH_AI_COOLDOWN_TICKS = b.comment(
                "Minimum ticks between two research decisions by the SAME AI faction",
                "(6000 = 5 minutes). Only idle factions are ever evaluated.")
                .defineInRange("aiCooldownTicks", 6000, 20, 720000);
            // A flat bonus added to a score, so its effect depends on how large the other score
            // terms are. 0 removes it and 1000 is the cap.
            TECH_AI_FIREARM_PRIORITY = b.comment(
                "How much extra an AI faction wants the FIREARM branch (Gunpowder,",
                "Basic Firearms, Musketry, Firearm Machining, Precision Firearms),",
                "as a bonus on its research score.",
                "The AI otherwise ranks technologies by DEPTH and cost, and firearms",
                "are the deepest and dearest branch in the tree - so they came dead",
                "last behind every filler technology and no AI village ever fielded a",
                "gun. That was never a balance decision, just what falls out of the",
                "ordering.",
                "It is added to the score, not a branch override: an undefended village",
                "still researches Militia before guns. Techs whose mod is not installed",
                "are already excluded, so this can never make an AI chase a dead entry.",
                "0 = the old ordering (guns last). Default: 60.0")
                .defineInRange("aiFirearmPriority", 60.0, 0.0, 1000.0);
            // A boolean gate on the armour reaction. According to its text, armourResearchPriority
            // set to 0 has the same effect, so either key alone can silence the reaction.
            TECH_ARMOUR_ALARM_ENABLED = b.comment(
                "A faction that MEETS a battle tank starts researching an answer to it.",
                "Armour is the one thing a faction cannot fight its way out of: a musket",
                "ball is refused outright without Armor Piercing and an arrow can never",
                "get through at all, so a village that reacts to a tank by building more",
                "musketeers is doing the one thing that provably cannot work. The",
                "ordinary research scorer ranks by branch, depth and cost - none of which",
                "knows that something in the world has just made a whole line of troops",
                "useless.",
                "It pushes Armor Piercing and Battle Tanks, or - when the faction lacks",
                "them - the first PREREQUISITE it could actually start, since a",
                "technology whose prerequisites are unmet is not offered at all and",
                "wanting it would achieve nothing.",
                "Goes quiet the moment the faction can answer armour by any route.",
                "Needs Laendli Transportation to mean anything. Default: true")
                .define("armourAlarmEnabled", true);
            // The range runs from 1200 ticks (one minute) to 20 x 86400 = 1,728,000 ticks, one
            // real day at 20 ticks a second. The default 72000 is 3600 seconds, which equals three
            // 24000-tick Minecraft days.
            TECH_ARMOUR_ALARM_TICKS = b.comment(
                "How long a faction keeps reacting to the last tank it met.",
                "A fight is over in minutes while the research decision comes round on",
                "its own cooldown, possibly in a village on the other side of the map, so",
                "the sighting has to be remembered - and it has to expire, or a war",
                "fought days ago would still be steering research today.",
                "Default: 72000 ticks (one hour of play, three Minecraft days)")
                .defineInRange("armourAlarmTicks", 72000, 1200, 20 * 86400);
            // At defaults this bonus (90) exceeds the firearm bonus (60). With other score terms
            // equal, an alarmed faction's armour answer outranks a firearm candidate by 30.
            TECH_ARMOUR_RESEARCH_PRIORITY = b.comment(
                "How much extra an alarmed faction wants the answer to armour, as a",
                "bonus on its research score. Higher than aiFirearmPriority by default:",
                "that one lifts a branch the AI generally under-values, this one is a",
                "reaction to a specific threat that is already killing its soldiers.",
                "Added to the score, not a branch override - an undefended village still",
                "researches Militia first.",
                "0 = off (the same as armourAlarmEnabled false). Default: 90.0")
                .defineInRange("armourResearchPriority", 90.0, 0.0, 1000.0);
            // The key is armourAlarmWarnAllies, not a form of the field name. The warning travels
            // one hop only, so enabling this cannot spread an alarm past direct allies.
            TECH_ARMOUR_ALARM_ALLIES = b.comment(
                "A faction that meets a tank warns its ALLIES, and they start",
                "researching an answer too.",
                "An alliance that does not share this is one in name only: a tank is",
                "immune to arrows and to muskets without Armor Piercing, so an ally",
                "marching to help - which the call to arms exists to make it do -",
                "arrives with weapons that cannot touch the thing doing the killing,",
                "and finds out by losing an army.",
                "They inherit the ALARM, not the sighting: each ally then researches on",
                "its own terms, and one that can already answer armour ignores it.",
                "ONE hop, never passed on again - a chain of alliances would otherwise",
                "put every faction in the world on a war footing over one tank.",
                "Default: true")
                .define("armourAlarmWarnAllies", true);
            // Only the chat message depends on this switch. With it false, allies still receive
            // the research alarm whenever armourAlarmWarnAllies is true.
            TECH_ARMOUR_ALARM_ANNOUNCE = b.comment(
                "Tell an allied faction's online members, in chat, when they are warned",
                "about armour. Turn off to keep the research reaction without the",
                "message. Default: true")
                .define("armourAlarmAnnounce", true);
            // The empty default list bans nothing. The validator checks only that each entry is a
            // String, so nothing in this class compares entries against the key names listed in
            // the text.
            TECH_DISABLED_LIST = b.comment(
                "Technologies banned on this server, by key. A banned technology",
                "cannot be researched, stops applying if already researched, and",
                "refunds any research in progress.",
                "Keys: militia, bow_charge, shield_breaking, crossbow_charge,",
                "formations, garrisons, downed_revive, walls, siege_weapons,",
                "turrets, navy_seals, mercenaries, capacity,",
                "lockpicker, carrot_farming, mushroom_farming, flower_farming,",
                "golden_foods, horses, neutral_mobs, guns, muskets,",
                "firearm_machining (Warium), precision_firearms (TACZ)",
                "Example: [\"muskets\", \"guns\"]")
                .defineList("disabledTechs", java.util.List.of(), o -> o instanceof String);
            // Each level adds a fraction of the base cap. With a base cap of 1000 and the default
            // 0.25, level 3 gives 1000 x (1 + 3 x 0.25) = 1750.
            TECH_CAPACITY_BONUS_PER_LEVEL = b.comment(
                "[capacity] Extra material stockpile cap per level, as a fraction of",
                "the base cap. 0.25 = +25% per level, so level 3 = +75%.")
                .defineInRange("capacityBonusPerLevel", 0.25, 0.0, 10.0);
            // The chance scales linearly with technology level. At the default 0.01, level 5 gives
            // 5% per promotion.
            TECH_SPECIAL_FORCES_CHANCE = b.comment(
                "[navy_seals] Chance per LEVEL that a promotion produces an ELITE",
                "instead of an ordinary upgrade. 0.01 = 1% at level 1, 3% at level 3.",
                "Applies to player and AI factions alike.")
                .defineInRange("specialForcesChancePerLevel", 0.01, 0.0, 1.0);
            // This boolean gates the whole steward behaviour. The grace period below only changes
            // how soon the steward acts while the leader is online.
            TECH_PLAYER_AUTO_RESEARCH = b.comment(
                "The VILLAGE leader starts research for a PLAYER faction when its",
                "player leader is not doing so. Free slots only - anything the leader",
                "started is never touched - and a member's request is preferred over",
                "the village's own reading of the situation.",
                "Without this a faction whose leader logs off, or who simply never",
                "opens the research screen, sits on a full warehouse and advances not",
                "at all while every AI village around it keeps teching.",
                "Members are told in chat what was started, because the steward spends",
                "the faction's materials. Default: true")
                .define("playerAutoResearchEnabled", true);
            // A value of 0 lets the village leader act as soon as every slot is idle, even with
            // the player leader online. The ceiling 20 x 3600 x 24 = 1,728,000 ticks is one real
            // day, and the default 12000 is ten minutes.
            TECH_PLAYER_AUTO_RESEARCH_GRACE_TICKS = b.comment(
                "How long every slot must sit idle before the village leader steps in",
                "while the player leader is ONLINE. Offline there is nobody to defer",
                "to and it acts at the ordinary AI cooldown.",
                "The grace exists so a leader who just finished a project and is",
                "deciding what to buy next does not find the choice made for him.",
                "Default: 12000 (10 minutes)")
                .defineInRange("playerAutoResearchGraceTicks", 12000, 0, 20 * 3600 * 24);
            // Rolls add up over the interval below. At level 3 (1.5%) rolled once per 24000-tick
            // day, a soldier's chance of having become elite after ten days is 1 - 0.985^10, about
            // 14%.
            TECH_ELITE_TRAINING_CHANCE = b.comment(
                "[elite_training] Chance per LEVEL that a soldier rises to ELITE on",
                "one roll. 0.005 = 0.5% at level 1, 1.5% at level 3.",
                "Unlike navy_seals this is rolled on a TIMER, not on promotion, so a",
                "long-serving soldier who is never upgraded can still earn it.")
                .defineInRange("eliteTrainingChancePerLevel", 0.005, 0.0, 1.0);
            // The floor is 200 ticks (10 seconds) and the ceiling is 1,728,000 ticks (one real
            // day). At the floor, the same chance is rolled 120 times per Minecraft day instead of
            // once.
            TECH_ELITE_TRAINING_INTERVAL_TICKS = b.comment(
                "[elite_training] Ticks between rolls for each soldier.",
                "⚠️ The cadence is the whole balance of this technology, not the",
                "chance. At 0.5% rolled every 10 seconds an army is entirely ELITE",
                "within the hour; rolled once per Minecraft day it is a slow, visible",
                "reward for keeping men alive. Raise the chance to make elites more",
                "common; lower this only if you want them to arrive in a rush.",
                "Default: 24000 (one Minecraft day)")
                .defineInRange("eliteTrainingIntervalTicks", 24000, 200, 20 * 3600 * 24);
            // Unlike combatMedicChance, turning this off does not clear existing medic tags.
            // Switching it back on therefore brings back the same medics rather than new rolls.
            TECH_COMBAT_MEDIC_ENABLED = b.comment(
                "[combat_medics] Master switch for the tier-1 Combat Medics ability.",
                "Off = the technology can still be researched but no soldier ever acts",
                "as a medic. Existing medics keep their tag and simply stop throwing.")
                .define("combatMedicEnabled", true);
            // The range is 0 to 1. At the default 0.25, roughly 5 of 20 eligible soldiers would
            // roll medic before the per-village cap below is applied.
            TECH_COMBAT_MEDIC_CHANCE = b.comment(
                "[combat_medics] Chance that an ordinary soldier trains as a combat",
                "medic. Rolled ONCE per soldier and remembered - he is never asked",
                "again, win or lose, because a chance re-rolled every second is not a",
                "25% chance of anything: every soldier alive long enough would end up",
                "wearing a cross.",
                "Elites never roll (they have Battle Medics), and neither do the elected",
                "leader or a commander - the healing-first posture would pull an officer",
                "out of the fight he is leading.",
                "Default: 0.25")
                .defineInRange("combatMedicChance", 0.25, 0.0, 1.0);
            // Integer division worked through: 30 soldiers give 30 / 6 = 5 medics, 11 give 1, and
            // 5 give 0. The lower bound 0 is the uncapped setting the text describes, and the
            // maximum is 200.
            TECH_COMBAT_MEDIC_PER_SOLDIERS = b.comment(
                "[combat_medics] THE DYNAMIC CAP: one combat medic per this many",
                "soldiers in the village, recomputed as the garrison grows or shrinks.",
                "Integer division, so a village below the ratio gets NO medic rather",
                "than a fraction of one - which is what stops a four-man hamlet from",
                "being a two-man hospital.",
                "A soldier refused by the cap is left UNROLLED and asked again later,",
                "so a village that later doubles in size does fill its new slots.",
                "Set to 0 to remove the cap entirely and let the chance roll alone",
                "decide - not recommended, that is how you get an army of medics.",
                "Default: 6 (a 30-man garrison fields 5)")
                .defineInRange("combatMedicPerSoldiers", 6, 0, 200);
            // The floor is 20 ticks and the ceiling 20 x 3600 = 72000 ticks (one hour). For
            // comparison, the battle-medic defaults (1200 ticks over 3 charges) average one potion
            // every 400 ticks.
            TECH_COMBAT_MEDIC_COOLDOWN_TICKS = b.comment(
                "[combat_medics] Ticks before a combat medic's single potion is back.",
                "A combat medic gets ONE throw and then this wait, where an elite battle",
                "medic gets three throws that recover together - so at the defaults the",
                "rank-and-file medic throws one potion per 600 ticks against the elite's",
                "one per 400, on top of the weaker potion.",
                "Default: 600 (thirty seconds)")
                .defineInRange("combatMedicCooldownTicks", 600, 20, 20 * 3600);
            // Bounded between 2 and 48 blocks. It has the same default as battleMedicRange but its
            // own key, so the two medic ranks can be tuned apart.
            TECH_COMBAT_MEDIC_RANGE = b.comment(
                "[combat_medics] How far a combat medic looks for a wounded ally.")
                .defineInRange("combatMedicRange", 10.0, 2.0, 48.0);
            // Zero is allowed, which makes the enemy-proximity check cover no distance. The
            // ceiling 64 exceeds the 48-block search-range maximum, so the check radius can reach
            // farther than the search.
            TECH_COMBAT_MEDIC_SAFE_RADIUS = b.comment(
                "[combat_medics] A combat medic will not throw at a PATIENT who has an",
                "enemy within this radius - a splash potion lands on the man being",
                "healed, so thrown into a melee it heals whoever is fighting him too.",
                "The question is about the patient, never about the medic: a medic in",
                "contact can still treat the men who have pulled back behind him.")
                .defineInRange("combatMedicSafeRadius", 16.0, 0.0, 64.0);
            // A fraction of maximum health. An ally with 20 maximum health qualifies below 12 at
            // 0.6. At the ceiling 1.0, any ally short of full health qualifies.
            TECH_COMBAT_MEDIC_HEAL_BELOW = b.comment(
                "[combat_medics] Only heal an ally below this fraction of its maximum",
                "health. 0.6 = wait until someone is under 60%.")
                .defineInRange("combatMedicHealBelow", 0.6, 0.05, 1.0);
            // A separate key from battleMedicHealingFirst, so the posture can differ between the
            // single-charge combat medic and the elite battle medic.
            TECH_COMBAT_MEDIC_HEALING_FIRST = b.comment(
                "[combat_medics] A combat medic with somebody to treat stops looking",
                "for a fight until there is nobody left to treat. With a single charge",
                "this window is short by construction - it lapses the moment the potion",
                "is thrown.",
                "It still DEFENDS itself: the rule refuses a NEW target, never the enemy",
                "already hitting it.")
                .define("combatMedicHealingFirst", true);
            // At least one charge is required, and at most 32. Together with the cooldown below,
            // the defaults give 3 potions per 1200 ticks.
            TECH_BATTLE_MEDIC_CHARGES = b.comment(
                "[battle_medics] Potions an elite may throw before it must wait out",
                "the cooldown. Default: 3")
                .defineInRange("battleMedicCharges", 3, 1, 32);
            // The floor is 20 ticks and the ceiling 72000 ticks (one hour), the same bounds as the
            // combat medic's cooldown.
            TECH_BATTLE_MEDIC_COOLDOWN_TICKS = b.comment(
                "[battle_medics] Ticks before a spent medic recovers all its charges.",
                "Default: 1200 (one minute)")
                .defineInRange("battleMedicCooldownTicks", 1200, 20, 20 * 3600);
            // The same 2 to 48 block bounds as the combat medic range, under its own key.
            TECH_BATTLE_MEDIC_RANGE = b.comment(
                "[battle_medics] How far an elite looks for a wounded ally to heal.")
                .defineInRange("battleMedicRange", 10.0, 2.0, 48.0);
            // The same 0 to 64 bounds and default as combatMedicSafeRadius. Both check the
            // patient's surroundings, not the medic's.
            TECH_BATTLE_MEDIC_SAFE_RADIUS = b.comment(
                "[battle_medics] A medic will not throw at a PATIENT who has an enemy",
                "within this radius - a splash potion lands on the man being healed, so",
                "thrown into a melee it heals whoever is fighting him too.",
                "It used to ask about the MEDIC instead, which meant a medic in contact",
                "could not heal at all - and in a battle it nearly always is, which is",
                "exactly when men need patching. A medic now fights and treats the men",
                "who have pulled back, in the same breath.")
                .defineInRange("battleMedicSafeRadius", 16.0, 0.0, 64.0);
            // The default is a single cross character. The text accepts any string, including
            // several characters, because nothing here limits length or content.
            TECH_BATTLE_MEDIC_SYMBOL = b.comment(
                "[battle_medics] The mark put on a medic's name, in bright red before",
                "the name itself. Every elite of a faction that has researched Battle",
                "Medics is one, so this is how you tell them apart in the field.",
                "It is a config string and not a fixed glyph on purpose: whether a",
                "character renders depends on the font in use, and a marker that shows",
                "as a missing-glyph box is worse than none. Set it to + if the cross",
                "does not display, or to nothing at all to turn the mark off.")
                .define("battleMedicSymbol", "✚");
            // Behaves like combatMedicHealBelow but under its own key. An elite and a
            // rank-and-file medic can wait for different thresholds.
            TECH_BATTLE_MEDIC_HEAL_BELOW = b.comment(
                "[battle_medics] Only heal an ally below this fraction of its maximum",
                "health. 0.6 = wait until someone is under 60%.")
                .defineInRange("battleMedicHealBelow", 0.6, 0.05, 1.0);
            // When false, a medic both fights and heals at once. The charge count and cooldown
            // above still apply either way.
            TECH_BATTLE_MEDIC_HEALING_FIRST = b.comment(
                "[battle_medics] A medic with wounded to treat stops looking for a",
                "fight until there are none left.",
                "Healing and fighting were never in competition for the medic's TIME -",
                "the throw is free - they were in competition for where it STOOD. Left",
                "to the ordinary elite behaviour it charged into the melee like any",
                "other soldier, which is the place furthest from the men it exists to",
                "keep alive and the place it gets killed early.",
                "It still DEFENDS itself: the rule refuses a new target, never the one",
                "already hitting it, so a medic being cut down fights back. It also",
                "lasts no longer than the work does - the moment there is nobody left",
                "to heal, or the medic is out of charges, it is an elite soldier again.",
                "false = the old behaviour, fights and heals at once. Default: true")
                .define("battleMedicHealingFirst", true);
            // The chance is per level, so at the default 0.15 level 2 gives 30%. The 0 to 1 range
            // bounds the per-level value only.
            TECH_SHIELD_BREAK_CHANCE = b.comment(
                "[shield_breaking] Chance per LEVEL that an ordinary melee blow by",
                "this faction breaks a blocking shield, as an axe does.",
                "0.15 = 15% at level 1, 30% at level 2.")
                .defineInRange("shieldBreakChancePerLevel", 0.15, 0.0, 1.0);

            // Closes the section opened by push. Without it, any options later defined on the same
            // builder would be nested under technology.
            b.pop();
        }
    }

}
