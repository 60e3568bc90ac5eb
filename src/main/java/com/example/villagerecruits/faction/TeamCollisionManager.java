package com.example.villagerecruits.faction;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Team;

/**
 * Soldiers of one faction do not shove each other: every village faction's team pushes only
 * OTHER teams. Set when the team is made, and enforced again periodically because anything that
 * edits the team (the base mod, a command) can put the rule back.
 */
public final class TeamCollisionManager {

    /** The rule every faction team keeps. */
    static final Team.CollisionRule RULE = Team.CollisionRule.PUSH_OTHER_TEAMS;

    private TeamCollisionManager() {}

    public static void apply(PlayerTeam team) {
        if (team != null && team.m_7156_() != RULE) team.m_83344_(RULE);
    }

    public static void enforce(ServerLevel level) {
        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            if (f == null || f.id == null) continue;
            apply(level.m_6188_().m_83489_(f.id));
        }
    }
}
