package com.example.villagerecruits.events;

import net.minecraftforge.fml.ModList;

/** Which of the mods behind the extra recruit classes are installed: SmallShips (Captain), SiegeWeapons (Siege Engineer). */
public final class ExtraClassesCompat {
    private ExtraClassesCompat() {}

    public static final boolean CAPTAIN_MOD_PRESENT = ModList.get().isLoaded("smallships");
    public static final boolean SIEGE_MOD_PRESENT = ModList.get().isLoaded("siegeweapons");
}
