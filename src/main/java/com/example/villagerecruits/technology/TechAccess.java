package com.example.villagerecruits.technology;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.events.FirearmModFlags;
import com.example.villagerecruits.events.MusketCompatFlag;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.sky.AircraftBridge;
import com.example.villagerecruits.tanks.TankBridge;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.scores.Team;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The single answer to whether a faction has a technology in effect,
 * consulted by every gate the technology tree opens.
 */
public final class TechAccess {

    private TechAccess() {}

    /**
     * True when the effective level is above zero.
     */
    public static boolean isActive(VillageFaction faction, Technology tech) {
        return effectiveLevel(faction, tech) > 0;
    }

    /**
     * The level in effect, or 0 when:
     *
     *   1. there is no faction or technology
     *   2. the whole tree is off in config
     *   3. the technology is not available on this installation
     *   4. an admin disabled it
     *   5. the owner disabled it
     *
     * Otherwise {@link TechState#level}.
     */
    public static int effectiveLevel(VillageFaction faction, Technology tech) {
        if (faction == null || tech == null) return 0;
        if (!treeEnabled()) return 0;
        if (!isAvailable(tech)) return 0;
        if (isDisabledByAdmin(tech)) return 0;
        if (TechState.isDisabledByOwner(faction, tech)) return 0;
        return TechState.level(faction, tech);
    }

    /**
     * Whether the technology can be had on this installation.
     *
     * A custom node is available when it has no unlocks or when at least one
     * of its unlocks is a registered item. Built-in nodes that depend on an
     * optional mod are available only when that mod is present.
     */
    public static boolean isAvailable(Technology tech) {
        if (tech == null) return false;
        if (tech.custom) {
            List<String> unlocks = tech.allUnlocks();
            if (unlocks.isEmpty()) return true;
            for (String loc : unlocks) {
                ResourceLocation key = ResourceLocation.m_135820_(loc);
                if (key != null && ForgeRegistries.ITEMS.containsKey(key)) return true;
            }
            return false;
        }
        // Musket-family nodes need the musket mod.
        if (tech == Technology.BASIC_FIREARMS || tech == Technology.MUSKETS
                || tech == Technology.ARMOR_PIERCING || tech == Technology.RIFLING
                || tech == Technology.MASTERY) return MusketCompatFlag.MUSKET_MOD_PRESENT;
        if (tech == Technology.FIREARM_MACHINING) return FirearmModFlags.WARIUM_PRESENT;
        if (tech == Technology.PRECISION_FIREARMS) return FirearmModFlags.TACZ_PRESENT;
        // Tanks need the Laendli bridge.
        if (tech == Technology.BATTLE_TANKS) return TankBridge.available();
        // Aeronautics needs a usable aircraft bridge.
        if (tech == Technology.AERONAUTICS) return AircraftBridge.usable();
        return true;
    }

    // ------------------------------------------------------------------
    // Built-in technologies that have gameplay behind them.
    // ------------------------------------------------------------------

    private static final Set<Technology> WIRED = Set.of(
            Technology.CAPACITY,
            Technology.MILITIA,
            Technology.SHIELD_BREAKING,
            Technology.NEUTRAL_MOBS,
            Technology.NAVY_SEALS,
            Technology.ELITE_TRAINING,
            Technology.BATTLE_MEDICS,
            Technology.COMBAT_MEDICS,
            Technology.HORSES,
            Technology.GOLDEN_FOODS,
            Technology.BASIC_FIREARMS,
            Technology.MUSKETS,
            Technology.RIFLING,
            Technology.MASTERY,
            Technology.BATTLE_TANKS,
            Technology.AERONAUTICS,
            Technology.ARMOR_PIERCING,
            Technology.FIREARM_MACHINING,
            Technology.PRECISION_FIREARMS
    );

    /**
     * True when the node has gameplay behind it: built-in nodes on the wired
     * list, custom nodes with at least one unlock.
     */
    public static boolean isWired(Technology tech) {
        if (tech == null) return false;
        if (tech.custom) return !tech.allUnlocks().isEmpty();
        return WIRED.contains(tech);
    }

    /**
     * Whether the node is offered at all: it must be available, and either
     * wired itself or a prerequisite, directly or further down the tree, of an
     * available wired node.
     */
    public static boolean isOffered(Technology tech) {
        if (tech == null) return false;
        if (!isAvailable(tech)) return false;
        if (isWired(tech)) return true;
        // Otherwise it is offered only if it leads to something that is.
        return unlocksSomethingOffered(tech, new HashSet<>());
    }

    private static boolean unlocksSomethingOffered(Technology tech, Set<Technology> seen) {
        if (!seen.add(tech)) return false;
        for (Technology t : Technology.values()) {
            if (t.equals(tech)) continue;
            if (!t.prerequisites().contains(tech)) continue;
            if (!isAvailable(t)) continue;
            if (isWired(t) || unlocksSomethingOffered(t, seen)) return true;
        }
        return false;
    }

    /** The offered nodes, in declaration order. */
    public static List<Technology> offered() {
        List<Technology> out = new ArrayList<>();
        for (Technology t : Technology.values()) {
            if (isOffered(t)) out.add(t);
        }
        return out;
    }

    // ------------------------------------------------------------------
    // Lookup by faction id.
    // ------------------------------------------------------------------

    public static boolean isActive(String factionId, Technology tech) {
        return effectiveLevel(factionId, tech) > 0;
    }

    public static int effectiveLevel(String factionId, Technology tech) {
        if (factionId == null || factionId.isEmpty()) return 0;
        return effectiveLevel(VillageFactionManager.getFaction(factionId), tech);
    }

    /** Resolves the entity's faction off its team name. */
    public static boolean isActive(Entity entity, Technology tech) {
        return effectiveLevel(entity, tech) > 0;
    }

    public static int effectiveLevel(Entity entity, Technology tech) {
        if (entity == null) return 0;
        Team team = entity.m_5647_();
        return team == null ? 0 : effectiveLevel(team.m_5758_(), tech);
    }

    /**
     * Config switch for the whole tree; treated as on when the config cannot
     * be read.
     */
    public static boolean treeEnabled() {
        try { return VRConfig.COMMON.TECH_ENABLED.get(); }
        catch (Throwable ignored) { return true; }
    }

    // ------------------------------------------------------------------
    // Per-technology admin override.
    //
    // A server operator can switch any single node off for every faction;
    // its effective level then reads as 0.
    // ------------------------------------------------------------------

    private static volatile List<? extends String> disabledSource;
    private static volatile Set<String> disabledCache = Set.of();

    /** True when the operator has cut this node off on the server. */
    public static boolean isDisabledByAdmin(Technology tech) {
        if (tech == null) return true;
        return adminDisabledKeys().contains(tech.key);
    }

    /**
     * The disabled keys, reparsed only when the config list instance changes.
     * Null and blank entries are skipped.
     */
    private static Set<String> adminDisabledKeys() {
        List<? extends String> raw;
        try { raw = VRConfig.COMMON.TECH_DISABLED_LIST.get(); }
        catch (Throwable ignored) { return Set.of(); }
        if (raw == disabledSource) return disabledCache;

        Set<String> parsed = new HashSet<>();
        for (String entry : raw) {
            if (entry == null || entry.isBlank()) continue;
            parsed.add(entry.trim().toLowerCase(Locale.ROOT));
        }
        disabledSource = raw;
        disabledCache = parsed;
        return parsed;
    }

    /** Forgets the cached parse. */
    public static void invalidateAdminCache() {
        disabledSource = null;
        disabledCache = Set.of();
    }
}
