package com.example.villagerecruits.technology;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.diplomacy.Allies;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.Team;

/**
 * A faction that meets a battle tank remembers the sighting (armourSeenAt) and, while the
 * memory lasts and it cannot answer armour yet, pushes its research towards Armor Piercing
 * and Battle Tanks. Allies inherit the alarm, one hop only.
 */
public final class ArmourAlarm {

    private ArmourAlarm() {}

    /** The faction met a tank now. */
    public static void note(ServerLevel level, String factionId) {
        if (level == null || factionId == null || !enabled()) return;
        VillageFaction faction = VillageFactionManager.getFaction(factionId);
        if (faction == null) return;
        long now = level.m_46467_();
        faction.armourSeenAt = now;
        if (VRConfig.COMMON.TECH_ARMOUR_ALARM_ALLIES.get()) {
            for (VillageFaction ally : VillageFactionManager.getAllFactions()) {
                if (ally == null || ally == faction || !Allies.isAllied(factionId, ally.id)) continue;
                if (isAlarmed(ally, now) || canAnswer(ally)) continue;
                ally.armourSeenAt = now;
                if (VRConfig.COMMON.TECH_ARMOUR_ALARM_ANNOUNCE.get()) warn(level, ally.id, factionId);
            }
        }
        VillageFactionSaveData.get(level).m_77762_();
    }

    private static boolean enabled() {
        return VRConfig.COMMON.TECH_ARMOUR_ALARM_ENABLED.get()
                && VRConfig.COMMON.TECH_ARMOUR_RESEARCH_PRIORITY.get() > 0.0;
    }

    /** True when the faction can already answer armour by any route. */
    public static boolean canAnswer(VillageFaction faction) {
        return TechAccess.isActive(faction, Technology.ARMOR_PIERCING)
                || TechAccess.isActive(faction, Technology.BATTLE_TANKS);
    }

    /** True while the last sighting is remembered and the faction has no answer yet. */
    public static boolean isAlarmed(VillageFaction faction, long now) {
        if (faction == null || !enabled() || faction.armourSeenAt <= 0L) return false;
        if (now - faction.armourSeenAt > VRConfig.COMMON.TECH_ARMOUR_ALARM_TICKS.get()) return false;
        return !canAnswer(faction);
    }

    /**
     * The research-score bonus for a technology: Armor Piercing, Battle Tanks, or the first
     * prerequisite of either that the faction could start now. 0 when not alarmed.
     */
    public static double bonus(VillageFaction faction, Technology tech, long now) {
        if (tech == null || !isAlarmed(faction, now)) return 0.0;
        for (Technology answer : new Technology[] {Technology.ARMOR_PIERCING, Technology.BATTLE_TANKS}) {
            if (!TechAccess.isOffered(answer)) continue;
            if (answer.equals(tech) || tech.equals(firstStartable(faction, answer))) {
                return VRConfig.COMMON.TECH_ARMOUR_RESEARCH_PRIORITY.get();
            }
        }
        return 0.0;
    }

    private static Technology firstStartable(VillageFaction faction, Technology goal) {
        for (Technology p : goal.prerequisites()) {
            if (TechState.level(faction, p) > 0) continue;
            if (TechState.prerequisitesMet(faction, p)) return p;
            Technology deeper = firstStartable(faction, p);
            if (deeper != null) return deeper;
        }
        return null;
    }

    private static void warn(ServerLevel level, String allyId, String seenBy) {
        Component msg = Component.m_237113_("[Armour] ").m_130940_(ChatFormatting.GOLD)
                .m_7220_(Component.m_237113_("Your ally " + seenBy
                        + " has met a battle tank. Research an answer to armour.")
                        .m_130940_(ChatFormatting.YELLOW));
        for (ServerPlayer p : level.m_7654_().m_6846_().m_11314_()) {
            Team team = p.m_5647_();
            if (team != null && allyId.equals(team.m_5758_())) p.m_213846_(msg);
        }
    }
}
