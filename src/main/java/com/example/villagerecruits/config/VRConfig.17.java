/*
 * Declares the common-side Forge configuration entries that tune recruit movement: pathing drop
 * height, ridden-horse step height and fall damage, gate opening, wall climbing and descent, swim
 * speed, and the group rally. buildMovement registers every entry in a single "movement" section
 * of the ForgeConfigSpec.Builder it is given. It keeps each returned handle in a public field of
 * Common, so the current value can be read later through that handle. Entries appear in the
 * generated file in the order they are defined here, and every one of them must be defined between
 * the push and the pop.
 */
package com.example.villagerecruits.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * VRConfig holds no state of its own; every setting lives on an instance of the nested Common
 * class.
 */
public class VRConfig {

    /**
     * Every field starts as null and is assigned only inside buildMovement. Dereferencing a field
     * on an instance whose buildMovement has not run yet throws a NullPointerException instead of
     * giving a default. Each field holds a handle rather than a plain value, so later reads see
     * whatever value the config file currently holds.
     */
    public static class Common {
        // ==== Recruit movement (overrides the base mod's hard-coded settings) ====
        // The base Recruits mod limits the drop a recruit will path down to 1 block.
        // That makes recruits refuse to step off ANY ledge taller than one block, so on
        // roofs or high ground they can get stuck. Falls up to this height do no damage.
        public ForgeConfigSpec.IntValue RECRUIT_MAX_PATH_DROP;
        // Step height of a horse ridden by a recruit. Applied only while a recruit is
        // mounted, restored on dismount.
        public ForgeConfigSpec.DoubleValue RECRUIT_HORSE_STEP_HEIGHT;
        // Fall-damage multiplier for a recruit-ridden horse on falls taller than
        // RECRUIT_MAX_PATH_DROP; falls up to that height do no damage.
        public ForgeConfigSpec.DoubleValue RECRUIT_HORSE_FALL_DAMAGE_MULTIPLIER;
        // The base mod treats a closed fence gate / wooden door as walkable, but its
        // open-door goal requires a vanilla GroundPathNavigation, which the async
        // recruit navigation is not. Recruits then walk into closed gates and stay
        // there. This lets recruits open gates/doors on their path.
        public ForgeConfigSpec.BooleanValue GATE_OPENING_ENABLED;

        // ==== Water speed ====
        // Vanilla mob swim speed is very slow, so recruits crossing water lag behind or
        // drown. This boosts the horizontal swim speed of recruits while they swim.
        // Disable (or set multiplier to 1.0) to keep vanilla speed.
        public ForgeConfigSpec.BooleanValue WATER_SPEED_ENABLED;
        /**
         * Its range starts at 1.0, so this setting can only speed up swimming and never slow it
         * below the vanilla rate.
         */
        public ForgeConfigSpec.DoubleValue WATER_SPEED_MULTIPLIER;

        // ==== Group rally (group command screen "Rally" button) ====
        // Teleports the recruits of the selected groups to the player, a few per batch.
        public ForgeConfigSpec.BooleanValue RALLY_ENABLED;
        /**
         * These trailing numbers copy the defaults passed to defineInRange in buildMovement.
         * Nothing links the two places, so a changed default there must also be changed here by
         * hand.
         */
        public ForgeConfigSpec.IntValue RALLY_DAMAGE_WINDOW_TICKS;    // 400
        public ForgeConfigSpec.IntValue RALLY_RECRUITS_PER_BATCH;     // 2
        /**
         * With the default batch size of 2, rallying 40 recruits takes 20 batches. At 10 ticks
         * each that is 200 ticks, or about 10 seconds.
         */
        public ForgeConfigSpec.IntValue RALLY_BATCH_INTERVAL_TICKS;   // 10
        public ForgeConfigSpec.IntValue RALLY_SEARCH_RADIUS;          // 256
        public ForgeConfigSpec.IntValue RALLY_COOLDOWN_TICKS;         // 100

