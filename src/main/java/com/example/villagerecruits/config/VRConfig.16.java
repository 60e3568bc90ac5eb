/*
 * Declares the common-side Forge configuration entries for village squads, commanders and
 * stray-recruit adoption, each with a default, an allowed range and the help text written into the
 * config file. Common keeps one public handle per entry. buildSquads fills all of these handles
 * from a single ForgeConfigSpec.Builder inside one pushed section, so every key lands under the
 * squads path, commander and adoption keys included. The fields start out null, so buildSquads
 * must run before any handle is read. Runtime code then reads current values through each handle's
 * get() once the built spec is loaded.
 */
package com.example.villagerecruits.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Outer holder with no state of its own; it only namespaces the Common section class.
 */
public class VRConfig {

    /**
     * The members are instance fields, so each Common instance owns its own handles. They stay
     * null until buildSquads has run on that instance.
     */
    public static class Common {
        /**
         * Master switch for the squad path. Per its help text, COMMANDERS_ENABLED takes over
         * movement for villages that qualify, and squads remain the fallback.
         */
        public ForgeConfigSpec.BooleanValue SQUADS_ENABLED;
        /**
         * The range's lower bound of 2 means a file can never ask for splitting with a single
         * soldier; a value of 1 or 0 fails the range check.
         */
        public ForgeConfigSpec.IntValue SQUAD_MIN_SOLDIERS_TO_SPLIT;
        public ForgeConfigSpec.IntValue SQUAD_MIN_SIZE;
        public ForgeConfigSpec.IntValue SQUAD_PLOTS_PER_ZONE;
        /**
         * Double radius, limited to 8 through 200 blocks by its range.
         */
        public ForgeConfigSpec.DoubleValue SQUAD_ZONE_RADIUS;
        public ForgeConfigSpec.BooleanValue SQUAD_ZONE_SCALE_WITH_SIZE;
        public ForgeConfigSpec.DoubleValue SQUAD_ZONE_SIZE_FRACTION;
        /**
         * Interval in ticks. At the game's 20 ticks per second, the default 40 is 2 s and the
         * floor of 5 is a quarter second.
         */
        public ForgeConfigSpec.IntValue SQUAD_REBUILD_INTERVAL;
        /**
         * Here 0 acts as an off switch rather than a distance. The range starts at 0.0 so a file
         * can disable the player-proximity gate, while the default 150.0 keeps it on.
         */
        public ForgeConfigSpec.DoubleValue SQUAD_PEACE_PATROL_PLAYER_RANGE;
        public ForgeConfigSpec.BooleanValue SQUAD_DEBUG;

        public ForgeConfigSpec.BooleanValue COMMANDERS_ENABLED;
        /**
         * Divisor for the commander cap. With the default 4, a village of 10 soldiers allows
         * floor(10 / 4) = 2 commanders. The range starts at 1, so this divisor is never zero.
         */
        public ForgeConfigSpec.IntValue COMMANDER_MIN_SOLDIERS_EACH;
        /**
         * This and the minimum below each accept 1 through 100, with no link between them in the
         * spec.
         */
        public ForgeConfigSpec.IntValue COMMANDER_MAX_PER_VILLAGE;
        public ForgeConfigSpec.IntValue COMMANDER_MIN_PER_VILLAGE;
        /**
         * With the defaults, the wanted count grows linearly from 5 commanders at no built plots
         * to 10 at 24 plots. A village with 12 plots sits halfway: 5 + (10 - 5) * 12 / 24 = 7.5,
         * before any rounding the consumer applies. The per-soldier cap above still bounds the
         * result.
         */
        public ForgeConfigSpec.IntValue COMMANDER_FULL_SIZE_PLOTS;
        /**
         * Integer code for the contact behaviour. The 0 through 2 range admits exactly the three
         * modes listed in its help text, with 0 (charge) as the default.
         */
        public ForgeConfigSpec.IntValue COMMANDER_ENEMY_ACTION;
        public ForgeConfigSpec.BooleanValue COMMANDER_ARMOR_TRIMS;
        public ForgeConfigSpec.BooleanValue COMMANDER_PROMOTE_LEADER;
        /**
         * A relative weight, not a fraction; the range 1.0 through 10.0 keeps the leader's share
         * at least even. For example, with weight 2.0 and three road commanders the weights sum to
         * 2 + 1 + 1 + 1 = 5, so 15 soldiers would give the leader about 6 and each road commander
         * about 3.
         */
        public ForgeConfigSpec.DoubleValue COMMANDER_LEADER_SOLDIER_SHARE;
        /**
         * A speed tier code rather than a speed. Codes 0, 1 and 2 stand for the multipliers 0.4,
         * 0.6 and 1.0 named in its help text, and the range rejects any other code.
         */
        public ForgeConfigSpec.IntValue COMMANDER_PATROL_SPEED;
        public ForgeConfigSpec.BooleanValue COMMANDER_RANGED;
        /**
         * Meaningful only together with COMMANDER_RANGED; per its help text, melee commanders
         * always carry a shield regardless.
         */
        public ForgeConfigSpec.BooleanValue COMMANDER_RANGED_SHIELD;

