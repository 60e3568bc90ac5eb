/*
 * Defines the tuning options for village recruits' equipment economy and the anti-lag passes, all
 * in one "equipment" section of a Forge common config. Each option is a public handle field on
 * Common, and buildEquipment assigns every handle from a ForgeConfigSpec.Builder. Callers then
 * read the live value through the handle's get(). The fields are plain references that stay null
 * until buildEquipment has run on a builder, so no handle can be used before that. Every
 * definition sits between one push and one pop, so every key is stored under the "equipment" path.
 */
package com.example.villagerecruits.config;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Outer holder class with no state of its own; the options live in the nested Common class.
 */
public class VRConfig {
    /**
     * Static nested class, so it can be created without a VRConfig instance. The handles are
     * instance fields, so every value must be read from the Common object whose buildEquipment was
     * run, not from a fresh one.
     */
    public static class Common {

        /**
         * Handles for the options are declared non-final and without initialisers, which is why
         * buildEquipment can assign them after construction. The declaration order here differs
         * from the definition order in buildEquipment, and nothing depends on that order.
         */
        public ForgeConfigSpec.BooleanValue EQUIPMENT_MATERIALS_ENABLED;
        /**
         * IntValue handles hold a whole number that the spec keeps inside the range given to
         * defineInRange. Each range is checked only on its own option, never against another
         * option.
         */
        public ForgeConfigSpec.IntValue COWS_PER_PEN;
        public ForgeConfigSpec.IntValue SHEEP_MAX_BEFORE_SLAUGHTER;
        public ForgeConfigSpec.IntValue ANIMAL_HARD_CAP;
        public ForgeConfigSpec.BooleanValue PEN_RESTOCK_BABIES;
        public ForgeConfigSpec.BooleanValue WILD_ANIMAL_OPTIMIZE;
        public ForgeConfigSpec.IntValue WILD_ANIMAL_CELL;
        public ForgeConfigSpec.IntValue WILD_ANIMAL_MAX_PER_SPECIES;
        public ForgeConfigSpec.IntValue WILD_ANIMAL_INTERVAL_TICKS;
        public ForgeConfigSpec.IntValue WILD_ANIMAL_CULL_PER_PASS;
        public ForgeConfigSpec.IntValue WILD_ANIMAL_GLOBAL_CAP;
        public ForgeConfigSpec.BooleanValue GROUND_ITEM_MERGE;
        public ForgeConfigSpec.IntValue GROUND_ITEM_MERGE_RADIUS;
        public ForgeConfigSpec.IntValue GROUND_ITEM_INTERVAL_TICKS;
        public ForgeConfigSpec.IntValue GROUND_ITEM_MERGE_PER_PASS;
        public ForgeConfigSpec.IntValue GROUND_ARROW_CULL_TICKS;
        public ForgeConfigSpec.IntValue LOOT_SCAN_INTERVAL_TICKS;
        /**
         * The wildcard element type matches what defineList returns, so values read here can be
         * treated as Strings but no element can be added through this type.
         */
        public ForgeConfigSpec.ConfigValue<List<? extends String>> STORAGE_BLOCKS_EXTRA;
        public ForgeConfigSpec.ConfigValue<List<? extends String>> STORAGE_DENIED_CONTAINERS;
        /**
         * The charcoal options are declared here as a group but defined further down in
         * buildEquipment, after the storage lists; only the key path, not this position,
         * identifies them in the file.
         */
        public ForgeConfigSpec.BooleanValue CHARCOAL_ENABLED;
        public ForgeConfigSpec.IntValue CHARCOAL_COAL_BELOW;
        public ForgeConfigSpec.IntValue CHARCOAL_WOOD_PER_COAL;
        public ForgeConfigSpec.IntValue CHARCOAL_PER_CYCLE;
        public ForgeConfigSpec.IntValue CHARCOAL_MIN_WOOD;
        public ForgeConfigSpec.IntValue CHARCOAL_KILN_CYCLES;
        /**
         * Smelting-rate handles are shared by iron, copper, gold and modded ore, while
         * smeltsPerCoal, which converts ore counts into coal, is a single value for all of them.
         */
        public ForgeConfigSpec.IntValue SMELTS_PER_COAL;
        public ForgeConfigSpec.IntValue SMELT_IRON_PER_CYCLE;
        public ForgeConfigSpec.IntValue SMELT_COPPER_PER_CYCLE;
        public ForgeConfigSpec.IntValue SMELT_GOLD_PER_CYCLE;
        public ForgeConfigSpec.IntValue SMELT_MODDED_PER_CYCLE;
        public ForgeConfigSpec.BooleanValue ALLOYING_ENABLED;
        public ForgeConfigSpec.IntValue ALLOY_PER_CYCLE;
        public ForgeConfigSpec.BooleanValue ALLOY_FROM_METALS;
        public ForgeConfigSpec.IntValue ALLOY_KEEP_METAL;
        public ForgeConfigSpec.BooleanValue MODDED_ORE_ARMORY_SOURCING;
        /**
         * The offline production rates are per building per economy cycle, so a village's total
         * scales with how many unloaded farms or pens it has.
         */
        public ForgeConfigSpec.IntValue OFFLINE_FOOD_GRAIN_PER_CYCLE;
        public ForgeConfigSpec.IntValue OFFLINE_LEATHER_PER_CYCLE;
        public ForgeConfigSpec.IntValue OFFLINE_MEAT_PER_CYCLE;
        /**
         * Promotion food costs are in food_grain units and sit beside the fixed non-food costs
         * that the option text names.
         */
        public ForgeConfigSpec.IntValue PROMOTION_FOOD_NOMAD;
        public ForgeConfigSpec.IntValue PROMOTION_FOOD_HORSEMAN;

