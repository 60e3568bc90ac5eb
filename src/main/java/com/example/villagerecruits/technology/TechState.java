package com.example.villagerecruits.technology;

import com.example.villagerecruits.faction.VillageFaction;

/**
 * Reads a faction's technology state as kept on {@link VillageFaction}: researched levels,
 * owner switches and the two research slots.
 */
public final class TechState {

    private TechState() {}

    /** The researched level, 0 when never researched. */
    public static int level(VillageFaction faction, Technology tech) {
        if (faction == null || tech == null) return 0;
        return Math.max(0, faction.techLevels.getOrDefault(tech, 0));
    }

    /** True when the faction's owner switched the technology off. */
    public static boolean isDisabledByOwner(VillageFaction faction, Technology tech) {
        return faction != null && tech != null && faction.techDisabled.contains(tech);
    }

    /** True when every prerequisite has at least one level. */
    public static boolean prerequisitesMet(VillageFaction faction, Technology tech) {
        if (tech == null) return false;
        for (Technology p : tech.prerequisites()) {
            if (level(faction, p) <= 0) return false;
        }
        return true;
    }

    /** The technology running in a slot (0 or 1), or null. */
    public static Technology researching(VillageFaction faction, int slot) {
        if (faction == null) return null;
        return slot == 0 ? faction.researchingTech : slot == 1 ? faction.researchingTech2 : null;
    }

    /** Research points gathered so far in a slot. */
    public static int progress(VillageFaction faction, int slot) {
        if (faction == null) return 0;
        return slot == 0 ? faction.researchProgress : slot == 1 ? faction.researchProgress2 : 0;
    }

    /** Research points the job in a slot needs, 0 when the slot is idle. */
    public static int required(VillageFaction faction, int slot) {
        Technology tech = researching(faction, slot);
        if (tech == null) return 0;
        return TechCosts.priceOf(tech, level(faction, tech) + 1).research();
    }

    /** True when the technology is running in either slot. */
    public static boolean isResearching(VillageFaction faction, Technology tech) {
        return tech != null && (tech.equals(researching(faction, 0)) || tech.equals(researching(faction, 1)));
    }

    static void setSlot(VillageFaction faction, int slot, Technology tech, int progress) {
        if (slot == 0) {
            faction.researchingTech = tech;
            faction.researchProgress = progress;
        } else {
            faction.researchingTech2 = tech;
            faction.researchProgress2 = progress;
        }
    }
}
