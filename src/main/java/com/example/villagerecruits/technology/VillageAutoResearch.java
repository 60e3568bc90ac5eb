/*
 * Runs research decisions for every faction each server tick. Factions that are not AI villages go
 * to the research steward. AI factions decide only when AI research is enabled, a slot is free and
 * their cooldown has passed. A decision first claims a starter technology when one is available,
 * then starts the best-scoring candidate. Cooldowns are kept per faction id in NEXT_DECISION.
 */
package com.example.villagerecruits.technology;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.faction.WarReaction;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;

/**
 * AI village factions choose and start their own research. Candidates rank by depth and
 * cost, lifted by the firearm, armour-alarm and war-reaction bonuses.
 */
public final class VillageAutoResearch {

    /**
     * Any technology in this set gets the configured firearm priority added to its score.
     */
    private static final Set<Technology> FIREARM_BRANCH = Set.of(Technology.GUNS,
            Technology.BASIC_FIREARMS, Technology.MUSKETS, Technology.FIREARM_MACHINING,
            Technology.PRECISION_FIREARMS);

    /** Game time of each AI faction's next allowed decision. */
    private static final Map<String, Long> NEXT_DECISION = new HashMap<>();

    private VillageAutoResearch() {}

    public static void tick(ServerLevel level) {
        if (!TechAccess.treeEnabled()) return;
        long now = level.m_46467_();
        for (VillageFaction faction : VillageFactionManager.getAllFactions()) {
            if (faction == null || faction.id == null) continue;
            if (!VillageFactionManager.isAiVillageFaction(faction.id)) {
                VillageResearchSteward.tick(level, faction);
                continue;
            }
            if (!VRConfig.COMMON.TECH_AI_RESEARCH_ENABLED.get()) continue;
            if (TechManager.freeSlot(faction) < 0) continue;
            Long next = NEXT_DECISION.get(faction.id);
            if (next != null && now < next) continue;
            // The next decision time is stamped before anything is picked, so a start that fails
            // still waits out the full cooldown. With a 1200-tick cooldown, a decision at 5000
            // blocks every tick until 6200.
            NEXT_DECISION.put(faction.id, now + VRConfig.COMMON.TECH_AI_COOLDOWN_TICKS.get());
            // A starter pick does not replace the ordinary choice; choose still runs on the same
            // tick.
            if (StarterTech.isAvailable(faction)) {
                Technology pick = best(faction, now, true);
                if (pick != null) StarterTech.take(level, faction, pick);
            }
            Technology wanted = choose(level, faction);
            if (wanted != null) TechManager.start(level, faction, wanted);
        }
    }

    /** The technology the faction wants next, or null when nothing is left to research. */
    public static Technology choose(ServerLevel level, VillageFaction faction) {
        if (faction == null) return null;
        return best(faction, level.m_46467_(), false);
    }

    static Technology best(VillageFaction faction, long now, boolean starterPool) {
        Technology best = null;
        // Starting at negative infinity lets any finite score win. The strict comparison below
        // keeps the earlier technology when two scores tie.
        double bestScore = Double.NEGATIVE_INFINITY;
        for (Technology tech : TechAccess.offered()) {
            // The starter pool only needs pool membership and no level yet; the admin, owner and
            // prerequisite checks apply only to ordinary candidates.
            if (starterPool ? !StarterTech.isInPool(tech) || TechState.level(faction, tech) > 0
                    : !isCandidate(faction, tech)) continue;
            double score = score(faction, tech, now);
            if (score > bestScore) {
                bestScore = score;
                best = tech;
            }
        }
        return best;
    }

    private static boolean isCandidate(VillageFaction faction, Technology tech) {
        return !TechAccess.isDisabledByAdmin(tech)
                && !TechState.isDisabledByOwner(faction, tech)
                && TechState.level(faction, tech) < tech.maxLevel
                && !TechState.isResearching(faction, tech)
                && TechState.prerequisitesMet(faction, tech);
    }

    /** Shallow and cheap first; the bonuses are added on top. */
    static double score(VillageFaction faction, Technology tech, long now) {
        TechCosts.Price price = TechCosts.nextLevelPrice(faction, tech);
        int materials = 0;
        for (int units : price.materials().values()) materials += units;
        // Tier dominates, since each tier costs 100 points. Tier 2 with 40 materials, 5 ingots and
        // 200 research gives -200 - (40 + 20 + 20) / 20 = -204.
        double score = -tech.tier * 100.0 - (materials + price.ingots() * 4 + price.research() / 10.0) / 20.0;
        if (FIREARM_BRANCH.contains(tech)) score += VRConfig.COMMON.TECH_AI_FIREARM_PRIORITY.get();
        score += ArmourAlarm.bonus(faction, tech, now);
        score += WarReaction.researchMilitaryBonus(faction, tech.category, now);
        return score;
    }
}
