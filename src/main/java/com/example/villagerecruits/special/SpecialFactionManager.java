package com.example.villagerecruits.special;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;

/**
 * Special factions: which type a faction is (kept in its {@code specialType}), the draw that
 * makes a new village special, the names handed out and the cost discount.
 */
public final class SpecialFactionManager {

    /** A type forced on the next draw (by an admin), or null. */
    private static volatile SpecialFactionType armed;

    private SpecialFactionManager() {}

    /** Forces the next {@link #rollType} to return {@code type}; null disarms. */
    public static void armNext(SpecialFactionType type) {
        armed = type;
    }

    /** The faction's special type, or null for a plain village. */
    public static SpecialFactionType typeOf(VillageFaction faction) {
        return faction == null ? null : SpecialFactionRegistry.byId(faction.specialType);
    }

    /**
     * The armed type if any; else, with specialFactionChance, a weighted draw among the
     * available types; else null.
     */
    public static SpecialFactionType rollType(ServerLevel level) {
        SpecialFactionType forced = armed;
        if (forced != null) {
            armed = null;
            return forced;
        }
        if (level.f_46441_.m_188500_() >= VRConfig.COMMON.SPECIAL_FACTION_CHANCE.get()) return null;
        List<SpecialFactionType> pool = new ArrayList<>();
        int total = 0;
        for (SpecialFactionType t : SpecialFactionRegistry.all()) {
            if (!t.isAvailable() || t.weight() <= 0) continue;
            pool.add(t);
            total += t.weight();
        }
        if (total <= 0) return null;
        int pick = (int) (level.f_46441_.m_188500_() * total);
        for (SpecialFactionType t : pool) {
            pick -= t.weight();
            if (pick < 0) return t;
        }
        return pool.get(pool.size() - 1);
    }

    private static Set<String> namesInUse(SpecialFactionType type) {
        Set<String> used = new HashSet<>();
        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            if (f != null && type.id().equals(f.specialType) && f.specialName != null) used.add(f.specialName);
        }
        return used;
    }

    /** True when every name of the type's pool is already worn by a faction. */
    public static boolean namesExhausted(SpecialFactionType type) {
        Set<String> used = namesInUse(type);
        for (String n : type.nameCandidates()) if (!used.contains(n)) return false;
        return true;
    }

    /** Makes the faction a special faction of {@code type}, with a name no other one wears. */
    public static void assign(ServerLevel level, VillageFaction faction, SpecialFactionType type) {
        if (faction == null || type == null) return;
        Set<String> used = namesInUse(type);
        List<String> free = new ArrayList<>();
        for (String n : type.nameCandidates()) if (!used.contains(n)) free.add(n);
        List<? extends String> from = free.isEmpty() ? type.nameCandidates() : free;
        faction.specialType = type.id();
        faction.specialName = from.isEmpty() ? VillageFactionManager.generatedNameFor(faction.id)
                : from.get(level.f_46441_.m_188503_(from.size()));
        VillageFactionSaveData.get(level).m_77762_();
        LogUtils.getLogger().info("[VillageRecruits][Special] {} founded as {} ({})",
                faction.id, faction.specialName, type.id());
    }

    /** A special faction's cost: scaled by its multiplier, never below 1 unit. */
    public static int scaleCost(VillageFaction faction, int amount) {
        SpecialFactionType type = typeOf(faction);
        if (type == null || amount <= 0) return amount;
        Double own = type.costMultiplier();
        double mult = own != null ? own : VRConfig.COMMON.SPECIAL_FACTION_COST_MULTIPLIER.get();
        return Math.max(1, (int) Math.round(amount * mult));
    }
}
