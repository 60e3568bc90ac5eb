/*
 * Declares the addon's common configuration as ForgeConfigSpec value handles and fills them from
 * two builder methods, one for the spawn-protection section and one for the promotion section.
 * Each method pushes its section name on the builder, defines every entry with its comment text,
 * default and, for numbers, an allowed range, and then pops the section, so its keys land under
 * "spawnprotect." and "promotion." in the file. The fields stay null until the method that assigns
 * them has run against a builder. No radius, price or material is computed here; the class only
 * declares what the fields hand out when read.
 */
package com.example.villagerecruits.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Outer holder with no state of its own; every value lives on instances of the nested Common
 * class.
 */
public class VRConfig {

    /**
     * Static nested class, so it can be created without a VRConfig instance, but its public fields
     * are instance fields: each Common object carries its own handles, filled only when its
     * private builder methods are called on that object.
     */
    public static class Common {

        // ── Promotion ─────────────────────────────────────────────────────────

        public ForgeConfigSpec.IntValue MAX_TIER;
        /**
         * Handles for the price of promotion into tiers 1, 2 and 3 (defaults 120, 350 and 750);
         * each is range-checked on its own, so the spec does not require a higher tier to cost
         * more.
         */
        public ForgeConfigSpec.IntValue PROMOTION_COST_TIER1;
        public ForgeConfigSpec.IntValue PROMOTION_COST_TIER2;
        public ForgeConfigSpec.IntValue PROMOTION_COST_TIER3;

        /**
         * Material names are stored as plain strings, and each weapon and armour entry is a
         * separate key, so either can be changed without the other.
         */
        public ForgeConfigSpec.ConfigValue<String> TIER1_WEAPON;
        public ForgeConfigSpec.ConfigValue<String> TIER1_ARMOR;

        /**
         * Tier 2 defaults are an iron weapon and chainmail armour, as set in buildPromotion.
         */
        public ForgeConfigSpec.ConfigValue<String> TIER2_WEAPON;
        public ForgeConfigSpec.ConfigValue<String> TIER2_ARMOR;

        /**
         * Tier 3 defaults to diamond for both weapon and armour.
         */
        public ForgeConfigSpec.ConfigValue<String> TIER3_WEAPON;
        public ForgeConfigSpec.ConfigValue<String> TIER3_ARMOR;

        // ── Spawn Protect settings ────────────────────────────────────────────

        public ForgeConfigSpec.BooleanValue VILLAGE_TRAPDOORS_LOCKED;
        /**
         * Boolean handles read true or false from the file; the integer handles after them are
         * whole blocks, except the refresh interval, which is in ticks.
         */
        public ForgeConfigSpec.BooleanValue MOB_SPAWN_BLOCK_ENABLED;
        public ForgeConfigSpec.BooleanValue MOB_SPAWN_BLOCK_AMBIENT;
        /**
         * The capital base, the per-building step and the capital cap are three independent
         * integers, limited only by their own ranges of 0–512, 0–128 and 0–512.
         */
        public ForgeConfigSpec.IntValue MOB_SPAWN_BLOCK_RADIUS;
        public ForgeConfigSpec.IntValue MOB_SPAWN_BLOCK_PER_BUILDING;
        public ForgeConfigSpec.IntValue MOB_SPAWN_BLOCK_MAX_RADIUS;
        /**
         * Secondary-village base and cap, defaults 50 and 100: half of the capital's defaults of
         * 100 and 200.
         */
        public ForgeConfigSpec.IntValue MOB_SPAWN_VILLAGE_RADIUS;
        public ForgeConfigSpec.IntValue MOB_SPAWN_VILLAGE_MAX_RADIUS;
        public ForgeConfigSpec.IntValue MOB_SPAWN_BLOCK_BUILDING_RADIUS;
        /**
         * Tick count where the default 0 is the lower bound of its range, so a negative interval
         * can never be stored.
         */
        public ForgeConfigSpec.IntValue MOB_SPAWN_BLOCK_REFRESH_INTERVAL;
        public ForgeConfigSpec.BooleanValue MOB_SPAWN_PURGE_ENABLED;
        public ForgeConfigSpec.BooleanValue MOB_SPAWN_PURGE_INCLUDE_PERSISTENT;
        public ForgeConfigSpec.BooleanValue FIRE_PROTECTION_ENABLED;
        public ForgeConfigSpec.BooleanValue LEADER_ONLY_BLOCK_BREAKING;
        public ForgeConfigSpec.BooleanValue LEADER_ONLY_BLOCK_PLACING;
        /**
         * The only floating-point entry, so fractional seconds such as 2.5 are accepted; the
         * default 10.0 seconds is 200 game ticks at the normal 20 ticks per second.
         */
        public ForgeConfigSpec.DoubleValue TEMPORARY_PLACEMENT_SECONDS;
        public ForgeConfigSpec.BooleanValue VILLAGE_BLOCKS_EXPLOSION_IMMUNE;
        public ForgeConfigSpec.BooleanValue ENDERMAN_BLOCK_PICKUP_PROTECT;


