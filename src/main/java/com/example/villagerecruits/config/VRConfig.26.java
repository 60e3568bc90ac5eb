/*
 * Declares the "special" section of a Forge common config: typed handles for how often a village
 * becomes a special faction, how its costs are scaled, the display names for the Warium type and a
 * free-ammo toggle. buildSpecial must run against a ForgeConfigSpec.Builder before that builder
 * produces its spec. It opens a "special" category, defines each entry with its default and
 * allowed values, and closes the category. The returned handles are left in the public fields for
 * other code to read.
 */
package com.example.villagerecruits.config;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

public class VRConfig {

    /**
     * Common keeps the handles as instance fields, so each Common instance has its own set, filled
     * only by its own buildSpecial call.
     */
    public static class Common {

        /**
         * These fields are null until buildSpecial has run on this instance, so calling get() on
         * one earlier throws a NullPointerException.
         */
        public ForgeConfigSpec.DoubleValue SPECIAL_FACTION_CHANCE;
        public ForgeConfigSpec.DoubleValue SPECIAL_FACTION_COST_MULTIPLIER;
        public ForgeConfigSpec.ConfigValue<List<? extends String>> SPECIAL_WARIUM_NAMES;
        public ForgeConfigSpec.BooleanValue SPECIAL_WARIUM_FREE_AMMO;

        /**
         * The push and pop must pair up: every define between them is stored under the "special"
         * path, such as special.specialFactionChance, and a missing pop would nest any later
         * section inside "special".
         */
        private void buildSpecial(ForgeConfigSpec.Builder b) {
            b.push("special");
            // Accepts 0.0 to 1.0 with default 0.01; the comment strings become the text above the
            // key in the config file, and the trailing empty string adds a blank line.
            SPECIAL_FACTION_CHANCE = b
                    .comment("Chance that a NEW natural village is founded as a SPECIAL faction: its",
                             "own name and banner, its own arsenal, gear bought at a discount, and",
                             "its own rivalries.",
                             "This decides HOW MANY villages are special. WHICH archetype each one",
                             "gets is a separate, weighted draw among the available types (see each",
                             "type's \"weight\"). So: set this to 1.0 and every village belongs to some",
                             "faction, with the weights dividing up the map.",
                             "Archetypes come from datapacks (data/<namespace>/vr_factions/*.json -",
                             "see docs/datapack-factions.md) or from built-in Java types like Warium.",
                             "Rolled ONCE, when the village first becomes a faction, and then saved",
                             "- a reload never re-rolls, and an existing world never turns a normal",
                             "village into a special one afterwards. Use /vrspecial to test without",
                             "waiting on this roll.",
                             "Only natural villages roll: breakaway rebels and capital-loss splits",
                             "never become special. (A special village's own expansion colonies DO",
                             "stay special - they are extra centers of the same faction, not new",
                             "factions.)",
                             "The roll needs at least one available type; with none, nothing special",
                             "is ever created.",
                             "0 = disable special factions entirely. Default: 0.01 (1%)",
                             "")
                    .defineInRange("specialFactionChance", 0.01, 0.0, 1.0);
            // The lower bound is 0.01 rather than 0.0, so a loaded value can never scale a cost to
            // nothing; with the default 0.25, a cost of 8 times 0.25 gives 2.
            SPECIAL_FACTION_COST_MULTIPLIER = b
                    .comment("Multiplier on EVERY equipment and promotion material cost for a",
                             "special faction - they are a boss, their gear is cheap.",
                             "0.25 = pays a quarter of the normal materials. Applies symmetrically",
                             "to buybacks (recycling old gear), or buying cheap and selling at full",
                             "price would print infinite materials.",
                             "A cost is never reduced below 1 unit: a boss still has to run a real",
                             "economy (mine, forge, production buildings) - it just gets there about",
                             "four times faster. 1.0 = no discount. Default: 0.25",
                             "")
                    .defineInRange("specialFactionCostMultiplier", 0.25, 0.01, 1.0);
            // The element check accepts an entry only if it is a String that is not blank, so an
            // entry of only spaces, or a number, fails the check when the config is read.
            SPECIAL_WARIUM_NAMES = b
                    .comment("Name pool for a WARIUM special faction (requires the Warium mods:",
                             "'crusty_chunks' + 'recruitswr'). One is picked at random per boss",
                             "village, preferring a name no other boss is using.",
                             "This is the DISPLAY name only - the faction id stays village_x_y_z.",
                             "")
                    .defineList("wariumNames",
                            List.of("The Iron Legion", "Warium Company", "The Powder Kings",
                                    "The Gunmetal Host", "Ashfall Battalion", "The Leadstorm Clan"),
                            o -> o instanceof String s && !s.isBlank());
            // A plain boolean with default true, so it needs no range.
            SPECIAL_WARIUM_FREE_AMMO = b
                    .comment("A Warium boss faction never pays for ammunition: its soldiers' ammo",
                             "slots are kept topped up for free on every equipment pass.",
                             "Set to false and they will only ever have the ammo Warium itself gives",
                             "them when they spawn - they will run dry and stop shooting.",
                             "Default: true",
                             "")
                    .define("wariumFreeAmmo", true);
            // Closes the "special" category opened by the push, returning the builder to the level
            // it was at before this method ran.
            b.pop();
        }
    }
}
