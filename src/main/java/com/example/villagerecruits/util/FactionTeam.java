/*
 * Puts an entity back on the scoreboard team named by its VillageFactionID persistent tag, but
 * only when it is on no team and that team exists. Any error is swallowed, so callers never see a
 * failure.
 */
package com.example.villagerecruits.util;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.scores.PlayerTeam;

public final class FactionTeam {
    private FactionTeam() {}

    public static void restore(ServerLevel level, Entity e) {
        if (level == null || e == null) return;
        try {
            if (level.m_6188_().m_83500_(e.m_6302_()) != null) return;
            String factionId = e.getPersistentData().m_128461_("VillageFactionID");
            if (factionId == null || factionId.isEmpty()) return;
            PlayerTeam team = level.m_6188_().m_83489_(factionId);
            if (team == null) return;
            level.m_6188_().m_6546_(e.m_6302_(), team);
        } catch (Throwable ignored) {}
    }
}
