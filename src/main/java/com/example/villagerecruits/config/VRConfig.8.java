/*
 * Declares the firearms section of a Forge common config as a set of typed value handles. Each
 * handle is registered on a ForgeConfigSpec.Builder with its comment text, key, default and, for
 * numbers, an inclusive allowed range. The handles are public fields of Common and stay null until
 * buildFirearms has run against a builder. Once the spec is built and loaded, each handle yields
 * the current setting through get(). Every key is defined between push("firearms") and pop(), so
 * they all share one section of the file. Nothing in this code reads the values; it only declares
 * them, their limits and their defaults.
 */
package com.example.villagerecruits.config;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Has no fields or methods of its own; it only encloses the nested Common class.
 */
public class VRConfig {

    /**
     * Static nested, so it can be created without a VRConfig instance. Its handles are instance
     * fields, though, so every reader has to use the same Common object that was passed through
     * buildFirearms; any other instance still holds nulls.
     */
    public static class Common {
        /**
         * The toggles and pattern lists. The list handles are typed ConfigValue<List<? extends
         * String>> because that is what defineList returns. The wildcard means callers can read
         * elements through get() but cannot add to the list through this type.
         */
        public ForgeConfigSpec.BooleanValue FIREARMS_AI_ENABLED;
        public ForgeConfigSpec.BooleanValue FIREARMS_ALL_RECRUIT_TYPES;
        public ForgeConfigSpec.ConfigValue<List<? extends String>> FIREARMS_DENY;
        public ForgeConfigSpec.ConfigValue<List<? extends String>> FIREARMS_ALLOW_EXTRA;
        public ForgeConfigSpec.ConfigValue<List<? extends String>> FIREARMS_TIER2;
        public ForgeConfigSpec.ConfigValue<List<? extends String>> FIREARMS_SNIPER_SCOPES;

        /**
         * Price settings. Each IntValue is bounded by the range given to defineInRange, so get()
         * only returns a value inside those bounds once the file has been validated.
         */
        public ForgeConfigSpec.IntValue FIREARM_COST_IRON;
        public ForgeConfigSpec.IntValue FIREARM_IRON_RESERVE_GUNS;
        public ForgeConfigSpec.IntValue FIREARM_COST_GOLD;
        public ForgeConfigSpec.IntValue FIREARM_COST_DIAMOND;
        public ForgeConfigSpec.IntValue FIREARM_COST_MONEY;
        public ForgeConfigSpec.BooleanValue FIREARM_RECIPE_PRICING;

        /**
         * Musket tuning values. Three of them are doubles limited to a closed range, and one is a
         * plain switch.
         */
        public ForgeConfigSpec.DoubleValue BASIC_FIREARM_DAMAGE_SCALE;
        public ForgeConfigSpec.DoubleValue MUSKET_BAYONET_SHARE;
        public ForgeConfigSpec.BooleanValue MUSKET_FIX_AI_LOFT;
        public ForgeConfigSpec.DoubleValue RIFLING_DROP_OF_SCOPED;

        /**
         * Mastery settings. Two of them are fractions (doubles), and three are whole-number
         * amounts, counts or tick durations (ints).
         */
        public ForgeConfigSpec.DoubleValue MASTERY_DURABILITY_BONUS;
        public ForgeConfigSpec.IntValue MASTERY_DURABILITY_CAP;
        public ForgeConfigSpec.DoubleValue MASTERY_BAYONET_DAMAGE_BONUS;
        public ForgeConfigSpec.IntValue MASTERY_REPAIR_PER_PASS;
        public ForgeConfigSpec.IntValue MASTERY_REPAIR_COMBAT_GRACE_TICKS;

