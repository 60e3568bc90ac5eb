package com.example.villagerecruits.events;

import net.minecraftforge.fml.ModList;

/** Whether MusketMod is installed; the musket troops and techs stay off without it. */
public final class MusketCompatFlag {
    private MusketCompatFlag() {}

    public static final boolean MUSKET_MOD_PRESENT = ModList.get().isLoaded("musketmod");
}
