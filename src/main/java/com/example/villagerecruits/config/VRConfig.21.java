/*
 * Declares the warfare settings of the common Forge config as typed value handles and registers
 * each one, with its in-file explanation, key, default and allowed range, when buildBattles is
 * handed a ForgeConfigSpec.Builder. The fields start out null and are filled in the order the
 * builder calls run. Each call both assigns a field and adds a key under the "battles" section, so
 * the push at the start and the pop at the end must stay paired around all of them. Other code
 * reads a setting by calling get() on the field, which returns whatever the loaded file holds.
 */
package com.example.villagerecruits.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Outer holder only; every setting shown lives on an instance of the nested Common class, not on
 * VRConfig itself.
 */
public class VRConfig {

    /**
     * Every public field is a handle created by a define or defineInRange call, not a plain number
     * or flag. It stays null until buildBattles has run, and a value is read by calling get() on
     * it. The Java field name and the TOML key differ, for example WAR_REACTION_TICKS is stored as
     * warReactionTicks, so the key is the name to look for in the file.
     */
    public static class Common {
        // War reactions
        public ForgeConfigSpec.BooleanValue WAR_REACTION_ENABLED;
        /**
         * Ticks the faction mood lasts, at 20 ticks a second. The allowed range of 200 to 168000
         * runs from 10 seconds to 2 hours 20 minutes.
         */
        public ForgeConfigSpec.IntValue WAR_REACTION_TICKS;
        /**
         * Gates only the faction-wide chat message. It is independent of battles.announceRadius,
         * which covers bystanders near the fight.
         */
        public ForgeConfigSpec.BooleanValue WAR_REACTION_ANNOUNCE;
        /**
         * Multiplier on an existing cooldown, limited to 0.05 through 1.0, so it can only shorten
         * the pause. With the default 0.4, a 6000-tick retry cooldown becomes 2400 ticks.
         */
        public ForgeConfigSpec.DoubleValue WAR_REACTION_WIN_COOLDOWN_SCALE;
        /**
         * Flat score added to the military research branch after a defeat. At 0.0 it adds nothing,
         * and the upper limit is 1000.0.
         */
        public ForgeConfigSpec.DoubleValue WAR_REACTION_RESEARCH_BONUS;
        /**
         * Master switch for moving troops after a defeat. The three settings below size that
         * movement.
         */
        public ForgeConfigSpec.BooleanValue WAR_REACTION_REINFORCE;
        /**
         * Per-source cap. The source still keeps attack.minGarrison, so the real number sent can
         * be lower than this.
         */
        public ForgeConfigSpec.IntValue WAR_REACTION_REINFORCE_PER_VILLAGE;
        /**
         * Faction-wide cap over all sources in one reaction. With the defaults, four villages able
         * to send 3 each offer 12, and this trims the total to 8.
         */
        public ForgeConfigSpec.IntValue WAR_REACTION_REINFORCE_MAX;
        /**
         * Distance in blocks, limited to 32.0 through 5000.0, from the threatened village within
         * which a source village may send men.
         */
        public ForgeConfigSpec.DoubleValue WAR_REACTION_REINFORCE_RADIUS;

