package com.example.villagerecruits.assessment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;

/**
 * One faction's standing as {@link FactionAssessmentManager} last measured it: its villages,
 * economy, military strength (in total and per village centre), tanks, and the nearby factions
 * it is at war or allied with.
 */
public final class FactionAssessment {

    public final String factionID;

    public List<BlockPos> centers = new ArrayList<>();
    public int villageCount;
    /** Mean of the centres; null without any. */
    public BlockPos centroid;

    public int economyPoints;
    public int incomeRate;

    public int totalMembers;
    public double militaryStrength;
    /** Strength garrisoned per village centre. */
    public final Map<BlockPos, Double> strengthByCenter = new HashMap<>();

    public int tanks;
    public double tankStrength;

    /** Factions with a village centre near one of ours. */
    public final Set<String> nearbyFactions = new LinkedHashSet<>();
    public final Set<String> enemies = new LinkedHashSet<>();
    public final Set<String> allies = new LinkedHashSet<>();

    /** Enemy strength nearby minus our own. */
    public double threatLevel;

    public FactionAssessment(String factionID) {
        this.factionID = factionID;
    }

    public int enemyCount() {
        return enemies.size();
    }

    /** Strength garrisoned at this faction's centres within {@code radius} of {@code pos}. */
    public double localStrengthNear(BlockPos pos, double radius) {
        if (pos == null) return 0.0;
        double r2 = radius * radius;
        double sum = 0.0;
        for (Map.Entry<BlockPos, Double> e : strengthByCenter.entrySet()) {
            if (e.getKey() != null && e.getValue() != null && e.getKey().m_123331_(pos) <= r2) sum += e.getValue();
        }
        return sum;
    }
}