        public ForgeConfigSpec.BooleanValue ADOPT_STRAY_RECRUITS;
        /**
         * Radius in whole blocks, limited to 8 through 128. Per its help text, it only matters
         * where a stray stands outside every claim.
         */
        public ForgeConfigSpec.IntValue ADOPT_STRAY_RADIUS;

        /**
         * Registers every entry in one pass and assigns each define call's returned handle to its
         * field. Order matters to the builder: push opens the squads section, each define lands
         * under it, and the closing pop must pair with that push.
         */
        private void buildSquads(ForgeConfigSpec.Builder b) {
            // The section name becomes the path prefix, so file keys read squads.squadsEnabled,
            // squads.commandersEnabled, squads.adoptStrayRecruits and so on.
            b.push("squads");

            // comment() attaches its text block to the next definition only. define() with a
            // boolean default creates a true/false entry, and the returned handle is what runtime
            // code reads.
            SQUADS_ENABLED = b.comment("""
                            Enable per-road squad patrolling. A village splits its garrison into patrol
                            squads built from the ROAD TREE: one squad per LEAF of the built road network
                            (the 4 cross arteries at first, then a squad per branch as branches are built),
                            and each squad patrols ONLY its own road - the chain of points from the center
                            out to that road's tip, back and forth. Squad count = number of leaf roads,
                            capped by soldiers (never more squads than soldiers, min 1 soldier each); if
                            roads outnumber soldiers a squad covers several roads. The village keeps its
                            single elected leader (he captains squad 0). When enemies are detected, squads
                            assigned to each enemy cluster merge into a combat group with a randomly picked
                            lead (replaced immediately if he dies) that marches straight at the enemy;
                            members with an enemy in range attack it (attacking beats following), the rest
                            follow the lead. There is NO retreat - the garrison always engages, even
                            outnumbered - and multiple enemy positions are engaged simultaneously (one
                            combat group per cluster). Default: true
                            """)
                    .define("squadsEnabled", true);

            // defineInRange takes key, default, minimum and maximum. Here the default of 2 equals
            // the minimum, so the shipped value already sits on the lower edge.
            SQUAD_MIN_SOLDIERS_TO_SPLIT = b.comment("""
                            A village needs at least this many loaded soldiers before it bothers
                            splitting into per-road squads. Below this (or with fewer than 2 built leaf
                            roads) it stays one group with one leader (legacy patrol). Default: 2
                            """)
                    .defineInRange("squadMinSoldiersToSplit", 2, 2, 100000);

            // Still registered, so existing config files containing this key keep a matching
            // entry. Per its help text, squad count no longer derives from it, though its 1
            // through 100000 range remains enforced.
            SQUAD_MIN_SIZE = b.comment("""
                            LEGACY / unused: kept for config compatibility. Squad count is now derived
                            from the road tree (one squad per leaf road, min 1 soldier each), not from a
                            fixed minimum squad size. Default: 3
                            """)
                    .defineInRange("squadMinSize", 3, 1, 100000);

            // Like squadMinSize, this is kept as a registered key only; per its help text, squad
            // count now comes from leaf roads bounded by soldiers.
            SQUAD_PLOTS_PER_ZONE = b.comment("""
                            LEGACY / unused: kept for config compatibility. Squad COUNT is now the number
                            of leaf roads (bounded by soldiers), not a function of built plots. Default: 6
                            """)
                    .defineInRange("squadPlotsPerZone", 6, 1, 100000);

            // The decimal literals 40.0, 8.0 and 200.0 are required. Integer literals would select
            // the int overload and return an IntValue, which this DoubleValue field cannot hold.
            SQUAD_ZONE_RADIUS = b.comment("""
                            Radius (blocks) of the fallback ring patrol used only when a squad has NO
                            built road to walk (village without a road network yet). With roads, each
                            squad walks its own road instead. Default: 40
                            """)
                    .defineInRange("squadZoneRadius", 40.0, 8.0, 200.0);

            SQUAD_ZONE_SCALE_WITH_SIZE = b.comment("""
                            LEGACY / unused: kept for config compatibility. Squads now patrol their own
                            road out to its tip, so patrol reach scales with the roads themselves rather
                            than a scaled ring. Default: true
                            """)
                    .define("squadZoneScaleWithSize", true);

            // The range 0.1 through 1.0 treats this as a fraction; its help text ties it to
            // squadZoneScaleWithSize.
            SQUAD_ZONE_SIZE_FRACTION = b.comment("""
                            LEGACY / unused: kept for config compatibility. See squadZoneScaleWithSize.
                            Default: 0.66
                            """)
                    .defineInRange("squadZoneSizeFraction", 0.66, 0.1, 1.0);

            SQUAD_REBUILD_INTERVAL = b.comment("""
                            How often (ticks) each village repartitions its garrison into squads
                            (assigns captains and zones). Cheap; combat movement runs every tick between
                            repartitions. Default: 40 (2 s)
                            """)
                    .defineInRange("squadRebuildInterval", 40, 5, 100000);

            // This key drops the squad prefix used by neighbouring keys, so in the file it appears
            // as squads.peacePatrolPlayerRange. Changing the string would orphan values already
            // saved under the old key.
            SQUAD_PEACE_PATROL_PLAYER_RANGE = b.comment("""
                            PERFORMANCE: peacetime patrol MOVEMENT (soldiers physically walking their
                            roads) only runs while at least one player is within this many blocks of
                            the village center. Beyond it the garrison simply stands guard instead of
                            pathfinding roads nobody can see. Threat detection, target adoption and
                            combat are NOT affected - they always run, so a village still defends
                            itself normally when attacked with no player around. 0 = always patrol
                            (previous behavior). Default: 150
                            """)
                    .defineInRange("peacePatrolPlayerRange", 150.0, 0.0, 100000.0);

            // Default false keeps the chat broadcasts off unless a file sets this entry.
            SQUAD_DEBUG = b.comment("""
                            Debug: broadcast a chat message every time a patrol/squad soldier CHANGES
                            where it is heading (patrol waypoint -> enemy -> follow lead -> ...). Useful
                            to diagnose soldiers that go back and forth instead of reaching an enemy. To
                            avoid spam, only the village CLOSEST to each player emits messages to that
                            player (not every village at once). Can also be toggled in-game with
                            /vrsquaddebug. Default: false
                            """)
                    .define("squadDebug", false);

            // Default true, so commanders are active unless a file turns them off. The squad
            // settings above still matter as the fallback its help text describes.
            COMMANDERS_ENABLED = b.comment("""
                            Enable AI village COMMANDERS: a village fields real patrol-leader officer
                            entities (the base Recruits 'patrol_leader') that lead patrols in tight line
                            formations and run the coordinated attack controller (charge / advance / hold /
                            retreat) on contact. One commander per patrol road (bounded by soldiers), with
                            the first being the village's leader-commander. When enabled and a village has
                            enough soldiers/roads, commanders REPLACE the squad movement for that village
                            (the squad system stays as the fallback when commanders are off, the village is
                            offline, or it has too few soldiers/roads). Turn OFF to fall back to the plain
                            squad patrols. Default: true
                            """)
                    .define("commandersEnabled", true);

            COMMANDER_MIN_SOLDIERS_EACH = b.comment("""
                            Minimum loaded soldiers required per commander. The number of commanders a
                            village fields is capped at floor(soldiers / this), so a small garrison gets
                            one commander and only a large one gets several. Default: 4
                            """)
                    .defineInRange("commanderMinSoldiersEach", 4, 1, 100000);

            // The upper range of 100 caps what any file can set, on top of the size scaling
            // configured below.
            COMMANDER_MAX_PER_VILLAGE = b.comment("""
                            HARD CAP on commanders per village center, whatever its size says.
                            Default: 10
                            """)
                    .defineInRange("commanderMaxPerVillage", 10, 1, 100);

            COMMANDER_MIN_PER_VILLAGE = b.comment("""
                            Commanders a village wants at its SMALLEST, before it has built anything.
                            Commander count now scales with the size of the village - the number of
                            plots it has actually built - between this and commanderMaxPerVillage.
                            It used to be dictated by the number of ROADS, which is 2-4 leaves and
                            does not grow with the town: a capital of thirty buildings and a
                            two-house outpost fielded the same officers. Roads are still what each
                            commander PATROLS, assigned round-robin, just no longer what sets the
                            count.
                            This is what the village WANTS. It is still bounded by how many soldiers
                            there are to lead (commanderMinSoldiersEach), so a large empty village
                            does not field ten officers and nobody else. Default: 5
                            """)
                    .defineInRange("commanderMinPerVillage", 5, 1, 100);

            // Plot threshold limited to 1 through 500; the lower bound of 1 keeps a
            // plots-to-threshold ratio from dividing by zero.
            COMMANDER_FULL_SIZE_PLOTS = b.comment("""
                            Built plots at which a village is considered FULL SIZE and wants the
                            maximum number of commanders. Below this the want scales linearly from
                            commanderMinPerVillage. Default: 24
                            """)
                    .defineInRange("commanderFullSizePlots", 24, 1, 500);

            COMMANDER_ENEMY_ACTION = b.comment("""
                            What a commander does on enemy contact while patrolling:
                            0 = CHARGE (break off and attack), 1 = HOLD (stop and form up where it stands),
                            2 = KEEP_PATROLLING (report/ignore, only fight if directly engaged).
                            Default: 0 (CHARGE)
                            """)
                    .defineInRange("commanderEnemyAction", 0, 0, 2);

            COMMANDER_ARMOR_TRIMS = b.comment("""
                            Give commanders a faction-colored ARMOR TRIM on their armor so officers stand
                            out from regular recruits (who are never trimmed). Purely cosmetic and free -
                            no material cost. Default: true
                            """)
                    .define("commanderArmorTrims", true);

            COMMANDER_PROMOTE_LEADER = b.comment("""
                            Make the village's elected LEADER itself a commander: its entity is swapped
                            into a patrol_leader body (keeping its gear, name and role), so the leader
                            personally leads the central patrol in formation and runs the attack controller
                            - instead of a separate leader-commander standing in for it. When the
                            leader-commander dies the village re-elects a normal soldier and it is promoted
                            again on the next pass. Turn OFF to keep the elected leader an ordinary soldier
                            and field a dedicated stand-in leader-commander instead. Default: true
                            """)
                    .define("commanderPromoteLeader", true);

            COMMANDER_LEADER_SOLDIER_SHARE = b.comment("""
                            How large a share of the garrison the LEADER-commander (the central
                            patrol, index 0) gets relative to a road commander. Soldiers are now split
                            as EVENLY as possible across all commanders, then the leader gets a heavier
                            weight: 2.0 = the leader commands roughly twice as many soldiers as each
                            road commander; 1.0 = a perfectly even split. Default: 2.0
                            """)
                    .defineInRange("commanderLeaderSoldierShare", 2.0, 1.0, 10.0);

            COMMANDER_PATROL_SPEED = b.comment("""
                            How fast a commander moves while PATROLLING (not in combat). The base mod
                            leaves patrol_leaders at NORMAL, which is slower than the commander's own
                            marching soldiers, so it constantly trails the line - and because a target
                            (combat) is what moves it at full speed, it looks slow on patrol and only
                            speeds up after it spots an enemy (reverting to slow after a reload clears
                            the target). Set the patrol pace directly:
                            0 = SLOW (0.4), 1 = NORMAL (0.6), 2 = FAST (1.0, keeps pace / leads).
                            Default: 2 (FAST)
                            """)
                    .defineInRange("commanderPatrolSpeed", 2, 0, 2);

            // Default true makes every commander an archer, the promoted leader included.
            // COMMANDER_RANGED_SHIELD below only modifies this case.
            COMMANDER_RANGED = b.comment("""
                            Make commanders ARCHERS: a commander spawns holding a BOW (with free arrows)
                            and is flagged ranged, so it stays BEHIND the line and shoots enemies from a
                            distance instead of charging into melee - it directs its soldiers and provides
                            fire support rather than fighting hand-to-hand. It keeps a sword sidearm in its
                            inventory and auto-switches to it to defend itself when an enemy gets right on
                            top of it, then returns to the bow. Applies to ALL commanders, including the
                            promoted leader-commander. Turn OFF to keep commanders as melee (sword + shield).
                            NOTE: the actual bow-firing comes from the base Recruits/Warium ranged AI - this
                            only equips the bow and marks the commander ranged. Default: true
                            """)
                    .define("commanderRanged", true);

            COMMANDER_RANGED_SHIELD = b.comment("""
                            Let an ARCHER commander (commanderRanged=true) KEEP a shield in its offhand
                            instead of dropping it when it takes up the bow. In practice the base ranged AI
                            fires the bow perfectly well with a shield equipped, so an archer commander can
                            both shoot AND raise its shield — and, with shieldBannerEnabled on, that shield
                            flies the faction banner. Turn OFF to restore the old behaviour (archer
                            commanders go shield-less so nothing competes for the offhand). Only affects
                            RANGED commanders; melee commanders always carry a shield. Default: true
                            """)
                    .define("commanderRangedShield", true);

            // Default true. Per its help text, only recruits with no owner are eligible, and the
            // radius entry below only widens the area beyond a claim.
            ADOPT_STRAY_RECRUITS = b.comment("""
                            Let a village ADOPT the ownerless recruits standing in it.

                            A recruit a player DISBANDS keeps nothing: the base mod clears its owner,
                            its group AND its scoreboard team, so the village it is standing in cannot
                            see it at all - it is not in the garrison, it does not count towards the
                            population cap, no commander leads it and nothing ever tidies it up. A
                            player who bought a hundred recruits and disbanded them was left with a
                            hundred permanent, unowned bodies the village had no way to absorb or sell.

                            With this on, an ownerless recruit that is inside a village's CLAIM (or
                            within adoptStrayRecruitRadius of one of its centres) joins that village
                            like any recruit born there: team, roster, group, leader and goals. From
                            that moment the population cap counts it, and sells it like any other
                            over-cap soldier if the village has no room for it.

                            Only ever touches recruits that belong to NOBODY - not your escort, not a
                            worker, not a commander, courier, scout or settler. Default: true
                            """)
                    .define("adoptStrayRecruits", true);

            // The backslash-escaped quotes inside the text block come out as plain quotation marks
            // in the file.
            ADOPT_STRAY_RADIUS = b.comment("""
                            How far (blocks) from a village CENTRE an ownerless recruit is still
                            considered to be \"in\" that village, for villages whose claim does not
                            cover where it is standing. Default: 48
                            """)
                    .defineInRange("adoptStrayRecruitRadius", 48, 8, 128);

            // Closes the squads section opened at the start. Without this pop, any definitions
            // added to the builder after this method would also fall under squads.
            b.pop();
        }
    }
}