        // Field battles.
        public ForgeConfigSpec.BooleanValue BATTLES_ENABLED;
        /**
         * Probability from 0.0 to 1.0. It shares one draw with BATTLEFIELD_CHANCE, so the two
         * should be read as a pair.
         */
        public ForgeConfigSpec.DoubleValue SKIRMISH_CHANCE;
        /**
         * Each chance is range-checked on its own, so nothing here stops the two from adding up to
         * more than 1.0. With the defaults of 0.2 and 0.35, a decided attack becomes some kind of
         * field battle 55% of the time and goes straight to a siege 45% of the time.
         */
        public ForgeConfigSpec.DoubleValue BATTLEFIELD_CHANCE;
        /**
         * Party size per side for a skirmish. BATTLE_MIN_TROOPS is the floor under which no battle
         * opens at all.
         */
        public ForgeConfigSpec.IntValue SKIRMISH_TROOPS;
        /**
         * Party size per side for a battlefield, with a wider allowed range of 1 to 200 than the
         * skirmish's 1 to 100.
         */
        public ForgeConfigSpec.IntValue BATTLEFIELD_TROOPS;
        /**
         * The same floor applies to both sides. A village also needs BATTLE_KEEP_GARRISON men at
         * home, so with defaults of 3 and 3 it needs six ordinary soldiers plus its leader before
         * it can give battle.
         */
        public ForgeConfigSpec.IntValue BATTLE_MIN_TROOPS;
        /**
         * Soft target for elites in a field battle. It is never a blocker, and a side with no
         * elites simply brings none.
         */
        public ForgeConfigSpec.IntValue BATTLE_ELITE_MIN;
        /**
         * Soft cap. Each elite bound is range-checked separately from 0 to 50, so the spec itself
         * does not require min to be at most max.
         */
        public ForgeConfigSpec.IntValue BATTLE_ELITE_MAX;
        // How many elites each KIND of fight is allowed to pull off a wall.
        public ForgeConfigSpec.IntValue SKIRMISH_ELITE_MIN;
        /**
         * Skirmish counterpart of BATTLE_ELITE_MAX, with defaults of 1 to 2, the smallest elite
         * share of any fight.
         */
        public ForgeConfigSpec.IntValue SKIRMISH_ELITE_MAX;
        /**
         * Siege elite target. Its default of 4 is the highest of the three minimums.
         */
        public ForgeConfigSpec.IntValue SIEGE_ELITE_MIN;
        /**
         * Siege elite cap, default 5, allowed range 0 to 50 like the others.
         */
        public ForgeConfigSpec.IntValue SIEGE_ELITE_MAX;
        /**
         * Number of road commanders that may march with an attack, from 0 to 10. The elected
         * leader-commander is excluded, so a village with only one commander sends none.
         */
        public ForgeConfigSpec.IntValue BATTLE_COMMANDERS_JOINING;
        /**
         * Switch for marching columns being drawn into a battle they pass.
         * BATTLE_PASSING_JOIN_RADIUS sets the distance.
         */
        public ForgeConfigSpec.BooleanValue BATTLE_PASSING_JOIN;
        /**
         * Distance in blocks, 8.0 to 512.0, held as a double unlike most of the distances here,
         * which are ints.
         */
        public ForgeConfigSpec.DoubleValue BATTLE_PASSING_JOIN_RADIUS;
        /**
         * Offset in blocks from the battle site at which each side is set down for a field battle,
         * from 8 to 200.
         */
        public ForgeConfigSpec.IntValue BATTLE_DEPLOY_DISTANCE;
        /**
         * Fraction from 0.0 to 1.0 of sampled columns that must be dry. Columns in unloaded chunks
         * drop out of both counts: with 100 columns sampled and 40 unloaded, 51 of the remaining
         * 60 must be dry at the default 0.85.
         */
        public ForgeConfigSpec.DoubleValue BATTLE_SITE_MIN_LAND;
        /**
         * Skirmish site distance in blocks from the defender's village, from 32 to 1000. A claim
         * in the way pushes the site further out.
         */
        public ForgeConfigSpec.IntValue SKIRMISH_DISTANCE;
        /**
         * Battlefield site distance, from 32 to 2000. Its default of 240 puts it further out than
         * the skirmish's 150.
         */
        public ForgeConfigSpec.IntValue BATTLEFIELD_DISTANCE;
        /**
         * Time limit for a skirmish. If both sides still stand at the end, the defender holds the
         * field. 3600 ticks is three minutes and the 72000-tick ceiling is one hour.
         */
        public ForgeConfigSpec.IntValue SKIRMISH_DURATION_TICKS;
        /**
         * Time limit for a battlefield, with the same 200 to 72000 tick range as the skirmish.
         */
        public ForgeConfigSpec.IntValue BATTLEFIELD_DURATION_TICKS;
        /**
         * Attackers added to a siege after a won battlefield, on top of its normal sizing. A siege
         * sized against 10 defenders would therefore get 6 extra men at the default.
         */
        public ForgeConfigSpec.IntValue BATTLEFIELD_SIEGE_BONUS;
        /**
         * Per-pair cooldown set after every field battle outcome. 12000 ticks is ten minutes and
         * 720000 is ten hours.
         */
        public ForgeConfigSpec.IntValue BATTLE_COOLDOWN_TICKS;
        /**
         * Staging time before an abstract battle or siege can deal damage. At 0 there is no
         * staging, and 6000 ticks is five minutes.
         */
        public ForgeConfigSpec.IntValue ABSTRACT_BATTLE_JOIN_GRACE_TICKS;
        /**
         * Exponent on the strength ratio of an unwatched fight, from 1.0 to 6.0. With a 2:1
         * stronger side, 1.0 gives 2:1 odds (about 67%), 2.0 gives 4:1 (80%) and 3.0 gives 8:1
         * (about 89%).
         */
        public ForgeConfigSpec.DoubleValue ABSTRACT_COMBAT_DECISIVENESS;
        /**
         * Upper bound on the share of the losing side killed, scaled down for a narrow defeat. At
         * 0.75, a side of 8 loses at most 6 men.
         */
        public ForgeConfigSpec.DoubleValue ABSTRACT_COMBAT_LOSER_LOSSES;
        /**
         * Upper bound on the share of the winning side killed, scaled up the closer the fight was.
         * At 0.35, a side of 10 loses at most about 3 or 4.
         */
        public ForgeConfigSpec.DoubleValue ABSTRACT_COMBAT_WINNER_LOSSES;
        /**
         * Per-village block on besieging after a lost battlefield. It is keyed on the village
         * rather than the faction pair, unlike BATTLE_COOLDOWN_TICKS.
         */
        public ForgeConfigSpec.IntValue BATTLE_SIEGE_BLOCK_TICKS;
        /**
         * Soldiers kept home for a field battle, not counting the group leader. It is separate
         * from attack.minGarrison, which still governs sieges.
         */
        public ForgeConfigSpec.IntValue BATTLE_KEEP_GARRISON;
        /**
         * Switch for the clickable invite sent to both factions' online members wherever they are.
         */
        public ForgeConfigSpec.BooleanValue BATTLE_JOIN_INVITE;
        /**
         * Siege gate. It holds a siege back only while a battle is actually possible; if no battle
         * can be fought, the siege goes ahead as though the gate were off.
         */
        public ForgeConfigSpec.BooleanValue BATTLE_REQUIRE_BEFORE_SIEGE;
        /**
         * Window in which a field battle win authorises a siege. It is keyed on village and
         * attacking faction, and it is read only while BATTLE_REQUIRE_BEFORE_SIEGE is true.
         */
        public ForgeConfigSpec.IntValue BATTLE_SIEGE_AUTH_TICKS;
        /**
         * Radius in blocks for the local start and end announcement, from 0 to 4000.
         */
        public ForgeConfigSpec.IntValue BATTLE_ANNOUNCE_RADIUS;
        /**
         * Switch for the tug-of-war boss bar shown only to players of the two factions.
         */
        public ForgeConfigSpec.BooleanValue BATTLE_BOSS_BAR;
        /**
         * Visibility distance shared by both boss bars, from 16 to 2000. Its default of 200 sits
         * well outside the default deploy distance of 40.
         */
        public ForgeConfigSpec.IntValue BATTLE_BOSS_BAR_RANGE;
        /**
         * Switch for the battle track for everyone on the server. Each player still has their own
         * volume slider.
         */
        public ForgeConfigSpec.BooleanValue BATTLE_MUSIC;
        /**
         * Hearing distance for the battle track. 0 means anywhere, and any other value only
         * narrows who hears it.
         */
        public ForgeConfigSpec.IntValue BATTLE_MUSIC_RANGE;
        /**
         * Switch for the village track played inside villages the player is not at war with.
         */
        public ForgeConfigSpec.BooleanValue VILLAGE_MUSIC;
        /**
         * Distance in blocks from a village centre that counts as inside it for the village track.
         * This is not the claim.
         */
        public ForgeConfigSpec.IntValue VILLAGE_MUSIC_RADIUS;
        /**
         * Distance at which a retaliating garrison soldier keeps the battle track playing. 0 turns
         * this case off.
         */
        public ForgeConfigSpec.IntValue RETALIATION_MUSIC_RADIUS;
        /**
         * Switch for the siege and defence bar, which is driven by watching the village rather
         * than by a battle record. Its distance comes from BATTLE_BOSS_BAR_RANGE.
         */
        public ForgeConfigSpec.BooleanValue SIEGE_BOSS_BAR;
        /**
         * Switch for the first punch in someone else's fight committing a player to the other side
         * until that fight ends.
         */
        public ForgeConfigSpec.BooleanValue SIDE_COMMITMENT;
        /**
         * Number of civilian strikes allowed before hitting civilians commits a player. A soldier
         * hit always commits at once, and 0 makes civilians count the same as soldiers.
         */
        public ForgeConfigSpec.IntValue SIDE_COMMITMENT_CIVILIAN_STRIKES;
        /**
         * Flat standing paid once per won fight. For scale, two rewarded wins at the default of 15
         * add up to 30.
         */
        public ForgeConfigSpec.IntValue SIDE_COMMITMENT_REWARD;

