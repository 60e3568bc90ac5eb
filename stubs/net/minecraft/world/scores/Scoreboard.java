// Stand-in for Minecraft 1.20.1's net.minecraft.world.scores.Scoreboard: teams by name and each entry's team; a change
// marks it dirty for the ScoreboardSaveData that keeps it.
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.Collection;
import java.util.Map;

public class Scoreboard {
    private final Map<String, PlayerTeam> teams = new HashMap<>();
    private final Map<String, PlayerTeam> teamOf = new HashMap<>();
    private Runnable dirtyListener = () -> {};

    /** addDirtyListener (ServerScoreboard): told of every change to the teams. */
    public void addDirtyListener(Runnable listener) { this.dirtyListener = listener; }

    void setDirty() { dirtyListener.run(); }

    public Collection<PlayerTeam> getPlayerTeams() { return teams.values(); }

    /** getPlayerTeam: the team of that name, or null. */
    public PlayerTeam m_83489_(String name) { return teams.get(name); }

    /** addPlayerTeam: a new team of that name (which must not exist yet). */
    public PlayerTeam m_83492_(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        PlayerTeam team = new PlayerTeam(this, name);
        teams.put(name, team);
        setDirty();
        return team;
    }

    /** removePlayerTeam: the team and its members' membership go. */
    public void m_83475_(PlayerTeam team) {
        teams.remove(team.m_5758_());
        for (String entry : team.m_6809_()) teamOf.remove(entry);
        team.m_6809_().clear();
        setDirty();
    }

    /** getPlayersTeam: the entry's team, or null. */
    public PlayerTeam m_83500_(String entry) { return teamOf.get(entry); }

    /** addPlayerToTeam: the entry leaves its old team and joins this one. */
    public boolean m_6546_(String entry, PlayerTeam team) {
        PlayerTeam old = teamOf.get(entry);
        if (old != null) old.m_6809_().remove(entry);
        teamOf.put(entry, team);
        team.m_6809_().add(entry);
        setDirty();
        return true;
    }

    /** removePlayerFromTeam: the entry leaves whatever team it is on; false when it had none. */
    public boolean m_83495_(String entry) {
        PlayerTeam old = teamOf.remove(entry);
        if (old == null) return false;
        old.m_6809_().remove(entry);
        setDirty();
        return true;
    }

    /** removePlayerFromTeam: the entry leaves that team (it must be on it). */
    public void m_6519_(String entry, PlayerTeam team) {
        if (teamOf.get(entry) != team) {
            throw new IllegalStateException("Player is either on another team or not on any team. Cannot remove from team '" + team.m_5758_() + "'.");
        }
        teamOf.remove(entry);
        team.m_6809_().remove(entry);
        setDirty();
    }
}
