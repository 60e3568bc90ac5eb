// Stand-in for the Recruits mod's com.talhanation.recruits.config.RecruitsClientConfig: its client settings as
// ForgeConfigSpec values with plain defaults; written from its callers in this project.
package com.talhanation.recruits.config;

import net.minecraftforge.common.ForgeConfigSpec;

public class RecruitsClientConfig {
    public static final ForgeConfigSpec CLIENT;

    public static final ForgeConfigSpec.BooleanValue RecruitsLookLikeVillagers;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.push("Recruits");
        RecruitsLookLikeVillagers = b.comment("Recruits are drawn as villagers instead of as humans.")
                .define("RecruitsLookLikeVillagers", true);
        b.pop();
        CLIENT = b.build();
    }
}