        // ── Spawn Protect ─────────────────────────────────────────────────────

        private void buildSpawnProtect(ForgeConfigSpec.Builder b) {
            // Every define up to the matching pop is stored under this section, so a missing or
            // extra pop would shift the keys that follow into the wrong part of the file.
            b.push("spawnprotect");

            // The key string, not the field name, names the entry in the file, so renaming
            // "trapdoorsLocked" would leave a value a player set under the old name with no effect
            // on this field.
            VILLAGE_TRAPDOORS_LOCKED = b.comment(
                            "A player cannot open a TRAPDOOR that is part of a village's own works.\n" +
                                    "\n" +
                                    "Asked for by the sky hangar's author and it generalises honestly: a\n" +
                                    "trapdoor inside a village's buildings is part of the building, not\n" +
                                    "furniture. The hangar's are floor hatches over a working deck, and a\n" +
                                    "player flipping one open leaves a hole for whatever walks across it -\n" +
                                    "the village's own crew included, who have no idea it moved.\n" +
                                    "\n" +
                                    "Scoped to the WORKS FOOTPRINT, the same index the fire and grief\n" +
                                    "protection use, so a trapdoor you put in your own house is untouched. An\n" +
                                    "OP is exempt, as with a village's chests: an admin has to be able to get\n" +
                                    "into anything.\n" +
                                    "\n" +
                                    "The village still opens these itself where a design calls for it - only\n" +
                                    "the player's interaction is refused, so the block keeps its look and its\n" +
                                    "function. Replacing it with something that cannot open would be a\n" +
                                    "different building.\n")
                    .define("trapdoorsLocked", true);

            // Each b.comment(...) call attaches its text to the very next define only, so the call
            // order is what keeps every text paired with its own key.
            MOB_SPAWN_BLOCK_ENABLED = b.comment(
                            "Prevent hostile mobs (zombies, skeletons, creepers, ...) from spawning\n" +
                                    "near any village center. Keeps villages safe from monster raids.\n" +
                                    "Default: true\n")
                    .define("mobSpawnBlockEnabled", true);

            // The key is "blockAmbientSpawns" while the field is MOB_SPAWN_BLOCK_AMBIENT, so
            // search the file by the key when matching an entry to this field.
            MOB_SPAWN_BLOCK_AMBIENT = b.comment(
                            "Also keep AMBIENT mobs - bats - out of a village's safe zones.\n" +
                                    "\n" +
                                    "The spawn protection only ever considered MONSTERS, which is the\n" +
                                    "category that matters for safety and not the one that matters for a\n" +
                                    "building's interior: a factory or a barracks is a big dark roofed room,\n" +
                                    "which is precisely what a bat looks for. They are harmless and they are\n" +
                                    "noise, flapping around a workshop nobody can reach to light up.\n" +
                                    "\n" +
                                    "Same zones as the monster rule, so this does not reach a cave in open\n" +
                                    "country - only the ground a village has built on.\n" +
                                    "Default: true\n")
                    .define("blockAmbientSpawns", true);

            // The range is 0 to 512 and 0 is accepted; the spec does not check this value against
            // mobSpawnBlockMaxRadius, so a base of 300 with a cap of 200 still passes validation.
            MOB_SPAWN_BLOCK_RADIUS = b.comment(
                            "BASE radius (in blocks) around every village center within which natural\n" +
                                    "hostile-mob spawns are suppressed. A capital's radius then GROWS with the\n" +
                                    "number of buildings it has erected (see mobSpawnBlockPerBuilding). Default: 100\n")
                    .defineInRange("mobSpawnBlockRadius", 100, 0, 512);

            // The step is accepted from 0 to 128; 0 is the flat-radius setting named in its text,
            // and 6 is the default.
            MOB_SPAWN_BLOCK_PER_BUILDING = b.comment(
                            "Extra spawn-protection radius (in blocks) added per building the capital\n" +
                                    "has actually built. The safe zone therefore expands as the town grows,\n" +
                                    "up to mobSpawnBlockMaxRadius. Set 0 to keep a flat radius. Default: 6\n")
                    .defineInRange("mobSpawnBlockPerBuilding", 6, 0, 128);

            // The default of 200 is twice the capital's default base of 100, and it shares the
            // base's 0 to 512 range.
            MOB_SPAWN_BLOCK_MAX_RADIUS = b.comment(
                            "Hard cap (in blocks) on a capital's grown spawn-protection radius, so a\n" +
                                    "very large town doesn't push the safe zone out indefinitely. Default: 200\n")
                    .defineInRange("mobSpawnBlockMaxRadius", 200, 0, 512);

            // No separate per-building step is defined for secondary villages in this section;
            // only the starting radius and the cap have their own keys.
            MOB_SPAWN_VILLAGE_RADIUS = b.comment(
                            "STARTING spawn-protection radius of a SECONDARY village, as opposed to a\n" +
                                    "capital (mobSpawnBlockRadius, 100).\n" +
                                    "A capital is a town and a secondary is a hamlet, and giving them the\n" +
                                    "same safe zone made a two-house outpost as safe as the seat of the\n" +
                                    "faction. Like a capital's, this radius GROWS with the buildings that\n" +
                                    "village actually erects - so a secondary that becomes a real town earns\n" +
                                    "its way up to mobSpawnVillageMaxRadius. Default: 50\n")
                    .defineInRange("mobSpawnVillageRadius", 50, 0, 512);

            // The default of 100 equals the capital's default base and is half the capital cap of
            // 200; the range check alone does not stop it being set above the capital cap.
            MOB_SPAWN_VILLAGE_MAX_RADIUS = b.comment(
                            "Hard cap on a SECONDARY village's grown radius. Half a capital's by\n" +
                                    "default, so a well-built hamlet never out-protects the capital it\n" +
                                    "belongs to. Default: 100\n")
                    .defineInRange("mobSpawnVillageMaxRadius", 100, 0, 512);

            // The default of 75 applies around each building rather than a village centre; 0, the
            // off value named in its text, lies inside the 0 to 512 range.
            MOB_SPAWN_BLOCK_BUILDING_RADIUS = b.comment(
                            "Radius (in blocks) around EVERY individual built village building (work\n" +
                                    "houses, barracks, production sites, ...) within which natural hostile-mob\n" +
                                    "spawns are suppressed. This protects buildings that sit far out along the\n" +
                                    "roads, beyond the central safe zone. Set 0 to disable per-building\n" +
                                    "protection (only the central zone stays). Default: 75\n")
                    .defineInRange("mobSpawnBlockBuildingRadius", 75, 0, 512);

            // The upper bound of 24000 ticks is 20 minutes at 20 ticks per second; the text reads
            // the default 0 as off.
            MOB_SPAWN_BLOCK_REFRESH_INTERVAL = b.comment(
                            "OPTIONAL periodic rebuild of the mob-spawn safe zones, in ticks.\n" +
                                    "The zones are normally refreshed lazily (only when a hostile mob tries to\n" +
                                    "spawn near a village) and, on top of that, this addon now rebuilds them\n" +
                                    "ONCE automatically a few seconds after every world load — which is what\n" +
                                    "running /vrspawnprotect by hand used to do, since a village whose faction/\n" +
                                    "claim/plan data loaded late could otherwise stay unprotected until forced.\n" +
                                    "That one-shot after load covers the usual \"fix it once\" case, so this\n" +
                                    "periodic rebuild is DISABLED by default (0). Set a value (e.g. 1200 = every\n" +
                                    "minute) only if you want a continuous safety-net rebuild as well; lower\n" +
                                    "values cost more on very large worlds. Default: 0 (off)\n")
                    .defineInRange("mobSpawnBlockRefreshIntervalTicks", 0, 0, 24000);

            // The key "mobSpawnPurgeOnFirstProtect" differs from the field name; the
            // persistent-mob switch defined next is described in its text as widening this purge.
            MOB_SPAWN_PURGE_ENABLED = b.comment(
                            "When spawn protection reaches a spot for the FIRST time (a village is\n" +
                                    "founded, conquered, or a new building is erected out along the roads), the\n" +
                                    "hostile mobs already standing inside that brand-new safe zone are removed\n" +
                                    "once. Without this, blocking new spawns leaves the monsters that were\n" +
                                    "already there roaming a \"protected\" village forever.\n" +
                                    "It happens ONCE per protected spot, and only while that spot is loaded, so\n" +
                                    "an offline village is cleaned the first time it wakes up. Mobs that wander\n" +
                                    "in later are never touched - only the arrival of the protection purges.\n" +
                                    "Default: true\n")
                    .define("mobSpawnPurgeOnFirstProtect", true);

            // The only boolean in this section whose default is false; every other switch here
            // defaults to true.
            MOB_SPAWN_PURGE_INCLUDE_PERSISTENT = b.comment(
                            "Whether that one-shot purge also removes PERSISTENT hostile mobs: named\n" +
                                    "ones, leashed ones, mob-spawner spawns and anything flagged to never\n" +
                                    "despawn. Left false so a player's own mob farm / named pet zombie / boss\n" +
                                    "next to a village survives; set true for a truly empty safe zone.\n" +
                                    "Default: false\n")
                    .define("mobSpawnPurgeIncludePersistent", false);

            // The works footprint described here is the one the breaking, placing and explosion
            // entries below refer back to by name.
            FIRE_PROTECTION_ENABLED = b.comment(
                            "Make village WORKS fireproof: buildings the village has actually\n" +
                                    "erected, the roads it has laid and the bridges those roads cross on\n" +
                                    "never burn away, and fire lit on top of them goes out.\n" +
                                    "A village is almost entirely wood, so one lightning strike, lava flow\n" +
                                    "or flaming arrow could erase hours of construction (which the village\n" +
                                    "then has to pay for again — or, if offline, never rebuilds).\n" +
                                    "Only the actual footprint of the works is protected (building plots +\n" +
                                    "a small margin, road/bridge carriageway), NOT the whole safe-zone\n" +
                                    "radius: the forest around a village still burns normally.\n" +
                                    "Default: true\n")
                    .define("fireProtectionEnabled", true);

            // Level 2 in the text is Minecraft's operator permission level; the entry itself is a
            // single boolean and holds no list of exempt blocks.
            LEADER_ONLY_BLOCK_BREAKING = b.comment(
                            "Anti-griefing: only the faction LEADER (or a server admin, permission\n" +
                                    "level 2) may break blocks that belong to a village's works — the\n" +
                                    "centre tower, the roads/bridges it has laid and the buildings it has\n" +
                                    "erected (the same footprint used by fireProtectionEnabled). This applies\n" +
                                    "to BOTH AI and player factions; since AI factions have no player leader,\n" +
                                    "their village blocks become effectively unbreakable except by an admin,\n" +
                                    "which stops raiders from dismantling a village they cannot conquer\n" +
                                    "outright. The whole works footprint is covered, including the terrain\n" +
                                    "under and around the structures.\n" +
                                    "EXCEPTION: iron / gold / emerald BLOCKS are always breakable by anyone —\n" +
                                    "the shipped tower.nbt places them as free loot for players.\n" +
                                    "Default: true\n")
                    .define("leaderOnlyBlockBreaking", true);

            // Its text hands the choice between refusing and temporary placement to
            // temporaryPlacementSeconds, which is defined right after it, so the two entries are
            // read together.
            LEADER_ONLY_BLOCK_PLACING = b.comment(
                            "Anti-griefing: only the faction LEADER (or a server admin who is in\n" +
                                    "CREATIVE mode) may PLACE blocks inside a village's works footprint — the\n" +
                                    "centre tower, the roads/bridges it has laid and the buildings it has\n" +
                                    "erected (the same footprint used by leaderOnlyBlockBreaking). This applies\n" +
                                    "to BOTH AI and player factions; since AI factions have no player leader,\n" +
                                    "nobody can place blocks in an AI village (except an admin in creative),\n" +
                                    "which stops outsiders from walling off, cobble-boxing or otherwise defacing\n" +
                                    "a village they do not own. In a player faction the leader may grant a\n" +
                                    "member build rights per-village (the same grant that governs breaking) via\n" +
                                    "the [Village Permissions] menu.\n" +
                                    "\n" +
                                    "A player who is refused does NOT lose anything: by default the block is placed\n" +
                                    "and then takes itself away again a few seconds later, and he gets it back. See\n" +
                                    "temporaryPlacementSeconds just below, which is where that is configured (set it\n" +
                                    "to 0 and the placement is refused outright instead, keeping the block in hand).\n" +
                                    "Default: true\n")
                    .define("leaderOnlyBlockPlacing", true);

            // defineInRange with double bounds yields a DoubleValue; the 0.0 lower bound doubles
            // as the refuse-outright setting from the text, and the 600.0 upper bound is 12000
            // ticks at 20 ticks per second.
            TEMPORARY_PLACEMENT_SECONDS = b.comment(
                            "How long, in SECONDS, a block placed by somebody who is not allowed to build\n" +
                                    "here survives before it takes itself away again.\n" +
                                    "\n" +
                                    "Refusing the placement outright is correct about ownership and miserable to\n" +
                                    "play against - a wall you cannot climb, a moat you cannot cross, a torch you\n" +
                                    "cannot put down while a village's soldiers are killing you. So the block goes\n" +
                                    "down, and then goes away: nothing PERMANENT can be built on ground that is\n" +
                                    "not yours, but as scaffolding it works exactly as it does anywhere else.\n" +
                                    "\n" +
                                    "The player GETS THE BLOCK BACK when it vanishes (into his inventory, or on the\n" +
                                    "ground where it stood if he has gone). Trespassing is not supposed to cost him\n" +
                                    "a stack of cobblestone. Anything he had put INSIDE it - a chest he filled in\n" +
                                    "those few seconds - drops rather than being deleted with it.\n" +
                                    "\n" +
                                    "Whatever was UNDERNEATH is restored too. A carriageway is a dirt path and\n" +
                                    "vanilla turns a dirt path into plain dirt as soon as something solid is placed\n" +
                                    "on it, so without that a block dropped on a road and removed would leave a\n" +
                                    "dirt scar the village never repairs.\n" +
                                    "\n" +
                                    "Set to 0 to go back to refusing the placement outright, which is what this\n" +
                                    "option replaced. Requires leaderOnlyBlockPlacing.\n")
                    .defineInRange("temporaryPlacementSeconds", 10.0, 0.0, 600.0);

            // A plain on/off switch with default true; which explosion sources it covers is
            // described only in the text.
            VILLAGE_BLOCKS_EXPLOSION_IMMUNE = b.comment(
                            "Anti-griefing: make village works immune to EXPLOSIONS. Blocks inside\n" +
                                    "the works footprint (same as leaderOnlyBlockBreaking) are removed from\n" +
                                    "the destruction list of every explosion — TNT, creepers, ghast fireballs,\n" +
                                    "beds/respawn anchors, end crystals. Entities still take blast damage and\n" +
                                    "terrain OUTSIDE the footprint still craters; only the village's own\n" +
                                    "buildings, roads and tower are spared, so a single TNT cannot erase hours\n" +
                                    "of construction that an offline village would never rebuild.\n" +
                                    "Default: true\n")
                    .define("villageBlocksExplosionImmune", true);

            // The default is true; the text ties this entry to the claim plus the works footprint,
            // a wider area than the footprint alone used by the entries above.
            ENDERMAN_BLOCK_PICKUP_PROTECT = b.comment(
                            "Anti-griefing: stop ENDERMEN from picking up (or placing) blocks while\n" +
                                    "they stand inside a village's protected territory — the village claim plus\n" +
                                    "the peripheral works footprint (roads, bridges, buildings). Without this an\n" +
                                    "enderman can quietly steal a road/bridge/building block and leave a hole an\n" +
                                    "offline village never repairs. Only the enderman's block-grief is denied;\n" +
                                    "it can still spawn, wander and teleport normally, and endermen outside a\n" +
                                    "village are unaffected.\n" +
                                    "Default: true\n")
                    .define("endermanBlockPickupProtect", true);

            // Closes the spawnprotect section opened at the start of this method; without it, any
            // keys defined afterwards on the same builder would nest inside spawnprotect.
            b.pop();
        }