        // ==== Climbing / vertical navigation ====
        // Lets recruits climb vertical walls when the ground path is blocked by a wall
        // and their navigation target is higher up.
        public ForgeConfigSpec.BooleanValue CLIMB_ENABLED;
        // Ticks the recruit must be pressed against the wall before it starts climbing.
        // Higher values make recruits prefer walking around obstacles first.
        public ForgeConfigSpec.IntValue CLIMB_STUCK_TICKS;
        // Blocks per tick the recruit rises while climbing (0.15 = ~3 blocks/second,
        // similar to a player on a ladder).
        public ForgeConfigSpec.DoubleValue CLIMB_UP_SPEED;
        // Safety cap: maximum number of blocks a recruit will climb in a single attempt.
        public ForgeConfigSpec.IntValue CLIMB_MAX_HEIGHT;
        // When a recruit is climbing only because it is following its group leader,
        // how many blocks ABOVE the leader's own height it may go before the climb is
        // aborted and normal navigation resumes. Climbing higher than the leader never
        // brings it closer.
        public ForgeConfigSpec.IntValue CLIMB_MAX_ABOVE_LEADER;
        // Allow the symmetric DESCENT: when the target is well below a recruit and the
        // drop is too tall to just walk off, the recruit climbs DOWN the wall, placing
        // temporary ladders as it goes. Mirrors the up-climb.
        public ForgeConfigSpec.BooleanValue CLIMB_DESCEND_ENABLED;
        // Blocks per tick while descending a wall (0.15 = ~3 blocks/second).
        public ForgeConfigSpec.DoubleValue CLIMB_DOWN_SPEED;
        // Minimum drop height (blocks) below a recruit before a DESCENT is considered.
        // Shorter drops are left to normal pathfinding.
        public ForgeConfigSpec.IntValue CLIMB_DESCEND_MIN_DROP;
        // Prefer walking AROUND a TALL wall instead of climbing it, when a walkable
        // ground route exists. Applies only to walls taller than
        // CLIMB_TALL_WALL_THRESHOLD blocks; shorter walls are climbed immediately.
        public ForgeConfigSpec.BooleanValue CLIMB_PREFER_WALK_TALL;
        // Walls TALLER than this many blocks trigger the "look for a walkable route"
        // check when CLIMB_PREFER_WALK_TALL is on. Walls at or below this height are
        // climbed straight away.
        public ForgeConfigSpec.IntValue CLIMB_TALL_WALL_THRESHOLD;
        // How long (ticks) re-evaluation/climbing is suppressed after deciding to walk
        // around a tall wall, so the recruit follows the ground path.
        public ForgeConfigSpec.IntValue CLIMB_WALKAROUND_COOLDOWN;
        // If true, the recruit places temporary ladders on the wall while climbing so
        // the ascent looks natural. These ladders auto-remove and drop nothing.
        public ForgeConfigSpec.BooleanValue CLIMB_LADDER_TRAIL;
        // How many seconds a temporary climb ladder stays before it is removed
        // (without dropping an item).
        public ForgeConfigSpec.IntValue CLIMB_LADDER_LIFETIME;
        // Seconds a recruit stays FALL-DAMAGE IMMUNE after it stops climbing (getting off
        // the ladder), so it can drop safely off the top of a climb. If it is hit while
        // climbing, this grace is revoked immediately. 0 disables climb fall immunity.
        public ForgeConfigSpec.IntValue CLIMB_FALL_IMMUNITY_SECONDS;
        // Send a recruit pressed against a plain FENCE/WALL AROUND it when a walkable
        // ground route to its destination exists. A fence has no solid face for a climb
        // ladder, so otherwise the recruit just stays stuck against it.
        public ForgeConfigSpec.BooleanValue CLIMB_WALK_AROUND_FENCES;
        // Make a recruit that is actively climbing immune to SUFFOCATION, so it can
        // climb THROUGH blocks when its head pokes into solid terrain. Only while
        // actually climbing; a genuinely buried recruit still suffocates.
        public ForgeConfigSpec.BooleanValue CLIMB_NO_SUFFOCATION;
        // Cosmetic "digging/tunnelling" effect: block-breaking particles at the top of a
        // climbing recruit. No block is actually broken and no sound is played.
        public ForgeConfigSpec.BooleanValue CLIMB_DIG_PARTICLES;
        // When a climbing recruit hits a CLOSED CEILING it cannot step off from, let it
        // phase STRAIGHT UP through the ceiling block(s) and land on top. No block is
        // ever broken. Bounded by CLIMB_MAX_HEIGHT for the whole climb. Set false so a
        // closed roof contains recruits.
        public ForgeConfigSpec.BooleanValue CLIMB_DIG_THROUGH;
        // Vertical dig speed (blocks/tick) used by the dig-through phase. Lower values
        // give a slower, more visible tunnelling.
        public ForgeConfigSpec.DoubleValue CLIMB_DIG_SPEED;
        // Diagnostic: log recruit climb decisions (throttled) to the server console.
        public ForgeConfigSpec.BooleanValue CLIMB_DEBUG;

