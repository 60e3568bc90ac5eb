package com.example.villagerecruits.faction;

import com.mojang.logging.LogUtils;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.scores.Team;
import org.slf4j.Logger;

/**
 * Debug aid for soldiers shoving each other: with {@link VillageFactionManager#DEBUG} on, logs
 * every faction whose loaded recruits stand pressed into a team-mate, with its team's collision
 * rule ({@link TeamCollisionManager} keeps it at pushing other teams only).
 */
public final class PushDiagnostics {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** Two recruits closer than this (squared, horizontal) are pressed into each other. */
    private static final double PRESSED_SQ = 0.6 * 0.6;

    private PushDiagnostics() {}

    public static void tick(ServerLevel level) {
        if (!VillageFactionManager.DEBUG) return;
        Map<String, List<AbstractRecruitEntity>> byTeam = new HashMap<>();
        for (Entity e : level.m_142646_().m_142273_()) {
            if (e instanceof AbstractRecruitEntity r && r.m_6084_() && r.m_5647_() != null) {
                byTeam.computeIfAbsent(r.m_5647_().m_5758_(), k -> new ArrayList<>()).add(r);
            }
        }
        for (Map.Entry<String, List<AbstractRecruitEntity>> e : byTeam.entrySet()) {
            if (VillageFactionManager.getFaction(e.getKey()) == null) continue;
            List<AbstractRecruitEntity> list = e.getValue();
            int pressed = 0;
            for (int i = 0; i < list.size(); i++) {
                for (int j = i + 1; j < list.size(); j++) {
                    AbstractRecruitEntity a = list.get(i), b = list.get(j);
                    double dx = a.m_20185_() - b.m_20185_(), dz = a.m_20189_() - b.m_20189_();
                    if (dx * dx + dz * dz < PRESSED_SQ && Math.abs(a.m_20186_() - b.m_20186_()) < 1.0) {
                        pressed++;
                    }
                }
            }
            if (pressed == 0) continue;
            Team team = list.get(0).m_5647_();
            LOGGER.info("[VR PUSH] {}: {} pairs of recruits pressed together ({} loaded), collision rule {}",
                    e.getKey(), pressed, list.size(), team == null ? "none" : team.m_7156_());
        }
    }
}