        /**
         * Private, so only Common's own code can call it. Every define call here must run before
         * the builder's build() call for these keys to be part of the resulting spec. Until it has
         * run, every field above is null, and calling get() on one throws a NullPointerException.
         */
        private void buildFirearms(ForgeConfigSpec.Builder b) {
            // Opens the "firearms" section, so each key below lives at firearms.<key> in the file.
            // Moving a define outside this push/pop pair, or renaming its key string, changes that
            // path. An existing file then no longer supplies the value, and the setting falls back
            // to its default.
            b.push("firearms");

            // The comment(...) call attaches its lines only to the next define. Each argument
            // becomes one comment line, and the "" entries become blank lines. The range 0.05 to
            // 1.0 is inclusive. A stored 0.0 fails validation and Forge corrects it to the 0.60
            // default, so a loaded scale is never zero.
            BASIC_FIREARM_DAMAGE_SCALE = b
                    .comment("Damage a musket deals for a faction that has BASIC FIREARMS but has not",
                             "yet researched MUSKETRY, as a fraction of normal.",
                             "",
                             "Basic Firearms is a starter technology: it lets a faction open the game",
                             "with muskets in its crossbowmen's hands instead of climbing to Gunpowder",
                             "and Musketry first. If those early muskets were simply the real thing",
                             "arriving sooner, Musketry would be worth nothing to anyone who took the",
                             "starter pick, and everyone would take it. The penalty keeps an early gun",
                             "an EARLY gun: real reach, real noise, less punch.",
                             "",
                             "Basic Firearms also caps the ladder at the plain musket; the blunderbuss",
                             "and the scoped musket stay behind Musketry. So researching Musketry is an",
                             "upgrade in two directions at once.",
                             "",
                             "1.0 = no penalty (the starter tech becomes a straight shortcut).",
                             "Default: 0.6 (-40% damage)",
                             "")
                    .defineInRange("basicFirearmDamageScale", 0.60, 0.05, 1.0);

            // The field name and the key differ: code reads FIREARMS_AI_ENABLED, while the file
            // holds aiFirearmsEnabled. A non-boolean entry in the file fails validation and is
            // corrected to true.
            FIREARMS_AI_ENABLED = b
                    .comment("Let factions ARM their ranged troops with Warium / TACZ firearms once",
                             "they have researched the matching technology (Firearm Machining for",
                             "Warium, Precision Arms for TACZ).",
                             "",
                             "Researching the technology unlocks the WHOLE allowed pool at once; what",
                             "a village can actually field is then decided by what it can AFFORD, so",
                             "a poor village carries pistols and a rich one battle rifles. A recruit",
                             "keeps the gun it is given -- the pick is stable per recruit, not",
                             "re-rolled every pass.",
                             "",
                             "Only ranged troops are armed: a gun in a melee recruit's hand is a club,",
                             "because the firing AI belongs to the bridge addons (recruitswr for",
                             "Warium, recruitstacz for TACZ). With the bridge addon MISSING this stays",
                             "off for that mod for the same reason.",
                             "",
                             "Off = only special-faction archetypes ever carry modded firearms.",
                             "Default: true",
                             "")
                    .define("aiFirearmsEnabled", true);

            // The key is just allRecruitTypes, although it sits under firearms. A file that omits
            // it loads as false.
            FIREARMS_ALL_RECRUIT_TYPES = b
                    .comment("May EVERY recruit type carry a firearm, or only the ranged classes",
                             "(bowman, crossbowman -- and commanders, which are bowmen by",
                             "inheritance)?",
                             "",
                             "The bridge addons put their shooting goals on AbstractRecruitEntity,",
                             "the base of every recruit type, and gate firing on the recruit's ranged",
                             "FLAG rather than its class -- and this addon sets that flag when it",
                             "hands out a gun. So a swordsman with a rifle really does shoot it; the",
                             "old class restriction was never a technical requirement.",
                             "",
                             "\u26A0\uFE0F Balance, not capability, is why this is OFF by default: with it on,",
                             "every soldier a village can afford a gun for becomes a shooter and the",
                             "MELEE LINE DISAPPEARS. Off keeps swordsmen and shieldmen as the front",
                             "rank and arms only the troops that were already ranged (bowman,",
                             "crossbowman, commanders).",
                             "",
                             "MUSKETS (MusketMod) follow the same switch. Crossbowmen always fire",
                             "them; a bowman fires a musket you pin for him in the Armory. With this",
                             "ON, every class fires muskets too, and the village's automatic musket",
                             "ladder (Musketry research) also arms bowmen and melee troops - a melee",
                             "soldier keeps his blade in his pack and draws it at point-blank. With",
                             "it OFF, the Armory skips a musket pin for a troop that cannot fire it",
                             "instead of handing him a club.",
                             "",
                             "Turn it on for a modern-warfare feel where the whole army shoots.",
                             "Default: false",
                             "")
                    .define("allRecruitTypes", false);

            // The validator accepts an element only if it is a String. A list such as [1, "x"]
            // therefore fails validation and Forge corrects it. The default is built with List.of,
            // so the default list object itself is immutable.
            FIREARMS_DENY = b
                    .comment("NEVER issue a gun whose id contains any of these (case-insensitive",
                             "substring match). This is what keeps village patrols off the absurd",
                             "end of a gun pack -- belt-fed and anti-materiel weapons -- while",
                             "leaving ordinary infantry arms, and yes launchers, available.",
                             "",
                             "Substring matching on purpose: it also covers guns from packs and",
                             "addons this mod has never heard of, which an id whitelist could not.",
                             "Grenade launchers and RPGs are deliberately NOT here.",
                             "")
                    .defineList("denyPatterns",
                            List.of("minigun"),
                            e -> e instanceof String);

            // A separate key from denyPatterns, with its own default of ten entries. Editing one
            // list in the file never changes the other.
            FIREARMS_TIER2 = b
                    .comment("Guns held back until the SECOND level of Precision Arms",
                             "(same case-insensitive substring matching as denyPatterns).",
                             "",
                             "This list used to be part of denyPatterns, which made it a permanent ban",
                             "rather than a progression step: the heavy and long-range models could",
                             "never be issued at all. They are a research goal now, not contraband, so",
                             "the two questions are separate knobs - denyPatterns is \"this server never",
                             "wants to see it\", this is \"not yet\".",
                             "",
                             "Only the TACZ tech has a second level, so this only affects TACZ guns;",
                             "a pattern here that matches a Warium or musketmod weapon does nothing.",
                             "")
                    .defineList("tier2Patterns",
                            List.of("gatling", "m134", "m249", "rpk", "evolys",
                                    "m107", "m95", "machine_gun", "lmg", "hmg"),
                            e -> e instanceof String);

            // The default is an empty List.of(), so a freshly written file contains allowExtra =
            // []. It uses the same String-only element check as the lists above.
            FIREARMS_ALLOW_EXTRA = b
                    .comment("Force-allow these gun ids even if a deny pattern matches",
                             "(full id, e.g. \"tacz:m249\"). Escape hatch for a server that wants a",
                             "specific heavy weapon back.",
                             "")
                    .defineList("allowExtra",
                            List.of(),
                            e -> e instanceof String);

            // The default holds a single entry. An operator may replace it with any number of
            // strings, including none.
            FIREARMS_SNIPER_SCOPES = b
                    .comment("Which attachment ids count as a MAGNIFIED optic, so that a gun TACZ",
                             "classifies as a sniper is fitted with one rather than with a red dot",
                             "(case-insensitive substring match on the attachment id path).",
                             "",
                             "A preference, not a requirement: a rifle that accepts no magnified optic",
                             "still gets whatever it does accept rather than going bare.",
                             "",
                             "It is a list and not a hard-coded rule because magnification is not",
                             "readable on the server - TACZ keeps the zoom on its CLIENT index - so the",
                             "distinction has to be made by name. The default is TACZ's own convention:",
                             "its magnified optics are scope_*, its reflex sights are sight_*. A pack",
                             "that names things differently can be taught here.",
                             "Empty = no preference, any compatible optic.",
                             "")
                    .defineList("sniperScopePatterns",
                            List.of("scope_"),
                            e -> e instanceof String);

            // An int between 0 and 100000 inclusive, so 0 is a legal setting. A stored value such
            // as 150000 is outside the range and is corrected back to 12.
            FIREARM_COST_IRON = b
                    .comment("Base cost of ONE firearm, in iron ingots, for a sidearm.",
                             "",
                             "The ladder is per RESOURCE as well as per amount:",
                             "  sidearm  = 1x iron",
                             "  rifle    = 2x iron + 1x gold",
                             "  launcher = 4x iron + 2x gold + 1x diamond",
                             "",
                             "Deliberately NOT \"every figure x2/x4\": with one multiplier across all",
                             "three, every class needed gold AND diamond, so a village sitting on 600",
                             "iron and zero gold could not afford a single pistol -- and since the",
                             "check is an AND, the whole pool came back unaffordable and the recruit",
                             "was armed with nothing, silently. One missing resource must not blank",
                             "the arsenal. Default: 12",
                             "")
                    .defineInRange("costIron", 12, 0, 100000);

            // Bounded 0 to 1000, with 0 allowed. The value is a count rather than an ingot figure,
            // and nothing in this method multiplies it by costIron.
            FIREARM_IRON_RESERVE_GUNS = b
                    .comment("IRON HELD BACK FOR FIREARMS, counted in GUNS (this many times the iron",
                             "price of the cheapest gun the faction can currently build).",
                             "Armour, shields, melee weapons and promotions buy iron in ones and twos,",
                             "constantly, for every soldier in the village; a gun costs costIron - 12",
                             "by default - in a SINGLE purchase. Sharing one pot means the cheap",
                             "spenders always win: the balance is drawn back down to nothing between",
                             "one evolution pass and the next, so it never reaches 12 and the gun is",
                             "never bought, however much iron the village produces over time. That is",
                             "a priority inversion, not poverty, and no amount of mining fixes it.",
                             "Below this floor iron may only be spent on a firearm.",
                             "Counted in guns rather than ingots so re-tuning costIron moves it too.",
                             "Nothing is reserved at all for a faction that cannot currently buy a gun",
                             "(no firearm technology, or the mod is absent), so villages that will",
                             "never field one are not made to hoard metal their soldiers could wear.",
                             "A leader's own per-resource reserve still applies to firearms as it does",
                             "to everything else - that one is an explicit instruction from a player.",
                             "0 = off (the old shared pot). Default: 2",
                             "")
                    .defineInRange("ironReserveGuns", 2, 0, 1000);

            // Bounded 0 to 100000 like costIron. A setting of 0 passes validation.
            FIREARM_COST_GOLD = b
                    .comment("Gold-ingot cost unit: a rifle costs 1x this, a launcher 2x, a sidearm none. Default: 4")
                    .defineInRange("costGold", 4, 0, 100000);

            // The same 0 to 100000 bounds as the other material costs, with a default of 1.
            FIREARM_COST_DIAMOND = b
                    .comment("Diamond cost unit: only a launcher pays it (1x). Default: 1")
                    .defineInRange("costDiamond", 1, 0, 100000);

            // Its upper bound of 1000000 is ten times the ceiling on the material costs. The lower
            // bound of 0 is still legal.
            FIREARM_COST_MONEY = b
                    .comment("Base MONEY price of a sidearm (rifle x2, launcher x4), used only on the",
                             "legacy money economy -- i.e. when equipment.materialsEnabled is OFF and",
                             "gear is bought with the treasury instead of with produced materials.",
                             "",
                             "Same firearms, same technology gate, same allowed pool; only the till",
                             "is different. Sized against the musket line on that same path (10/15/20),",
                             "so a sidearm at 15 is a little dearer than a musket and a launcher at 60",
                             "is a real purchase. Default: 15",
                             "")
                    .defineInRange("costMoney", 15, 0, 1000000);

            // A plain switch defaulting to true. A file that leaves it out loads as true.
            FIREARM_RECIPE_PRICING = b
                    .comment("Price a gun from its OWN crafting recipe instead of the flat class",
                             "ladder above.",
                             "",
                             "The ladder knows three classes, so every pistol in the game costs the",
                             "same and every rifle costs the same -- a gun pack's own balance is",
                             "ignored, and a TACZ B93R (really 21 iron + 5 logs + 2 lapis) was",
                             "charged 12 iron. With this on, a village pays what the weapon actually",
                             "takes to build, so a pack that ships cheap and expensive guns keeps",
                             "that spread.",
                             "",
                             "TACZ Gun Smith Table recipes are read as well as ordinary ones. The",
                             "LADDER still applies to any gun with no recipe, or one built from",
                             "something a village cannot produce, so no weapon ever drops out of the",
                             "pool for want of a price.",
                             "",
                             "Affects both the village arming itself and an Armory pin, so the same",
                             "gun costs the same however it was bought. Does not affect the legacy",
                             "money economy (equipment.materialsEnabled off), which pays in coin and",
                             "has no stockpile to take a bill of materials from. Default: true",
                             "")
                    .define("recipePricing", true);

            // Defaults to true, so a new file writes fixAiMusketLoft = true. Changing the file
            // back to false is read like any other boolean.
            MUSKET_FIX_AI_LOFT = b
                    .comment("Aim a soldier's musket for a BULLET instead of for an arrow.",
                             "",
                             "The base mod fires an AI's musket along y + horizontalDistance * 0.065 -",
                             "drop compensation, and a sound idea for a projectile that drops. A",
                             "musketmod ball is not one: it leaves the barrel at 4.5 blocks a tick",
                             "against an arrow's 1.6, and musketmod applies its own gravity multiplier",
                             "(0.5 as shipped) on top. Over 30 blocks that aims about 1.95 blocks high",
                             "while the ball falls about 0.5, so the shot passes over the target - at",
                             "every range, by an amount that GROWS with distance.",
                             "",
                             "RIFLING IS WHAT MAKES IT VISIBLE, which is why it reads as a Rifling",
                             "bug. Spread is rolled around the aim, so at the stock inaccuracy a fair",
                             "share of shots scattered down onto the target and the error looked like",
                             "poor accuracy. Rifling tightens the scatter, so the shots go exactly",
                             "where they are aimed - over its head. The technology exposed the fault",
                             "rather than causing it.",
                             "",
                             "With this on, the arrow loft is removed and the drop this projectile",
                             "really has is put back, computed from the shot's own velocity and from",
                             "musketmod's configured gravity - so a pack that retunes gravity is aimed",
                             "for correctly instead of being aimed for the shipped number.",
                             "",
                             "Only ever touches a musketmod bullet fired by an AI. A player's shot",
                             "does not come through here at all.",
                             "false = the base mod's arrow loft, overshoot and all.",
                             "Default: true",
                             "")
                    .define("fixAiMusketLoft", true);

            // Both ends of 0.0 to 1.0 are legal. A stored 1.5 is outside the range and is
            // corrected to 0.5.
            MUSKET_BAYONET_SHARE = b
                    .comment("Of the musketeers a village equips at the SECOND rung of the musket",
                             "ladder, the fraction that carry a bayonet musket rather than a",
                             "blunderbuss.",
                             "",
                             "The two sit on the same rung on purpose: one is not an upgrade over the",
                             "other, they are a line weapon and a close-quarters one, and Musketry",
                             "level 1 unlocks both. Which of them a given soldier gets is drawn from",
                             "his own UUID, so it is the SAME answer every pass -- a musketeer keeps",
                             "the weapon he was issued instead of the village paying to swap the two",
                             "back and forth forever.",
                             "",
                             "1.0 = every rank-2 musketeer carries a bayonet, 0.0 = all blunderbusses.",
                             "Default: 0.5",
                             "")
                    .defineInRange("bayonetShare", 0.5, 0.0, 1.0);

            // Limited to 0.0 to 1.0 inclusive. The lower bound is 0.0 itself, so the range check
            // allows a setting of exactly zero.
            RIFLING_DROP_OF_SCOPED = b
                    .comment("How far a RIFLED musket's shot drops, as a fraction of how far a scoped",
                             "musket's drops.",
                             "",
                             "musketmod already gives the scoped musket a flatter trajectory",
                             "(its own bulletGravityMultiplier); a rifle is measured against that,",
                             "so retuning musketmod retunes this with it instead of leaving the two",
                             "saying different things.",
                             "",
                             "0.5 = half the scoped musket's drop (the default). 1.0 = exactly a",
                             "scoped musket. 0.0 = a flat shot, which will outrange everything in the",
                             "game -- the value is clamped so a rifle can never ignore gravity",
                             "entirely.",
                             "")
                    .defineInRange("riflingDropOfScoped", 0.5, 0.0, 1.0);

            // Bounded 0.0 to 20.0 inclusive. Anything outside that range in the file is corrected
            // to the default passed to defineInRange here.
            MASTERY_DURABILITY_BONUS = b
                    .comment("Extra durability on a firearm built by a faction with GUNSMITH MASTERY,",
                             "as a fraction of the weapon's normal durability.",
                             "",
                             "Applies to every musketmod gun the village makes, and travels with the",
                             "weapon: one looted or bought off a mastered faction is still the better",
                             "weapon, because the quality is in the gun and not in whoever holds it.",
                             "",
                             "0.25 = a musket lasts 250 shots instead of 200. Default: 0.25",
                             "")
                    .defineInRange("masteryDurabilityBonus", 2.0, 0.0, 20.0);

            // 32_767 uses Java digit separators and equals Short.MAX_VALUE. The lower bound of 0
            // is inside the range, so setting it to zero is accepted.
            MASTERY_DURABILITY_CAP = b
                    .comment("Hard ceiling on a mastered firearm's durability, whatever the bonus above",
                             "works out to.",
                             "",
                             "The bonus is a FRACTION of the weapon's own durability, so it spreads",
                             "unevenly across musketmod's range (a musket is 250, a blunderbuss 200, a",
                             "scoped musket 150) and a large multiplier would send the toughest of them",
                             "somewhere silly. The cap is what actually decides where the ceiling is;",
                             "the bonus decides how close to it each weapon gets.",
                             "",
                             "0 = no ceiling. Default: 800",
                             "")
                    .defineInRange("masteryDurabilityCap", 800, 0, 32_767);

            // A fraction limited to 0.0 through 2.0. The default of 0.25 is inside that range, and
            // 2.0 is the largest setting accepted.
            MASTERY_BAYONET_DAMAGE_BONUS = b
                    .comment("Extra melee damage on a MASTERED bayonet musket, as a fraction of the",
                             "weapon's normal melee damage.",
                             "",
                             "The figure is applied to the damage the tooltip shows, so 0.25 really",
                             "does mean a quarter harder rather than a quarter more than a number",
                             "nobody is shown. Written onto the weapon when it is built, so an",
                             "existing bayonet musket gains it on the armourer's next round.",
                             "",
                             "Default: 0.25 (+25%)",
                             "")
                    .defineInRange("masteryBayonetDamageBonus", 0.25, 0.0, 2.0);

            // An int from 0 to 200 inclusive, defaulting to 2. A stored 500 is corrected back to
            // 2.
            MASTERY_REPAIR_PER_PASS = b
                    .comment("Durability a soldier with GUNSMITH MASTERY works back into the firearm",
                             "in his hands, every five seconds he is not fighting.",
                             "",
                             "This is the third half of Mastery: the village's muskets no longer",
                             "quietly wear out between wars, because the man carrying one knows how",
                             "to strip and mend it. It only ever touches the weapon actually held --",
                             "a soldier looks after his own gun, not a warehouse -- and never repairs",
                             "past new.",
                             "",
                             "0 = off. Default: 2",
                             "")
                    .defineInRange("masteryRepairPerPass", 2, 0, 200);

            // Measured in game ticks, at 20 per second. The 12_000 ceiling is therefore 600
            // seconds, or ten minutes, and the lower bound of 0 is accepted.
            MASTERY_REPAIR_COMBAT_GRACE_TICKS = b
                    .comment("How long after his last exchange of blows a soldier counts as still",
                             "fighting, and so will not stop to work on his firearm.",
                             "",
                             "Measured from a blow DEALT OR TAKEN rather than from having a target: a",
                             "musketeer can hold a target for minutes while never getting near it,",
                             "which is the case this exists to allow for. A live target blocks the",
                             "repair regardless.",
                             "",
                             "Default: 200 ticks (10 seconds)",
                             "")
                    .defineInRange("masteryRepairCombatGraceTicks", 200, 0, 12_000);

            // Closes the section opened by push("firearms"). It must stay after the last define
            // and be paired with that push. Otherwise anything the caller defines on the same
            // builder afterwards would be nested under firearms.
            b.pop();
        }
    }
}
