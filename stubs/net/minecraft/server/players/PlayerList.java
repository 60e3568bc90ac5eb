// Stand-in for Minecraft 1.20.1's net.minecraft.server.players.PlayerList: the players logged in to a server.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private int simulationDistance = 10;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** Logs a player in: it joins the list and its level. */
    public void add(ServerPlayer player) {
        players.add(player);
        player.m_284548_().m_7967_(player);
    }

    /** Logs a player out. */
    public void remove(ServerPlayer player) {
        players.remove(player);
        player.m_146870_();
    }

    public List<ServerPlayer> m_11314_() { return players; }

    public int m_11309_() { return players.size(); }

    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer p : players) if (p.m_20148_().equals(id)) return p;
        return null;
    }

    public ServerPlayer getPlayer(UUID id) { return m_11259_(id); }

    public int m_184213_() { return simulationDistance; }

    /** Sends a system message to every player. */
    public void m_240416_(Component message, boolean overlay) {
        for (ServerPlayer p : new ArrayList<>(players)) p.m_213846_(message);
    }
}
