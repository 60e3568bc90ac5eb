/*
 * Declares the Forge config entries that govern how villages arm their troops: gear chosen
 * automatically for AI villages, recipe-based pricing of Armory picks, and the optional accessory,
 * owned-troop and uniform features. The Common holder keeps one public ForgeConfigSpec handle per
 * setting, and buildArmory fills every handle by defining its key, help text, default and bounds
 * on a shared builder. Until buildArmory has run on a builder, all of these handles are null, so
 * code that reads them has to run after the spec containing them is built. All keys are written
 * inside one "armory" section.
 */
package com.example.villagerecruits.config;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The outer class only namespaces the Common holder shown here and carries no state of its own.
 */
public class VRConfig {

    // ======================= COMMON =======================
    public static class Common {

        // ===== Armory =====
        // AI villages CHOOSE their own gear instead of climbing leather -> iron ->
        // diamond.
        public ForgeConfigSpec.BooleanValue AUTO_GEAR_ENABLED;
        /**
         * Filled by buildArmory from autoGearUpgradeMargin, which is bounded to 0.0–3.0; a value
         * of 0.15 means a new piece must score at least 1.15 times the current one before a swap.
         */
        public ForgeConfigSpec.DoubleValue AUTO_GEAR_MARGIN;
        /**
         * Counted in economy cycles, with a range of 1 to 10000; the default of 120 cycles at 2.5
         * minutes each is 300 minutes, the five hours the help text quotes.
         */
        public ForgeConfigSpec.IntValue AUTO_GEAR_SUSTAIN_CYCLES;
        /**
         * A single on/off switch; the shown code does no interpretation of it beyond storing the
         * boolean.
         */
        public ForgeConfigSpec.BooleanValue AUTO_GEAR_RESPECT_RESEARCH;
        /**
         * Bounded to 0–16, and 0 is the documented "issue none" case. Example: with the default of
         * 3, a rank of 12 soldiers is priced as though it needed 4 breakers.
         */
        public ForgeConfigSpec.IntValue AUTO_GEAR_SHIELDBREAKER_ONE_IN;
        /**
         * Holds raw item-id strings; the only validation here is that each element is a String, so
         * ids are not checked against any registry at load.
         */
        public ForgeConfigSpec.ConfigValue<List<? extends String>> SHIELDBREAKER_ITEMS;
        /**
         * Bounded to 1–64, so a configured value can never fully stop replacements for an AI
         * faction.
         */
        public ForgeConfigSpec.IntValue AUTO_REARM_PER_PASS;

        // ===== Armory material pricing =====
        // Armory picks are costed from the item's own crafting recipe.
        public ForgeConfigSpec.BooleanValue ARMORY_PIN_COST;
        /**
         * A double multiplier bounded to 0.05–20.0, so a configured value can neither zero out nor
         * negate a price.
         */
        public ForgeConfigSpec.DoubleValue ARMORY_COST_SCALE;
        /**
         * An integer money amount per mob-drop unit, ranging from 0 to 100000; 0 makes buyable mob
         * drops free.
         */
        public ForgeConfigSpec.IntValue ARMORY_MOB_DROP_PRICE;
        /**
         * A recursion limit on recipe following, bounded to 1–24.
         */
        public ForgeConfigSpec.IntValue ARMORY_MAX_RECIPE_DEPTH;
        /**
         * A list of plain strings; the shown code checks only the element type, not the id format.
         */
        public ForgeConfigSpec.ConfigValue<List<? extends String>> ARMORY_WORLD_ONLY;
        /**
         * Each string is expected in the form "item=source[,weight]", but only its type is
         * validated here, so a malformed entry still loads.
         */
        public ForgeConfigSpec.ConfigValue<List<? extends String>> ARMORY_MOB_DROPS;
        /**
         * Each string is expected in the form "item=SOURCE:rate", but only its type is validated
         * here, so parsing errors cannot surface at load time.
         */
        public ForgeConfigSpec.ConfigValue<List<? extends String>> ARMORY_CONVERSIONS;
        /**
         * Defined in buildArmory directly after armoryPinCost, so it appears there in the written
         * file even though it is declared later among these fields.
         */
        public ForgeConfigSpec.BooleanValue ARMORY_PIN_EXCLUSIVE;
        /**
         * A boolean for the accessory column; as the help text says, it has no effect unless the
         * accessory mod is present.
         */
        public ForgeConfigSpec.BooleanValue ARMORY_CURIOS;
        /**
         * A boolean that defaults to false, unlike most switches in this section, so owned
         * recruits are left alone unless the switch is turned on.
         */
        public ForgeConfigSpec.BooleanValue ARMORY_OWNED_TROOPS;
        /**
         * A boolean that defaults to true; it is the last of the section's switches to be defined,
         * just before the numeric pricing keys.
         */
        public ForgeConfigSpec.BooleanValue ARMORY_MODERN_UNIFORM;

