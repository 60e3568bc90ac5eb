// Stand-in for Minecraft 1.20.1's net.minecraft.world.scores.PlayerTeam: a scoreboard team with its name, display
// name, colour, collision rule and members.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

public class PlayerTeam extends Team {
    private final Scoreboard scoreboard;
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();
    private Component displayName;
    private ChatFormatting color = ChatFormatting.RESET;
    private CollisionRule collisionRule = CollisionRule.ALWAYS;

    public PlayerTeam(Scoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
        this.displayName = Component.m_237113_(name);
    }

    @Override
    public String m_5758_() { return name; }

    @Override
    public Collection<String> m_6809_() { return players; }

    /** getDisplayName / setDisplayName */
    public Component m_83364_() { return displayName; }
    public void m_83353_(Component name) {
        this.displayName = name == null ? Component.m_237113_(this.name) : name;
        scoreboard.setDirty();
    }

    @Override
    public ChatFormatting m_7414_() { return color; }

    /** setColor */
    public void m_83351_(ChatFormatting color) {
        this.color = color;
        scoreboard.setDirty();
    }

    /** setCollisionRule */
    public void m_83344_(CollisionRule rule) { this.collisionRule = rule; }

    /**
     * In this stub, m_83344_ only stores the rule and never calls scoreboard.setDirty, unlike
     * Minecraft's PlayerTeam, whose setCollisionRule reports the team change to its scoreboard.
     */
    @Override
    public CollisionRule m_7156_() { return collisionRule; }

    @Override
    public String toString() { return "PlayerTeam{" + name + "}"; }
}