        /**
         * Registers every warfare key on the given builder and assigns its handle. It must run
         * once, before the spec is built, because each call adds a key to the spec and a second
         * run would define the same keys again. The fields are assigned in call order, and any
         * field whose call is not reached stays null.
         */
        private void buildBattles(ForgeConfigSpec.Builder b) {
            // Opens the "battles" section, so every key below is stored as battles.<key>. That is
            // how other comments can refer to battles.announceRadius.
            b.push("battles");
            // comment() attaches its lines to the next key only. Each define therefore needs its
            // own comment call right before it, and a string joined onto the wrong call would end
            // up above the wrong key in the file.
            BATTLES_ENABLED = b.comment("FIELD BATTLES: fighting that happens OUTSIDE the walls, before a siege.",
                    "Two factions at war can meet in the open two ways.",
                    "A SKIRMISH is a raid on a garrison near its own village. Its only",
                    "effect is the men it kills - there is no morale debuff or hidden",
                    "modifier, the softening IS the bodies, so a defender who loses one",
                    "literally has fewer men on the wall and you can count them.",
                    "A BATTLEFIELD is a pitched battle at a site between the two villages,",
                    "and it decides the siege: win it and the siege launches at once and",
                    "REINFORCED, lose it and the attacker will not approach that village for",
                    "a while.",
                    "NEITHER IS REQUIRED. A faction may still march straight to a siege",
                    "exactly as before - battles are the better play, not a gate.",
                    "Both sides are the villages' REAL soldiers, teleported out of their",
                    "garrisons, never spawned for the occasion; that is what makes the",
                    "casualties mean anything. A garrison is never emptied below",
                    "attack.minGarrison to fight one. Default: true")
                    .define("battlesEnabled", true);
            // defineInRange returns a handle whose value the spec checks against [0.0, 1.0]. The
            // default of 0.35 must itself sit inside that range.
            SKIRMISH_CHANCE = b.comment("Chance that an attack the AI has decided on becomes a SKIRMISH in the",
                    "field instead of going straight to a siege. Default: 0.35")
                    .defineInRange("skirmishChance", 0.35, 0.0, 1.0);
            // Sharing one draw means a single random number is compared against both thresholds. A
            // draw of 0.1 lands in the battlefield band, 0.3 lands in the skirmish band (0.2 to
            // 0.55), and 0.7 goes straight to a siege.
            BATTLEFIELD_CHANCE = b.comment("Chance that it becomes a full BATTLEFIELD instead. Rolled first, so",
                    "this and skirmishChance share the same draw and their sum is the",
                    "chance of any field battle at all. Default: 0.2")
                    .defineInRange("battlefieldChance", 0.2, 0.0, 1.0);
            // Integer range 1 to 100. A value of 1 is allowed, but BATTLE_MIN_TROOPS above 1 would
            // then keep any skirmish from opening.
            SKIRMISH_TROOPS = b.comment("Soldiers each side commits to a skirmish. Default: 5")
                    .defineInRange("skirmishTroops", 5, 1, 100);
            // Integer range 1 to 200, twice the skirmish ceiling, because a battlefield is the
            // larger fight.
            BATTLEFIELD_TROOPS = b.comment("Soldiers each side commits to a battlefield. Default: 20")
                    .defineInRange("battlefieldTroops", 100, 1, 200);
            // The minimum is a preference, not a requirement. At 0 a side is never asked to bring
            // an elite, though BATTLE_ELITE_MAX can still allow some.
            BATTLE_ELITE_MIN = b.comment("Elites a side tries to bring to a FIELD BATTLE, when it has any.",
                    "\"At least this many if they exist\" - never a blocker. Default: 2")
                    .defineInRange("eliteMin", 2, 0, 50);
            // The cap gives way only when ordinary soldiers run short. A party of 20 with 15
            // ordinary men available may take 5 elites even though the cap is 4.
            BATTLE_ELITE_MAX = b.comment("Most elites a side may bring to a FIELD BATTLE. The cap gives way only",
                    "when there are not enough ordinary soldiers to fill the party - marching",
                    "short would lose the fight the cap exists to protect them for.",
                    "Default: 4")
                    .defineInRange("eliteMax", 4, 0, 50);
            // Skirmish elite bounds are registered as two separate keys, each with its own 0 to 50
            // range.
            SKIRMISH_ELITE_MIN = b.comment("Elites a side tries to bring to a SKIRMISH. A raid is the cheapest way",
                    "to lose a village's best men, so it risks the fewest. Default: 1")
                    .defineInRange("skirmishEliteMin", 1, 0, 50);
            SKIRMISH_ELITE_MAX = b.comment("Most elites a side may bring to a SKIRMISH. Default: 2")
                    .defineInRange("skirmishEliteMax", 2, 0, 50);
            // The siege bounds come last of the three pairs. At defaults of 4 and 5, a siege draws
            // the most elites of any kind of fight.
            SIEGE_ELITE_MIN = b.comment("Elites a side tries to bring to a SIEGE. The most of any fight: taking",
                    "or holding a village is what a village keeps elites FOR. Default: 4")
                    .defineInRange("siegeEliteMin", 4, 0, 50);
            SIEGE_ELITE_MAX = b.comment("Most elites a side may bring to a SIEGE. Default: 5")
                    .defineInRange("siegeEliteMax", 5, 0, 50);
            // The empty string adds a blank comment line in the file, separating the two
            // paragraphs. The same pattern appears throughout this method.
            BATTLE_COMMANDERS_JOINING = b.comment("Village COMMANDERS that may march with an attack - a siege or a field",
                    "battle. Officers make the party fight as a unit instead of a crowd, and",
                    "the base leader AI they run coordinates whoever is assigned to them.",
                    "",
                    "The elected LEADER-commander is never taken: he holds the village, the",
                    "same reason the group leader is never drafted. Only road commanders go,",
                    "so a village needs more than one commander before any of them can",
                    "leave. Set to 0 to keep every officer at home. Default: 2")
                    .defineInRange("commandersJoining", 2, 0, 10);
            // define() rather than defineInRange(), because a boolean has no range to check.
            BATTLE_PASSING_JOIN = b.comment("Troops MARCHING PAST a battle join it.",
                    "",
                    "A column that walks within range of a fight it has a reason to be in",
                    "stops being a column: if it belongs to one of the two armies (or to an",
                    "ally of one) its men reinforce that side and count towards who wins. If",
                    "it is merely at war with one side or with both, its men fight but",
                    "reinforce NOBODY - and because a battle anyone outside the two armies",
                    "has killed in cannot be won, wading into somebody else's war denies it",
                    "to both of them.",
                    "",
                    "Only military columns. Settler parties and goods convoys keep walking,",
                    "and bandits never join anything. Default: true")
                    .define("passingJoinEnabled", true);
            // Range 8.0 to 512.0 in blocks. With the default of 64 and a deploy distance of 40, a
            // column is drawn in before it reaches where either army was set down.
            BATTLE_PASSING_JOIN_RADIUS = b.comment("How close a marching column has to come to a battle before it is drawn",
                    "into it. Default: 64")
                    .defineInRange("passingJoinRadius", 64.0, 8.0, 512.0);
            // Integer range 8 to 200. A larger distance means a longer walk in before contact.
            BATTLE_DEPLOY_DISTANCE = b.comment("How far from the battle site each side is set down.",
                    "",
                    "A siege deploys 100 blocks out because the party has to arrive OUTSIDE",
                    "a village and march in. A field battle has no walls to approach - both",
                    "sides are simply meeting - and reusing the siege distance meant troops",
                    "materialising a hundred blocks from the fight and spending the battle",
                    "walking to it. Default: 40")
                    .defineInRange("battleDeployDistance", 40, 8, 200);
            // The fraction is measured over the whole deploy area, so raising
            // BATTLE_DEPLOY_DISTANCE also widens the ground this test samples.
            BATTLE_SITE_MIN_LAND = b.comment("How much of a battle site must be DRY LAND for the fight to happen",
                    "there, as a fraction of the ground sampled across the whole area both",
                    "sides deploy into (battleDeployDistance).",
                    "",
                    "Battles are fought on land. The site used to be judged on its single",
                    "centre column, so a point one block past the shore of a lake passed and",
                    "then most of two armies was set down in the water - swimming instead of",
                    "fighting. Sampling the area they actually stand in is what makes \"on",
                    "land\" mean the field and not the flagpole.",
                    "",
                    "Columns in unloaded chunks are not counted either way: reading them",
                    "would generate terrain, and treating them as water would forbid every",
                    "battle between two sleeping villages. The site is re-checked when the",
                    "battle really starts, by which time its chunks are held.",
                    "",
                    "Lower = battles tolerate ponds and river crossings; 1.0 = every sampled",
                    "column must be dry. Default: 0.85")
                    .defineInRange("siteMinLandFraction", 0.85, 0.0, 1.0);
            // The check applies to both sides separately. A 10 against 2 matchup opens no battle
            // at the default of 3, because the smaller side is under the floor.
            BATTLE_MIN_TROOPS = b.comment("Both sides must be able to field at least this many, or no battle",
                    "happens. A one-sided fight is not a battle, it is a walk - and",
                    "committing the attacker's men to it would strip a garrison for",
                    "nothing. Default: 3")
                    .defineInRange("minTroops", 3, 1, 50);
            // Measured from the defender's village towards the attacker. The value is a starting
            // distance that a claim can push further out, not a fixed point.
            SKIRMISH_DISTANCE = b.comment("Blocks from the DEFENDER's village that a skirmish is fought, measured",
                    "towards the attacker. Close, because it is a raid on that garrison.",
                    "The site is pushed further out if it would land inside a claim - a",
                    "field battle inside somebody's territory is a siege by another name.",
                    "Default: 150")
                    .defineInRange("skirmishDistance", 150, 32, 1000);
            // Upper bound of 2000, double the skirmish's 1000, so a battlefield can be set well
            // clear of both villages.
            BATTLEFIELD_DISTANCE = b.comment("Blocks from the defender's village that a battlefield is fought.",
                    "Further out, on ground neither side owns. Default: 240")
                    .defineInRange("battlefieldDistance", 240, 32, 2000);
            // At 20 ticks a second, 3600 ticks is three minutes. The 200-tick floor keeps even the
            // shortest skirmish at 10 seconds.
            SKIRMISH_DURATION_TICKS = b.comment("How long a skirmish runs before it is called. If both sides are still",
                    "standing when time is up the DEFENDER holds the field, because the",
                    "attacker is the one who had to achieve something and did not.",
                    "Default: 3600 (3 minutes)")
                    .defineInRange("skirmishDurationTicks", 3600, 200, 72000);
            // 6000 ticks is five minutes, and the range matches the skirmish's 200 to 72000.
            BATTLEFIELD_DURATION_TICKS = b.comment("How long a battlefield runs before it is called. Default: 6000 (5 min)")
                    .defineInRange("battlefieldDurationTicks", 6000, 200, 72000);
            // Integer range 0 to 100. At 0 a won battlefield still opens the siege at once but
            // adds no men.
            BATTLEFIELD_SIEGE_BONUS = b.comment("Extra attackers the siege gets after WINNING a battlefield, on top of",
                    "the defenders it would normally be sized against. This is the whole",
                    "reward for fighting in the open first. Default: 6")
                    .defineInRange("battlefieldSiegeBonus", 6, 0, 100);
            // The outcome is never certain at any setting. Even at the 6.0 maximum, a 2:1 stronger
            // side faces 64:1 odds rather than a sure win.
            ABSTRACT_COMBAT_DECISIVENESS = b.comment("How decisively the stronger side wins a fight NOBODY WATCHED.",
                    "",
                    "A fight out of sight is settled by comparing what both sides are",
                    "carrying - armour, health, weapon, elite status - rather than by the",
                    "flat die it used to be, in which four diamond-armoured guards protected",
                    "a caravan exactly as well as one unarmed courier.",
                    "",
                    "This exponent sharpens the strength ratio. At 1.0 a side twice as strong",
                    "wins 2 fights in 3, which is very kind to the weaker side for a number",
                    "meant to make equipment matter; at 2.0 the same pair is 4:1. It is never",
                    "certain at any value - a 51/49 fight that always went the same way would",
                    "make the stronger side untouchable and raiding pointless.",
                    "Default: 2.0")
                    .defineInRange("abstractCombatDecisiveness", 2.0, 1.0, 6.0);
            // The share scales with how badly the loser was outmatched. A narrow defeat kills far
            // fewer than the 75% upper bound.
            ABSTRACT_COMBAT_LOSER_LOSSES = b.comment("Largest share of the LOSING side that dies in a fight nobody watched.",
                    "",
                    "Scaled by how badly it was outmatched, so a narrow defeat costs far less",
                    "than a rout. The dead are really dead: they are struck off the records",
                    "and do not come back.",
                    "Default: 0.75")
                    .defineInRange("abstractCombatLoserLosses", 0.75, 0.0, 1.0);
            // The share scales the other way, with how close the fight was. A narrow win costs
            // close to the full 35%, a crushing one close to nothing.
            ABSTRACT_COMBAT_WINNER_LOSSES = b.comment("Largest share of the WINNING side that dies in a fight nobody watched.",
                    "",
                    "Scaled by how CLOSE it was, so a narrow win costs nearly as much as a",
                    "defeat and a crushing one costs almost nothing. Without this a strong",
                    "faction could farm fights for free, and there would be no reason ever to",
                    "avoid one.",
                    "Default: 0.35")
                    .defineInRange("abstractCombatWinnerLosses", 0.35, 0.0, 1.0);
            // 12000 ticks is ten minutes, and the upper bound of 720000 is ten hours.
            BATTLE_COOLDOWN_TICKS = b.comment("Ticks before the same pair of factions fights another field battle.",
                    "Set on ANY outcome, not just a defeat: two factions should not grind",
                    "battle after battle in the same field, and the losing side needs time",
                    "to rebuild before it is hit again. Default: 12000 (10 minutes)")
                    .defineInRange("battleCooldownTicks", 12000, 200, 720000);
            // At 300 ticks, 15 seconds pass between creation and the first damage. A file that
            // already holds this key keeps its old value when the default changes.
            ABSTRACT_BATTLE_JOIN_GRACE_TICKS = b.comment("Minimum staging time before a newly created abstract battle or siege",
                    "may deal damage. This guarantees that faction members can read and use",
                    "the clickable join/inspect message even when one army badly outnumbers",
                    "the other. 20 ticks = one second. Default: 300 (15 seconds).",
                    "",
                    "Changing this default does not rewrite an existing military.toml; use",
                    "/vrconfig reset military confirm to adopt future defaults.")
                    .defineInRange("abstractJoinGraceTicks", 300, 0, 6000);
            // 24000 ticks is twenty minutes. It is keyed on the village, so the same attacker may
            // still besiege a different village of the same faction.
            BATTLE_SIEGE_BLOCK_TICKS = b.comment("After LOSING a battlefield, ticks before the attacker will besiege that",
                    "village. Keyed on the village, not the faction: being beaten in the",
                    "field outside one village says nothing about its chances elsewhere.",
                    "Default: 24000 (20 minutes)")
                    .defineInRange("siegeBlockTicks", 24000, 200, 720000);
            // With the defaults of 3 here and minTroops 3, a village needs at least 6 ordinary
            // soldiers plus its group leader before any battle can be offered.
            BATTLE_KEEP_GARRISON = b.comment("Soldiers a village keeps at home when it marches out to a FIELD BATTLE.",
                    "The group leader is never taken and is counted on top of this.",
                    "",
                    "Deliberately separate from attack.minGarrison, which this used to",
                    "borrow. That number answers a different question - how many defenders",
                    "to leave behind when an assault party goes off to a siege it may not",
                    "come back from - and a server that raises it for that reason was",
                    "silently making field battles impossible: a village needs",
                    "keepGarrison + minTroops soldiers before it can give battle at all, so",
                    "at minGarrison 10 an eleven-man village had ZERO spare and every battle",
                    "it was offered came back \"impossible\". With the siege gate on, that",
                    "reads in game as attacks going straight to a siege with no battle ever",
                    "appearing.",
                    "",
                    "A field battle is a prelude fought by the field army, and the survivors",
                    "march home, so the reserve is smaller than a siege's by design.",
                    "Default: 3")
                    .defineInRange("keepGarrison", 3, 0, 200);
            // The invite goes to all online members of both factions regardless of distance.
            // Bystanders near the field are covered separately by announceRadius.
            BATTLE_JOIN_INVITE = b.comment("Send a clickable [JOIN] invite when a field battle starts, to the online",
                    "members of BOTH factions in it.",
                    "",
                    "A siege has always done this (attack.playerJoinEnabled): its members get",
                    "a prompt and a deploy delay to answer it. A battle had only the",
                    "/vrbattles join command, which works but which nobody finds unless they",
                    "already know it exists - so in practice players fought sieges and",
                    "watched battles happen without them.",
                    "",
                    "The invite goes to faction MEMBERS wherever they are, not only to",
                    "whoever is standing near the field: the point of it is to bring the",
                    "faction to the fight. The separate local announcement",
                    "(battles.announceRadius) is unchanged and still tells bystanders.",
                    "Default: true")
                    .define("battleJoinInviteEnabled", true);
            // A village that cannot spare minTroops, has no valid site, or has battles switched
            // off is treated as if the gate were off, so war never stops completely.
            BATTLE_REQUIRE_BEFORE_SIEGE = b.comment("A field battle must be WON before that village may be besieged.",
                    "Armies meet in the open first; only then does the siege begin. Applies",
                    "to AI factions and to players alike (map order, leader menu and",
                    "delegated auto-orders); the operator command /vrforceattack stays an",
                    "override.",
                    "",
                    "IMPORTANT - this cannot block warfare outright, by design. If a battle",
                    "is IMPOSSIBLE between the two villages, the siege proceeds as if the",
                    "gate were off: either side unable to field 'minTroops' spare soldiers,",
                    "no valid battle site, or the whole battle feature turned off. Only a",
                    "battle that COULD be fought and was not yet holds the siege back.",
                    "Without that rule the weakest villages - the ones that cannot spare",
                    "three soldiers - would be permanently unconquerable, and any future bug",
                    "that stopped battles opening would silently stop every war in the",
                    "world. Set to false to restore the old behaviour, where a battle is the",
                    "better play rather than a requirement. Default: true")
                    .define("requireBattleBeforeSiege", true);
            // Range 200 to 720000 ticks, the same as siegeBlockTicks. Both outcomes of a battle
            // therefore have windows of equal possible length.
            BATTLE_SIEGE_AUTH_TICKS = b.comment("After WINNING a field battle (skirmish or battlefield), ticks during",
                    "which the winner may besiege that village. Keyed on the village and on",
                    "the attacking faction, like siegeBlockTicks.",
                    "",
                    "A window rather than a single use: an assault repelled for a technical",
                    "reason should not cost a whole battle to retry. A window rather than",
                    "forever: a victory a day old should not still be opening gates.",
                    "Only used when requireBattleBeforeSiege is true. Default: 24000",
                    "(20 minutes)")
                    .defineInRange("siegeAuthTicks", 24000, 200, 720000);
            // Integer range 0 to 4000 in blocks, measured from the battle.
            BATTLE_ANNOUNCE_RADIUS = b.comment("Blocks within which players are told a battle has started or ended.",
                    "Local rather than server-wide: a field battle between two AI villages",
                    "on the far side of the world is not news, and a long war would fill",
                    "chat with it. Default: 260")
                    .defineInRange("announceRadius", 260, 0, 4000);
            // Shown only to the two factions' players. The bar fills towards whichever side has
            // more men standing rather than counting down time.
            BATTLE_BOSS_BAR = b.comment("A field battle shows a BOSS BAR with how many men each side still has,",
                    "to the players of the two factions fighting it and to nobody else.",
                    "",
                    "A battle is fought outside every claim, far enough out that a player on",
                    "one of the two sides can stand in the middle of it and not know whether",
                    "he is winning. The counts already existed - they are recomputed every",
                    "pass - they were simply only visible through /vrbattles.",
                    "",
                    "Deliberately NOT shown to everyone. A third party watching two",
                    "neighbours maul each other would read the size of both armies off the",
                    "bar for free, which is the intelligence the scouting system exists to",
                    "make a faction pay for.",
                    "",
                    "The bar is a tug of war rather than a countdown: it fills towards",
                    "whichever side has more men standing. Default: true")
                    .define("bossBar", true);
            // Range 16 to 2000 in blocks. It is also the distance for the siege bar below, so
            // changing it affects both bars.
            BATTLE_BOSS_BAR_RANGE = b.comment("How close to a battle you must be for its boss bar to show, in blocks.",
                    "",
                    "Being in one of the two factions is not enough on its own. Without this",
                    "the bar hung on the screen of every member of both sides wherever they",
                    "were - mining, building, in another dimension - for the whole length of",
                    "a battle they had no part in and could not reach. The bar is for the",
                    "player who is IN the fight.",
                    "",
                    "Comfortably wider than the deploy circle so it appears as you ride up",
                    "rather than snapping on once you are already in the melee.",
                    "Default: 200")
                    .defineInRange("bossBarRange", 200, 16, 2000);

            // A separate key from bossBar, so either bar can be switched off without the other.
            // Both still share bossBarRange.
            SIEGE_BOSS_BAR = b.comment("A SIEGE or a DEFENCE shows a boss bar too: the garrison against whoever",
                    "is in the field around the village.",
                    "",
                    "Separate from bossBar above because the two are fed by different things.",
                    "The field-battle bar rides on the battle's own pass, where the armies are",
                    "already counted; a village under assault has no such record, so this one",
                    "is driven by looking at the village - which is also what makes it work",
                    "for an assault that never becomes a base-mod siege at all, for a raid too",
                    "small to trip the siege threshold, and for the whole approach before the",
                    "attackers reach the walls.",
                    "",
                    "Uses bossBarRange above for how close you must be to see it. Shown to the",
                    "two factions, and to any unaligned player who has picked a side in that",
                    "fight (see sideCommitment). Default: true")
                    .define("siegeBossBar", true);

            // The first hit decides the side. Members of either faction start already committed to
            // their own side.
            SIDE_COMMITMENT = b.comment("Throwing the first punch in somebody else's battle or siege COMMITS you",
                    "to the other side for the rest of that fight.",
                    "",
                    "While committed: your blows on your own side do nothing and theirs on you",
                    "do nothing; the side you hit comes for you and for the recruits you",
                    "hired; and if your side wins while you are still there, you gain standing",
                    "with them (see /vrcontracts standing).",
                    "",
                    "The first hit decides - not the last - so joining a fight is a decision",
                    "rather than a switch you can flick by hitting whoever is nearest. A",
                    "player who already belongs to one of the two factions is committed to his",
                    "own side from the start and cannot be committed against it.",
                    "",
                    "Set to false to go back to a player being nobody's ally in a village war:",
                    "able to stab both sides in the same minute, and owed nothing by either.",
                    "Default: true")
                    .define("sideCommitment", true);

            // Integer range 0 to 64. Strikes are counted across different bodies, so spreading
            // blows over several villagers still adds up.
            SIDE_COMMITMENT_CIVILIAN_STRIKES = b.comment("How many villagers or workers you must strike before hitting civilians",
                    "commits you to the other side. Hitting a SOLDIER always commits you at",
                    "once; this is the allowance for civilians only.",
                    "",
                    "It exists so one misplaced swing in a crowded street cannot enlist you in",
                    "a war, while a man cutting down the third civilian he has come across has",
                    "clearly chosen. Counted across DIFFERENT bodies as well as the same one,",
                    "so finishing off one villager is not a free pass to start on the next.",
                    "",
                    "Set to 0 to make a civilian commit you as fast as a soldier.",
                    "Default: 3")
                    .defineInRange("sideCommitmentCivilianStrikes", 3, 0, 64);

            // Integer range 0 to 1000, paid once per fight and never per kill. Losing pays
            // nothing.
            SIDE_COMMITMENT_REWARD = b.comment("Standing gained with the faction you fought for when it wins the fight",
                    "you were committed to.",
                    "",
                    "FLAT and once per fight, never per kill: a per-kill reward could be",
                    "ground out forever on a border skirmish between two AI neighbours, while",
                    "a single award for the outcome requires the fight to actually be won.",
                    "Losing costs nothing - you took the risk.",
                    "",
                    "For scale, see the reputation tiers under [contracts]: 20 is Trusted.",
                    "Set to 0 to make fighting for a village earn nothing. Default: 15")
                    .defineInRange("sideCommitmentReward", 15, 0, 1000);

            // Range 16 to 4000 in blocks. A committed player further than this from the fight when
            // it ends is not paid.
            SIDE_COMMITMENT_REWARD_RANGE = b.comment("How close to the fight you must be when it ends to be paid for it, in",
                    "blocks.",
                    "",
                    "Without it a player could commit with a single arrow and then collect",
                    "from the other side of the map for a war he took no part in. Default: 200")
                    .defineInRange("sideCommitmentRewardRange", 200, 16, 4000);

            // Backstop expiry for a commitment whose fight never resolves. 6000 ticks is five
            // minutes, within a range of 200 to 72000.
            SIDE_COMMITMENT_TIMEOUT_TICKS = b.comment("How long a commitment survives with nothing happening, in ticks.",
                    "",
                    "A commitment normally ends when its fight resolves. This is the backstop",
                    "for a fight that stops existing without ever resolving - a server",
                    "restart, or a chunk that unloads with the last two combatants inside it -",
                    "because a commitment that outlived its war would leave a player unable to",
                    "harm a faction he has forgotten he ever helped, with nothing in the game",
                    "to tell him why. Default: 6000 (five minutes)")
                    .defineInRange("sideCommitmentTimeoutTicks", 6000, 200, 72000);

            // 0 switches the distance test off. Leaving the dimension ends the commitment whatever
            // this is set to.
            SIDE_COMMITMENT_LEAVE_DISTANCE = b.comment("How far a player may get from a fight he joined before he counts as",
                    "having RUN FROM IT, in blocks.",
                    "Joining a side makes the other side hunt you and earns you standing when",
                    "your side wins. Neither should survive walking away: a player who leaves",
                    "was not in the battle, and being able to commit with one arrow and then",
                    "watch the rest of it from a hilltop is not taking part.",
                    "Leaving ends the commitment - no reward, and the enemy stops treating you",
                    "as one of the combatants (the retaliation marker still lapses on its own",
                    "timer, so they do not forgive you instantly).",
                    "Leaving the DIMENSION always counts, whatever this is set to.",
                    "0 = never, distance is ignored. Default: 160")
                    .defineInRange("commitmentLeaveDistance", 160, 0, 4000);

            // The player must stay beyond the leave distance for this long before it counts. 200
            // ticks is ten seconds, and the range runs from 1 second to 20 minutes.
            SIDE_COMMITMENT_LEAVE_GRACE = b.comment("How long a player has to be that far away before it counts, in ticks.",
                    "A fight in the open moves, and a bowman working the flank of a battle can",
                    "be a long way from its centre without having left it. The grace period is",
                    "what separates fighting at a distance from leaving.",
                    "Default: 200 (10 s)")
                    .defineInRange("commitmentLeaveGraceTicks", 200, 20, 24000);

            // Soldiers head for the captain's current position instead of the fixed battle site.
            // When the captain falls they revert to the site.
            BATTLE_FOLLOW_CAPTAIN = b.comment("Soldiers in a field battle keep to their CAPTAIN instead of each running",
                    "at the battle site on their own.",
                    "Every man was sent to one fixed point picked when the battle started, so",
                    "a war party arrived as a spread-out crowd and never re-formed: the",
                    "captain the chain of command appoints was a body with a banner that",
                    "nobody actually followed. With this on, the point each soldier walks to",
                    "is wherever his captain is now, so the party moves as one and closes as",
                    "one. A man who is fighting is not pulled off his enemy - his own melee",
                    "AI outranks the march - and when the captain falls the party reverts to",
                    "the battle site.",
                    "Default: true")
                    .define("followCaptain", true);

            // Integer range 1 to 128 in blocks. With the default of 8, a captain who has moved 5
            // blocks has not yet triggered a re-aim, but one who has moved 9 has.
            BATTLE_CAPTAIN_RALLY_SLACK = b.comment("How far a captain has to move before his party is re-aimed at him, in",
                    "blocks.",
                    "Re-aiming makes each soldier recompute his route, so following the",
                    "captain block by block would be a pathfinding cost paid many times a",
                    "second for a formation nobody can see tighten. Raise it for cheaper,",
                    "looser cohesion; lower it for a tighter column.",
                    "Default: 8")
                    .defineInRange("captainRallySlack", 8, 1, 128);

            // Only the losing side glows, and only once it is down to this many men or fewer. At
            // the default of 3, a side with 4 left does not glow and a side with 3 does. 0 turns
            // glowing off.
            BATTLE_GLOW_BELOW = b.comment("Once a side is down to this many men or fewer, its SURVIVORS GLOW.",
                    "A battle is decided long before it ends. With two or three men left the",
                    "remaining work is FINDING them - and what actually happens is that the",
                    "last survivor wanders into a ravine, behind a hill or into water, and",
                    "the battle grinds on to its deadline with two dozen soldiers looking",
                    "for him. Lighting the stragglers up is the cheap answer: nothing is",
                    "teleported, the winners simply have something to walk towards.",
                    "Only the LOSING side glows - both sides would be a floodlight, and",
                    "glowing from the start would give away a force that has not lost yet.",
                    "The map marker turns yellow at the same moment.",
                    "0 = never glow. Default: 3")
                    .defineInRange("glowBelow", 3, 0, 50);

            // Each application lasts 100 ticks, five seconds, and is re-applied every pass. The
            // glow fades by itself within that time once re-application stops.
            BATTLE_GLOW_TICKS = b.comment("How long each application of the glow lasts. Deliberately SHORT and",
                    "re-applied every pass, so it lapses on its own the moment the battle",
                    "ends or the man dies - nothing has to remember to take it off a soldier",
                    "who survived and went home. Default: 100 (5 seconds)")
                    .defineInRange("glowTicks", 100, 20, 2400);

            // Master switch for the three war reactions. Each of them also has its own switch
            // among the keys that follow.
            WAR_REACTION_ENABLED = b.comment("When a skirmish, a field battle or a siege ends, the whole FACTION",
                    "reacts to it - not just the village that fought.",
                    "",
                    "Before this a fight was purely local: the men who fought were released",
                    "back into their patrols and every other village carried on as if nothing",
                    "had happened. A faction could lose three battles in a row and keep",
                    "launching a fourth, because the only thing that remembered a defeat was",
                    "a per-pair cooldown, which says \"not these two, not yet\" and nothing at",
                    "all about how the war is going.",
                    "",
                    "Three reactions: a faction-wide POSTURE the AI reads, WORD to every",
                    "online member wherever they are, and TROOPS moved toward a village that",
                    "was just threatened. Each has its own switch below. Default: true")
                    .define("warReactionEnabled", true);

            // Only the most recent outcome sets the mood, and it lapses after this many ticks.
            // Wins and losses are never added into a score.
            WAR_REACTION_TICKS = b.comment("How long a faction stays in the mood its last fight put it in.",
                    "",
                    "It EXPIRES so that a war is a sequence of moods rather than a permanent",
                    "label, and only the LAST outcome counts - wins and losses do not",
                    "accumulate into a score, because what steers a faction is the thing that",
                    "just happened to it, not its record.",
                    "",
                    "Default: 12000 ticks (10 minutes)")
                    .defineInRange("warReactionTicks", 12000, 200, 168000);

            // Sent to every online member of the faction, wherever they are. It does not replace
            // the local announcement governed by announceRadius.
            WAR_REACTION_ANNOUNCE = b.comment("Tell every online member of the faction when one of its fights ends.",
                    "",
                    "Sent to the faction rather than broadcast to the server: this is its own",
                    "news. The existing announcement only reaches players standing near the",
                    "fighting, so a battle across the map was invisible to the faction that",
                    "fought it - which is the faction it mattered to. Default: true")
                    .define("warReactionAnnounce", true);

            // The lower bound of 0.05 stops a win from cutting the cooldown to zero. The upper
            // bound of 1.0 means a win never lengthens it.
            WAR_REACTION_WIN_COOLDOWN_SCALE = b.comment("After a WIN, multiply the faction's attack retry cooldown by this - it",
                    "presses the advantage instead of waiting out the usual pause.",
                    "",
                    "A multiplier on the existing cooldown rather than a second timer, so the",
                    "config that tunes how often a faction attacks keeps meaning what it says",
                    "and this only bends it. 1.0 = no change. Default: 0.4")
                    .defineInRange("warReactionWinCooldownScale", 0.4, 0.05, 1.0);

            // A flat addition to the research score with a range of 0.0 to 1000.0, on the same
            // footing as the firearm and armour bonuses.
            WAR_REACTION_RESEARCH_BONUS = b.comment("After a DEFEAT, how much extra the faction wants the MILITARY research",
                    "branch, as a bonus on its research score.",
                    "",
                    "A flat addition on the same footing as the firearm and armour bonuses -",
                    "it lifts a branch without overriding what the village actually needs, so",
                    "a faction whose warehouse is bursting still buys Warehousing.",
                    "0 = off. Default: 70.0")
                    .defineInRange("warReactionResearchBonus", 70.0, 0.0, 1000.0);

            // Only a defeat triggers reinforcement, and the three keys below limit how much moves.
            WAR_REACTION_REINFORCE = b.comment("After a DEFEAT, move soldiers from the faction's other villages toward",
                    "the one that was threatened. Default: true")
                    .define("warReactionReinforce", true);

            // Integer range 0 to 64. At 0 no single village sends anyone, so nobody moves at all.
            WAR_REACTION_REINFORCE_PER_VILLAGE = b.comment("Most soldiers any ONE other village will send. Each source still keeps",
                    "attack.minGarrison of its own, so a faction cannot strip a second",
                    "village bare answering the loss of a first. Default: 3")
                    .defineInRange("warReactionReinforcePerVillage", 3, 0, 64);

            // Integer range 0 to 128 in soldiers. This cap applies after the per-village limits
            // have been summed.
            WAR_REACTION_REINFORCE_MAX = b.comment("Most soldiers the whole faction will move in one reaction, across all",
                    "its villages. Default: 8")
                    .defineInRange("warReactionReinforceMax", 8, 0, 128);

            // Range 32.0 to 5000.0 in blocks. Villages further away than this do not send men at
            // all.
            WAR_REACTION_REINFORCE_RADIUS = b.comment("How far a village can be from the threatened one and still send men.",
                    "",
                    "The movement is a TELEPORT, so this is what keeps it reading as",
                    "reinforcement rather than as troops blinking across the map: a faction",
                    "spread over a continent should not empty a village a thousand blocks",
                    "away into a fight it could never have reached in time. Default: 700")
                    .defineInRange("warReactionReinforceRadius", 700.0, 32.0, 5000.0);

            // A server-wide switch. Players who only want it quieter should use their own Battle
            // Music slider instead.
            BATTLE_MUSIC = b.comment("A fight plays its own MUSIC, in place of Minecraft's soundtrack, for the",
                    "players of the two sides.",
                    "",
                    "It starts on a field battle (skirmish or battlefield), on a siege or",
                    "assault, and on the defence of one of your own villages, and it stops",
                    "when the fight does - whichever ends it. Minecraft's own music is held",
                    "back for as long as it plays and resumes on its normal schedule",
                    "afterwards; nothing else is silenced.",
                    "",
                    "Each player controls how loud it is, or turns it off entirely, with the",
                    "\"Battle Music\" slider in Options -> Music & Sound Options. That is the",
                    "setting a player who dislikes it should use - this key removes the",
                    "feature for EVERYONE on the server, which is a different decision.",
                    "",
                    "Chat says so the first moment it plays, every time, and names where the",
                    "slider is: music a player did not ask for and cannot find the switch for",
                    "is worse than no music. Default: true")
                    .define("battleMusic", true);

            // 0 is a special value meaning anywhere in the world. Any other value only narrows who
            // hears the track, and nobody outside the two factions ever hears it.
            BATTLE_MUSIC_RANGE = b.comment("How close to the fight you must be to hear the battle track, in blocks.",
                    "0 = anywhere in the world.",
                    "",
                    "Default 200, the same distance the battle boss bar uses, so the music",
                    "arrives with the bar and means the same thing: this fight is yours and",
                    "you are in it. Being in one of the two factions is NOT enough on its own",
                    "- a large faction can be at war somewhere at almost any hour, and music",
                    "that starts while you are mining a thousand blocks away is telling you",
                    "about a battle you cannot reach and will not affect.",
                    "",
                    "Set to 0 to go back to the music following your WAR rather than your",
                    "position: every member of both sides hears every battle, wherever he is.",
                    "",
                    "Only ever narrows the audience. Nobody outside the two factions hears it",
                    "at any range, however close they stand.",
                    "",
                    "NOTE this default changed in 1.0.7.93TC-111 (it was 0). Forge never",
                    "rewrites a key a file already has, so a world created under TC-110 keeps",
                    "0 and will not pick this up - set it by hand, or see /vrconfig reset",
                    "military.toml confirm. Default: 200")
                    .defineInRange("battleMusicRange", 200, 0, 4000);

            // Land claimed without a village centre plays nothing. The battle track always takes
            // priority over this one.
            VILLAGE_MUSIC = b.comment("Standing inside a village plays a VILLAGE track, in place of Minecraft's",
                    "soundtrack.",
                    "",
                    "Any village you are not at WAR with - your own, an ally's, a neutral's -",
                    "and for an unaligned player that means every village in the world, since",
                    "he is at war with nobody. A village whose faction you are fighting gives",
                    "you silence instead; if anything is actually happening there you get the",
                    "battle track, which always wins over this one.",
                    "",
                    "\"Inside\" means within villageMusicRadius of a village CENTRE - see",
                    "below. Land a player has simply drawn a claim around is not a village",
                    "and plays nothing.",
                    "",
                    "Each player controls how loud it is, or turns it off entirely, with the",
                    "\"Village Music\" slider in Options -> Music & Sound Options, separately",
                    "from the battle track. That is the setting a player who dislikes it",
                    "should use - this key removes it for EVERYONE on the server.",
                    "",
                    "Chat mentions it ONCE per session, not every time: walking in and out of",
                    "villages is most of what a player does, and a line every time would be",
                    "the most irritating thing this mod did. Default: true")
                    .define("villageMusic", true);

            // Integer range 16 to 1000 in blocks, measured from the village centre rather than
            // from the edge of the claim.
            VILLAGE_MUSIC_RADIUS = b.comment("How far from a village centre still counts as being IN that village, in",
                    "blocks, for the village track.",
                    "",
                    "Default 120, which is not a taste: it is exactly how far a village's own",
                    "works reach (CityPlanGenerator.MAX_CITY_RADIUS) - the outermost roads,",
                    "bridges and building plots a village will ever lay.",
                    "",
                    "Deliberately NOT the claim. A village claim is only 3 chunks, about 48",
                    "blocks from the centre, so using it cut the music off less than halfway",
                    "out of the town while the player was still walking between its houses.",
                    "The claim is a much smaller authority than it looks; the same mismatch",
                    "once left the village periphery unprotected from griefing.",
                    "",
                    "Lower it if you want the music to be the square rather than the town.",
                    "Default: 120")
                    .defineInRange("villageMusicRadius", 120, 16, 1000);

            // Integer range 0 to 512, with 0 turning this case off. The music follows the soldiers
            // actually chasing the player, so outrunning them past this distance stops it.
            RETALIATION_MUSIC_RADIUS = b.comment("How close an ANGRY GARRISON has to be for the battle track to play, in",
                    "blocks. 0 disables this case entirely.",
                    "",
                    "Hit a village's recruits and they fight back, whether or not there is a",
                    "war on - an unaligned player has no faction to be at war with, so none",
                    "of the fights this mod records is ever \"his\". Without this the man who",
                    "just picked a fight with a whole village heard the peaceful village",
                    "theme all the way through it, which is the single most obviously wrong",
                    "thing the music could do.",
                    "",
                    "So a player the garrison is retaliating against (see",
                    "combat.retaliationDurationTicks) hears the battle track for as long as",
                    "any of those soldiers is within this distance of him. Outrun them and it",
                    "stops - it follows the soldiers actually after you, not the grudge,",
                    "which is why this is a small number and not battleMusicRange.",
                    "",
                    "Default 48, about the distance a village's soldiers will chase and shoot",
                    "from. Raise it if you want the chase to keep its music for longer.")
                    .defineInRange("retaliationMusicRadius", 48, 0, 512);
            // Closes the "battles" section opened at the start of the method. Without this, any
            // keys defined afterwards would nest inside it.
            b.pop();
        }
    }
}