    /**
     * Call this once per builder, between other sections. The push/pop pair scopes every key to
     * the "armory" table, and the key order in the generated file follows the order of the define
     * calls below, not the order in which the fields are declared. Each b.comment(...) line
     * becomes one comment line in the file, and an empty string becomes a blank comment line.
     */
    private void buildArmory(ForgeConfigSpec.Builder b) {
            // Opens the "armory" path; every key defined until the matching pop is read from and
            // written under this table.
            b.push("armory");
            // The string given to define is the stored key; renaming it makes existing files'
            // values go unread, and the default is used instead.
            AUTO_GEAR_ENABLED = b.comment(
                "AI villages CHOOSE their own equipment instead of walking a fixed",
                "leather -> iron -> diamond ladder.",
                "",
                "A village looks at what its own mines actually deliver, at what every",
                "piece of gear in the modpack is worth (read from the item's own armour,",
                "toughness, damage and speed, so a modded piece is judged exactly as a",
                "vanilla one is), and at what its next technology needs, and writes",
                "itself an Armory doctrine out of what it can genuinely keep supplying.",
                "This is what lets a village that mines a modded ore ever WEAR it.",
                "",
                "Player factions are never touched by this: your Armory is yours.",
                "Default: true",
                "")
                .define("autoGearEnabled", true);
            // A double range of 0.0 to 3.0, where 0.0 allows a swap on any strict improvement and
            // 3.0 requires a piece four times as good.
            AUTO_GEAR_MARGIN = b.comment(
                "How much better a piece must be before an AI village re-arms its troops",
                "with it. 0.15 = it has to beat the current one by 15%.",
                "",
                "Not a tuning knob so much as a brake. Replacing gear melts the old kit",
                "and credits the materials back, so a village that switched on the",
                "slightest advantage would swap its whole army between two near-identical",
                "alloys for ever, paying the shuffle every time. Lower it for a more",
                "responsive (and much noisier) AI; raise it for villages that commit to",
                "what they have.",
                "Default: 0.15",
                "")
                .defineInRange("autoGearUpgradeMargin", 0.15D, 0.0D, 3.0D);
            // Integer range of 1 to 10000; the lower bound of 1 keeps the sustain window from ever
            // being empty.
            AUTO_GEAR_SUSTAIN_CYCLES = b.comment(
                "Over how many economy cycles (2.5 minutes each) a village must be able",
                "to replace a whole rank's kit out of MEASURED production before it will",
                "adopt that kit.",
                "",
                "This is what makes doctrine mean \"what we can keep supplying\" instead of",
                "\"what we can buy once\". A village that empties its vaults into one set",
                "of alloy plate per soldier looks magnificent until the first battle and",
                "then has neither armour nor savings. Lower = villages equip more",
                "ambitiously and run dry more often; higher = more conservative armies.",
                "Default: 120 (about five hours of play)",
                "")
                .defineInRange("autoGearSustainCycles", 120, 1, 10000);
            // A plain boolean defined with no range; the default is true.
            AUTO_GEAR_RESPECT_RESEARCH = b.comment(
                "An AI village will not spend on gear the materials its next technology",
                "needs. Turn this off and villages armour up sooner and tech far slower.",
                "Default: true",
                "")
                .define("autoGearRespectResearch", true);
            // The upper bound of 16 limits how thinly one breaker's cost can be spread. Example:
            // at 16, a rank of 32 is priced as needing 2 breakers.
            AUTO_GEAR_SHIELDBREAKER_ONE_IN = b.comment(
                "How many soldiers share the cost of ONE shield-breaking weapon when the",
                "village decides whether it can afford to issue them.",
                "",
                "Every troop CARRIES a breaker in its pack and draws it only against a",
                "shielded enemy, so unlike a weapon in the hand it is not being worn out",
                "in every fight - the village does not need to be able to replace one per",
                "soldier at once. 3 means the purchase is judged as though a third of the",
                "rank needed a new one; a village that cannot sustain even that issues",
                "none, and its men fight a shield wall with their swords.",
                "",
                "0 = never issue shield breakers.",
                "",
                "\u26a0\ufe0f THIS KEY CHANGED MEANING IN 1.0.7.93TC-145. It used to make one recruit",
                "in three carry the axe as its PRIMARY weapon, which cost a third of every",
                "army its fighting strength permanently in order to be ready for a moment",
                "that might never come. The number you have set still works and still means",
                "\"one in N\", it now sizes the PURCHASE rather than the battle line.",
                "",
                "Default: 3",
                "")
                .defineInRange("autoGearShieldbreakerOneIn", 3, 0, 16);
            // The default is an empty immutable list, so only items matched by the axe class and
            // tags count as shield-breakers unless entries are added here or in the item tag.
            SHIELDBREAKER_ITEMS = b.comment(
                "Extra weapons that count as shield-breakers, by item id. Anything listed",
                "here joins the axes in the draw above, and the best of them by damage",
                "per second is what the village actually buys - so a modded weapon that",
                "genuinely breaks a guard is used INSTEAD of an axe when it is the better",
                "weapon, rather than being passed over for one.",
                "",
                "You should not need this for axes. A modded axe is already caught by the",
                "vanilla axe class, by the minecraft:axes tag, and by forge:tools/axe and",
                "forge:tools/axes - the tags such mods use when they do not extend the",
                "class. This is for a weapon that breaks shields WITHOUT being an axe: a",
                "warhammer, a halberd, a mace.",
                "",
                "Why it has to be declared at all: shield-breaking is not an attribute",
                "and there is no API to ask for it. Vanilla implements it as \"is this an",
                "axe\" inside the player's own attack code, and a mod implements its own",
                "inside its own - so a weapon that breaks guards through arbitrary code",
                "and carries no tag is indistinguishable from any other weapon to",
                "anything outside that mod. Everything else about a weapon (damage,",
                "speed, durability) is read from the item itself and needs no list.",
                "",
                "Datapack authors: the item tag village_recruits:shield_breakers does the",
                "same job and ships with the pack, which is better than asking every",
                "player to edit a config. Ids naming an item nothing registers are",
                "ignored, so listing gear from a mod you have not installed is harmless.",
                "",
                "Example: [\"somemod:war_hammer\", \"othermod:halberd\"]",
                "")
                .defineList("shieldbreakerItems", List.of(),
                    o -> o instanceof String);
            // A range of 1 to 64 applies only to replacements; filling an empty slot or arming a
            // new recruit bypasses this cap, as the help text says.
            AUTO_REARM_PER_PASS = b.comment(
                "How many troops of one AI faction may have gear REPLACED per equipment",
                "pass. Filling an empty slot, or arming a new recruit, is never limited",
                "by this - only swapping out a working piece the village already paid",
                "for.",
                "",
                "A whole army changing kit in one instant is both a visible stutter and",
                "a large burst of item churn on the server; this makes a faction",
                "re-equip visibly, over a few minutes, like a real rearmament.",
                "PLAYER factions ignore this entirely: when you change your Armory you",
                "see it applied at once.",
                "Default: 2",
                "")
                .defineInRange("autoRearmPerPass", 2, 1, 64);
            // Enables material costs for Armory picks; when it is false, the pricing keys defined
            // further below (scale, mob-drop price, depth and the lists) describe costs that, per
            // this help text, are not charged.
            ARMORY_PIN_COST = b.comment(
                "Armory picks cost MATERIALS instead of being free. The price is read off the",
                "item's own crafting/smelting RECIPE -- including modded recipes and custom",
                "benches -- and resolved recursively down to what a village actually produces",
                "(a diamond sword becomes 2 diamonds + 1 wood; a crossbow becomes iron, wood",
                "and string). An item the village could never obtain cannot be pinned at all:",
                "anything mined out of naturally generated terrain and produced by no worker",
                "(netherite, quartz, glowstone), and anything dropped only by a BOSS (nether",
                "star). Drops from ordinary mobs (blaze rods, ender pearls) CAN be bought,",
                "paid for with treasury money rather than materials. false = the old",
                "behaviour, every Armory pick free. Default: true",
                "")
                .define("armoryPinCost", true);
            // Makes an unaffordable pinned armour slot wait for materials instead of falling back
            // to the automatic tier piece; defaults to true.
            ARMORY_PIN_EXCLUSIVE = b.comment(
                "A slot you have PINNED in the Armory is dressed by that pin and by nothing",
                "else. When the village cannot pay for the piece yet, the slot WAITS: the",
                "soldier keeps whatever he is already wearing and the pin snaps in on the first",
                "pass the materials are there. false = the old behaviour, where an unaffordable",
                "pin fell through to the automatic tier armour -- which meant a village short",
                "of iron for one pass dressed the troop in the default piece instead, and the",
                "explicit choice read as being ignored at random. Weapons have always waited",
                "for their pin (letting the arsenal buy a gun of its own choosing would spend",
                "materials on the wrong weapon); this makes armour behave the same way.",
                "Default: true",
                "")
                .define("armoryPinExclusive", true);
            // Per the help text, turning this off only hides the column and issues nothing, while
            // accessories already pinned stay in the save.
            ARMORY_CURIOS = b.comment(
                "Troops can be issued COSMETIC accessories through the Curios API -- capes,",
                "backpacks, goggles, whatever the accessory mods in the pack provide. The",
                "Armory grows an \"Accessories\" column showing exactly the slots your recruits",
                "have, and each one is bought and paid for like any other Armory pick.",
                "Appearance only: an accessory pinned here grants NO stats, armour or",
                "abilities to the wearer, whatever it does for a player. Does nothing at all",
                "without the Curios mod installed. false = hide the column and issue nothing;",
                "accessories already pinned stay in the save and come back when re-enabled.",
                "Default: true",
                "")
                .define("armoryCurios", true);
            // Defaults to false; when on, only pins are applied to owned recruits, paid from the
            // village stockpile, and only if they are on a team that has a village.
            ARMORY_OWNED_TROOPS = b.comment(
                "The Armory also dresses recruits YOU own -- the ones you hired, or put in",
                "one of your own groups. Normally it does not: a bought recruit belongs to",
                "you rather than to the village, so the whole evolution system leaves it",
                "alone and you equip it by hand.",
                "",
                "With this on, your own troops are issued the PINS you set in the Armory",
                "for their rank -- and only the pins. The automatic tier ladder still",
                "leaves them alone, so the village never decides on its own to replace",
                "something you handed a soldier yourself; only an item you explicitly",
                "chose can land on them.",
                "",
                "Two things worth knowing before switching it on: the gear is bought from",
                "the VILLAGE stockpile, so your retinue is equipped at the faction's",
                "expense, and a pin DOES replace whatever that soldier is holding in the",
                "same slot. Your recruits must be in a faction (a scoreboard team with a",
                "village) for it to apply at all. Default: false",
                "")
                .define("armoryOwnedTroops", false);
            // Dresses only unpinned slots, so an Armory pin for the same slot always takes
            // priority over the uniform.
            ARMORY_MODERN_UNIFORM = b.comment(
                "A faction that has researched PRECISION ARMS dresses its troops in modern",
                "military kit instead of iron and diamond -- Modern Mayhem's kevlar, combat",
                "helmets, plate carriers and packs.",
                "",
                "The point is that a uniform MATCHES. The automatic ladder buys each slot",
                "on its own merits, which is right for vanilla armour and looks like",
                "scavenging the moment the pieces have a colour: a black helmet over a tan",
                "chestplate reads as loot rather than as an army. Here each faction is",
                "given one colourway -- black, green or tan, fixed by its id -- and every",
                "soldier in it wears that colour head to foot, so you can tell whose",
                "troops those are across a field.",
                "",
                "Officers wear their faction's colour with a different HELMET and heavier",
                "kit, so a commander is pickable out of a formation without breaking the",
                "uniform.",
                "",
                "Your own Armory pins always win: this dresses only the slots nobody has",
                "spoken for, and it is bought and paid for like any other equipment, so a",
                "faction with the technology and no leather still turns up in iron.",
                "",
                "Does nothing without Modern Mayhem. false = the old behaviour, everyone",
                "in iron and diamond forever. Default: true",
                "")
                .define("armoryModernUniform", true);
            // Example: with a scale of 1.5, an 8-diamond chestplate costs 12 diamonds. With 0.05,
            // a one-diamond cost becomes 0.05, which the help text says is rounded up to 1, so a
            // cost never reaches zero.
            ARMORY_COST_SCALE = b.comment(
                "Multiplies every recipe-derived Armory price. 1.0 = exactly what the recipe",
                "says (a diamond chestplate really costs 8 diamonds). Below 1 makes hand-picked",
                "gear cheaper than crafting it, above 1 makes bespoke equipment a luxury.",
                "Applied after the recipe is resolved and rounded UP, so a cost never falls to",
                "zero. Default: 1.0",
                "")
                .defineInRange("armoryCostScale", 1.0D, 0.05D, 20.0D);
            // Example: the "somemod:wolf_fang=direwolves,3" entry with the default of 24 gives 72
            // treasury money per fang, and a weight left out counts as 1.
            ARMORY_MOB_DROP_PRICE = b.comment(
                "Treasury money per unit of a MOB-DROP ingredient (blaze rod, ender pearl,",
                "slime ball). A village cannot farm these, so it pays adventurers for them",
                "instead of spending materials it does not have. Each drop carries its own",
                "weight on top of this -- a ghast tear costs several times a bone. Default: 24",
                "")
                .defineInRange("armoryMobDropPrice", 24, 0, 100_000);
            // Counts recipe steps, so the help text's sword → ingot → raw ore chain needs a depth
            // of 3; the range is 1–24.
            ARMORY_MAX_RECIPE_DEPTH = b.comment(
                "How many recipe steps deep the price resolver will follow (sword -> ingot ->",
                "raw ore is 3). Modded packs chain far deeper than vanilla; raising this lets",
                "more of their gear be priced, at the cost of a slower FIRST lookup per item",
                "(results are cached afterwards). Default: 8",
                "")
                .defineInRange("armoryMaxRecipeDepth", 8, 1, 24);
            // Only adds to a built-in list; the help text notes that unclassified items are
            // already refused, so entries matter mainly for resources that are also mob drops.
            ARMORY_WORLD_ONLY = b.comment(
                "EXTRA item ids that must be MINED and can never be bought, on top of the",
                "built-in list (netherite, quartz, glowstone, obsidian, flint...). Add a",
                "modpack's ores and geodes here. Note the default for an item this addon",
                "cannot classify is already \"refuse\", so this list is only needed for things",
                "that would otherwise look buyable -- typically a resource that is ALSO a mob",
                "drop. Example: [\"somemod:mythril_ore_chunk\"]",
                "")
                .defineList("armoryWorldOnly", List.of(),
                    o -> o instanceof String);
            // A "boss:" prefix on the source makes the drop unbuyable. Example:
            // "somemod:crown=boss:the Lich" can never be bought, while "=direwolves,3" is bought
            // at three times armoryMobDropPrice.
            ARMORY_MOB_DROPS = b.comment(
                "EXTRA mob drops a village may BUY with money, as \"item=source[,weight]\".",
                "The source is only shown in the quote. Prefix it with \"boss:\" to make the",
                "drop UNBUYABLE, the way a nether star is. The weight multiplies",
                "armoryMobDropPrice (default 1).",
                "Examples: [\"somemod:wolf_fang=direwolves,3\", \"somemod:crown=boss:the Lich\"]",
                "")
                .defineList("armoryMobDrops", List.of(),
                    o -> o instanceof String);
            // Rates read as yield per unit, or as yield/cost. Example: "WOOL:4" gives 4 string per
            // wool, and "copper_ingot:1/5" gives one chainmail helmet per 5 copper ingots,
            // matching the 5/8/7/4 ingot figures.
            ARMORY_CONVERSIONS = b.comment(
                "Things a VILLAGE can make that no player recipe covers, as",
                "\"item=SOURCE:rate\". The rate is \"yield\" (that many of the item per ONE",
                "unit of SOURCE) or \"yield/cost\" when it takes more than one unit.",
                "SOURCE is a material family (WOOD/STONE/SAND/WOOL) or a stockpile counter",
                "(iron_ingot, copper_ingot, minecraft:diamond, leather...). Ships with",
                "wool -> 4 string, so a shepherd village can string its own bows, and",
                "copper -> CHAINMAIL armour (5/8/7/4 ingots per piece), which the tier",
                "ladder has always bought but the Armory could not price because vanilla",
                "has no chainmail recipe. Nothing is added to the game and a player still",
                "cannot craft any of it. Entries here override the built-in ones, and",
                "every entry is also offered in the Armory item picker (that is how you",
                "pin something you cannot obtain yourself to drag in).",
                "Example: [\"minecraft:string=WOOL:4\", \"minecraft:chainmail_helmet=copper_ingot:1/5\"]",
                "")
                .defineList("armoryConversions", List.of(),
                    o -> o instanceof String);
            // Closes the "armory" table opened at the start; without it, any key defined
            // afterwards on the same builder would nest inside "armory".
            b.pop();
        }

    }
}