        /**
         * Assigns the tier cap, the three promotion prices and the six material strings under the
         * promotion section, leaving the builder at the same section depth it had on entry.
         */
        private void buildPromotion(ForgeConfigSpec.Builder b) {
            // Every key defined until the pop below is stored under "promotion." in the file.
            b.push("promotion");

            // The range 1 to 3 with default 3 means the cap can never be 0, and with the defaults
            // all three tiers are allowed.
            MAX_TIER = b.comment(
                            "Maximum allowed promotion tier (1-3).\n" +
                                    "If a recruit reaches a tier higher than this value, promotion is blocked.\n")
                    .defineInRange("maxTier", 3, 1, 3);

            // The underscores in 1_000_000 are only Java digit separators; the range caps each
            // price at one million and allows 0, which makes a promotion free.
            PROMOTION_COST_TIER1 = b.comment(
                            "Money cost to promote a plain villager-recruit into a Tier 1 soldier\n" +
                                    "class (shieldman / bowman / crossbowman / nomad). A class change is a\n" +
                                    "real investment, not a trickle upgrade. Default: 120\n")
                    .defineInRange("promotionCostTier1", 120, 0, 1_000_000);

            // Same 0 to 1,000,000 range as Tier 1; the default of 350 sits between its neighbours'
            // 120 and 750, but the spec does not enforce that order.
            PROMOTION_COST_TIER2 = b.comment(
                            "Money cost to promote into a Tier 2 soldier class. Default: 350")
                    .defineInRange("promotionCostTier2", 350, 0, 1_000_000);

            // Defaults to 750, the highest of the three prices.
            PROMOTION_COST_TIER3 = b.comment(
                            "Money cost to promote into a Tier 3 soldier class. Default: 750")
                    .defineInRange("promotionCostTier3", 750, 0, 1_000_000);

            // define with a String default produces a ConfigValue<String>; the spec checks only
            // that a string is stored, so the six names in the text are documentation, not a
            // validated list.
            TIER1_WEAPON = b.comment(
                            "Weapon material for Tier 1 recruits.\n" +
                                    "Supported values:\n" +
                                    "- \"wood\"\n" +
                                    "- \"stone\"\n" +
                                    "- \"iron\"\n" +
                                    "- \"gold\"\n" +
                                    "- \"diamond\"\n" +
                                    "- \"netherite\"\n")
                    .define("tier1WeaponMaterial", "stone");

            // The armour list differs from the weapon list, with leather and chainmail in place of
            // wood and stone; the default "leather" is the cheapest name on it.
            TIER1_ARMOR = b.comment(
                            "Armor material for Tier 1 recruits.\n" +
                                    "Supported values:\n" +
                                    "- \"leather\"\n" +
                                    "- \"chainmail\"\n" +
                                    "- \"iron\"\n" +
                                    "- \"gold\"\n" +
                                    "- \"diamond\"\n" +
                                    "- \"netherite\"\n")
                    .define("tier1ArmorMaterial", "leather");

            // The Tier 2 text carries no list of names; the lists given for Tier 1 are the only
            // ones in this section.
            TIER2_WEAPON = b.comment(
                            "Weapon material for Tier 2 recruits.")
                    .define("tier2WeaponMaterial", "iron");

            // Defaults to "chainmail", a name that appears only on the armour list.
            TIER2_ARMOR = b.comment(
                            "Armor material for Tier 2 recruits.")
                    .define("tier2ArmorMaterial", "chainmail");

            // Defaults to "diamond", which appears on both the weapon and armour lists.
            TIER3_WEAPON = b.comment(
                            "Weapon material for Tier 3 recruits.")
                    .define("tier3WeaponMaterial", "diamond");

            // The same "diamond" default as the Tier 3 weapon, but stored under its own key.
            TIER3_ARMOR = b.comment(
                            "Armor material for Tier 3 recruits.")
                    .define("tier3ArmorMaterial", "diamond");

            // Closes the promotion section, returning the builder to the depth it had when this
            // method began.
            b.pop();
        }
    }
}
