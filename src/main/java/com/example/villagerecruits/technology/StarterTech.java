package com.example.villagerecruits.technology;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;

/**
 * The one free technology every faction opens with. The pool is every tier-1 technology that
 * is implemented and whose mod is installed; the pick is remembered in {@code starterTech}.
 */
public final class StarterTech {

    private StarterTech() {}

    /** True while the faction may still take its free pick. */
    public static boolean isAvailable(VillageFaction faction) {
        if (faction == null || !TechAccess.treeEnabled()) return false;
        if (!VRConfig.COMMON.STARTER_TECH_ENABLED.get()) return false;
        return faction.starterTech == null || faction.starterTech.isBlank();
    }

    /** True for a tier-1, wired, available technology. */
    public static boolean isInPool(Technology tech) {
        return tech != null && tech.tier == 1 && TechAccess.isWired(tech) && TechAccess.isOffered(tech)
                && !TechAccess.isDisabledByAdmin(tech);
    }

    /** The pool, in declaration order. */
    public static List<Technology> pool() {
        List<Technology> out = new ArrayList<>();
        for (Technology t : Technology.values()) if (isInPool(t)) out.add(t);
        return out;
    }

    /** Grants the free pick; false when it was already taken or the technology is not in the pool. */
    public static boolean take(ServerLevel level, VillageFaction faction, Technology tech) {
        if (!isAvailable(faction) || !isInPool(tech)) return false;
        if (TechState.level(faction, tech) > 0) return false;
        faction.starterTech = tech.key;
        TechManager.grant(level, faction, tech);
        return true;
    }
}
