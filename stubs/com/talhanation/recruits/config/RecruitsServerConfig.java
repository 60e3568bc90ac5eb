// Stand-in for the Recruits mod's com.talhanation.recruits.config.RecruitsServerConfig: its server settings as
// ForgeConfigSpec values with plain defaults; written from its callers in this project.
package com.talhanation.recruits.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Builds the server ForgeConfigSpec once, in a static block: a Recruits section of recruit upkeep
 * and level settings, then a Claims section of claim cost and fog-of-war settings.
 */
public class RecruitsServerConfig {
    public static final ForgeConfigSpec SERVER;

    public static final ForgeConfigSpec.BooleanValue RecruitsUpdateHungerAndMorale;
    public static final ForgeConfigSpec.BooleanValue RangedRecruitsNeedArrowsToShoot;
    public static final ForgeConfigSpec.IntValue RecruitsMaxXpLevel;
    public static final ForgeConfigSpec.IntValue ClaimingCost;
    public static final ForgeConfigSpec.BooleanValue CascadeThePriceOfClaims;
    public static final ForgeConfigSpec.BooleanValue FogOfWarEnabled;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.push("Recruits");
        RecruitsUpdateHungerAndMorale = b.comment("Recruits lose hunger and morale over time.")
                .define("RecruitsUpdateHungerAndMorale", true);
        RangedRecruitsNeedArrowsToShoot = b.comment("Ranged recruits need ammunition in their inventory to shoot.")
                .define("RangedRecruitsNeedArrowsToShoot", true);
        RecruitsMaxXpLevel = b.comment("The highest level a recruit can reach.")
                .defineInRange("RecruitsMaxXpLevel", 20, 1, 1000);
        b.pop();
        b.push("Claims");
        ClaimingCost = b.comment("Items a claim costs to create.")
                .defineInRange("ClaimingCost", 10, 0, 10000);
        CascadeThePriceOfClaims = b.comment("Each further claim of a faction costs more than the one before.")
                .define("CascadeThePriceOfClaims", true);
        FogOfWarEnabled = b.comment("The world map only shows the chunks a player has explored.")
                .define("FogOfWarEnabled", true);
        b.pop();
        SERVER = b.build();
    }
}
