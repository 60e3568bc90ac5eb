package com.example.villagerecruits.wiki;

import com.example.villagerecruits.events.FirearmModFlags;

import net.minecraftforge.fml.ModList;

/** Whether the mod a wiki entry documents is installed, and the note the page shows when it is not fully there. */
public final class WikiMods {
    public enum State { WORKING, PARTIAL, ABSENT }

    private WikiMods() {}

    /** An empty id (an entry tied to no mod) always reads as working. */
    public static State stateOf(String modId) {
        if (modId == null || modId.isEmpty()) return State.WORKING;
        if (!ModList.get().isLoaded(modId)) return State.ABSENT;
        // The gun mods fire only through their Recruits bridge addon.
        if ("tacz".equals(modId) && !FirearmModFlags.TACZ_RECRUITS_PRESENT) return State.PARTIAL;
        if ("warium".equals(modId) && !FirearmModFlags.WARIUM_RECRUITS_PRESENT) return State.PARTIAL;
        return State.WORKING;
    }

    public static String note(String modId, State state) {
        return switch (state) {
            case ABSENT -> "\u00a7c" + modId + " is not installed.\u00a77 What this page describes is switched off.";
            case PARTIAL -> "\u00a7e" + modId + " is installed, but its Recruits compat addon is missing.\u00a77 "
                    + "Part of what this page describes does not work.";
            case WORKING -> "";
        };
    }
}
