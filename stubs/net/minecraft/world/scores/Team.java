// Stand-in for Minecraft 1.20.1's net.minecraft.world.scores.Team: a named scoreboard team with its members.
package net.minecraft.world.scores;

import java.util.Collection;

import net.minecraft.ChatFormatting;

public abstract class Team {
    /** getName */
    public abstract String m_5758_();

    /** getPlayers: the scoreboard names on the team. */
    public abstract Collection<String> m_6809_();

    /** getColor */
    public abstract ChatFormatting m_7414_();

    /** Who pushes whom among a team's members and everyone else. */
    public enum CollisionRule { ALWAYS, NEVER, PUSH_OTHER_TEAMS, PUSH_OWN_TEAM }

    /** getCollisionRule */
    public CollisionRule m_7156_() { return CollisionRule.ALWAYS; }
}