        /**
         * Registers every movement entry on the caller's builder and returns nothing. The results
         * land only in this instance's fields, so this method must run before any field is read.
         * The builder must be built only after this method returns.
         */
        private void buildMovement(ForgeConfigSpec.Builder b) {
            // Opens the "movement" section, so each key defined below is stored under it, for
            // example movement.climbEnabled. The pop at the end closes the section; without that
            // pop, entries defined later on the same builder would also be nested here.
            b.push("movement");

            // Each b.comment(...) attaches its text to the define call that directly follows it,
            // and the "\n" separators split the text into comment lines in the file. The range
            // 1..10 keeps the drop at one block or more, and 1 gives the base Recruits behaviour.
            // A value outside the range is corrected when the file is loaded, rather than being
            // used as written.
            RECRUIT_MAX_PATH_DROP = b.comment(
                            "How many blocks a recruit is willing to drop down while pathfinding\n" +
                            "to follow a player or move around. The base Recruits mod hard-codes\n" +
                            "this to 1, so recruits refuse to step off any ledge taller than a\n" +
                            "single block (and can get stuck on roofs/high ground). Recruits also\n" +
                            "take NO fall damage from falls up to this same height, so they can\n" +
                            "always climb down a drop they are willing to path off. Set to 1 to\n" +
                            "restore vanilla Recruits behavior. Default: 5\n")
                    .defineInRange("recruitMaxPathDropHeight", 5, 1, 10);

            // This is a double in 0.5..4.0 with a default of 2.0. The default lets a ridden horse
            // walk up two-block rises without jumping, and the minimum of 0.5 still covers slabs.
            RECRUIT_HORSE_STEP_HEIGHT = b.comment(
                            "How many blocks a HORSE ridden by a recruit can step up without jumping.\n" +
                            "This is applied only while a recruit is aboard; the horse's original\n" +
                            "value is restored on dismount. Default: 2.0\n")
                    .defineInRange("recruitHorseStepHeight", 2.0, 0.5, 4.0);

            // The range 0.0..1.0 means the multiplier can only reduce fall damage and never
            // increase it. As an example, a 10-block fall with the default safe height of 5 is
            // above that height and gets its damage scaled by 0.5. A fall of 4 blocks does no
            // damage at all.
            RECRUIT_HORSE_FALL_DAMAGE_MULTIPLIER = b.comment(
                            "Fall-damage multiplier for a HORSE ridden by a recruit when the fall is\n" +
                            "taller than recruitMaxPathDropHeight. Falls up to that height do no\n" +
                            "damage. 0.5 means half damage; 0 disables all mounted horse fall damage;\n" +
                            "1 restores normal damage above the safe height. Default: 0.5\n")
                    .defineInRange("recruitHorseFallDamageMultiplier", 0.5, 0.0, 1.0);

            // A plain boolean with no range. When it is false, the base mod's pathing still treats
            // closed gates as walkable, so recruits can again end up standing against them.
            GATE_OPENING_ENABLED = b.comment(
                            "Let recruits actually OPEN fence gates and wooden doors that their path\n" +
                            "goes through. The base Recruits mod already treats a closed gate/door as\n" +
                            "walkable for pathfinding, but its open-door goal never runs (it requires\n" +
                            "a vanilla GroundPathNavigation, while recruits use the async one), so\n" +
                            "recruits walk into closed gates and stay there - the classic \"soldier or\n" +
                            "worker stuck inside an animal pen that has a gate\". Set to false to\n" +
                            "restore vanilla Recruits behavior. Default: true\n")
                    .define("gateOpeningEnabled", true);

            // This is the master switch for the climb feature. The other climb entries below keep
            // their values in the file even while it is false.
            CLIMB_ENABLED = b.comment(
                            "Allow recruits to climb straight up vertical walls (spider-like) when a\n" +
                            "reachable target is above them and the ground path is blocked by a wall.\n" +
                            "When false, recruits keep the vanilla Recruits pathfinding only.\n" +
                            "Default: true\n")
                    .define("climbEnabled", true);

            // Ticks run at 20 per second, so the default of 15 means about 0.75 seconds of
            // pressing against a wall. The maximum of 100 is 5 seconds.
            CLIMB_STUCK_TICKS = b.comment(
                            "How many consecutive ticks a recruit must be pressed against a wall\n" +
                            "(with its navigation target higher up) before it starts climbing. Higher\n" +
                            "values make recruits prefer walking around obstacles first. Default: 15\n")
                    .defineInRange("climbStuckTicks", 15, 1, 100);

            // A worked example: climbing the default climbMaxHeight of 24 blocks at 0.15 blocks
            // per tick takes 160 ticks, or 8 seconds. At the maximum of 0.5 it takes 48 ticks.
            CLIMB_UP_SPEED = b.comment(
                            "Vertical climb speed in blocks per tick (20 ticks/second). 0.15 \u2248 3\n" +
                            "blocks/second, similar to a player on a ladder. Default: 0.15\n")
                    .defineInRange("climbUpSpeed", 0.15D, 0.05D, 0.5D);

            // This cap covers the whole climb, including any ceiling passed with
            // climbDigThroughBlocks. With the default of 24, a 20-block wall plus a 5-block roof
            // exceeds the limit.
            CLIMB_MAX_HEIGHT = b.comment(
                            "Maximum number of blocks a recruit will climb in one attempt before\n" +
                            "giving up (avoids climbing forever up an unreachable target). Default: 24\n")
                    .defineInRange("climbMaxHeight", 24, 1, 128);

            // The limit is measured from the leader's height, not from where the climb started.
            // With the default of 5 and a leader at y=64, a climb is cut off once the recruit
            // passes about y=69, whatever climbMaxHeight allows.
            CLIMB_MAX_ABOVE_LEADER = b.comment(
                            "When a recruit is climbing only because it is following its group\n" +
                            "LEADER, it will not climb more than this many blocks above the leader's\n" +
                            "own height. Climbing higher than the leader never helps reach it (e.g.\n" +
                            "scaling a tall pillar next to a leader standing on the ground): once the\n" +
                            "recruit passes this margin the climb is aborted and normal navigation /\n" +
                            "walk-around resumes. Does not affect climbing toward a combat target or a\n" +
                            "move order. Default: 5\n")
                    .defineInRange("climbMaxBlocksAboveLeader", 5, 1, 64);

            // Descent also needs climbEnabled to be meaningful, and it uses its own speed and its
            // own minimum drop set below.
            CLIMB_DESCEND_ENABLED = b.comment(
                            "Allow recruits to also climb DOWN a wall/cliff (placing temporary\n" +
                            "ladders) when their target is well below them and the drop is too tall\n" +
                            "to just walk off. Mirrors the up-climb. When false, recruits only climb\n" +
                            "up. Default: true\n")
                    .define("climbDescendEnabled", true);

            // This is separate from climbUpSpeed, so the two directions can be tuned apart. At the
            // default of 0.15, a 12-block descent takes 80 ticks, or 4 seconds.
            CLIMB_DOWN_SPEED = b.comment(
                            "Vertical descent speed in blocks per tick while climbing down a wall\n" +
                            "(20 ticks/second). 0.15 \u2248 3 blocks/second. Default: 0.15\n")
                    .defineInRange("climbDownSpeed", 0.15D, 0.05D, 0.5D);

            // The lower bound of 2 means a one-block drop never counts as a descent case. With the
            // default of 4, a 3-block drop is left to ordinary pathing.
            CLIMB_DESCEND_MIN_DROP = b.comment(
                            "Minimum drop height (in blocks) below a recruit before it will consider\n" +
                            "climbing DOWN a wall. Smaller drops are left to normal pathfinding (which\n" +
                            "can already step/fall down short heights). Default: 4\n")
                    .defineInRange("climbDescendMinDrop", 4, 2, 32);

            // This only takes effect for walls taller than climbTallWallThreshold. Setting it to
            // false makes that threshold irrelevant.
            CLIMB_PREFER_WALK_TALL = b.comment(
                            "For TALL walls, prefer walking around instead of climbing when a\n" +
                            "walkable ground route to the target actually exists. Short walls (see\n" +
                            "climbTallWallThreshold) are still climbed immediately. When false,\n" +
                            "recruits climb any wall they get stuck on as before. Default: true\n")
                    .define("climbPreferWalkAroundTallWalls", true);

            // With the default of 6, a 6-block wall counts as short and is climbed at once. A
            // 7-block wall first gets the walkable-route check.
            CLIMB_TALL_WALL_THRESHOLD = b.comment(
                            "A wall TALLER than this many blocks triggers the walkable-route check\n" +
                            "(walk around if possible). Walls at or below this height are treated as\n" +
                            "\"short\" and climbed straight away. Default: 6\n")
                    .defineInRange("climbTallWallThreshold", 6, 2, 64);

            // The range is 10..200 ticks, which is 0.5 to 10 seconds. The default of 40 ticks
            // gives the recruit 2 seconds on the ground path before it is checked again.
            CLIMB_WALKAROUND_COOLDOWN = b.comment(
                            "After deciding to walk around a tall wall, how many ticks to suppress\n" +
                            "re-evaluation/climbing so the recruit follows the ground path instead of\n" +
                            "being re-checked every tick. Default: 40\n")
                    .defineInRange("climbWalkAroundCooldownTicks", 40, 10, 200);

            // When this is false, no temporary ladders are placed, and climbLadderLifetimeSeconds
            // then has nothing to time.
            CLIMB_LADDER_TRAIL = b.comment(
                            "While climbing, place temporary ladders on the wall so the ascent looks\n" +
                            "natural. These ladders drop NOTHING and vanish automatically (see\n" +
                            "climbLadderLifetimeSeconds). They only replace air/replaceable blocks and\n" +
                            "never overwrite player-placed blocks. Default: true\n")
                    .define("climbLadderTrail", true);

            // This value is in seconds, not ticks. The default of 4 equals 80 ticks, and the
            // maximum of 60 equals 1200 ticks.
            CLIMB_LADDER_LIFETIME = b.comment(
                            "How many seconds a temporary climb ladder stays before it is removed\n" +
                            "(without dropping an item). Default: 4\n")
                    .defineInRange("climbLadderLifetimeSeconds", 4, 1, 60);

            // Unlike the other ranges, this one allows 0, which turns the immunity off. The
            // default of 7 seconds equals 140 ticks of lingering immunity after leaving the
            // ladder.
            CLIMB_FALL_IMMUNITY_SECONDS = b.comment(
                            "While a recruit is climbing (on a ladder/climbable) it is immune to fall\n" +
                            "damage; when it gets off the ladder this immunity lingers for this many\n" +
                            "seconds before expiring, so it can safely drop off the top of a climb.\n" +
                            "If the recruit is HIT while climbing, the immunity is revoked immediately\n" +
                            "(for the rest of that climb). Set 0 to disable. Default: 7\n")
                    .defineInRange("climbFallImmunitySeconds", 7, 0, 60);

            // This covers plain fences and walls only; gates are handled by gateOpeningEnabled. A
            // recruit is sent around only when a walkable route exists, so a fully closed pen
            // without a gate still leaves it in place.
            CLIMB_WALK_AROUND_FENCES = b.comment(
                            "When a recruit gets pressed against a plain FENCE or WALL (not a fence gate \u2014\n" +
                            "those are opened by the gate goal) with its destination on the other side, and\n" +
                            "a walkable ground route to that destination actually exists (a gate elsewhere,\n" +
                            "an opening), send it AROUND instead of leaving it stuck against the post. A\n" +
                            "fence has no solid face to hook a climb ladder onto, so the wall-climb never\n" +
                            "engaged for it and the recruit just stood there \u2014 the \"they act like they can\n" +
                            "walk through the fence and get stuck on it\" case. Only triggers when a real way\n" +
                            "around exists and the recruit isn't actively trading blows. Default: true\n")
                    .define("climbWalkAroundFences", true);

            // This is a plain boolean, and it applies only while the recruit is actively climbing.
            // It pairs with climbDigThroughBlocks, since phasing up through a ceiling would
            // otherwise put the recruit's head inside blocks.
            CLIMB_NO_SUFFOCATION = b.comment(
                            "While a recruit is actively climbing a wall it is immune to suffocation\n" +
                            "(in-wall) damage, so it can \"dig itself up\" THROUGH blocks without dying\n" +
                            "when its head briefly pokes into solid terrain (overhangs, embankments,\n" +
                            "pure-spider climbs with the ladder trail off). The immunity lasts only for\n" +
                            "the duration of the climb; a recruit that stops climbing while genuinely\n" +
                            "buried suffocates normally. Set false to restore vanilla suffocation.\n" +
                            "Default: true\n")
                    .define("climbNoSuffocation", true);

            // This entry is purely visual and is independent of climbDigThroughBlocks, so the
            // particles can stay on even when recruits are not allowed through ceilings.
            CLIMB_DIG_PARTICLES = b.comment(
                            "Emit block-breaking particles of the surrounding block at the top of a\n" +
                            "climbing recruit, so it looks like it is digging/tunnelling itself up\n" +
                            "through the wall. Purely cosmetic (server-driven, throttled, no block is\n" +
                            "actually broken and no sound is played). Set false to disable. Default: true\n")
                    .define("climbDigParticles", true);

            // When this is false, climbing still works but stops at a closed roof. climbDigSpeed
            // is then unused.
            CLIMB_DIG_THROUGH = b.comment(
                            "Let a climbing recruit \"dig\" STRAIGHT UP through a solid ceiling to escape a\n" +
                            "fully enclosed space (a closed box/room). When it climbs a wall and hits a\n" +
                            "solid roof it cannot step off onto, it phases vertically up through the\n" +
                            "ceiling block(s) \u2014 one block or several stacked \u2014 and lands on top. No block\n" +
                            "is ever broken (the recruit noclips up, so player builds stay intact) and it\n" +
                            "is protected from suffocation on the way. The whole climb, including the dug\n" +
                            "ceiling, is bounded by climbMaxHeight. Set false so a closed roof contains\n" +
                            "recruits (they climb the wall but cannot pass the ceiling). Default: true\n")
                    .define("climbDigThroughBlocks", true);

            // The range is 0.05..1.0 blocks per tick. The default of 0.25 moves 5 blocks per
            // second, so passing a 2-block ceiling takes 8 ticks; the minimum of 0.05 stretches
            // that to 40 ticks.
            CLIMB_DIG_SPEED = b.comment(
                            "Vertical speed (blocks/tick) at which a recruit digs up through a ceiling\n" +
                            "when climbDigThroughBlocks is on. Lower = a slower, more visible tunnelling.\n" +
                            "Default: 0.25\n")
                    .defineInRange("climbDigSpeed", 0.25D, 0.05D, 1.0D);

            // This is off by default, so nothing is logged unless it is enabled in the file.
            CLIMB_DEBUG = b.comment(
                            "Log recruit climb decisions to the server console (throttled). Useful to\n" +
                            "diagnose why recruits do/don't climb. Default: false\n")
                    .define("climbDebug", false);

            // This only switches the boost on or off; the strength of the boost comes from
            // waterSpeedMultiplier.
            WATER_SPEED_ENABLED = b.comment(
                            "Make recruits swim much faster. The base Recruits mod leaves them at\n" +
                            "the vanilla mob swim speed, which is very slow and lets them drown or\n" +
                            "fall badly behind while crossing rivers/lakes. When true, a recruit\n" +
                            "that is actively swimming has its horizontal water speed multiplied\n" +
                            "(see waterSpeedMultiplier). When false, recruits swim at vanilla speed.\n" +
                            "Default: true\n")
                    .define("waterSpeedEnabled", true);

            // As an example, at the default of 3.0 a recruit's horizontal swim speed is tripled.
            // The described cap at land-walk pace means that higher multipliers may give no
            // further gain once that pace is reached.
            WATER_SPEED_MULTIPLIER = b.comment(
                            "How many times faster recruits swim when waterSpeedEnabled is true.\n" +
                            "3.0 = roughly triple the vanilla swim speed. The boosted speed is\n" +
                            "capped so it never exceeds a normal land-walk pace (prevents runaway\n" +
                            "acceleration in water). 1.0 = no boost. Default: 3.0\n")
                    .defineInRange("waterSpeedMultiplier", 3.0D, 1.0D, 10.0D);

            // The server reads only this flag, while the button itself is drawn on each client.
            // Switching it off therefore changes what the server accepts, not what players see.
            RALLY_ENABLED = b.comment(
                            "Add a \"Rally\" button at the centre of the Movement page of the base mod's\n" +
                            "group command screen (the one with Move / Follow / Hold Position). Pressing\n" +
                            "it teleports the recruits of the SELECTED groups to where you are standing,\n" +
                            "a few at a time. Recruits that have taken damage recently are left where\n" +
                            "they are (see rallyDamageWindowTicks). Recruits that were FOLLOWING you keep\n" +
                            "following; recruits that were moving to, or holding, a position are given the\n" +
                            "spot you pressed the button on as their new hold position.\n" +
                            "Turning this off does not remove the button (that is drawn by each\n" +
                            "player's client, which cannot see this file) - the server simply refuses\n" +
                            "the command and says so in chat. Default: true\n")
                    .define("rallyEnabled", true);

            // The range 0..24000 runs from no waiting at all up to 24000 ticks, which is 20
            // minutes. At 0, every recruit may be rallied no matter when it was last hit.
            RALLY_DAMAGE_WINDOW_TICKS = b.comment(
                            "How long (in ticks, 20 = 1 second) a recruit must go WITHOUT taking damage\n" +
                            "before it may be rallied. FALL damage does not count - a soldier that hurt\n" +
                            "itself coming down a hill to reach you is not in a fight. The test is redone\n" +
                            "when its turn in the queue actually comes up, so a recruit that gets hit\n" +
                            "while waiting is left behind. Default: 400 (20 seconds)\n")
                    .defineInRange("rallyDamageWindowTicks", 400, 0, 24000);

            // The cost per tick is bounded by this value over rallyBatchIntervalTicks. Raising it
            // from 2 to 4 doubles the teleports in each batch and halves the length of the rally.
            RALLY_RECRUITS_PER_BATCH = b.comment(
                            "How many recruits are teleported per batch. Together with\n" +
                            "rallyBatchIntervalTicks this is the whole anti-lag rule: the cost per tick\n" +
                            "stays the same no matter how large your army is, only the rally takes\n" +
                            "longer. Raise it only if your server can afford the bigger spikes.\n" +
                            "Default: 2\n")
                    .defineInRange("rallyRecruitsPerBatch", 2, 1, 64);

            // The rate is the batch size times 20 divided by this interval. With the defaults that
            // is 2 × 20 / 10 = 4 recruits per second; at the maximum of 200 ticks it drops to 0.2
            // per second.
            RALLY_BATCH_INTERVAL_TICKS = b.comment(
                            "Ticks between two batches (20 = 1 second). With the defaults (2 every 10\n" +
                            "ticks) about 4 recruits arrive per second. Default: 10\n")
                    .defineInRange("rallyBatchIntervalTicks", 10, 1, 200);

            // The radius is in blocks, with a minimum of 16. Values larger than the loaded area do
            // not reach more recruits.
            RALLY_SEARCH_RADIUS = b.comment(
                            "How far (in blocks) around you the rally looks for your recruits. Only\n" +
                            "recruits that are currently LOADED can be teleported at all, so raising this\n" +
                            "past your server's simulation distance changes nothing. Default: 256\n")
                    .defineInRange("rallySearchRadius", 256, 16, 1024);

            // This cooldown counts from the end of a rally, not from the button press. With the
            // default of 100 ticks, a new rally can start 5 seconds after the last recruit lands.
            RALLY_COOLDOWN_TICKS = b.comment(
                            "Extra cooldown (in ticks) after a rally FINISHES before you may start\n" +
                            "another. A rally already in progress always blocks a new one regardless of\n" +
                            "this value; this only stops the button being spammed once the last recruit\n" +
                            "has landed (each press rescans the nearby entities). 0 = no extra\n" +
                            "cooldown. Default: 100 (5 seconds)\n")
                    .defineInRange("rallyCooldownTicks", 100, 0, 24000);

            // Closes the "movement" section opened by the push at the top of this method. Entries
            // defined after this call go back to the builder's enclosing level.
            b.pop();
        }
    }
}