        // ===== Recruit armament (shield re-supply + faction banners) =====
        /** Replace a village soldier's worn-out shield, paid in iron. */
        public ForgeConfigSpec.BooleanValue SHIELD_RESUPPLY_ENABLED;
        /** Iron ingots consumed from the faction stock per shield replacement. */
        public ForgeConfigSpec.IntValue SHIELD_RESUPPLY_IRON_COST;
        /** Remaining-durability fraction at or below which a shield counts as worn out (0-1). */
        public ForgeConfigSpec.DoubleValue SHIELD_RESUPPLY_THRESHOLD;
        /** Paint the faction banner pattern onto the shield of every village soldier that carries one. */
        public ForgeConfigSpec.BooleanValue SHIELD_BANNER_ENABLED;

        /**
         * Defines every option of the section in one pass on the given builder and stores each
         * returned handle in its field. It assigns all of them, so calling it once is enough for
         * every get() on this object. Calling it a second time on another builder would repoint
         * the fields at the second spec's handles.
         */
        private void buildEquipment(ForgeConfigSpec.Builder b) {
            // Opens the "equipment" path; every key defined until the matching pop is nested under
            // it, for example equipment.shieldResupplyEnabled. Dropping this push, or the pop at
            // the end, would move keys to a different path and break existing config files.
            b.push("equipment");
            // A plain boolean define, with no range, and a default of true. The trailing empty
            // string in the comment array adds a blank comment line after the text, and every
            // option below follows the same pattern.
            SHIELD_RESUPPLY_ENABLED = b
                .comment("Re-supply a village soldier's SHIELD when it wears out. A mob's shield takes",
                         "durability when it blocks and eventually BREAKS — the base Recruits mod never",
                         "replaces it, so a shieldman that has blocked enough becomes a permanent",
                         "shield-less melee unit (its UseShield goal can no longer fire). When true, a",
                         "village soldier that should carry a shield (a Shieldman, or anyone already",
                         "holding one) gets a fresh shield once its current one wears below",
                         "shieldResupplyDurabilityThreshold, paid for from the faction's iron stock",
                         "(shieldResupplyIronCost). A broke faction simply waits until it can afford it.",
                         "Never touches player-hired recruits. Default: true",
                         "")
                .define("shieldResupplyEnabled", true);
            // The range 0 to 64 bounds the iron taken per replacement. At the default of 1, a
            // faction with 3 iron can pay for three shields, and at 0 a replacement costs nothing
            // at all.
            SHIELD_RESUPPLY_IRON_COST = b
                .comment("Iron ingots consumed from the faction equipment stock for each shield",
                         "re-supply. Matches the shield's promotion cost (1 iron). 0 = free. Default: 1",
                         "")
                .defineInRange("shieldResupplyIronCost", 1, 0, 64);
            // A DoubleValue limited to 0.0 to 1.0. Under the at-or-below rule in the option text,
            // 0.0 only catches a shield whose remaining fraction is zero. A value of 1.0 makes
            // even an untouched shield qualify, since its fraction of 1.0 is at or below the
            // limit.
            SHIELD_RESUPPLY_THRESHOLD = b
                .comment("Remaining-durability fraction at or below which a worn shield is replaced.",
                         "0.15 = replace once the shield is down to 15% of its durability (or already",
                         "broken/empty). Higher = replace sooner (more iron spent), lower = squeeze more",
                         "use out of each shield. Default: 0.15",
                         "")
                .defineInRange("shieldResupplyDurabilityThreshold", 0.15, 0.0, 1.0);
            // Boolean flag for the banner painting, with a default of true; it is independent of
            // shieldResupplyEnabled, so either can be switched off alone.
            SHIELD_BANNER_ENABLED = b
                .comment("Paint the FACTION BANNER onto the shield of every village soldier that carries",
                         "one (shieldmen, leaders, promoted units, commanders). Purely cosmetic — it only",
                         "writes the banner's pattern/colour onto the shield's item NBT (the same result",
                         "as combining a banner and a shield in a crafting table), so a village's garrison",
                         "visibly flies its colours. The shield's durability and behaviour are untouched.",
                         "Optimised: the banner NBT is composed ONCE per faction and cached, applied",
                         "in-place on the same throttled pass as the shield re-supply, and re-written only",
                         "when the shield doesn't already match. Default: true",
                         "")
                .define("shieldBannerEnabled", true);
            // Boolean with a default of true. false switches promotions and gear back to
            // economyPoints, as the option text says; the spec itself stores nothing but the flag.
            EQUIPMENT_MATERIALS_ENABLED = b
                .comment("Recruit weapons/armor/food and class promotions are paid with REAL produced",
                         "resources (stone/leather/iron ingot/copper ingot/diamond/food) instead of",
                         "economyPoints — a village can only equip what it actually PRODUCES (mine,",
                         "cow pen, forge, wheat farm...). Expansion still spends economyPoints",
                         "regardless of this flag (out of scope). false = restore the old money-only",
                         "evolution/promotion behaviour. Default: true",
                         "")
                .define("equipmentMaterialsEnabled", true);
            // The range 1 to 32 overlaps the animalHardCap range of 4 to 128, so a file can
            // legally set cowsPerPen to 32 while the cap stays at 6. The spec accepts that, so the
            // "stay below" rule in the text is kept only by whoever edits the file.
            COWS_PER_PEN = b
                .comment("Cows bred up to in each cow pen before the animal farmer starts SLAUGHTERING",
                         "the excess for leather + beef. Must stay BELOW animalHardCap, or the pen sits",
                         "at its ceiling and every calf is culled the moment it is born -- the herd can",
                         "never breed and beef/leather production stops. Default: 4",
                         "")
                .defineInRange("cowsPerPen", 4, 1, 32);
            // The range 1 to 64 is independent of animalHardCap. With the defaults, a flock of 6
            // is past the slaughter point of 5 and still within the cap of 6; the two options are
            // related only through their text.
            SHEEP_MAX_BEFORE_SLAUGHTER = b
                .comment("A sheep pen keeps sheepPerPen sheep alive as its baseline flock, but once the",
                         "flock (breeding) grows past THIS number the animal farmer starts SLAUGHTERING",
                         "the excess for mutton, instead of letting it grow forever. Must stay BELOW",
                         "animalHardCap, or the addon's hard cull removes the sheep silently (no mutton)",
                         "before the farmer ever slaughters them. Default: 5",
                         "")
                .defineInRange("sheepMaxBeforeSlaughter", 5, 1, 64);
            // The range 4 to 128 with a default of 6. The floor of 4 means the cap can never be
            // set below 4 animals per pen, even when cowsPerPen or sheepMaxBeforeSlaughter are set
            // to 1.
            ANIMAL_HARD_CAP = b
                .comment("ANTI-LAG hard ceiling on the TOTAL animals (adults + babies) allowed inside a",
                         "single pen (wool/cow). The Workers animal farmer only slaughters excess ADULTS",
                         "and IGNORES babies, so a runaway nursery can grow forever and lag the server,",
                         "and the farmer can fall behind or be absent. Once a pen exceeds this many",
                         "animals the addon culls the excess ITSELF, directly and cheaply, without",
                         "relying on the worker AI. A baby about to be culled is grown to an adult first",
                         "(so it drops its items instead of vanishing). Keep this comfortably above",
                         "cowsPerPen / sheepMaxBeforeSlaughter so the worker still handles the normal",
                         "case. Default: 6",
                         "",
                         "ANTI-LAG NOTE: this is the single biggest lever on loaded-entity count. Penned",
                         "animals are EXEMPT from the global wild-animal cull (they carry the vr_pen_*",
                         "tag), so this cap is the only thing bounding them, and it applies per pen per",
                         "village -- the profiler showed ~146 penned cows+sheep across 7 online villages",
                         "at the old default of 12. Lowering it is the cheapest TPS win available.",
                         "")
                .defineInRange("animalHardCap", 6, 4, 128);

            // Boolean with a default of true that only chooses whether restocked animals spawn as
            // babies or adults; the baseline counts it refers to come from other options.
            PEN_RESTOCK_BABIES = b
                .comment("When a pen is below its baseline flock (sheepPerPen / half cowsPerPen) the",
                         "addon restocks it. When true the restocked animals are spawned as BABIES that",
                         "grow up normally, instead of adults appearing fully grown out of nowhere -- a",
                         "herd that was slaughtered or killed off then visibly recovers over time. The",
                         "baby still counts toward the baseline (so the pen is not restocked twice) and",
                         "toward animalHardCap; it simply produces nothing until it grows. false =",
                         "restore the old behaviour of spawning adults. Default: true",
                         "")
                .define("penRestockBabies", true);

            // Master switch for the per-cell and global animal culls. The grid size, per-species
            // cap, interval, per-pass limit and global cap defined next only matter while this is
            // true.
            WILD_ANIMAL_OPTIMIZE = b
                .comment("ANTI-LAG: globally cull runaway LOADED animals (not just village pens). Villages",
                         "stay chunk-loaded by player proximity and vanilla passive mobs never despawn, so",
                         "with the Workers animal farmer breeding any nearby beast, pigs/chickens/cows/etc.",
                         "pile up and dominate server tick time (the profiler shows ~half of all loaded",
                         "entities are farm animals, while the whole addon is ~1% of the tick). When on, a",
                         "periodic pass buckets every loaded overworld animal into a world grid and culls",
                         "any species that exceeds wildAnimalMaxPerSpecies per cell (babies first, silently",
                         "removed — no drops/XP). NEVER touches tamed/owned animals, named or leashed ones,",
                         "mounts (ridden or being ridden), or village-pen animals (vr_pen_* tag). Default: true",
                         "")
                .define("wildAnimalOptimize", true);
            // The range 16 to 512 blocks with a default of 96. A 96-block side is six 16-block
            // chunks, so one cell covers 6 by 6 chunks and holds up to wildAnimalMaxPerSpecies of
            // each species.
            WILD_ANIMAL_CELL = b
                .comment("Side (blocks) of the world grid cell used to measure animal density. The per-species",
                         "cap (wildAnimalMaxPerSpecies) applies PER CELL, so this sets how spread out animals",
                         "must be. Larger = fewer animals allowed over a wide area. Default: 96",
                         "")
                .defineInRange("wildAnimalGridCell", 96, 16, 512);
            // The range 1 to 256 with a default of 12. Because the cap is per species, a cell at
            // the defaults can still hold 12 cows and 12 pigs together, 24 animals.
            WILD_ANIMAL_MAX_PER_SPECIES = b
                .comment("Max animals of ONE species allowed inside a single wildAnimalGridCell before the",
                         "excess is culled. A normal-sized farm stays under this; only runaway piles are",
                         "thinned. Default: 12",
                         "")
                .defineInRange("wildAnimalMaxPerSpecies", 12, 1, 256);
            // The range 20 to 24000 ticks. At 20 ticks per second the default of 200 is 10
            // seconds, the minimum is 1 second, and 24000 ticks is 20 minutes.
            WILD_ANIMAL_INTERVAL_TICKS = b
                .comment("How often (ticks) the global animal cull pass runs. Cheap (one iteration over",
                         "loaded entities). Default: 200 (10 s)",
                         "")
                .defineInRange("wildAnimalIntervalTicks", 200, 20, 24000);
            // The range 1 to 10000. At the defaults, 60 removals per pass every 200 ticks bound
            // the cull at 360 animals per minute, so a backlog of 300 excess animals takes five
            // passes, about 50 seconds.
            WILD_ANIMAL_CULL_PER_PASS = b
                .comment("Max animals removed in a single cull pass (anti-spike). A large backlog is thinned",
                         "over several passes instead of all at once. Default: 60",
                         "")
                .defineInRange("wildAnimalCullPerPass", 60, 1, 10000);
            // The range 0 to 100000 with a default of 400, where 0 is the documented off value.
            // Removals from this global cap share the wildAnimalCullPerPass limit, so at the
            // defaults a world with 700 loaded animals needs five passes to shed its 300 extra.
            WILD_ANIMAL_GLOBAL_CAP = b
                .comment("ANTI-LAG: hard ceiling on the TOTAL number of loaded overworld animals across the",
                         "WHOLE world, on top of the per-cell density cap above. The per-cell cull keeps any",
                         "single farm from exploding, but it never bounds the world-wide total: animals spread",
                         "thin across many villages all stay under their local cap while together dominating",
                         "server tick time (the profiler showed ~975 loaded animals = the single biggest slice",
                         "of the tick). When the loaded total exceeds this, the excess is culled -- the animals",
                         "FARTHEST from any player first, so herds you can actually see are kept and the ones",
                         "nobody is near are thinned (babies before adults at equal distance). Never touches",
                         "tamed/owned/named/leashed/mounted or village-pen (vr_pen_*) animals. Respects",
                         "wildAnimalCullPerPass (spread over passes, no spike). 0 = disabled (per-cell cull",
                         "only). Default: 400",
                         "")
                .defineInRange("wildAnimalGlobalCap", 400, 0, 100000);

            // Master switch for the ground-item merge. The radius, interval and per-pass options
            // below only matter while it is true.
            GROUND_ITEM_MERGE = b
                .comment("ANTI-LAG: periodically MERGE identical ground item stacks that lie near each",
                         "other into a single stack. Nothing is ever deleted — the item total is",
                         "unchanged, only the number of ItemEntity carrying it drops. This matters far",
                         "more than it sounds: every mob with canPickUpLoot (the Workers mod turns it on",
                         "for ALL workers) scans for nearby ItemEntity EVERY tick, so with ~1200 loaded",
                         "recruits/workers the cost is (pickers x ground items). Vanilla only merges",
                         "within ~0.5 blocks, so piles from a siege or an animal slaughter never combine.",
                         "Items with an active pickup delay (just dropped by a player) are never touched.",
                         "Default: true",
                         "")
                .define("groundItemMerge", true);
            // The range 1 to 64 blocks with a default of 6. Stacks in the same 6-block cell can be
            // merged, so two items 1 block apart but on either side of a cell edge stay separate.
            GROUND_ITEM_MERGE_RADIUS = b
                .comment("Side (blocks) of the world grid cell inside which identical stacks are merged.",
                         "Larger = more aggressive merging, but items can visually \"jump\" together from",
                         "further away. Default: 6",
                         "")
                .defineInRange("groundItemMergeRadius", 6, 1, 64);
            // The range 20 to 24000 ticks. The default of 100 is 5 seconds, so at most 12 merge
            // passes run per minute.
            GROUND_ITEM_INTERVAL_TICKS = b
                .comment("How often (ticks) the ground-item merge pass runs. Default: 100 (5 s)",
                         "")
                .defineInRange("groundItemIntervalTicks", 100, 20, 24000);
            // The range 1 to 10000. At the defaults, 200 merges per pass and 12 passes a minute
            // remove at most 2400 ItemEntity per minute; a backlog above that spreads over more
            // passes.
            GROUND_ITEM_MERGE_PER_PASS = b
                .comment("Max ItemEntity removed by merging in a single pass (anti-spike). A big backlog",
                         "is collapsed over several passes instead of all at once. Default: 200",
                         "")
                .defineInRange("groundItemMergePerPass", 200, 1, 10000);

            // The range 0 to 24000, with 0 the documented off value. The default of 200 ticks is
            // 10 seconds against vanilla's 1200, so an unpickable arrow lives a sixth as long.
            GROUND_ARROW_CULL_TICKS = b
                .comment("ANTI-LAG: after how many ticks a SPENT arrow that nobody can ever pick up",
                         "is removed. 0 disables it.",
                         "",
                         "An arrow shot by a mob or a recruit is created with pickup DISALLOWED --",
                         "only a PLAYER's arrow is ALLOWED, and only a creative player's is",
                         "CREATIVE_ONLY -- so nothing in the game can ever collect it. It then sits",
                         "in the ground ticking until vanilla removes it at 1200 ticks (60s). A",
                         "battle leaves hundreds: 192 were loaded at once on the profiled world.",
                         "",
                         "Nothing is lost by removing them earlier, because there was never anything",
                         "to lose: a player's own arrows and creative arrows are NEVER touched, at",
                         "any age. Default: 200 (10s)",
                         "")
                .defineInRange("groundArrowCullTicks", 200, 0, 24000);
            // The range 1 to 100, where 1 means a scan every tick. The default of 5 allows four
            // scans per second per village picker, and the maximum of 100 still lets each picker
            // scan every 5 seconds.
            LOOT_SCAN_INTERVAL_TICKS = b
                .comment("ANTI-LAG: how often (ticks) a VILLAGE recruit/worker is allowed to run its",
                         "nearby-ItemEntity pickup scan. This is the other half of groundItemMerge: the",
                         "cost of loot pickup is (pickers x ground items), that option cuts the items,",
                         "this one cuts how often each picker looks. Recruits' own AbstractInventoryEntity",
                         "turns canPickUpLoot ON for every recruit and worker, so all of them scan their",
                         "surroundings EVERY tick -- the profiler attributes the largest single mod cost",
                         "to exactly that vanilla aiStep block. Scans are staggered by entity id, so the",
                         "work is spread over the interval instead of spiking on one tick.",
                         "",
                         "Nothing is lost: ground items live ~5 minutes, so a pickup is only delayed by",
                         "up to this many ticks. Keep it modest -- a plain recruit's pickup reach is only",
                         "~1 block, so a very long interval lets a walking soldier stride past an item",
                         "between two scans (workers reach ~5.5 blocks and are unaffected).",
                         "",
                         "1 = disabled (vanilla every-tick behaviour). Only village-owned recruits and",
                         "workers are throttled; recruits hired by a player keep scanning every tick.",
                         "Default: 5",
                         "")
                .defineInRange("lootScanIntervalTicks", 5, 1, 100);
            // The range 1 to 64 with a default of 4. Under the spent-whole rule in the text,
            // smelting 10 ore at 4 per coal uses 3 coal, since the third coal is only half used.
            SMELTS_PER_COAL = b
                .comment("Units of ore ONE coal smelts in the village forge. A real furnace burns a",
                         "coal across 8 items; this used to be 1, which made coal - not ore - the",
                         "thing every metal economy actually ran out of, and left villages sitting",
                         "on hundreds of raw ore they could not convert.",
                         "A part-used coal is spent whole, as in a furnace.",
                         "1 = the old behaviour, 8 = vanilla-exact. Default: 4",
                         "")
                .defineInRange("smeltsPerCoal", 4, 1, 64);
            // The range 0 to 1000000, so 0 switches iron smelting off while raw ore keeps
            // accumulating. The default of 20 is an upper bound per cycle that the text says is
            // lowered to the ore and coal in stock.
            SMELT_IRON_PER_CYCLE = b
                .comment("Raw iron ore (+ equal coal) a village's FORGE converts into iron ingots per",
                         "economy cycle (~3000 ticks / 2.5 min), clamped to whatever ore/coal is",
                         "actually in stock. Requires at least one built forge. Default: 20",
                         "")
                .defineInRange("smeltIronPerCycle", 20, 0, 1000000);
            // Same range as iron, with a default of 15; it converts raw copper only, independently
            // of the iron and gold rates.
            SMELT_COPPER_PER_CYCLE = b
                .comment("Raw copper ore (+ equal coal) a village's FORGE converts into copper ingots",
                         "per economy cycle. Copper ingots fund chainmail armor (this mod's Recruits",
                         "classes have no copper weapon). Default: 15",
                         "")
                .defineInRange("smeltCopperPerCycle", 15, 0, 1000000);
            // Same range as the other metals, with a default of 8 and 0 meaning no gold smelting.
            SMELT_GOLD_PER_CYCLE = b
                .comment("Raw gold ore (+ equal coal) a village's FORGE converts into gold ingots per",
                         "economy cycle. Default: 8",
                         "")
                .defineInRange("smeltGoldPerCycle", 8, 0, 1000000);
            // One shared rate for every modded ore, with a default of 10. The 0 to 1000000 range
            // lets 0 stop the smelting while the ore is still mined and stored, as the text notes.
            SMELT_MODDED_PER_CYCLE = b
                .comment("MODDED ore (+ equal coal) a village's FORGE converts into that mod's ingot",
                         "per economy cycle -- tin, lead, silver, osmium, whatever the pack ships.",
                         "The village miner has always dug every block in the forge:ores tag, so it",
                         "already brings these home; this is what turns them into the ingot the gear",
                         "recipes actually ask for. What each ore becomes is read from the SERVER's",
                         "own recipes -- furnace, blast furnace, or the pack's own smelter -- so the",
                         "pack's balance decides; an ore with no such recipe yields nothing here.",
                         "One rate for all of them (the three vanilla ones keep their own settings",
                         "above). 0 = off: the ore is still mined and stockpiled, just never smelted.",
                         "Default: 10",
                         "")
                .defineInRange("smeltModdedPerCycle", 10, 0, 1000000);
            // Boolean with a default of true that gates the whole workbench path. alloyPerCycle,
            // alloyFromMetals and alloyKeepMetal below have no effect while it is false.
            ALLOYING_ENABLED = b
                .comment("The forge can also CRAFT a metal, not only smelt an ore. Some packs route",
                         "their metal through a crafting step -- a copper ingot made by smelting a",
                         "blend that is itself crafted from 8 copper nuggets and 1 tin nugget -- and",
                         "a furnace has nothing to say about a nugget, so that ingot's counter was",
                         "never credited by anything: the miner banked material with no use, and the",
                         "Armory rightly refused every piece of gear made of that metal because the",
                         "village genuinely could not obtain it.",
                         "What a metal costs is read off the pack's OWN recipes (the same walk that",
                         "prices Armory gear, so any chain depth and any modded bench is covered).",
                         "It only ever spends DEAD-END material -- anything with a smelting route of",
                         "its own is left to the ordinary forge line above, where the coal is",
                         "charged -- and coal is charged here too, at smeltsPerCoal.",
                         "false = off; a pack that needs no crafting step loses nothing either way.",
                         "Default: true",
                         "")
                .define("alloyingEnabled", true);
            // The range 0 to 1000000 with a default of 6, counted across all metals together. Six
            // units of bronze and tin combined, for example, use up the cycle's allowance.
            ALLOY_PER_CYCLE = b
                .comment("How many units of metal the forge's workbench may produce per economy",
                         "cycle, across all metals together. The same order of magnitude as",
                         "smeltModdedPerCycle on purpose: crafting a metal should not be faster than",
                         "smelting one. Default: 6",
                         "")
                .defineInRange("alloyPerCycle", 6, 0, 1000000);
            // Boolean with a default of true that widens what the workbench may spend, from
            // dead-end material to ingots too. The alloyKeepMetal floor below only applies to
            // ingots, so it only matters while this is true.
            ALLOY_FROM_METALS = b
                .comment("Lets the workbench spend INGOTS as well as dead-end material -- real",
                         "alloying, e.g. bronze out of copper and tin. On by default because that is",
                         "what an alloy IS: \"8 copper nuggets + 1 tin nugget, crafted and smelted\"",
                         "resolves, through the pack's own ingot-to-nuggets recipe, to a fraction of",
                         "a copper ingot and a fraction of a tin one, so a village that refuses to",
                         "spend ingots can never make bronze at all.",
                         "Two rules keep it safe, and neither is optional: it will only make a metal",
                         "the village can obtain NO OTHER WAY (never one the forge already smelts",
                         "from ore, which would be a conversion nobody asked for), and it never digs",
                         "below alloyKeepMetal. false = dead-end material only.",
                         "Default: true",
                         "")
                .define("alloyFromMetals", true);
            // The range 0 to 1000000 with a default of 8, counted per metal. With 20 copper ingots
            // the workbench may spend 12 of them, and with 8 or fewer it spends none.
            ALLOY_KEEP_METAL = b
                .comment("Ingots of any one metal the workbench must leave alone -- a small buffer so",
                         "alloying cannot strip the warehouse bare while the smiths are working.",
                         "Kept deliberately LOW: a big floor means a village must sit on a pile of",
                         "copper before it can make its first bronze, which from the inside looks",
                         "exactly like the feature not working, and the real per-resource protection",
                         "already exists and belongs to the player -- the leader's RESERVE in the",
                         "merchant's Stock tab, which every spender in the mod already honours.",
                         "Only METAL has a floor: nuggets and dusts have no other use, so there is",
                         "nothing to protect them from. 0 = spend down to the last ingot.",
                         "Default: 8",
                         "")
                .defineInRange("alloyKeepMetal", 8, 0, 1000000);
            // Boolean with a default of true that only changes how the Armory prices gear. It does
            // not change the merchant or what is mined.
            MODDED_ORE_ARMORY_SOURCING = b
                .comment("Whether MODDED ores and ingots count as something the village can produce",
                         "when the Armory prices a piece of gear. On (default), a set of tin armor",
                         "can be pinned and is paid for out of the tin the village mined; off, the",
                         "Armory refuses it as unobtainable exactly as it did before.",
                         "This does NOT make them buyable: modded ores are deliberately absent from",
                         "the merchant, so mining is the only way a village ever gets one.",
                         "Ores that cannot be mined in the overworld are refused either way -- the",
                         "vanilla nether/end drops are already listed, and armoryWorldOnly is where",
                         "you add a modded ore that only generates outside the overworld.",
                         "Default: true",
                         "")
                .define("moddedOreArmorySourcing", true);
            // The default is an immutable List.of of two namespace wildcards, and the validator
            // accepts an element only if it is a String. The validator checks the Java type only,
            // so a malformed id string still passes validation and simply never matches.
            STORAGE_BLOCKS_EXTRA = b
                .comment("MODDED CHESTS a village treats as storage, on top of the vanilla chest,",
                         "trapped chest and barrel. Exact block ids, or a \"namespace:*\" wildcard.",
                         "Most of the storage system never needed this: the designated storage",
                         "chest (/vrsetstorage), the stockpile scans, the deposit conversion, the",
                         "access protection and the demolition emptying all accept ANY container",
                         "block entity, so modded chests already worked there.",
                         "This list is for the three places that look at a BLOCK instead - above",
                         "all finding a production building's deposit chest inside a structure's",
                         "NBT, where there is no block entity to ask, only an id. A production",
                         "building whose container was an Iron Chest had no deposit chest at all,",
                         "so its worker had nowhere to put what it harvested.",
                         "It is a LIST and not \"any container\" on purpose: furnaces, hoppers and",
                         "dispensers are containers too, and a forge contains furnaces - picking",
                         "one as the deposit chest would send every harvest into a fuel slot.",
                         "The forge:chests tag is NOT usable here: with Iron Chests installed it",
                         "still holds only the three vanilla entries.",
                         "Entries for a mod that is not installed simply never match, which is",
                         "what makes this compat optional with no extra switch.",
                         "Ender chests are ALWAYS refused whatever is listed - their contents are",
                         "a player's, not the village's.",
                         "")
                .defineList("storageBlocksExtra",
                        java.util.List.of("ironchest:*", "superchest:*"),
                        o -> o instanceof String);
            // The default is an empty immutable list, so out of the box only the always-denied
            // vanilla containers are excluded. Elements are validated by the same String-only
            // check as storageBlocksExtra.
            STORAGE_DENIED_CONTAINERS = b
                .comment("MACHINE containers a village must NEVER count as its storage nor deposit",
                         "into, on top of the vanilla ones that are always denied (hopper, dropper,",
                         "dispenser, furnace / blast furnace / smoker, brewing stand, chiseled",
                         "bookshelf, lectern, jukebox). Exact block ids, or a \"namespace:*\"",
                         "wildcard.",
                         "Two scans sweep an AREA and take any container block entity they find:",
                         "the built plots of a village, and - for a PLAYER faction - every block",
                         "entity in the whole 7x7-chunk claim. A hopper is a container, so a player",
                         "who built any automation inside his own village had it enrolled as",
                         "village storage: the stockpile materialised its pending materials into",
                         "his hoppers, those pumped them into his sorting system, and the village",
                         "kept refilling them.",
                         "This is a DENY list and not an allow list on purpose. The broad \"any",
                         "container\" rule is what makes every modded chest work with no",
                         "configuration at all; narrowing those scans to storageBlocksExtra would",
                         "silently drop every modded chest nobody listed there. Naming the",
                         "machines keeps the open rule open - so add a mod's machines here, not",
                         "its chests.",
                         "NOTE: the same scan feeds the stockpile RECONCILE, so the first sync",
                         "after this rule arrives stops counting whatever was sitting in a denied",
                         "container and books it once as a small theft. That is a correction: those",
                         "items were a player's machine contents being reported as the village's.",
                         "Default: empty (the vanilla machines above are always denied)",
                         "")
                .defineList("storageDeniedContainers",
                        java.util.List.of(),
                        o -> o instanceof String);
            // Master switch for the kiln. charcoalCoalBelow, charcoalWoodPerCoal,
            // charcoalKilnCycles, charcoalPerCycle and charcoalMinWood only matter while it is
            // true.
            CHARCOAL_ENABLED = b
                .comment("CHARCOAL: a village's FORGE burns WOOD into coal when it has run out.",
                         "Coal is the single point of failure of the whole metal economy - every",
                         "ingot costs one coal, and only the MINE produces coal - so a village",
                         "whose miners are dead, or working a seam with no coal in it, silently",
                         "stops making ingots and with them armour, shields, promotions and",
                         "firearms, while its stockpile still shows piles of raw ore.",
                         "Charcoal is the vanilla answer to exactly that, so a village with a",
                         "forge and a lumber camp can always dig itself out.",
                         "Default: true",
                         "")
                .define("charcoalEnabled", true);
            // The range 0 to 1000000 with a default of 8. With 5 coal in stock the kiln may add at
            // most 3, since it never overshoots 8; at 0 no coal count is below the limit, so the
            // kiln never loads.
            CHARCOAL_COAL_BELOW = b
                .comment("Only burn wood while coal is BELOW this. Coal is worth more as coal, so",
                         "this is a fallback and not a conversion the village runs by preference;",
                         "it also stops the kiln the moment the mines start delivering again.",
                         "The kiln never overshoots this figure either. Default: 8",
                         "")
                .defineInRange("charcoalCoalBelow", 8, 0, 1000000);
            // The range 1 to 1000 with a default of 5. At the default charcoalPerCycle of 4, a
            // full batch costs 20 wood.
            CHARCOAL_WOOD_PER_COAL = b
                .comment("Wood units burned per coal produced. Five, not one, because a kiln burns",
                         "fuel to make fuel: the wood that becomes the charcoal plus the wood that",
                         "fired the furnace doing it. Default: 5",
                         "")
                .defineInRange("charcoalWoodPerCoal", 5, 1, 1000);
            // The range 1 to 1000 cycles. The default of 2 cycles is about 6000 ticks, roughly
            // five minutes, between loading the wood and receiving the coal, during which no
            // second batch starts.
            CHARCOAL_KILN_CYCLES = b
                .comment("Economy cycles (~3000 ticks / 2.5 min each) a batch of charcoal takes to",
                         "burn. The wood is spent when the batch is loaded and the coal arrives when",
                         "it finishes, so the kiln is a decision made ahead of needing the metal",
                         "rather than an instant conversion of the warehouse into ingots. The kiln",
                         "holds ONE batch: nothing new is loaded while a batch is burning.",
                         "1 = ready on the next cycle. Default: 2",
                         "")
                .defineInRange("charcoalKilnCycles", 2, 1, 1000);
            // The range 0 to 1000000 with a default of 4, where 0 stops the kiln producing any
            // coal. For example, with 90 spendable wood, a floor of 64 and 5 coal in stock, the
            // surplus of 26 covers 5 coal. This cap allows 4 and the coalBelow limit of 8 allows
            // 3, so the batch is 3 coal for 15 wood.
            CHARCOAL_PER_CYCLE = b
                .comment("Most coal a forge can make from wood in one economy cycle (~3000 ticks /",
                         "2.5 min). Default: 4",
                         "")
                .defineInRange("charcoalPerCycle", 4, 0, 1000000);
            // The range 0 to 1000000 with a default of 64, measured on spendable wood. At the
            // default, a village with 70 spendable wood has only 6 to burn, which is just one coal
            // at 5 wood each.
            CHARCOAL_MIN_WOOD = b
                .comment("Wood the kiln will NEVER burn into: it only ever spends the surplus above",
                         "this figure.",
                         "WOOD is the most contended material in the mod - the builder waits on it",
                         "constantly - and a village that burned its way out of houses to make",
                         "ingots would have traded one stall for a worse one. Measured on SPENDABLE",
                         "wood, so a leader's own reserve applies on top of this.",
                         "0 = burn wood down to nothing (not advised). Default: 64",
                         "")
                .defineInRange("charcoalMinWood", 64, 0, 1000000);
            // The range 0 to 1000000 per unloaded wheat farm. At the default of 40, three unloaded
            // farms add 120 food_grain per cycle.
            OFFLINE_FOOD_GRAIN_PER_CYCLE = b
                .comment("food_grain units each UNLOADED wheat farm produces per economy cycle (loaded",
                         "farms produce via the real farmer worker instead). Default: 40",
                         "")
                .defineInRange("offlineFoodGrainPerCycle", 40, 0, 1000000);
            // Leather per unloaded cow pen per cycle; sheep pens are not counted here, only in
            // offlineMeatPerCycle below.
            OFFLINE_LEATHER_PER_CYCLE = b
                .comment("leather units each UNLOADED cow pen produces per economy cycle (from",
                         "slaughtering excess cows). Default: 6",
                         "")
                .defineInRange("offlineLeatherPerCycle", 6, 0, 1000000);
            // One rate for both cow and sheep pens. At the default of 10, two unloaded cow pens
            // and one sheep pen give 30 food_meat per cycle.
            OFFLINE_MEAT_PER_CYCLE = b
                .comment("food_meat units each UNLOADED cow pen or sheep pen produces per economy cycle",
                         "(beef/mutton from slaughtering excess animals). Default: 10",
                         "")
                .defineInRange("offlineMeatPerCycle", 10, 0, 1000000);
            // The range 0 to 1000000 with a default of 20; 0 makes a Nomad promotion need no food
            // beyond its wood and wool.
            PROMOTION_FOOD_NOMAD = b
                .comment("food_grain (non-meat) units a Nomad promotion consumes, on top of 1 WOOD +",
                         "1 WOOL. Default: 20",
                         "")
                .defineInRange("promotionFoodNomad", 20, 0, 1000000);
            // The range 0 to 1000000 with a default of 25; the iron part of the cost is fixed, and
            // only this food amount is configurable.
            PROMOTION_FOOD_HORSEMAN = b
                .comment("food_grain (non-meat) units a Horseman promotion consumes, on top of 2 iron",
                         "ingots. Default: 25",
                         "")
                .defineInRange("promotionFoodHorseman", 25, 0, 1000000);
            // Closes the "equipment" path opened at the start. Every push needs exactly one pop,
            // or whatever the builder defines next would still be nested under equipment.
            b.pop();
        }

    }
}
